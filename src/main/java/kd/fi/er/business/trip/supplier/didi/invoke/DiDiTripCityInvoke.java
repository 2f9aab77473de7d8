/*
 * Gets DiDi's "data" for the cityKey address, logged as cityInvoke. It turns that data into a JSON
 * array and passes it to saveRows for er_tripcity under supplier number DIDI, keyed by city_id,
 * with only the name field mapped.
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.fi.er.business.trip.supplier.AbstractTripInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;

/**
 * Fetches the cities DiDi serves into the trip city list (er_tripcity).
 */
public class DiDiTripCityInvoke extends AbstractTripInvoke {

    @Override
    public Object execute() {
        // Copies params because DiDiServiceUtil.call adds the common parameters and the sign to
        // the map it is given.
        Map<String, Object> request = new HashMap<>(params);
        Object data = DiDiServiceUtil.call("cityKey", request, "cityInvoke");
        // Any value that is not a JSONArray is serialised and parsed again as an array.
        JSONArray rows = data instanceof JSONArray ? (JSONArray) data : JSON.parseArray(JSON.toJSONString(data));
        Map<String, String> fields = new LinkedHashMap<>(2);
        fields.put("name", "name");
        return saveRows("er_tripcity", Supplier.DIDI.getValue(), rows, "city_id", fields);
    }
}
