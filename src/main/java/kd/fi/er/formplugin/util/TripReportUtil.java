/*
 * Queries the trip request bills in statuses E, F or G that have a trip entry spanning today,
 * keeps one row per applier, sorts those rows by trip start and turns each into a map of display
 * fields. The query yields one row per trip entry, so the rows are reduced to one per applier in
 * memory before sorting.
 */
package kd.fi.er.formplugin.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Who is on a business trip today, read from the audited trip requests.
 */
public class TripReportUtil {

    /**
     * These aliases are the keys read with getString below; renaming one leaves that display field
     * null.
     */
    private static final String SELECT = "applier, applier.name applername, applier.useropenid useropenid, "
            + "applierpositionstr, org.name deptname, tripentry.startdate startdate, tripentry.enddate enddate, "
            + "tripentry.to.name cityname";

    /**
     * One map per traveller who has a trip covering today: picturefield, textfield_name,
     * textfield_position, dept, textfield_city, useropenid. A traveller with several such trips
     * is listed once, with the trip that started last. The list is ordered by the start of that
     * trip, latest first when latestFirst is true, else earliest first.
     */
    public List<Map<String, String>> getOrderedList(boolean latestFirst) {
        Date now = new Date();
        QFilter filter = new QFilter("billstatus", "in", new String[]{"E", "F", "G"});
        // The start is compared with the current instant but the end with midnight today, so a
        // trip whose end date is today at 00:00 still matches when queried at 15:00.
        filter.and(new QFilter("tripentry.startdate", "<=", now));
        filter.and(new QFilter("tripentry.enddate", ">=", startOfDay(now)));
        DynamicObjectCollection rows = QueryServiceHelper.query("er_tripreqbill", SELECT, new QFilter[]{filter});

        // Insertion order keeps the first-seen row per applier; a later row replaces it only with
        // a strictly later start, so on equal starts the first row stays.
        Map<Object, DynamicObject> latestTripOfUser = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            Object userId = row.get("applier");
            DynamicObject known = latestTripOfUser.get(userId);
            if (known == null || compareDate(row.getDate("startdate"), known.getDate("startdate")) > 0) {
                latestTripOfUser.put(userId, row);
            }
        }
        List<DynamicObject> trips = new ArrayList<>(latestTripOfUser.values());
        Comparator<DynamicObject> byStart = (a, b) -> compareDate(a.getDate("startdate"), b.getDate("startdate"));
        // With the null-tolerant comparison, trips with no start date come first in ascending
        // order and last when reversed.
        trips.sort(latestFirst ? byStart.reversed() : byStart);

        List<Map<String, String>> result = new ArrayList<>(trips.size());
        for (DynamicObject trip : trips) {
            Map<String, String> item = new HashMap<>();
            Long userId = ErCommonUtils.getPk(trip.get("applier"));
            // There is no picture path when the applier has no primary key.
            item.put("picturefield", userId == null ? null : ErCommonUtils.getUserImageFullPath(userId));
            item.put("textfield_name", trip.getString("applername"));
            item.put("textfield_position", trip.getString("applierpositionstr"));
            item.put("dept", trip.getString("deptname"));
            item.put("textfield_city", trip.getString("cityname"));
            item.put("useropenid", trip.getString("useropenid"));
            result.add(item);
        }
        return result;
    }

    /**
     * A null date sorts before any date, and two nulls are equal.
     */
    private static int compareDate(Date a, Date b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareTo(b);
    }

    /**
     * Midnight of the given date in the JVM's default time zone.
     */
    private static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
