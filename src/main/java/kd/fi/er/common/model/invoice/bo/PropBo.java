/*
 * Maps one invoice row, identified by its entry id and serial number, to the expense entry row it
 * belongs to. All three fields start null and are read and written through plain getters and
 * setters with no checks.
 */
package kd.fi.er.common.model.invoice.bo;

import java.io.Serializable;

/**
 * 发票分录与费用明细的映射信息
 */
public class PropBo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The entry id and serial number match the fields of the same names on InvoiceEntryBO.
     */
    private Long invoiceEntryId;
    private String serialNo;
    private Long expenseEntryId;

    public Long getInvoiceEntryId() {
        return invoiceEntryId;
    }

    public void setInvoiceEntryId(Long invoiceEntryId) {
        this.invoiceEntryId = invoiceEntryId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public Long getExpenseEntryId() {
        return expenseEntryId;
    }

    public void setExpenseEntryId(Long expenseEntryId) {
        this.expenseEntryId = expenseEntryId;
    }
}
