// Stand-in for the host platform.
package kd.bos.entity.datamodel;

import java.util.LinkedHashMap;
import java.util.Map;

/** What a mobile page shares to a chat: title, description, link and picture. */
public class YzjShareDataModel {
    private final Map<String, String> values = new LinkedHashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }

    public Map<String, String> getValues() {
        return values;
    }
}
