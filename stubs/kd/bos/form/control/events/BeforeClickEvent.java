// Stand-in for the host platform.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A control is about to be clicked (the source is the control); a plug-in may cancel. */
public class BeforeClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeClickEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
