// Stand-in for the host platform.
package kd.bos.list.events;

import java.util.EventObject;

/** The back button of a mobile list was pressed with the item in focus. */
public class BackPressedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String data;

    public BackPressedEvent(Object source, String data) {
        super(source);
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
