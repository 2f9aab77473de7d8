// Stand-in for the host platform.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/** An entry row with its index (and its parent row's, for a sub-entry). */
public class RowDataEntity {
    private final int rowIndex;
    private final int parentRowIndex;
    private final DynamicObject dataEntity;

    public RowDataEntity(int rowIndex, DynamicObject dataEntity) {
        this(rowIndex, 0, dataEntity);
    }

    public RowDataEntity(int rowIndex, int parentRowIndex, DynamicObject dataEntity) {
        this.rowIndex = rowIndex;
        this.parentRowIndex = parentRowIndex;
        this.dataEntity = dataEntity;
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
}
