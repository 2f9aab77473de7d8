// Replacement of the outside collaboration calendar: keeps the trips it is sent in the store and lists them.
package kd.bos.host.outside;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.CharStreams;
import com.sun.net.httpserver.HttpExchange;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * POST yzj_url with a JSON array of trips (billNo, applier, from, to, startDate, endDate): keeps each that has a bill
 * number, non-blank applier and start date as a {@value #TRIP} record (a trip of the same bill and start date is updated), and
 * answers the bill numbers of those refused and the trips the calendar keeps; GET yzj_url answers the same with none
 * refused.
 */
class CalendarService extends OutsideService {

    static final String TRIP = "yzj_trip";
    private static final String[] FIELDS = {"billNo", "applier", "from", "to", "startDate", "endDate"};

    /** The trips come as a JSON array: handed on as {"trips": [...]}. */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String sent = CharStreams.toString(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).trim();
        if (sent.startsWith("[")) {
            sent = "{\"trips\":" + sent + "}";
        }
        exchange.setStreams(new ByteArrayInputStream(sent.getBytes(StandardCharsets.UTF_8)), null);
        super.handle(exchange);
    }

    @Override
    protected Object answer(String path, Map<String, String> query, JSONObject body) {
        if (!"/".equals(path)) {
            return null;
        }
        JSONArray refused = new JSONArray();
        JSONArray sent = body.getJSONArray("trips");
        for (int i = 0; sent != null && i < sent.size(); i++) {
            JSONObject trip = sent.getJSONObject(i);
            if (trip.getString("billNo") == null || StringUtils.isBlank(trip.getString("applier")) || trip.getDate("startDate") == null) {
                refused.add(trip.getString("billNo"));
                continue;
            }
            List<DynamicObject> kept = records(TRIP, "billNo", trip.getString("billNo"), "startDate", trip.getDate("startDate"));
            DynamicObject record = kept.isEmpty() ? BusinessDataServiceHelper.newDynamicObject(TRIP) : kept.get(0);
            for (String field : FIELDS) {
                record.set(field, field.endsWith("Date") ? trip.getDate(field) : trip.getString(field));
            }
            save(Collections.singletonList(record));
        }
        JSONArray trips = new JSONArray();
        for (DynamicObject trip : records(TRIP)) {
            trips.add(json(trip));
        }
        return new JSONObject(true).fluentPut("refused", refused).fluentPut("trips", trips);
    }
}
