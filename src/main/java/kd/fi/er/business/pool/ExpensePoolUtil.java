package kd.fi.er.business.pool;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;

/**
 * A bill made from expense pool records: its amounts and receive rows follow the rows that came
 * in.
 */
public class ExpensePoolUtil {

    /** after the bill was pushed from pool records */
    public static void afterPushRefreshBillInfo(IFormView view) {
        IDataModel model = view.getModel();
        // Only a bill the push actually changed is refreshed. An ordinary open of a saved bill is
        // left as it is.
        if (!model.getDataEntity().getDataEntityState().isPushChanged()) {
            return;
        }
        refreshBillInfo(view);
    }

    /** after pool records were drawn into the bill */
    public static void afterDrawRefreshBillInfo(IFormView view) {
        refreshBillInfo(view);
    }

    private static void refreshBillInfo(IFormView view) {
        IDataModel model = view.getModel();
        // The changed flag is taken before the refresh and put back after it. The recalculation
        // alone must not mark the bill as edited and prompt to save.
        boolean changed = model.getDataChanged();
        // Trip entry amounts and row sequence are recalculated only on bills that have the entry
        // and are new trip reimbursements.
        if (model.getProperty("tripentry") != null && DailyBillServiceHelper.isNewTripReim(model)) {
            TripReimburseServiceHelper.updateTripEntryAmount(model);
            CoreBaseBillServiceHelper.refreshEntryRowSeq(model, true, model.getEntryCurrentRowIndex("tripentry"));
        }
        // Default receive rows are added only when the entry is empty, so rows drawn in or typed
        // are never replaced.
        if (model.getProperty("accountentry") != null && model.getEntryRowCount("accountentry") == 0) {
            CoreBaseBillServiceHelper.initDefaultAccountEntry(model);
        }
        model.setDataChanged(changed);
        view.updateView();
    }
}
