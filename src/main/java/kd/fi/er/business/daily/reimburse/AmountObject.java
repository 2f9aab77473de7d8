package kd.fi.er.business.daily.reimburse;

import java.math.BigDecimal;

/**
 * An amount worked out for a bill, in the local currency.
 */
public abstract class AmountObject {

    /**
     * The amount in the bill's local currency, not the original currency.
     */
    public abstract BigDecimal getCurrAmount();
}
