// Stand-in for the host platform.
package kd.bos.form.events;

import java.util.EventObject;

/** A list hyperlink was clicked; a plug-in may cancel the default opening. */
public class HyperLinkClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final HyperLinkClickEvent hyperLinkClickEvent;
    private boolean cancel;

    public HyperLinkClickArgs(Object source, HyperLinkClickEvent hyperLinkClickEvent) {
        super(source);
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getFieldName() {
        return hyperLinkClickEvent.getFieldName();
    }

    public int getRowIndex() {
        return hyperLinkClickEvent.getRowIndex();
    }
}
