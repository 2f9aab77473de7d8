// Stand-in for the host platform.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

/** Rows were chosen in a base-data field's list. */
public class AfterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<Object> inputValues;
    private final ListSelectedRowCollection listSelectedRowCollection;

    public AfterF7SelectEvent(Object source, List<Object> inputValues, ListSelectedRowCollection listSelectedRowCollection) {
        super(source);
        this.inputValues = inputValues;
        this.listSelectedRowCollection = listSelectedRowCollection;
    }

    public List<Object> getInputValues() {
        return inputValues;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public ListSelectedRow getListSelectedRow() {
        return listSelectedRowCollection == null || listSelectedRowCollection.isEmpty() ? null : listSelectedRowCollection.get(0);
    }
}
