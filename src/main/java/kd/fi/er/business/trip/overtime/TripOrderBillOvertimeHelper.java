package kd.fi.er.business.trip.overtime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

/**
 * Finds the travel orders of a user that have waited too long for their reimbursement: orders the
 * user booked or travelled on, not yet reimbursed, whose date lies more days back than the setting
 * "order_overtime_days" of trip.properties (30 when not set).
 */
public class TripOrderBillOvertimeHelper {

    private static final int DEFAULT_OVERTIME_DAYS = 30;

    public List<DynamicObject> getOrderToRemind(long userId) {
        // The setting is read on every call, so a change takes effect at the next reminder.
        int days = TripSyncConfigUtil.getIntValue("order_overtime_days", DEFAULT_OVERTIME_DAYS);
        Calendar calendar = Calendar.getInstance();
        // The limit keeps the current time of day. With 30 days, an order dated 31 days back is
        // reminded, and one dated exactly 30 days back to the instant is not.
        calendar.add(Calendar.DATE, -days);
        Date limit = calendar.getTime();
        List<DynamicObject> orders = TripNotReimbursedOrderUtil.queryNotReimbursedOrdersByUp(userId, null, null,
                null, null, null, null);
        List<DynamicObject> overtime = new ArrayList<>(orders.size());
        for (DynamicObject order : orders) {
            Date orderDate = order.getDate("orderdate");
            // Orders without an order date are never reminded.
            if (orderDate != null && orderDate.before(limit)) {
                overtime.add(order);
            }
        }
        return overtime;
    }
}
