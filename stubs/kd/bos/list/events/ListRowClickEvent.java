// Stand-in for the host platform.
package kd.bos.list.events;

import java.util.EventObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

/** A list row was clicked. */
public class ListRowClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int row;
    private final ListSelectedRow currentListSelectedRow;
    private final ListSelectedRowCollection listSelectedRowCollection;
    private boolean cancel;

    public ListRowClickEvent(Object source, int row, ListSelectedRow currentListSelectedRow, ListSelectedRowCollection listSelectedRowCollection) {
        super(source);
        this.row = row;
        this.currentListSelectedRow = currentListSelectedRow;
        this.listSelectedRowCollection = listSelectedRowCollection;
    }

    public int getRow() {
        return row;
    }

    public ListSelectedRow getCurrentListSelectedRow() {
        return currentListSelectedRow;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
