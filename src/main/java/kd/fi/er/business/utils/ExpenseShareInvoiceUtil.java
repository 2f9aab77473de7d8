/*
 * Collects the distinct, non-blank serial numbers from the invoice entry of an expense share bill,
 * in the order of the entry rows.
 */
package kd.fi.er.business.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Invoices of expense share bills.
 */
public class ExpenseShareInvoiceUtil {

    private ExpenseShareInvoiceUtil() {
    }

    /** The serial numbers of every invoice of the bill. */
    public static Set<String> getAllSerialNos(DynamicObject bill) {
        // A LinkedHashSet keeps the entry order and silently drops a serial number that appears
        // twice.
        Set<String> serialNos = new LinkedHashSet<>();
        // A null bill, or a bill without the invoice entry, yields an empty modifiable set rather
        // than null.
        if (bill == null || !bill.containsProperty("invoiceentry")) {
            return serialNos;
        }
        for (DynamicObject invoice : bill.getDynamicObjectCollection("invoiceentry")) {
            String serialNo = invoice.getString("serialno");
            if (StringUtils.isNotBlank(serialNo)) {
                serialNos.add(serialNo);
            }
        }
        return serialNos;
    }
}
