// Stand-in for the host platform.
package kd.bos.form.control.events;

import java.util.EventObject;

/** Files were uploaded to (or removed from) a control: their urls. */
public class UploadEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object[] urls;
    private final String callbackKey;
    private final String itemKey;
    private boolean cancel;

    public UploadEvent(Object source, Object[] urls, String callbackKey, String itemKey) {
        super(source);
        this.urls = urls;
        this.callbackKey = callbackKey;
        this.itemKey = itemKey;
    }

    public Object[] getUrls() {
        return urls;
    }

    public String getCallbackKey() {
        return callbackKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
