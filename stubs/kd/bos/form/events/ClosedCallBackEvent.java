// Stand-in for the host platform.
package kd.bos.form.events;

import java.util.EventObject;

/** A child form closed: the action id its opener gave, and the data it returned (the source is the opener's view). */
public class ClosedCallBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String actionId;
    private final Object returnData;
    private final String childPageId;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        this(source, actionId, returnData, null);
    }

    public ClosedCallBackEvent(Object source, String actionId, Object returnData, String childPageId) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
        this.childPageId = childPageId;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }

    public String getChildPageId() {
        return childPageId;
    }
}
