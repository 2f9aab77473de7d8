/*
 * Codes for the source of an expense detail line; each constant carries the string value stored in
 * the itemfrom field.
 */
package kd.fi.er.business.invoicecloud;

/**
 * 费用明细的数据来源（itemfrom）
 */
public enum ItemFrom {

    /** 由发票生成 */
    InvoiceCloud("0"),
    /** 关联生成 */
    Relation("1"),
    /** 手工录入 */
    Manual("2"),
    /** 商旅订单 */
    TripBusiness("3"),
    /** Excel 导入 */
    Excel("4");

    private final String value;

    ItemFrom(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
