package kd.fi.er.business.trip.context.data;

import java.util.Map;

/**
 * An exchange rate looked up for a key: what the system parameters gave for it.
 */
public class ExchangeRateDataObject {

    /**
     * The key this rate was looked up for; ExchangeRates stores the object under this key.
     */
    private final ExchangeRateDataKey key;
    private final Map<String, Object> exchangeMap;

    public ExchangeRateDataObject(ExchangeRateDataKey key, Map<String, Object> exchangeMap) {
        this.key = key;
        this.exchangeMap = exchangeMap;
    }

    public ExchangeRateDataKey getKey() {
        return key;
    }
}
