package kd.fi.er.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Shared behaviour of the daily and trip reimbursement bills.
 */
public class DailyBillServiceHelper {

    /** bill kind of the trip reimbursement that keeps its expenses under its trips */
    private static final String NEW_TRIP_REIM = "1";

    public static boolean isNewTripReim(IDataModel model) {
        // The property is checked first, so a bill type without a billkind field is never a new
        // trip reimbursement.
        return model.getProperty("billkind") != null && NEW_TRIP_REIM.equals(model.getValue("billkind"));
    }

    public static boolean isNewTripReim(DynamicObject bill) {
        // A loaded bill counts only when its type declares billkind.
        return bill.getDataEntityType().getProperties().containsKey("billkind") && NEW_TRIP_REIM.equals(bill.getString("billkind"));
    }

    /**
     * A new trip reimbursement starts with one trip and the company's default expenses under it.
     */
    public static void initEntryForNewTripReim(IDataModel model) {
        // Only an empty trip entry is seeded. Bills without the entry, or with trips already, are
        // left alone, so repeated calls add nothing.
        if (model.getProperty("tripentry") == null || model.getEntryRowCount("tripentry") > 0) {
            return;
        }
        // The default expenses go under this new trip row, so its index is passed on.
        int tripRow = model.createNewEntryRow("tripentry");
        CoreBaseBillServiceHelper.addDefaultTripExpenseEntry(model, tripRow);
    }

    /**
     * A new company or cost company brings its base currency; where the bill keeps one currency,
     * the expense rows follow it.
     */
    public static void refreshCurrency(IFormView view, ChangeData[] changeSet) {
        IDataModel model = view.getModel();
        Object company = model.getValue("company");
        Object costCompany = model.getProperty("costcompany") == null ? null : model.getValue("costcompany");
        Long currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(company, costCompany);
        // When no base currency is found, the bill keeps its currency.
        if (currencyId == null) {
            return;
        }
        Long oldCurrencyId = ErCommonUtils.getPk(model.getValue("currency"));
        // With the same currency nothing is set, and the expense rows keep their own currencies.
        if (currencyId.equals(oldCurrencyId)) {
            return;
        }
        model.setValue("currency", currencyId);
        Object isCurrency = model.getProperty("iscurrency") == null ? null : model.getValue("iscurrency");
        // When iscurrency is true the expense rows are not touched. A bill without an expense
        // entry has no rows to update.
        if (Boolean.TRUE.equals(isCurrency) || model.getProperty("expenseentryentity") == null) {
            return;
        }
        int rowCount = model.getEntryRowCount("expenseentryentity");
        for (int row = 0; row < rowCount; row++) {
            model.setValue("entrycurrency", currencyId, row);
        }
    }
}
