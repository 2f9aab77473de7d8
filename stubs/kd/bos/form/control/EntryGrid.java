// Stand-in for the host platform.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.FieldEdit;

/** The grid of an entry: shows the entry's rows of the model. */
public class EntryGrid extends AbstractGrid {
    private final Map<String, Boolean> mustInput = new LinkedHashMap<>();
    private boolean stopSelectRow;
    private int pageIndex;

    public EntryGrid() {
    }

    public EntryGrid(String key) {
        super(key);
    }

    private DynamicObjectCollection rows() {
        return getModel().getEntryEntity(getEntryKey());
    }

    /** The rows the grid shows. */
    public EntryData getEntryData() {
        DynamicObjectCollection rows = rows();
        return new EntryData(rows.toArray(new DynamicObject[0]), 0);
    }

    /** The rows whose values match every filter (field to allowed values). */
    public List<DynamicObject> getGridDataByFilter(List<Map<String, List<Object>>> filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : rows()) {
            boolean match = true;
            for (Map<String, List<Object>> filter : filters) {
                for (Map.Entry<String, List<Object>> f : filter.entrySet()) {
                    Object v = row.containsProperty(f.getKey()) ? row.get(f.getKey()) : null;
                    if (v instanceof DynamicObject) {
                        v = ((DynamicObject) v).getPkValue();
                    }
                    boolean any = false;
                    for (Object allowed : f.getValue()) {
                        any |= allowed == null ? v == null : v != null && String.valueOf(allowed).equals(String.valueOf(v));
                    }
                    match &= any;
                }
            }
            if (match) {
                found.add(row);
            }
        }
        return found;
    }

    /** The field editors of the entry's fields that the view holds. */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        DynamicObjectCollection rows = rows();
        for (Object p : rows.getDynamicObjectType().getProperties()) {
            String name = ((kd.bos.dataentity.metadata.IDataEntityProperty) p).getName();
            if ("id".equals(name) || "seq".equals(name)) {
                continue; // the row's key and number, no field editors
            }
            Control c = view.getControl(name);
            if (c instanceof FieldEdit) {
                edits.add((FieldEdit) c);
            }
        }
        return edits;
    }

    public void setMustInput(String fieldKey, boolean must) {
        mustInput.put(fieldKey, must);
        putProperty("mustInput", mustInput);
    }

    public void setStopSelectRow(boolean stop) {
        this.stopSelectRow = stop;
    }

    public boolean isStopSelectRow() {
        return stopSelectRow;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        putProperty(fieldKey + "." + property, value);
    }
}
