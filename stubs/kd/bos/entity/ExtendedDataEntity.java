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

    /** The value of a field of the entity, or an extra value carried with it ("ConvertSource", the source rows it came from). */
    public Object getValue(String key) {
        return values.containsKey(key) ? values.get(key) : dataEntity.get(key);
    }

    /** Sets a field of the entity ("x_id": the key of the base-data field x); "ConvertSource" is carried with it. */
    public void setValue(String key, Object value) {
        if ("ConvertSource".equals(key)) {
            values.put(key, value);
        } else if (key.endsWith("_id") && dataEntity.getDynamicObjectType().getProperty(key.substring(0, key.length() - 3))
                instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty) {
            dataEntity.set(key.substring(0, key.length() - 3), value);
        } else {
            dataEntity.set(key, value);
        }
    }
}
