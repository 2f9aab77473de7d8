// Stand-in for the host platform: reads the rows of a list from the store.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** Reads a page of a list's rows: the objects of the listed entity that pass the list's filters. */
public class ListDataProvider {
    private String entityId;
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setQFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public List<QFilter> getQFilters() {
        return filters;
    }

    public void setOrderByExpr(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getOrderByExpr() {
        return orderBy;
    }

    /** The rows from {@code start}, at most {@code limit} of them (all when limit is negative). */
    public DynamicObjectCollection getData(int start, int limit) {
        QFilter[] qf = filters.toArray(new QFilter[0]);
        DynamicObjectCollection keys = orderBy == null ? QueryServiceHelper.query(entityId, "id", qf)
                : QueryServiceHelper.query(entityId, "id", qf, orderBy);
        List<Object> pks = new ArrayList<>();
        for (int i = Math.max(start, 0); i < keys.size() && (limit < 0 || pks.size() < limit); i++) {
            pks.add(keys.get(i).get("id"));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Object pk : pks) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(pk, entityId);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows;
    }
}
