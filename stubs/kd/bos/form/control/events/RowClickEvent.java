// Stand-in for the host platform.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A row of an entry grid was clicked (the source is the grid). */
public class RowClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int row;
    private boolean cancel;

    public RowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return row;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
