// Stand-in for the host platform: the design-time description of a field's editor on a form.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldEdit> {

    private Field field;
    private boolean fireUpdEvt;

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    /** Whether a change of the field is sent to the server at once. */
    public boolean isFireUpdEvt() {
        return fireUpdEvt;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    @Override
    protected String getType() {
        return "fieldap";
    }

    @Override
    public FieldEdit buildRuntimeControl() {
        FieldEdit edit = new FieldEdit();
        edit.setKey(getKey());
        return edit;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("fireupdevt", fireUpdEvt);
        if (field != null) {
            map.put("editor", field.createEditor());
        }
        return map;
    }
}
