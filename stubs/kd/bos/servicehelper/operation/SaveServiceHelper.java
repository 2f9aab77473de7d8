// Stand-in for the host platform: saves into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    /** Saves the objects (new ones and new entry rows get ids); answers the objects saved. */
    public static Object[] save(DynamicObject[] objects) {
        MemoryStore.save(objects);
        return objects;
    }

    /**
     * The option is ignored here, unlike the platform's save, which applies it.
     */
    public static Object[] save(DynamicObject[] objects, OperateOption option) {
        return save(objects);
    }

    public static void update(DynamicObject object) {
        MemoryStore.saveOne(object);
    }

    public static void update(DynamicObject[] objects) {
        MemoryStore.save(objects);
    }
}
