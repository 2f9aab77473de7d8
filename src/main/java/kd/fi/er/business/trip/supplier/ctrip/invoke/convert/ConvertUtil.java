package kd.fi.er.business.trip.supplier.ctrip.invoke.convert;

import java.math.BigDecimal;

/**
 * Conversion of supplier order data into order bills.
 */
public class ConvertUtil {

    /** Amount an order bill gets before the supplier has given its amount. */
    private static final BigDecimal ORDER_AMOUNT_INIT = new BigDecimal("-1");

    private ConvertUtil() {
    }

    public static BigDecimal getOrderAmountInit() {
        // Negative, so it cannot be taken for a real amount. BigDecimal is immutable, so callers
        // cannot change the shared instance.
        return ORDER_AMOUNT_INIT;
    }
}
