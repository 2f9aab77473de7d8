// Stand-in for the host platform.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.orm.query.QFilter;

/** A base-data filter of a list's filter panel is about to open its list: a plug-in sets its filters. */
public class BeforeFilterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private List<QFilter> qfilters = new ArrayList<>();
    private Map<String, Object> customParams = new LinkedHashMap<>();
    private boolean cancel;

    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public List<QFilter> getQFilters() {
        return qfilters;
    }
}
