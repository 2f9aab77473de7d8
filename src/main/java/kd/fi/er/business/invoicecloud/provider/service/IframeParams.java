/*
 * Builds the parameter maps and IframeParam results for the embedded invoice cloud pages.
 * commonParams makes the signed base map, and each page method in the PC and mobile services adds
 * its own keys. Then get or post wraps the map: get appends every entry, URL-encoded, to the
 * address, while post leaves the address bare and sends the map as form content. Both attach a
 * message channel address built from the view's page id and a bill key.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.common.utils.MD5;

/**
 * 构造嵌入发票云页面的参数：公共参数为时间戳、应用 id、企业税号、签名、员工 id 与随机数，
 * 签名为 MD5(client_id + client_secret + 税号 + 员工 id + 时间戳)
 */
final class IframeParams {

    private IframeParams() {
    }

    static Map<String, Object> commonParams(String taxRegNum) {
        // With no request context the user id is empty, and that empty value goes into both eid
        // and the signature.
        String userId = RequestContext.get() == null ? "" : RequestContext.get().getUserId();
        String clientId = KingdeeInvoiceCloudConfig.getClientId(taxRegNum);
        String clientSecret = KingdeeInvoiceCloudConfig.getClientSecret(taxRegNum);
        // Milliseconds as text; the same string is both sent and signed, so the sent value matches
        // the signed one.
        String timestamp = String.valueOf(System.currentTimeMillis());
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("timestamp", timestamp);
        params.put("client_id", clientId);
        params.put("tin", StringUtils.defaultString(taxRegNum));
        // A null taxRegNum becomes an empty string through defaultString, both here and in tin, so
        // the signed and sent values agree.
        params.put("sign", MD5.md5crypt(clientId + clientSecret + StringUtils.defaultString(taxRegNum) + userId + timestamp));
        params.put("eid", userId);
        // 32 hex characters: the UUID's 36-character form without its four hyphens.
        params.put("random", UUID.randomUUID().toString().replace("-", ""));
        return params;
    }

    static String joinSerialNos(List<String> serialNos) {
        // A null list gives "", an empty list also gives "", and ["A","B"] gives "A,B".
        return serialNos == null ? "" : String.join(",", serialNos);
    }

    /**
     * GET 方式打开的页面：参数拼在地址上
     */
    static IframeParam get(String pageUrl, Map<String, Object> params, IFormView view, String billKey) {
        IframeParam iframeParam = new IframeParam();
        StringBuilder url = new StringBuilder(pageUrl);
        // Starts with & if pageUrl already has a query, e.g. "p?x=1" gets "&timestamp=…";
        // otherwise the first parameter starts with ?.
        char separator = pageUrl.indexOf('?') >= 0 ? '&' : '?';
        for (Map.Entry<String, Object> param : params.entrySet()) {
            // Only values are encoded, not keys. A null value gives an empty value, e.g. "orgId=".
            url.append(separator).append(param.getKey()).append('=').append(encode(param.getValue()));
            separator = '&';
        }
        iframeParam.setUrl(url.toString());
        iframeParam.setGetMethod(true);
        // The map is also kept as content, even though its entries are already in the url.
        iframeParam.setContent(params);
        iframeParam.setSocketUrl(socketUrl(view, billKey));
        return iframeParam;
    }

    /**
     * POST 表单方式打开的页面：参数放在表单里
     */
    static IframeParam post(String pageUrl, Map<String, Object> params, IFormView view, String billKey) {
        IframeParam iframeParam = new IframeParam();
        iframeParam.setUrl(pageUrl);
        iframeParam.setGetMethod(false);
        iframeParam.setContent(params);
        iframeParam.setSocketUrl(socketUrl(view, billKey));
        return iframeParam;
    }

    /**
     * 接收发票云页面消息的通道地址，按页面区分
     */
    private static String socketUrl(IFormView view, String billKey) {
        // A null view gives an empty pageId. A null billKey gives an empty bxd_key, because encode
        // maps null to "".
        String pageId = view == null ? "" : view.getPageId();
        return KingdeeInvoiceCloudConfig.socketUrl() + "?pageId=" + encode(pageId) + "&bxd_key=" + encode(billKey);
    }

    private static String encode(Object value) {
        if (value == null) {
            return "";
        }
        try {
            // Form encoding turns a space into + and & into %26, so a value cannot split the query
            // into extra parameters.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so in practice this raw-text fallback is never reached.
            return String.valueOf(value);
        }
    }
}
