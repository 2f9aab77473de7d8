/*
 * Opens the invoice-cloud pages that an expense form uses on PC and mobile: selecting or importing
 * invoices, viewing and editing them, deleting attachments, the invoice folder and the
 * quick-reimburse flow. The newer entry points check a few inputs and then hand the work to the
 * InvoiceService singleton. The older overloads build their own custom parameters and show the
 * "er_invoicecloudpage_pc" form through FormModel or FormShowParameter. Mobile paths take one of
 * two routes. In the first they ask InvoiceServiceForMob for an IframeParam and post an
 * "openInvoiceCloudPage" IFrameMessage through the client view proxy to the form's "htmlap" HTML
 * control. In the second they open the "er_invoicecloudpage_m" form with the returned URL.
 * registCheckback loads "htmlap" with a hidden iframe pointing at the checkback URL, and
 * invokeClient uses that same URL, with the page id added, as the message target.
 */
package kd.fi.er.formplugin.invoicecloud.usecase;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.IFrameMessage;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.er.business.daily.service.ErMainPageDailyService;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowAllInvoiceIframParam;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowInvoiceIframReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceFromInvoicePackageParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ShowInvoiceUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.WeChatMiniProgramShowInvoiceIframeReqParam;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForMob;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.invoicecloud.transf.bo.SelectedInvoiceInfoBO;
import kd.fi.er.business.servicehelper.InvoiceServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErOrgUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.model.invoice.InvoiceAttachmentVo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.AttachData;
import kd.fi.er.common.utils.Er;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 发票云功能显示相关函数
 */
@SuppressWarnings({"WeakerAccess"})
public class ShowInvoiceCloudPageUtil
{

    // One logger serves every method. Most rejected inputs (null tax number, empty serial list,
    // missing config) are only logged and end the call without telling the user.
    private static Log logger = LogFactory.getLog(ShowInvoiceCloudPageUtil.class);

    // Content sent to the client in place of a real invoice-cloud request when the intranet or dev
    // switch is on. It is a single static map, and invokeClient puts a "pageId" entry into
    // whatever map it gets. So after any dev call this map holds the page id of the most recent
    // caller.
    protected static final Map<String, Object> mapForDev = new HashMap<>();
    static {
        mapForDev.put("dev", "true");
    }

    /**
     * @deprecated
     * @param formPlugin
     * @param model
     */
    @Deprecated
    public static void selectInvoice_pc(final AbstractFormPlugin formPlugin, IDataModel model)
    {
        // Passes a null callback, so the four-argument overload falls back to a default
        // CloseCallBack keyed by the page's form id.
        selectInvoice_pc(formPlugin,model,null);
    }

    @Deprecated
    public static void selectInvoice_pc(final AbstractFormPlugin formPlugin, IDataModel model,CloseCallBack callBack) {
        // Null when the bill has no invoice-owning company; in that case the user has already seen
        // an error notification. The tax number lookup then runs with that null, and the
        // four-argument overload stops quietly if no tax number comes back.
        Long invoiceOrgId = getInvoiceOrgId(formPlugin, model);
        String taxRegNum = KingdeeInvoiceCloudConfig.getTaxRegNum(invoiceOrgId);

        selectInvoice_pc(formPlugin,model,callBack,taxRegNum);
    }


    /**
     * 通过service进行调用
     * @param formPlugin
     * @param model
     * @param callBack
     * @param importRequestParam
     */
    public static void showDeleteAttachPageInPC(final AbstractFormPlugin formPlugin,
                                                IDataModel model,CloseCallBack callBack,
                                                ImportInvoiceIframeUrlReqParam importRequestParam){
        // Hands everything unchanged to the service singleton. Unlike showImportInvoicePageInPC,
        // no fields of the request are checked here.
        InvoiceService invoiceService=InvoiceService.getInstanceService();
        invoiceService.showDeleteAttachPageInPC(formPlugin,model,callBack,importRequestParam);
    }

    public static void showDeleteAttachPageInMob(final AbstractFormPlugin formPlugin,
                                                 IDataModel model,CloseCallBack callBack,
                                                 ImportInvoiceIframeUrlReqParam importRequestParam){
        // Mobile counterpart of the method above, with the same unchecked pass-through to the
        // service.
        InvoiceService invoiceService=InvoiceService.getInstanceService();
        invoiceService.showDeleteAttachPageInMob(formPlugin,model,callBack,importRequestParam);
    }

    public static void showImportInvoicePageInPC(final AbstractFormPlugin formPlugin, IDataModel model,
                                                 CloseCallBack callBack,
                                                 ImportInvoiceIframeUrlReqParam importRequestParam){
        logger.info("【PC端】选择发票");

        // Only a null tax number is rejected, and only with a log entry, so the user sees nothing
        // happen; a blank but non-null number is passed on to the service.
        if(importRequestParam.getTaxRegNum()==null){
            logger.info("企业税号为空：billid="+importRequestParam.getBillId());
            return;
        }
        InvoiceService invoiceService=InvoiceService.getInstanceService();
        invoiceService.showImportInvoicePageInPC(formPlugin,model,callBack,importRequestParam);
    }

    /**
     * 选择发票
     * @deprecated
     * @param model
     * @param callBack
     * @param taxRegNum
     */
    @Deprecated
    public static void selectInvoice_pc(final AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack, String taxRegNum)
    {
        logger.info("【调用前端】选择发票");

        // Returns silently on a null tax number, which happens when getInvoiceOrgId found no
        // company or the org has no tax number configured.
        if(taxRegNum==null)
            return;

        logger.info("【调用前端】选择发票, 企业税号为:" + taxRegNum);

        // These keys make up the whole request the PC page receives: an action name, the company
        // tax number and a flag marking a PC client.
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("actionType", "selectInvoice");
        customParam.put("taxRegNum", taxRegNum);
        //标志在PC端运行
        customParam.put("onPC", true);

        // The cast assumes the primary key is a Long. A new bill has a null or zero key, so an id
        // is generated from the entity type and written back to the model; later calls in this
        // view then see that same id.
        Long billId = (Long) model.getDataEntity().getPkValue();
        if (null == billId || Objects.equals(billId,0L)) {
            // 对于新单据, 生成 id
            billId = ORM.create().genLongId(model.getDataEntityType());
            model.setValue("id", billId);
        }
        // May be null. "bxd_key" is always put, even as null, while "billNumber" is added only
        // when a value exists.
        String billno = APIHelper.getBillNoCachedInCloud(model.getDataEntity());
        String candidateKey = billno;
        customParam.put("bxd_key", candidateKey);

        if (null != billno) {
            customParam.put("billNumber", billno);
        }

        // Modal page of 800 by 530 with its title hidden.
        FormModel formModel = new FormModel(
                "er_invoicecloudpage_pc", "", "14", true, customParam);
        formModel.setWidth(800);
        formModel.setHeight(530);
        formModel.setShowTitle(false);

        // defaultIfNull builds the fallback CloseCallBack eagerly, even when a callback was
        // passed. When it is used, its action id equals the form id "er_invoicecloudpage_pc", so
        // the plugin's close handler can recognise this page closing.
        callBack = ObjectUtils.defaultIfNull(callBack, new CloseCallBack(formPlugin, formModel.getFormId()));
        ShowPageUtils.showPage(formModel, formPlugin, callBack);
    }

    /**
     * 编辑发票
     *
     * @param formPlugin
     * @param model
     * @param serialNo   发票流水号
     */
    public static void showEditInvoicePC(final AbstractFormPlugin formPlugin, IDataModel model,
                                         final String serialNo,CloseCallBack callBack)
    {

        // A blank serial number ends the call with a log entry only. The trailing null passed to
        // the service is the optional extra parameter.
        if(StringUtils.isBlank(serialNo)){
            logger.info("发票流水号为空，无法编辑发票");
            return ;
        }
        InvoiceService invoiceService=InvoiceService.getInstanceService();
        invoiceService.showEditInvoicePageInPC(formPlugin,model,serialNo,callBack,null);
    }
    
    /**
     * 获取发票所属组织
     *
     * @param formPlugin
     * @param model
     * @return
     */
    private static Long getInvoiceOrgId(final AbstractFormPlugin formPlugin, IDataModel model) {
        // Resolves the company whose invoice-cloud settings apply. If the model has an
        // "invoiceorgname" field, its value is itself the key of another field. For example, if it
        // holds "company", the company is read from model.getValue("company"). Without that field,
        // "costcompany" is used.
        DynamicObject costCompanyDO = null;
        IDataEntityProperty invoiceOrgProp = model.getProperty("invoiceorgname");
        if (null != invoiceOrgProp) {
            // 字段invoiceorgname的值是发票归属组织所在字段的标识
            costCompanyDO = (DynamicObject) model.getValue((String) model.getValue("invoiceorgname"));
        } else {
            costCompanyDO = (DynamicObject) model.getValue("costcompany");
        }
        // When no company is found, an error notification asks the user to fill in the cost
        // company and null is returned. Callers pass that null on to the config lookups.
        if (null == costCompanyDO) {
            logger.info("当前单据上的costcompany为空");
            formPlugin
                    .getView()
                    .showErrorNotification(
                            ResManager.loadKDString("费用承担公司为空，请先填写费用承担公司。", "ShowInvoiceCloudPageUtil_0",
                                    "fi-er-formplugin"));
            return null;
        }
        // The primary key of the chosen company object, used as the invoice org id by every config
        // lookup in this class.
        return ErCommonUtils.getPk(costCompanyDO);
    }

    /**
     * 查看发票列表
     * @deprecated
     * @param formPlugin
     * @param model
     */
    @Deprecated
    public static void viewInvoiceLst_pc(final AbstractFormPlugin formPlugin, IDataModel model)
    {
        // Gathers every serial number in the model through InvoiceServiceHelper and resolves the
        // org id. It ends in the org-id overload, which adds optMode "0".
        viewInvoiceLst_pc(formPlugin, model, getSerialNosFrom(model),getInvoiceOrgId(formPlugin,model));
    }


    @Deprecated
    public static void viewInvoiceLst_pc(final AbstractFormPlugin formPlugin, IDataModel model,Collection<String> serialNos)
    {
        // Same route as above, but with a caller-supplied serial list.
        viewInvoiceLst_pc(formPlugin, model, serialNos,getInvoiceOrgId(formPlugin,model));
    }

    /**
     * 在模态框中展示发票列表，使用包装参数方式
     * @param formPlugin
     * @param showInvoiceParam
     */
    public static void viewPcInvocieListInModal(final AbstractFormPlugin formPlugin,
                                                ShowInvoiceUrlReqParam showInvoiceParam){

        // A null or empty serial list, or a null tax number, stops the call with a warning in the
        // log and no message to the user.
        if(showInvoiceParam.getSerialNos()==null ||
                showInvoiceParam.getSerialNos().isEmpty()){
            logger.warn("发票序列号为空");
            return ;
        }

        if(showInvoiceParam.getTaxRegNum()==null){
            logger.warn("企业税号为空");
            return ;
        }
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("actionType", "viewInvoiceList");
        // The whole request goes to the page as one JSON string under "showInvoiceUrlReqParam".
        // The older overloads instead spread the tax number and serial numbers over separate keys.
        customParam.put("showInvoiceUrlReqParam",JSON.toJSONString(showInvoiceParam));


        FormModel formModel = new FormModel(
                "er_invoicecloudpage_pc", "", "14", true, customParam);
        // A wider 1225 by 600 modal. No close callback is given, so closing it does not notify the
        // plugin.
        formModel.setWidth(1225);
        formModel.setHeight(600);
        formModel.setShowTitle(false);

        ShowPageUtils.showPage(formModel, formPlugin);
    }

    /**
     * @deprecated
     * @param formPlugin
     * @param model
     * @param serialNos
     */
    @Deprecated
    public static void viewInvoiceLst_pc(final AbstractFormPlugin formPlugin, IDataModel model,Collection<String> serialNos, String taxRegNum)
    {
        if (taxRegNum == null) {
            logger.warn("企业税号为空");
            return ;
        }

        // The bill key is used twice: it is the cache key for the serial numbers, and it is sent
        // to the page as "billNumber".
        String billNoCachedInCloud = APIHelper.getBillNoCachedInCloud(model.getDataEntity());
        // The serial numbers are pushed to the invoice-cloud cache before the page opens. If that
        // call throws, the exception message is shown and no page opens.
        try {
            APIHelper.putSerialNosToInvoiceCloudCache(taxRegNum, billNoCachedInCloud, serialNos);
        } catch (Exception e) {
            logger.error(e);
            formPlugin.getView().showErrorNotification(e.getMessage());
            return ;
        }
        logger.info("调用前端查看发票列表界面>>> serialNosKey:" + billNoCachedInCloud + ", serialNos:" + serialNos);

        Map<String, Object> customParam = new HashMap<>();
        customParam.put("actionType", "viewInvoiceList");
        customParam.put("taxRegNum", taxRegNum);
        //标志在PC端运行
        customParam.put("onPC", true);
        customParam.put("billNumber", billNoCachedInCloud);
        // Copies the collection into a list so it serialises as a JSON array. For example, serials
        // S1 and S2 become ["S1","S2"].
        customParam.put("serialNo", JSON.toJSONString(Lists.newArrayList(serialNos)));

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("er_invoicecloudpage_pc");
        //打开方式
        formShowParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        //标题
        formShowParameter.setCaption("");
        //是否显示标题
        formShowParameter.setShowTitle(false);
        //向前端页面传参
        formShowParameter.getCustomParams().putAll(customParam);
        //显示前端页面
        formPlugin.getView().showForm(formShowParameter);
    }

    private static List<String> getSerialNosFrom(IDataModel model){
        return InvoiceServiceHelper.getAllSerialNos(model);
    }

    /**
     * 查看发票列表
     *
     * @param formPlugin
     * @param model
     * @param serialNos 发票流水号
     */
    public static void viewInvoiceLst_pc(final AbstractFormPlugin formPlugin, IDataModel model, Collection<String> serialNos,Long invoiceOrgId,String optMode) {

        // Without an invoice-cloud config for the org, including when the org id is null, the call
        // ends with only a warning in the log.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);

        if(config==null){
            logger.warn(invoiceOrgId+"组织的发票云配置为空");
            return ;
        }

        // optMode is sent only when it is not blank. The four-argument overload below always
        // passes "0", so that route always sends optMode=0.
        Map<String,Object> param = Maps.newHashMapWithExpectedSize(1);
        if (StringUtils.isNotBlank(optMode)) {
            param.put("optMode",optMode);
        }

        //获取到InvoiceService
        InvoiceService invoiceService= InvoiceService.getInstanceService();
        invoiceService.showInvoiceListInPC(formPlugin,model,serialNos,config,param);
    }

    public static void viewInvoiceLst_pc(final AbstractFormPlugin formPlugin, IDataModel model, Collection<String> serialNos,Long invoiceOrgId) {
        // Fixes the view mode to "0" for callers that do not choose one.
        viewInvoiceLst_pc(formPlugin, model, serialNos, invoiceOrgId, "0");
    }
    
    /**
     * @deprecated
     * 查看发票
     * @param formPlugin
     * @param model
     * @param invoiceKeys <发票代码>&<发票号>, 以逗号分隔，最后面可能有逗号，如：1730128340&05280399,1730128340&05280399,
     */
    @Deprecated
    public static void viewInvoice_pc(final AbstractFormPlugin formPlugin, IDataModel model, String invoiceKeys)
    {
        // Keys have the form code&number and are separated by commas. String.split drops trailing
        // empty strings, so "c1&n1,c2&n2," gives two keys, and the Set removes duplicates. A null
        // argument throws NullPointerException here.
        Set<String> invoiceKeySet = new HashSet<>(Arrays.asList(invoiceKeys.split(",")));
        viewInvoice_pc(formPlugin, model, invoiceKeySet);
    }

    /**
     * @deprecated
     * 查看发票
     * @param formPlugin
     * @param model
     * @param invoiceKeySet
     */
    @Deprecated
    public static void viewInvoice_pc(final AbstractFormPlugin formPlugin, IDataModel model, Set<String> invoiceKeySet)
    {
        String serialnos = fetchMergeSerialnos(model, invoiceKeySet);
        logger.info("点击发票超链接，serialno: " + serialnos);
        Long invoiceOrgId = getInvoiceOrgId(formPlugin, model);
        // Resolves the org id itself and opens the list built from every serial number in the
        // model, using the default view mode.
        viewInvoiceLst_pc(formPlugin, model, getSerialNosFrom(model),invoiceOrgId);
    }


    /**
     * @deprecated
     *
     * 查看发票
     * 界面入口如消息
     * @param formPlugin
     * @param serialNos 发票流水号
     */
    @Deprecated
    public static void viewInvoice_pc(final AbstractFormPlugin formPlugin,Collection<String> serialNos,String taxRegNum){

        // Both the tax number and a non-empty serial collection are required; otherwise the call
        // ends with a warning in the log.
        if(StringUtils.isEmpty(taxRegNum)){
            logger.warn("企业税号为空, 无法调用发票云查看发票");
            return ;
        }

        if (serialNos == null || serialNos.isEmpty()) {
            logger.warn("发票序列号为空, 无法调用发票云查看发票");
            return;
        }

        // Joins the serials into one string before wrapping it in a list. For S1 and S2 the
        // parameter becomes ["S1,S2"], a single element, whereas the bill-based overload sends
        // ["S1","S2"].
        String serialNosStr= StringUtils.join(serialNos,",");

        logger.info("点击发票超链接，serialno: " + serialNosStr);

        Map<String, Object> customParam = new HashMap<>();
        customParam.put("actionType", "viewInvoice");
        customParam.put("taxRegNum", taxRegNum);
        customParam.put("onPC", true);
        customParam.put("serialNo", JSON.toJSONString(Lists.newArrayList(serialNosStr)));
        FormModel formModel = new FormModel("er_invoicecloudpage_pc", "", "14", true, customParam);
        formModel.setWidth(1225);
        formModel.setHeight(600);
        formModel.setShowTitle(false);
        ShowPageUtils.showPage(formModel, formPlugin);
    }


    /**
     * 单据列表界面点击发票信息超链接跳转到手机发票列表
     * @param evt
     * @param formPlugin
     * @param model
     */
    public static void clickInvoiceLink_m(EventObject evt, final AbstractFormPlugin formPlugin, IDataModel model) {
        // 单据列表
        String key = ((Control) evt.getSource()).getKey();
        // Reacts only to clicks on the "lbl_invoicecount" control; every other source is ignored.
        if ("lbl_invoicecount".equals(key)) {
            // 点击发票超链接
            Long invoiceOrgId = getInvoiceOrgId(formPlugin, model);

            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);

            // No config for the company means nothing is shown and nothing is logged.
            if(config==null)
                return ;

            // If the bill already has a key cached in the cloud, the mini program opens the list
            // by that key. Otherwise the merged serial numbers are computed from the bill's
            // entries.
            String billno = APIHelper.getBillNoCachedInCloud(model.getDataEntity());
            if (billno != null) {
                // 如果保存过，直接用
                showViewInvoiceLst_m(formPlugin, config, billno);
            } else {
                // 没保存过
                // 需要根据发票合并做个处理
                DynamicObjectCollection invoiceEntries = model.getEntryEntity("invoiceentry");
                // keySerialNos is one comma-joined string, so the contains below is a substring
                // test. For example, "S1,S2" contains "S2", so a merge row whose keyserialno is
                // "S2" is kept.
                String keySerialNos = invoiceEntries.stream().map(v -> v.getString("serialno")).collect(Collectors.joining(","));
                DynamicObjectCollection invoicemerge = model.getEntryEntity("invoicemerge");
                Set<String> serialnoSet = invoicemerge.stream()
                        .filter(v -> keySerialNos.contains(v.getString("keyserialno")))
                        .map(v -> v.getString("serialno_merge"))
                        .collect(Collectors.toSet());
                // The merged serials of the matching rows, joined with commas, become the list the
                // mobile page opens with.
                String serialnos = Er.join(serialnoSet, ",");
                showViewInvoicePage_m(formPlugin, config, serialnos);
            }
        }
    }

    // Current time in milliseconds since the epoch, as a decimal string.
    public static String genTimestamp() {
        return String.valueOf(new Date().getTime());
    }
    // A new SecureRandom on each call; the value is a double in [0, 1) rendered by String.valueOf.
    public static String genRandom() {
        SecureRandom secRandom = new SecureRandom();
        return String.valueOf(secRandom.nextDouble());
    }

    // Turns display keys of the form code&number into merged serial numbers. First each invoice
    // entry's comma-separated codes and numbers are paired by position and mapped to that entry's
    // serial. For example, codes "C1,C2", numbers "N1,N2" and serial "S" give C1&N1->S and
    // C2&N2->S. The requested keys are mapped through this table, and every "invoicemerge" row
    // whose keyserialno is among the results contributes its serialno_merge.
    public static String fetchMergeSerialnos(IDataModel model, Set<String> invoiceKeySet){
        String ret = "";
        // Modifies the caller's set. It drops the key made from the " ..." markers, matching the
        // ", ..." suffix stripped from the entry strings below.
        invoiceKeySet.remove(" ...& ...");
        DynamicObjectCollection invoiceEntries = model.getEntryEntity("invoiceentry");
        Map<String,String> map1 = new HashMap<>();
        for (DynamicObject invoiceEntry : invoiceEntries) {
            // Stripping the ", ..." suffix keeps the marker from being split into a code or number
            // of its own.
            String invoiceCodes = invoiceEntry.getString("invoicecode").replace(", ...","");
            String invoiceNos = invoiceEntry.getString("invoiceno").replace(", ...","");
            String serialNo = invoiceEntry.getString("serialno");
            String[] invoiceCodeArr = invoiceCodes.split(",");
            String[] invoiceNoArr = invoiceNos.split(",");
            // Starts at -1 because it is incremented before use, so the first code pairs with
            // number index 0. Each entry needs at least as many numbers as codes; otherwise the
            // lookup throws ArrayIndexOutOfBoundsException.
            int i = -1;
            for (String invoiceCode : invoiceCodeArr) {
                i ++;
                map1.put(String.format("%s&%s",invoiceCode,invoiceNoArr[i]),serialNo);
            }
        }
        // Keys missing from the table map to null. The set keeps a single null for them.
        Set<String> keySerialNos = invoiceKeySet.stream().map(v -> map1.get(v)).collect(Collectors.toSet());
        DynamicObjectCollection invoicemerge = model.getEntryEntity("invoicemerge");
        Set<String> serialnoSet = invoicemerge.stream()
                .filter(v -> keySerialNos.contains(v.getString("keyserialno")))
                .map(v -> v.getString("serialno_merge"))
                .collect(Collectors.toSet());
        // With no matching merge rows the result stays the empty string rather than null.
        if (!serialnoSet.isEmpty()) {
            ret = Er.join(serialnoSet, ",");
        }
        return ret;
    }


    /**
     * 调用手机端选择发票
     * @param formPlugin
     * @param taxRegNum
     * @param bxdKey
     */
    @Deprecated
    public static void showSelectInvoicePage_m(final AbstractFormPlugin formPlugin, String taxRegNum, String bxdKey)
    {
        // Assumes the view's model has "costcompany" set and that its primary key is a Long.
        DynamicObject costCompanyDO = (DynamicObject) formPlugin.getView().getModel().getValue("costcompany");
        Long costCompanyId=(Long) costCompanyDO.getPkValue();
        showSelectInvoicePage_m(formPlugin,taxRegNum,bxdKey,costCompanyId);
    }

    /**
     * 调用手机端选择发票
     * @param formPlugin
     * @param taxRegNum
     * @param bxdKey    实体标识_单据id
     */
    public static void showSelectInvoicePage_m(final AbstractFormPlugin formPlugin, String taxRegNum, String bxdKey,Long costCompanyId)
    {
        // With the intranet switch on, the shared dev map is sent to the client instead of an
        // import request.
        if (ErStdConfig.getBoolean("intranet"))
        {
            invokeClient(formPlugin, "openInvoiceCloudPage", mapForDev);
        } else
        {
            ImportInvoiceIframeUrlReqParam importRequestParam = new ImportInvoiceIframeUrlReqParam();
            // bxdKey is "<entity>_<billId>", split at the last underscore so entity keys may
            // contain underscores. For example, "er_bill_123" gives entity "er_bill" and bill id
            // "123". A key with no underscore makes substring(0, -1) throw.
            int lastUnderline = bxdKey.lastIndexOf('_');
            importRequestParam.setBillId(bxdKey.substring(lastUnderline+1));
            importRequestParam.setTaxRegNum(taxRegNum);

            importRequestParam.setInvoiceCompanyId(costCompanyId);
            importRequestParam.setEntityName(bxdKey.substring(0,lastUnderline));

            InvoiceService.getInstanceService().showImportInvoicePageInMob(formPlugin,
                    formPlugin.getView().getModel(), null, importRequestParam);
        }

    }

    public static void importInvoiceFromInvoicePackageInMob(final AbstractFormPlugin formPlugin,
                                                            Long costCompanyId,Map<String,Object> option){

        // This route checks isDev rather than the "intranet" switch used above.
        if(ErStdConfig.isDev()){
            invokeClient(formPlugin,"openInvoiceCloudPage",mapForDev);
            return ;
        }

        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);

        // Unlike most config checks here, this one also shows the user a tip asking them to enable
        // the invoice cloud.
        if(config==null){
            logger.info(costCompanyId+"组织未启用发票云。");
            formPlugin.getView().showTipNotification(ResManager.loadKDString("当前组织未启用发票云，请先启用。","ShowInvoiceCloudPageUtil_2","fi-er-formplugin"));

            return;
        }
        ImportInvoiceFromInvoicePackageParam request = new ImportInvoiceFromInvoicePackageParam();
        request.setOrgInvoiceId(costCompanyId);

        IframeParam iframeParam;

        try{
            // A missing service is turned into an exception so that the single catch below logs it
            // and shows its message to the user.
            InvoiceServiceForMob invoiceServiceForMob = InvoiceServiceFactory.getSingletonService(InvoiceServiceForMob.class);

            if (invoiceServiceForMob == null) {
                logger.info("【发票云】未找到构造invoiceServiceForMob的服务。");
                throw new Exception(ResManager.loadKDString("【发票云】未找到构造invoiceServiceForMob的服务。", "ImportInvoice_15", "fi-er-formplugin"));
            }

            iframeParam = invoiceServiceForMob.getImportInvoiceFromInvoicePackageIframeParam(request,formPlugin.getView());
        }catch(Exception e){
            logger.error(e);
            formPlugin.getView().showErrorNotification(e.getMessage());
            return ;
        }

        // A null result from the service ends the call without any message.
        if(iframeParam!=null){

            logger.info("【发票夹】iframeParam"+ JSON.toJSONString(iframeParam));

            // 对于移动端, 通过 openInvoiceCloudPage 消息打开导入发票界面
            IFormView view = formPlugin.getControl("htmlap").getView();
            IClientViewProxy proxy = view.getService(IClientViewProxy.class);

            // 发送消息
            IFrameMessage msg = new IFrameMessage("openInvoiceCloudPage", iframeParam.getUrl(), Er.objToJson(iframeParam.getContent()));
            proxy.invokeControlMethod("htmlap", "postMessage", new Object[] { msg });
        }
    }

    /**
     * 点击提示消息超链接，查看发票
     * @param formPlugin
     * @param taxRegNum
     * @param serialnos 发票流水号，多个以逗号分隔
     */
    @Deprecated
    public static void showViewInvoicePage_m(final AbstractFormPlugin formPlugin, String taxRegNum, String serialnos) {
        WeChatMiniProgramShowInvoiceIframeReqParam request = new WeChatMiniProgramShowInvoiceIframeReqParam();

        // serialnos must be non-null. Splitting a comma list such as "S1,S2" gives ["S1","S2"]; an
        // empty string gives a single empty element.
        List<String> serialNosList = Arrays.asList(serialnos.split(","));
        request.setSerialNos(serialNosList);
        request.setTaxRegNum(taxRegNum);
        DynamicObject dataEntity = formPlugin.getView().getModel().getDataEntity();
        // The bill id sent to the cloud is the bill key cached in the cloud, not the database
        // primary key.
        request.setBillId(APIHelper.getBillNoCachedInCloud(dataEntity));
        // Uses the bill number only when the entity type has a "billno" property; otherwise "no"
        // is sent. The H5 variants use "empty" instead.
        String billNo = dataEntity.getDataEntityType().getProperties().contains("billno") ? dataEntity.getString("billno") : "no";
        request.setBillNumber(billNo);
        IframeParam iframParam;

        try{
            InvoiceServiceForMob invoiceServiceForMob = InvoiceServiceFactory.getSingletonService(InvoiceServiceForMob.class);

            if (invoiceServiceForMob == null) {
                logger.info("【发票云】未找到构造invoiceServiceForMob的服务。");
                throw new Exception(ResManager.loadKDString("【发票云】未找到构造invoiceServiceForMob的服务。", "ImportInvoice_15", "fi-er-formplugin"));
            }

            iframParam = invoiceServiceForMob.getWeChatMiniProgramShowInvoiceIframeParam(request,formPlugin.getView());
        }catch(Exception e){
            logger.error(e);
            formPlugin.getView().showErrorNotification(e.getMessage());
            return ;
        }


        IFormView view = formPlugin.getControl("htmlap").getView();
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);

        // 发送消息
        IFrameMessage msg = new IFrameMessage("openInvoiceCloudPage", iframParam.getUrl(), Er.objToJson(iframParam.getContent()));
        proxy.invokeControlMethod("htmlap", "postMessage", new Object[]{msg});

    }

    // Config-based version of the method above; the org id from the config is sent along with the
    // tax number.
    public static void showViewInvoicePage_m(final AbstractFormPlugin formPlugin, InvoiceCloudCfgBO config, String serialnos) {
            WeChatMiniProgramShowInvoiceIframeReqParam request = new WeChatMiniProgramShowInvoiceIframeReqParam();

            List<String> serialNosList = Arrays.asList(serialnos.split(","));
            request.setSerialNos(serialNosList);
            request.setTaxRegNum(config.getTaxRegnum());
            request.setOrgId(config.getInvoiceOrgId());
            DynamicObject dataEntity = formPlugin.getView().getModel().getDataEntity();
            request.setBillId(APIHelper.getBillNoCachedInCloud(dataEntity));
            String billNo = dataEntity.getDataEntityType().getProperties().contains("billno") ? dataEntity.getString("billno") : "no";
            request.setBillNumber(billNo);
            IframeParam iframParam;

            try{
                InvoiceServiceForMob invoiceServiceForMob = InvoiceServiceFactory.getSingletonService(InvoiceServiceForMob.class);

                if (invoiceServiceForMob == null) {
                    logger.info("【发票云】未找到构造invoiceServiceForMob的服务。");
                    throw new Exception(ResManager.loadKDString("【发票云】未找到构造invoiceServiceForMob的服务。", "ImportInvoice_15", "fi-er-formplugin"));
                }

                iframParam = invoiceServiceForMob.getWeChatMiniProgramShowInvoiceIframeParam(request,formPlugin.getView());
            }catch(Exception e){
                logger.error(e);
                formPlugin.getView().showErrorNotification(e.getMessage());
                return ;
            }


            IFormView view = formPlugin.getControl("htmlap").getView();
            IClientViewProxy proxy = view.getService(IClientViewProxy.class);

            // 发送消息
            IFrameMessage msg = new IFrameMessage("openInvoiceCloudPage", iframParam.getUrl(), Er.objToJson(iframParam.getContent()));
            proxy.invokeControlMethod("htmlap", "postMessage", new Object[]{msg});

        }

        /**
         * @deprecated
         * @param formPlugin
         * @param taxRegNum
         * @param invoiceSerialNos
         */
        @Deprecated
        public static void showInvoiceListInMiniProgram(final AbstractFormPlugin formPlugin, String taxRegNum, Set<String> invoiceSerialNos) {

            // A null set ends the call. Blank entries are then filtered out, and an all-blank set
            // also ends it.
            if (invoiceSerialNos == null) {
                return;
            }

            // 调用方数据中可能包含空的数据，这里过滤一下空值
            Set<String> serialNosWithoutEmpty = invoiceSerialNos.stream().filter(s -> StringUtils.isNotBlank(s)).collect(Collectors.toSet());
            if (serialNosWithoutEmpty.isEmpty()) {
                return;
            }

            // A global switch chooses between the H5 form route and the mini-program message
            // route.
            boolean showInvoiceInH5 = ErStdConfig.isShowInvoiceInH5();
            if (showInvoiceInH5) {
                showInvoiceListInMobH5(formPlugin, taxRegNum, serialNosWithoutEmpty);
            } else {
                showViewInvoicePage_m(formPlugin, taxRegNum, StringUtils.join(serialNosWithoutEmpty, ","));
            }
        }

        /**
         * @deprecated
         * @param formPlugin
         * @param config
         * @param invoiceSerialNos
         */
        @Deprecated
        public static void showInvoiceListInMiniProgram(final AbstractFormPlugin formPlugin, InvoiceCloudCfgBO config, Collection<String> invoiceSerialNos) {
            // Goes straight to the service-backed invoice folder.
            showAllInvoiceList(formPlugin, config, invoiceSerialNos);
        }


        public static void showAllInvoiceListInMiniProgram(final AbstractFormPlugin formPlugin, InvoiceCloudCfgBO config, Collection<String> invoiceSerialNos){
            // Same delegation as the deprecated config overload above.
            showAllInvoiceList(formPlugin,config,invoiceSerialNos);
        }

        public static void showInvoiceListInMiniProgram(final AbstractFormPlugin formPlugin, InvoiceCloudCfgBO config, Collection<String> invoiceSerialNos, IDataModel headModel){
            // Uses the supplied headModel, not the view's model, so a caller can point the request
            // at a different data model.
            showInvoiceList(formPlugin,config,invoiceSerialNos,headModel);
        }

        /**
         * @deprecated
         * @param formPlugin
         * @param taxRegNum
         * @param billno
         */
        @Deprecated
        public static void showViewInvoiceLst_m(final AbstractFormPlugin formPlugin, String taxRegNum, String billno) {
            // Builds the mini-program launch content. The configured path gets billNumber and
            // client_id appended with "&". For example, path "p?a=1", bill "B1" and client "c"
            // give "p?a=1&billNumber=B1&client_id=c". The configured path therefore needs to carry
            // a query already.
            Map<String, Object> m = new HashMap<>();
            m.put("invoketype", "invokeMiniProgram");
            m.put("userName", ErStdConfig.get("invoicecloud.miniProg.userName"));
            m.put("miniprogramType", ErStdConfig.get("invoicecloud.miniProg.miniprogramType"));
            m.put("openType", "viewInvoice");
            String path = ErStdConfig.get("invoicecloud.miniProg.path_of_viewlst");

            // The client id is looked up by tax number here; the config overload below reads it
            // straight from the config.
            String client_id = KingdeeInvoiceCloudConfig.getClientId(taxRegNum);
            String fmt = "%s&billNumber=%s&client_id=%s";
            path = String.format(fmt, path, billno, client_id);
            m.put("path", path);
            invokeClient(formPlugin, "openInvoiceCloudPage", m);
        }

        public static void showViewInvoiceLst_m(final AbstractFormPlugin formPlugin, InvoiceCloudCfgBO config, String billno) {
            Map<String, Object> m = new HashMap<>();
            m.put("invoketype", "invokeMiniProgram");
            m.put("userName", ErStdConfig.get("invoicecloud.miniProg.userName"));
            m.put("miniprogramType", ErStdConfig.get("invoicecloud.miniProg.miniprogramType"));
            m.put("openType", "viewInvoice");
            String path = ErStdConfig.get("invoicecloud.miniProg.path_of_viewlst");

            // Taken from the config already loaded for the bill's org, so there is no second
            // lookup.
            String client_id = config.getClientId();
            String fmt = "%s&billNumber=%s&client_id=%s";
            path = String.format(fmt, path, billno, client_id);
            m.put("path", path);
            invokeClient(formPlugin, "openInvoiceCloudPage", m);
        }

        // Builds the checkback URL from the configured value or the client context path plus
        // "invoicecloud/checkback.html", then appends "?pageId=". A configured URL must not
        // already contain a query string.
        public static void invokeClient(final AbstractFormPlugin formPlugin, String type, Map<String, Object> content) {

            IFormView view = formPlugin.getControl("htmlap").getView();
            IClientViewProxy proxy = view.getService(IClientViewProxy.class);

            String url = ErStdConfig.get("invoicecloud.checkback.html.url");
            if (StringUtils.isBlank(url)) {
                url = RequestContext.get().getClientFullContextPath() + "invoicecloud/checkback.html";
            }
            String pageId = formPlugin.getView().getPageId();
            url = url + "?pageId=" + pageId;
            // Writes into the caller's map, including the static mapForDev, before serialising it
            // to JSON.
            content.put("pageId", pageId);
            // 发送消息
            IFrameMessage msg = new IFrameMessage(type, url, Er.objToJson(content));
            proxy.invokeControlMethod("htmlap", "postMessage", new Object[] { msg });
        }



        // Does nothing when the form has no "htmlap" control.
        public static void registCheckback(final AbstractFormPlugin formPlugin) {
            Html htmlap = formPlugin.getControl("htmlap");
            if (htmlap != null) {
                String url = ErStdConfig.get("invoicecloud.checkback.html.url");
                if (StringUtils.isBlank(url)) {
                    url = RequestContext.get().getClientFullContextPath() + "invoicecloud/checkback.html";
                }
                String pageId = formPlugin.getView().getPageId();
                url = url + "?pageId=" + pageId;
                // 注册一个隐藏的checkback页
                String htmlContent = "<iframe id='checkback' name='checkback' style='display:none' src='" + url + "' ></iframe>";
                htmlap.setConent(htmlContent);
            }
        }


        /**
         * @deprecated
         * 手机端发票列表界面
         *
         * @param formPlugin
         * @param taxRegNum
         * @param serialNos
         */
        @Deprecated
        public static void showInvoiceListInMobH5(final AbstractFormPlugin formPlugin, String taxRegNum, Set<String> serialNos) {

            // Deprecated H5 route. It asks the mobile service for an iframe URL and opens it in
            // the "er_invoicecloudpage_m" form.
            DynamicObject dataEntity = formPlugin.getView().getModel().getDataEntity();

            H5ShowInvoiceIframReqParam request = new H5ShowInvoiceIframReqParam();
            request.setBillId(APIHelper.getBillNoCachedInCloud(dataEntity));
            // Defaults to "empty" when the entity type has no "billno" property.
            String billNo = "empty";
            if (dataEntity.getDataEntityType().getProperties().contains("billno")) {
                billNo = dataEntity.getString("billno");
            }
            request.setBillNumber(billNo);

            request.setTaxRegNum(taxRegNum);
            request.setSerialNos(Lists.newArrayList(serialNos));
            IframeParam iframParam;
            try {
                InvoiceServiceForMob invoiceServiceForMob = InvoiceServiceFactory.getSingletonService(InvoiceServiceForMob.class);

                if (invoiceServiceForMob == null) {
                    logger.info("【发票云】未找到构造invoiceServiceForMob的服务。");
                    throw new Exception(ResManager.loadKDString("【发票云】未找到构造invoiceServiceForMob的服务。", "ImportInvoice_15", "fi-er-formplugin"));
                }

                iframParam = invoiceServiceForMob.getH5ShowInvoiceIframParam(request,formPlugin.getView());
            }catch(Exception e){
                formPlugin.getView().showErrorNotification(e.getMessage());
                logger.error(e);
                return ;
            }

            // The mobile form gets only the iframe URL, under customParam.url.
            Map<String, Object> params = new HashMap<>();
            params.put("formId", "er_invoicecloudpage_m");
            Map<String, Object> customMap = new HashMap<>();
            customMap.put("url", iframParam.getUrl());
            params.put("customParam", customMap);
            ShowPageUtils.showMobileForm(params, formPlugin);

        }

        // Same as above, but the tax number and org id come from the config.
        public static void showInvoiceListInMobH5(final AbstractFormPlugin formPlugin, InvoiceCloudCfgBO config, Set<String> serialNos) {

            DynamicObject dataEntity = formPlugin.getView().getModel().getDataEntity();

            H5ShowInvoiceIframReqParam request = new H5ShowInvoiceIframReqParam();
            request.setBillId(APIHelper.getBillNoCachedInCloud(dataEntity));
            String billNo = "empty";
            if (dataEntity.getDataEntityType().getProperties().contains("billno")) {
                billNo = dataEntity.getString("billno");
            }
            request.setBillNumber(billNo);

            request.setTaxRegNum(config.getTaxRegnum());
            request.setSerialNos(Lists.newArrayList(serialNos));
            request.setOrgId(config.getInvoiceOrgId());
            IframeParam iframParam;
            try {
                InvoiceServiceForMob invoiceServiceForMob = InvoiceServiceFactory.getSingletonService(InvoiceServiceForMob.class);

                if (invoiceServiceForMob == null) {
                    logger.info("【发票云】未找到构造invoiceServiceForMob的服务。");
                    throw new Exception(ResManager.loadKDString("【发票云】未找到构造invoiceServiceForMob的服务。", "ImportInvoice_15", "fi-er-formplugin"));
                }

                iframParam = invoiceServiceForMob.getH5ShowInvoiceIframParam(request,formPlugin.getView());
            }catch(Exception e){
                formPlugin.getView().showErrorNotification(e.getMessage());
                logger.error(e);
                return ;
            }

            Map<String, Object> params = new HashMap<>();
            params.put("formId", "er_invoicecloudpage_m");
            Map<String, Object> customMap = new HashMap<>();
            customMap.put("url", iframParam.getUrl());
            params.put("customParam", customMap);
            ShowPageUtils.showMobileForm(params, formPlugin);

        }

        /**
         * @deprecated
         * @param formPlugin
         * @param taxRegNum
         * @param invoiceSerialNos
         */
        @Deprecated
        public static void showAllInvoiceList(final AbstractFormPlugin formPlugin, String taxRegNum, Set<String> invoiceSerialNos) {

            // A null set is treated as empty, and blank serials are filtered out for the
            // mini-program branch.
            if (invoiceSerialNos == null) {
                invoiceSerialNos = Sets.newHashSet();
            }
            // 调用方数据中可能包含空的数据，这里过滤一下空值
            Set<String> serialNosWithoutEmpty = invoiceSerialNos.stream().filter(s -> StringUtils.isNotBlank(s)).collect(Collectors.toSet());

            boolean showInvoiceInH5 = ErStdConfig.isShowInvoiceInH5();
            if (showInvoiceInH5) {
                // This branch looks the config up by tax number rather than by org id.
                showAllInvoiceListInMobH5(formPlugin, KingdeeInvoiceCloudConfig.getConfig(taxRegNum), Lists.newArrayList(invoiceSerialNos));
            } else {
                showViewInvoicePage_m(formPlugin, taxRegNum, StringUtils.join(serialNosWithoutEmpty, ","));
            }
        }

        /**
         * 发票夹
         * @param formPlugin
         * @param config
         * @param invoiceSerialNos
         */
        public static void showAllInvoiceList(final AbstractFormPlugin formPlugin, InvoiceCloudCfgBO config, Collection<String> invoiceSerialNos){
            // Uses the view's own model and no extra parameters.
            InvoiceService.getInstanceService().showInvoiceListInMob(
                    formPlugin, formPlugin.getView().getModel(), invoiceSerialNos, config, null);
        }

        /**
         * 查看发票
         * @param formPlugin
         * @param config
         * @param invoiceSerialNos
         * @param model
         */
        public static void showInvoiceList(final AbstractFormPlugin formPlugin, InvoiceCloudCfgBO config,
                                           Collection<String> invoiceSerialNos, IDataModel model) {
            // Same service call, but with the caller's model instead of the view's.
            InvoiceService.getInstanceService().showInvoiceListInMob(formPlugin, model, invoiceSerialNos, config, null);
        }

        private static void showAllInvoiceListInMobH5(final AbstractFormPlugin formPlugin, InvoiceCloudCfgBO config, List<String> serialNos) {

            H5ShowAllInvoiceIframParam request = new H5ShowAllInvoiceIframParam();
            // Reads "billno" without checking that the property exists, unlike the other mobile
            // helpers.
            DynamicObject dataEntity = formPlugin.getView().getModel().getDataEntity(true);
            request.setBillId(APIHelper.getBillNoCachedInCloud(dataEntity));
            request.setBillNumber(dataEntity.getString("billno"));
            request.setTaxRegNum(config.getTaxRegnum());
            request.setSerialNos(serialNos);
            request.setOrgId(config.getInvoiceOrgId());
            IframeParam iframParam;
            try {
                InvoiceServiceForMob invoiceServiceForMob = InvoiceServiceFactory.getSingletonService(InvoiceServiceForMob.class);

                if (invoiceServiceForMob == null) {
                    logger.info("【发票云】未找到构造invoiceServiceForMob的服务。");
                    throw new Exception(ResManager.loadKDString("【发票云】未找到构造invoiceServiceForMob的服务。", "ImportInvoice_15", "fi-er-formplugin"));
                }

                // Same service guard as the other mobile helpers, but this one asks for the
                // all-invoices iframe.
                iframParam = invoiceServiceForMob.getH5ShowAllInvoiceIframParam(request,formPlugin.getView());
            }catch(Exception e){
                logger.error(e);
                formPlugin.getView().showErrorNotification(e.getMessage());
                return ;
            }

            Map<String, Object> params = new HashMap<>();
            params.put("formId", "er_invoicecloudpage_m");
            Map<String, Object> customMap = new HashMap<>();
            customMap.put("url", iframParam.getUrl());
            params.put("customParam", customMap);
            ShowPageUtils.showMobileForm(params, formPlugin);
        }

    /**
     * 一键报销时打开票夹
     * @param formPlugin
     * @param formId
     * @param actionId
     * @param showType
     * @param costCompanyId
     */

    public static void showCosmicInvoiceListOnMob(final AbstractFormPlugin formPlugin, String formId,String actionId,ShowType showType,Long costCompanyId){


        // Needs an invoice-cloud config for the company; without one the user gets a tip asking to
        // enable it and no page opens.
        IFormView view = formPlugin.getView();
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);

        if(config==null){
            view.showTipNotification(ResManager.loadKDString("当前组织未启用发票云，请先启用。","ShowInvoiceCloudPageUtil_2","fi-er-formplugin"));
            return ;
        }

        FormShowParameter param = new FormShowParameter();

        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        // On close, the plugin's callback receives the caller's actionId.
        param.setCloseCallBack(new CloseCallBack(formPlugin,actionId));

        Map<String,Object> customParams = new HashMap<>(16);

        customParams.put("entityId","quickReim");
        customParams.put("billType","quickReim");

        // Each opening gets a new synthetic identity: "QR-" plus a random UUID as the bill number,
        // and "QucikReimId-" plus the current milliseconds as the bill id, so no saved bill is
        // needed.
        String billno = "QR-" + UUID.randomUUID();
        String billId = "QucikReimId-" + System.currentTimeMillis();

        customParams.put("billNo", billno);
        customParams.put("billId", billId);
        customParams.put("orgId",costCompanyId);

        // A one-element list holding the company's tax number and name from the config.
        List<Map> companyInfo = new ArrayList<>(16);
        Map<String,Object> companyInfoMap = new HashMap<>();
        companyInfoMap.put("taxNo", config.getTaxRegnum());
        companyInfoMap.put("name",config.getFirmname());
        companyInfo.add(companyInfoMap);

        customParams.put("companyInfo ",companyInfo);

        // Flags requesting upload and the invoice-box mode on the opened page.
        customParams.put("needUpload", true);
        customParams.put("invoiceBox","1");

        param.setCustomParams(customParams);
        logger.info("【一键报销】打开票夹，参数customParams为：{}",customParams);

        view.showForm(param);
    }

    /**
     *
     *  处理一键报销发票确认后,将一键提交返回的发票信息传递回来,以供后续处理
     * @param invoiceVos
     * @param attachmentVos
     * @param mscanType
     * @param plugin
     */
    public static void openQuickReimList(List<InvoiceVO> invoiceVos, List attachmentVos,
                                         String mscanType, AbstractFormPlugin plugin){
        // The daily service from the view is used to resolve the cost company.
        ErMainPageDailyService erMainPageDailyService = plugin.getView().getService(ErMainPageDailyService.class);
        // 费用承担公司不可为空
        Long costCompanyId = ErOrgUtils.getCostCompanyId(plugin, erMainPageDailyService);
        // Stops without any message of its own when there is no cost company or no invoice-cloud
        // config for it.
        if (costCompanyId == null) {
            return;
        }
        // 发票云是否开通
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
        if(config==null){
            return ;
        }

        // 封装为bo
        SelectedInvoiceInfoBO selectedInvoiceInfoBO = new SelectedInvoiceInfoBO();
        selectedInvoiceInfoBO.setInvoiceVOs(invoiceVos);
        // The element type of the first attachment decides the field: InvoiceAttachmentVo goes to
        // attachmentVOs and AttachData goes to attachData. Lists of any other type are not stored.
        if(attachmentVos != null && !CollectionUtils.isEmpty(attachmentVos)){
            if(attachmentVos.get(0) instanceof InvoiceAttachmentVo){
                selectedInvoiceInfoBO.setAttachmentVOs(attachmentVos);
            }else if(attachmentVos.get(0) instanceof  AttachData){
                selectedInvoiceInfoBO.setAttachData(attachmentVos);
            }
        }


        // The whole selection travels to the next form as one JSON string.
        String invoiceJson = JSON.toJSONString(selectedInvoiceInfoBO);
        showQuickReimburseListOnMob(plugin,costCompanyId, invoiceJson, mscanType);

    }

        public static void showQuickReimburseListOnMob(final AbstractFormPlugin formPlugin, Long costCompanyId, String invoiceJson, String mscanType){

            // Opens the quick-reimburse mobile form as a floating page under app "exp". Its
            // parameters are the selection JSON, the cost company id and the scan type. Its close
            // callback uses the action id "IMPORT_INVOICE_IN_MOB".
            MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
            formShowParameter.setFormId("er_quickreimmob");
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("selectedInvoiceInfoBo", invoiceJson);
            paramMap.put("costcompany", costCompanyId);
            paramMap.put("mscantype", mscanType);
            formShowParameter.setCustomParams(paramMap);
            formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
            formShowParameter.setCaption(ResManager.loadKDString("一键报销", "ShowInvoiceCloudPageUtil_1", "fi-er-formplugin"));
            formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "IMPORT_INVOICE_IN_MOB"));
            formShowParameter.setAppId("exp");
            formPlugin.getView().showForm(formShowParameter);
        }
}
