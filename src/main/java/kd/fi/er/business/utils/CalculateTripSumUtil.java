/*
 * Totals each trip row of a bill over the expense rows nested under it, and shows the current
 * trip's totals in labels. calculateTrip writes the sums into whichever trip fields exist;
 * calculate runs it on every trip, and calculateAppnotaxamount runs it on one trip chosen by
 * index. Labels read the stored trip fields, so they reflect new values only after the sums are
 * written. setTripOver sets the trip's over-standard flag from its rows' flags.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;

/**
 * The sums of each trip ("tripentry") of a trip reimbursement over its expense rows
 * ("entryentity"): amount ("tripamount", original "triporiamount"), approved amount
 * ("tripappamount"), deductible tax ("tripdeductibletax") and approved amount without deductible
 * tax ("tripappnottaxamount"), and whether a row of the trip is over its standard ("isoverstd").
 */
public class CalculateTripSumUtil {

    private static final String TRIP_ENTRY = "tripentry";
    private static final String EXPENSE_ENTRY = "entryentity";
    private static final String LBL_TRIP_SUM = "lbl_tripsum";
    private static final String LBL_TRIP_APP_NOT_TAX = "lbl_tripappnottaxamount";
    private static final String LBL_TRIP_DEDUCTIBLE_TAX = "lbl_tripdeductibletax";

    private CalculateTripSumUtil() {
    }

    /**
     * Rows without the field, or with a null value, add nothing, so an empty collection gives
     * zero; for example, rows holding 100, null and 50 give 150.
     */
    private static BigDecimal sum(DynamicObjectCollection rows, String field) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            if (row.containsProperty(field) && row.getBigDecimal(field) != null) {
                total = total.add(row.getBigDecimal(field));
            }
        }
        return total;
    }

    /**
     * Fields the trip does not define are skipped, so trips missing some of the sum fields are
     * still handled.
     */
    private static void setIfPresent(DynamicObject obj, String field, Object value) {
        if (obj.containsProperty(field)) {
            obj.set(field, value);
        }
    }

    /**
     * Returns null when the bill has no trip entry or the index is out of range, for example a
     * negative index, or 3 on a bill with three trips.
     */
    private static DynamicObject trip(DynamicObject bill, int tripIndex) {
        if (bill == null || !bill.containsProperty(TRIP_ENTRY)) {
            return null;
        }
        DynamicObjectCollection trips = bill.getDynamicObjectCollection(TRIP_ENTRY);
        return tripIndex >= 0 && tripIndex < trips.size() ? trips.get(tripIndex) : null;
    }

    private static void calculateTrip(DynamicObject trip) {
        DynamicObjectCollection rows = trip.getDynamicObjectCollection(EXPENSE_ENTRY);
        setIfPresent(trip, "tripamount", sum(rows, "entryamount"));
        setIfPresent(trip, "triporiamount", sum(rows, "orientryamount"));
        setIfPresent(trip, "tripappamount", sum(rows, "entryappamount"));
        BigDecimal deductible = sum(rows, "deductibletax");
        setIfPresent(trip, "tripdeductibletax", deductible);
        // Approved amount minus deductible tax: an approved amount of 500 with deductible tax of
        // 30 gives 470. The deductible sum is used here even when the trip lacks the deductible
        // field.
        setIfPresent(trip, "tripappnottaxamount", sum(rows, "entryappamount").subtract(deductible));
    }

    /** The sums of every trip of the bill; the labels of the current trip follow when there is a view. */
    public static void calculate(DynamicObject bill, IFormView view) {
        if (bill == null || !bill.containsProperty(TRIP_ENTRY)) {
            return;
        }
        for (DynamicObject trip : bill.getDynamicObjectCollection(TRIP_ENTRY)) {
            calculateTrip(trip);
        }
        // Only the current trip's labels change here, while updateView refreshes the trip grid
        // with every trip's new sums.
        if (view != null) {
            int current = view.getModel().getEntryCurrentRowIndex(TRIP_ENTRY);
            setTripSumLabel(view, current);
            view.updateView(TRIP_ENTRY);
        }
    }

    /** The approved amount without deductible tax of the trip. */
    public static void calculateAppnotaxamount(IFormView view, int tripIndex) {
        // Recomputes all five sums of the trip, not only the approved amount without tax.
        DynamicObject trip = trip(view.getModel().getDataEntity(true), tripIndex);
        if (trip == null) {
            return;
        }
        calculateTrip(trip);
        view.updateView(TRIP_ENTRY);
    }

    /** Whether a row of the trip is over its standard. */
    public static void setTripOver(DynamicObject bill, IFormView view, int tripIndex) {
        DynamicObject trip = trip(bill, tripIndex);
        if (trip == null || !trip.containsProperty("isoverstd")) {
            return;
        }
        boolean over = false;
        for (DynamicObject row : trip.getDynamicObjectCollection(EXPENSE_ENTRY)) {
            Object isOver = row.containsProperty("isover") ? row.get("isover") : null;
            // A row counts as over when its flag is Boolean true or the string "1". Rows without
            // the field count as not over, and the first over row ends the scan.
            if (Boolean.TRUE.equals(isOver) || "1".equals(isOver)) {
                over = true;
                break;
            }
        }
        // False is written too, so a trip whose rows are no longer over loses an earlier flag.
        trip.set("isoverstd", over);
        if (view != null) {
            view.updateView("isoverstd", tripIndex);
        }
    }

    private static void setLabel(IFormView view, String labelKey, int tripIndex, String field) {
        DynamicObject trip = trip(view.getModel().getDataEntity(true), tripIndex);
        Control control = view.getControl(labelKey);
        // When the trip, the label or the field is missing, nothing is written and the label keeps
        // its previous text.
        if (trip == null || !(control instanceof Label) || !trip.containsProperty(field)) {
            return;
        }
        BigDecimal amount = trip.getBigDecimal(field);
        // Sign and precision come from the bill's head currency. Without a currency object the
        // text has no sign and two decimals, so 1234.5 shows as 1,234.50.
        Object currency = view.getModel().getValue("currency");
        String sign = "";
        int precision = AmountUtils.DEFAULT_PRECISION;
        if (currency instanceof DynamicObject) {
            DynamicObject currencyObj = (DynamicObject) currency;
            sign = currencyObj.containsProperty("sign") && currencyObj.getString("sign") != null ? currencyObj.getString("sign") : "";
            precision = AmountUtils.getCurrencyPrecision(currencyObj);
        }
        ((Label) control).setText(sign + AmountUtils.getThousandthFormat(null, precision, amount));
    }

    /** The label of the trip's amount. */
    public static void setTripSumLabel(IFormView view, int tripIndex) {
        setLabel(view, LBL_TRIP_SUM, tripIndex, "tripamount");
        setLabelTripappnottaxamount(view, tripIndex);
        setLabelTripdeductibletax(view, tripIndex);
    }

    public static void setLabelTripappnottaxamount(IFormView view, int tripIndex) {
        setLabel(view, LBL_TRIP_APP_NOT_TAX, tripIndex, "tripappnottaxamount");
    }

    public static void setLabelTripdeductibletax(IFormView view, int tripIndex) {
        setLabel(view, LBL_TRIP_DEDUCTIBLE_TAX, tripIndex, "tripdeductibletax");
    }
}
