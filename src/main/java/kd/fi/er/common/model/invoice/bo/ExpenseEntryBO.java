/*
 * Holds one expense (or trip detail) row built by merging invoice lines: its amounts and tax, the
 * invoice numbers and codes, the currency, and where on the bill the row goes. Most amounts start
 * at BigDecimal.ZERO so they can be added to on a new object; taxRate, the ids, the date and the
 * strings start null. The getters and setters store and return values as given, with no checks or
 * copies, so a Date passed in stays shared with the caller.
 */
package kd.fi.er.common.model.invoice.bo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 由发票明细合并出的费用（或行程）明细行
 */
public class ExpenseEntryBO implements Serializable {

    /**
     * Fixed serialization version. Changing it makes instances serialized before the change fail
     * to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private Long entryId;
    private Long expenseItemId;
    private Date happenDate;
    /**
     * Amounts default to zero rather than null, so a fresh row can take part in BigDecimal
     * arithmetic at once.
     */
    private BigDecimal expenseAmount = BigDecimal.ZERO;
    private BigDecimal excludeAmount = BigDecimal.ZERO;
    private BigDecimal taxAmount = BigDecimal.ZERO;
    /**
     * Unlike the amounts, the tax rate has no default and stays null until it is set.
     */
    private BigDecimal taxRate;
    private BigDecimal offsetAmount = BigDecimal.ZERO;
    private BigDecimal airportConstructionFee = BigDecimal.ZERO;
    private String invoiceNos;
    private String invoiceCodes;
    private String invoiceType;
    private Long currencyId;
    /**
     * This is a boxed flag that starts as FALSE. The setter also accepts null, and unboxing a null
     * throws.
     */
    private Boolean isOffset = Boolean.FALSE;
    /** 写入单据上已有的明细行，而不是新增一行 */
    private boolean existRow;
    /** 可抵扣税额 */
    private BigDecimal deductibleTax = BigDecimal.ZERO;
    /** 发票都是增值税专用发票 */
    private boolean vatSpecial;
    /** 行程分录行号（差旅明细所在的行程），-1 表示当前行程 */
    private int parentIndex = -1;

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getExpenseItemId() {
        return expenseItemId;
    }

    public void setExpenseItemId(Long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }

    public Date getHappenDate() {
        return happenDate;
    }

    public void setHappenDate(Date happenDate) {
        this.happenDate = happenDate;
    }

    public BigDecimal getExpenseAmount() {
        return expenseAmount;
    }

    public void setExpenseAmount(BigDecimal expenseAmount) {
        this.expenseAmount = expenseAmount;
    }

    public BigDecimal getExcludeAmount() {
        return excludeAmount;
    }

    public void setExcludeAmount(BigDecimal excludeAmount) {
        this.excludeAmount = excludeAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getOffsetAmount() {
        return offsetAmount;
    }

    public void setOffsetAmount(BigDecimal offsetAmount) {
        this.offsetAmount = offsetAmount;
    }

    public BigDecimal getAirportConstructionFee() {
        return airportConstructionFee;
    }

    public void setAirportConstructionFee(BigDecimal airportConstructionFee) {
        this.airportConstructionFee = airportConstructionFee;
    }

    public String getInvoiceNos() {
        return invoiceNos;
    }

    public void setInvoiceNos(String invoiceNos) {
        this.invoiceNos = invoiceNos;
    }

    public String getInvoiceCodes() {
        return invoiceCodes;
    }

    public void setInvoiceCodes(String invoiceCodes) {
        this.invoiceCodes = invoiceCodes;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * Returns the boxed value, which may be null if a caller set null.
     */
    public Boolean getIsOffset() {
        return isOffset;
    }

    public void setIsOffset(Boolean isOffset) {
        this.isOffset = isOffset;
    }
    public BigDecimal getDeductibleTax() {
        return deductibleTax;
    }

    public void setDeductibleTax(BigDecimal deductibleTax) {
        this.deductibleTax = deductibleTax;
    }

    public boolean isVatSpecial() {
        return vatSpecial;
    }

    public void setVatSpecial(boolean vatSpecial) {
        this.vatSpecial = vatSpecial;
    }

    /**
     * The result is false for a new object, since the primitive field has no initializer.
     */
    public boolean isExistRow() {
        return existRow;
    }

    public void setExistRow(boolean existRow) {
        this.existRow = existRow;
    }

    /**
     * The result is -1 unless it was set otherwise.
     */
    public int getParentIndex() {
        return parentIndex;
    }

    public void setParentIndex(int parentIndex) {
        this.parentIndex = parentIndex;
    }
}
