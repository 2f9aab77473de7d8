/*
 * Gets DiDi's "data" for the regulationKey address, logged as carRegulationInvoke. It turns that
 * data into a JSON array and passes it to saveRows for er_trip_carregulation under supplier number
 * DIDI, keyed by regulation_id.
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
 * Fetches the company's car use regulations from DiDi into the car regulation list
 * (er_trip_carregulation).
 */
public class DiDiTripCarRegulationInvoke extends AbstractTripInvoke {

    @Override
    public Object execute() {
        // Copies params because DiDiServiceUtil.call writes the client id, token, company id,
        // timestamp and sign into the map it is given.
        Map<String, Object> request = new HashMap<>(params);
        Object data = DiDiServiceUtil.call("regulationKey", request, "carRegulationInvoke");
        // Data that is already a JSONArray is used as it is; any other value is serialised and
        // parsed again as an array.
        JSONArray rows = data instanceof JSONArray ? (JSONArray) data : JSON.parseArray(JSON.toJSONString(data));
        Map<String, String> fields = new LinkedHashMap<>(4);
        fields.put("name", "regulation_name");
        fields.put("status", "regulation_status");
        fields.put("description", "regulation_desc");
        return saveRows("er_trip_carregulation", Supplier.DIDI.getValue(), rows, "regulation_id", fields);
    }
}
