// Stand-in for the host platform: the columns of a DataSet.
package kd.bos.algo;

import java.util.List;

public class RowMeta {

    private final Field[] fields;

    public RowMeta(List<String> names) {
        fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(names.get(i));
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    /** The column's position (names match regardless of case), or -1. */
    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) {
                return i;
            }
        }
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }
}
