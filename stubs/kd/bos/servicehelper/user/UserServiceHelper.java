// Stand-in for the host platform: user questions answered from the store (bos_user, its "entryentity" rows holding "dpt").
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The user's main department: the entry row marked "ispartjob" = false, else the first row. 0 when the user has none. */
    public static long getUserMainOrgId(long userId) {
        DynamicObject user = MemoryStore.stored("bos_user", userId);
        if (user == null) {
            return 0L;
        }
        DynamicObjectCollection rows = user.getDynamicObjectCollection("entryentity");
        for (DynamicObject row : rows) {
            if (row.containsProperty("ispartjob") && !row.getBoolean("ispartjob")) {
                return row.getLong("dpt");
            }
        }
        return rows.isEmpty() ? 0L : rows.get(0).getLong("dpt");
    }

    /** The users whose departments are the given orgs (or below them, with includeSub). */
    public static List<Long> getAllUsersOfOrg(List<Long> orgIds, boolean includeSub) {
        List<Long> orgs = includeSub ? OrgUnitServiceHelper.getAllSubordinateOrgs(1L, orgIds, true) : orgIds;
        Set<Long> users = new LinkedHashSet<Long>();
        for (DynamicObject user : MemoryStore.find("bos_user", new QFilter[] {new QFilter("entryentity.dpt", "in", orgs)})) {
            users.add((Long) MemoryStore.key(user.getPkValue()));
        }
        return new ArrayList<Long>(users);
    }

    /** The user's own fields (id, number, name, ...), as the store holds them; empty when the user is unknown. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        DynamicObject user = MemoryStore.stored("bos_user", userId);
        if (user == null) {
            return info;
        }
        for (String name : user.getValueNames()) {
            Object v = user.get(name);
            if (v instanceof DynamicObjectCollection) {
                continue;
            }
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof ILocaleString) {
                v = ((ILocaleString) v).getLocaleValue();
            }
            info.put(name, v);
        }
        info.put("id", user.getPkValue());
        return info;
    }
}
