/*
 * Turns an amount into label text: the currency sign, or nothing when there is none, followed by
 * the amount grouped in thousands. The amount is rounded half-up to the currency's amount
 * precision, or to two decimals when no currency is given.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;

/**
 * Amounts as labels show them: the currency sign, then the amount in thousands.
 */
public class AmountFormatsUtil {

    private AmountFormatsUtil() {
    }

    public static String getLabelAmountAfterFormat(String currencySign, BigDecimal amount, int precision) {
        String sign = currencySign == null ? "" : currencySign;
        return sign + AmountUtils.getThousandthFormat(null, precision, amount);
    }

    /** The label shows the amount in the currency. */
    public static void setAmountLabel(Label label, DynamicObject currency, BigDecimal amount) {
        if (label == null) {
            return;
        }
        String sign = "";
        int precision = AmountUtils.DEFAULT_PRECISION;
        if (currency != null) {
            if (currency.containsProperty("sign") && currency.getString("sign") != null) {
                sign = currency.getString("sign");
            }
            // The precision is looked up even when the currency has no sign, so a currency without
            // a sign still gets its own number of decimals.
            precision = AmountUtils.getCurrencyPrecision(currency);
        }
        label.setText(getLabelAmountAfterFormat(sign, amount, precision));
    }
}
