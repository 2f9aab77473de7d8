/*
 * Stores objects in a form's page cache as JSON text and removes entries from the distributed
 * cache under a "type:key" name.
 */
package kd.fi.er.business.invoicecloud.cache.model;

import com.alibaba.fastjson.JSON;

import org.apache.commons.lang3.StringUtils;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.form.IPageCache;

/**
 * 缓存工具：页面缓存中以 json 存放对象；分布式缓存的键为 "类别:键"
 */
public class ErCacheUtils {

    private ErCacheUtils() {
    }

    public static void putValueToPageCache(IPageCache pageCache, String key, Object value) {
        // A null value removes the key instead of storing anything; strings go in unchanged, so
        // they are not wrapped in JSON quotes.
        if (value == null) {
            pageCache.remove(key);
        } else {
            pageCache.put(key, value instanceof String ? (String) value : JSON.toJSONString(value));
        }
    }

    public static Object getValueFromPageCache(IPageCache pageCache, String key, Class<?> type) {
        String value = pageCache.get(key);
        // Null or empty cache text reads as null; String is returned raw, and other types are
        // parsed from JSON.
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        if (type == String.class) {
            return value;
        }
        return JSON.parseObject(value, type);
    }

    public static void removeInPage(IPageCache pageCache, String key) {
        pageCache.remove(key);
    }

    /**
     * 清除分布式缓存中某类别下的值
     */
    public static void remove(String type, String key) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        // E.g. type cfg and key 100 remove the entry cfg:100.
        cache.remove(type + ":" + key);
    }
}
