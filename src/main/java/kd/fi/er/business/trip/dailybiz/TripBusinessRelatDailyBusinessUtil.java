package kd.fi.er.business.trip.dailybiz;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * What the daily business takes from the travel orders: who travelled, and the trip expense items
 * that orders are booked to.
 */
public class TripBusinessRelatDailyBusinessUtil {

    private TripBusinessRelatDailyBusinessUtil() {
    }

    /**
     * The traveller of an order: the traveller of a plane, hotel or meal order, the passenger of a
     * train or car order, else the person who booked it; null when the order names nobody.
     */
    public static Long getOrderTravelerId(DynamicObject order) {
        // Fields are tried in this order and the first non-zero id wins, so the booker is used
        // only as a fallback.
        for (String field : new String[]{"sourcetravelerid", "passeger", "sourcebookedid"}) {
            if (order.containsProperty(field)) {
                Long id = toId(order.get(field));
                // An id of 0 counts as no person, and the next field is tried.
                if (id != null && id != 0L) {
                    return id;
                }
            }
        }
        return null;
    }

    /**
     * Accepts a referenced object (its key), a number, or numeric text; anything else, including
     * empty or unparseable text, gives null. A fraction is cut off: 12.9 gives 12.
     */
    static Long toId(Object value) {
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : Long.valueOf(pk.toString());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).isEmpty()) {
            try {
                return Long.valueOf((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * The enabled trip expense items the company may use that take orders (their operation types
     * are set).
     */
    public static DynamicObject[] getExpenseitemByOrder(Long companyId) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("enable", "=", true));
        // The query drops null types, and the loop below also drops types that are blank.
        filters.add(new QFilter("operationtype", "is not null", null));
        // Without a company, items of every organization are loaded with no use-range filter.
        if (companyId != null && companyId != 0L) {
            QFilter useFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", companyId);
            // When no use-range filter comes back, the company does not narrow the items.
            if (useFilter != null) {
                filters.add(useFilter);
            }
        }
        DynamicObject[] items = BusinessDataServiceHelper.load("er_tripexpenseitem",
                "id,number,name,attribute,operationtype,taxrate,expenseitemicon",
                filters.toArray(new QFilter[filters.size()]));
        List<DynamicObject> withTypes = new ArrayList<>(items.length);
        for (DynamicObject item : items) {
            String operationType = item.getString("operationtype");
            if (operationType != null && !operationType.trim().isEmpty()) {
                withTypes.add(item);
            }
        }
        return withTypes.toArray(new DynamicObject[withTypes.size()]);
    }
}
