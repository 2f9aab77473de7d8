package kd.fi.er.business.billingpool.model;

import java.io.Serializable;

/**
 * How a company uses the billing pool: whether invoices come into bills by import or are added
 * by hand, whether the invoice's seller must be the bill's trading unit and its cost company the
 * bill's, and how long an invoice stays valid ("STRICT_CONTROL": a period of days, up to a month
 * of the next year when it crosses years).
 */
public class BillingPoolConfigModel implements Serializable {

    /**
     * Changing this makes serialized forms written before the change unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Until set, the flags are false, ctlType is null and the numbers are 0.
     */
    private boolean importAllowed;
    private boolean manualAddAllowed;
    private boolean sameWl;
    private boolean sameCostCompany;
    private String ctlType;
    /**
     * Days an invoice stays valid, read together with ctlType.
     */
    private int period;
    private boolean crossYear;
    /**
     * The month of the next year that bounds an invoice crossing years (see crossYear).
     */
    private int upToMonth;

    public boolean canImport() {
        return importAllowed;
    }

    public void setCanImport(boolean importAllowed) {
        this.importAllowed = importAllowed;
    }

    public boolean canManualAdd() {
        return manualAddAllowed;
    }

    public void setCanManualAdd(boolean manualAddAllowed) {
        this.manualAddAllowed = manualAddAllowed;
    }

    public boolean equalWl() {
        return sameWl;
    }

    public void setEqualWl(boolean sameWl) {
        this.sameWl = sameWl;
    }

    public boolean equalCostCompany() {
        return sameCostCompany;
    }

    public void setEqualCostCompany(boolean sameCostCompany) {
        this.sameCostCompany = sameCostCompany;
    }

    public String getCtlType() {
        return ctlType;
    }

    public void setCtlType(String ctlType) {
        this.ctlType = ctlType;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public boolean isCrossYear() {
        return crossYear;
    }

    public void setCrossYear(boolean crossYear) {
        this.crossYear = crossYear;
    }

    public int getUpToMonth() {
        return upToMonth;
    }

    public void setUpToMonth(int upToMonth) {
        this.upToMonth = upToMonth;
    }
}
