package kd.fi.er.business.tripstd.context;

import kd.fi.er.business.tripstd.context.data.DepCompanyObj;
import kd.fi.er.business.tripstd.context.data.IncludeEmployeeObj;
import kd.fi.er.business.tripstd.context.data.UserComReimLevelObj;
import kd.fi.er.business.tripstd.context.data.UserDynamicObj;

/**
 * What the standard calculation of a bill looks up once before it goes through the rows: the
 * travellers, their departments' companies, the standards that include them, and their
 * reimbursement levels.
 */
public class StdPreCalContext {

    /**
     * All four stay null until set. The same instances are handed to every row, so each lookup
     * runs once per bill rather than once per row.
     */
    private UserDynamicObj userDynamicObj;
    private DepCompanyObj depCompanyObj;
    private IncludeEmployeeObj includeEmployeeObj;
    private UserComReimLevelObj userComReimLevelObj;

    public UserDynamicObj getUserDynamicObj() {
        return userDynamicObj;
    }

    public void setUserDynamicObj(UserDynamicObj userDynamicObj) {
        this.userDynamicObj = userDynamicObj;
    }

    public DepCompanyObj getDepCompanyObj() {
        return depCompanyObj;
    }

    public void setDepCompanyObj(DepCompanyObj depCompanyObj) {
        this.depCompanyObj = depCompanyObj;
    }

    public IncludeEmployeeObj getIncludeEmployeeObj() {
        return includeEmployeeObj;
    }

    public void setIncludeEmployeeObj(IncludeEmployeeObj includeEmployeeObj) {
        this.includeEmployeeObj = includeEmployeeObj;
    }

    public UserComReimLevelObj getUserComReimLevelObj() {
        return userComReimLevelObj;
    }

    public void setUserComReimLevelObj(UserComReimLevelObj userComReimLevelObj) {
        this.userComReimLevelObj = userComReimLevelObj;
    }
}
