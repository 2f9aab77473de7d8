/*
 * Keeps the bos_user objects of a set of traveller ids, keyed by id, loaded in one call with their
 * number, name and department rows.
 */
package kd.fi.er.business.tripstd.context.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The travellers of a bill, loaded once with their departments (entryentity.dpt) before the
 * standards are worked out.
 */
public class UserDynamicObj {

    private Map<Long, DynamicObject> userObjMap = new HashMap<>();

    public void initialMapByUser(Set<Long> userIds) {
        // Each call replaces the map. An empty id set leaves it empty without loading, and an id
        // with no user is simply absent.
        userObjMap = new HashMap<>(userIds.size());
        if (userIds.isEmpty()) {
            return;
        }
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,number,name,entryentity.dpt",
                new QFilter[]{new QFilter("id", "in", userIds)});
        for (DynamicObject user : users) {
            userObjMap.put(user.getLong("id"), user);
        }
    }

    public Map<Long, DynamicObject> getUserObjMap() {
        return userObjMap;
    }
}
