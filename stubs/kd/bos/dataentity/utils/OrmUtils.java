// Stand-in for the host platform: copies of data entities.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {

    /**
     * A copy of the data entity; entry rows are copied too, referenced base data is shared.
     * onlyDbProperty: copy only the properties that are stored; clearPrimaryKeyValue: the copy and its rows get no ids.
     */
    public static Object clone(Object dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        if (!(dataEntity instanceof DynamicObject)) {
            return dataEntity;
        }
        DynamicObject src = (DynamicObject) dataEntity;
        return clone(src, src.getDataEntityType(), onlyDbProperty, clearPrimaryKeyValue);
    }

    public static Object clone(Object dataEntity, IDataEntityType type, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        if (!(dataEntity instanceof DynamicObject)) {
            return dataEntity;
        }
        DynamicObject src = (DynamicObject) dataEntity;
        DynamicObjectType t = type instanceof DynamicObjectType ? (DynamicObjectType) type : src.getDynamicObjectType();
        DynamicObject copy = new DynamicObject(t);
        for (String name : src.getValueNames()) {
            if (onlyDbProperty && t.getProperty(name) != null && t.getProperty(name).isDbIgnore()) {
                continue;
            }
            if (clearPrimaryKeyValue && name.equals(t.getPrimaryKeyName())) {
                continue;
            }
            Object v = src.get(name);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection target = copy.getDynamicObjectCollection(name);
                for (DynamicObject row : rows) {
                    target.add((DynamicObject) clone(row, row.getDataEntityType(), onlyDbProperty, clearPrimaryKeyValue));
                }
            } else {
                copy.set(name, v);
            }
        }
        return copy;
    }
}
