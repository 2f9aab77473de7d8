/*
 * Helpers for invoice-import form plugins that bring invoices and their attachments from the
 * invoice cloud into an expense bill. Attachment lists come from a backend temporary store on PC
 * or from the callback message on mobile. They are given a uid prefix and compared with the bill's
 * attachment panel, then written to the invoiceattachinfo entry and uploaded to the panel through
 * the temporary file cache. Panel lookups climb from the current view to parent pages when the
 * invoice was imported from a detail page. Other methods parse callback JSON, run extension hooks
 * before plugin.executeProcess, import quick-reimbursement packages and refresh the invoice count
 * and amount labels.
 */
package kd.fi.er.formplugin.invoicecloud.v2.service.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.invoicecloud.transf.bo.SelectedInvoiceInfoBO;
import kd.fi.er.business.invoicecloud.util.InvoicePackageUtil;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.AttachmentCountUtils;
import kd.fi.er.business.utils.AttachmentUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.attachment.AttachmentData;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceAttachmentVo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.AttachData;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoicePlugin;
import kd.fi.er.formplugin.invoicecloud.v2.service.InvoiceFormPluginService;
import kd.fi.er.formplugin.invoicecloud.v2.service.InvoicePluginServiceFactory;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice;

import org.apache.commons.lang3.StringUtils;

/**
 * 描述，发票表单插件辅助类
 */
public class InvoicePluginUtils {
    /**
     * Only static field; every method works on the views, models and page caches passed in, so no
     * state is shared between calls except what they write there.
     */
    private static final Log log = LogFactory.getLog(InvoicePluginUtils.class);

    /**
     * 2.0 保存附件
     *
     * @param plugin
     * @param view
     * @param attachData
     */
    public static void saveAttachment(AbstractImportInvoicePlugin plugin, IFormView view, List<AttachData> attachData) {
        // A null or empty list is only logged: the bill is not flagged and no attachment is
        // touched.
        if (attachData != null && attachData.size() > 0) {
            // 从发票云回来，需要将单据设置为已调用发票云
            setNeedInvokeInvoiceCloud(view.getModel());
            // Each AttachData is converted to the AttachVo shape that updateAttachments consumes.
            List<AttachVo> attachVos = attachData.stream().map(e -> e.toAttachVO()).collect(Collectors.toList());
            // replaceAll is false, so existing entry rows and panel attachments are kept and only
            // attach numbers not yet present are added.
            updateAttachments(plugin, view, false, attachVos);
        } else {
            log.info("发票集成,同步附件-->结束,没有附件数据");
        }
    }

    /**
     * 从发票云回来，需要将单据设置为已调用发票云
     */
    public static void setNeedInvokeInvoiceCloud(IDataModel model) {
        // 从发票云回来，需要将单据设置为已调用发票云
        if (model.getProperty("invokeinvoicecloud") != null) {
            // The check lets forms whose entity has no invokeinvoicecloud field pass through
            // unchanged; the value is only ever set to true here, never reset.
            model.setValue("invokeinvoicecloud", Boolean.TRUE);
        }
    }

    /**
     * 同步发票附件
     *
     * @param plugin
     */
    public static void getInvoiceAttachments(AbstractImportInvoicePlugin plugin) {
        // Delegates with an empty message; the message is only read on the non-PC path, where
        // attachments come from the callback instead of the backend.
        getInvoiceAttachments(plugin, "");
    }

    /**
     * 同步发票附件
     *
     * @param plugin
     * @param msg    小程序选票回调参数
     */
    public static void getInvoiceAttachments(AbstractImportInvoicePlugin plugin, String msg) {

        log.info("发票集成,同步附件-->开始 : " + msg);
        IFormView view = plugin.getView();
        try {
            // Resolved up front because the parent must also be refreshed and receive the form
            // action after a panel upload.
            IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
            // The model and panel returned may belong to the parent or grandparent view when the
            // invoice was imported from a detail page, so model is not necessarily view's own.
            Map<String, Object> attachmentAndModel = getAttachmentPanel(plugin);
            IDataModel model = (IDataModel) attachmentAndModel.get("model");
            AttachmentPanel filePanel = (AttachmentPanel) attachmentAndModel.get("panel");
            // Work continues if there is a panel or an invoiceattachinfo entry; with neither,
            // there is nowhere to store the attachments.
            boolean hasEntry = model.getProperty("invoiceattachinfo") != null;
            if(filePanel == null && !hasEntry) {
                return;
            }
            DynamicObject dataEntity = model.getDataEntity();
            if (dataEntity == null) {
                return;
            }
            // The plugin's cost company is preferred, with the model's costcompany field as
            // fallback; on PC its primary key scopes the backend attachment query.
            DynamicObject costCompany = plugin.getCostCompanyDO();
            if (costCompany == null) {
                costCompany = (DynamicObject) model.getValue("costcompany");
            }
            if (costCompany == null) {
                return;
            }
            List<InvoiceAttachmentVo> invoiceAttachments = null;
            //第一步 获取发票中的附件数据
            if (plugin.isPc()) {
                //执行发票逻辑结束，从后台获取数据并放到附件对象列表中
                invoiceAttachments = APIHelper.getTempInvoiceAttachments(dataEntity, ErCommonUtils.getPk(costCompany));
            } else {
                // Non-PC path: the callback carries the list itself. With the mini-program config
                // on it is read from data.extraData.certificateList; otherwise the message must
                // contain both version and option, and the list is option.certificateList. Any
                // other shape leaves the list null and ends the method below.
                JSONObject jsonObject = JSON.parseObject(msg);
                if (ErStdConfig.isInvokeMiniProgramInImportInvoice()) {
                    if (jsonObject.containsKey("data")) {
                        jsonObject = jsonObject.getJSONObject("data");
                        if (jsonObject.containsKey("extraData")) {
                            JSONObject option = jsonObject.getJSONObject("extraData");
                            if (option != null && option.containsKey("certificateList")) {
                                invoiceAttachments = JSON.parseArray(option.getString("certificateList"), InvoiceAttachmentVo.class);
                            }
                        }
                    }
                } else if (jsonObject.containsKey("version") && jsonObject.containsKey("option")) {
                    JSONObject option = jsonObject.getJSONObject("option");
                    if (option != null && option.containsKey("certificateList")) {          // 获取附件信息
                        invoiceAttachments = JSON.parseArray(option.getString("certificateList"), InvoiceAttachmentVo.class);
                    }
                }
            }
            if (invoiceAttachments == null || invoiceAttachments.isEmpty()) {
                log.info("发票集成,同步附件-->结束,没有附件数据");
                return;
            }
            // Null elements are dropped because the toMap below calls getSerialNo on every
            // element.
            invoiceAttachments = invoiceAttachments.stream().filter(Objects::nonNull).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(invoiceAttachments)) {
                log.info("发票集成,同步附件-->结束,没有附件数据");
                return;
            }
            // 从发票云回来，需要将单据设置为已调用发票云
            setNeedInvokeInvoiceCloud(model);
            // 为序列号加上发票附件的uid前缀
            invoiceAttachments.forEach(e -> {
                // Example: serial number 123 becomes rc-upload-ia-123, the same uid form invoice
                // attachments have in the panel, so the two sets can be compared by key.
                e.setSerialNo("rc-upload-ia-" + e.getSerialNo());
            });
            //第二步 如果开启了同步附件到发票
            //    第2.1步 如果是pc则将要新增的附件写入附件控件中
            //    第2.2步 将附件信息写入附件分录中

            //发票返回的附件信息
            Map<String, InvoiceAttachmentVo> invoiceAttachmentsMap = invoiceAttachments.stream().collect(Collectors.toMap(InvoiceAttachmentVo::getSerialNo, e -> e));

            // Panel upload needs both the sync config and a panel; the entry update at the end of
            // the try block runs either way.
            if (KingdeeInvoiceCloudConfig.syncInvoiceAttachmentToBill() && filePanel != null) {
                if (plugin.isPc()) {
                    // PC reconciliation. Example: the panel holds ia-1 and ia-2, the cloud returns
                    // ia-2 and ia-3. Then ia-1 is removed from the panel, ia-2 is left alone and
                    // only ia-3 is uploaded. Panel entries without the prefix are never
                    // considered.
                    List<Map<String, Object>> billAttachmentData = filePanel.getAttachmentData();
                    log.info("发票集成,同步附件-->单据上原有的附件," + SerializationUtils.toJsonString(billAttachmentData));
                    //获取必要信息
                    Map<String, Map<String, Object>> billAttachmentMap = billAttachmentData.stream().filter(e -> e != null && StringUtils.startsWith(((String) e.get("uid")), "rc-upload-ia-")).collect(Collectors.toMap(e -> (String) e.get("uid"), e -> e));
                    //单据上有的附件
                    Set<String> uids = new HashSet<>(billAttachmentMap.keySet());
                    //单据上要新增的附件
                    Set<String> invoiceAttachmentSerialNos = new HashSet<>(invoiceAttachmentsMap.keySet());
                    //要新增的附件，单据上删除
                    invoiceAttachmentSerialNos.forEach(e -> {
                        Map<String, Object> remove = billAttachmentMap.remove(e);
                    });
                    log.info("发票集成,同步附件-->单据上需删除掉的附件," + SerializationUtils.toJsonString(billAttachmentMap));
                    //删除
                    billAttachmentMap.values().forEach(e -> {
                        filePanel.remove(e);
                    });
                    //再次为本次需要新增的附件赋值
                    uids.forEach(e -> {
                        InvoiceAttachmentVo remove = invoiceAttachmentsMap.remove(e);
                    });
                }
                log.info("发票集成,同步附件-->本次追加的附件:" + SerializationUtils.toJsonString(invoiceAttachmentsMap));


                //为这些新增的发票集成同步过来的附件设置类型和uid
                Iterator<Map.Entry<String, InvoiceAttachmentVo>> iterator = invoiceAttachmentsMap.entrySet().iterator();
                // 一次性上传到附件面板
                List<Map<String, Object>> newAttachments = new ArrayList<>(invoiceAttachmentsMap.size());
                // Each remaining attachment is turned into a panel map; null or empty maps from
                // the builder are skipped instead of uploaded.
                while (iterator.hasNext()) {
                    Map.Entry<String, InvoiceAttachmentVo> invoiceAttachment = iterator.next();
                    InvoiceAttachmentVo attachment = invoiceAttachment.getValue();
                    Map<String, Object> invoiceAttachmentMap = AttachmentUtils.buildInvoiceAttachmentMap(attachment);
                    if (invoiceAttachmentMap != null && !invoiceAttachmentMap.isEmpty()) {
                        newAttachments.add(invoiceAttachmentMap);
                    }
                }
                // All new attachments go to the panel in a single upload call.
                filePanel.upload(newAttachments);
                // 刷新附件面板
                String attachmentPanelId = plugin.getAttachmentPanelId();
                // The current view and, if present, the parent are refreshed. sendFormAction lets
                // the parent's pending changes reach the client together with this view's
                // response.
                view.updateView(attachmentPanelId);
                if (parentView != null) {
                    parentView.updateView(attachmentPanelId);
                    view.sendFormAction(parentView);
                }
            } else {
                log.info("发票集成,AbstractImportInvoicePlugin_getInvoiceAttachments: 未开启同步附件");
            }
            // The prefix is removed again, so the entry stores the raw serial number. replaceAll
            // follows isPc: on PC, entry rows and panel items missing from this result are
            // deleted, while mobile only appends.
            updateAttachments(plugin, view, plugin.isPc(), invoiceAttachments.stream().map(e -> {
                e.setSerialNo(e.getSerialNo().replace("rc-upload-ia-", ""));
                return e.toAttachVO();
            }).collect(Collectors.toList()));
        } catch (Exception e) {
            // Any failure is shown as a tip and logged; the exception is not passed to the caller.
            view.showTipNotification(e.getMessage());
            log.error("发票集成,AbstractImportInvoicePlugin_getInvoiceAttachments: 从发票云拉取附件失败: ", e);
        }
        log.info("发票集成,同步附件-->结束");
    }
    /**
     * 新版发票集成将附件，全部写入附件分录
     *
     * @param plugin 当前界面处理类
     * @param view   当前界面对象
     */
    public static void updateAttachments(AbstractFormPlugin plugin, IFormView view, boolean replaceAll, List<AttachVo> attachVos) {
        // Delegates with tempDetelteAttachment false, so panel attachments missing from the import
        // are removed one by one with filePanel.remove.
        updateAttachments(plugin, view, replaceAll, attachVos, false);
    }

    /**
     * 新版发票集成将附件，全部写入附件分录
     *
     * @param plugin 当前界面处理类
     * @param view   当前界面对象
     */
    public static void updateAttachments(AbstractFormPlugin plugin, IFormView view, boolean replaceAll, List<AttachVo> attachVos, boolean tempDetelteAttachment) {
        log.info("发票集成,同步附件-->开始" + SerializationUtils.toJsonString(attachVos));
        try {
            //开关，是否同步附件到单据，红冲，小程序是没有附件面板的
            boolean syncToBill = KingdeeInvoiceCloudConfig.syncInvoiceAttachmentToBill();

            // Default panel id, used when the plugin is not an AbstractImportInvoicePlugin and so
            // has no own id.
            String attachPanelId = "attachmentpanel";
            if (plugin instanceof AbstractImportInvoicePlugin) {
                attachPanelId = ((AbstractImportInvoicePlugin) plugin).getAttachmentPanelId();
            }
            IFormView viewWithPanel = view;
            AttachmentPanel filePanel = viewWithPanel.getControl(attachPanelId);
            int level = 1 ;
            // Climbs at most three parent pages. level records where the panel was found: 1 means
            // the current view, 2 the parent, 3 the grandparent. Example: found on the parent, the
            // loop runs once and level is 2. Nothing found after three steps gives level 4; a
            // missing parent stops the climb early.
            while (filePanel == null && level <= 3) {
                viewWithPanel = viewWithPanel.getViewNoPlugin(viewWithPanel.getFormShowParameter().getParentPageId());
                if(viewWithPanel == null) {
                    break;
                }
                filePanel = viewWithPanel.getControl(attachPanelId);
                level ++ ;
            }
            log.info(String.format("发票集成,同步附件-->当前为 %d 级明细界面导入发票", level));
            // Without a panel nothing is written, not even the attachment entry, unlike
            // getInvoiceAttachments.
            if (filePanel == null ) {
                return;
            }
            IDataModel model = viewWithPanel.getModel();
            String attachEntryId = "invoiceattachinfo";
            boolean hasAttachEntry = model.getProperty(attachEntryId) != null;
            // 过滤掉没有附件序列号的附件信息
            List<AttachVo> attachments = attachVos.stream().filter(e -> StringUtils.isNotBlank(e.getAttachNo())).collect(Collectors.toList());
            Set<String> importAttachNos = attachments.stream().map(e -> e.getAttachNo()).collect(Collectors.toSet());
            // replaceAll removes what this import no longer contains; attachments still present
            // are kept and are not rewritten.
            if (replaceAll) {
                if (hasAttachEntry) {
                    DynamicObjectCollection attachEntries = model.getEntryEntity(attachEntryId);
                    Map<String, Integer> attachEntrySeqMap = new HashMap<>(attachEntries.size());
                    //原单据中已经有的附件（需要删除的序列号）
                    Set<String> attachNosToRemove = attachEntries.stream().map(m -> m.getString("attachno")).collect(Collectors.toSet());
                    attachNosToRemove.removeAll(importAttachNos);
                    log.info("同步附件，对比后要删除的附件序列号 :" + attachNosToRemove);
                    // 因为删除过程中会影响索引，因此再创建一个索引列表
                    Set<Integer> indexesToRemove = new HashSet<>(attachNosToRemove.size());
                    for (int i = 0; i < attachEntries.size(); i++) {
                        if (attachNosToRemove.contains(attachEntries.get(i).getString("attachno"))) {
                            indexesToRemove.add(i);
                        }
                    }
                    log.info("同步附件，对比后要删除的附件分录行号 :" + indexesToRemove);
                    if (indexesToRemove.size() > 0) {
                        // All collected rows are deleted in one call with their original indexes.
                        model.deleteEntryRows(attachEntryId, indexesToRemove.stream().mapToInt(Integer::intValue).toArray());
                        // 如果开启了星航发票云，将删除的附件序列号记录到页面缓存
                        if(KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud()) {
                            IPageCache pageCache = viewWithPanel.getPageCache();
                            String attachnos = pageCache.get("cache_attachno_bydelete_invoice");
                            Set oldAttachnos = new HashSet(0);
                            if(StringUtils.isNotBlank(attachnos)) {
                                oldAttachnos = JSON.parseObject(attachnos, Set.class);
                            }
                            attachNosToRemove.addAll(oldAttachnos);
                            pageCache.put("cache_attachno_bydelete_invoice", SerializationUtils.toJsonString(attachNosToRemove));
                        }
                    }
                }

                // Panel side of replaceAll. Only attachments that isInvoiceAttach recognises by
                // uid are examined; others stay in the panel whatever the import holds.
                if (syncToBill) {
                    //单据上原有的附件
                    List<Map<String, Object>> billAttachmentData = filePanel.getAttachmentData();
                    List<Map<String, Object>> removeResults = Lists.newArrayListWithExpectedSize(billAttachmentData.size());
                    for (Map<String, Object> billAttach : billAttachmentData) {
                        String uid = (String) billAttach.get("uid");
                        if (!AttachmentCountUtils.isInvoiceAttach(uid)) {
                            continue;
                        }
                        String attachNo = AttachmentCountUtils.getRealAttachNo(uid);
                        // With isEnableXhInvoiceCloud on and tempDetelteAttachment true, missing
                        // attachments are gathered and passed together to
                        // DeleteAttachmentByDeleteInvoiceUtil; otherwise the next check removes
                        // them one at a time.
                        if(KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud() && tempDetelteAttachment) {
                            if (!importAttachNos.contains(attachNo)) {
                                removeResults.add(billAttach);
                                continue;
                            }
                        }
                        if (!importAttachNos.contains(attachNo)) {
                            //单据上有的，在这次删除中不包含，那么就要删除
                            filePanel.remove(billAttach);
                        }
                    }
                    if(removeResults.size() > 0) {
                        // 按删除的发票移除附件
                        DeleteAttachmentByDeleteInvoiceUtil.removeAttachmentByInvoice(viewWithPanel, filePanel, removeResults);
                    }
                }
            }
            //关联附件分录
            if (hasAttachEntry) {
                // 附件分录中已有的附件
                DynamicObjectCollection attachEntries = model.getEntryEntity(attachEntryId);
                // 拉下来后单据已有的附件序列号
                Set<String> attachNoLeft = attachEntries.stream().map(e -> e.getString("attachno")).collect(Collectors.toSet());
                // 需要添加的附件信息
                List<AttachVo> attachmentsToAdd = attachments.stream().filter(e -> !attachNoLeft.contains(e.getAttachNo())).collect(Collectors.toList());

                if (!CollectionUtils.isEmpty(attachmentsToAdd)) {
                    // The returned indexes are in creation order, so addedIndexes[i] is the row
                    // for attachmentsToAdd.get(i).
                    int[] addedIndexes = model.batchCreateNewEntryRow(attachEntryId, attachmentsToAdd.size());
                    DataEntityPropertyCollection properties = model.getDataEntity().getDynamicObjectCollection(attachEntryId).getDynamicObjectType().getProperties();
                    // attachserialno is written only when the entry type declares that property.
                    boolean existAttachSerialno = properties.containsKey("attachserialno");
                    for (int i = 0; i < attachmentsToAdd.size(); i++) {
                        AttachVo attachData = attachmentsToAdd.get(i);
                        int index = addedIndexes[i];
                        model.setValue("attachno", attachData.getAttachNo(), index);
                        model.setValue("attachname", attachData.getAttachName(), index);
                        model.setValue("originalname", attachData.getOriginalName(), index);
                        model.setValue("attachremark", attachData.getRemark(), index);
                        model.setValue("gathertime", attachData.getGatherTime(), index);
                        model.setValue("attachtype", attachData.getAttachType(), index);
                        model.setValue("attachurl", attachData.getAttachUrl(), index);
                        if(existAttachSerialno) {
                            model.setValue("attachserialno", attachData.getSerialNo(), index);
                        }
                    }
                }
            }

            // Compared with the invoice attach numbers currently in the panel, after any removals
            // above, so only missing attachments are uploaded.
            if (syncToBill) {
                //单据上原有的附件序列号
                Set<String> attachNoLeft = AttachmentCountUtils.getInvoiceAttachmentSerialNoSet(filePanel);
                //需要写进单据上的附件信息
                List<AttachVo> attachmentsToAdd = attachments.stream().filter(e -> !attachNoLeft.contains(e.getAttachNo())).collect(Collectors.toList());

                log.info("发票集成,同步附件-->本次追加的附件:" + SerializationUtils.toJsonString(attachmentsToAdd));
                List<Map<String, Object>> newAttachmentDatas = Lists.newArrayListWithExpectedSize(attachmentsToAdd.size());
                //复制一份附件到临时缓存后上传
                long currentTimeMillis = System.currentTimeMillis();
                for (AttachVo attachDataFromInvoiceCloud : attachmentsToAdd) {
                    AttachmentData attachmentDataForUpload = new AttachmentData();
                    attachmentDataForUpload.setBillPkId(String.valueOf(model.getDataEntity().getPkValue()));
                    //附件后缀问题，拼接好在传进去
                    String attachmentName = attachDataFromInvoiceCloud.getAttachName();
                    String type = "";
                    String attachUrl = attachDataFromInvoiceCloud.getAttachUrl();
                    // The extension is taken from the URL after its last dot; if there is no dot,
                    // the file service's real path is tried. Example: a URL ending in file.pdf
                    // gives pdf. A dot only in a folder name gives an invalid suffix, which then
                    // falls back to the type derived from getAttachType.
                    if (StringUtils.isNotBlank(attachUrl)) {
                        //优先通过地址判断后缀，有些路径就存的类似.jpg字符串，所以可以这样
                        int lastIndexOfDot = attachUrl.lastIndexOf('.');
                        if (lastIndexOfDot >= 0) {
                            type = attachUrl.substring(lastIndexOfDot + 1);
                        } else {    //拼接realpath，再取后缀
                            final FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
                            String decodeUrl = attachmentFileService.getFileServiceExt().getRealPath(attachUrl);
                            lastIndexOfDot = decodeUrl.lastIndexOf('.');
                            if (lastIndexOfDot >= 0) {
                                type = decodeUrl.substring(lastIndexOfDot + 1);
                            }
                        }
                    }
                    if (!AttachmentUtils.AttType.isValid(type)) {
                        type = AttachmentUtils.AttType.getExtByType(attachDataFromInvoiceCloud.getAttachType());
                    }
                    attachmentDataForUpload.setType(type);
                    // Example: name invoice and type pdf give invoice.pdf; a name already ending
                    // in .pdf is left as it is.
                    if (!attachmentName.endsWith("." + type)) {
                        attachmentName = attachmentName + "." + type;
                    }
                    attachmentDataForUpload.setName(attachmentName);
                    //把附件从存储拉下来，然后上传到服务器临时缓存
                    final FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
                    // The stored file is read fully into memory and saved through the temporary
                    // file cache. The returned URL and the byte count are what the panel upload
                    // uses.
                    try (InputStream inputStream = attachmentFileService.getInputStream(attachDataFromInvoiceCloud.getAttachUrl())) {
                        byte[] bytes = ByteStreams.toByteArray(inputStream);
                        //放到临时文件上传中
                        String filePath = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(attachmentName, new ByteArrayInputStream(bytes), 1000 * 30 );
                        attachmentDataForUpload.setUrl(filePath);
                        attachmentDataForUpload.setSize(bytes.length);
                    } catch (IOException e) {
                        log.error("发票集成,", e);
                        view.showErrorNotification(ResManager.loadKDString("从发票云拉取附件失败。", "AbstractImportInvoicePlugin_7", "fi-er-formplugin"));
                        return;
                    }
                    attachmentDataForUpload.setClient("web");
                    // The uid is the invoice prefix plus the attach number, the form
                    // getRealAttachNo and getInvoiceAttachmentSerialNoSet read back on later
                    // calls; this is what keeps repeat imports from duplicating.
                    attachmentDataForUpload.setUid(AttachmentCountUtils.getAttachmentUidPrefix() + attachDataFromInvoiceCloud.getAttachNo());
                    attachmentDataForUpload.setEntityNum(model.getDataEntityType().getName());
                    attachmentDataForUpload.setStatus("success");
                    attachmentDataForUpload.setLastModified(currentTimeMillis);
                    attachmentDataForUpload.setCreatedate(currentTimeMillis);
                    // JSON.toJSON turns the bean into a JSONObject, which is a Map, as
                    // filePanel.upload expects.
                    newAttachmentDatas.add((Map) JSON.toJSON(attachmentDataForUpload));
                }
                filePanel.upload(newAttachmentDatas);

                viewWithPanel.updateView(attachPanelId);
            }
            // When the panel was found on an ancestor, that ancestor's updates are sent through
            // the current view.
            if(level != 1) {
                view.sendFormAction(viewWithPanel);
            }
        } catch (Exception e) {
            // Other failures are only logged; unlike the IOException case, no notification is
            // shown.
            log.error("发票集成,AbstractImportInvoicePlugin_getInvoiceAttachments: 从发票云拉取附件失败: ", e);
        }
        log.info("发票集成,同步附件-->结束");
    }

    /**
     * 获取附件panel及其关联model
     * <p>当前界面没有附件panel时，依次向上级界面查找
     *
     * @param plugin
     * @return
     */
    public static Map<String, Object> getAttachmentPanel(AbstractImportInvoicePlugin plugin) {
        // Returns a map with the keys model and panel; panel may be null. The search goes no
        // higher than the grandparent. model is the deepest view inspected even when that view has
        // no panel either, so callers must check the panel themselves.
        Map<String, Object> result = new HashMap<>();
        IFormView view = plugin.getView();
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        IDataModel model = view.getModel();
        String attachmentPanelId = plugin.getAttachmentPanelId();
        AttachmentPanel filePanel = view.getControl(attachmentPanelId);
        if (filePanel == null && parentView != null) {
            // 说明发票是在费用明细界面导入的
            log.info("发票集成,同步附件-->当前为明细界面导入发票");
            model = parentView.getModel();
            filePanel = parentView.getControl(attachmentPanelId);
            IFormView grandParentView = parentView.getViewNoPlugin(parentView.getFormShowParameter().getParentPageId());
            if (filePanel == null && grandParentView != null) {
                // 说明发票是在三级明细界面导入的
                log.info("发票集成,同步附件-->当前为三级明细界面导入发票");
                model = grandParentView.getModel();
                filePanel = grandParentView.getControl(attachmentPanelId);
            }
        }
        result.put("model", model);
        result.put("panel", filePanel);
        return result;
    }

    /**
     * 处理删除附件的回调
     */
    public static void handleDeleteAttachment(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {
        // The action id comes from the page cache on mobile and from the event on PC.
        IFormView view = plugin.getView();
        IPageCache pageCache = view.getPageCache();
        String actionId;
        if (!plugin.isPc()) {
            actionId = pageCache.get("invoice.ClickKey");
        } else {
            actionId = event.getActionId();
        }
        log.info("删除附件返回 actionId: " + actionId + ", data:" + event.getReturnData());
        InvoiceFormPluginService invoiceFormPluginService = InvoicePluginServiceFactory.getInstance();
        // Either a matching action id or the deleteerattachmentoperate flag in the page cache
        // triggers the PC handler. Both cache keys are cleared first so that a later callback does
        // not trigger it again.
        if (StringUtils.equals(actionId, "delete_attach_callback_key") || "deleteerattachmentoperate".equals(pageCache.get("deleteerattachmentoperate"))) {
            pageCache.remove("invoice.ClickKey");
            pageCache.remove("deleteerattachmentoperate");
            // PC端删除附件
            invoiceFormPluginService.afterDeleteAttachmentPC(plugin, event);
        }
    }


    /**
     * 解析外部拉回的json中的发票序列号
     */
    public static String getOutSideInvoiceSerialNos(String msg) {
        // Two layouts. With version, serialNo is read directly. Otherwise data.extraData is a JSON
        // string whose data member holds serialNos. An empty string means nothing came back.
        JSONObject jsonObject = JSON.parseObject(msg);
        String serialNosStr;
        if(jsonObject.containsKey("version")) {
            serialNosStr = jsonObject.getString("serialNo");
        } else {
            JSONObject data = jsonObject.getJSONObject("data");
            String extraDataStr = null;
            if(data != null) {
                extraDataStr = data.getString("extraData");
            }
            if(StringUtils.isBlank(extraDataStr)) {
                log.info("【发票云】外部 未返回发票数据:" + msg);
                return "";
            }
            Object invoiceDataObj = JSON.parseObject(extraDataStr).get("data");
            // An array under data means no invoice was selected; only an object carries serialNos.
            if(invoiceDataObj instanceof JSONArray) {
                log.info("【发票云】外部 未选中发票:" + msg);
                return "";
            }
            JSONObject invoiceDataJO = (JSONObject) invoiceDataObj;
            serialNosStr = invoiceDataJO.getString("serialNos");
        }
        return serialNosStr;
    }

    /**
     * 执行二开发票集成处理
     */
    public static void executeDevInvoice(Map<String, String> m, AbstractImportInvoicePlugin plugin) {
        // msg holds the cloud's JSON. It is parsed before any hook runs, so a parse failure skips
        // the extension cache.
        String apiReturnJson = m.get("msg");
        IFormView view = plugin.getView();
        try {
            List<InvoiceVO> invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson);
            log.info("二开缓存发票云返回的发票json");
            // Extensions receive the raw JSON before processing starts; callReplace runs the given
            // callback against the registered extension.
            plugin.getAfterSelectInvoicePluginProxy().callReplace((AfterSelectInvoice given) -> {
                given.cacheJsonFromInvoiceCloud(apiReturnJson);
                return null;
            });
            log.info("end 二开缓存发票云返回的发票json");
            plugin.executeProcess(invoiceVOs);
        } catch (InvoiceCloudException e) {
            log.error(e);
            view.showErrorNotification(e.getMessage());
        } catch (Exception e) {
            // 不做重试，直接抛异常
            throw new KDException(ThrowableHelper.toString(e));
        }
    }

    /**
     * 构造查询发票详情BO
     */
    public static QueryInvoiceDetailBO buildQueryInvoiceDetailBO(AbstractImportInvoicePlugin plugin, String serialNosStr) {
        IFormView view = plugin.getView();
        DynamicObject costCompanyDO = plugin.getCostCompanyDO();
        // Built from the cost company and the serial numbers. The bill key comes from the ext
        // view's data entity, which may differ from this view's own model.
        QueryInvoiceDetailBO queryInvoiceDetailBO = QueryInvoiceDetailBO.buildQueryInvoiceDetailBO(costCompanyDO, serialNosStr);
        queryInvoiceDetailBO.setBxdKey(APIHelper.getBillNoCachedInCloud(plugin.getExtView().getModel().getDataEntity()));
        // 设置view
        queryInvoiceDetailBO.setView(view);
        return queryInvoiceDetailBO;
    }

    /**
     * 从选中的预存发票数据中读取发票json并导入
     *
     * @param returnData
     */
    public static void mobTest(AbstractImportInvoicePlugin plugin, Object returnData) {
        // Only the first selected row is used. Its er_invoicedata_pre record is loaded and
        // invoicejson_tag is read as invoice JSON.
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection lsrc = (ListSelectedRowCollection) returnData;
            if (lsrc != null && !lsrc.isEmpty()) {
                DynamicObject invoiceData = BusinessDataServiceHelper.loadSingle(lsrc.get(0).getPrimaryKeyValue(), "er_invoicedata_pre");
                String invoiceJson = invoiceData.getString("invoicejson_tag");

                try {
                    List<InvoiceVO> invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(invoiceJson);
                    // If the standard parser finds nothing, the invoiceData array of the same JSON
                    // is mapped directly to InvoiceVO; if that array is absent, the empty result
                    // is still passed to executeProcess.
                    if (CollectionUtils.isEmpty(invoiceVOs)) {
                        JSONObject jsonObject = JSONObject.parseObject(invoiceJson);
                        JSONArray invoiceDataJsonArray = jsonObject.getJSONArray("invoiceData");
                        if (invoiceDataJsonArray != null) {
                            invoiceVOs = invoiceDataJsonArray.toJavaList(InvoiceVO.class);
                        }
                    }
                    plugin.executeProcess(invoiceVOs);
                } catch (Exception e) {
                    // Parse or processing errors are logged and shown with the exception message
                    // instead of being thrown.
                    log.error(e);
                    plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("【发票云】从外部导入发票异常：%1$s。", "AbstractImportInvoicePlugin_9", "fi-er-formplugin"), e.getMessage()));
                }
            }
        }
    }

    /**
     * 一键报销导入发票
     */
    public static void importInvoiceForQuickReim(AbstractImportInvoicePlugin plugin) {
        IFormView view = plugin.getView();
        FormShowParameter showParameter = view.getFormShowParameter();
        // Runs only while the package sign is set. The finally block clears it and hides lb_change
        // even after a failure, so one sign leads to at most one import.
        if (InvoicePackageUtil.checkPackageSign(plugin)) {
            try {
                String selectInvoiceStr = (String) showParameter.getCustomParam("selectedInvoiceInfoBo");
                if (StringUtils.isNotBlank(selectInvoiceStr)) {
                    // The selectedInvoiceInfoBo custom parameter carries invoices and attachments.
                    // Invoices are processed first, after initPackageFormData, and only when the
                    // list is non-empty.
                    SelectedInvoiceInfoBO selectedInvoiceInfoBO = JSON.parseObject(selectInvoiceStr, SelectedInvoiceInfoBO.class);
                    List<InvoiceVO> invoiceVOs = selectedInvoiceInfoBO.getInvoiceVOs();
                    if (invoiceVOs != null && !invoiceVOs.isEmpty()) {
                        // 包导入发票之前预处理
                        InvoicePackageUtil.initPackageFormData(plugin);
                        plugin.executeProcess(invoiceVOs);
                    }
                    List<InvoiceAttachmentVo> attachmentVOs = selectedInvoiceInfoBO.getAttachmentVOs();
                    List<AttachData> attachData = selectedInvoiceInfoBO.getAttachData();
                    // Ready-built attachmentVOs go straight to the panel found by
                    // getAttachmentPanel. attachData is used only when attachmentVOs is empty, and
                    // goes through saveAttachment, which also flags the bill and updates the
                    // entry.
                    if (!CollectionUtils.isEmpty(attachmentVOs)) {
                        List<Map<String, Object>> newAttachment = new ArrayList<>(attachmentVOs.size());
                        for (InvoiceAttachmentVo attachment : attachmentVOs) {
                            Map<String, Object> invoiceAttachmentMap = AttachmentUtils.buildInvoiceAttachmentMap(attachment);
                            if (invoiceAttachmentMap != null && !invoiceAttachmentMap.isEmpty()) {
                                newAttachment.add(invoiceAttachmentMap);
                            }
                        }
                        Map<String, Object> attachmentPanel = InvoicePluginUtils.getAttachmentPanel(plugin);
                        AttachmentPanel filePanel = (AttachmentPanel) attachmentPanel.get("panel");
                        filePanel.upload(newAttachment);
                        // 刷新附件面板
                        String attachmentPanelId = plugin.getAttachmentPanelId();
                        view.updateView(attachmentPanelId);
                        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
                        if (parentView != null) {
                            parentView.updateView(attachmentPanelId);
                            view.sendFormAction(parentView);
                        }
                    } else if (!CollectionUtils.isEmpty(attachData)) {
                        InvoicePluginUtils.saveAttachment(plugin, view, attachData);
                    }
                }
            } catch (Exception ept) {// 异常捕获
                // Any failure, including one from executeProcess, is logged and shown, not passed
                // on.
                log.error("【一键报销】异常：", ept);
                view.showErrorNotification(String.format(ResManager.loadKDString("【一键报销】异常：%s", "QuickReimUtil_0", "fi-er-business"), ept));
            } finally {
                view.setVisible(Boolean.FALSE, new String[]{"lb_change"});
                InvoicePackageUtil.clearPackageSign(plugin);
            }
        }
    }

    /**
     * 更新发票信息 （数量、总计金额）
     *
     * @param view
     */
    public static void updateInvoiceLabel(IFormView view) {
        IDataModel model = view.getModel();
        // true asks for the data entity with its entry rows, which both sums read.
        DynamicObject dataEntity = model.getDataEntity(true);
        // 发票分录集合
        DynamicObjectCollection invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");

        // 计算当前单据中的张数
        int invoiceCount = invoiceEntryDOs.stream().mapToInt(invoiceHead -> invoiceHead.getInt("count")).sum();
        // 计算发票分录总金额
        BigDecimal invoiceTotalAmount = invoiceEntryDOs.stream().map(invoiceEntryDO -> invoiceEntryDO.getBigDecimal("totalamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

        Label countLab = view.getControl("lbl_invoicecount");
        Label amountLab = view.getControl("lbl_totalamount");

        countLab.setText(String.valueOf(invoiceCount));
        //取币别的 金额精度，默认4
        Integer amtprecision = 4;
        // 币别符号
        String sign = "￥";
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject company = (DynamicObject) model.getValue("company");

        // If the company has an invoice-entry currency that differs from the bill currency,
        // iscurrency is set true and that currency's sign and precision are loaded. If the load
        // returns null, the defaults ￥ and 4 stay. iscurrency is never set back to false here.
        Long invoiceEntryCurrency = SystemParamterUtil.getInvoiceEntryCurrency((Long) company.getPkValue());
        if (invoiceEntryCurrency != null && !currency.getPkValue().equals(invoiceEntryCurrency)) {
            model.setValue("iscurrency", true);
            String selectPropties = "id,createorg,number,name,enable,sign,amtprecision";
            DynamicObject invoiceCurrency = BusinessDataServiceHelper.loadSingle(invoiceEntryCurrency, "bd_currency", selectPropties);
            if (invoiceCurrency != null) {
                sign = invoiceCurrency.getString("sign");
                amtprecision = invoiceCurrency.getInt("amtprecision");
            }
        } else {
            // When no separate invoice currency applies, the bill currency's own sign and
            // precision are used.
            sign = currency.getString("sign");
            amtprecision = currency.getInt("amtprecision");
        }
        // The total is formatted for the current user with the chosen sign and precision.
        String formatMoneyByUser = AmountUtils.formatMoneyByUser(RequestContext.get().getCurrUserId(), sign, amtprecision, invoiceTotalAmount);
        amountLab.setText(formatMoneyByUser);
    }
}
