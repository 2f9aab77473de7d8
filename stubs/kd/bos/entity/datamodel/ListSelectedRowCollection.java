// Stand-in for the host platform.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** Rows selected in a list. */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;
    private boolean clearFlag;

    public ListSelectedRowCollection() {
    }

    public ListSelectedRowCollection(Collection<ListSelectedRow> rows) {
        super(rows);
    }

    /** The bills' keys, each once, in row order. */
    public Object[] getPrimaryKeyValues() {
        Set<Object> keys = new LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            keys.add(row.getPrimaryKeyValue());
        }
        return keys.toArray();
    }

    /** The entry rows' keys, in row order. */
    public Object[] getEntryPrimaryKeyValues() {
        Set<Object> keys = new LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            if (row.getEntryPrimaryKeyValue() != null) {
                keys.add(row.getEntryPrimaryKeyValue());
            }
        }
        return keys.toArray();
    }

    /** The rows as a bill list holds them: one a bill. */
    public ListSelectedRowCollection getBillListSelectedRowCollection() {
        ListSelectedRowCollection bills = new ListSelectedRowCollection();
        Set<Object> seen = new LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            if (seen.add(row.getPrimaryKeyValue())) {
                bills.add(row);
            }
        }
        return bills;
    }

    public boolean isClearFlag() {
        return clearFlag;
    }

    public void setClearFlag(boolean clearFlag) {
        this.clearFlag = clearFlag;
    }
}
