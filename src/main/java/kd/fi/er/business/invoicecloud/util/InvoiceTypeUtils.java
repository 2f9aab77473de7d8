/*
 * Collects invoice type codes from InvoiceTypeEnum into sets, each set selected by a single
 * property: special, VAT or vehicle. Each call builds a new LinkedHashSet, so callers may change
 * the result freely. Iteration follows the enum's declaration order, and a code shared by two
 * constants appears only once.
 */
package kd.fi.er.business.invoicecloud.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;

/**
 * 按用途分类的发票类型编码
 */
public class InvoiceTypeUtils {

    private InvoiceTypeUtils() {
    }

    /** 可抵扣的增值税专用发票 */
    public static Set<String> loadSpecialInvoiceTypes() {
        Set<String> types = new LinkedHashSet<>();
        for (InvoiceTypeEnum type : InvoiceTypeEnum.values()) {
            if (type.isSpecial()) {
                types.add(type.getValue());
            }
        }
        return types;
    }

    /** 增值税发票 */
    public static Set<String> loadVatInvoiceTypes() {
        Set<String> types = new LinkedHashSet<>();
        for (InvoiceTypeEnum type : InvoiceTypeEnum.values()) {
            if (type.isVat()) {
                types.add(type.getValue());
            }
        }
        return types;
    }

    /** 机动车类发票 */
    public static Set<String> loadVehicleInvoiceTypes() {
        Set<String> types = new LinkedHashSet<>();
        for (InvoiceTypeEnum type : InvoiceTypeEnum.values()) {
            if (type.isVehicle()) {
                types.add(type.getValue());
            }
        }
        return types;
    }
}
