// Stand-in for the host platform.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Values for many entry rows at once: by field, or row by row in the order of the fields given. */
public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final Map<String, List<Object>> values = new LinkedHashMap<>();
    private int rows;

    public TableValueSetter(String... fields) {
        for (String f : fields) {
            addFieldKey(f);
        }
    }

    private List<Object> addFieldKey(String field) {
        List<Object> column = values.get(field);
        if (column == null) {
            column = new ArrayList<>();
            values.put(field, column);
            fields.add(field);
        }
        return column;
    }

    /** Sets a field's values, one a row. */
    public void addField(String field, Object... fieldValues) {
        List<Object> column = addFieldKey(field);
        for (Object v : fieldValues) {
            column.add(v);
        }
        rows = Math.max(rows, column.size());
    }

    /** Adds a row of values, in the order of the fields. */
    public void addRow(Object... rowValues) {
        for (int i = 0; i < fields.size(); i++) {
            List<Object> column = values.get(fields.get(i));
            while (column.size() < rows) {
                column.add(null);
            }
            column.add(i < rowValues.length ? rowValues[i] : null);
        }
        rows++;
    }

    public int getCount() {
        return rows;
    }

    public List<String> getFields() {
        return fields;
    }

    public Object getValue(String field, int row) {
        List<Object> column = values.get(field);
        return column == null || row >= column.size() ? null : column.get(row);
    }
}
