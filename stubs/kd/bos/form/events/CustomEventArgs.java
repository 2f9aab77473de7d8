// Stand-in for the host platform.
package kd.bos.form.events;

import java.util.EventObject;

/** A custom event a control raised: its key, name and arguments. */
public class CustomEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String key;
    private final String eventName;
    private final String eventArgs;

    public CustomEventArgs(Object source, String key, String eventName, String eventArgs) {
        super(source);
        this.key = key;
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }

    public String getKey() {
        return key;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventArgs() {
        return eventArgs;
    }
}
