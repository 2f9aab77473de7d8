/*
 * Lists the sources an invoice entry can come from, each tied to the string code stored in the
 * invoicefrom field. equalsFrom compares a stored code with the constant's code, and null never
 * matches.
 */
package kd.fi.er.business.invoicecloud.v2;

import java.util.Objects;

/**
 * 发票分录上发票的来源（invoicefrom）
 */
public enum InvoiceFrom {

    /** 发票云导入 */
    InvoiceCloud("0"),
    /** 手工新增 */
    ManualAdd("1"),
    /** 商旅订单 */
    TripBusiness("3"),
    /** 采购收货 */
    PurReceipt("5");

    private final String value;

    InvoiceFrom(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public boolean equalsFrom(String from) {
        return Objects.equals(value, from);
    }
}
