// Stand-in for the host platform.
package kd.bos.form.events;

import java.util.EventObject;
import kd.bos.form.MessageBoxResult;

/** A prompt was answered: its call-back id, the answer, and any value the prompt carried (the source is the view). */
public class MessageBoxClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String callBackId;
    private final MessageBoxResult result;
    private final String customVaule;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result, String customVaule) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
        this.customVaule = customVaule;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }

    public String getCustomVaule() {
        return customVaule;
    }

    /** The answer as its number, the way the client sends it. */
    public String getResultValue() {
        return String.valueOf(result.ordinal());
    }
}
