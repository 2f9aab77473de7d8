// Stand-in for the host platform: the view of a bill form.
package kd.bos.mvc.bill;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.mvc.form.FormView;

/** A form view over a bill: also holds the bill's status. */
public class BillView extends FormView implements IBillView {
    public BillView(BillShowParameter showParameter, BillModel model) {
        super(showParameter, model);
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        ((BillShowParameter) showParameter).setBillStatus(status);
    }

    @Override
    public BillOperationStatus getBillStatus() {
        return ((BillShowParameter) showParameter).getBillStatus();
    }
}
