package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Checks of trip standards.
 */
public class TripStandardCheckUtil {

    private TripStandardCheckUtil() {
    }

    /** True when the expense row has no trip area, so its standard cannot be found. */
    public static boolean checkTripArea(DynamicObject detailEntry) {
        // A null row or a row without the "triparea" field counts as fine. Only a present but
        // empty area is reported.
        return detailEntry != null && detailEntry.containsProperty("triparea") && detailEntry.get("triparea") == null;
    }
}
