package kd.fi.er.business.trip.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Keeps the trip cities (er_tripcity) joined to the administrative divisions (bd_admindivision)
 * of the same name, so that the cities the suppliers give can be used as places of a trip.
 */
public class TripCityUtil {

    private TripCityUtil() {
    }

    /** Sets the administrative division of every trip city that has none, by the city's name. */
    public static void updateAdmindivisionIDList() {
        DynamicObjectCollection divisions = QueryServiceHelper.query("bd_admindivision", "id,name", new QFilter[0]);
        Map<String, Object> divisionByName = new HashMap<>(divisions.size());
        for (DynamicObject division : divisions) {
            // When several divisions share a name, the one the query returns first is kept for
            // that name.
            divisionByName.putIfAbsent(division.getString("name"), division.get("id"));
        }
        DynamicObject[] cities = BusinessDataServiceHelper.load("er_tripcity", "id,name,admindivision",
                new QFilter[]{new QFilter("admindivision", "is null", null)});
        int count = 0;
        for (DynamicObject city : cities) {
            // Names must match exactly. A city whose name has no division keeps a null division
            // and is looked for again on the next run.
            Object divisionId = divisionByName.get(city.getString("name"));
            if (divisionId != null) {
                // Each matched city loads its division separately, which is one load per city.
                city.set("admindivision", BusinessDataServiceHelper.loadSingle(divisionId, "bd_admindivision"));
                count++;
            }
        }
        // All the loaded cities are saved together, unmatched ones unchanged, but only when at
        // least one got a division.
        if (count > 0) {
            SaveServiceHelper.save(cities);
        }
    }
}
