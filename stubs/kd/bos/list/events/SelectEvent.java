// Stand-in for the host platform.
package kd.bos.list.events;

import java.util.EventObject;

/** A mobile list selects an item. */
public class SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String data;

    public SelectEvent(Object source, String data) {
        super(source);
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
