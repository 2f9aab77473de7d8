// Stand-in for the host platform.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import kd.bos.filter.FilterColumn;

/** A list's filter panel opens with its common filter columns. */
public class FilterContainerInitArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private boolean cancel;

    public FilterContainerInitArgs(Object source) {
        super(source);
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public FilterContainerInitArgs getFilterContainerInitEvent() {
        return this;
    }
}
