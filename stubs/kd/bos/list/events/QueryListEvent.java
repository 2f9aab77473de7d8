// Stand-in for the host platform.
package kd.bos.list.events;

import java.util.EventObject;

/** A mobile list is searched with a text. */
public class QueryListEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String data;

    public QueryListEvent(Object source, String data) {
        super(source);
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
