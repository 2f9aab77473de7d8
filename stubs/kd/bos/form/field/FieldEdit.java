// Stand-in for the host platform.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

/** The editor of a field. */
public class FieldEdit extends Control {
    public FieldEdit() {
    }

    public FieldEdit(String key) {
        super(key);
    }

    public void setMustInput(boolean mustInput) {
        putProperty("mustInput", mustInput);
    }

    public boolean isMustInput() {
        return Boolean.TRUE.equals(getProperty("mustInput"));
    }

    /** The field's property in the form's data. */
    public IDataEntityProperty getProperty() {
        return getModel() == null ? null : getModel().getProperty(key);
    }

    /** This editor, as callers that hold a field editor read it. */
    public FieldEdit getControl() {
        return this;
    }

    public String getDisplayName() {
        IDataEntityProperty p = getProperty();
        return p == null ? key : String.valueOf(p.getDisplayName());
    }
}
