// Stand-in for the host platform: a data entity (bill or entry row) with its place in a batch and extra values.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;
    private final Map<String, Object> values = new HashMap<>();

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    /** A field of the entity (its key included); else an extra value carried with it ("ConvertSource": the source rows it came from). */
    public Object getValue(String key) {
        return field(key) != null ? dataEntity.get(key) : values.get(key);
    }

    /** Writes a field of the entity (its key included; "x_id": the base-data field x) into the row; any other value is carried with it. */
    public void setValue(String key, Object value) {
        String field = field(key);
        if (field != null) {
            dataEntity.set(field, value);
        } else {
            values.put(key, value);
        }
    }

    /** The field a key names, or null. */
    private String field(String key) {
        DynamicObjectType type = dataEntity.getDynamicObjectType();
        if (type.getProperty(key) != null || key.equals(type.getPrimaryKeyName())) {
            return key;
        }
        String base = key.endsWith("_id") ? key.substring(0, key.length() - 3) : null;
        return base != null && type.getProperty(base) instanceof DynamicComplexProperty ? base : null;
    }
}
