// Stand-in for the host platform: a column of a list (its key and the field it shows).
package kd.bos.entity.list.column;

public class ColumnDesc {

    private final String key;
    private final String fieldName;

    public ColumnDesc(String key, String fieldName) {
        this.key = key;
        this.fieldName = fieldName;
    }

    public String getKey() {
        return key;
    }

    public String getFieldName() {
        return fieldName;
    }

    @Override
    public String toString() {
        return key;
    }
}
