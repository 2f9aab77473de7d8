// Stand-in for the host platform.
package kd.bos.list.events;

import java.util.EventObject;

/** A mobile list ends its selection with the rows chosen. */
public class EndSelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private Object data;

    public EndSelectEvent(Object source) {
        super(source);
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
