package kd.fi.er.business.mytrip;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The plane orders the current user travels on: not used yet while the ticket is unused, closed
 * otherwise.
 */
public class PlaneBillStrategy implements IOrderBillStrategy {

    private static final String ENTITY = "er_planebill";
    private static final String UNUSED = "UNUSED";

    @Override
    public int count(String tabKey) {
        // Loads the full rows only to count them, with the same filter as getData.
        return load(tabKey).length;
    }

    @Override
    public List<Map> getData(String tabKey) {
        DynamicObject[] orders = load(tabKey);
        List<Map> data = new ArrayList<>(orders.length);
        for (DynamicObject order : orders) {
            Map<String, Object> row = new HashMap<>(8);
            // The title is "from city - to city"; a missing city name shows as "null" in the text.
            row.put("title", order.getString("fromcityname") + " - " + order.getString("tocityname"));
            row.put("amount", order.getBigDecimal("totalamount"));
            row.put("info", order.getString("airlinename") + " " + order.getString("flightno"));
            row.put("address", order.getString("takeoffportname"));
            row.put("billId", order.getPkValue());
            row.put("billType", ENTITY);
            row.put("orderStatus", order.getString("ticketstatus"));
            Date date = order.getDate("takeofftime");
            // orderDate falls back from take-off time to order date, then to the epoch, so it is
            // never null.
            row.put("orderDate", date == null ? order.getDate("orderdate") == null ? new Date(0L) : order.getDate("orderdate") : date);
            data.add(row);
        }
        return data;
    }

    private DynamicObject[] load(String tabKey) {
        long userId = RequestContext.get().getCurrUserId();
        // A ticket is "not used" only while its status is exactly UNUSED. Any other status, or any
        // tab key other than TAB_UNUSED, belongs to the closed tab.
        QFilter status = TAB_UNUSED.equals(tabKey) ? new QFilter("ticketstatus", "=", UNUSED)
                : new QFilter("ticketstatus", "!=", UNUSED);
        return BusinessDataServiceHelper.load(ENTITY,
                "id,ordernum,fromcityname,tocityname,airlinename,flightno,takeoffportname,takeofftime,orderdate,"
                    + "totalamount,ticketstatus",
                new QFilter[]{new QFilter("sourcetravelerid", "=", userId), status});
    }
}
