/*
 * Builds the PC invoice cloud pages for selecting, editing, viewing, deleting attachments and
 * unbinding. Each method takes the signed base map from IframeParams.commonParams, adds its own
 * keys, and returns get or post. Select, edit, delete-attachment and unbind put every parameter in
 * the address, while the view page posts them as form content. The class also supplies the text
 * shown before the select page is closed.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceIframeReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.InvoiceUnbindUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ShowInvoiceUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;

/**
 * PC 端嵌入的发票云页面：选票、修改、查看、删除附件与解绑
 */
public class InvoiceServiceForPC {

    /**
     * 选择发票
     */
    public IframeParam getImportInvoiceIframeParam(ImportInvoiceIframeUrlReqParam request, IFormView view) {
        Map<String, Object> params = IframeParams.commonParams(request.getTaxRegNum());
        params.put("bxd_key", StringUtils.defaultIfBlank(request.getBillId(), "0"));
        // serialNo and optMode become "0" when blank, like bxd_key; entityName becomes an empty
        // string instead.
        params.put("serialNo", StringUtils.defaultIfBlank(request.getSerialNo(), "0"));
        params.put("optMode", StringUtils.defaultIfBlank(request.getOptMode(), "0"));
        params.put("entityName", StringUtils.defaultString(request.getEntityName()));
        if (request.getInvoiceCompanyId() != null) {
            params.put("orgId", request.getInvoiceCompanyId());
        }
        // Taken from the configuration for the request's tax number, because this request type has
        // no ticket field of its own.
        params.put("ticketParam", KingdeeInvoiceCloudConfig.getTicketParam(request.getTaxRegNum()));
        return IframeParams.get(KingdeeInvoiceCloudConfig.getInvoiceSelectURL_PC(), params, view, request.getBillId());
    }

    /**
     * 修改发票
     */
    public IframeParam getEditInvoiceIframeParam(EditInvoiceIframeReqParam request, IFormView view) {
        Map<String, Object> params = IframeParams.commonParams(request.getTaxRegNum());
        // A null serial number is sent empty rather than "0". The raw serial number, not a bill
        // id, keys the message channel.
        params.put("serialNo", StringUtils.defaultString(request.getSerialNo()));
        // A non-blank ticket from the request overrides the configured one.
        params.put("ticketParam", StringUtils.isNotBlank(request.getTicketParam()) ? request.getTicketParam()
                : KingdeeInvoiceCloudConfig.getTicketParam(request.getTaxRegNum()));
        return IframeParams.get(KingdeeInvoiceCloudConfig.pageUrl("invoicecloud.page.edit.pc"), params, view,
                request.getSerialNo());
    }

    /**
     * 查看单据的发票：参数较多，以表单提交
     */
    public IframeParam getShowInvoiceIframeParam(ShowInvoiceUrlReqParam request, IFormView view) {
        Map<String, Object> params = IframeParams.commonParams(request.getTaxRegNum());
        // Unlike the mobile view, no orgId is sent, because this request type carries none.
        params.put("bxd_key", StringUtils.defaultIfBlank(request.getBillId(), "0"));
        params.put("billNumber", StringUtils.defaultIfBlank(request.getBillNumber(), "0"));
        params.put("serialNos", IframeParams.joinSerialNos(request.getSerialNos()));
        return IframeParams.post(KingdeeInvoiceCloudConfig.getInvoiceListURL_PC(), params, view, request.getBillId());
    }

    /**
     * 删除发票附件
     */
    public IframeParam getDeleteAttachIframeParam(ImportInvoiceIframeUrlReqParam request, IFormView view) {
        Map<String, Object> params = IframeParams.commonParams(request.getTaxRegNum());
        // Only the bill key and the optional org are added to the base map; a blank bill id
        // becomes "0".
        params.put("bxd_key", StringUtils.defaultIfBlank(request.getBillId(), "0"));
        if (request.getInvoiceCompanyId() != null) {
            params.put("orgId", request.getInvoiceCompanyId());
        }
        return IframeParams.get(KingdeeInvoiceCloudConfig.pageUrl("invoicecloud.page.deleteAttach.pc"), params, view,
                request.getBillId());
    }

    /**
     * 解绑发票：请求未给税号时取组织（未给时为当前登录组织）发票云配置的税号
     */
    public IframeParam getInvocieUnbindUrl(InvoiceUnbindUrlReqParam request, IFormView view) {
        String taxRegNum = request.getTaxRegNum();
        // e.g. a blank tax number with orgId 100 looks up org 100. A blank tax number with a null
        // orgId reads the login org id from the request context and converts it to Long.
        if (StringUtils.isBlank(taxRegNum)) {
            taxRegNum = KingdeeInvoiceCloudConfig.getTaxRegNum(
                    request.getOrgId() != null ? request.getOrgId() : Long.valueOf(RequestContext.get().getOrgId()));
        }
        Map<String, Object> params = IframeParams.commonParams(taxRegNum);
        // Only a request org is sent; the login-org fallback picks the tax number but is not
        // passed to the page.
        if (request.getOrgId() != null) {
            params.put("orgId", request.getOrgId());
        }
        // Unbind has no bill, so bxd_key in the channel address is empty.
        return IframeParams.get(KingdeeInvoiceCloudConfig.pageUrl("invoicecloud.page.unbind.pc"), params, view, null);
    }

    /**
     * 关闭选票页面前的提示
     */
    public String getShowMessageBeforeCloseImportInvoicePage() {
        // Loaded by resource key, so the text can be shown in the user's language.
        return ResManager.loadKDString("关闭后，本次选择的发票不会导入单据，是否关闭？",
                "InvoiceServiceForPC_0", "fi-er-business", new Object[0]);
    }
}
