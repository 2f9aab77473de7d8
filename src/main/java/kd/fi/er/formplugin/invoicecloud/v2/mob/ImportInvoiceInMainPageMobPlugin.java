/*
 * Mobile main-page plugin that starts a quick-reimbursement invoice import and turns what the
 * invoice cloud sends back into a quick-reimbursement list. A click on either scan button resolves
 * the cost company, caches which button was pressed, and then opens either the XH collection page
 * or the invoice package import, depending on a global switch. Results arrive along two paths.
 * customEvent handles "alreadyBackFromInvoiceCloud" by querying invoices by serial number, while
 * closedCallBack handles the XH page closing with invoice and attachment arrays already in its
 * payload. Both paths read the cached button key and pass it to openQuickReimList, so the click
 * has to happen first on the same page.
 */
package kd.fi.er.formplugin.invoicecloud.v2.mob;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.daily.service.ErMainPageDailyService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.invoicepackage.util.QuickReimUtil;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.utils.ErOrgUtils;
import kd.fi.er.common.model.invoice.InvoiceAttachmentVo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.AttachData;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * @Description 发票云移动端单据创建插件
 */
public class ImportInvoiceInMainPageMobPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(ImportInvoiceInMainPageMobPlugin.class);
    /**
     * Page cache key for the key of the button that started the flow; click writes it and both
     * result handlers read it back.
     */
    private static final String MSCAN_TYPE = "mscantype";//记录一键报销按钮类型

    @Override
    public void afterCreateNewData(EventObject e) {
        Long costCompanyId = ErOrgUtils.getCostCompanyId(this,
            getView().getService(ErMainPageDailyService.class));
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
        // The check-back is registered only when a config exists for the cost company; a missing
        // config leaves it unregistered and nothing is shown.
        if (config != null) {
            ShowInvoiceCloudPageUtil.registCheckback(this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[] {"mscaninvoice"});
        addClickListeners(new String[] {"mscaninvoice_cosmic"});
        addClickListeners(new String[] {"mscanquickreim"});

    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control ctl = (Control) source;
            // Both buttons follow the same path; only the cached key differs, and that key is
            // handed on to openQuickReimList later.
            if (StringUtils.equals(ctl.getKey(), "mscaninvoice") || StringUtils.equals(ctl.getKey(), "mscanquickreim")) {
                Long costCompanyId = ErOrgUtils.getCostCompanyId(this,
                        getView().getService(ErMainPageDailyService.class));
                // A null cost company ends the click silently, with no page opened and no message.
                if (costCompanyId != null) {
                    boolean enableXhInvoice = KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();
                    // Cached before any page opens, so the later callback can tell which button
                    // began the flow.
                    this.getPageCache().put(MSCAN_TYPE, ctl.getKey());
                    if (enableXhInvoice) {
                        // "alreadyBackFromXHInvoiceCloud" is the action id that closedCallBack
                        // matches when this floating page closes.
                        ShowInvoiceCloudPageUtil.showCosmicInvoiceListOnMob(this, "rim_inv_collect_mobile",
                                "alreadyBackFromXHInvoiceCloud", ShowType.Floating, costCompanyId);
                    } else {
                        ShowInvoiceCloudPageUtil.importInvoiceFromInvoicePackageInMob(this, costCompanyId, null);
                    }
                }
            }
        }
    }

    /**
     * Only the event named "alreadyBackFromInvoiceCloud" is processed; other names are just
     * logged. Any exception, such as a message that is not JSON or lacks an "option" object or
     * "certificateList", is caught below and shown with its text.
     */
    public void customEvent(CustomEventArgs e) {
        try {
            String eventName = e.getEventName();
            log.info("【一键报销】发票助手已关闭，触发: "+eventName);
            if ("alreadyBackFromInvoiceCloud".equalsIgnoreCase(eventName)) {
                String msg = e.getEventArgs();
                log.info("【一键报销】发票助手已关闭，返回: "+msg);
                JSONObject importInvoiceJson = JSON.parseObject(msg);
                // Payloads without a "version" key are dropped without any notification.
                if (!importInvoiceJson.containsKey("version")) {// 非新版数据直接返回
                    return;
                }
                String serialNoStr = importInvoiceJson.getString("serialNo");

                JSONObject option = importInvoiceJson.getJSONObject("option");
                JSONArray certificateList = option.getJSONArray("certificateList");

                // The error is raised only when both the serial number and the certificate list
                // are empty; either one alone lets the flow continue.
                if (StringUtils.isEmpty(serialNoStr) && certificateList.isEmpty()) {
                    getView().showErrorNotification(ResManager.loadKDString("【一键报销】未接收到发票云传递的数据。",
                            "ImportInvoiceInMainPageMobPlugin_2",
                            "fi-er-formplugin", new Object[0]));
                    return;
                }
                Long costCompanyId = ErOrgUtils.getCostCompanyId(this,
                        getView().getService(ErMainPageDailyService.class));
                InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
                // Without a config for the cost company the event ends quietly, since invoices
                // cannot be queried.
                if (null == config) {
                    return;
                }
                // Invoices are fetched by serial number through the config, while attachments are
                // mapped straight from the certificate list.
                List<InvoiceVO> invoiceVOS = QuickReimUtil.queryInvoice(serialNoStr, config, getView());
                List<InvoiceAttachmentVo> attachmentVos = certificateList.toJavaList(InvoiceAttachmentVo.class);
                // One non-empty list is enough, and both lists are passed on even when one of them
                // is empty.
                if (!CollectionUtils.isEmpty(invoiceVOS) || !CollectionUtils.isEmpty(attachmentVos)) {
                    String mscanType = this.getPageCache().get(MSCAN_TYPE);
                    ShowInvoiceCloudPageUtil.openQuickReimList(invoiceVOS, attachmentVos, mscanType, this);
                } else {
                    getView().showErrorNotification(ResManager.loadKDString("【一键报销】未接收到发票云传递的数据。",
                            "ImportInvoiceInMainPageMobPlugin_2",
                            "fi-er-formplugin", new Object[0]));
                }
            }
        } catch (Exception ex) {
            // The exception's string form fills the %s placeholder of the localized message.
            this.getView().showErrorNotification(String.format(ResManager.loadKDString(
                    "“一键报销”customEvent异常：%s。",
                    "ImportInvoiceInMainPageMobPlugin_3",
                    "fi-er-formplugin", new Object[0]), ex));
            log.error(ex);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        log.info("【一键报销】发票助手已关闭，触发: "+actionId);
        // Callbacks with no action id, or with any id other than the XH one, are ignored.
        if (actionId == null) {
            return;
        } else if (StringUtils.equals(actionId, "alreadyBackFromXHInvoiceCloud")) {
            log.info("【一键报销】发票助手已关闭，返回: "+returnData);
            // A plain String payload such as cancel serialises with its quotes as "\"cancel\"".
            // That is not brace-delimited, so the check below treats it as a cancel, whereas a map
            // serialises to "{...}" and goes on to parsing.
            String returnJsonStr = JSON.toJSONString(returnData);
            // A missing payload, or a non-object payload containing "cancel", counts as the user
            // backing out; an object payload that happens to contain the word still goes on to parsing.
            if (returnData == null || (!isJsonStr(returnJsonStr) && StringUtils.contains(returnJsonStr, "cancel"))) { // 用户取消
                log.info("已退出一键报销。");
                getView().showTipNotification(ResManager.loadKDString("已退出一键报销。",
                        "ImportInvoiceInMainPageMobPlugin_5",
                        "fi-er-formplugin", new Object[0]));
                return;
            }
            // The payload is expected to be an object with "invoiceData" and "attachData" arrays.
            // Attachments here map to AttachData, not to the InvoiceAttachmentVo used in
            // customEvent.
            JSONObject returnJsonOb = JSON.parseObject(returnJsonStr);
            JSONArray invoiceDataJson = returnJsonOb.getJSONArray("invoiceData");
            JSONArray attachDataJson = returnJsonOb.getJSONArray("attachData");
            List<InvoiceVO> invoiceVOS = invoiceDataJson.toJavaList(InvoiceVO.class);
            List<AttachData> attachmentVos = attachDataJson.toJavaList(AttachData.class);
            // The error appears only when both lists are empty.
            if (CollectionUtils.isEmpty(invoiceVOS) && CollectionUtils.isEmpty(attachmentVos)) { // 返回数据为空
                getView().showErrorNotification(ResManager.loadKDString(
                        "【一键报销】未接收到发票云传递的数据。",
                        "ImportInvoiceInMainPageMobPlugin_2",
                        "fi-er-formplugin", new Object[0]));
                return;
            }

            String mscanType = this.getPageCache().get(MSCAN_TYPE);
            ShowInvoiceCloudPageUtil.openQuickReimList(invoiceVOS, attachmentVos, mscanType, this);
        }
    }

    /**
     * 判断是否为JSON格式字符串
     */
    private boolean isJsonStr(String returnData){
        // Null or empty text is never JSON-shaped.
        if (StringUtils.isEmpty(returnData)) {
            return false;
        }
        // Only the first and last characters are checked: "{x}" passes, while " {}" with a leading
        // space fails.
        if (returnData.startsWith("{") && returnData.endsWith("}")) {
            return true;
        }
        return false;
    }

}
