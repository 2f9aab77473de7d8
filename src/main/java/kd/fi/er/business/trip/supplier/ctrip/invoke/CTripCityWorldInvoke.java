/*
 * Calls Ctrip's international city function through CTripServiceUtil.call, which adds the ticket.
 * It then passes the "CityList" array to saveRows for er_tripcity under supplier number XIECHENG,
 * keyed by CityID.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.business.trip.supplier.AbstractTripInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CTripServiceUtil;

/**
 * Fetches the 国外城市 of Ctrip into the trip city list (er_tripcity).
 */
public class CTripCityWorldInvoke extends AbstractTripInvoke {

    @Override
    public Object execute() {
        JSONObject answer = CTripServiceUtil.call("/city/getInternationalCities", params);
        // Null when the answer has no "CityList" key.
        JSONArray rows = answer.getJSONArray("CityList");
        // Pairs the names name, country and province with Ctrip's CityName, CountryName and
        // ProvinceName, in insertion order.
        Map<String, String> fields = new LinkedHashMap<>(4);
        fields.put("name", "CityName");
        fields.put("country", "CountryName");
        fields.put("province", "ProvinceName");
        return saveRows("er_tripcity", Supplier.XIECHENG.getValue(), rows, "CityID", fields);
    }
}
