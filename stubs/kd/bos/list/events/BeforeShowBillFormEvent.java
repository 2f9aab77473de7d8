// Stand-in for the host platform.
package kd.bos.list.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import kd.bos.bill.BillShowParameter;
import kd.bos.orm.query.QFilter;

/** A list is about to open a bill: a plug-in may change the show parameter or cancel. */
public class BeforeShowBillFormEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final BillShowParameter parameter;
    private final String itemKey;
    private QFilter specialDataPermQFilter;
    private List<QFilter> qFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeShowBillFormEvent(Object source, BillShowParameter parameter, String itemKey) {
        super(source);
        this.parameter = parameter;
        this.itemKey = itemKey;
    }

    public BillShowParameter getParameter() {
        return parameter;
    }

    public String getItemKey() {
        return itemKey;
    }

    public QFilter getSpecialDataPermQFilter() {
        return specialDataPermQFilter;
    }

    public void setSpecialDataPermQFilter(QFilter specialDataPermQFilter) {
        this.specialDataPermQFilter = specialDataPermQFilter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
