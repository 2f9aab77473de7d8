/*
 * Holds the amounts, tax figures, joint-invoice identifiers, source marker and seat-grade sets of
 * one adjustable item entry row as a mutable bean with no logic of its own. Callers fill it
 * through setters, read it back through getters, and can print every field with toString. Nothing
 * here validates or derives one value from another, so keeping totals, tax and tax-exclusive
 * amounts consistent is up to whoever sets them.
 */
package kd.fi.er.formplugin.invoicecloud.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AdjustItemEntryModel {
    /**
     * Boxed, so it stays null until set, unlike the int indexes below, which default to 0 and
     * cannot tell an unset value from index 0.
     */
    private Long entryId;
    private int rowIndex;
    /**
     * Paired with rowIndex, but the class never relates the two, so their meaning comes only from
     * the code that sets them.
     */
    private int parentIndex;
    private BigDecimal totalAmount;
    private BigDecimal taxAmount;
    private BigDecimal deductibleTax;
    private BigDecimal excludeTaxAmount;//不含税金额
    private String unionInvoiceCode; // 合票发票代码
    private String unionInvoiceNo; // 合票发票号码
    private BigDecimal airportConstructionFee;// 民航发展基金
    private BigDecimal taxRate;// 税率%
    /**
     * Defaults to false until setOffset is called.
     */
    private boolean offset;// 冲账标记
    private String itemFrom;
    /**
     * Starts as an empty map with initial capacity 4, so a freshly built model never returns null
     * from getSeatGrade unless setSeatGrade is given null.
     */
    private Map<String,Set<String>> seatGrade = new HashMap<>(4);

    public BigDecimal getAirportConstructionFee() {
        return airportConstructionFee;
    }

    public void setAirportConstructionFee(BigDecimal airportConstructionFee) {
        this.airportConstructionFee = airportConstructionFee;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getExcludeTaxAmount() {
        return excludeTaxAmount;
    }

    public void setExcludeTaxAmount(BigDecimal excludeTaxAmount) {
        this.excludeTaxAmount = excludeTaxAmount;
    }

    public String getUnionInvoiceCode() {
        return unionInvoiceCode;
    }

    public void setUnionInvoiceCode(String unionInvoiceCode) {
        this.unionInvoiceCode = unionInvoiceCode;
    }

    public String getUnionInvoiceNo() {
        return unionInvoiceNo;
    }

    public void setUnionInvoiceNo(String unionInvoiceNo) {
        this.unionInvoiceNo = unionInvoiceNo;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * Returns the live map rather than a copy, so callers that add keys or set entries change this
     * model's state directly.
     */
    public Map<String, Set<String>> getSeatGrade() {
        return seatGrade;
    }

    /**
     * Replaces the reference outright; the passed map, null included, is stored as is and then
     * shared with every getSeatGrade caller.
     */
    public void setSeatGrade(Map<String, Set<String>> seatGrade) {
        this.seatGrade = seatGrade;
    }

    public String getItemFrom() {
        return itemFrom;
    }

    public void setItemFrom(String itemFrom) {
        this.itemFrom = itemFrom;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getParentIndex() {
        return parentIndex;
    }

    public void setParentIndex(int parentIndex) {
        this.parentIndex = parentIndex;
    }

    public boolean isOffset() {
        return offset;
    }

    public void setOffset(boolean offset) {
        this.offset = offset;
    }

    public BigDecimal getDeductibleTax() {
        return deductibleTax;
    }

    public void setDeductibleTax(BigDecimal deductibleTax) {
        this.deductibleTax = deductibleTax;
    }

    /**
     * Lists every field; string fields are wrapped in single quotes while numbers, the flag and
     * the map are not, and a null string prints inside its quotes, e.g. itemFrom='null'.
     */
    @Override
    public String toString() {
        return "AdjustItemEntryModel{" +
                "entryId=" + entryId +
                ", rowIndex=" + rowIndex +
                ", parentIndex=" + parentIndex +
                ", totalAmount=" + totalAmount +
                ", taxAmount=" + taxAmount +
                ", deductibleTax=" + deductibleTax +
                ", excludeTaxAmount=" + excludeTaxAmount +
                ", unionInvoiceCode='" + unionInvoiceCode + '\'' +
                ", unionInvoiceNo='" + unionInvoiceNo + '\'' +
                ", airportConstructionFee=" + airportConstructionFee +
                ", taxRate=" + taxRate +
                ", offset=" + offset +
                ", itemFrom='" + itemFrom + '\'' +
                ", seatGrade=" + seatGrade +
                '}';
    }
}
