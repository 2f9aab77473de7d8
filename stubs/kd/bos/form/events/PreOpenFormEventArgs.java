// Stand-in for the host platform.
package kd.bos.form.events;

import java.util.EventObject;
import kd.bos.form.FormShowParameter;

/** A form is about to open (the source is its show parameter); a plug-in may refuse it with a message. */
public class PreOpenFormEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;
    private String cancelMessage;
    private FormShowParameter cancelFormShowParameter;

    public PreOpenFormEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public FormShowParameter getCancelFormShowParameter() {
        return cancelFormShowParameter;
    }

    public void setCancelFormShowParameter(FormShowParameter cancelFormShowParameter) {
        this.cancelFormShowParameter = cancelFormShowParameter;
    }

    public FormShowParameter getFormShowParameter() {
        return (FormShowParameter) getSource();
    }
}
