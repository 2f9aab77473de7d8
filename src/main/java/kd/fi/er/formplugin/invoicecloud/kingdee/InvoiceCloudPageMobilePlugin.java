/*
 * Mobile form plugin that shows an external invoice page inside an iframe in the "htmlap" Html
 * control. On new data it reads the "url" custom parameter passed by the parent page. When that
 * parameter is present, the URL is HTML-escaped into the iframe's src attribute. Otherwise an
 * error notification is shown and the control is left unchanged.
 */
package kd.fi.er.formplugin.invoicecloud.kingdee;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 移动端 app 打开发票容器页面
 */
public class InvoiceCloudPageMobilePlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(InvoiceCloudPageMobilePlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取父页面传递过来的参数.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 父页面必须传递URL参数. 否则给出提示，无法展示新页面
        String url = null;
        // The URL is null when the key is absent or mapped to null; both cases lead to the error
        // branch.
        if((url = (String) customParams.get("url")) != null) {
            logger.info("【发票云】其他外部发票云服务 移动端打开发票界面:" + customParams);
            // 展示Url
            Html htmlap = this.getControl("htmlap");
            String htmlContent = "<iframe id='invoicepageframe' style='width:100%;border:0px;' src='"
                    + escapeHtmlAttribute(url)
                    + "' ></iframe>";
            htmlap.setConent(htmlContent);
        }else {
            this.getView().showErrorNotification(ResManager.loadKDString("父页面未传递URL参数， 无法展示新页面。", "InvoiceCloudPageMobilePlugin_0", "fi-er-formplugin", new Object[0]));
        }
    }

    /**
     * "&" is replaced first so the entities added by later steps are not escaped again, e.g.
     * a?x=1&y='2' becomes a?x=1&amp;y=&#39;2&#39;, and a null value yields the text "null".
     */
    private static String escapeHtmlAttribute(Object value) {
        return String.valueOf(value)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
