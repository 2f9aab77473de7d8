package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.constant.ErTripReimburseBillConstant;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;

/**
 * Keeps the amounts of a reimbursement consistent when one of them changes.
 * <ul>
 * <li>Daily expense rows ("expenseentryentity"): "expenseamount" (original, with tax),
 * "currexpenseamount" (local), "taxrate" (percent), "taxamount", "expeapproveamount" and
 * "expeapprovecurramount" (approved), "approvetax", "deductibletax", "notaxamount", "price",
 * "curprice", "exchangerate", "expquotetype", "entrycurrency".</li>
 * <li>Trip expense rows ("tripentry"."entryentity"): "orientryamount", "entryamount",
 * "orientryappamount", "entryappamount", the same tax fields, "exchangerate", "detailquotetype".</li>
 * <li>Receive rows ("accountentry"): "orireceiveamount", "receiveamount", "accexchangerate",
 * "accquotetype", "accountcurrency"; loan clearing rows ("clearloanentry"): "loanclearamount".</li>
 * <li>Head: "currency", "reimburseamount", "approveamount", "checkloanamount", "encashamount".</li>
 * </ul>
 */
public class AmountChangeUtil {

    private static final String EXPENSE_ENTRY = "expenseentryentity";
    private static final String TRIP_ENTRY = "tripentry";
    private static final String TRIP_EXPENSE_ENTRY = "entryentity";
    private static final String ACCOUNT_ENTRY = "accountentry";
    private static final String CLEAR_LOAN_ENTRY = "clearloanentry";
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private AmountChangeUtil() {
    }

    // ---------------------------------------------------------------- small helpers

    private static BigDecimal nvl(Object value) {
        return value instanceof BigDecimal ? (BigDecimal) value : BigDecimal.ZERO;
    }

    private static boolean has(IDataModel model, String field) {
        return model.getProperty(field) != null;
    }

    private static Object get(IDataModel model, String field, int row, int parentRow) {
        return parentRow < 0 ? model.getValue(field, row) : model.getValue(field, row, parentRow);
    }

    private static void set(IDataModel model, String field, Object value, int row, int parentRow) {
        if (!has(model, field)) {
            return;
        }
        if (parentRow < 0) {
            model.setValue(field, value, row);
        } else {
            model.setValue(field, value, row, parentRow);
        }
    }

    private static int headPrecision(IDataModel model) {
        return AmountUtils.getCurrencyPrecision(model, "currency");
    }

    private static String quote(Object value) {
        return value == null || StringUtils.isBlank(value.toString()) ? AmountUtils.QUOTE_DIRECT : value.toString();
    }

    /** The sum of an amount field over the rows. */
    public static BigDecimal sumAmountBy(DynamicObjectCollection rows, String field) {
        return sumAmountBy((List<DynamicObject>) rows, field);
    }

    /** The sum of an amount field over the rows. */
    public static BigDecimal sumAmountBy(List<DynamicObject> rows, String field) {
        BigDecimal total = BigDecimal.ZERO;
        if (rows == null) {
            return total;
        }
        for (DynamicObject row : rows) {
            if (row.containsProperty(field)) {
                total = total.add(nvl(row.get(field)));
            }
        }
        return total;
    }

    // ---------------------------------------------------------------- exchange rates

    /**
     * The rate from the currency to the bill's currency, as the company's settings give it:
     * "exchangeRate" and "quoteType".
     */
    public static Map<String, Object> getCurrentEntryExchangeRate(long currencyId, IDataModel model) {
        Map<String, Object> result = new HashMap<>();
        Long billCurrencyId = ErCommonUtils.getPk(model.getValue("currency"));
        if (billCurrencyId == null || billCurrencyId.longValue() == currencyId) {
            result.put("exchangeRate", BigDecimal.ONE);
            result.put("quoteType", AmountUtils.QUOTE_DIRECT);
            return result;
        }
        Map<String, Object> rate = CommonServiceHelper.getExchangeRateFromSysParams(model.getValue("company"),
            model.getValue("costcompany"), Long.valueOf(currencyId), billCurrencyId, model);
        if (rate != null) {
            result.putAll(rate);
        }
        if (result.get("exchangeRate") == null) {
            result.put("exchangeRate", BigDecimal.ONE);
        }
        if (result.get("quoteType") == null) {
            result.put("quoteType", AmountUtils.QUOTE_DIRECT);
        }
        return result;
    }

    /** The rate of the receive currency just chosen. */
    public static Map<String, Object> refreshEnrtyExchangeRate(IDataModel model, IFormView view, DynamicObject currency) {
        if (currency == null) {
            Map<String, Object> result = new HashMap<>();
            result.put("exchangeRate", BigDecimal.ONE);
            result.put("quoteType", AmountUtils.QUOTE_DIRECT);
            return result;
        }
        Map<String, Object> result = getCurrentEntryExchangeRate(ErCommonUtils.getPk(currency), model);
        result.put("currencyId", currency.getPkValue());
        return result;
    }

    /**
     * The currency a payee is paid in, with its rate: the bill's currency unless the company takes
     * the payee's account currency and the receive row has one.
     */
    public static Map<String, Object> getCurrencyPayerAndParam(IDataModel model, int rowIndex, Long payerId) {
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        String takeAccountCurrency = SystemParamterUtil.isgetaccountcurrency(companyId);
        Long currencyId = ErCommonUtils.getPk(model.getValue("currency"));
        if ("1".equals(takeAccountCurrency) && has(model, "accountcurrency") && rowIndex >= 0
            && rowIndex < model.getEntryRowCount(ACCOUNT_ENTRY)) {
            Long accountCurrencyId = ErCommonUtils.getPk(model.getValue("accountcurrency", rowIndex));
            if (accountCurrencyId != null) {
                currencyId = accountCurrencyId;
            }
        }
        Map<String, Object> result = currencyId == null ? new HashMap<String, Object>()
            : getCurrentEntryExchangeRate(currencyId, model);
        result.put("currencyId", currencyId);
        if (result.get("exchangeRate") == null) {
            result.put("exchangeRate", BigDecimal.ONE);
        }
        return result;
    }

    /** The currency and rate of the first receive row when the bill is created. */
    public static Map<String, Object> getCurrencyByParamentForInit(IFormView view, IDataModel model, String isgetaccountcurrency) {
        return getCurrencyPayerAndParam(model, 0, ErCommonUtils.getPk(model.getValue("applier")));
    }

    /** The original amount of a local amount in the currency of the map. */
    public static BigDecimal getOriAmount(BigDecimal currAmount, Map<String, Object> currencyMap, String quoteType) {
        BigDecimal rate = nvl(currencyMap.get("exchangeRate"));
        int precision = AmountUtils.getCurrencyPrecision(currencyMap.get("currencyId"));
        return AmountUtils.getOriAmount(currAmount, rate.signum() == 0 ? BigDecimal.ONE : rate, precision, quoteType);
    }

    /** The switch "pay in another currency" changed: the first receive row takes the currency of the map. */
    public static void iscurrencyChangeSetAccInfo(IDataModel model, IFormView view, Map<String, Object> exchangeMap,
        String isgetaccountcurrency) {
        if (model.getEntryRowCount(ACCOUNT_ENTRY) == 0) {
            return;
        }
        model.beginInit();
        if (exchangeMap.get("currencyId") != null) {
            model.setValue("accountcurrency", exchangeMap.get("currencyId"), 0);
        }
        model.setValue("accexchangerate", exchangeMap.get("exchangeRate") == null ? BigDecimal.ONE : exchangeMap.get("exchangeRate"), 0);
        if (has(model, "accquotetype")) {
            model.setValue("accquotetype", quote(exchangeMap.get("quoteType")), 0);
        }
        model.endInit();
        orireceiveamountChange(model.getValue("orireceiveamount", 0), 0, model);
        ErCommonUtils.updateView(view, 0, new String[] {"accountcurrency", "accexchangerate", "orireceiveamount", "receiveamount"});
    }

    // ---------------------------------------------------------------- receive rows

    /** The receive row's original amount changed: its local amount follows. */
    public static void orireceiveamountChange(Object oriAmount, int rowIndex, IDataModel model) {
        BigDecimal rate = nvl(model.getValue("accexchangerate", rowIndex));
        String quoteType = has(model, "accquotetype") ? quote(model.getValue("accquotetype", rowIndex)) : AmountUtils.QUOTE_DIRECT;
        BigDecimal amount = AmountUtils.getCurrencyAmount(nvl(oriAmount), rate, headPrecision(model), quoteType);
        model.setValue("receiveamount", amount, rowIndex);
    }

    /** The receive row's rate changed: its local amount follows. */
    public static void accExchangeRateChange(Object rate, int rowIndex, IDataModel model, IFormView view) {
        BigDecimal oriAmount = nvl(model.getValue("orireceiveamount", rowIndex));
        String quoteType = has(model, "accquotetype") ? quote(model.getValue("accquotetype", rowIndex)) : AmountUtils.QUOTE_DIRECT;
        BigDecimal amount = AmountUtils.getCurrencyAmount(oriAmount, nvl(rate), headPrecision(model), quoteType);
        model.setValue("receiveamount", amount, rowIndex);
        if (view != null) {
            view.updateView("receiveamount", rowIndex);
        }
    }

    /**
     * Rounding the rows one by one may make their local amounts add up to other than the
     * converted total; the difference goes to the last row of the largest currency group.
     */
    public static void handleDiiff(IDataModel model, String entryKey, String amountField, String oriField,
        String rateField, String currencyField) {
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        if (rows == null || rows.size() < 2) {
            return;
        }
        BigDecimal rate = null;
        for (DynamicObject row : rows) {
            BigDecimal rowRate = nvl(row.get(rateField));
            if (rate == null) {
                rate = rowRate;
            } else if (rate.compareTo(rowRate) != 0) {
                return;
            }
        }
        BigDecimal oriTotal = sumAmountBy(rows, oriField);
        BigDecimal amountTotal = sumAmountBy(rows, amountField);
        String quoteType = quote(rows.get(0).containsProperty("accquotetype") ? rows.get(0).get("accquotetype") : null);
        BigDecimal expected = AmountUtils.getCurrencyAmount(oriTotal, rate, AmountUtils.getCurrencyPrecision(model, currencyField), quoteType);
        BigDecimal diff = expected.subtract(amountTotal);
        if (diff.signum() != 0) {
            int last = rows.size() - 1;
            model.setValue(amountField, nvl(rows.get(last).get(amountField)).add(diff), last);
        }
    }

    /** The amount the bill pays out. */
    public static BigDecimal getCashAmount(IDataModel model) {
        return nvl(model.getValue("encashamount"));
    }

    /** The loan clearing rows changed: the cleared total follows. */
    public static void loanClearEntryChange(IFormView view, IDataModel model, String loanType) {
        if (!has(model, CLEAR_LOAN_ENTRY)) {
            return;
        }
        BigDecimal cleared = AmountUtils.getEntryAmount(model, CLEAR_LOAN_ENTRY, "loanclearamount");
        if (has(model, "checkloanamount")) {
            model.setValue("checkloanamount", cleared);
        }
    }

    /**
     * The amount paid out: on a trip bill the approved amounts of its expense rows that are not
     * settled monthly, else the approved amount; less the loans cleared ("clearloanentry") or
     * written off ("writeoffmoney"). The receive rows and the label follow.
     */
    public static void refreshPayAmount(IFormView view, IDataModel model, String loanType) {
        BigDecimal approve;
        if (has(model, TRIP_ENTRY)) {
            approve = BigDecimal.ZERO;
            String monthly = ErTripReimburseBillConstant.SettlementType.MonthlySettlement.getValue();
            for (DynamicObject trip : model.getEntryEntity(TRIP_ENTRY)) {
                for (DynamicObject row : trip.getDynamicObjectCollection(TRIP_EXPENSE_ENTRY)) {
                    if (row.containsProperty("settlementtype") && StringUtils.equalsIgnoreCase(row.getString("settlementtype"), monthly)) {
                        continue;
                    }
                    if (row.containsProperty("entryappamount")) {
                        approve = approve.add(nvl(row.get("entryappamount")));
                    }
                }
            }
        } else {
            approve = nvl(model.getValue("approveamount"));
        }
        BigDecimal cleared = BigDecimal.ZERO;
        if (has(model, CLEAR_LOAN_ENTRY)) {
            cleared = AmountUtils.getEntryAmount(model, CLEAR_LOAN_ENTRY, "loanclearamount");
        } else if (has(model, "writeoffmoney") && has(model, "curraccloanamount")) {
            cleared = AmountUtils.getEntryAmount(model, "writeoffmoney", "curraccloanamount");
        } else if (has(model, "checkloanamount")) {
            cleared = nvl(model.getValue("checkloanamount"));
        }
        BigDecimal encash = approve.subtract(cleared);
        if (encash.signum() < 0) {
            encash = BigDecimal.ZERO;
        }
        if (has(model, "encashamount")) {
            model.beginInit();
            model.setValue("encashamount", encash);
            model.endInit();
            if (view != null) {
                view.updateView("encashamount");
            }
        }
        setReciveAmount(view, model, encash, loanType);
        if (view != null) {
            Control control = view.getControl("totalencashamountlabel");
            if (control instanceof Label) {
                showPayAmountLable(model, (Label) control, "encashamount");
            }
        }
    }

    /** The amount paid out changed: a single receive row receives all of it. */
    public static void refreshReceiveAmount(IFormView view, IDataModel model, BigDecimal encashAmount, String loanType) {
        setReciveAmount(view, model, encashAmount, loanType);
    }

    /** A single receive row receives the whole amount paid out. */
    public static void setReciveAmount(IFormView view, IDataModel model, BigDecimal payAmount, String loanType) {
        if (!has(model, ACCOUNT_ENTRY) || model.getEntryRowCount(ACCOUNT_ENTRY) != 1) {
            return;
        }
        BigDecimal amount = payAmount == null ? BigDecimal.ZERO : payAmount;
        BigDecimal rate = nvl(model.getValue("accexchangerate", 0));
        String quoteType = has(model, "accquotetype") ? quote(model.getValue("accquotetype", 0)) : AmountUtils.QUOTE_DIRECT;
        int precision = AmountUtils.getCurrencyPrecision(has(model, "accountcurrency") && model.getValue("accountcurrency", 0) != null
            ? model.getValue("accountcurrency", 0) : model.getValue("currency"));
        model.beginInit();
        model.setValue("receiveamount", amount, 0);
        model.setValue("orireceiveamount", AmountUtils.getOriAmount(amount, rate.signum() == 0 ? BigDecimal.ONE : rate,
            precision, quoteType), 0);
        model.endInit();
        if (view != null) {
            ErCommonUtils.updateView(view, 0, new String[] {"receiveamount", "orireceiveamount"});
        }
    }

    /** The label shows the field's amount with the sign of the bill's currency. */
    public static void showPayAmountLable(IDataModel model, Label label, String field) {
        if (label == null || !has(model, field)) {
            return;
        }
        Object currency = model.getValue("currency");
        String sign = "";
        int precision = AmountUtils.DEFAULT_PRECISION;
        if (currency instanceof DynamicObject) {
            DynamicObject currencyObj = (DynamicObject) currency;
            sign = currencyObj.containsProperty("sign") && currencyObj.getString("sign") != null ? currencyObj.getString("sign") : "";
            precision = AmountUtils.getCurrencyPrecision(currencyObj);
        }
        label.setText(sign + AmountUtils.getThousandthFormat(null, precision, nvl(model.getValue(field))));
    }

    // ---------------------------------------------------------------- daily expense rows

    /** The tax of the expense row, from its amount and tax rate (percent); without a rate the row keeps the tax it has. */
    public static void updateTaxAmount(IFormView view, int rowIndex, int parentRowIndex, boolean hasTax) {
        IDataModel model = view.getModel();
        String amountField = parentRowIndex < 0 ? "expenseamount" : "orientryamount";
        if (!has(model, "taxamount") || !has(model, amountField)) {
            return;
        }
        BigDecimal tax = nvl(get(model, "taxamount", rowIndex, parentRowIndex));
        if (hasTax && has(model, "taxrate")) {
            BigDecimal amount = nvl(get(model, amountField, rowIndex, parentRowIndex));
            BigDecimal rate = nvl(get(model, "taxrate", rowIndex, parentRowIndex)).divide(HUNDRED, 6, RoundingMode.HALF_UP);
            int precision = headPrecision(model);
            tax = amount.multiply(rate).divide(BigDecimal.ONE.add(rate), precision, RoundingMode.HALF_UP);
        }
        set(model, "taxamount", tax, rowIndex, parentRowIndex);
        updateInOutAmount(model, rowIndex, parentRowIndex, ChangeField.TAX_AMOUNT);
    }

    /** The approved local amount and tax of a daily expense row follow its approved amount. */
    public static void updateApproveInfo(IDataModel model, int rowIndex, boolean hasTax) {
        BigDecimal amount = nvl(model.getValue("expeapproveamount", rowIndex));
        if (has(model, "expeapprovecurramount")) {
            BigDecimal rate = has(model, "exchangerate") ? nvl(model.getValue("exchangerate", rowIndex)) : BigDecimal.ONE;
            String quoteType = has(model, "expquotetype") ? quote(model.getValue("expquotetype", rowIndex)) : AmountUtils.QUOTE_DIRECT;
            model.setValue("expeapprovecurramount", AmountUtils.getCurrencyAmount(amount, rate, headPrecision(model), quoteType), rowIndex);
        }
        if (has(model, "approvetax")) {
            model.setValue("approvetax", hasTax && has(model, "taxamount") ? nvl(model.getValue("taxamount", rowIndex)) : BigDecimal.ZERO, rowIndex);
        }
        updateInOutAmount(model, rowIndex, -1, ChangeField.APPROVE_TAX);
    }

    /**
     * The input tax ("deductibletax") and the amount without it ("notaxamount") of the row follow
     * the amount that changed. Tax is deducted only on rows marked "offset" (where the bill has it).
     */
    public static void updateInOutAmount(IDataModel model, int rowIndex, int parentRowIndex, ChangeField field) {
        if (!has(model, "deductibletax")) {
            return;
        }
        boolean offset = !has(model, "offset") || Boolean.TRUE.equals(get(model, "offset", rowIndex, parentRowIndex));
        if (field == ChangeField.TAX_AMOUNT || field == ChangeField.APPROVE_TAX || field == ChangeField.All) {
            String taxField = has(model, "approvetax") ? "approvetax" : "taxamount";
            BigDecimal tax = offset ? nvl(get(model, taxField, rowIndex, parentRowIndex)) : BigDecimal.ZERO;
            set(model, "deductibletax", tax, rowIndex, parentRowIndex);
        }
        String approveField = parentRowIndex < 0 ? "expeapproveamount" : "orientryappamount";
        if (has(model, "notaxamount") && has(model, approveField)) {
            BigDecimal approve = nvl(get(model, approveField, rowIndex, parentRowIndex));
            BigDecimal deductible = nvl(get(model, "deductibletax", rowIndex, parentRowIndex));
            set(model, "notaxamount", approve.subtract(deductible), rowIndex, parentRowIndex);
        }
    }

    /** The price of the row follows its amount less the deductible tax; its local price follows too. */
    public static void updatePrice(IDataModel model, IFormView view, String entryKey, String amountField, int rowIndex,
        int parentRowIndex, String currencyField, ChangeField field) {
        if (!has(model, "price") || !has(model, amountField)) {
            return;
        }
        BigDecimal amount = nvl(get(model, amountField, rowIndex, parentRowIndex));
        BigDecimal deductible = has(model, "deductibletax") ? nvl(get(model, "deductibletax", rowIndex, parentRowIndex)) : BigDecimal.ZERO;
        BigDecimal price = amount.subtract(deductible);
        set(model, "price", price, rowIndex, parentRowIndex);
        setCurPrice(model, view, price, rowIndex, parentRowIndex, currencyField);
    }

    /** The local price of the row from its price and rate. */
    public static void setCurPrice(IDataModel model, IFormView view, BigDecimal price, int rowIndex, int parentRowIndex,
        String currencyField) {
        if (!has(model, "curprice")) {
            return;
        }
        BigDecimal rate = has(model, "exchangerate") ? nvl(get(model, "exchangerate", rowIndex, parentRowIndex)) : BigDecimal.ONE;
        String quoteField = parentRowIndex < 0 ? "expquotetype" : "detailquotetype";
        String quoteType = has(model, quoteField) ? quote(get(model, quoteField, rowIndex, parentRowIndex)) : AmountUtils.QUOTE_DIRECT;
        set(model, "curprice", AmountUtils.getCurrencyAmount(price, rate, headPrecision(model), quoteType), rowIndex, parentRowIndex);
    }

    /**
     * The head amounts follow the expense rows: "reimburseamount" the local total, "approveamount"
     * the approved local total; then the amount paid out.
     */
    public static void recalcReimburseAmountField(IFormView view, IDataModel model, boolean refreshPay) {
        if (has(model, TRIP_ENTRY)) {
            updateTitleAmountTotal(model);
        } else if (has(model, EXPENSE_ENTRY)) {
            DynamicObjectCollection rows = model.getEntryEntity(EXPENSE_ENTRY);
            model.beginInit();
            if (has(model, "currexpenseamount") && has(model, "reimburseamount")) {
                model.setValue("reimburseamount", sumAmountBy(rows, "currexpenseamount"));
            }
            if (has(model, "expeapprovecurramount") && has(model, "approveamount")) {
                model.setValue("approveamount", sumAmountBy(rows, "expeapprovecurramount"));
            }
            model.endInit();
        }
        if (refreshPay) {
            refreshPayAmount(view, model, (String) (has(model, "loanchecktype") ? model.getValue("loanchecktype") : null));
        }
        if (view != null) {
            view.updateView("reimburseamount");
            view.updateView("approveamount");
        }
    }

    /** The trip expense rows changed: their local amounts, then the trip and head amounts follow. */
    public static void recalcReimburseAmountField(IFormView view, IDataModel model, int tripRowIndex, List<Integer> rowIndexes,
        boolean refreshPay) {
        if (rowIndexes != null) {
            for (Integer rowIndex : rowIndexes) {
                refreshTripExpenseRow(model, rowIndex, tripRowIndex);
            }
        }
        updateTripEntryAndHeadAmount(view, model, tripRowIndex);
        if (refreshPay) {
            refreshPayAmount(view, model, (String) (has(model, "loanchecktype") ? model.getValue("loanchecktype") : null));
        }
    }

    /** The mobile label of the expense total: the local amounts of the expense rows. */
    public static void updateExpenseDetailAmountLabelForMob(IFormView view, IDataModel model) {
        if (!has(model, EXPENSE_ENTRY)) {
            return;
        }
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        CommonViewControlUtil.setAmountToLabel(model, view, EXPENSE_ENTRY, "currexpenseamount", "label_expense_amount", currency);
    }

    // ---------------------------------------------------------------- trip rows

    private static void refreshTripExpenseRow(IDataModel model, int rowIndex, int tripRowIndex) {
        if (!has(model, "orientryamount") || !has(model, "entryamount")) {
            return;
        }
        BigDecimal rate = has(model, "exchangerate") ? nvl(model.getValue("exchangerate", rowIndex, tripRowIndex)) : BigDecimal.ONE;
        String quoteType = has(model, "detailquotetype") ? quote(model.getValue("detailquotetype", rowIndex, tripRowIndex))
            : AmountUtils.QUOTE_DIRECT;
        int precision = headPrecision(model);
        BigDecimal ori = nvl(model.getValue("orientryamount", rowIndex, tripRowIndex));
        model.setValue("entryamount", AmountUtils.getCurrencyAmount(ori, rate, precision, quoteType), rowIndex, tripRowIndex);
        if (has(model, "orientryappamount") && has(model, "entryappamount")) {
            BigDecimal oriApp = nvl(model.getValue("orientryappamount", rowIndex, tripRowIndex));
            model.setValue("entryappamount", AmountUtils.getCurrencyAmount(oriApp, rate, precision, quoteType), rowIndex, tripRowIndex);
        }
    }

    /** The approved amounts of a trip expense row follow its amount and tax. */
    public static void updateTripApproveInfo(IDataModel model, IFormView view, int tripRowIndex, int rowIndex, boolean hasTax) {
        if (has(model, "orientryappamount")) {
            model.setValue("orientryappamount", nvl(model.getValue("orientryamount", rowIndex, tripRowIndex)), rowIndex, tripRowIndex);
        }
        if (has(model, "approvetax")) {
            model.setValue("approvetax", hasTax && has(model, "taxamount") ? nvl(model.getValue("taxamount", rowIndex, tripRowIndex))
                : BigDecimal.ZERO, rowIndex, tripRowIndex);
        }
        refreshTripExpenseRow(model, rowIndex, tripRowIndex);
        updateInOutAmount(model, rowIndex, tripRowIndex, ChangeField.APPROVE_TAX);
    }

    /** The trip row's totals follow its expense rows, then the head's totals follow the trips. */
    public static void updateTripEntryAndHeadAmount(IFormView view, IDataModel model, int tripRowIndex) {
        if (!has(model, TRIP_ENTRY)) {
            return;
        }
        DynamicObjectCollection trips = model.getEntryEntity(TRIP_ENTRY);
        if (tripRowIndex >= 0 && tripRowIndex < trips.size()) {
            DynamicObjectCollection rows = trips.get(tripRowIndex).getDynamicObjectCollection(TRIP_EXPENSE_ENTRY);
            model.beginInit();
            if (has(model, "tripamount")) {
                model.setValue("tripamount", sumAmountBy(rows, "entryamount"), tripRowIndex);
            }
            if (has(model, "triporiamount")) {
                model.setValue("triporiamount", sumAmountBy(rows, "orientryamount"), tripRowIndex);
            }
            model.endInit();
        }
        updateTitleAmountTotal(model);
        updateTripEntryTitleAmountLabel(view, model);
    }

    /** The head totals of a trip bill from every trip expense row. */
    public static void updateTitleAmountTotal(IDataModel model) {
        if (!has(model, TRIP_ENTRY)) {
            return;
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject trip : model.getEntryEntity(TRIP_ENTRY)) {
            rows.addAll(trip.getDynamicObjectCollection(TRIP_EXPENSE_ENTRY));
        }
        model.beginInit();
        if (has(model, "reimburseamount")) {
            model.setValue("reimburseamount", sumAmountBy(rows, "entryamount"));
        }
        if (has(model, "approveamount")) {
            model.setValue("approveamount", sumAmountBy(rows, "entryappamount"));
        }
        model.endInit();
    }

    /** The labels of the trip list show the bill's expense total and approved total. */
    public static void updateTripEntryTitleAmountLabel(IFormView view, IDataModel model) {
        if (view == null) {
            return;
        }
        Control amountLabel = view.getControl("totaltripamtlabel");
        if (amountLabel instanceof Label && has(model, "reimburseamount")) {
            showPayAmountLable(model, (Label) amountLabel, "reimburseamount");
        }
        Control approveLabel = view.getControl("totaltripappamtlabel");
        if (approveLabel instanceof Label && has(model, "approveamount")) {
            showPayAmountLable(model, (Label) approveLabel, "approveamount");
        }
    }

    /**
     * Amounts shown in the trip's currency: every expense row of the trip is converted with the
     * trip's rate, then the totals follow.
     */
    public static void refreshCurrencyShowInTripEntryAmount(IFormView view, IDataModel model, DynamicObject tripEntry) {
        if (tripEntry == null) {
            return;
        }
        int tripRowIndex = model.getEntryEntity(TRIP_ENTRY).indexOf(tripEntry);
        if (tripRowIndex < 0) {
            return;
        }
        BigDecimal rate = tripEntry.containsProperty("tripexchangerate") ? nvl(tripEntry.get("tripexchangerate")) : BigDecimal.ONE;
        String quoteType = tripEntry.containsProperty("tripquotetype") ? quote(tripEntry.get("tripquotetype")) : AmountUtils.QUOTE_DIRECT;
        int precision = headPrecision(model);
        DynamicObjectCollection rows = tripEntry.getDynamicObjectCollection(TRIP_EXPENSE_ENTRY);
        model.beginInit();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            row.set("entryamount", AmountUtils.getCurrencyAmount(nvl(row.get("orientryamount")), rate, precision, quoteType));
            if (row.containsProperty("orientryappamount") && row.containsProperty("entryappamount")) {
                row.set("entryappamount", AmountUtils.getCurrencyAmount(nvl(row.get("orientryappamount")), rate, precision, quoteType));
            }
        }
        model.endInit();
        updateTripEntryAndHeadAmount(view, model, tripRowIndex);
    }

    /**
     * Amounts shown in each expense row's own currency: the row (or every row of the trip when no
     * row is given) is converted with its own rate, then the totals follow.
     */
    public static void refreshCurrencyShowInExpenseEntryAmount(IFormView view, IDataModel model, DynamicObject tripEntry,
        DynamicObject entry) {
        if (tripEntry == null) {
            return;
        }
        int tripRowIndex = model.getEntryEntity(TRIP_ENTRY).indexOf(tripEntry);
        if (tripRowIndex < 0) {
            return;
        }
        DynamicObjectCollection rows = tripEntry.getDynamicObjectCollection(TRIP_EXPENSE_ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            if (entry == null || rows.get(i) == entry) {
                refreshTripExpenseRow(model, i, tripRowIndex);
            }
        }
        updateTripEntryAndHeadAmount(view, model, tripRowIndex);
    }
}
