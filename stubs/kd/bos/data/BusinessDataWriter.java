// Stand-in for the host platform: writes to the in-memory store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataWriter {

    public static Object[] save(DynamicObject[] objects) {
        return MemoryStore.save(objects);
    }

    /** Deletes the objects of the entity that satisfy the filters; answers how many. */
    public static int delete(String entityName, QFilter[] filters) {
        return MemoryStore.delete(entityName, filters);
    }

    public static int delete(String entityName, Object[] pks) {
        return MemoryStore.delete(entityName, pks);
    }
}
