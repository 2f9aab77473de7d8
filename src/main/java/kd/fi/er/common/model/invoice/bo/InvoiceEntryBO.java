/*
 * Carries one row of the invoice entry of a reimbursement bill. It holds the invoice's identity
 * (serial number, type, code, number, date), its amounts and tax, the buyer and seller, the extra
 * fees, the check results and the trip details. Each member is a plain field with a getter and
 * setter that stores or returns it as given; nothing is derived or validated here. Eight
 * BigDecimal amounts start at zero, while oriBalanceAmount, the ids, the dates and all strings
 * start null.
 */
package kd.fi.er.common.model.invoice.bo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 报销单发票分录（invoiceentry）的一行
 */
public class InvoiceEntryBO implements Serializable {

    /**
     * Fixed serialization version. Changing it makes instances serialized before the change fail
     * to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The entry id and serial number are the same two keys PropBo holds for an invoice row. That
     * class maps them to an expense entry id.
     */
    private Long entryId;
    private String serialNo;
    private String invoiceType;
    private String invoiceCode;
    private String invoiceNo;
    private Date invoiceDate;
    /**
     * Amounts start at zero, so arithmetic on a new object needs no null check.
     */
    private BigDecimal totalAmount = BigDecimal.ZERO;
    private BigDecimal notaxAmount = BigDecimal.ZERO;
    /**
     * The rate kept as text sits beside the numeric taxRate. They are separate fields, and nothing
     * here keeps the two in step.
     */
    private String allTaxRate;
    /**
     * The tax rate defaults to zero here, whereas ExpenseEntryBO leaves its taxRate null.
     */
    private BigDecimal taxRate = BigDecimal.ZERO;
    private BigDecimal taxAmount = BigDecimal.ZERO;
    private BigDecimal offsetAmount = BigDecimal.ZERO;
    private String passengerName;
    private String validateMessage;
    private String checkStatus;
    /**
     * The underscore is part of the field name and of its getter and setter names
     * (getRemark_Invoice), so bean-style property lookups see remark_Invoice.
     */
    private String remark_Invoice;
    private String buyerOrgName;
    private String buyerTaxNo;
    private String makeOutCompanyName;
    private String salerTaxNo;
    /**
     * The three fee amounts also default to zero. They are separate from totalAmount, and no code
     * here sums them into it.
     */
    private BigDecimal airportConstructionFee = BigDecimal.ZERO;
    private BigDecimal fuelSurcharge = BigDecimal.ZERO;
    private BigDecimal otherFeeAmount = BigDecimal.ZERO;
    /**
     * The invoice's own currency is kept apart from ExpenseEntryBO's currencyId, and nothing here
     * copies one to the other.
     */
    private Long invoiceCurrencyId;
    private String invoiceFrom;
    private String invoiceStatus;
    /**
     * This primitive flag is false on a new object. Its getter is isMutiReimburse, spelled as the
     * field.
     */
    private boolean mutiReimburse;
    /**
     * Unlike the other amounts this one has no default and stays null until set, so it must be
     * checked before any arithmetic.
     */
    private BigDecimal oriBalanceAmount;
    private Long billingPoolId;
    private String taxDetails;
    private String trip;
    private String seatGrade;
    /**
     * This is a separate date from invoiceDate, and both start null.
     */
    private Date expenseDate;
    private String deductionFlag;

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getNotaxAmount() {
        return notaxAmount;
    }

    public void setNotaxAmount(BigDecimal notaxAmount) {
        this.notaxAmount = notaxAmount;
    }

    public String getAllTaxRate() {
        return allTaxRate;
    }

    public void setAllTaxRate(String allTaxRate) {
        this.allTaxRate = allTaxRate;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getOffsetAmount() {
        return offsetAmount;
    }

    public void setOffsetAmount(BigDecimal offsetAmount) {
        this.offsetAmount = offsetAmount;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public String getValidateMessage() {
        return validateMessage;
    }

    public void setValidateMessage(String validateMessage) {
        this.validateMessage = validateMessage;
    }

    public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    public String getRemark_Invoice() {
        return remark_Invoice;
    }

    public void setRemark_Invoice(String remark_Invoice) {
        this.remark_Invoice = remark_Invoice;
    }

    public String getBuyerOrgName() {
        return buyerOrgName;
    }

    public void setBuyerOrgName(String buyerOrgName) {
        this.buyerOrgName = buyerOrgName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getMakeOutCompanyName() {
        return makeOutCompanyName;
    }

    public void setMakeOutCompanyName(String makeOutCompanyName) {
        this.makeOutCompanyName = makeOutCompanyName;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public BigDecimal getAirportConstructionFee() {
        return airportConstructionFee;
    }

    public void setAirportConstructionFee(BigDecimal airportConstructionFee) {
        this.airportConstructionFee = airportConstructionFee;
    }

    public BigDecimal getFuelSurcharge() {
        return fuelSurcharge;
    }

    public void setFuelSurcharge(BigDecimal fuelSurcharge) {
        this.fuelSurcharge = fuelSurcharge;
    }

    public BigDecimal getOtherFeeAmount() {
        return otherFeeAmount;
    }

    public void setOtherFeeAmount(BigDecimal otherFeeAmount) {
        this.otherFeeAmount = otherFeeAmount;
    }

    public Long getInvoiceCurrencyId() {
        return invoiceCurrencyId;
    }

    public void setInvoiceCurrencyId(Long invoiceCurrencyId) {
        this.invoiceCurrencyId = invoiceCurrencyId;
    }

    public String getInvoiceFrom() {
        return invoiceFrom;
    }

    public void setInvoiceFrom(String invoiceFrom) {
        this.invoiceFrom = invoiceFrom;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    /**
     * Bean-style boolean getter, so property lookups see the name mutiReimburse.
     */
    public boolean isMutiReimburse() {
        return mutiReimburse;
    }

    public void setMutiReimburse(boolean mutiReimburse) {
        this.mutiReimburse = mutiReimburse;
    }

    /**
     * May return null, since the field has no initializer.
     */
    public BigDecimal getOriBalanceAmount() {
        return oriBalanceAmount;
    }

    public void setOriBalanceAmount(BigDecimal oriBalanceAmount) {
        this.oriBalanceAmount = oriBalanceAmount;
    }

    public Long getBillingPoolId() {
        return billingPoolId;
    }

    public void setBillingPoolId(Long billingPoolId) {
        this.billingPoolId = billingPoolId;
    }

    public String getTaxDetails() {
        return taxDetails;
    }

    public void setTaxDetails(String taxDetails) {
        this.taxDetails = taxDetails;
    }

    public String getTrip() {
        return trip;
    }

    public void setTrip(String trip) {
        this.trip = trip;
    }

    public String getSeatGrade() {
        return seatGrade;
    }

    public void setSeatGrade(String seatGrade) {
        this.seatGrade = seatGrade;
    }

    public Date getExpenseDate() {
        return expenseDate;
    }

    public void setExpenseDate(Date expenseDate) {
        this.expenseDate = expenseDate;
    }
    public String getDeductionFlag() {
        return deductionFlag;
    }

    public void setDeductionFlag(String deductionFlag) {
        this.deductionFlag = deductionFlag;
    }
}
