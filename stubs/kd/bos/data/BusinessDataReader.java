// Stand-in for the host platform: fills referenced base data of loaded objects from the store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BusinessDataReader {

    /** Each base-data field that holds only an id (or a stale copy) gets the object that the store holds. */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        // The type argument is ignored here; each object's own type drives the fill, and values
        // come from the in-memory store rather than the platform's database.
        if (dataEntities == null) {
            return;
        }
        for (Object o : dataEntities) {
            if (o instanceof DynamicObject) {
                fill((DynamicObject) o);
            }
        }
    }

    private static void fill(DynamicObject obj) {
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (!obj.getValueNames().contains(p.getName())) {
                continue;
            }
            Object v = obj.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    fill(row);
                }
            } else if (p instanceof DynamicComplexProperty && v != null) {
                DynamicComplexProperty cp = (DynamicComplexProperty) p;
                String entity = v instanceof DynamicObject ? ((DynamicObject) v).getDataEntityType().getName()
                        : cp.getComplexType() == null ? null : cp.getComplexType().getName();
                Object pk = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
                DynamicObject ref = entity == null ? null : MemoryStore.stored(entity, pk);
                if (ref != null) {
                    obj.set(p.getName(), ref);
                }
            }
        }
    }
}
