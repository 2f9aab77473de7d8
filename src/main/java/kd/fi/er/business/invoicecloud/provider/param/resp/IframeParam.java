/*
 * Result type of the iframe builders: the page address, the message channel address, whether the
 * page opens by GET, and the parameter map.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 嵌入发票云页面的参数：地址、消息通道地址、打开方式（GET 或 POST 表单）与 POST 的参数
 */
public class IframeParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String url;
    private String socketUrl;
    /**
     * Defaults to GET; the POST builder sets it to false, meaning the page opens with content sent
     * as form fields.
     */
    private boolean getMethod = true;
    /**
     * A LinkedHashMap keeps insertion order. The GET builder replaces it with the same map whose
     * entries it also encoded into the url.
     */
    private Map<String,Object> content = new LinkedHashMap<>();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSocketUrl() {
        return socketUrl;
    }

    public void setSocketUrl(String socketUrl) {
        this.socketUrl = socketUrl;
    }

    public boolean isGetMethod() {
        return getMethod;
    }

    public void setGetMethod(boolean getMethod) {
        this.getMethod = getMethod;
    }

    public Map<String,Object> getContent() {
        return content;
    }

    public void setContent(Map<String,Object> content) {
        this.content = content;
    }
}
