/*
 * Serves as the PC-side plugin for the invoice cloud page: it parses the message the invoice cloud
 * sends back, returns the invoice serial numbers to the parent view and closes the page, and it
 * builds a signed WebSocket page URL. When the page was opened with actionType "selectInvoice", it
 * intercepts closing to ask for confirmation. Three methods coordinate through page-cache keys.
 * handleInvoiceData writes "state" before closing so beforeClosed skips the prompt, and
 * confirmCallBack writes "closeImportInvoiceCloudPage" = "true" before closing again so
 * beforeClosed lets the second close through.
 */
package kd.fi.er.formplugin.invoicecloud.kingdee;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForPC;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.utils.MD5;

import org.apache.commons.lang3.StringUtils;

/**
 * InvoiceCloudPage PC界面 插件
 */
public class InvoiceCloudPagePlugin_pc extends InvoiceCloudPagePlugin {
    private static final Log log = LogFactory.getLog(InvoiceCloudPagePlugin_pc.class);

    @Override
    protected void handleInvoiceData(String msg) {
        EditInvoiceReturnDataVO returnDataVO = JSON.parseObject(msg, EditInvoiceReturnDataVO.class);
        if (!returnDataVO.getSuccess()) {
            this.getView().showErrorNotification(ResManager.loadKDString("发票云返回数据格式异常，请联系管理员。", "InvoiceCloudPagePlugin_pc_0", "fi-er-formplugin"));
        } else {
            Map<String, String> returnMap = new HashMap<>();
            returnMap.put("state", "0");
            String serialNo = returnDataVO.getSerialNo();
            log.info("发票云返回发票序列号: " + serialNo);
            // Fallback when the top-level serial number is empty: the numbers are read from
            // option.data.invoiceSerialNos instead.
            if (StringUtils.isEmpty(serialNo) && returnDataVO.getOption() != null) {
                serialNo = returnDataVO.getOption().getJSONObject("data").getString("invoiceSerialNos");
                log.info("发票云返回发票序列号 option :" + serialNo);
            }
            returnMap.put("msg", serialNo);
            // The parent receives state "0" plus the serial numbers in "msg".
            this.getView().returnDataToParent(returnMap);
            // 这里关闭这个页面
            this.getPageCache().put("state", "0");
            // Closing fires beforeClosed, and the "state" value cached just above keeps it from
            // showing the close confirmation.
            this.getView().close();
        }
    }

    /**
     * 跨域 WebSocket 链接转换
     *
     * @param timestamp  时间戳
     * @param random     随机码
     * @param ctxPath    Server 上下文路径
     * @param actionType 操作类型
     * @param linkKey    链接键
     * @return 跳转URL
     */
    @Override
    @Deprecated
    protected String getUrlWebSocket(String timestamp, String random, String ctxPath, String actionType, String linkKey) {
        String taxRegNum = getParam("taxRegNum");
        Map<String, String> params = getInvoicePageCommonParams(taxRegNum, timestamp);
        params.put("pageid", this.getView().getPageId());
        params.put("clientType", "pc");
        params.put("actionType", actionType);
        params.put("linkKey", linkKey);
        params.put("env", ErStdConfig.isProduct() ? "prod" : "test");
        StringBuilder sb = new StringBuilder();
        // Joins every entry as "&key=value" and then drops the leading "&", e.g. {a=1, b=2} gives
        // "a=1&b=2". HashMap iteration means the parameter order is unspecified.
        params.forEach((k, v) -> {
            sb.append("&").append(k).append("=").append(v);
        });
        String para = sb.substring(1);
        return ctxPath + "/ws.html?" + para;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        String state = this.getPageCache().get("state");
        String actionType = this.getParam("actionType");
        log.info("state: " + StringUtils.defaultString(state) + "; actionType: " + StringUtils.defaultString(actionType));
        // The prompt is considered only when the page selects invoices and no result was returned,
        // which is the case when "state" was never cached.
        if (StringUtils.equals(actionType, "selectInvoice") && StringUtils.isBlank(state)) {
            // Defaults to false, and confirmCallBack sets it to "true" after a Yes answer so the
            // repeated close is not cancelled again.
            boolean realyClose = Boolean.parseBoolean(StringUtils.defaultString(this.getPageCache().get("closeImportInvoiceCloudPage"), "false"));
            if (!realyClose) {
                try {
                    InvoiceServiceForPC invoiceServiceForPC = InvoiceServiceFactory.getSingletonService(InvoiceServiceForPC.class);
                    if (invoiceServiceForPC == null) {
                        log.info("【发票云】未找到构造invoiceServiceForMob的服务。");
                        throw new Exception(ResManager.loadKDString("【发票云】未找到构造invoiceServiceForMob的服务。", "ImportInvoice_15", "fi-er-formplugin"));
                    } else {
                        String msg = invoiceServiceForPC.getShowMessageBeforeCloseImportInvoicePage();
                        if (StringUtils.isNotBlank(msg)) {
                            // Cancels the close only when the service supplies a non-blank
                            // message; otherwise the page closes without asking.
                            this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("closeImportInvoiceCloudPage"));
                            e.setCancel(true);
                        }
                    }
                } catch (Exception e2) {
                    // Any failure, including the missing service, is logged and shown, and the
                    // close is not cancelled.
                    log.info(e2.getMessage());
                    this.getView().showErrorNotification(e2.getMessage());
                }
            }
        } else if (StringUtils.isNoneBlank(new CharSequence[]{state})) {
            // Removes the cache entry whose key is the state value itself, e.g. key "0" when state
            // is "0".
            this.getPageCache().remove(state);
        }

    }

    /**
     * 获取跳转发票云所需URL公共参数
     *
     * @return 参数Map 包括 sign, timestamp, tin, client_id, eid
     */
    @Deprecated
    public static Map<String, String> getInvoicePageCommonParams(String taxRegNum, String timestamp) {
        // Client id and secret are looked up per tax registration number. The secret only feeds
        // the signature and is not put into the returned map.
        RequestContext requestContext =RequestContext.get();
        String userId = requestContext.getUserId();
        // 获取client_id和client_secret
        String client_id = KingdeeInvoiceCloudConfig.getClientId(taxRegNum);
        String client_secret = KingdeeInvoiceCloudConfig.getClientSecret(taxRegNum);

        Map<String, String> urlParams = new HashMap<>();
        // 当前时间戳
        urlParams.put("timestamp", timestamp);
        // appKey
        urlParams.put("client_id", client_id);
        // 纳税人识别号
        urlParams.put("tin", taxRegNum);
        // 签名规则MD5（client_id+client_secret+timestamp）

        String rawSign = client_id + client_secret + timestamp;
        urlParams.put("sign", MD5.md5crypt(rawSign));
        // 当前操作用户
        urlParams.put("eid", userId);
        // Returns a mutable HashMap, which getUrlWebSocket extends with its own keys.
        return urlParams;
    }

    /**
     * 处理关闭页面确认框的回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equals(callBackId, "closeImportInvoiceCloudPage")) {
            String resultValue = messageBoxClosedEvent.getResultValue();
            if (StringUtils.equals(resultValue, "Yes")) {
                this.getPageCache().put("closeImportInvoiceCloudPage", "true");
                this.getView().close();
            }
        } else {
            // Any other callback id resets the flag. A No answer on "closeImportInvoiceCloudPage"
            // leaves the flag unchanged, so the page stays open.
            this.getPageCache().put("closeImportInvoiceCloudPage", "false");
        }

    }
}
