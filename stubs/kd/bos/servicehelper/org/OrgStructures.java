// Stand-in for the host platform: organisation trees read from the store.
// bos_org_structure rows (org, parent, view) give a tree per view (a view matches by id, number or treetype);
// where none are stored, bos_org's own "parent" field gives the tree. A company is an org whose
// "orgpattern" is of pattern type 1 or 2 (group, company), or pattern id 1 or 2.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.HostSettings;
import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

final class OrgStructures {

    private OrgStructures() {
    }

    static Long id(Object v) {
        Object k = MemoryStore.key(v);
        return k instanceof Long ? (Long) k : null;
    }

    static boolean viewMatches(Object view, Object wanted) {
        if (wanted == null) {
            return true;
        }
        if (view instanceof DynamicObject) {
            DynamicObject v = (DynamicObject) view;
            String w = String.valueOf(wanted);
            return w.equals(String.valueOf(v.getPkValue())) || w.equals(v.getString("number")) || w.equals(v.getString("treetype"));
        }
        return view != null && String.valueOf(wanted).equals(String.valueOf(MemoryStore.key(view)));
    }

    /** child org id -> parent org id, in the given view (null: any view). */
    static Map<Long, Long> parents(Object view) {
        Map<Long, Long> parents = new LinkedHashMap<Long, Long>();
        List<DynamicObject> rows = MemoryStore.find("bos_org_structure", null);
        if (!rows.isEmpty()) {
            for (DynamicObject r : rows) {
                if (!viewMatches(r.get("view"), view)) {
                    continue;
                }
                Long org = id(r.get("org"));
                if (org != null) {
                    parents.put(org, id(r.get("parent")));
                }
            }
            return parents;
        }
        for (DynamicObject o : MemoryStore.find("bos_org", null)) {
            parents.put(id(o.getPkValue()), id(o.get("parent")));
        }
        return parents;
    }

    static List<Long> children(Map<Long, Long> parents, Long org) {
        List<Long> kids = new ArrayList<Long>();
        for (Map.Entry<Long, Long> e : parents.entrySet()) {
            if (org.equals(e.getValue()) && !org.equals(e.getKey())) {
                kids.add(e.getKey());
            }
        }
        return kids;
    }

    /** The orgs below the given ones, down to maxLevel levels (negative: all). */
    static List<Long> subordinates(Object view, List<Long> orgIds, int maxLevel, boolean includeSelf) {
        Map<Long, Long> parents = parents(view);
        Set<Long> result = new LinkedHashSet<Long>();
        for (Object o : orgIds) {
            Long org = id(o);
            if (org == null) {
                continue;
            }
            if (includeSelf) {
                result.add(org);
            }
            List<Long> level = new ArrayList<Long>();
            level.add(org);
            for (int depth = 1; !level.isEmpty() && (maxLevel < 0 || depth <= maxLevel); depth++) {
                List<Long> next = new ArrayList<Long>();
                for (Long l : level) {
                    for (Long k : children(parents, l)) {
                        if (result.add(k)) {
                            next.add(k);
                        }
                    }
                }
                level = next;
            }
        }
        return new ArrayList<Long>(result);
    }

    /** The orgs above the given one, nearest first. */
    static List<Long> superiors(Object view, Long org) {
        Map<Long, Long> parents = parents(view);
        List<Long> result = new ArrayList<Long>();
        Long p = parents.get(org);
        while (p != null && !result.contains(p) && !p.equals(org)) {
            result.add(p);
            p = parents.get(p);
        }
        return result;
    }

    static long rootOrgId() {
        Map<Long, Long> parents = parents(null);
        for (Map.Entry<Long, Long> e : parents.entrySet()) {
            if (e.getValue() == null || e.getValue() == 0L) {
                return e.getKey();
            }
        }
        return HostSettings.getLong("org.root.id", 100000L);
    }

    static boolean isCompany(DynamicObject org) {
        Object pattern = org.get("orgpattern");
        if (pattern instanceof DynamicObject) {
            String type = ((DynamicObject) pattern).getString("patterntype");
            if ("1".equals(type) || "2".equals(type)) {
                return true;
            }
            pattern = ((DynamicObject) pattern).getPkValue();
        }
        Long p = id(pattern);
        return p != null && (p == 1L || p == 2L);
    }

    /** The org itself or its nearest superior that is a company, or null. */
    static DynamicObject companyOf(Long org) {
        List<Long> chain = new ArrayList<Long>();
        chain.add(org);
        chain.addAll(superiors(null, org));
        for (Long o : chain) {
            DynamicObject d = MemoryStore.stored("bos_org", o);
            if (d != null && isCompany(d)) {
                return d;
            }
        }
        return null;
    }

    /** Whether the org stands in the structure of the view (an org function such as accounting or assets). */
    static boolean inView(Long org, Object view) {
        for (DynamicObject r : MemoryStore.find("bos_org_structure", new QFilter[] {new QFilter("org", "=", org)})) {
            if (viewMatches(r.get("view"), view)) {
                return true;
            }
        }
        return false;
    }
}
