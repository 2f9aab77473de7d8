// Stand-in for the host platform.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

/** A filter column sets its filter; the common filter values chosen so far come with it. */
public class FilterColumnSetFilterEvent extends SetFilterEvent {
    private static final long serialVersionUID = 1L;
    private final Map<String, List<Object>> commonFilterValues;


    public Map<String, List<Object>> getCommonFilterValues() {
        return commonFilterValues;
    }

    public FilterColumnSetFilterEvent(Object source, String fieldName, Map<String, List<Object>> commonFilterValues) {
        super(source, fieldName);
        this.commonFilterValues = commonFilterValues;
    }

    public List<Object> getCommonFilterValue(String fieldName) {
        return commonFilterValues == null ? null : commonFilterValues.get(fieldName);
    }
}
