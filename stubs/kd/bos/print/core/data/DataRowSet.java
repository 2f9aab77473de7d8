// Stand-in for the host platform: one row of a print data source: field key to value.
package kd.bos.print.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.print.core.data.field.Field;

public class DataRowSet {

    private final Map<String, Field> fields = new LinkedHashMap<>();

    public Field put(String key, Field field) {
        return fields.put(key, field);
    }

    public Field getField(String key) {
        return fields.get(key);
    }

    public Map<String, Field> getFields() {
        return fields;
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
