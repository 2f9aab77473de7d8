/*
 * Opens the invoice cloud page for selecting invoices, deleting attachments, editing an invoice or
 * viewing a bill's invoice list, and calls the invoice cloud through APIHelper to fetch
 * attachments and invoice details or to push voucher data. Every page method builds a parameter
 * map with pageParams (action type, tax registration number, bill key), adds its own JSON request
 * object and any caller parameters, then passes the map to showPage. showPage opens the PC form
 * modally or the mobile form floating. The bill key comes from APIHelper.getBillNoCachedInCloud,
 * so the pages and the queries identify a bill the same way. The class keeps no mutable state, and
 * callers reach it through one shared instance.
 */
package kd.fi.er.business.invoicecloud;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceCloudClient;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceIframeReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.SaveVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ShowInvoiceUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceAttachmentVo;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 发票云业务入口：打开发票云页面（选票、修改、查看、删除附件），查询发票与附件，推送凭证信息
 */
public class InvoiceService {

    private static final Log log = LogFactory.getLog(InvoiceService.class);

    /** PC 端发票云页面 */
    public static final String PAGE_PC = "er_invoicecloudpage_pc";
    /** 移动端发票云页面 */
    public static final String PAGE_MOB = "er_invoicecloudpage_m";

    /**
     * Shared instance returned by getInstanceService; the protected constructor allows subclasses,
     * but this accessor always hands out the base class.
     */
    private static final InvoiceService INSTANCE = new InvoiceService();

    protected InvoiceService() {
    }

    public static InvoiceService getInstanceService() {
        return INSTANCE;
    }

    /**
     * Opens the select-invoice action modally on the PC form; the import request travels as JSON
     * in the page parameters.
     */
    public void showImportInvoicePageInPC(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack,
                                          ImportInvoiceIframeUrlReqParam request) {
        showRequestPage(formPlugin, "selectInvoice", request, callBack, true);
    }

    /**
     * Same select-invoice action, opened floating on the mobile form.
     */
    public void showImportInvoicePageInMob(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack,
                                           ImportInvoiceIframeUrlReqParam request) {
        showRequestPage(formPlugin, "selectInvoice", request, callBack, false);
    }

    /**
     * Delete-attachment action, built from the same import request shape as invoice selection.
     */
    public void showDeleteAttachPageInPC(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack,
                                         ImportInvoiceIframeUrlReqParam request) {
        showRequestPage(formPlugin, "deleteattach", request, callBack, true);
    }

    public void showDeleteAttachPageInMob(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack,
                                          ImportInvoiceIframeUrlReqParam request) {
        showRequestPage(formPlugin, "deleteattach", request, callBack, false);
    }

    /** The invoice cloud page of an action (select invoices, delete attachments) with the import request. */
    private void showRequestPage(AbstractFormPlugin formPlugin, String action, ImportInvoiceIframeUrlReqParam request,
                                 CloseCallBack callBack, boolean pc) {
        Map<String, Object> params = pageParams(action, request.getTaxRegNum(), request.getBillId());
        // The whole request is serialised, so the page can read every field, not only the tax
        // number and bill id already copied into the common keys.
        params.put("importInvoiceIframeUrlReqParam", JSON.toJSONString(request));
        // One flag picks both the form id and the show style, so a PC call never opens the mobile
        // form.
        showPage(formPlugin, pc ? PAGE_PC : PAGE_MOB, params, callBack, pc);
    }

    /**
     * 修改发票：发票所属组织为单据的费用承担公司
     */
    public void showEditInvoicePageInPC(AbstractFormPlugin formPlugin, IDataModel model, String serialNo,
                                        CloseCallBack callBack, Map<String, Object> customParams) {
        // The tax registration number comes from the configuration of the cost company, or of the
        // bill's company when costcompany is absent or empty.
        String taxRegNum = KingdeeInvoiceCloudConfig.getTaxRegNum(getCostCompanyId(model));
        EditInvoiceIframeReqParam request = new EditInvoiceIframeReqParam();
        request.setSerialNo(serialNo);
        request.setTaxRegNum(taxRegNum);
        // The ticket parameter is looked up by that same tax number, so it belongs to the same
        // organisation as the request.
        request.setTicketParam(KingdeeInvoiceCloudConfig.getTicketParam(taxRegNum));
        Map<String, Object> params = pageParams("editInvoice", taxRegNum, APIHelper.getBillNoCachedInCloud(model.getDataEntity()));
        params.put("serialNo", serialNo);
        params.put("editInvoiceIframeReqParam", JSON.toJSONString(request));
        // Caller parameters are added last and replace any common key of the same name, such as
        // actionType or serialNo.
        if (customParams != null) {
            params.putAll(customParams);
        }
        showPage(formPlugin, PAGE_PC, params, callBack, true);
    }

    public void showInvoiceListInPC(AbstractFormPlugin formPlugin, IDataModel model, Collection<String> serialNos,
                                    InvoiceCloudCfgBO config, Map<String, Object> customParams) {
        showInvoiceList(formPlugin, model, serialNos, config, customParams, true);
    }

    public void showInvoiceListInMob(AbstractFormPlugin formPlugin, IDataModel model, Collection<String> serialNos,
                                     InvoiceCloudCfgBO config, Map<String, Object> customParams) {
        showInvoiceList(formPlugin, model, serialNos, config, customParams, false);
    }

    private void showInvoiceList(AbstractFormPlugin formPlugin, IDataModel model, Collection<String> serialNos,
                                 InvoiceCloudCfgBO config, Map<String, Object> customParams, boolean onPC) {
        // Without a configuration the tax number stays null and the page still opens with a null
        // taxRegNum.
        String taxRegNum = config == null ? null : config.getTaxRegnum();
        DynamicObject bill = model.getDataEntity();
        ShowInvoiceUrlReqParam request = new ShowInvoiceUrlReqParam();
        request.setBillId(APIHelper.getBillNoCachedInCloud(bill));
        // Bills whose entity has no billno property send a null bill number instead of failing on
        // getString.
        request.setBillNumber(bill.containsProperty("billno") ? bill.getString("billno") : null);
        // A copy is taken so later changes to the caller's collection don't reach the request; a
        // null collection becomes an empty list.
        request.setSerialNos(serialNos == null ? new ArrayList<>() : new ArrayList<>(serialNos));
        request.setTaxRegNum(taxRegNum);
        Map<String, Object> params = pageParams("viewInvoiceList", taxRegNum, request.getBillId());
        params.put("showInvoiceUrlReqParam", JSON.toJSONString(request));
        // serialNo holds the list as JSON array text, e.g. serial numbers A and B become
        // ["A","B"], whereas the edit page puts one plain serial number under this key.
        params.put("serialNo", JSON.toJSONString(request.getSerialNos()));
        if (customParams != null) {
            params.putAll(customParams);
        }
        // No close callback is given, so showPage creates one keyed by the form id.
        showPage(formPlugin, onPC ? PAGE_PC : PAGE_MOB, params, null, onPC);
    }

    /**
     * 单据在发票云中的发票附件
     */
    public List<AttachVo> queryAttachments(AbstractFormPlugin plugin) {
        // Attachments are fetched with the cost company's configuration and converted one by one;
        // APIHelper throws KDBizException when that company has no configuration.
        IDataModel model = plugin.getView().getModel();
        List<AttachVo> attachVos = new ArrayList<>();
        for (InvoiceAttachmentVo attachment : APIHelper.getTempInvoiceAttachments(model.getDataEntity(),
                getCostCompanyId(model))) {
            attachVos.add(attachment.toAttachVO());
        }
        return attachVos;
    }

    /**
     * 按发票序列号查询发票详情
     */
    public List<InvoiceVO> queryInvoicesBySerialNos(AbstractFormPlugin plugin, Collection<String> serialNos,
                                                    DynamicObject costCompany) throws InvoiceCloudException {
        // Serial numbers are joined with commas, e.g. A and B give "A,B".
        QueryInvoiceDetailBO queryInvoiceDetailBO = QueryInvoiceDetailBO.buildQueryInvoiceDetailBO(costCompany,
                String.join(",", serialNos));
        // The bill key has the same format the page methods send, so the query relates to the same
        // bill.
        queryInvoiceDetailBO.setBxdKey(APIHelper.getBillNoCachedInCloud(plugin.getView().getModel().getDataEntity()));
        queryInvoiceDetailBO.setView(plugin.getView());
        return APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO);
    }

    /**
     * 把单据的凭证信息推送给发票云；服务失败时应答没有成功码，说明里是失败原因
     */
    public SaveVoucherResp saveVoucherToInvoiceCloud(SaveVoucherRequestParam request, IFormView view) {
        // The response starts empty; each return path fills at most errcode and description.
        SaveVoucherResp resp = new SaveVoucherResp();
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(request.getInvoiceOrgId());
        // A missing configuration yields a description but no errcode, and no request is sent.
        if (config == null) {
            resp.setDescription("当前组织未启用发票云");
            return resp;
        }
        // The ordered JSONObject keeps the keys in insertion order in the request body.
        JSONObject body = new JSONObject(true);
        body.put("tin", config.getTaxRegnum());
        body.put("entityName", request.getEntityName());
        body.put("expenseIds", request.getExpenseIdArray());
        body.put("serialNos", request.getSerialNoArray());
        body.put("voucher", request.getVoucherInfo());
        try {
            String responseText = InvoiceCloudClient.postForText("invoicecloud.api.saveVoucher", config.getClientId(),
                    config.getClientSecret(), body);
            JSONObject response = JSON.parseObject(responseText);
            // A null parse result, as fastjson gives for an empty body, leaves both fields null
            // instead of throwing.
            resp.setErrcode(response == null ? null : response.getString("errcode"));
            resp.setDescription(response == null ? null : response.getString("description"));
        } catch (KDBizException e) {
            log.error("【发票云】推送凭证信息失败", e);
            resp.setDescription(e.getMessage());
        }
        return resp;
    }

    /**
     * Builds the three keys every invoice cloud page reads; callers add action-specific entries to
     * the returned mutable map.
     */
    private static Map<String, Object> pageParams(String actionType, String taxRegNum, String billKey) {
        Map<String, Object> params = new HashMap<>();
        params.put("actionType", actionType);
        params.put("taxRegNum", taxRegNum);
        params.put("bxd_key", billKey);
        return params;
    }

    private static void showPage(AbstractFormPlugin formPlugin, String formId, Map<String, Object> params,
                                 CloseCallBack callBack, boolean onPC) {
        // A missing callback is replaced by one whose action id is the form id, so the plugin's
        // close handler can still tell which page closed.
        CloseCallBack closeCallBack = callBack == null ? new CloseCallBack(formPlugin, formId) : callBack;
        // PC and mobile need different show-parameter classes; both receive the same parameters
        // and callback.
        if (onPC) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(formId);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParams(params);
            showParameter.setCloseCallBack(closeCallBack);
            formPlugin.getView().showForm(showParameter);
        } else {
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId(formId);
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setCustomParams(params);
            showParameter.setCloseCallBack(closeCallBack);
            formPlugin.getView().showForm(showParameter);
        }
    }

    /**
     * Tries costcompany first, then company, and returns the first primary key that is a Long; the
     * instanceof check skips empty fields, and null comes back when neither field yields a Long
     * key.
     */
    private static Long getCostCompanyId(IDataModel model) {
        DynamicObject bill = model.getDataEntity();
        for (String key : new String[] {"costcompany", "company"}) {
            if (bill.containsProperty(key) && bill.get(key) instanceof DynamicObject) {
                Object pk = ((DynamicObject) bill.get(key)).getPkValue();
                if (pk instanceof Long) {
                    return (Long) pk;
                }
            }
        }
        return null;
    }
}
