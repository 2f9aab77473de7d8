package kd.fi.er.business.trip.supplier.didi.systemexternal;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.TripSupplierClient;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.ExternalConstants;

/**
 * Request building of the DiDi enterprise interface. Every request carries the client id, the
 * access token, the company id and a timestamp, and is signed with the sign key: the MD5 of the
 * parameters sorted by name and joined as name=value pairs with "&amp;", followed by the sign key.
 * The client id, client secret, sign key and company id come from the DiDi business info
 * (platformid, appsecurity, reservedfield3, tenantid).
 */
public class DiDiServiceUtil {

    private DiDiServiceUtil() {
    }

    public static DynamicObject getDiDiBizInfo() {
        DynamicObject bizInfo = TripCommonUtil.getBizInfo(Supplier.DIDI.getValue());
        if (bizInfo == null) {
            throw new KDBizException("商旅集成,未找到滴滴的业务信息。");
        }
        return bizInfo;
    }

    /** Adds the common parameters and the sign to the request parameters. */
    public static void buildRequestParams(Map<String, Object> params, TripSyncLogParam logParam) {
        DynamicObject bizInfo = getDiDiBizInfo();
        params.put("client_id", bizInfo.getString("platformid"));
        // A new access token is asked for on every request, which adds a call to the auth address
        // each time.
        params.put("access_token", getAccessToken(bizInfo, logParam));
        params.put("company_id", bizInfo.getString("tenantid"));
        // Seconds, not milliseconds.
        params.put("timestamp", System.currentTimeMillis() / 1000);
        // Removed first so an earlier sign is not left in the map; sign() skips it anyway.
        params.remove("sign");
        // Must come last, because the sign covers every other parameter and one added after it
        // would not match.
        params.put("sign", sign(params, bizInfo.getString("reservedfield3")));
        if (logParam != null) {
            logParam.setRequestparam(JSON.toJSONString(params));
        }
    }

    /** Asks DiDi for an access token with the client id and secret. */
    public static String getAccessToken(DynamicObject bizInfo, TripSyncLogParam logParam) {
        Map<String, Object> authParams = new HashMap<>(8);
        authParams.put("client_id", bizInfo.getString("platformid"));
        authParams.put("client_secret", bizInfo.getString("appsecurity"));
        authParams.put("grant_type", "client_credentials");
        authParams.put("timestamp", System.currentTimeMillis() / 1000);
        // The auth request is signed the same way as the other requests.
        authParams.put("sign", sign(authParams, bizInfo.getString("reservedfield3")));
        String answer = TripSupplierClient.post((String) ExternalConstants.DIDIURLMAP.get("authKey"),
                JSON.toJSONString(authParams));
        JSONObject json = JSON.parseObject(answer);
        String token = json == null ? null : json.getString("access_token");
        // An empty answer, or one without access_token, fails. The log entry keeps the raw answer.
        if (token == null) {
            if (logParam != null) {
                logParam.setSuccess(false);
                logParam.setResponseparam(answer);
            }
            throw new KDBizException("商旅集成,滴滴获取授权失败：" + answer);
        }
        return token;
    }

    public static String sign(Map<String, Object> params, String signKey) {
        StringBuilder builder = new StringBuilder();
        // The TreeMap sorts by name, so the sign does not depend on the order of the given map.
        for (Map.Entry<String, Object> entry : new TreeMap<>(params).entrySet()) {
            // Null values are left out here just as buildUrl leaves them out, so the signed and
            // the sent parameters agree.
            if (entry.getValue() == null || "sign".equals(entry.getKey())) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('&');
            }
            // For example, {b=2, a=1} with key k gives the MD5 of "a=1&b=2k".
            builder.append(entry.getKey()).append('=').append(entry.getValue());
        }
        // The key is appended with no separator, and a null key adds nothing.
        builder.append(signKey == null ? "" : signKey);
        return md5(builder.toString());
    }

    static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Lower-case hex, two digits per byte, 32 characters in all.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must supply MD5, so this does not happen in practice.
            throw new IllegalStateException(e);
        }
    }

    /** Calls a DiDi function with the common parameters and gives back its "data". */
    public static Object call(String urlKey, Map<String, Object> params, String invokeName) {
        // The log entry collects the request, the address and the answer as the call goes on.
        TripSyncLogParam logParam = new TripSyncLogParam(null, Supplier.DIDI.getValue(), invokeName);
        buildRequestParams(params, logParam);
        String url = (String) ExternalConstants.DIDIURLMAP.get(urlKey);
        logParam.setRequesturl(url);
        // Sent as a GET with every parameter in the query string. Encoding comes after signing, so
        // the sign is over the plain values.
        String answer = TripSupplierClient.get(TripSupplierClient.buildUrl(url, params));
        logParam.setResponseparam(answer);
        JSONObject json = JSON.parseObject(answer);
        // A missing errno reads as 0 and counts as success.
        if (json == null || json.getIntValue("errno") != 0) {
            throw new KDBizException("商旅集成,滴滴接口请求失败：" + answer);
        }
        return json.get("data");
    }
}
