package kd.fi.er.business.mytrip;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The hotel orders of the current user: not used yet until the check-out day has passed, closed
 * afterwards.
 */
public class HotelBillStrategy implements IOrderBillStrategy {

    private static final String ENTITY = "er_hotelbill";

    @Override
    public int count(String tabKey) {
        // Loads the full rows only to count them; the filter is the same as in getData, so count
        // and list agree.
        return load(tabKey).length;
    }

    @Override
    public List<Map> getData(String tabKey) {
        DynamicObject[] orders = load(tabKey);
        List<Map> data = new ArrayList<>(orders.length);
        for (DynamicObject order : orders) {
            Map<String, Object> row = new HashMap<>(8);
            row.put("title", order.getString("hotelname"));
            row.put("amount", order.getBigDecimal("totalamount"));
            row.put("info", order.getString("cityname"));
            row.put("address", order.getString("address"));
            row.put("billId", order.getPkValue());
            row.put("billType", ENTITY);
            row.put("orderStatus", order.getString("orderstatus"));
            Date date = order.getDate("checkindate");
            // orderDate falls back from check-in date to order date, then to the epoch, so it is
            // never null as the interface promises.
            row.put("orderDate", date == null ? order.getDate("orderdate") == null ? new Date(0L) : order.getDate("orderdate") : date);
            data.add(row);
        }
        return data;
    }

    /**
     * Only orders where the current user is the traveller.
     */
    private DynamicObject[] load(String tabKey) {
        long userId = RequestContext.get().getCurrUserId();
        Calendar today = Calendar.getInstance();
        // Today is cut to midnight. A stay whose check-out date is today is still "not used", and
        // it moves to the closed tab from tomorrow on.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Any tab key other than TAB_UNUSED, unknown ones included, selects the closed orders.
        QFilter status = TAB_UNUSED.equals(tabKey) ? new QFilter("checkoutdate", ">=", today.getTime())
                : new QFilter("checkoutdate", "<", today.getTime());
        return BusinessDataServiceHelper.load(ENTITY,
                "id,ordernum,hotelname,cityname,address,checkindate,checkoutdate,orderdate,totalamount,orderstatus",
                new QFilter[]{new QFilter("sourcetravelerid", "=", userId), status});
    }
}
