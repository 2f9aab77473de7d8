package kd.fi.er.formplugin.daily.web.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Amounts of bills that pay money out before the expense: loan bills (loan_*) and trip requests
 * that borrow for the trip (triploan_*).
 */
public class TempEncashAmountUtils {

    private static final String EXPENSE_ENTRY = "expenseentryentity";
    private static final String ACCOUNT_ENTRY = "accountentry";
    private static final String TRIP_ENTRY = "tripentry";

    private TempEncashAmountUtils() {
    }

    /**
     * Checks the bill's own properties, so fields a form lacks are skipped instead of set.
     */
    private static boolean headHas(IDataModel model, String key) {
        return model.getDataEntity(true).getDataEntityType().getProperties().containsKey(key);
    }

    /**
     * A blank amount counts as zero, so one empty row does not stop the sum.
     */
    private static BigDecimal nz(Object value) {
        return value == null ? BigDecimal.ZERO : (BigDecimal) value;
    }

    /**
     * Loan bills: the approved local amounts of the expense rows add up to the approved and the
     * loan amount of the bill.
     */
    public static void loan_getEncashedAmount(IDataModel model) {
        BigDecimal total = approvedTotal(model);
        if (headHas(model, "approveamount")) {
            model.setValue("approveamount", total);
        }
        if (headHas(model, "loanamount")) {
            model.setValue("loanamount", total);
        }
    }

    /**
     * Rows of 100, blank and 50 give 150.
     */
    private static BigDecimal approvedTotal(IDataModel model) {
        BigDecimal total = BigDecimal.ZERO;
        int count = model.getEntryRowCount(EXPENSE_ENTRY);
        for (int i = 0; i < count; i++) {
            total = total.add(nz(model.getValue("expeapprovecurramount", i)));
        }
        return total;
    }

    /**
     * Loan bills with one payee row: the payee receives the whole approved amount of the expense
     * rows (whether or not the bill's total is refreshed yet), in the bill currency and, through the
     * row's rate, in the account currency.
     */
    public static void loan_refreshReceiveAmount(IDataModel model) {
        // With several payees the split is left to the user; a bill without approveamount is not
        // handled here.
        if (model.getEntryRowCount(ACCOUNT_ENTRY) != 1 || !headHas(model, "approveamount")) {
            return;
        }
        BigDecimal amount = approvedTotal(model);
        model.setValue("receiveamount", amount, 0);
        DynamicObject accountCurrency = (DynamicObject) model.getValue("accountcurrency", 0);
        BigDecimal rate = (BigDecimal) model.getValue("accexchangerate", 0);
        // A missing or zero rate is not used for conversion; the account amount then equals the
        // bill amount.
        if (accountCurrency == null || rate == null || rate.signum() == 0) {
            model.setValue("orireceiveamount", amount, 0);
            return;
        }
        // Quote type "0" is used when the form has no accquotetype field or the row leaves it
        // blank.
        String quoteType = model.getProperty("accquotetype") == null ? "0" : (String) model.getValue("accquotetype", 0);
        BigDecimal oriAmount = AmountUtils.getOriAmount(amount, rate, accountCurrency.getInt("amtprecision"),
                quoteType == null ? "0" : quoteType);
        model.setValue("orireceiveamount", oriAmount, 0);
    }

    /**
     * Whether the trip request borrows money: the bill was opened as a loan request (custom
     * parameter isloan), else its isloan field.
     */
    public static Boolean isLoan(IDataModel model, IFormView view) {
        // The custom parameter wins over the field; any text other than "true" (in any case) reads
        // as false.
        Object param = view.getFormShowParameter().getCustomParam("isloan");
        if (param != null) {
            return Boolean.valueOf(param.toString());
        }
        if (model.getProperty("isloan") == null) {
            return Boolean.FALSE;
        }
        // A blank field reads as false.
        return Boolean.TRUE.equals(model.getValue("isloan"));
    }

    /**
     * Whether every trip row is in one and the same currency.
     */
    public static boolean isSingleSectionCurrency(IDataModel model) {
        DynamicObjectCollection trips = model.getEntryEntity(TRIP_ENTRY);
        // No trips means no shared currency, so callers fall back to the bill currency.
        if (trips == null || trips.isEmpty()) {
            return false;
        }
        Long currencyId = null;
        for (DynamicObject trip : trips) {
            Long tripCurrencyId = ErCommonUtils.getPk(trip.get("tripcurrency"));
            // One trip without a currency makes the bill count as mixed.
            if (tripCurrencyId == null) {
                return false;
            }
            if (currencyId == null) {
                currencyId = tripCurrencyId;
            } else if (!currencyId.equals(tripCurrencyId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Trip loans with one payee row: when all trips are in one currency the payee is paid in it,
     * at the trips' rate; otherwise in the bill currency at rate 1.
     */
    public static void triploan_refshAccCurrency(IDataModel model, IFormView view) {
        // Only loan requests with exactly one payee row are adjusted.
        if (!isLoan(model, view) || model.getEntryRowCount(ACCOUNT_ENTRY) != 1) {
            return;
        }
        if (isSingleSectionCurrency(model)) {
            // All trips share the currency, so the first trip's currency and rate stand for all.
            DynamicObject trip = model.getEntryEntity(TRIP_ENTRY).get(0);
            DynamicObject tripCurrency = trip.getDynamicObject("tripcurrency");
            // The account currency is set only when it differs from the trip currency.
            if (!Objects.equals(ErCommonUtils.getPk(model.getValue("accountcurrency", 0)), ErCommonUtils.getPk(tripCurrency))) {
                model.setValue("accountcurrency", tripCurrency, 0);
            }
            BigDecimal rate = trip.getBigDecimal("tripexchangerate");
            // A trip without a rate gives rate 1.
            model.setValue("accexchangerate", rate == null ? BigDecimal.ONE : rate, 0);
            // The quote type is copied only when both the payee row and the trip row have one.
            if (model.getProperty("accquotetype") != null && model.getProperty("tripquotetype") != null) {
                model.setValue("accquotetype", trip.getString("tripquotetype"), 0);
            }
        } else {
            Object currency = model.getValue("currency");
            // Without a bill currency the payee row is left as it is.
            if (currency != null) {
                model.setValue("accountcurrency", currency, 0);
                model.setValue("accexchangerate", BigDecimal.ONE, 0);
            }
        }
    }

    /**
     * Trip requests: the applied amount is the sum of the trips' local amounts; where the bill
     * has them, the trip period runs from the earliest start to the latest end of the trips.
     */
    public static void triploan_refreshTripInfo(IDataModel model, IFormView view) {
        DynamicObjectCollection trips = model.getEntryEntity(TRIP_ENTRY);
        BigDecimal total = BigDecimal.ZERO;
        Date earliest = null;
        Date latest = null;
        for (DynamicObject trip : trips) {
            total = total.add(nz(trip.get("tripamount")));
            Date start = trip.getDate("startdate");
            Date end = trip.getDate("enddate");
            // Blank dates are skipped; trips of 1–3 and 2–5 give a period of 1–5.
            if (start != null && (earliest == null || start.before(earliest))) {
                earliest = start;
            }
            if (end != null && (latest == null || end.after(latest))) {
                latest = end;
            }
        }
        if (headHas(model, "approveamount")) {
            model.setValue("approveamount", total);
        }
        // With no dated trip the bill keeps its current period.
        if (headHas(model, "startdate") && earliest != null) {
            model.setValue("startdate", earliest);
        }
        if (headHas(model, "enddate") && latest != null) {
            model.setValue("enddate", latest);
        }
    }
}
