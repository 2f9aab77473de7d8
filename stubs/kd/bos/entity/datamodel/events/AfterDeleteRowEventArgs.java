// Stand-in for the host platform.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.EntryProp;
import kd.bos.entity.datamodel.RowDataEntity;

/** Rows were deleted from an entry. */
public class AfterDeleteRowEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String entryKey;
    private final EntryProp entryProp;
    private final int[] rowIndexs;
    private final RowDataEntity[] rowDataEntities;

    public AfterDeleteRowEventArgs(Object source, String entryKey, EntryProp entryProp, int[] rowIndexs, RowDataEntity[] rowDataEntities) {
        super(source);
        this.entryKey = entryKey;
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
        this.rowDataEntities = rowDataEntities;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }
}
