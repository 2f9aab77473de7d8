// Stand-in for the host platform: a data entity (bill or entry row) with its place in a batch and extra values.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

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
        return isField(key) ? dataEntity.get(key) : values.get(key);
    }

    /** Writes a field of the entity (its key included) into the row; any other value is carried with it. */
    public void setValue(String key, Object value) {
        if (isField(key)) {
            dataEntity.set(key, value);
        } else {
            values.put(key, value);
        }
    }

    private boolean isField(String key) {
        return dataEntity.getDynamicObjectType().getProperty(key) != null || key.equals(dataEntity.getDynamicObjectType().getPrimaryKeyName());
    }
}
