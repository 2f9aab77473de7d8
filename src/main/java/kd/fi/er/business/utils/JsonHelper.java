package kd.fi.er.business.utils;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * JSON of the field mapping with travel suppliers.
 */
public class JsonHelper {

    private JsonHelper() {
    }

    /**
     * The nodes of a sample answer, as a JSON array: one node per key, with its path ("id"), its
     * name ("name") and the path of its parent ("parentId"; empty at the top). Arrays are read
     * through their first element.
     */
    public static String initJSON(String sample) {
        Object parsed = JSON.parse(sample);
        JSONArray nodes = new JSONArray();
        addNodes(nodes, parsed, "");
        return nodes.toJSONString();
    }

    private static void addNodes(JSONArray nodes, Object value, String parentPath) {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            if (!array.isEmpty()) {
                // Only the first element is read, and it keeps the parent's path, so arrays add no
                // level of their own; an empty array adds no nodes.
                addNodes(nodes, array.get(0), parentPath);
            }
            return;
        }
        if (!(value instanceof JSONObject)) {
            return;
        }
        JSONObject object = (JSONObject) value;
        for (Map.Entry<String, Object> entry : object.entrySet()) {
            // For {"a":{"b":1}} this gives "a" with parentId "" and "a.b" with parentId "a".
            String path = parentPath.isEmpty() ? entry.getKey() : parentPath + "." + entry.getKey();
            JSONObject node = new JSONObject();
            node.put("id", path);
            node.put("name", entry.getKey());
            node.put("parentId", parentPath);
            nodes.add(node);
            addNodes(nodes, entry.getValue(), path);
        }
    }

    /** The map as JSON, its dotted keys ("a.b") made into nested objects. */
    public static JSONObject newConvertMapToJson(Map<String, Object> map) {
        // Ordered, so the nested keys keep the map's iteration order.
        JSONObject root = new JSONObject(true);
        if (map == null) {
            return root;
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String[] parts = entry.getKey().split("\\.");
            JSONObject current = root;
            for (int i = 0; i < parts.length - 1; i++) {
                Object child = current.get(parts[i]);
                // A non-object at a middle key is replaced: "a"=1 then "a.b"=2 gives
                // {"a":{"b":2}}.
                if (!(child instanceof JSONObject)) {
                    child = new JSONObject(true);
                    current.put(parts[i], child);
                }
                current = (JSONObject) child;
            }
            // A later plain key replaces any nested object built under the same name before it.
            current.put(parts[parts.length - 1], entry.getValue());
        }
        return root;
    }
}
