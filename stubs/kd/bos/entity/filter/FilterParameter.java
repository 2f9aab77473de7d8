// Stand-in for the host platform: the filters of a list (a main filter and more filters that all apply).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterParameter {

    private QFilter filter;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** The main filter and the other filters together. */
    public List<QFilter> getAllQFilters() {
        List<QFilter> all = new ArrayList<>();
        if (filter != null) {
            all.add(filter);
        }
        all.addAll(qFilters);
        return all;
    }
}
