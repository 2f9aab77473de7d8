// Stand-in for the host platform.
package kd.bos.bill;

import kd.bos.form.IFormView;

/** The view of a bill form: also its bill status. */
public interface IBillView extends IFormView {
    void setBillStatus(BillOperationStatus status);

    BillOperationStatus getBillStatus();
}
