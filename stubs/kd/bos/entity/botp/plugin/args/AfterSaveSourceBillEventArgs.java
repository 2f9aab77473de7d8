// Stand-in for the host platform: a write-back has saved the source bills.
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class AfterSaveSourceBillEventArgs {

    private final MainEntityType srcSubMainType;
    private final DynamicObject[] srcDataEntities;

    public AfterSaveSourceBillEventArgs(MainEntityType srcSubMainType, DynamicObject[] srcDataEntities) {
        this.srcSubMainType = srcSubMainType;
        this.srcDataEntities = srcDataEntities;
    }

    public MainEntityType getSrcSubMainType() {
        return srcSubMainType;
    }

    public DynamicObject[] getSrcDataEntities() {
        return srcDataEntities;
    }
}
