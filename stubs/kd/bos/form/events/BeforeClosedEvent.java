// Stand-in for the host platform.
package kd.bos.form.events;

import java.util.EventObject;

/** A form is about to close; a plug-in may cancel or skip the changed-data check. */
public class BeforeClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;
    private boolean checkDataChange = true;
    private boolean skipNoField;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }

    public boolean isSkipNoField() {
        return skipNoField;
    }

    public void setSkipNoField(boolean skipNoField) {
        this.skipNoField = skipNoField;
    }
}
