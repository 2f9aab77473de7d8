/*
 * Expands organisations to all their subordinates in the administrative view and removes those
 * that are companies. An org the caller requested is still kept when includeSelf is set. The
 * single-id overload wraps the id in a list and excludes the org itself.
 */
package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Organisations of the expense bills: the departments under companies.
 */
public class OrgServiceHelper {

    /** the administrative view of the organisation tree */
    private static final Long ADMIN_VIEW = 1L;

    /**
     * Every organisation under the given ones that is not a company itself.
     */
    public static List<Long> getAllSubOrgWithoutCompany(List<Long> orgIds, boolean includeSelf) {
        List<Long> result = new ArrayList<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        List<Long> subOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(ADMIN_VIEW, orgIds, includeSelf);
        if (subOrgs == null || subOrgs.isEmpty()) {
            return result;
        }
        Set<Long> companyIds = new HashSet<>();
        for (Long orgId : subOrgs) {
            // An org counts as a company when the company resolved for it is the org itself. The
            // ids are compared as strings, so the numeric type of the map value does not matter.
            Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(orgId);
            if (company != null && company.get("id") != null && orgId.toString().equals(company.get("id").toString())) {
                companyIds.add(orgId);
            }
        }
        for (Long orgId : subOrgs) {
            // A company is kept only when it was itself requested and includeSelf is set. For
            // example, with roots [10] and includeSelf, where 10 and 12 are companies and 11 is a
            // department, the result holds 10 and 11.
            if (!companyIds.contains(orgId) || (includeSelf && orgIds.contains(orgId))) {
                result.add(orgId);
            }
        }
        return result;
    }

    public static List<Long> getAllSubOrgWithoutCompany(Long orgId) {
        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(orgId);
        return getAllSubOrgWithoutCompany(orgIds, false);
    }
}
