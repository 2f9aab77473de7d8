// Stand-in for the host platform: the values an expression reads: an entry row of a form's model, then the header.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class RowDataModel {

    private final String entryKey;
    private final IDataModel model;
    private DynamicObject rowContext;

    public RowDataModel(String entryKey, IDataModel model) {
        this.entryKey = entryKey;
        this.model = model;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public IDataModel getModel() {
        return model;
    }

    public DynamicObject getRowContext() {
        return rowContext;
    }

    public void setRowContext(DynamicObject rowContext) {
        this.rowContext = rowContext;
    }

    /** The value of a variable: from the row when it has the field, else from the header; a.b reads b of a. */
    public Object getValue(String name) {
        String[] parts = name.split("\\.");
        int start = 0;
        if (parts.length > 1 && parts[0].equals(entryKey)) {
            start = 1;
        }
        Object value;
        String first = parts[start];
        if (rowContext != null && rowContext.containsProperty(first)) {
            value = rowContext.get(first);
        } else {
            value = model == null ? null : model.getValue(first);
        }
        for (int i = start + 1; i < parts.length; i++) {
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            DynamicObject obj = (DynamicObject) value;
            value = obj.containsProperty(parts[i]) ? obj.get(parts[i]) : null;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }
}
