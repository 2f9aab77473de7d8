// Stand-in for the host platform: a write-back has joined a target row to its source row.
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;

public class AfterCommitAmountEventArgs {

    private final EntityType targetEntity;
    private final DynamicObject targetActiveRow;
    private final DynamicObject srcActiveRow;

    public AfterCommitAmountEventArgs(EntityType targetEntity, DynamicObject targetActiveRow, DynamicObject srcActiveRow) {
        this.targetEntity = targetEntity;
        this.targetActiveRow = targetActiveRow;
        this.srcActiveRow = srcActiveRow;
    }

    /** The entity (bill or entry) of the target row. */
    public EntityType getTargetEntity() {
        return targetEntity;
    }

    public DynamicObject getTargetActiveRow() {
        return targetActiveRow;
    }

    public DynamicObject getSrcActiveRow() {
        return srcActiveRow;
    }
}
