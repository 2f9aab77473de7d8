// Stand-in for the host platform: a plain field of an entity (text, number, date, flag).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {

    private boolean mustInput;
    private String sumOf;

    public FieldProp() {
    }

    public FieldProp(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType, defaultValue);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The entry field (ENTRY.FIELD) whose rows this header field totals, as the form's metadata declares; null for a plain field. */
    public String getSumOf() {
        return sumOf;
    }

    public void setSumOf(String sumOf) {
        this.sumOf = sumOf;
    }
}
