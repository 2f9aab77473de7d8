// Stand-in for the host platform.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.EntryProp;
import kd.bos.entity.datamodel.RowDataEntity;

/** Rows were added to an entry: the entry and the new rows. */
public class AfterAddRowEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String entryKey;
    private final EntryProp entryProp;
    private final RowDataEntity[] rowDataEntities;
    private final int insertRow;

    public AfterAddRowEventArgs(Object source, String entryKey, EntryProp entryProp, RowDataEntity[] rowDataEntities, int insertRow) {
        super(source);
        this.entryKey = entryKey;
        this.entryProp = entryProp;
        this.rowDataEntities = rowDataEntities;
        this.insertRow = insertRow;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }

    /** The index of the first added row. */
    public int getInsertRow() {
        return insertRow;
    }
}
