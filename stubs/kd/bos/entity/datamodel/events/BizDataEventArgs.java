// Stand-in for the host platform.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

/** A form creates its data: a plug-in may give the object itself. */
public class BizDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private Object dataEntity;
    private boolean fireAfterCreateNewData = true;

    public BizDataEventArgs(Object source) {
        super(source);
    }

    public Object getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public boolean isFireAfterCreateNewData() {
        return fireAfterCreateNewData;
    }

    public void setFireAfterCreateNewData(boolean fire) {
        this.fireAfterCreateNewData = fire;
    }
}
