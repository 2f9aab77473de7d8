// Stand-in for the host platform: the data model of a bill form.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;

/** A form data model that can take a whole bill pushed into it. */
public class BillModel extends AbstractFormDataModel implements IBillModel {
    private boolean fromImport;

    public BillModel(String entityId) {
        super(entityId);
    }

    /** Takes a bill a conversion made: it is the model's data, marked as pushed. */
    @Override
    public void push(Object dataEntity) {
        ((DynamicObject) dataEntity).getDataEntityState().setPushChanged(true);
        setDataEntity((DynamicObject) dataEntity);
        setDataChanged(true);
    }

    @Override
    public boolean isFromImport() {
        return fromImport;
    }

    @Override
    public void setFromImport(boolean fromImport) {
        this.fromImport = fromImport;
    }
}
