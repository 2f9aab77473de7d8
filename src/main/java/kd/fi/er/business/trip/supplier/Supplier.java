package kd.fi.er.business.trip.supplier;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The travel suppliers the application works with. The value is the supplier's number in the
 * business info (er_biz_info) and in the orders and bills that come from it.
 */
public enum Supplier {
    /** 携程 */
    XIECHENG("XIECHENG", "corp"),
    /** 差旅壹号 */
    CHAILVYIHAO("CHAILVYIHAO", "travelnoone"),
    /** 滴滴 */
    DIDI("DIDI", "didi"),
    /** 美团 */
    MEITUAN("MEITUAN", "meituan"),
    /** 高德 */
    GAODE("GAODE", "gaode"),
    /** 同程 */
    TONGCHENG("TONGCHENG", "dtg"),
    /** 阿里商旅 */
    ALI("ALI", "ali"),
    /** 企程 */
    QICHENG("QICHENG", "qicheng"),
    /** 美亚 */
    MEIYA("MEIYA", "meiya"),
    /** 中兴 */
    ZHONGXING("ZHONGXING", "bee");

    private final String value;
    private final String controlKey;

    Supplier(String value, String controlKey) {
        this.value = value;
        this.controlKey = controlKey;
    }

    public String getValue() {
        return value;
    }

    /** Prefix of the page controls that belong to this supplier, e.g. "corp" for "corp_home". */
    public String getControlKey() {
        return controlKey;
    }

    /** The supplier whose controls start with the given key's prefix, or null. */
    public static Supplier getByControlKey(String key) {
        // A null key gives null rather than a NullPointerException.
        if (key == null) {
            return null;
        }
        for (Supplier supplier : values()) {
            // The prefix must be followed by "_" or be the whole key, so "corpx_home" does not
            // match "corp". The first supplier in declaration order wins.
            if (key.startsWith(supplier.controlKey + "_") || key.equals(supplier.controlKey)) {
                return supplier;
            }
        }
        return null;
    }

    /** Control key prefix to supplier number, for every supplier. */
    public static Map<String, String> getSupplierKeyMap() {
        // The linked map keeps declaration order. The result is read-only, so callers cannot
        // change it.
        Map<String, String> map = new LinkedHashMap<>(values().length);
        for (Supplier supplier : values()) {
            map.put(supplier.controlKey, supplier.value);
        }
        return Collections.unmodifiableMap(map);
    }
}
