package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Amounts and currencies. An exchange rate is quoted directly (quote type "0": local amount =
 * original amount * rate) or indirectly (quote type "1": local amount = original amount / rate).
 */
public class AmountUtils {

    public static final String QUOTE_DIRECT = "0";
    public static final String QUOTE_INDIRECT = "1";
    public static final int DEFAULT_PRECISION = 2;

    private static final String[] CURRENCY_FIELDS = {"loancurrency", "entrycurrency", "tripcurrency",
        "accountcurrency", "currency"};

    private AmountUtils() {
    }

    /** The local-currency amount of an original amount. */
    public static BigDecimal getCurrencyAmount(BigDecimal oriAmount, BigDecimal exchangeRate, int precision, String quoteType) {
        // A missing amount gives zero at the precision, e.g. 0.00 for precision 2, never null.
        if (oriAmount == null) {
            return BigDecimal.ZERO.setScale(precision, RoundingMode.HALF_UP);
        }
        // A missing or zero rate counts as 1, so the amount only changes by rounding and division
        // by zero cannot happen.
        BigDecimal rate = exchangeRate == null || exchangeRate.signum() == 0 ? BigDecimal.ONE : exchangeRate;
        if (QUOTE_INDIRECT.equals(quoteType)) {
            // Indirect quote: 100 / 7 at precision 2 gives 14.29.
            return oriAmount.divide(rate, precision, RoundingMode.HALF_UP);
        }
        // Any quote type other than "1", null included, is taken as direct: 100 * 7.1234 gives
        // 712.34.
        return oriAmount.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
    }

    /** The original amount of a local-currency amount. */
    public static BigDecimal getOriAmount(BigDecimal currAmount, BigDecimal exchangeRate, int precision, String quoteType) {
        if (currAmount == null) {
            return BigDecimal.ZERO.setScale(precision, RoundingMode.HALF_UP);
        }
        // The same rate fallback as getCurrencyAmount, so the two conversions stay inverse up to
        // rounding.
        BigDecimal rate = exchangeRate == null || exchangeRate.signum() == 0 ? BigDecimal.ONE : exchangeRate;
        if (QUOTE_INDIRECT.equals(quoteType)) {
            return currAmount.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
        }
        return currAmount.divide(rate, precision, RoundingMode.HALF_UP);
    }

    /** The amount precision of the currency (a currency id or object). */
    public static int getCurrencyPrecision(Object currency) {
        // A loaded currency object carries its precision. Anything else is looked up by primary
        // key, with one query per call.
        if (currency instanceof DynamicObject && ((DynamicObject) currency).containsProperty("amtprecision")) {
            return ((DynamicObject) currency).getInt("amtprecision");
        }
        Long currencyId = ErCommonUtils.getPk(currency);
        if (currencyId == null) {
            return DEFAULT_PRECISION;
        }
        DynamicObject row = QueryServiceHelper.queryOne("bd_currency", "amtprecision",
            new QFilter[] {new QFilter("id", "=", currencyId)});
        // An unknown currency id falls back to DEFAULT_PRECISION.
        return row == null ? DEFAULT_PRECISION : row.getInt("amtprecision");
    }

    /** The amount precision of the currency in the head field of the model. */
    public static int getCurrencyPrecision(IDataModel model, String currencyField) {
        // A model without the field gives DEFAULT_PRECISION before getValue is called on it.
        if (model.getProperty(currencyField) == null) {
            return DEFAULT_PRECISION;
        }
        return getCurrencyPrecision(model.getValue(currencyField));
    }

    /**
     * The precision of an amount field of a row: the precision of the currency the field names,
     * else of the row's own currency, else of its bill's currency.
     */
    public static int getAmountFieldPrecision(DynamicObject row, String field) {
        if (row == null) {
            return DEFAULT_PRECISION;
        }
        // The field itself holds a currency object, so its precision wins over every currency
        // field.
        if (row.containsProperty(field) && row.get(field) instanceof DynamicObject) {
            return getCurrencyPrecision(row.get(field));
        }
        // The search walks from the row up through its parents. On each level the first non-null
        // field in CURRENCY_FIELDS order decides.
        for (DynamicObject obj = row; obj != null; ) {
            for (String currencyField : CURRENCY_FIELDS) {
                if (obj.containsProperty(currencyField) && obj.get(currencyField) != null) {
                    return getCurrencyPrecision(obj.get(currencyField));
                }
            }
            Object parent = obj.getParent();
            obj = parent instanceof DynamicObject ? (DynamicObject) parent : null;
        }
        return DEFAULT_PRECISION;
    }

    /** The sum of an amount field over the rows of an entry of the model. */
    public static BigDecimal getEntryAmount(IDataModel model, String entryKey, String amountField) {
        return getEntryAmount(model.getEntryEntity(entryKey), amountField);
    }

    /** The sum of an amount field over the rows. */
    public static BigDecimal getEntryAmount(DynamicObjectCollection rows, String amountField) {
        // Rows with no amount are skipped. With a null collection or no rows the result is zero at
        // scale 0.
        BigDecimal total = BigDecimal.ZERO;
        if (rows == null) {
            return total;
        }
        for (DynamicObject row : rows) {
            BigDecimal amount = row.getBigDecimal(amountField);
            if (amount != null) {
                total = total.add(amount);
            }
        }
        return total;
    }

    /** The currencies (ids) used on the rows of an entry. */
    public static Set<Long> getCurrencyIdSet(IDataModel model, String entryKey, String currencyField) {
        // A set, so a currency used on several rows appears once. Rows without a currency are left
        // out.
        Set<Long> ids = new HashSet<>();
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        if (rows == null) {
            return ids;
        }
        for (DynamicObject row : rows) {
            Long id = ErCommonUtils.getPk(row.get(currencyField));
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Sets the local-currency amount of a row from its original amount, the row's rate and quote
     * type, in the precision of the bill's currency.
     */
    public static void refreshCurrAmount(IDataModel model, BigDecimal oriAmount, String currAmountField,
        String rateField, String quoteTypeField, int rowIndex) {
        BigDecimal rate = (BigDecimal) model.getValue(rateField, rowIndex);
        String quoteType = getQuoteType(model.getProperty(quoteTypeField) == null ? null
            : model.getValue(quoteTypeField, rowIndex));
        // The precision always comes from the head field "currency", whatever the row's own
        // currency is.
        int precision = getCurrencyPrecision(model, "currency");
        model.setValue(currAmountField, getCurrencyAmount(oriAmount, rate, precision, quoteType), rowIndex);
    }

    /**
     * As above; a row without a rate takes the rate from the row's currency (the currency field)
     * to the bill's currency.
     */
    public static void refreshCurrAmount(IDataModel model, BigDecimal oriAmount, String currAmountField,
        String rateField, String currencyField, String quoteTypeField, int rowIndex) {
        BigDecimal rate = (BigDecimal) model.getValue(rateField, rowIndex);
        String quoteType = getQuoteType(model.getProperty(quoteTypeField) == null ? null
            : model.getValue(quoteTypeField, rowIndex));
        // The fallback applies only when the row has no usable rate and the model has the currency
        // field.
        if ((rate == null || rate.signum() == 0) && model.getProperty(currencyField) != null) {
            Long currencyId = ErCommonUtils.getPk(model.getValue(currencyField, rowIndex));
            if (currencyId != null) {
                Map<String, Object> rateInfo = AmountChangeUtil.getCurrentEntryExchangeRate(currencyId, model);
                // A missing or non-decimal rate leaves rate null, which getCurrencyAmount treats
                // as 1.
                rate = rateInfo.get("exchangeRate") instanceof BigDecimal ? (BigDecimal) rateInfo.get("exchangeRate") : null;
                // The quote type is replaced only when the rate lookup returns one.
                if (rateInfo.get("quoteType") != null) {
                    quoteType = rateInfo.get("quoteType").toString();
                }
            }
        }
        int precision = getCurrencyPrecision(model, "currency");
        model.setValue(currAmountField, getCurrencyAmount(oriAmount, rate, precision, quoteType), rowIndex);
    }

    /** As the first, for a row of a sub-entry. */
    public static void refreshCurrAmount(IDataModel model, BigDecimal oriAmount, String currAmountField,
        String rateField, String quoteTypeField, int rowIndex, int parentRowIndex) {
        BigDecimal rate = (BigDecimal) model.getValue(rateField, rowIndex, parentRowIndex);
        String quoteType = getQuoteType(model.getProperty(quoteTypeField) == null ? null
            : model.getValue(quoteTypeField, rowIndex, parentRowIndex));
        int precision = getCurrencyPrecision(model, "currency");
        model.setValue(currAmountField, getCurrencyAmount(oriAmount, rate, precision, quoteType), rowIndex,
            parentRowIndex);
    }

    private static String getQuoteType(Object value) {
        // A blank or missing quote type means direct quotation.
        if (value == null || StringUtils.isBlank(value.toString())) {
            return QUOTE_DIRECT;
        }
        return value.toString();
    }

    /** The amount in thousands, with the currency sign in front. */
    public static String formatMoneyByUser(long userId, String sign, int precision, BigDecimal amount) {
        // A null sign prints as the bare amount.
        return (sign == null ? "" : sign) + getThousandthFormat(userId, precision, amount);
    }

    /** The amount in thousands with the given number of decimals. */
    public static String getThousandthFormat(Long userId, int precision, BigDecimal amount) {
        // A missing amount prints as zero, e.g. "0.00".
        BigDecimal value = amount == null ? BigDecimal.ZERO : amount;
        StringBuilder pattern = new StringBuilder("#,##0");
        // Precision 0 or below gives no decimal point. Precision 2 gives "#,##0.00", so
        // 1234567.891 prints as "1,234,567.89".
        if (precision > 0) {
            pattern.append('.');
            for (int i = 0; i < precision; i++) {
                pattern.append('0');
            }
        }
        DecimalFormat format = new DecimalFormat(pattern.toString());
        // Rounding HALF_UP before formatting keeps DecimalFormat's HALF_EVEN default from
        // applying: 0.125 prints as 0.13, not 0.12. Negative precisions round to scale 0.
        return format.format(value.setScale(Math.max(precision, 0), RoundingMode.HALF_UP));
    }
}
