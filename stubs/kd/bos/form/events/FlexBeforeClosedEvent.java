// Stand-in for the host platform.
package kd.bos.form.events;

import java.util.EventObject;

/** A flex panel is about to close; a plug-in may cancel. */
public class FlexBeforeClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public FlexBeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
