package kd.fi.er.business.trip.v2.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.supplier.TripSupplierClient;

/**
 * The handler of the field mappings (er_trip_fieldmapping, classforname
 * "kd.fi.er.business.trip.v2.server.TripFieldMappingHandler#execute"). A mapping names a supplier,
 * an entity (its function), a port type and rows that pair a field of the entity
 * (mapsourcefield) with a key of the supplier's data (maptargetfield).
 * <ul>
 * <li>push: the entity's records that match the parameters (a parameter that the mapping pairs, or
 * a dotted path, filters it; "modifytime" keeps records changed since then) are turned into the
 * supplier's data and posted to the supplier's address under the mapping's number;</li>
 * <li>pull: the parameters are posted to the supplier's address under the mapping's number (one
 * named like a field of the mapping under the supplier's key of that field), and the rows of the
 * answer's "data" are turned into the entity's fields.</li>
 * </ul>
 * The result is a list of one map: "success", "data" (the pulled rows, or the supplier's answer)
 * and "message".
 */
public class TripFieldMappingHandler {

    public static final String PUSH = "push";

    /**
     * params must hold the mapping under "fieldmap". The result always has exactly one element.
     */
    public List<Map<String, Object>> execute(Map<String, Object> params) {
        DynamicObject fieldmap = (DynamicObject) params.get("fieldmap");
        String server = fieldmap.getDynamicObject("server").getString("number");
        // The supplier path is "/" plus the mapping number, e.g. "DTG_SyncUser_ByOrg" posts to
        // "/DTG_SyncUser_ByOrg".
        String path = "/" + fieldmap.getString("number");
        Map<String, String> mapping = new LinkedHashMap<>();
        for (DynamicObject row : fieldmap.getDynamicObjectCollection("fieldmapentry")) {
            String source = row.getString("mapsourcefield");
            String target = row.getString("maptargetfield");
            // Rows with a blank side are skipped. A source field listed twice keeps its first
            // position but takes the later target.
            if (StringUtils.isNotBlank(source) && StringUtils.isNotBlank(target)) {
                mapping.put(source, target);
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        if (PUSH.equals(fieldmap.getString("porttype"))) {
            DynamicObject function = fieldmap.getDynamicObject("function");
            List<Map<String, Object>> data = pushData(function.getString("id"), mapping, params);
            Map<String, Object> request = new HashMap<>(4);
            request.put("data", data);
            request.put("params", plainParams(params));
            JSONObject answer = TripSupplierClient.postJsonWithToken(server, path, request);
            // An answer with no "success" key counts as success; only an explicit false fails.
            result.put("success", !answer.containsKey("success") || answer.getBooleanValue("success"));
            result.put("data", answer);
            result.put("message", answer.getString("message"));
        } else {
            Map<String, Object> request = new HashMap<>();
            for (Map.Entry<String, Object> param : plainParams(params).entrySet()) {
                // A parameter named like a mapped entity field is sent under the supplier's key.
                // All other parameters keep their own names.
                request.put(mapping.getOrDefault(param.getKey(), param.getKey()), param.getValue());
            }
            JSONObject answer = TripSupplierClient.postJsonWithToken(server, path, request);
            JSONArray rows = answer.getJSONArray("data");
            // An answer without "data" gives an empty list, and "success" still comes from the
            // answer.
            List<Map<String, Object>> data = new ArrayList<>(rows == null ? 0 : rows.size());
            if (rows != null) {
                for (int i = 0; i < rows.size(); i++) {
                    data.add(pullRow(rows.getJSONObject(i), mapping));
                }
            }
            result.put("success", !answer.containsKey("success") || answer.getBooleanValue("success"));
            result.put("data", data);
            result.put("message", answer.getString("message"));
        }
        return Collections.singletonList(result);
    }

    private static List<Map<String, Object>> pushData(String entity, Map<String, String> mapping, Map<String, Object> params) {
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            String key = param.getKey();
            Object value = param.getValue();
            // A "modifytime" that is not a Date falls through to the equality rule below.
            if ("modifytime".equals(key) && value instanceof Date) {
                filters.add(new QFilter("modifytime", ">=", value));
            } else if (mapping.containsKey(key) || key.contains(".")) {
                filters.add(new QFilter(key, "=", value));
            }
        }
        // Only the mapping's source fields are selected.
        DynamicObjectCollection records = QueryServiceHelper.query(entity, String.join(",", mapping.keySet()),
                filters.toArray(new QFilter[filters.size()]));
        List<Map<String, Object>> data = new ArrayList<>(records.size());
        for (DynamicObject record : records) {
            Map<String, Object> row = new LinkedHashMap<>(mapping.size());
            for (Map.Entry<String, String> field : mapping.entrySet()) {
                // Each row is keyed by the supplier's names, in mapping order.
                row.put(field.getValue(), record.get(field.getKey()));
            }
            data.add(row);
        }
        return data;
    }

    private static Map<String, Object> pullRow(JSONObject supplierRow, Map<String, String> mapping) {
        // Unmapped supplier keys stay under their own names. Mapped keys are renamed and moved to
        // the end, e.g. {"userName":"A","x":1} with name→userName becomes {"x":1,"name":"A"}. The
        // check runs against the supplier row, so a target shared by two fields fills both.
        Map<String, Object> row = new LinkedHashMap<>(supplierRow);
        for (Map.Entry<String, String> field : mapping.entrySet()) {
            if (supplierRow.containsKey(field.getValue())) {
                row.remove(field.getValue());
                row.put(field.getKey(), supplierRow.get(field.getValue()));
            }
        }
        return row;
    }

    /** The parameters that can be sent: no mapping, no views or models. */
    private static Map<String, Object> plainParams(Map<String, Object> params) {
        // Values of other types, such as DynamicObjects, are dropped. "fieldmap" is removed even
        // when it is a Map. The JSON round trip returns the values as fastjson writes them.
        Map<String, Object> plain = new HashMap<>(params.size());
        for (Map.Entry<String, Object> param : params.entrySet()) {
            Object value = param.getValue();
            if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                    || value instanceof Date || value instanceof java.util.Collection || value instanceof Map) {
                plain.put(param.getKey(), value);
            }
        }
        plain.remove("fieldmap");
        return JSON.parseObject(JSON.toJSONString(plain));
    }
}
