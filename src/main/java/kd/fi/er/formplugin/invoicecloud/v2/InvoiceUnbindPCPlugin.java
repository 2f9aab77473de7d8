/*
 * Opens the PC page that embeds the invoice-cloud unbind page in the iframe "iframeap". Before the
 * form opens, it checks whether the current login organisation has an invoice-cloud configuration
 * and cancels the opening with a message if none is found. Before data is bound, it gets the
 * unbind URL from the PC invoice service and sets it as the iframe source. If any step fails, the
 * error is shown as a notification and the iframe gets no source.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.param.req.InvoiceUnbindUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForPC;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;

public class InvoiceUnbindPCPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(InvoiceUnbindPCPlugin.class);
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // 校验当前登录组织是否启用发票云配置
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(Long.valueOf(RequestContext.get().getOrgId()));
        // A missing configuration cancels the form, so beforeBindData never runs for that
        // organisation.
        if(config == null){
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前登录组织未启用发票云配置，请启用或者切换至已启用发票云配置的组织。",
                    "InvoiceUnbindPCPlugin_0", "fi-er-formplugin"));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFrame iframe = getView().getControl("iframeap");
        IframeParam iframeParam;
        try {
            // A null result means no PC service could be built. It is turned into an exception so
            // that it takes the same log-and-notify path as service failures.
            InvoiceServiceForPC singletonService = InvoiceServiceFactory.getSingletonService(InvoiceServiceForPC.class);
            if (singletonService != null) {
                InvoiceUnbindUrlReqParam reqParam = new InvoiceUnbindUrlReqParam();
                iframeParam = singletonService.getInvocieUnbindUrl(reqParam, getView());
            } else {
                log.info("【发票云】未找到构造InvoiceServiceForPC的服务。");
                throw new Exception(ResManager.loadKDString("【发票云】未找到构造InvoiceServiceForPC的服务。", "ImportInvoice_14",
                        "fi-er-formplugin", new Object[]{}));
            }
        } catch (Exception e1) {
            // The return keeps the code below from reading iframeParam, which is only assigned
            // when the service call succeeds.
            log.error(e1);
            getView().showErrorNotification(e1.getMessage());
            return;
        }
        String invoiceUnbindSrc = iframeParam.getUrl();
        log.info("finally gain Src : " + invoiceUnbindSrc);
        iframe.setSrc(invoiceUnbindSrc);
    }
}
