package kd.fi.er.business.tripstd.context.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The reimbursement level of each traveller in each of the organizations (departments and
 * companies) the traveller belongs to, from the employee reimbursement levels
 * (er_empreimlevel: employee, org, reimburselevel).
 */
public class UserComReimLevelObj {

    public static final String EMP_REIM_LEVEL = "er_empreimlevel";

    private Map<String, Long> userReimLevelMap = new HashMap<>();

    public void initialUserReimLevel(Set<Long> userIds, Set<Long> orgIds) {
        userReimLevelMap = new HashMap<>(userIds.size());
        // Both sets must be non-empty; otherwise the map stays empty and every lookup gives null.
        if (userIds.isEmpty() || orgIds.isEmpty()) {
            return;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(EMP_REIM_LEVEL,
                "employee.id employeeid,org.id orgid,reimburselevel.id levelid",
                new QFilter[]{new QFilter("employee.id", "in", userIds), new QFilter("org.id", "in", orgIds)});
        for (DynamicObject row : rows) {
            // When two rows share a user and an organization, the later level wins.
            userReimLevelMap.put(key(row.getLong("employeeid"), row.getLong("orgid")), row.getLong("levelid"));
        }
    }

    /** The reimbursement level id of the user in the organization, or null. */
    public Long getReimLevelId(Long userId, Long orgId) {
        return userReimLevelMap.get(key(userId, orgId));
    }

    private static String key(Long userId, Long orgId) {
        // E.g. user 101 in org 7 gives "101,7". A null id prints as "null".
        return userId + "," + orgId;
    }
}
