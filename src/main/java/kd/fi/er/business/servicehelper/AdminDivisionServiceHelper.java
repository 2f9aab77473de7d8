package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Administrative divisions (bd_admindivision): the cities of trips.
 */
public class AdminDivisionServiceHelper {

    /**
     * The enabled divisions of a city name; the name may be written without its "市" ending.
     */
    public static List<DynamicObject> getCityByName(String cityName) {
        List<DynamicObject> cities = new ArrayList<>();
        // Blank input gives an empty list without a query; the result is never null.
        if (StringUtils.isBlank(cityName)) {
            return cities;
        }
        String name = cityName.trim();
        List<String> names = new ArrayList<>();
        names.add(name);
        // Both spellings are searched: a name ending in "市" also looks up the name without it, and
        // any other name also looks up the name with it added.
        if (name.endsWith("市")) {
            names.add(name.substring(0, name.length() - 1));
        } else {
            names.add(name + "市");
        }
        cities.addAll(QueryServiceHelper.query("bd_admindivision", "id,name",
            new QFilter[]{new QFilter("name", "in", names), new QFilter("enable", "=", "1")}));
        return cities;
    }
}
