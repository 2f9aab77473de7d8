/*
 * Holds the data of one quota card. Every field except ctlcount and the two month lists is set
 * once in the constructor and only read afterwards, because it has no setter. ctlcount is set
 * separately through setCtlcount. The month lists start empty and grow only through the add
 * methods, which append to them.
 */
package kd.fi.er.formplugin.mobile.amount.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * One card of the employee quota query: an expense item's quota in one currency for one person
 * or department, with the months (or quarters) of this and last year that can still be
 * reimbursed.
 */
public class AmountEntity {

    private String expenseimgurl;
    private Long expenseid;
    private Long currencyid;
    private String expensenamelab;
    private String controlmethodlab;
    private String controlmethod;
    private String balancelab;
    private BigDecimal balanceamount;
    private String usedlabe;
    private BigDecimal usedamount;
    private String yeartotallab;
    private BigDecimal yeartotalamount;
    // '1' personal quota, '2' department quota
    private String amounttype;
    private Long deptId;
    /**
     * The constructor does not set this, so it stays null until setCtlcount is called.
     */
    private Integer ctlcount;
    /**
     * Both lists are created empty here, so the add methods and the getters never meet a null
     * list.
     */
    private List<String> lastyearmonths = new ArrayList<>();
    private List<String> thisyearmonths = new ArrayList<>();

    public AmountEntity(String expenseimgurl, Long expenseid, Long currencyid, String expensenamelab,
            String controlmethodlab, String controlmethod, String balancelab, BigDecimal balanceamount,
            String usedlabe, BigDecimal usedamount, String yeartotallab, BigDecimal yeartotalamount,
            String amounttype, Long deptId) {
        this.expenseimgurl = expenseimgurl;
        this.expenseid = expenseid;
        this.currencyid = currencyid;
        this.expensenamelab = expensenamelab;
        this.controlmethodlab = controlmethodlab;
        this.controlmethod = controlmethod;
        this.balancelab = balancelab;
        this.balanceamount = balanceamount;
        this.usedlabe = usedlabe;
        this.usedamount = usedamount;
        this.yeartotallab = yeartotallab;
        this.yeartotalamount = yeartotalamount;
        this.amounttype = amounttype;
        this.deptId = deptId;
    }

    /**
     * Appends in the given order and keeps duplicates. Calling it twice joins both lists, and a
     * null argument is ignored.
     */
    public void addLastyearmonths(List<String> months) {
        if (months != null) {
            lastyearmonths.addAll(months);
        }
    }

    /**
     * Works the same way as addLastyearmonths, but on the current-year list.
     */
    public void addThisyearmonths(List<String> months) {
        if (months != null) {
            thisyearmonths.addAll(months);
        }
    }

    public String getExpenseimgurl() {
        return expenseimgurl;
    }

    public Long getExpenseid() {
        return expenseid;
    }

    public Long getCurrencyid() {
        return currencyid;
    }

    public String getExpensenamelab() {
        return expensenamelab;
    }

    public String getControlmethodlab() {
        return controlmethodlab;
    }

    public String getControlmethod() {
        return controlmethod;
    }

    public String getBalancelab() {
        return balancelab;
    }

    public BigDecimal getBalanceamount() {
        return balanceamount;
    }

    public String getUsedlabe() {
        return usedlabe;
    }

    public BigDecimal getUsedamount() {
        return usedamount;
    }

    public String getYeartotallab() {
        return yeartotallab;
    }

    public BigDecimal getYeartotalamount() {
        return yeartotalamount;
    }

    public String getAmounttype() {
        return amounttype;
    }

    public Long getDeptId() {
        return deptId;
    }

    public Integer getCtlcount() {
        return ctlcount;
    }

    public void setCtlcount(Integer ctlcount) {
        this.ctlcount = ctlcount;
    }

    /**
     * Returns the card's own list, not a copy, so a caller's changes show on the card.
     */
    public List<String> getLastyearmonths() {
        return lastyearmonths;
    }

    public List<String> getThisyearmonths() {
        return thisyearmonths;
    }

    /**
     * Leaves out the labels and the image url, so it shows only ids, codes, amounts and months.
     */
    @Override
    public String toString() {
        return "AmountEntity{expenseid=" + expenseid + ", currencyid=" + currencyid + ", controlmethod="
                + controlmethod + ", amounttype=" + amounttype + ", deptId=" + deptId + ", balanceamount="
                + balanceamount + ", usedamount=" + usedamount + ", lastyearmonths=" + lastyearmonths
                + ", thisyearmonths=" + thisyearmonths + "}";
    }
}
