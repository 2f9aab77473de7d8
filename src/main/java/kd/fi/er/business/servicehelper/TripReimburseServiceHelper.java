package kd.fi.er.business.servicehelper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Trip reimbursement bills: the expense rows under each trip (entryentity) and the amounts of
 * the trips and of the bill.
 */
public class TripReimburseServiceHelper {

    private static final String ENTRY_TRIP = "tripentry";
    private static final String ENTRY_EXPENSE = "entryentity";

    private static BigDecimal decimal(Object value) {
        // Anything that is not a BigDecimal, null included, counts as zero.
        return value instanceof BigDecimal ? (BigDecimal) value : BigDecimal.ZERO;
    }

    /**
     * Trips in the order they start, numbered again.
     */
    public static void adjuestTripEntrys(DynamicObjectCollection tripEntries) {
        // With fewer than two trips, nothing is sorted or renumbered, so a lone trip keeps its
        // seq.
        if (tripEntries == null || tripEntries.size() < 2) {
            return;
        }
        tripEntries.sort((first, second) -> {
            Date a = first.getDate("startdate");
            Date b = second.getDate("startdate");
            // Trips without a start date sort after those with one. Two trips without dates
            // compare as equal.
            if (a == null || b == null) {
                return a == null ? (b == null ? 0 : 1) : -1;
            }
            return a.compareTo(b);
        });
        int seq = 1;
        for (DynamicObject trip : tripEntries) {
            // seq is set from 1 in the new order, overwriting the earlier numbers.
            trip.set("seq", seq++);
        }
    }

    /**
     * Each trip's amounts are the sums of its expense rows: original (triporiamount) and local
     * (tripamount).
     */
    public static void updateTripEntryAmount(IDataModel model) {
        DynamicObjectCollection trips = model.getEntryEntity(ENTRY_TRIP);
        for (int i = 0; i < trips.size(); i++) {
            BigDecimal oriAmount = BigDecimal.ZERO;
            BigDecimal amount = BigDecimal.ZERO;
            // The expense rows are read from each trip's data object, while the sums are written
            // through the model at the trip's row index.
            for (DynamicObject expense : trips.get(i).getDynamicObjectCollection(ENTRY_EXPENSE)) {
                oriAmount = oriAmount.add(decimal(expense.get("orientryamount")));
                amount = amount.add(decimal(expense.get("entryamount")));
            }
            model.setValue("triporiamount", oriAmount, i);
            model.setValue("tripamount", amount, i);
        }
    }

    /**
     * The bill's amounts from its trips: each trip sums its expense rows, the bill sums its trips.
     */
    public static void updateBillHeadAmount(DynamicObject bill) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject trip : bill.getDynamicObjectCollection(ENTRY_TRIP)) {
            BigDecimal oriAmount = BigDecimal.ZERO;
            BigDecimal amount = BigDecimal.ZERO;
            // A trip without an expense entry keeps the amounts it has. Its tripamount still
            // counts toward the bill total.
            if (trip.getDataEntityType().getProperties().containsKey(ENTRY_EXPENSE)) {
                for (DynamicObject expense : trip.getDynamicObjectCollection(ENTRY_EXPENSE)) {
                    oriAmount = oriAmount.add(decimal(expense.get("orientryamount")));
                    amount = amount.add(decimal(expense.get("entryamount")));
                }
                trip.set("triporiamount", oriAmount);
                trip.set("tripamount", amount);
            }
            // The bill total sums only the local amounts (tripamount), not the original ones.
            total = total.add(decimal(trip.get("tripamount")));
        }
        // When the bill has no reimburseamount field, the trips are still updated but no total is
        // written.
        if (bill.getDataEntityType().getProperties().containsKey("reimburseamount")) {
            bill.set("reimburseamount", total);
        }
    }

    /**
     * A new expense row of a trip takes the trip's dates, days, currency and rate where it has
     * none yet.
     */
    public static void handleExpenseFieldDefaultValue(IDataModel model) {
        DynamicObjectCollection trips = model.getEntryEntity(ENTRY_TRIP);
        for (DynamicObject trip : trips) {
            for (DynamicObject expense : trip.getDynamicObjectCollection(ENTRY_EXPENSE)) {
                // Every expense row of every trip is visited, not only new ones, so any row with
                // an empty field here is filled.
                if (expense.get("trip2startdate") == null) {
                    expense.set("trip2startdate", trip.get("startdate"));
                }
                if (expense.get("trip2enddate") == null) {
                    expense.set("trip2enddate", trip.get("enddate"));
                }
                // Currency and rate are copied together, and only when the trip has a currency.
                // The row's rate is overwritten then, even if it had one.
                if (expense.get("entrycurrency") == null && trip.get("tripcurrency") != null) {
                    expense.set("entrycurrency", trip.get("tripcurrency"));
                    expense.set("exchangerate", trip.get("tripexchangerate"));
                }
                if (expense.get("daycount") == null) {
                    expense.set("daycount", trip.get("tripday"));
                }
            }
        }
    }

    /**
     * A new trip expense item on a row: its day counts follow the item (subsidy items count the
     * subsidy days, others the lodging days) and its tax rate.
     */
    public static void whenTripItemChanged(IDataModel model, DynamicObject tripItem, int rowIndex, int tripIndex) {
        if (tripItem == null) {
            return;
        }
        // A negative trip index falls back to the first trip.
        DynamicObject trip = model.getEntryEntity(ENTRY_TRIP).get(tripIndex < 0 ? 0 : tripIndex);
        Date startDate = trip.getDate("startdate");
        Date endDate = trip.getDate("enddate");
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        // Items whose attribute is "1" count days by the company's subsidy rule. All other items
        // count lodging days between the trip's dates.
        BigDecimal calDays = "1".equals(tripItem.getString("attribute"))
            ? CommonServiceHelper.getSubsidyDaysByDate(startDate, endDate, companyId)
            : CommonServiceHelper.getLiveDaysByDate(startDate, endDate);
        model.setValue("caldaycount", calDays, rowIndex);
        // An item without a taxrate field leaves the row's tax rate as it is.
        if (tripItem.getDataEntityType().getProperties().containsKey("taxrate")) {
            model.setValue("taxrate", tripItem.get("taxrate"), rowIndex);
        }
    }
}
