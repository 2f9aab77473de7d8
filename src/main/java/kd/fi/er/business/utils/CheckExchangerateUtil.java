package kd.fi.er.business.utils;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

/**
 * Whether exchange rates are set up.
 */
public class CheckExchangerateUtil {

    private CheckExchangerateUtil() {
    }

    /** True when there is no exchange rate today from the entry's currency to the bill's currency. */
    public static boolean checkExchangerate(DynamicObject company, DynamicObject costCompany, DynamicObject currency,
        Object entryCurrency) {
        Long currencyId = ErCommonUtils.getPk(currency);
        Long entryCurrencyId = ErCommonUtils.getPk(entryCurrency);
        // A missing currency, or the same currency on both sides, needs no rate, so nothing is
        // reported missing.
        if (currencyId == null || entryCurrencyId == null || currencyId.equals(entryCurrencyId)) {
            return false;
        }
        // The rate is looked up for the current date, not for a date on the bill.
        Object bizDate = new Date();
        Map<String, Object> rate = CommonServiceHelper.getExchangeRateFromSysParams(ErCommonUtils.getPk(company), costCompany,
            entryCurrencyId, currencyId, bizDate);
        // No result, and a result without "exchangeRate", both count as missing.
        return rate == null || rate.get("exchangeRate") == null;
    }
}
