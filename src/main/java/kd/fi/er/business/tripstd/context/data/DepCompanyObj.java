package kd.fi.er.business.tripstd.context.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * The company of each department of the travellers, looked up once before the standards are
 * worked out.
 */
public class DepCompanyObj {

    private Map<Long, Map<String, Object>> orgByPattern = new HashMap<>();

    public void initialMapByOrgs(Set<Long> deptIds) {
        // Each call replaces the map. A department whose company is null or has no "id" is left
        // out, so looking it up gives null.
        orgByPattern = new HashMap<>(deptIds.size());
        for (Long deptId : deptIds) {
            Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
            if (company != null && company.get("id") != null) {
                orgByPattern.put(deptId, company);
            }
        }
    }

    /** Department id to its company (id, number, name). */
    public Map<Long, Map<String, Object>> getOrgByPattern() {
        return orgByPattern;
    }
}
