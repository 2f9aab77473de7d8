// Stand-in for the host platform.
package kd.bos.form.events;

import java.util.EventObject;

/** A context-menu item was clicked. */
public class ContextMenuClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String itemKey;
    private final String operationKey;

    public ContextMenuClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
