package kd.fi.er.common.utils;

import java.util.Collection;

import com.alibaba.fastjson.JSON;

/**
 * Small helpers shared by the expense plug-ins.
 */
public class Er {

    private Er() {
    }

    /** The elements joined with the separator, in iteration order; empty for none. */
    public static String join(Collection<String> values, String separator) {
        // Null gives an empty string, just as an empty collection does.
        if (values == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            // A null element is appended as the text "null".
            builder.append(value);
        }
        return builder.toString();
    }

    public static String objToJson(Object map) {
        // Uses fastjson's default settings.
        return JSON.toJSONString(map);
    }
}
