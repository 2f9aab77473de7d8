package kd.fi.er.business.trip.context.data;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

/**
 * What an exchange rate of an order is looked up by: the bill's company, the order's cost company,
 * the order currency, the bill currency and the day.
 */
public class ExchangeRateDataKey {

    private final Long companyId;
    private final Long costCompanyId;
    private final Long orderCurrencyId;
    private final Long billCurrencyId;
    private final Date date;

    public ExchangeRateDataKey(Long companyId, Long costCompanyId, Long orderCurrencyId, Long billCurrencyId, Date date) {
        this.companyId = companyId;
        this.costCompanyId = costCompanyId;
        this.orderCurrencyId = orderCurrencyId;
        this.billCurrencyId = billCurrencyId;
        this.date = date;
    }

    /** Rates hold for a whole day, so only the day of the date counts. */
    private long day() {
        // A missing date counts as day 0, so keys without a date match when everything else
        // matches.
        if (date == null) {
            return 0L;
        }
        // The day is taken in the default time zone, so two times on the same local day give equal
        // keys.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Year Y, day of year 36 gives Y * 1000 + 36. The day of year is at most 366, so different
        // days never give the same number.
        return calendar.get(Calendar.YEAR) * 1000L + calendar.get(Calendar.DAY_OF_YEAR);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ExchangeRateDataKey)) {
            return false;
        }
        ExchangeRateDataKey other = (ExchangeRateDataKey) o;
        return Objects.equals(companyId, other.companyId) && Objects.equals(costCompanyId, other.costCompanyId)
                && Objects.equals(orderCurrencyId, other.orderCurrencyId)
                && Objects.equals(billCurrencyId, other.billCurrencyId) && day() == other.day();
    }

    /**
     * The hash uses the day rather than the date so that it agrees with equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(companyId, costCompanyId, orderCurrencyId, billCurrencyId, day());
    }
}
