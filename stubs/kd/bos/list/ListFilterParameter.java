// Stand-in for the host platform.
package kd.bos.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** The filters a list is opened with. */
public class ListFilterParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private QFilter filter;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public ListFilterParameter() {
    }

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        setQFilters(qFilters);
        this.orderBy = orderBy;
    }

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
        this.qFilters = qFilters == null ? new ArrayList<QFilter>() : qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** Every filter: the single one and the list. */
    public List<QFilter> getAllFilters() {
        List<QFilter> all = new ArrayList<>();
        if (filter != null) {
            all.add(filter);
        }
        all.addAll(qFilters);
        return all;
    }

    @Override
    public String toString() {
        return getAllFilters().toString() + (orderBy == null ? "" : " order by " + orderBy);
    }
}
