// Stand-in for the host platform.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

/** A list cell is about to be shown: the column (source), the row, and the text to show in its place. */
public class PackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final DynamicObject rowData;
    private final String colKey;
    private Object formatValue;

    public PackageDataEvent(Object source, String colKey, DynamicObject rowData, Object formatValue) {
        super(source);
        this.colKey = colKey;
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public String getColKey() {
        return colKey;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}
