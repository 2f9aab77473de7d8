// Stand-in for the host platform.
package kd.bos.form.events;

import java.util.EventObject;
import kd.bos.form.control.Control;

/** The view looks for a control by key; a plug-in may give it. */
public class OnGetControlArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String key;
    private Control control;

    public OnGetControlArgs(Object source, String key) {
        super(source);
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Control getControl() {
        return control;
    }

    public void setControl(Control control) {
        this.control = control;
    }
}
