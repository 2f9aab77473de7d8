// Stand-in for the host platform: the values chosen in a list's filter controls, by field name.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {

    private final Map<String, List<Object>> filters = new LinkedHashMap<>();

    /** The values chosen for the field (null when none is chosen). */
    public List<Object> getFilter(String fieldName) {
        return filters.get(fieldName);
    }

    public void setFilter(String fieldName, List<Object> values) {
        filters.put(fieldName, values == null ? null : new ArrayList<>(values));
    }

    public void clearFilter(String fieldName) {
        filters.remove(fieldName);
    }

    public Map<String, List<Object>> getFilters() {
        return filters;
    }
}
