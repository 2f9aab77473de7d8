/*
 * Builds combo-box items for invoice types from InvoiceTypeEnum, filtered by one of the three
 * scope constants, in enum order. Each item's caption is the enum key and its value is the enum
 * value.
 */
package kd.fi.er.business.invoicecloud.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;

/**
 * 发票类型下拉项
 */
public class InvoiceTypeComboBoxUtil {

    /** 全部发票类型 */
    public static final int ALL = 1;
    /** 只含增值税发票 */
    public static final int VAT = 2;
    /** 只含增值税专用发票 */
    public static final int SPECIAL = 3;

    private InvoiceTypeComboBoxUtil() {
    }

    public static List<ComboItem> loadInvoiceTypesComboItems(int scope) {
        List<ComboItem> items = new ArrayList<>();
        for (InvoiceTypeEnum type : InvoiceTypeEnum.values()) {
            // Only VAT and SPECIAL filter anything; ALL or any other number keeps every type.
            if ((scope == VAT && !type.isVat()) || (scope == SPECIAL && !type.isSpecial())) {
                continue;
            }
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(type.getKey()));
            item.setValue(type.getValue());
            items.add(item);
        }
        return items;
    }
}
