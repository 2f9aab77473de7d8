// Stand-in for the host platform: organisation questions answered from the store's org trees.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;

public class OrgServiceHelper {

    /** The orgs below the given ones that are not companies and belong to no company beneath them. */
    public static List<Long> getAllSubOrgWithoutCompany(List<Long> orgIds, boolean includeSelf) {
        Map<Long, Long> parents = OrgStructures.parents(null);
        Set<Long> result = new LinkedHashSet<Long>();
        for (Object o : orgIds) {
            Long org = OrgStructures.id(o);
            if (org == null) {
                continue;
            }
            if (includeSelf) {
                result.add(org);
            }
            List<Long> level = OrgStructures.children(parents, org);
            while (!level.isEmpty()) {
                List<Long> next = new ArrayList<Long>();
                for (Long k : level) {
                    DynamicObject d = MemoryStore.stored("bos_org", k);
                    if (d != null && OrgStructures.isCompany(d)) {
                        continue;
                    }
                    if (result.add(k)) {
                        next.addAll(OrgStructures.children(parents, k));
                    }
                }
                level = next;
            }
        }
        return new ArrayList<Long>(result);
    }

    public static List<Long> getAllSubOrgWithoutCompany(Long orgId) {
        List<Long> ids = new ArrayList<Long>();
        ids.add(orgId);
        return getAllSubOrgWithoutCompany(ids, false);
    }

    /** The nearest org of the target view that the org (or a superior) stands for; null if none. */
    public static Long getToOrg(String fromViewNumber, String toViewNumber, Long orgId, Long billTypeId) {
        List<Long> orgs = OrgUnitServiceHelper.getAllToOrg(fromViewNumber, toViewNumber, orgId, true);
        return orgs.isEmpty() ? null : orgs.get(0);
    }
}
