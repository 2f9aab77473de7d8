/*
 * Collects the distinct, non-blank serial numbers from a bill model's invoiceentry rows, keeping
 * the order of the rows.
 */
package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * The invoices a bill holds (entry invoiceentry).
 */
public class InvoiceServiceHelper {

    /** the serial numbers of the bill's invoices, each once */
    public static List<String> getAllSerialNos(IDataModel model) {
        List<String> serialNos = new ArrayList<>();
        // A model that has no invoiceentry property gets an empty list, and no entry is read.
        if (model.getProperty("invoiceentry") == null) {
            return serialNos;
        }
        for (DynamicObject invoice : model.getEntryEntity("invoiceentry")) {
            String serialNo = invoice.getString("serialno");
            // Blank numbers are dropped, and a number already in the list is skipped, so each
            // number keeps the position of its first row.
            if (StringUtils.isNotBlank(serialNo) && !serialNos.contains(serialNo)) {
                serialNos.add(serialNo);
            }
        }
        return serialNos;
    }
}
