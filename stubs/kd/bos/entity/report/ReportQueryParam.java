// Stand-in for the host platform: the query of a report (its filter and custom parameters).
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private FilterInfo filter = new FilterInfo();
    private final Map<String, Object> customParam = new HashMap<>();

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }
}
