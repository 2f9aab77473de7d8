package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Organisations of the expense bills: the departments under companies and the organisations that
 * an organisation delegates a function to.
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
        DynamicObjectCollection companies = QueryServiceHelper.query("bos_org", "id",
            new QFilter[]{new QFilter("id", "in", subOrgs), new QFilter("fiscompany", "=", Boolean.TRUE)});
        Set<Long> companyIds = new HashSet<>(companies.size());
        for (DynamicObject company : companies) {
            companyIds.add(company.getLong("id"));
        }
        for (Long orgId : subOrgs) {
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

    /**
     * The organisation of type toOrgType that the organisation of type fromOrgType delegates to
     * (e.g. "10" accounting to "08" funds), for a bill type or for every bill type (0); 0 when there
     * is none.
     */
    public static Long getToOrg(String fromOrgType, String toOrgType, Long orgId, Long billTypeId) {
        QFilter filter = new QFilter("fromorg", "=", orgId)
            .and(new QFilter("fromviewtype", "=", fromOrgType))
            .and(new QFilter("toviewtype", "=", toOrgType));
        DynamicObjectCollection relations = QueryServiceHelper.query("bos_org_biz_relation", "toorg,billtype",
            new QFilter[]{filter});
        Long anyBillType = 0L;
        for (DynamicObject relation : relations) {
            long billType = relation.getLong("billtype");
            if (billTypeId != null && billType == billTypeId.longValue()) {
                return relation.getLong("toorg");
            }
            if (billType == 0L && anyBillType == 0L) {
                anyBillType = relation.getLong("toorg");
            }
        }
        return anyBillType;
    }
}
