package kd.fi.er.business.trip.supplier.travelno1.systemexternal;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.TripSupplierClient;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * Token of the Travel No.1 interface. The token is asked for with the client id and secret of the
 * business info (platformid, appsecurity) and kept in the cache until it expires.
 */
public class TravelNoOneSync {

    private static final String CACHE_KEY = "er_trip_travelnoone_token";

    private TravelNoOneSync() {
    }

    /** The token of the cache, or a new one when none is cached; the suffix tells tokens apart. */
    public static String getCacheToken(String suffix) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        // Each suffix has its own cache entry, and a null suffix uses the bare key.
        String key = CACHE_KEY + (suffix == null ? "" : suffix);
        Object cached = cache.get(key);
        // A blank cached value counts as missing, so a new token is fetched.
        if (cached != null && StringUtils.isNotBlank(cached.toString())) {
            return cached.toString();
        }
        // The suffix changes only the cache key. The token is always asked for with the same
        // business info.
        DynamicObject bizInfo = TripCommonUtil.getBizInfo(Supplier.CHAILVYIHAO.getValue());
        if (bizInfo == null) {
            throw new KDBizException("商旅集成,未找到差旅壹号的业务信息。");
        }
        Map<String, Object> request = new HashMap<>(4);
        request.put("account", bizInfo.getString("platformid"));
        request.put("secret", bizInfo.getString("appsecurity"));
        JSONObject answer = TripSupplierClient.postJson(Supplier.CHAILVYIHAO.getValue(), "/auth/token", request);
        String token = answer.getString("token");
        if (StringUtils.isBlank(token)) {
            throw new KDBizException("商旅集成,差旅壹号获取token失败：" + answer.toJSONString());
        }
        int expires = answer.getIntValue("expiresIn");
        // The supplier's expiresIn is the cache lifetime. A missing or non-positive value falls
        // back to 7200.
        cache.put(key, token, expires > 0 ? expires : 7200);
        return token;
    }
}
