// Stand-in for the host platform.
package kd.bos.form.events;

import java.util.EventObject;

/** A pager was clicked. */
public class PagerClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String callBackId;
    private final int result;

    public PagerClickEvent(Object source, String callBackId, int result) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public int getResult() {
        return result;
    }
}
