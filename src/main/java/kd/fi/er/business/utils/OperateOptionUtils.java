package kd.fi.er.business.utils;


import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IPageCache;

/**
 * Keeps the options of an operation in the page cache, so that the operation can be run again
 * with them after the user has answered a prompt.
 */
public class OperateOptionUtils {

    private static final String CACHE_PREFIX = "er_operateoption_";

    private OperateOptionUtils() {
    }

    /**
     * A null option removes the kept entry, so a later get returns new options; otherwise the
     * option's variables are stored as JSON under the prefixed key.
     */
    public static void setCurrentOpration(IPageCache pageCache, OperateOption option, String key) {
        if (option == null) {
            pageCache.remove(CACHE_PREFIX + key);
            return;
        }
        Object variables = option.getVariables();
        pageCache.put(CACHE_PREFIX + key, JSON.toJSONString(variables));
    }

    /** The options kept under the key (new options when none are kept). */
    public static OperateOption getCurrentOpration(IPageCache pageCache, String key) {
        OperateOption option = OperateOption.create();
        String json = pageCache.get(CACHE_PREFIX + key);
        if (json == null || json.isEmpty()) {
            return option;
        }
        JSONObject variables = JSON.parseObject(json);
        // Values are read back with getString, so every variable comes back as text, whatever type
        // it was stored with.
        for (String name : variables.keySet()) {
            option.setVariableValue(name, variables.getString(name));
        }
        return option;
    }
}
