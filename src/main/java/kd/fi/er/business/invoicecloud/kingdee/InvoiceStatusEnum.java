/*
 * Maps each reimbursement state of an invoice to the string code the invoice cloud uses for it,
 * read back through getValue.
 */
package kd.fi.er.business.invoicecloud.kingdee;

/**
 * 发票在发票云中的报销状态
 */
public enum InvoiceStatusEnum {

    /** 未使用 */
    unused("0"),
    /** 已使用（报销中） */
    used("1"),
    /** 已报销 */
    reimbursed("30");

    private final String value;

    InvoiceStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
