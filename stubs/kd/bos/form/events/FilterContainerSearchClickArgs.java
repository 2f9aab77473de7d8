// Stand-in for the host platform.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

/** The search of a list's filter panel was clicked with the common filter chosen. */
public class FilterContainerSearchClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, List<Object>> currentCommonFilter;

    public FilterContainerSearchClickArgs(Object source, Map<String, List<Object>> currentCommonFilter) {
        super(source);
        this.currentCommonFilter = currentCommonFilter;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }
}
