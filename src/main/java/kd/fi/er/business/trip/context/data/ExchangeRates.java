package kd.fi.er.business.trip.context.data;

import java.util.HashMap;
import java.util.Map;

/**
 * The exchange rates looked up while orders are turned into expense rows, by key, so that orders
 * with the same key need one lookup.
 */
public class ExchangeRates {

    /**
     * Keys compare by day, so orders on the same day with the same companies and currencies share
     * one entry.
     */
    private final Map<ExchangeRateDataKey, ExchangeRateDataObject> rates = new HashMap<>();

    public boolean exist(ExchangeRateDataKey key) {
        return rates.containsKey(key);
    }

    /**
     * A rate whose key equals an existing one replaces the earlier rate.
     */
    public void put(ExchangeRateDataObject rate) {
        rates.put(rate.getKey(), rate);
    }
}
