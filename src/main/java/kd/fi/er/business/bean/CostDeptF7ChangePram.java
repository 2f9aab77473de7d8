package kd.fi.er.business.bean;

/**
 * What a change of the cost department brings: the new department, the cost company the bill
 * holds and the applier's company; the accounting org is worked out of them.
 */
public class CostDeptF7ChangePram {

    /**
     * All values are set once in the constructor, and there are no setters. isCostDeptChange may
     * be null, so compare it with Boolean.TRUE rather than unboxing it.
     */
    private Boolean isCostDeptChange;
    private Object costDept;
    private Object costCompany;
    private Object company;

    public CostDeptF7ChangePram(Boolean isCostDeptChange, Object costDept, Object costCompany, Object company) {
        this.isCostDeptChange = isCostDeptChange;
        this.costDept = costDept;
        this.costCompany = costCompany;
        this.company = company;
    }

    public Boolean getIsCostDeptChange() {
        return isCostDeptChange;
    }

    public Object getCostDept() {
        return costDept;
    }

    public Object getCostCompany() {
        return costCompany;
    }

    public Object getCompany() {
        return company;
    }
}
