/*
 * Holds one line of an invoice, together with the invoice row it belongs to and the expense row it
 * is counted in. The two references are stored exactly as given, so item objects that share one
 * InvoiceEntryBO or ExpenseEntryBO see each other's changes made through it. The line's own
 * amounts start at zero; num, unitPrice, the ids and the strings start null; and both offset flags
 * start as FALSE.
 */
package kd.fi.er.common.model.invoice.bo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 报销单发票明细分录（invoiceitementry）的一行：发票的一条明细及其对应的费用行
 */
public class InvoiceItemEntryBO implements Serializable {

    /**
     * Fixed serialization version. Changing it makes instances serialized before the change fail
     * to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private Long entryId;
    /**
     * This is the invoice row the line belongs to. It is null until set, so it must be checked
     * before it is dereferenced.
     */
    private InvoiceEntryBO invoiceEntryBO;
    /**
     * This is the merged expense row the line is counted in. It is the same object that other
     * lines may hold.
     */
    private ExpenseEntryBO expenseEntryBO;
    private String goodsName;
    private String goodsCode;
    private String unit;
    private String specModel;
    /**
     * Quantity and unit price have no default and stay null, unlike the amounts below them.
     */
    private BigDecimal num;
    private BigDecimal unitPrice;
    private BigDecimal excludeAmount = BigDecimal.ZERO;
    private BigDecimal invoiceItemTaxRate = BigDecimal.ZERO;
    /**
     * The field name and its accessors are spelled invoiceItemTaxAmout, so any property lookup
     * must use that spelling.
     */
    private BigDecimal invoiceItemTaxAmout = BigDecimal.ZERO;
    private BigDecimal totalAmount = BigDecimal.ZERO;
    private BigDecimal offsetAmount = BigDecimal.ZERO;
    /**
     * Both flags are boxed and start as FALSE. Their setters also accept null.
     */
    private Boolean isOffset = Boolean.FALSE;
    private Boolean invoiceCloudOffset = Boolean.FALSE;
    /**
     * An expense item id is also on ExpenseEntryBO, and nothing here keeps the two equal.
     */
    private Long expenseItemId;
    private String vehPlate;

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public InvoiceEntryBO getInvoiceEntryBO() {
        return invoiceEntryBO;
    }

    public void setInvoiceEntryBO(InvoiceEntryBO invoiceEntryBO) {
        this.invoiceEntryBO = invoiceEntryBO;
    }

    /**
     * Returns the shared row itself, not a copy.
     */
    public ExpenseEntryBO getExpenseEntryBO() {
        return expenseEntryBO;
    }

    public void setExpenseEntryBO(ExpenseEntryBO expenseEntryBO) {
        this.expenseEntryBO = expenseEntryBO;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getSpecModel() {
        return specModel;
    }

    public void setSpecModel(String specModel) {
        this.specModel = specModel;
    }

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public BigDecimal getExcludeAmount() {
        return excludeAmount;
    }

    public void setExcludeAmount(BigDecimal excludeAmount) {
        this.excludeAmount = excludeAmount;
    }

    public BigDecimal getInvoiceItemTaxRate() {
        return invoiceItemTaxRate;
    }

    public void setInvoiceItemTaxRate(BigDecimal invoiceItemTaxRate) {
        this.invoiceItemTaxRate = invoiceItemTaxRate;
    }

    public BigDecimal getInvoiceItemTaxAmout() {
        return invoiceItemTaxAmout;
    }

    public void setInvoiceItemTaxAmout(BigDecimal invoiceItemTaxAmout) {
        this.invoiceItemTaxAmout = invoiceItemTaxAmout;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getOffsetAmount() {
        return offsetAmount;
    }

    public void setOffsetAmount(BigDecimal offsetAmount) {
        this.offsetAmount = offsetAmount;
    }

    public Boolean getIsOffset() {
        return isOffset;
    }

    public void setIsOffset(Boolean isOffset) {
        this.isOffset = isOffset;
    }

    public Boolean getInvoiceCloudOffset() {
        return invoiceCloudOffset;
    }

    public void setInvoiceCloudOffset(Boolean invoiceCloudOffset) {
        this.invoiceCloudOffset = invoiceCloudOffset;
    }

    public Long getExpenseItemId() {
        return expenseItemId;
    }

    public void setExpenseItemId(Long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }

    public String getVehPlate() {
        return vehPlate;
    }

    public void setVehPlate(String vehPlate) {
        this.vehPlate = vehPlate;
    }
}
