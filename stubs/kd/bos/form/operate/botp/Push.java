// Stand-in for the host platform.
package kd.bos.form.operate.botp;

import java.util.ArrayList;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;

/** Pushes the selected bills down into target bills, and shows what a push made. */
public class Push extends FormOperate {
    /** Gives a push the options of the bill form it runs from (its application). */
    public static void addPushByBillOption(IFormView view, PushArgs pushArgs) {
        FormShowParameter p = view.getFormShowParameter();
        if (p.getAppId() != null) {
            pushArgs.setAppId(p.getAppId());
        }
    }

    private static Object first(Object ids) {
        if (ids instanceof Iterable) {
            for (Object id : (Iterable<?>) ids) {
                return id;
            }
        }
        return null;
    }

    /** Shows the one target bill a push made, as it waits in its cached page (on a mobile view, in the target's mobile form). */
    public static void showTargetBill(IFormView view, PushArgs pushArgs, ConvertOperationResult result, boolean inCurrentForm) {
        boolean mobile = view instanceof IMobileView && result.getTargetMobFormId() != null;
        BillShowParameter bill = mobile ? new MobileBillShowParameter() : new BillShowParameter();
        bill.setFormId(mobile ? result.getTargetMobFormId() : result.getTargetEntityNumber());
        bill.setBillStatus(BillOperationStatus.ADDNEW);
        Object page = first(result.getCachePageIds());
        if (page != null) {
            bill.setCachePageId(String.valueOf(page));
        }
        bill.getOpenStyle().setShowType(inCurrentForm ? ShowType.InCurrentForm : ShowType.MainNewTabPage);
        view.showForm(bill);
    }

    /** Shows the list of the target bills a push made, as they wait in their cached pages. */
    public static void showMultiTargetBills(IFormView view, PushArgs pushArgs, ConvertOperationResult result, boolean inCurrentForm) {
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_list");
        list.setBillFormId(result.getTargetEntityNumber());
        list.setCustomParam("cachePageIds", new ArrayList<>(result.getCachePageIds()));
        list.getOpenStyle().setShowType(inCurrentForm ? ShowType.InCurrentForm : ShowType.MainNewTabPage);
        view.showForm(list);
    }

    /** Shows the report of a push that made nothing to open. */
    public static void showReport(IFormView view, PushArgs pushArgs, ConvertOperationResult result) {
        FormShowParameter report = new FormShowParameter();
        report.setFormId("botp_report");
        report.setCustomParam("message", result.getMessage());
        report.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(report);
    }
}
