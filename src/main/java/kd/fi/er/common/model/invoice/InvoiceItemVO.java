/*
 * Holds one line of an invoice as a mutable bean: names and codes as text, and rate, quantity,
 * price and amounts as BigDecimal. No value is computed here, and no relation between num,
 * unitPrice, detailAmount and taxAmount is enforced.
 */
package kd.fi.er.common.model.invoice;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 发票明细（货物或应税劳务）
 */
public class InvoiceItemVO implements Serializable {

    /**
     * Lets the items list of an InvoiceVO serialize along with it; keep it fixed so stored
     * instances still read back.
     */
    private static final long serialVersionUID = 1L;

    private String goodsName;
    private String goodsCode;
    private String unit;
    /**
     * All BigDecimal fields are null until set; compare them with compareTo, since equals also
     * weighs scale, e.g. 0.13 equals 0.130 is false while compareTo gives 0.
     */
    private BigDecimal taxRate;
    private BigDecimal num;
    private BigDecimal detailAmount;
    private String specModel;
    private BigDecimal taxAmount;
    private String vehPlate;
    private BigDecimal unitPrice;
    /**
     * Held as a plain string, not as a reference to a loaded record.
     */
    private String expenseItem;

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

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public BigDecimal getDetailAmount() {
        return detailAmount;
    }

    public void setDetailAmount(BigDecimal detailAmount) {
        this.detailAmount = detailAmount;
    }

    public String getSpecModel() {
        return specModel;
    }

    public void setSpecModel(String specModel) {
        this.specModel = specModel;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getVehPlate() {
        return vehPlate;
    }

    public void setVehPlate(String vehPlate) {
        this.vehPlate = vehPlate;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getExpenseItem() {
        return expenseItem;
    }

    public void setExpenseItem(String expenseItem) {
        this.expenseItem = expenseItem;
    }
}
