/*
 * Sends signed JSON POST requests to the invoice cloud and turns its replies into text or a
 * checked JSON object. postForText builds the URL from configuration and adds client id, timestamp
 * and an MD5 signature to a copy of the body. It returns the raw reply, or throws KDBizException
 * on an HTTP or I/O failure. post adds parse and the errcode check on top of it, so callers of
 * post get only successful replies.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.common.utils.MD5;

/**
 * 调用发票云服务：请求体为 json，带上应用 id、时间戳与签名；
 * 应答为 json，errcode 为 "0000" 表示成功，data 为返回的数据，description 为失败原因
 */
public class InvoiceCloudClient {

    private static final Log log = LogFactory.getLog(InvoiceCloudClient.class);

    public static final String SUCCESS = "0000";

    private InvoiceCloudClient() {
    }

    /**
     * 发送请求，返回应答原文
     */
    public static String postForText(String pathKey, String clientId, String clientSecret, JSONObject body) {
        String url = KingdeeInvoiceCloudConfig.apiUrl(pathKey);
        // An ordered JSONObject keeps the caller's keys first; the body is copied into it, so the
        // caller's object is left unchanged.
        JSONObject request = new JSONObject(true);
        request.putAll(body);
        String timestamp = String.valueOf(System.currentTimeMillis());
        // These puts run after putAll, so any client_id, timestamp or sign key already in the body
        // is overwritten.
        request.put("client_id", StringUtils.defaultString(clientId));
        request.put("timestamp", timestamp);
        // The signature is the MD5 of id, secret and timestamp joined with no separator, with a
        // null id or secret counted as empty; e.g. id "a", secret "b" and timestamp "123" sign
        // MD5("ab123").
        request.put("sign", MD5.md5crypt(StringUtils.defaultString(clientId) + StringUtils.defaultString(clientSecret) + timestamp));
        String requestText = request.toJSONString();
        log.info("【发票云】请求：" + url);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The same configured timeout, in milliseconds, bounds both connecting and reading.
            connection.setConnectTimeout(KingdeeInvoiceCloudConfig.timeout());
            connection.setReadTimeout(KingdeeInvoiceCloudConfig.timeout());
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(requestText.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // A status of 400 or above carries its body on the error stream, which may be null,
            // hence the empty-text fallback.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String responseText = in == null ? "" : read(in);
            // The error body is read first so its text ends up in the message; this KDBizException
            // is not an IOException, so it passes the catch below.
            if (status >= 400) {
                throw new KDBizException(String.format("发票云服务返回状态 %s：%s", status, responseText));
            }
            return responseText;
        } catch (IOException e) {
            log.error("【发票云】请求失败：" + url, e);
            throw new KDBizException(String.format("发票云服务调用失败：%s", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 发送请求并检查应答，返回应答 json
     */
    public static JSONObject post(String pathKey, String clientId, String clientSecret, JSONObject body) {
        String responseText = postForText(pathKey, clientId, clientSecret, body);
        JSONObject response = parse(responseText);
        String errcode = response.getString("errcode");
        // Any errcode other than "0000", including a missing one, is a failure; the message shows
        // the description, or the errcode when the description is blank.
        if (!SUCCESS.equals(errcode)) {
            throw new KDBizException(String.format("发票云服务处理失败：%s", StringUtils.defaultIfBlank(
                    response.getString("description"), errcode)));
        }
        return response;
    }

    /**
     * Rejects blank text and any JSON that is not an object, such as an array or a bare string,
     * with KDBizException; malformed text makes JSON.parse itself throw.
     */
    static JSONObject parse(String responseText) {
        if (StringUtils.isBlank(responseText)) {
            throw new KDBizException("发票云服务没有返回数据");
        }
        Object parsed = JSON.parse(responseText);
        if (!(parsed instanceof JSONObject)) {
            throw new KDBizException("发票云服务返回的数据结构有误");
        }
        return (JSONObject) parsed;
    }

    private static String read(InputStream in) throws IOException {
        // Try-with-resources closes the stream it was handed; bytes are gathered in 4096-byte
        // chunks and decoded as UTF-8 only at the end, so multi-byte characters split across
        // chunks stay intact.
        try (InputStream input = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] bytes = new byte[4096];
            int n;
            while ((n = input.read(bytes)) != -1) {
                buffer.write(bytes, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
