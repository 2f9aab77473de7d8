// Stand-in for the host platform: a long field (for example an id).
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    private boolean primaryKey;

    public LongProp() {
        setPropertyType(Long.class);
        setDefaultValue(0L);
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }
}
