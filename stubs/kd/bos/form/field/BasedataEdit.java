// Stand-in for the host platform.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/** A base-data field: opening its list (F7) asks its listeners for filters first. */
public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    private final List<QFilter> qFilters = new ArrayList<>();
    private boolean f7MultipleSelect;
    private boolean f7BatchFill;

    public BasedataEdit() {
    }

    public BasedataEdit(String key) {
        super(key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilter(QFilter filter) {
        qFilters.clear();
        if (filter != null) {
            qFilters.add(filter);
        }
    }

    public void setQFilters(List<QFilter> filters) {
        qFilters.clear();
        qFilters.addAll(filters);
    }

    public void setF7MultipleSelect(boolean multiple) {
        this.f7MultipleSelect = multiple;
        putProperty("f7MultipleSelect", multiple);
    }

    public boolean isF7MultipleSelect() {
        return f7MultipleSelect;
    }

    public void setF7BatchFill(boolean batchFill) {
        this.f7BatchFill = batchFill;
        putProperty("f7BatchFill", batchFill);
    }

    public boolean isF7BatchFill() {
        return f7BatchFill;
    }

    /** The base-data entity this field refers to, when the form's shape names it. */
    public String getBaseEntityId() {
        Object p = getProperty();
        return p instanceof kd.bos.entity.property.BasedataProp ? ((kd.bos.entity.property.BasedataProp) p).getBaseEntityId() : null;
    }

    /**
     * Opens the field's list for a row: builds the list's show parameter, lets each listener set
     * filters or cancel; the show parameter the list would open with, or null when cancelled.
     */
    public ListShowParameter openF7(int row) {
        ListShowParameter show = new ListShowParameter();
        String baseEntity = getBaseEntityId();
        show.setFormId("bos_listf7");
        show.setBillFormId(baseEntity);
        show.setLookUp(true);
        show.setMultiSelect(f7MultipleSelect);
        show.getListFilterParameter().getQFilters().addAll(qFilters);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, getProperty(), row, show);
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(e);
            if (e.isCancel()) {
                return null;
            }
        }
        FormShowParameter opened = e.getFormShowParameter();
        if (opened instanceof ListShowParameter) {
            ((ListShowParameter) opened).getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
            return (ListShowParameter) opened;
        }
        return show;
    }

    /** Rows were chosen in the field's list: the listeners hear it. */
    public void afterF7Select(List<Object> inputValues, ListSelectedRowCollection rows) {
        AfterF7SelectEvent e = new AfterF7SelectEvent(this, inputValues, rows);
        for (AfterF7SelectListener l : new ArrayList<>(afterF7SelectListeners)) {
            l.afterF7Select(e);
        }
    }

    /** The user picks records in the field's list for a row: the field takes them, then afterF7Select. */
    public void pick(List<Object> pkValues, int row) {
        String entry = getEntryKey();
        int r = entry == null ? -1 : row;
        Object value = pkValues.isEmpty() ? null : (pkValues.size() == 1 ? pkValues.get(0) : pkValues.toArray());
        getModel().setValue(key, value, r);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pkValues) {
            rows.add(new kd.bos.entity.datamodel.ListSelectedRow(pk));
        }
        afterF7Select(pkValues, rows);
    }

    /** Clicking a base-data field opens its list. */
    @Override
    public void click() {
        if (!fireClick()) {
            return;
        }
        int row = getModel() == null ? -1 : rowOf();
        ListShowParameter show = openF7(row);
        if (show != null && view != null) {
            if (show.getCloseCallBack() == null) {
                // the list hands the records picked back to this field
                kd.bos.form.CloseCallBack back = new kd.bos.form.CloseCallBack((String) null, key);
                back.setControlKey(key);
                show.setCloseCallBack(back);
            }
            view.showForm(show);
        }
    }

    private int rowOf() {
        String entry = getEntryKey();
        return entry == null ? 0 : getModel().getEntryCurrentRowIndex(entry);
    }
}
