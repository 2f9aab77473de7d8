// Stand-in for the host platform.
package kd.bos.form.events;

import java.util.EventObject;

/** A client call-back the form asked for has come back. */
public class ClientCallBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final Object parameter;

    public ClientCallBackEvent(Object source, String name, Object parameter) {
        super(source);
        this.name = name;
        this.parameter = parameter;
    }

    public String getName() {
        return name;
    }

    public Object getParameter() {
        return parameter;
    }
}
