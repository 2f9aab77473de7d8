package kd.fi.er.formplugin.mobile;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.formplugin.util.OffsetUtils;

/**
 * Shared steps of the mobile trip reimbursement pages.
 */
public class TripReimburseFormPluginUtil {

    private static final String TRIP_ENTRY = "tripentry";

    private TripReimburseFormPluginUtil() {
    }

    /**
     * After a trip or one of its expenses was edited: every trip and the bill header sum their
     * amounts again, the deductible tax is summed to the header, and the amount to pay follows.
     */
    public static void afterEditTrip(AbstractFormPlugin plugin, IDataModel model) {
        IFormView view = plugin.getView();
        int tripCount = model.getEntryRowCount(TRIP_ENTRY);
        // Every trip is summed again, not just the edited one, so the header sums cover all trips.
        for (int tripIndex = 0; tripIndex < tripCount; tripIndex++) {
            AmountChangeUtil.updateTripEntryAndHeadAmount(view, model, tripIndex);
        }
        OffsetUtils.setHeadSumOffsetAmount(model);
        // A bill without the loanchecktype field passes null rather than reading a property it
        // lacks.
        Object loanCheckType = model.getProperty("loanchecktype") == null ? null : model.getValue("loanchecktype");
        // The amount to pay is refreshed last so that it follows the sums set above.
        AmountChangeUtil.refreshPayAmount(view, model, loanCheckType == null ? null : loanCheckType.toString());
    }
}
