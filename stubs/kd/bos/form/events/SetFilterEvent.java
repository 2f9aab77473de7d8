// Stand-in for the host platform.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import kd.bos.orm.query.QFilter;

/** A list sets its filters: a plug-in adds its own, an order, or a data-permission filter. */
public class SetFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private List<QFilter> qFilters = new ArrayList<>();
    private List<QFilter> customQFilters = new ArrayList<>();
    private QFilter specialDataPermQFilter;
    private QFilter mainOrgQFilter;
    private String orderBy;

    public SetFilterEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = customQFilters;
    }

    public QFilter getSpecialDataPermQFilter() {
        return specialDataPermQFilter;
    }

    public void setSpecialDataPermQFilter(QFilter specialDataPermQFilter) {
        this.specialDataPermQFilter = specialDataPermQFilter;
    }

    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }

    public void setMainOrgQFilter(QFilter mainOrgQFilter) {
        this.mainOrgQFilter = mainOrgQFilter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    /** Every filter the list applies. */
    public List<QFilter> getAllFilters() {
        List<QFilter> all = new ArrayList<>(qFilters);
        all.addAll(customQFilters);
        if (specialDataPermQFilter != null) {
            all.add(specialDataPermQFilter);
        }
        if (mainOrgQFilter != null) {
            all.add(mainOrgQFilter);
        }
        return all;
    }
}
