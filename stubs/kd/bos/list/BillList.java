// Stand-in for the host platform: the grid of a list.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterMobileListPushDownRefreshListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * The grid of a list: shows the rows its list view reads (with the filters set here), and its
 * selection. On a form that is no list, it lists the entity its key names through the view that
 * holds it.
 */
public class BillList extends Control {
    private QFilter filter;
    private FilterCondition filterCondition = new FilterCondition();
    private String orderBy;
    private FilterParameter filterParameter = new FilterParameter();
    private String billFormId;
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<ListRowClickListener> listRowClickListeners = new ArrayList<>();
    private final List<AfterMobileListPushDownRefreshListener> refreshListeners = new ArrayList<>();
    /** The rows selected on a form that is no list. */
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();

    private IListView listView() {
        return view instanceof IListView ? (IListView) view : null;
    }

    public String getBillFormId() {
        if (billFormId != null) {
            return billFormId;
        }
        return listView() != null ? listView().getBillFormId() : null;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getEntityId() {
        return kd.bos.mvc.form.FormLayouts.entityOf(getBillFormId());
    }

    public MainEntityType getEntityType() {
        return MetadataServiceHelper.getDataEntityType(getEntityId());
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** The filter set on the grid by a plug-in. */
    public QFilter getQFilter() {
        return filter;
    }

    /** The filter a user built in the list's filter panel. */
    public FilterCondition getFilter() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public FilterParameter getQueryFilterParameter() {
        return filterParameter;
    }

    /** The filters set on the grid itself. */
    public List<QFilter> getGridFilters() {
        List<QFilter> all = new ArrayList<>();
        if (filter != null) {
            all.add(filter);
        }
        if (filterParameter != null && filterParameter.getQFilters() != null) {
            all.addAll(filterParameter.getQFilters());
        }
        return all;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public List<SetFilterListener> getSetFilterListeners() {
        return setFilterListeners;
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        listRowClickListeners.add(listener);
    }

    public List<ListRowClickListener> getListRowClickListeners() {
        return listRowClickListeners;
    }

    public void addMobileListPushDownRefreshistener(AfterMobileListPushDownRefreshListener listener) {
        refreshListeners.add(listener);
    }

    public List<AfterMobileListPushDownRefreshListener> getPushDownRefreshListeners() {
        return refreshListeners;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return listView() != null ? listView().getSelectedRows() : selected;
    }

    /** A user selects rows of the grid; on a form that is no list, rows of its entity that pass its filters. */
    public void select(int... indexes) {
        if (view instanceof kd.bos.mvc.list.AbstractListView) {
            ((kd.bos.mvc.list.AbstractListView) view).select(indexes);
            return;
        }
        List<kd.bos.dataentity.entity.DynamicObject> rows = rows();
        selected.clear();
        for (int i : indexes) {
            if (i >= 0 && i < rows.size()) {
                ListSelectedRow row = new ListSelectedRow(rows.get(i).getPkValue());
                row.setRowKey(i);
                row.setFormID(getBillFormId());
                selected.add(row);
            }
        }
    }

    /** The rows of the grid on a form that is no list: those of its entity that pass its filters. */
    private List<kd.bos.dataentity.entity.DynamicObject> rows() {
        kd.bos.mvc.list.ListDataProvider provider = new kd.bos.mvc.list.ListDataProvider();
        provider.setEntityId(getBillFormId());
        provider.setQFilters(getGridFilters());
        provider.setOrderByExpr(orderBy);
        return provider.getData(0, -1);
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return listView() != null ? listView().getCurrentSelectedRowInfo() : null;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return listView() != null ? listView().getCurrentListAllRowCollection() : new ListSelectedRowCollection();
    }

    public Object getFocusRowPkId() {
        return listView() != null ? listView().getFocusRowPkId() : null;
    }

    public void refresh() {
        if (listView() != null) {
            listView().refresh();
        }
    }

    public void refreshData() {
        refresh();
    }

    /** Selects every row of the grid (on a form that is no list, every row it lists). */
    public void selectAllRows() {
        if (view instanceof kd.bos.mvc.list.AbstractListView) {
            ((kd.bos.mvc.list.AbstractListView) view).selectAll();
            return;
        }
        select(java.util.stream.IntStream.range(0, rows().size()).toArray());
    }

    public void clearSelection() {
        if (listView() != null) {
            listView().clearSelection();
        }
        selected.clear();
    }
}
