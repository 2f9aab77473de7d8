// Stand-in for the host platform: a column of a list's filter panel (field, caption, default values).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;

public class FilterColumn {

    private String fieldName;
    private LocaleString caption;
    private String defaultValue;
    private List<Object> defaultValues = new ArrayList<>();

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues == null ? new ArrayList<>() : defaultValues;
    }

    /** Columns are the same when they filter the same field. */
    @Override
    public boolean equals(Object o) {
        return o instanceof FilterColumn && getClass() == o.getClass()
                && Objects.equals(fieldName, ((FilterColumn) o).fieldName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(fieldName);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + fieldName + "]";
    }
}
