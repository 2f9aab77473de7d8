// Stand-in for the host platform.
package kd.bos.form.control.events;

import java.util.EventObject;

/** Text was entered in a search box. */
public class SearchEnterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String text;
    private final String itemKey;

    public SearchEnterEvent(Object source, String text, String itemKey) {
        super(source);
        this.text = text;
        this.itemKey = itemKey;
    }

    public String getText() {
        return text;
    }

    public String getItemKey() {
        return itemKey;
    }
}
