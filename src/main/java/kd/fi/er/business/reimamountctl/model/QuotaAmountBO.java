package kd.fi.er.business.reimamountctl.model;

import java.io.Serializable;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

/**
 * What a quota question is about: whose quota (a person or a department of a company), for
 * which expense item, in which currency and month, how the item is controlled, and which bills
 * count against it.
 */
public class QuotaAmountBO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long companyId;
    /**
     * A person's or a department's id, as ctrlMode says; nothing here checks that the two agree.
     */
    private Long userOrDeptId;
    private Long expenseItemId;
    private Long currencyId;
    /** "1" by person, "2" by department */
    private String ctrlMode;
    /** the period method of the item (monthly, quarterly, yearly, ...) */
    private String ctrlMethod;
    /** "2": without a quota there is no balance */
    private String ctrlType;
    /** how many bills a period may take; 0 is unlimited */
    private Integer ctrlCount = 0;
    private YearMonth happenDate;
    /**
     * The lists start empty, not null, but the setters keep any list given, null included, and the
     * getters return the field itself, so changes made through them reach this object.
     */
    private List<String> empCtlBill = new ArrayList<>();
    private List<String> deptCtlBill = new ArrayList<>();
    private List<Long> notInIds = new ArrayList<>();

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getUserOrDeptId() {
        return userOrDeptId;
    }

    public void setUserOrDeptId(Long userOrDeptId) {
        this.userOrDeptId = userOrDeptId;
    }

    public Long getExpenseItemId() {
        return expenseItemId;
    }

    public void setExpenseItemId(Long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getCtrlMode() {
        return ctrlMode;
    }

    public void setCtrlMode(String ctrlMode) {
        this.ctrlMode = ctrlMode;
    }

    public String getCtrlMethod() {
        return ctrlMethod;
    }

    public void setCtrlMethod(String ctrlMethod) {
        this.ctrlMethod = ctrlMethod;
    }

    public String getCtrlType() {
        return ctrlType;
    }

    public void setCtrlType(String ctrlType) {
        this.ctrlType = ctrlType;
    }

    public Integer getCtrlCount() {
        // A null count reads as 0, which the field's comment takes as unlimited.
        return ctrlCount == null ? 0 : ctrlCount;
    }

    public void setCtrlCount(Integer ctrlCount) {
        this.ctrlCount = ctrlCount;
    }

    public YearMonth getHappenDate() {
        return happenDate;
    }

    public void setHappenDate(YearMonth happenDate) {
        this.happenDate = happenDate;
    }

    /** a question about a whole year: its last month */
    public void setHappenYear(int year) {
        // Replaces any month set before; only the year of the question is kept.
        this.happenDate = YearMonth.of(year, 12);
    }

    public List<String> getEmpCtlBill() {
        return empCtlBill;
    }

    public void setEmpCtlBill(List<String> empCtlBill) {
        this.empCtlBill = empCtlBill;
    }

    public List<String> getDeptCtlBill() {
        return deptCtlBill;
    }

    public void setDeptCtlBill(List<String> deptCtlBill) {
        this.deptCtlBill = deptCtlBill;
    }

    public List<Long> getNotInIds() {
        return notInIds;
    }

    public void setNotInIds(List<Long> notInIds) {
        this.notInIds = notInIds;
    }
}
