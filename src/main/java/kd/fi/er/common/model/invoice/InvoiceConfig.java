/*
 * Gathers the switches for one invoice import in a mutable bean: seven boolean flags, a text value
 * and a currency id. Nothing is validated or linked here, so for example useExpenseDate can be
 * true while expenseDateValue is still null.
 */
package kd.fi.er.common.model.invoice;

import java.io.Serializable;

/**
 * 发票导入的配置项
 */
public class InvoiceConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each boolean flag defaults to false, so a freshly built config has every option off until a
     * setter is called.
     */
    private boolean orgOffset;
    /**
     * The accessors use the is-prefix, so the bean property is importNonDeductionTaxAmout, spelled
     * as it stands, and any mapping by name must use that spelling.
     */
    private boolean importNonDeductionTaxAmout;
    private boolean invoicesCredits;
    private String expenseDateValue;
    private boolean useExpenseDate;
    /**
     * Boxed, so it stays null when no currency is set; unboxing it to long then throws
     * NullPointerException.
     */
    private Long invoiceCurrencyId;
    private boolean mustRelateExpenseItem;
    private boolean preciseMatch;
    private boolean outLog;

    public boolean isOrgOffset() {
        return orgOffset;
    }

    public void setOrgOffset(boolean orgOffset) {
        this.orgOffset = orgOffset;
    }

    public boolean isImportNonDeductionTaxAmout() {
        return importNonDeductionTaxAmout;
    }

    public void setImportNonDeductionTaxAmout(boolean importNonDeductionTaxAmout) {
        this.importNonDeductionTaxAmout = importNonDeductionTaxAmout;
    }

    public boolean isInvoicesCredits() {
        return invoicesCredits;
    }

    public void setInvoicesCredits(boolean invoicesCredits) {
        this.invoicesCredits = invoicesCredits;
    }

    public String getExpenseDateValue() {
        return expenseDateValue;
    }

    public void setExpenseDateValue(String expenseDateValue) {
        this.expenseDateValue = expenseDateValue;
    }

    public boolean isUseExpenseDate() {
        return useExpenseDate;
    }

    public void setUseExpenseDate(boolean useExpenseDate) {
        this.useExpenseDate = useExpenseDate;
    }

    public Long getInvoiceCurrencyId() {
        return invoiceCurrencyId;
    }

    public void setInvoiceCurrencyId(Long invoiceCurrencyId) {
        this.invoiceCurrencyId = invoiceCurrencyId;
    }

    public boolean isMustRelateExpenseItem() {
        return mustRelateExpenseItem;
    }

    public void setMustRelateExpenseItem(boolean mustRelateExpenseItem) {
        this.mustRelateExpenseItem = mustRelateExpenseItem;
    }

    public boolean isPreciseMatch() {
        return preciseMatch;
    }

    public void setPreciseMatch(boolean preciseMatch) {
        this.preciseMatch = preciseMatch;
    }

    public boolean isOutLog() {
        return outLog;
    }

    public void setOutLog(boolean outLog) {
        this.outLog = outLog;
    }
}
