package kd.fi.er.business.utils;

import java.util.HashSet;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * The payment receipt of a paid bill: the payment bill ("cas_paybill") below it.
 */
public class ViewReceiptUtils {

    private static final String PAY_BILL = "cas_paybill";

    private ViewReceiptUtils() {
    }

    /** Opens the payment bill of the bill; tells the user when the bill has none. */
    public static void viewReceipt(IFormView view, Long billId, String entityId, BeforeItemClickEvent evt) {
        // A null map or a map without a "cas_paybill" key both count as the bill having no
        // receipt.
        Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(entityId, new Long[] {billId});
        HashSet<Long> payBills = targets == null ? null : targets.get(PAY_BILL);
        if (payBills == null || payBills.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("该单据没有付款回单。", "ViewReceiptUtils_0", "fi-er-business"));
            evt.setCancel(true);
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(PAY_BILL);
        // Only one payment bill is opened. A HashSet keeps no order, so when there are several,
        // which one opens is not fixed.
        parameter.setPkId(payBills.iterator().next());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
        // The click is cancelled on both paths, so the button's own handling never runs after
        // this.
        evt.setCancel(true);
    }
}
