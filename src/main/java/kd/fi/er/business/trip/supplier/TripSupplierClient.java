/*
 * Sends HTTP requests to supplier interfaces and returns their answers as text or JSON. getUrl
 * joins a supplier's configured base address with a path. postJson serialises the parameters,
 * posts them through send and parses the answer. postJsonWithToken first gets a token from
 * getToken, which itself posts to "/auth/token" through postJson. Each call to send opens and
 * closes its own connection, and the class keeps no state between calls except its logger. An HTTP
 * status of 400 or more, or any I/O failure, reaches the caller as a KDBizException.
 */
package kd.fi.er.business.trip.supplier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

/**
 * Sends the requests of the travel integration to a supplier and reads its answers. A supplier's
 * address is the setting "trip.supplier.NUMBER.url" of trip.properties; a path is put after it.
 * Requests and answers are JSON. A supplier's functions take a token, which the supplier gives for the
 * client id and secret of its business info (platformid, appsecurity).
 */
public class TripSupplierClient {

    private static final Log logger = LogFactory.getLog(TripSupplierClient.class);

    /**
     * Connect and read timeout in milliseconds (30 seconds), set on every connection that send
     * opens.
     */
    private static final int TIMEOUT = 30000;

    private TripSupplierClient() {
    }

    /** Address of a supplier function: the supplier's address followed by the path. */
    public static String getUrl(String supplier, String path) {
        String base = TripSyncConfigUtil.getSupplierUrl(supplier);
        // A blank or missing address stops every call to that supplier before any connection is
        // made.
        if (StringUtils.isBlank(base)) {
            throw new KDBizException(String.format("商旅集成,服务商[%s]未配置地址。", supplier));
        }
        if (StringUtils.isBlank(path)) {
            return base;
        }
        return base.endsWith("/") || path.startsWith("/") ? base + path : base + "/" + path;
    }

    /** Posts the parameters as JSON to a supplier function and gives back the answer as JSON. */
    public static JSONObject postJson(String supplier, String path, Map<String, ?> params) {
        String answer = post(getUrl(supplier, path), JSON.toJSONString(params));
        // A blank answer becomes an empty JSONObject, so callers can read fields from it without a
        // null check.
        if (StringUtils.isBlank(answer)) {
            return new JSONObject();
        }
        return JSON.parseObject(answer);
    }

    /** Posts the parameters with a token of the supplier to a supplier function. */
    public static JSONObject postJsonWithToken(String supplier, String path, Map<String, ?> params) {
        // Copies the parameters so the caller's map stays unchanged; any "token" entry the caller
        // passed is overwritten.
        Map<String, Object> request = new HashMap<>(params);
        // Nothing here keeps the token, so each call makes one extra request to "/auth/token"
        // before the real one.
        request.put("token", getToken(supplier));
        return postJson(supplier, path, request);
    }

    /** A token of the supplier for the client of its business info. */
    public static String getToken(String supplier) {
        DynamicObject bizInfo = TripCommonUtil.getBizInfo(supplier);
        if (bizInfo == null) {
            throw new KDBizException(String.format("商旅集成,未找到服务商[%s]的业务信息。", supplier));
        }
        Map<String, Object> request = new HashMap<>(4);
        request.put("account", bizInfo.getString("platformid"));
        request.put("secret", bizInfo.getString("appsecurity"));
        JSONObject answer = postJson(supplier, "/auth/token", request);
        String token = answer.getString("token");
        // A missing token fails with the supplier's "message" field, which appears as "null" in
        // the text when the answer has none.
        if (StringUtils.isBlank(token)) {
            throw new KDBizException(String.format("商旅集成,服务商[%s]获取token失败：%s", supplier, answer.getString("message")));
        }
        return token;
    }

    public static String post(String url, String body) {
        return send("POST", url, body);
    }

    public static String get(String url) {
        return send("GET", url, null);
    }

    /** The address with the parameters appended as a query string. */
    public static String buildUrl(String url, Map<String, ?> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder builder = new StringBuilder(url);
        char separator = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            // A null value leaves its parameter out entirely; it is not sent as an empty value.
            if (entry.getValue() == null) {
                continue;
            }
            builder.append(separator).append(encode(entry.getKey())).append('=')
                    .append(encode(String.valueOf(entry.getValue())));
            separator = '&';
        }
        return builder.toString();
    }

    private static String encode(String value) {
        try {
            // UTF-8 is a charset every Java platform must support, so the fallback that returns
            // the value unencoded is not reached in practice.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private static String send(String method, String url, String body) {
        logger.info("商旅集成,请求地址：{}，请求参数：{}", url, body);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestProperty("Accept", "application/json");
            // Only a request with a body switches to output mode and sets the JSON content type;
            // get passes null and sends no body.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                // The output stream is closed before getResponseCode, which sends the request and
                // waits for the status.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // For a status of 400 or more the body is read from the error stream, which can be
            // null; read turns null into "".
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String answer = read(in);
            logger.info("商旅集成,返回状态：{}，返回信息：{}", status, answer);
            // The error is logged first, so the supplier's error text appears both in the log and
            // in the exception message.
            if (status >= 400) {
                throw new KDBizException(String.format("商旅集成,服务商接口请求失败：%s %s", status, answer));
            }
            return answer;
        } catch (IOException e) {
            throw new KDBizException(String.format("商旅集成,服务商接口请求失败：%s", e.getMessage()));
        } finally {
            // disconnect runs on success and on failure alike, once a connection has been opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The loop stops when read returns -1 at the end of the stream. The bytes are decoded
            // as UTF-8 only after all of them are read, so a character split between two buffers
            // stays whole.
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
