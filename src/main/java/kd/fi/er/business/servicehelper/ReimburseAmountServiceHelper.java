package kd.fi.er.business.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Reimbursement quotas of employees.
 */
public class ReimburseAmountServiceHelper {

    /**
     * The department of a user inside a company: the first of his positions whose department
     * belongs to the company; 0 when he has none there.
     */
    public static Long getDept(Long userId, Long companyId) {
        DynamicObject user = CommonServiceHelper.getUser(userId);
        if (user == null) {
            // An unknown user gives 0, the same as a user with no department in the company, so
            // callers cannot tell the two apart.
            return 0L;
        }
        // Positions are tried in entry order. A user with two departments in the company gets the
        // earlier one.
        for (DynamicObject entry : user.getDynamicObjectCollection("entryentity")) {
            DynamicObject dept = entry.getDynamicObject("dpt");
            if (dept == null) {
                continue;
            }
            Long deptId = (Long) dept.getPkValue();
            Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
            // Ids are compared as strings. A null companyId becomes "null" and never matches.
            if (company != null && company.get("id") != null && String.valueOf(companyId).equals(company.get("id").toString())) {
                return deptId;
            }
        }
        return 0L;
    }
}
