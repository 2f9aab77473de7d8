/*
 * Builds the mobile invoice cloud pages. Each method starts from IframeParams.commonParams for a
 * tax number, adds the page's keys, and returns IframeParams.post. So every mobile page opens as a
 * POST form, with its parameters in the content map rather than in the address. The three view
 * methods share showParam and differ only in the request type they accept.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowAllInvoiceIframParam;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowInvoiceIframReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceFromInvoicePackageParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.WeChatMiniProgramShowInvoiceIframeReqParam;

/**
 * 移动端的发票云页面：选票、发票夹导入、查看发票
 */
public class InvoiceServiceForMob {

    /**
     * 选择发票
     */
    public IframeParam getImportInvoiceIframeParam(ImportInvoiceIframeUrlReqParam request, IFormView view) {
        Map<String, Object> params = IframeParams.commonParams(request.getTaxRegNum());
        // A blank or null bill id is sent as "0", while the raw bill id goes to the message
        // channel address.
        params.put("bxd_key", StringUtils.defaultIfBlank(request.getBillId(), "0"));
        params.put("entityName", StringUtils.defaultString(request.getEntityName()));
        // orgId is left out, not sent empty, when the company id is null.
        if (request.getInvoiceCompanyId() != null) {
            params.put("orgId", request.getInvoiceCompanyId());
        }
        return IframeParams.post(KingdeeInvoiceCloudConfig.getInvoiceSelectURL_mobile(), params, view, request.getBillId());
    }

    /**
     * 从发票夹导入发票
     */
    public IframeParam getImportInvoiceFromInvoicePackageIframeParam(ImportInvoiceFromInvoicePackageParam request,
                                                                    IFormView view) {
        // A non-blank tax number from the request wins; otherwise the number configured for the
        // invoice organization id is used.
        String taxRegNum = StringUtils.isNotBlank(request.getTaxRegNum()) ? request.getTaxRegNum()
                : KingdeeInvoiceCloudConfig.getTaxRegNum(request.getOrgInvoiceId());
        Map<String, Object> params = IframeParams.commonParams(taxRegNum);
        if (request.getOrgInvoiceId() != null) {
            params.put("orgId", request.getOrgInvoiceId());
        }
        // No bill key is passed, so the channel address gets an empty bxd_key.
        return IframeParams.post(KingdeeInvoiceCloudConfig.pageUrl("invoicecloud.page.package.mobile"), params, view, null);
    }

    /**
     * 小程序查看发票
     */
    public IframeParam getWeChatMiniProgramShowInvoiceIframeParam(WeChatMiniProgramShowInvoiceIframeReqParam request,
                                                                 IFormView view) {
        return showParam(request, view);
    }

    /**
     * H5 查看单据的发票
     */
    public IframeParam getH5ShowInvoiceIframParam(H5ShowInvoiceIframReqParam request, IFormView view) {
        return showParam(request, view);
    }

    /**
     * H5 查看全部发票
     */
    public IframeParam getH5ShowAllInvoiceIframParam(H5ShowAllInvoiceIframParam request, IFormView view) {
        return showParam(request, view);
    }

    /**
     * billNumber also becomes "0" when blank. serialNos is comma-joined, so a null or empty list
     * sends an empty string.
     */
    private IframeParam showParam(H5ShowInvoiceIframReqParam request, IFormView view) {
        Map<String, Object> params = IframeParams.commonParams(request.getTaxRegNum());
        params.put("bxd_key", StringUtils.defaultIfBlank(request.getBillId(), "0"));
        params.put("billNumber", StringUtils.defaultIfBlank(request.getBillNumber(), "0"));
        params.put("serialNos", IframeParams.joinSerialNos(request.getSerialNos()));
        // e.g. orgId 100 is sent as 100, and a null orgId leaves the key out.
        if (request.getOrgId() != null) {
            params.put("orgId", request.getOrgId());
        }
        // All three mobile view requests open this same list page.
        return IframeParams.post(KingdeeInvoiceCloudConfig.getInvoiceListURL_mobile(), params, view, request.getBillId());
    }
}
