// Stand-in for the host platform.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/** A form loads its data by key; a plug-in may cancel and load it itself. */
public class LoadDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object pkValue;
    private boolean cancel;

    public LoadDataEventArgs(Object source, Object pkValue) {
        super(source);
        this.pkValue = pkValue;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
