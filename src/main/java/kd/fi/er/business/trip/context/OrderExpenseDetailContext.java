package kd.fi.er.business.trip.context;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.fi.er.business.trip.context.data.ExchangeRates;
import kd.fi.er.business.trip.context.data.TripItems;

/**
 * What turning a request's orders into expense rows looks up once: the exchange rates, the trip
 * expense items for orders, and the trip area filters of the organizations.
 */
public class OrderExpenseDetailContext {

    /**
     * Created here and never replaced, so callers can add rates to it without a null check.
     */
    private ExchangeRates exchangeRates = new ExchangeRates();
    /**
     * Null until setTripItems is called; findTripItem checks for null before using it.
     */
    private TripItems tripItems;
    /**
     * Starts empty; the setter replaces the whole map with the caller's own map, not a copy.
     */
    private Map<Long, QFilter> tripAreaOrgCtrlFilterMap = new HashMap<>();

    public ExchangeRates getExchangeRates() {
        return exchangeRates;
    }

    public TripItems getTripItems() {
        return tripItems;
    }

    public void setTripItems(TripItems tripItems) {
        this.tripItems = tripItems;
    }

    public void setTripAreaOrgCtrlFilterMap(Map<Long, QFilter> tripAreaOrgCtrlFilterMap) {
        this.tripAreaOrgCtrlFilterMap = tripAreaOrgCtrlFilterMap;
    }
}
