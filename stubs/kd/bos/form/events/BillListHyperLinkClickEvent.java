// Stand-in for the host platform.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRow;

/** A hyperlink in a bill list was clicked: its field, row and the list row. */
public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRow currentRow;


    public ListSelectedRow getCurrentRow() {
        return currentRow;
    }

    public BillListHyperLinkClickEvent(Object source, String fieldName, int rowIndex, ListSelectedRow currentRow) {
        super(source, fieldName, rowIndex);
        this.currentRow = currentRow;
    }
}
