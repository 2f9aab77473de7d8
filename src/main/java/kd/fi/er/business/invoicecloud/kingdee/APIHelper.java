/*
 * Builds request bodies for the invoice cloud and reads its answers. Each method puts the tax
 * registration number as tin, the bill key and its own data into an ordered JSONObject. It posts
 * the body with InvoiceCloudClient under a named API key with client credentials and maps the JSON
 * response to return values. Credentials come from an organisation's configuration, from lookups
 * by tax number, or, for image upload, from global settings. Methods that load a configuration by
 * company throw KDBizException when there is none.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.provider.param.req.ValidateInvocieReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.ValidateInvocieRespParam;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceAttachmentVo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice;

/**
 * 发票云服务接口：构造请求，解析应答
 */
public class APIHelper {

    private static final Log log = LogFactory.getLog(APIHelper.class);

    private APIHelper() {
    }

    /**
     * 单据在发票云中的标识：单据实体标识 + 单据主键（没有主键时用单据编号）
     */
    public static String getBillNoCachedInCloud(DynamicObject bill) {
        if (bill == null) {
            return null;
        }
        // E.g. entity E with primary key 42 gives E42; an unsaved bill with billno B001 gives
        // EB001, and without a billno property just E.
        String entityName = bill.getDataEntityType().getName();
        Object pk = bill.getPkValue();
        // A key of 0 counts as unsaved whatever its numeric type, since the check compares the
        // text form.
        if (pk == null || "0".equals(String.valueOf(pk))) {
            return bill.containsProperty("billno") ? entityName + bill.getString("billno") : entityName;
        }
        return entityName + pk;
    }

    /**
     * 取发票云的用户令牌，用于上传影像与识别
     */
    public static String getCommonUserKey(Long companyId, String bxdKey, String billNo) throws InvoiceCloudException {
        // Throws KDBizException before any request when the company has no configuration.
        InvoiceCloudCfgBO config = requireConfig(companyId);
        JSONObject body = new JSONObject(true);
        body.put("tin", config.getTaxRegnum());
        body.put("bxd_key", bxdKey);
        body.put("billNumber", billNo);
        // The current user goes out as eid, so the key is issued for whoever runs the request.
        body.put("eid", currentUserId());
        JSONObject response = InvoiceCloudClient.post("invoicecloud.api.userKey", config.getClientId(),
                config.getClientSecret(), body);
        JSONObject data = response.getJSONObject("data");
        // The key is read from data when the response has that object, otherwise from the top
        // level.
        return data == null ? response.getString("userKey") : data.getString("userKey");
    }

    /**
     * 把单据关联的发票序列号登记到发票云，供发票云页面按单据查看
     */
    public static void putSerialNosToInvoiceCloudCache(String taxRegNum, String billKey, Collection<String> serialNos) {
        JSONObject body = new JSONObject(true);
        body.put("tin", taxRegNum);
        body.put("bxd_key", billKey);
        // Copying into a list lets any collection type serialise as a JSON array.
        body.put("serialNos", new ArrayList<>(serialNos));
        InvoiceCloudClient.post("invoicecloud.api.cacheSerialNos", KingdeeInvoiceCloudConfig.getClientId(taxRegNum),
                KingdeeInvoiceCloudConfig.getClientSecret(taxRegNum), body);
    }

    public static List<InvoiceVO> queryInvoiceDetailBySerialNo(QueryInvoiceDetailBO queryInvoiceDetailBO)
            throws InvoiceCloudException {
        // No plugin proxy is passed, so no extension sees the raw response.
        return queryInvoiceDetailBySerialNo(queryInvoiceDetailBO, null);
    }

    /**
     * 按发票序列号查询发票详情；扩展插件可以缓存发票云返回的原始 json
     */
    public static List<InvoiceVO> queryInvoiceDetailBySerialNo(QueryInvoiceDetailBO queryInvoiceDetailBO,
                                                               PluginProxy<AfterSelectInvoice> pluginProxy)
            throws InvoiceCloudException {
        // An empty serial list returns an empty result without a request.
        if (queryInvoiceDetailBO == null || queryInvoiceDetailBO.getSerialNos().isEmpty()) {
            return new ArrayList<>();
        }
        String taxRegNum = queryInvoiceDetailBO.getTaxRegNum();
        JSONObject body = new JSONObject(true);
        body.put("tin", taxRegNum);
        body.put("serialNos", queryInvoiceDetailBO.getSerialNos());
        body.put("bxd_key", queryInvoiceDetailBO.getBxdKey());
        body.put("eid", currentUserId());
        String responseText = InvoiceCloudClient.postForText("invoicecloud.api.queryDetail",
                KingdeeInvoiceCloudConfig.getClientId(taxRegNum), KingdeeInvoiceCloudConfig.getClientSecret(taxRegNum), body);
        if (pluginProxy != null) {
            // Plugins receive the raw response text before parsing, so they see exactly what the
            // invoice cloud returned.
            pluginProxy.callReplace(given -> {
                given.cacheJsonFromInvoiceCloud(responseText);
                return null;
            });
        }
        List<InvoiceVO> invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(responseText);
        // Logs requested and returned counts, which can differ.
        log.info(String.format("【发票云】查询发票详情 %s 张，返回 %s 张", queryInvoiceDetailBO.getSerialNos().size(),
                invoiceVOs.size()));
        return invoiceVOs;
    }

    /**
     * 把影像（下载地址）上传到发票云识别，返回识别出的发票序列号
     */
    public static String uploadImage(String downloadLink, String userKey) {
        JSONObject body = new JSONObject(true);
        body.put("userKey", userKey);
        body.put("fileUrl", downloadLink);
        // Unlike the other calls, credentials come from global settings, not from an
        // organisation's configuration.
        JSONObject response = InvoiceCloudClient.post("invoicecloud.api.uploadImage",
                KingdeeInvoiceCloudConfig.setting("invoicecloud.client.id"),
                KingdeeInvoiceCloudConfig.setting("invoicecloud.client.secret"), body);
        JSONObject data = response.getJSONObject("data");
        // Same data-or-top-level lookup as getCommonUserKey, here for the serial number.
        return data == null ? response.getString("serialNo") : data.getString("serialNo");
    }

    /**
     * 查验发票
     */
    public static ValidateInvocieRespParam validateInvoice(ValidateInvocieReqParam request) {
        String taxRegNum = request.getTaxRegNum();
        JSONObject body = new JSONObject(true);
        body.put("tin", taxRegNum);
        body.put("serialNo", request.getSerialNo());
        body.put("bxd_key", request.getBillId());
        body.put("entityName", request.getEntityName());
        // bxd_key carries the bill key, while billId carries the real bill id from the request.
        body.put("billId", request.getRealBillId());
        JSONObject response = InvoiceCloudClient.post("invoicecloud.api.validate",
                KingdeeInvoiceCloudConfig.getClientId(taxRegNum), KingdeeInvoiceCloudConfig.getClientSecret(taxRegNum), body);
        ValidateInvocieRespParam result = new ValidateInvocieRespParam();
        JSONObject data = response.getJSONObject("data");
        if (data != null) {
            // getBooleanValue yields false when pass is missing, so an answer without it counts as
            // not passed.
            result.setPass(data.getBooleanValue("pass"));
            result.setMessage(data.getString("message"));
            JSONObject invoice = data.getJSONObject("invoice");
            if (invoice != null) {
                result.setInvoiceVO(invoice.toJavaObject(InvoiceVO.class));
            }
        }
        // Callers always get a non-null InvoiceVO, which is empty when the response had no
        // invoice.
        if (result.getInvoiceVO() == null) {
            result.setInvoiceVO(new InvoiceVO());
        }
        return result;
    }

    /**
     * 更新发票在发票云中的报销状态
     */
    public static void updateInvoiceStatus(InvoiceCloudCfgBO config, InvoiceStatusEnum status, String billKey,
                                           String serialNosStr, String billNo) {
        if (config == null) {
            throw new KDBizException("当前组织未启用发票云");
        }
        JSONObject body = new JSONObject(true);
        body.put("tin", config.getTaxRegnum());
        body.put("status", status.getValue());
        body.put("bxd_key", billKey);
        body.put("billNumber", billNo);
        JSONArray serialNos = new JSONArray();
        // Splits the comma text, drops blank parts and trims the rest; e.g. " A, ,B" gives
        // ["A","B"], and blank text sends an empty array.
        if (StringUtils.isNotBlank(serialNosStr)) {
            for (String serialNo : serialNosStr.split(",")) {
                if (StringUtils.isNotBlank(serialNo)) {
                    serialNos.add(serialNo.trim());
                }
            }
        }
        body.put("serialNos", serialNos);
        InvoiceCloudClient.post("invoicecloud.api.updateStatus", config.getClientId(), config.getClientSecret(), body);
    }

    /**
     * 单据在发票云中暂存的发票附件
     */
    public static List<InvoiceAttachmentVo> getTempInvoiceAttachments(DynamicObject bill, Long companyId) {
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(companyId);
        if (config == null) {
            throw new KDBizException("当前组织未启用发票云");
        }
        JSONObject body = new JSONObject(true);
        body.put("tin", config.getTaxRegnum());
        body.put("bxd_key", getBillNoCachedInCloud(bill));
        JSONObject response = InvoiceCloudClient.post("invoicecloud.api.attachments", config.getClientId(),
                config.getClientSecret(), body);
        // data may be the list itself or an object holding it under certificateList; anything else
        // gives an empty list.
        Object data = response.get("data");
        if (data instanceof JSONObject) {
            data = ((JSONObject) data).get("certificateList");
        }
        if (data instanceof JSONArray) {
            return ((JSONArray) data).toJavaList(InvoiceAttachmentVo.class);
        }
        return new ArrayList<>();
    }

    /**
     * Shared guard that returns the company's configuration or throws KDBizException.
     */
    private static InvoiceCloudCfgBO requireConfig(Long companyId) {
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(companyId);
        if (config == null) {
            throw new KDBizException("当前组织未启用发票云");
        }
        return config;
    }

    private static String currentUserId() {
        RequestContext context = RequestContext.get();
        // Without a bound request context, an empty user id is sent.
        return context == null ? "" : context.getUserId();
    }
}
