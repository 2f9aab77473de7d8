// Stand-in for the host platform: the view of a list.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.RedisModelCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * A list: reads the rows of the bill it lists from the store with the filters of its show
 * parameter, its grid and its plug-ins (setFilter), and holds the rows and the selection.
 */
public class AbstractListView extends FormView implements IListView {
    private final List<DynamicObject> data = new ArrayList<>();
    private final ListSelectedRowCollection rows = new ListSelectedRowCollection();
    private final List<Integer> selection = new ArrayList<>();
    private int focus = -1;
    private List<QFilter> lastFilters = new ArrayList<>();
    private final ControlFilters controlFilters = new ControlFilters();

    public AbstractListView(ListShowParameter showParameter, AbstractFormDataModel model) {
        super(showParameter, model);
    }

    private ListShowParameter listParameter() {
        return (ListShowParameter) showParameter;
    }

    @Override
    public boolean open(Object pkId) {
        // the rows are read as the list binds (bindData)
        return super.open(pkId);
    }

    /** Every list form of the host holds the list's grid (billlistap) and its toolbar (toolbarap), beside what its layout declares. */
    @Override
    protected Control createControl(String key) {
        Control c = super.createControl(key);
        if (c == null && "billlistap".equals(key)) {
            return new BillList();
        }
        return c == null && "toolbarap".equals(key) ? new kd.bos.form.control.Toolbar(key) : c;
    }

    /** The list's toolbar hands its item clicks to every list plug-in, registered or not. */
    @Override
    protected void registerListeners() {
        super.registerListeners();
        kd.bos.form.control.Control bar = getControl("toolbarap");
        if (bar instanceof kd.bos.form.control.Toolbar) {
            for (IFormPlugin p : getPlugins()) {
                if (p instanceof kd.bos.form.control.events.ItemClickListener) {
                    ((kd.bos.form.control.Toolbar) bar).addItemClickListener((kd.bos.form.control.events.ItemClickListener) p);
                }
            }
        }
    }

    /** The list reads its rows as it binds: after beforeBindData (where plug-ins set its filter), before afterBindData. */
    @Override
    protected void bindData() {
        EventObject e = new EventObject(this);
        for (IFormPlugin p : new ArrayList<>(getPlugins())) {
            p.beforeBindData(e);
        }
        refresh();
        for (IFormPlugin p : new ArrayList<>(getPlugins())) {
            p.afterBindData(e);
        }
    }

    /** A list opened to pick records gives the rows selected back when it closes without other data. */
    @Override
    public void close() {
        if (listParameter().isLookUp() && getReturnData() == null && !getSelectedRows().isEmpty()) {
            setReturnData(getSelectedRows());
        }
        super.close();
    }

    /** A list has no bill of its own to create: its rows come from the store; its plug-ins still hear afterCreateNewData. */
    @Override
    protected void createNewData() {
        EventObject e = new EventObject(this);
        for (IFormPlugin p : new ArrayList<>(getPlugins())) {
            p.afterCreateNewData(e);
        }
    }

    @Override
    public String getBillFormId() {
        return listParameter().getBillFormId();
    }

    /** The entity the list reads: that of its bill form (a mobile bill form's is its PC bill's). */
    private String entity() {
        return kd.bos.mvc.form.FormLayouts.entityOf(getBillFormId());
    }

    @Override
    public String getEntityTypeId() {
        return entity();
    }

    @Override
    public String getEntityId() {
        return entity();
    }

    @Override
    public IListModel getListModel() {
        return new IListModel() {
            @Override
            public String getEntityId() {
                return entity();
            }

            @Override
            public MainEntityType getDataEntityType() {
                return MetadataServiceHelper.getDataEntityType(entity());
            }
        };
    }

    /** The list's grids. */
    private List<BillList> billLists() {
        List<BillList> lists = new ArrayList<>();
        for (Control c : getControls().values()) {
            if (c instanceof BillList) {
                lists.add((BillList) c);
            }
        }
        return lists;
    }

    /** The filters the last read used. */
    public List<QFilter> getLastFilters() {
        return lastFilters;
    }

    /** The values a user chose in the list's filter panel, by field. */
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    /** Reads the rows again: setFilter to the plug-ins, then the rows that pass every filter. */
    @Override
    public void refresh() {
        SetFilterEvent e = new SetFilterEvent(this, null);
        e.getQFilters().addAll(listParameter().getListFilterParameter().getAllFilters());
        e.getQFilters().addAll(listParameter().getTreeFilterParameter().getAllFilters());
        if (listParameter().isLookUp() && MetadataServiceHelper.getDataEntityType(getBillFormId()).getProperties().containsKey("enable")) {
            // a list to pick from (F7) leaves disabled records out
            e.getQFilters().add(new QFilter("enable", "!=", "0"));
        }
        for (java.util.Map.Entry<String, List<Object>> chosen : controlFilters.getFilters().entrySet()) {
            if (chosen.getValue() != null && !chosen.getValue().isEmpty()) {
                e.getQFilters().add(new QFilter(chosen.getKey(), "in", chosen.getValue()));
            }
        }
        for (BillList list : billLists()) {
            e.getQFilters().addAll(list.getGridFilters());
            if (list.getOrderBy() != null) {
                e.setOrderBy(list.getOrderBy());
            }
            for (SetFilterListener l : list.getSetFilterListeners()) {
                l.setFilter(e);
            }
        }
        if (e.getOrderBy() == null) {
            e.setOrderBy(listParameter().getListFilterParameter().getOrderBy());
        }
        for (IFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        }
        // the list's grid asks for its data provider
        List<BillList> grids = billLists();
        Object grid = grids.isEmpty() ? getControl("billlistap") : grids.get(0);
        BeforeCreateListDataProviderArgs provide = new BeforeCreateListDataProviderArgs(grid == null ? this : grid);
        for (IFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListDataProvider(provide);
            }
        }
        ListDataProvider provider = provide.getListDataProvider() != null ? provide.getListDataProvider() : new ListDataProvider();
        provider.setEntityId(entity());
        lastFilters = e.getAllFilters();
        provider.setQFilters(lastFilters);
        provider.setOrderByExpr(e.getOrderBy());
        List<String> pages = pushedPages();
        DynamicObjectCollection read = pages.isEmpty() ? provider.getData(0, -1) : new DynamicObjectCollection();
        for (String page : pages) {
            DynamicObject pushed = RedisModelCache.get(page);
            if (pushed != null) {
                read.add(pushed);
            }
        }
        data.clear();
        rows.clear();
        selection.clear();
        focus = -1;
        for (int i = 0; i < read.size(); i++) {
            DynamicObject obj = read.get(i);
            data.add(obj);
            rows.add(toRow(obj, i));
        }
    }

    /** The pages the bills a push made wait in (the list's parameter cachePageIds): the list shows those bills, not saved ones. */
    private List<String> pushedPages() {
        Object pages = showParameter.getCustomParam("cachePageIds");
        List<String> ids = new ArrayList<>();
        for (Object page : pages instanceof Collection ? (Collection<?>) pages : new ArrayList<>()) {
            ids.add(String.valueOf(page));
        }
        return ids;
    }

    /**
     * A mobile list opened to pick items hears its user: "itemselect", "select", "query" or "back"
     * with a text, or "endselect" with the rows selected (its plug-ins hand them back, and it closes).
     */
    public void mobilePick(String event, String data) {
        for (IFormPlugin p : getPlugins()) {
            if (!(p instanceof kd.bos.form.plugin.list.AbstractMobF7Plugin)) {
                continue;
            }
            kd.bos.form.plugin.list.AbstractMobF7Plugin f7 = (kd.bos.form.plugin.list.AbstractMobF7Plugin) p;
            switch (event) {
                case "itemselect":
                    f7.itemSelect(new kd.bos.list.events.ItemSelectEvent(this, data));
                    break;
                case "select":
                    f7.select(new kd.bos.list.events.SelectEvent(this, data));
                    break;
                case "query":
                    f7.query(new kd.bos.list.events.QueryListEvent(this, data));
                    break;
                case "back":
                    f7.backPressed(new kd.bos.list.events.BackPressedEvent(this, data));
                    break;
                case "endselect": {
                    kd.bos.list.events.EndSelectEvent e = new kd.bos.list.events.EndSelectEvent(this);
                    e.setData(getSelectedRows());
                    f7.endSelect(e);
                    break;
                }
                default:
                    throw new IllegalArgumentException("no mobile list event " + event);
            }
        }
        if ("endselect".equals(event) && !isClosed()) {
            // the picking is over: the list closes, and what it returned goes to its opener
            close();
        }
    }

    /** A mobile list pulled down: it reads its rows again, then its grids' listeners hear it. */
    public void pushDownRefresh() {
        refresh();
        java.util.EventObject e = new java.util.EventObject(this);
        for (BillList list : billLists()) {
            for (kd.bos.form.events.AfterMobileListPushDownRefreshListener l : list.getPushDownRefreshListeners()) {
                l.afterMobileListPushDownRefresh(e);
            }
        }
    }

    private ListSelectedRow toRow(DynamicObject obj, int index) {
        ListSelectedRow row = new ListSelectedRow(obj.getPkValue());
        row.setRowKey(index);
        row.setFormID(getBillFormId());
        if (obj.containsProperty("billno")) {
            row.setBillNo(obj.getString("billno"));
        }
        if (obj.containsProperty("billstatus")) {
            row.setBillStatus(obj.getString("billstatus"));
        }
        if (obj.containsProperty("number")) {
            row.setNumber(obj.getString("number"));
        }
        if (obj.containsProperty("name")) {
            Object name = obj.get("name");
            row.setName(name == null ? null : name.toString());
        }
        return row;
    }

    /** The objects of the rows read. */
    public List<DynamicObject> getData() {
        return data;
    }

    @Override
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return rows;
    }

    /** Selects rows by index (the last becomes the focus). */
    public void select(int... indexes) {
        selection.clear();
        for (int i : indexes) {
            if (i >= 0 && i < rows.size() && !selection.contains(i)) {
                selection.add(i);
                focus = i;
            }
        }
    }

    public void selectAll() {
        selection.clear();
        for (int i = 0; i < rows.size(); i++) {
            selection.add(i);
        }
        focus = rows.isEmpty() ? -1 : 0;
    }

    @Override
    public void clearSelection() {
        selection.clear();
        focus = -1;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (int i : selection) {
            selected.add(rows.get(i));
        }
        return selected;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focus >= 0 && focus < rows.size() ? rows.get(focus) : null;
    }

    @Override
    public Object getFocusRowPkId() {
        ListSelectedRow row = getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    private List<ListRowClickListener> rowListeners() {
        List<ListRowClickListener> listeners = new ArrayList<>();
        for (IFormPlugin p : getPlugins()) {
            if (p instanceof ListRowClickListener) {
                listeners.add((ListRowClickListener) p);
            }
        }
        for (BillList list : billLists()) {
            for (ListRowClickListener l : list.getListRowClickListeners()) {
                if (!listeners.contains(l)) {
                    listeners.add(l);
                }
            }
        }
        return listeners;
    }

    /** The user clicks a row: it becomes the selection, and listRowClick goes to the listeners. */
    public void rowClick(int index) {
        select(index);
        ListRowClickEvent e = new ListRowClickEvent(this, index, getCurrentSelectedRowInfo(), getSelectedRows());
        for (ListRowClickListener l : rowListeners()) {
            l.listRowClick(e);
        }
    }

    /** The user double-clicks a row: listRowDoubleClick, then the row's bill opens. */
    public void rowDoubleClick(int index) {
        select(index);
        ListRowClickEvent e = new ListRowClickEvent(this, index, getCurrentSelectedRowInfo(), getSelectedRows());
        for (ListRowClickListener l : rowListeners()) {
            l.listRowDoubleClick(e);
            if (e.isCancel()) {
                return;
            }
        }
        showBill(index, "listrowdoubleclick");
    }

    /**
     * Opens the bill of a row (a bill a push made on its page): beforeShowBill to the plug-ins (any may cancel), then the bill
     * form is shown.
     */
    public void showBill(int index, String itemKey) {
        ListSelectedRow row = rows.get(index);
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(getBillFormId());
        bill.setPkId(row.getPrimaryKeyValue());
        bill.setBillStatus("modify".equalsIgnoreCase(itemKey) ? BillOperationStatus.EDIT : BillOperationStatus.VIEW);
        for (String page : pushedPages()) {
            DynamicObject pushed = RedisModelCache.get(page);
            if (pushed != null && pushed.getPkValue().equals(row.getPrimaryKeyValue())) {
                // a bill a push made opens on the data waiting in its page, as a new bill
                bill.setPkId(null);
                bill.setCachePageId(page);
                bill.setBillStatus(BillOperationStatus.ADDNEW);
            }
        }
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, bill, itemKey);
        for (IFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeShowBill(e);
                if (e.isCancel()) {
                    return;
                }
            }
        }
        showForm(bill);
    }

    /** The user clicks a hyperlink of a row: billListHyperLinkClick (any may cancel), else the bill opens. */
    public void hyperLinkClick(String fieldName, int index) {
        select(index);
        BillListHyperLinkClickEvent click = new BillListHyperLinkClickEvent(this, fieldName, index, rows.get(index));
        HyperLinkClickArgs args = new HyperLinkClickArgs(this, click);
        for (IFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
                if (args.isCancel()) {
                    return;
                }
            }
        }
        showBill(index, fieldName);
    }

    /** A list opens bills itself: new, modify and view; it reads its rows again on refresh. */
    @Override
    protected boolean isFormOperation(kd.bos.form.operate.FormOperate op) {
        String k = op.getOperateKey().toLowerCase();
        return k.equals("new") || k.equals("modify") || k.equals("view") || k.equals("refresh") || super.isFormOperation(op);
    }

    @Override
    protected void runFormOperation(kd.bos.form.operate.FormOperate op) {
        String k = op.getOperateKey().toLowerCase();
        if (k.equals("new")) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getBillFormId());
            bill.setBillStatus(BillOperationStatus.ADDNEW);
            BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, bill, op.getOperateKey());
            for (IFormPlugin p : getPlugins()) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).beforeShowBill(e);
                    if (e.isCancel()) {
                        return;
                    }
                }
            }
            showForm(bill);
        } else if (k.equals("modify") || k.equals("view")) {
            if (focus >= 0) {
                showBill(focus, op.getOperateKey());
            }
        } else if (k.equals("refresh")) {
            refresh();
        } else if (!(op instanceof kd.bos.form.operate.Copy)) {
            super.runFormOperation(op);
        }
    }

    @Override
    protected ListSelectedRowCollection operationRows() {
        return getSelectedRows();
    }

    @Override
    protected DynamicObject[] operationData(ListSelectedRowCollection selected) {
        List<DynamicObject> bills = new ArrayList<>();
        for (ListSelectedRow row : selected) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), entity());
            if (bill != null) {
                bills.add(bill);
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }

    /** After an operation of the store the list reads its rows again. */
    @Override
    public kd.bos.entity.operate.result.OperationResult invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option,
            String entryKey) {
        kd.bos.entity.operate.result.OperationResult result = super.invokeOperation(operateKey, option, entryKey);
        if (result != null) {
            List<Object> kept = new ArrayList<>();
            for (ListSelectedRow r : getSelectedRows()) {
                kept.add(r.getPrimaryKeyValue());
            }
            refresh();
            for (int i = 0; i < rows.size(); i++) {
                if (kept.contains(rows.get(i).getPrimaryKeyValue())) {
                    selection.add(i);
                    focus = i;
                }
            }
        }
        return result;
    }
}
