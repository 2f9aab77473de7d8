package kd.fi.er.business.daily.reimburse;

import java.math.BigDecimal;

/**
 * An amount in the original currency and in the local currency.
 */
public class AmountObject {

    private final BigDecimal oriAmount;
    private final BigDecimal currAmount;

    public AmountObject(BigDecimal oriAmount, BigDecimal currAmount) {
        this.oriAmount = oriAmount == null ? BigDecimal.ZERO : oriAmount;
        this.currAmount = currAmount == null ? BigDecimal.ZERO : currAmount;
    }

    public BigDecimal getOriAmount() {
        return oriAmount;
    }

    public BigDecimal getCurrAmount() {
        return currAmount;
    }
}
