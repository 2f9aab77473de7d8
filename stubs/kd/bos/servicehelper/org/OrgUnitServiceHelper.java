// Stand-in for the host platform: organisation questions answered from the store's org trees.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class OrgUnitServiceHelper {

    public static long getRootOrgId() {
        return OrgStructures.rootOrgId();
    }

    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        return OrgStructures.subordinates(viewId, orgIds, -1, includeSelf);
    }

    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        return OrgStructures.subordinates(viewNumber, orgIds, -1, includeSelf);
    }

    public static List<Long> getSubOrgLimitLevel(List<Long> orgIds, int level, boolean includeSelf) {
        return OrgStructures.subordinates(null, orgIds, level, includeSelf);
    }

    public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        return OrgStructures.superiors(viewNumber, orgId);
    }

    /** The company of the org (itself or its nearest company superior): id, number and name; null if it has none. */
    public static Map<String, Object> getCompanyfromOrg(Object orgId) {
        Long org = OrgStructures.id(orgId);
        DynamicObject company = org == null ? null : OrgStructures.companyOf(org);
        if (company == null) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("id", company.getPkValue());
        map.put("number", company.getString("number"));
        map.put("name", company.getLocaleString("name").getLocaleValue());
        return map;
    }

    /** The orgs that manage the given ones (their parents in every org view), with the given ones when includeSelf. */
    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean includeSelf) {
        Set<Long> result = new LinkedHashSet<Long>();
        for (Set<Long> s : getAdminOrgRelationMap(orgIds, includeSelf).values()) {
            result.addAll(s);
        }
        return new ArrayList<Long>(result);
    }

    public static Map<Long, Set<Long>> getAdminOrgRelationMap(List<Long> orgIds, boolean includeSelf) {
        Map<Long, Set<Long>> map = new LinkedHashMap<Long, Set<Long>>();
        for (Object o : orgIds) {
            Long org = OrgStructures.id(o);
            if (org == null) {
                continue;
            }
            Set<Long> related = new LinkedHashSet<Long>();
            if (includeSelf) {
                related.add(org);
            }
            for (DynamicObject r : kd.bos.data.MemoryStore.find("bos_org_structure",
                    new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("org", "=", org)})) {
                Long parent = OrgStructures.id(r.get("parent"));
                if (parent != null) {
                    related.add(parent);
                }
            }
            map.put(org, related);
        }
        return map;
    }

    /** Whether the org has the function (stands in the structure of that org view). */
    public static boolean checkOrgFunction(Long orgId, String viewNumber) {
        return orgId != null && OrgStructures.inView(orgId, viewNumber);
    }

    /** The orgs of the target view that the org or its superiors in the source view stand for. */
    public static List<Long> getAllToOrg(String fromViewNumber, String toViewNumber, Long orgId, boolean includeSelf) {
        List<Long> chain = new ArrayList<Long>();
        if (includeSelf) {
            chain.add(orgId);
        }
        chain.addAll(OrgStructures.superiors(fromViewNumber, orgId));
        List<Long> result = new ArrayList<Long>();
        for (Long o : chain) {
            if (OrgStructures.inView(o, toViewNumber)) {
                result.add(o);
            }
        }
        return result;
    }
}
