// Stand-in for the host platform.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

/** One changed value: the row (and parent row), the object that holds it, the old and the new value. */
public class ChangeData {
    private final int rowIndex;
    private final int parentRowIndex;
    private final DynamicObject dataEntity;
    private final Object oldValue;
    private final Object newValue;

    public ChangeData(int rowIndex, DynamicObject dataEntity, Object oldValue, Object newValue) {
        this(rowIndex, 0, dataEntity, oldValue, newValue);
    }

    public ChangeData(int rowIndex, int parentRowIndex, DynamicObject dataEntity, Object oldValue, Object newValue) {
        this.rowIndex = rowIndex;
        this.parentRowIndex = parentRowIndex;
        this.dataEntity = dataEntity;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getParentRowIndex() {
        return parentRowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
