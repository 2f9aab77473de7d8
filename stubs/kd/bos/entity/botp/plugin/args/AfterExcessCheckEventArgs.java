// Stand-in for the host platform: a write-back checks whether a source row is over-used; an excess stops the operation.
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;

public class AfterExcessCheckEventArgs {

    private final EntityType targetEntity;
    private final DynamicObject targetActiveRow;
    private final DynamicObject srcActiveRow;
    private boolean excess;
    private String message;

    public AfterExcessCheckEventArgs(EntityType targetEntity, DynamicObject targetActiveRow, DynamicObject srcActiveRow) {
        this.targetEntity = targetEntity;
        this.targetActiveRow = targetActiveRow;
        this.srcActiveRow = srcActiveRow;
    }

    public EntityType getTargetEntity() {
        return targetEntity;
    }

    public DynamicObject getTargetActiveRow() {
        return targetActiveRow;
    }

    public DynamicObject getSrcActiveRow() {
        return srcActiveRow;
    }

    public boolean isExcess() {
        return excess;
    }

    public void setExcess(boolean excess) {
        this.excess = excess;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
