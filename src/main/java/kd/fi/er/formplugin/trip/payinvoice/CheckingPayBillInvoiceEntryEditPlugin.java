/*
 * Handles two toolbar actions on the settlement-detail grid "entryentity": one copies invoice
 * images into the attachment panel, the other sends the selected rows' invoices to the invoice
 * cloud for recognition. beforeItemClick checks the selection and the cloud configuration, then
 * opens the modal "er_progressbar" form. itemClick does the work on a background thread and
 * reports through page-cache keys "type", "success", "remind", "error" and "task_percent". The
 * invoice path runs getSelectedDatas, siftData, XhInvoiceFunction or AwsInvoiceFunction,
 * updateEntryDatas and updateEntryInvoiceNos in that order. The image path runs
 * uploadImageInfoToAttr and finalUploadImage, and afterUpload and afterRemove keep "annexnum"
 * equal to the panel's attachment count.
 */
package kd.fi.er.formplugin.trip.payinvoice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.TripInvoiceUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.attachment.AttachmentData;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.tripbusi.ImportInvoiceForCheckingPayBillPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 付款申请单插件：上传发票
 */
public class CheckingPayBillInvoiceEntryEditPlugin extends ImportInvoiceForCheckingPayBillPlugin implements IBillPlugin, RowClickEventListener, UploadListener {

    private static final Log logger = LogFactory.getLog(CheckingPayBillInvoiceEntryEditPlugin.class);

    /**
     * Item key of the image-attachment button; both click handlers compare evt.getItemKey()
     * against it.
     */
    private static final String UPLOAD_INVOICE_ATTACHMENT = "uploadinvoiceattachment";

    /**
     * Item key of the one-click invoice upload button; beforeItemClick and the background task in
     * itemClick both match on it.
     */
    private static final String ONC_CLICK_UPLOAD_INVOICE = "oneclickuploadinvoice";

    /**
     * Besides the inherited listeners, registers toolbar clicks on "advcontoolbarap" and makes
     * this plugin the upload listener of "attachmentpanel", so afterUpload and afterRemove fire
     * for it.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 按钮上传发票影像附件
        this.addItemClickListeners("advcontoolbarap");
        AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanel");
        attachmentPanel.addUploadListener(this);
    }

    /**
     * Guards both upload buttons before itemClick runs. A failed check cancels the event, and
     * itemClick and the progress form are then skipped.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // 按钮标识
        String itemKey = evt.getItemKey();
        // 视图对象
        IFormView view = this.getView();
        // 模型对象
        IDataModel model = this.getModel();

        EntryGrid entryGrid = view.getControl("entryentity");
        // Grid indexes start at 0. A null or empty array means no row is selected, and both
        // buttons are rejected in that case.
        int[] rowIndexs = entryGrid.getSelectRows();

        if (StringUtils.equals(UPLOAD_INVOICE_ATTACHMENT, itemKey)) {
            if (rowIndexs == null || rowIndexs.length == 0) {
                view.showErrorNotification(ResManager.loadKDString("请先选择结算单明细，再点击“一键上传发票影像附件”操作项。", "CheckingPayBillEditPlugin_1", "fi-er-formplugin"));
                evt.setCancel(Boolean.TRUE);
            }
        } else if (StringUtils.equals(ONC_CLICK_UPLOAD_INVOICE, itemKey)) {
            // For the invoice button, the cloud configuration is looked up by the cost company's
            // primary key and checked before the selection. An organisation without a
            // configuration gets only the tip, even when no row is selected.
            DynamicObject costCompanyDO = getCostCompanyDO();
            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompanyDO));
            if (config == null) {
                view.showTipNotification(ResManager.loadKDString("当前组织未启用发票云，请先启用。", "CheckingPayBillEditPlugin_7", "fi-er-formplugin"));
                evt.setCancel(Boolean.TRUE);
                return;
            }
            // 校验点击["一键上传发票"]时有无选择结算单明细
            if (rowIndexs == null || rowIndexs.length == 0) {
                view.showErrorNotification(ResManager.loadKDString("请先选择结算单明细，再点击“一键上传发票”操作项。", "CheckingPayBillEditPlugin_2", "fi-er-formplugin"));
                evt.setCancel(Boolean.TRUE);
                return;
            }
            //存在多条，校验是否存在已上传发票云的结算单明细
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            // Rows are taken from the entry collection at the selected grid indexes, so the
            // indexes must still match the collection order.
            List<DynamicObject> validateList = Lists.newArrayListWithExpectedSize(16);
            for (int i : rowIndexs) {
                DynamicObject dynamicObject = entryEntity.get(i);
                validateList.add(dynamicObject);
            }
            // Keeps only rows whose "isuploadinvoicecloud" flag is false. For example, if rows 0
            // and 2 are selected and both are flagged, the list is empty and the click is
            // cancelled.
            List<DynamicObject> resultList = validateList.stream()
                    .filter(f -> !f.getBoolean("isuploadinvoicecloud")).collect(Collectors.toList());
            // 此集合为空，说明已全部选择结算明细已上传发票云
            if (CollectionUtils.isEmpty(resultList)) {
                view.showErrorNotification(ResManager.loadKDString("所选数据均已上传发票云，请选择未上传发票的结算单明细（“上传发票云”为“否”）。", "CheckingPayBillEditPlugin_3", "fi-er-formplugin"));
                evt.setCancel(Boolean.TRUE);
            }
        }
        // 点击发票上传按钮弹出进度条
        if (evt.isCancel() || !StringUtils.equalsAny(itemKey, ONC_CLICK_UPLOAD_INVOICE, UPLOAD_INVOICE_ATTACHMENT)) {
            return;
        }
        // The progress page is shown modally with a callback requested, while itemClick's worker
        // thread fills the page cache.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("formId", "er_progressbar");
        paramMap.put("showType", ShowType.Modal);
        paramMap.put("needCallBack", Boolean.TRUE);
        ShowPageUtils.showWebForm(paramMap, this);
    }

    /**
     * Starts the chosen upload on a low-frequency background task, so the request returns while
     * the progress form is open. Results reach the page only through the page cache captured here.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // 按钮标识
        String itemKey = evt.getItemKey();
        // 视图对象
        IFormView view = this.getView();
        // 缓存对象
        IPageCache pageCache = this.getPageCache();
        // 异步线程需要设置 ctx_path
        RequestContext rc = RequestContext.get();
        // The client context path is read on the request thread and captured by the runnable,
        // which sets it on the worker's RequestContext before doing any work.
        String clientFullContextPath = rc.getClientFullContextPath();

        // 按钮上传发票影像附件
        if (StringUtils.equals(UPLOAD_INVOICE_ATTACHMENT, itemKey)) {
            ThreadService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        RequestContext context = RequestContext.get();
                        context.setClientFullContextPath(clientFullContextPath);
                        pageCache.put("type", "attach");
                        // A count of 0 means no image was found or every image was already
                        // attached, and yields a reminder. A positive count yields the success
                        // message. An exception is logged and its trace id goes under "error".
                        int count = uploadImageInfoToAttr();
                        if (count == 0) {
                            pageCache.put("remind", ResManager.loadKDString("暂无相应发票影像文件，请重试或手动上传附件。", "CheckingPayBillEditPlugin_9", "fi-er-formplugin"));
                        } else if (count > 0) {
                            pageCache.put("success", ResManager.loadKDString("一键上传发票影像附件成功。", "CheckingPayBillEditPlugin_8", "fi-er-formplugin"));
                        }
                    } catch (Exception e) {
                        logger.error("一键上传发票附件失败:", e);
                        String msg = String.format(ResManager.loadKDString("一键上传失败，请查询日志。TraceId：%1$s。", "CheckingBillEdit_7", "fi-er-formplugin"), RequestContext.get().getTraceId());
                        pageCache.put("error", msg);
                    } finally {
                        // "task_percent" is set to "100" in finally, so the run always reports
                        // completion, whether it succeeded or failed.
                        pageCache.put("task_percent", "100");
                    }
                }
            }, TaskType.ER_LOWFREQUENCYTASK_TASK, RequestContext.get());
        }
        // 按钮一键上传发票
        else {
            // This branch is taken for every key other than the attachment key. The runnable acts
            // only for the one-click invoice key, so for any other key the submitted task returns
            // without touching the cache.
            ThreadService.execute(new Runnable() {
                @Override
                public void run() {
                    if (StringUtils.equals(ONC_CLICK_UPLOAD_INVOICE, itemKey)) {
                        try {
                            logger.info("当前线程的traceId  {}", RequestContext.get().getTraceId());
                            pageCache.put("type", "invoice");
                            // Chooses between the two cloud back ends. Both functions fill
                            // waitUpdateEntryMap and return a map holding "success" and "fail"
                            // counts.
                            boolean enableXhInvoiceCloud = KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();
                            // Filled by getSelectedDatas with grid row index to row object for
                            // every selected row not yet uploaded. The two write-back steps below
                            // use these indexes to set model values.
                            Map<Integer, DynamicObject> indexAndData = Maps.newHashMapWithExpectedSize(16);
                            List<DynamicObject> waitSiftData = getSelectedDatas(indexAndData);
                            // Groups the rows into "identifySuccess", "identifyFail" and
                            // "identifyFail_checking", keeping only the groups that are not empty.
                            Map<String, Set<DynamicObject>> resultMap = siftData(waitSiftData);
                            Map<String, Set<DynamicObject>> waitUpdateEntryMap = Maps.newHashMapWithExpectedSize(16);
                            Map<String, Integer> resultCountMap;

                            if (enableXhInvoiceCloud) {
                                resultCountMap = XhInvoiceFunction(resultMap, waitUpdateEntryMap);
                            } else {
                                resultCountMap = AwsInvoiceFunction(resultMap, waitUpdateEntryMap);
                            }

                            // Upload flags are written first and invoice numbers second. Both
                            // steps work on the same indexAndData rows.
                            updateEntryDatas(waitUpdateEntryMap, indexAndData);
                            updateEntryInvoiceNos(indexAndData);
                            // The total counts every row object in every group, including rows
                            // that were already recognised before this run.
                            int size = getTotal(resultMap);
                            String errorMsg;
                            // Failures are computed as total minus successes. For example, a total
                            // of 5 with 3 successes reports "3 succeeded, 2 failed" under
                            // "remind".
                            errorMsg = String.format(ResManager.loadKDString("一键上传发票成功%1$s条，失败%2$s条；请到【机票/火车结算单】列表页筛选出未识别成功的发票进行手动识别（通过“发票识别成功”字段进行筛选）后再次一键上传发票，或手动导入发票。",
                                    "CheckingPayBillEditPlugin_4", "fi-er-formplugin"), resultCountMap.get("success"), size - resultCountMap.get("success"));

                            // 发票全部成功
                            if (size == resultCountMap.get("success")) {
                                errorMsg = ResManager.loadKDString("一键上传发票成功。", "CheckingPayBillEditPlugin_5", "fi-er-formplugin");
                                pageCache.put("success", errorMsg);
                            } else {
                                pageCache.put("remind", errorMsg);
                            }
                        } catch (Exception e) {
                            logger.error("一键上传发票失败:", e);
                            String msg = String.format(ResManager.loadKDString("一键上传失败，请查询日志。TraceId：%1$s。", "CheckingBillEdit_7", "fi-er-formplugin"), RequestContext.get().getTraceId());
                            pageCache.put("error", msg);
                        } finally {
                            pageCache.put("task_percent", "100");
                            view.getActionResult();
                        }
                    }
                }
            }, TaskType.ER_LOWFREQUENCYTASK_TASK, RequestContext.get());
        }
    }

    /**
     * Sums the set sizes over every group. For example, groups of 2, 1 and 3 rows give 6, and an
     * empty map gives 0.
     */
    private int getTotal(Map<String, Set<DynamicObject>> resultMap) {
        int count = 0;
        for (Set<DynamicObject> value : resultMap.values()) {
            count = Integer.sum(count, value.size());
        }
        logger.info("当前识别总数:{}", count);
        return count;
    }

    /**
     * aws上传发票
     */
    private Map<String, Integer> AwsInvoiceFunction(Map<String, Set<DynamicObject>> resultMap,
                                                    Map<String, Set<DynamicObject>> waitUpdateEntryMap) throws Exception {
        // The AWS path sends already-recognised and unrecognised settlement rows alike to the
        // cloud, and sends monthly-statement rows in a separate pass.
        int totalSuccessCount = 0;
        int totalFailCount = 0;
        int totalCount;
        Set<DynamicObject> totalIdentifySuccess = Sets.newHashSetWithExpectedSize(16);
        // 财务结算单数据
        Set<DynamicObject> waitCallInvoiceCloudApiData = Sets.newHashSetWithExpectedSize(16);
        // 月结单数据单独识别
        Set<DynamicObject> waitCallInvoiceCloudApiByCheckingData = Sets.newHashSetWithExpectedSize(16);
        Set<Map.Entry<String, Set<DynamicObject>>> entries = resultMap.entrySet();

        Set<String> serialNos = Sets.newHashSetWithExpectedSize(16);

        // Only the "identifyFail_checking" group goes to the monthly set. Rows under
        // "identifySuccess" and "identifyFail" are merged into one settlement set.
        for (Map.Entry<String, Set<DynamicObject>> entry : entries) {
            String key = entry.getKey();
            if ("identifyFail_checking".equalsIgnoreCase(key)) {
                waitCallInvoiceCloudApiByCheckingData.addAll(entry.getValue());
            } else {
                waitCallInvoiceCloudApiData.addAll(entry.getValue());
            }
        }
        // 二次识别 处理财务结算单明细
        serialNos.addAll(dealAwsInvoiceCloud(waitUpdateEntryMap, totalIdentifySuccess, waitCallInvoiceCloudApiData));
        // 二次识别 只处理月结单明细
        serialNos.addAll(dealAwsInvoiceCloud(waitUpdateEntryMap, waitCallInvoiceCloudApiByCheckingData, Boolean.FALSE));
        // Monthly successes are stored under "monthbill" by the Boolean overload of
        // dealAwsInvoiceCloud, and their count is read back from there.
        if (waitUpdateEntryMap.containsKey("monthbill")) {
            Set<DynamicObject> monthbill = waitUpdateEntryMap.get("monthbill");
            if (CollectionUtils.isNotEmpty(monthbill)) {
                totalSuccessCount = Integer.sum(monthbill.size(), totalSuccessCount);
            }
        }
        // totalCount is the number of groups in resultMap, which is at most three, and not the
        // number of rows. The fail count is the absolute difference from the success count. For
        // example, 3 groups and 5 successes give a fail value of 2. itemClick computes its own
        // failure figure from getTotal.
        totalCount = entries.size();
        int successSize = totalIdentifySuccess.size();

        totalSuccessCount = Integer.sum(totalSuccessCount, successSize);
        totalFailCount = Integer.sum(totalFailCount, Math.abs(totalCount - totalSuccessCount));
        logger.info("AWS总数量:{}", totalCount);
        logger.info("AWS成功数量:{}", totalSuccessCount);
        logger.info("AWS失败数量:{}", totalFailCount);

        // All serial numbers collected by both passes are queried in one batch, with the AWS flag,
        // after recognition has finished.
        callInvoiceCloudQueryApi(serialNos, Boolean.FALSE);
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(2);
        countMap.put("success", totalSuccessCount);
        countMap.put("fail", totalFailCount);
        return countMap;
    }

    /**
     * Runs the monthly-row recognition only when flag is false. When flag is true it returns an
     * empty set and changes nothing. A copy of the successful rows replaces any earlier
     * "monthbill" entry, and unlike dealResult nothing is saved here.
     */
    private Set<String> dealAwsInvoiceCloud(Map<String, Set<DynamicObject>> waitUpdateEntryMap, Set<DynamicObject> waitCallInvoiceCloudApiByCheckingData, Boolean flag) {
        if (!flag) {
            ThreeTuple<Set<String>, Set<DynamicObject>, Set<DynamicObject>> resultTuple = callInvoiceCloudApi(waitCallInvoiceCloudApiByCheckingData, Boolean.TRUE, Boolean.FALSE);
            Set<DynamicObject> successDatas = resultTuple.item2;
            waitUpdateEntryMap.put("monthbill", Sets.newHashSet(successDatas));
            return resultTuple.item1;
        }
        return new HashSet<>();
    }

    /**
     * Recognises settlement rows through the AWS branch of callInvoiceCloudApi, then lets
     * dealResult merge the successes into "checkingbill" and save the rows. Returns the serial
     * numbers found.
     */
    private Set<String> dealAwsInvoiceCloud(Map<String, Set<DynamicObject>> waitUpdateEntryMap, Set<DynamicObject> totalIdentifySuccess, Set<DynamicObject> identifyData) {
        ThreeTuple<Set<String>, Set<DynamicObject>, Set<DynamicObject>> resultTuple = callInvoiceCloudApi(identifyData, Boolean.TRUE, Boolean.FALSE);
        dealResult(waitUpdateEntryMap, totalIdentifySuccess, resultTuple);
        return resultTuple.item1;
    }

    // 发票云上传发票
    private Map<String, Integer> XhInvoiceFunction(Map<String, Set<DynamicObject>> resultMap, Map<String, Set<DynamicObject>> waitUpdateEntryMap) throws Exception {
        // The invoice-cloud path counts already-recognised rows as successes without calling the
        // cloud. Only unrecognised settlement rows and monthly rows are sent.
        int totalSuccessCount = 0;
        int totalFailCount = 0;
        Set<DynamicObject> totalIdentifySuccess = Sets.newHashSetWithExpectedSize(16);
        Set<String> serialNos = Sets.newHashSetWithExpectedSize(16);
        if (resultMap.containsKey("identifySuccess")) {
            Set<DynamicObject> identifySuccess = resultMap.get("identifySuccess");
            logger.info("identifySuccess size{}", identifySuccess.size());
            totalSuccessCount = Integer.sum(totalSuccessCount, identifySuccess.size());
            // Rows already recognised need no cloud call. A copy of their set becomes the
            // "checkingbill" entry, which dealResult may later add to.
            waitUpdateEntryMap.put("checkingbill", Sets.newHashSet(identifySuccess));
            // Serial numbers of already-recognised rows are still collected, so the batch query
            // below covers them too. Rows with an empty serial number are left out.
            serialNos.addAll(identifySuccess.stream().filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("serialno"))).map(dynamicObject -> dynamicObject.getString("serialno")).collect(Collectors.toSet()));
            totalIdentifySuccess.addAll(identifySuccess);
        }
        if (resultMap.containsKey("identifyFail")) {
            Set<DynamicObject> identifyFail = resultMap.get("identifyFail");
            logger.info("identifyFail size{}", identifyFail.size());
            // Settlement rows are sent with setProp true. dealResult then adds the successes to
            // the "checkingbill" set created above and saves both successful and failed rows.
            ThreeTuple<Set<String>, Set<DynamicObject>, Set<DynamicObject>> resultTuple = callInvoiceCloudApi(identifyFail, Boolean.TRUE, Boolean.TRUE);
            int successCount = resultTuple.item2.size();
            totalSuccessCount = Integer.sum(totalSuccessCount, successCount);
            totalFailCount = Integer.sum(totalFailCount, resultTuple.item3.size());
            dealResult(waitUpdateEntryMap, totalIdentifySuccess, resultTuple);
            serialNos.addAll(resultTuple.item1);
        }
        // 月结单明细识别
        if (resultMap.containsKey("identifyFail_checking")) {
            Set<DynamicObject> identifyFail = resultMap.get("identifyFail_checking");
            logger.info("identifyFail_checking size{}", identifyFail.size());
            // Monthly rows are sent with setProp false. Their success set is stored under
            // "monthbill" as is, without a copy, and these rows are not saved here.
            ThreeTuple<Set<String>, Set<DynamicObject>, Set<DynamicObject>> resultTuple = callInvoiceCloudApi(identifyFail, Boolean.FALSE, Boolean.TRUE);
            Set<DynamicObject> successDatas = resultTuple.item2;
            waitUpdateEntryMap.put("monthbill", successDatas);
            totalSuccessCount = Integer.sum(totalSuccessCount, successDatas.size());
            totalFailCount = Integer.sum(totalFailCount, resultTuple.item3.size());
            serialNos.addAll(resultTuple.item1);
        }
        // Runs once after all groups, so one query covers every serial number gathered. An empty
        // set makes no call.
        callInvoiceCloudQueryApi(serialNos, Boolean.TRUE);
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(2);
        countMap.put("success", totalSuccessCount);
        countMap.put("fail", totalFailCount);
        return countMap;
    }

    /**
     * Merges the successes into the "checkingbill" set, adds them to totalIdentifySuccess, and
     * saves every row sent (successes and failures) in its own transaction.
     */
    private void dealResult(Map<String, Set<DynamicObject>> waitUpdateEntryMap, Set<DynamicObject> totalIdentifySuccess, ThreeTuple<Set<String>, Set<DynamicObject>, Set<DynamicObject>> resultTuple) {
        Set<DynamicObject> failDatas = resultTuple.item3;
        Set<DynamicObject> successDatas = resultTuple.item2;
        if (waitUpdateEntryMap.containsKey("checkingbill")) {
            Set<DynamicObject> checkingbill = waitUpdateEntryMap.get("checkingbill");
            if (CollectionUtils.isNotEmpty(checkingbill)) {
                // When "checkingbill" already holds rows, that set is changed in place. In the
                // invoice-cloud path it is the copy made from "identifySuccess", so the group in
                // resultMap keeps its size for getTotal.
                checkingbill.addAll(successDatas);
                waitUpdateEntryMap.put("checkingbill", checkingbill);
            } else {
                waitUpdateEntryMap.put("checkingbill", successDatas);
            }
        } else {
            waitUpdateEntryMap.put("checkingbill", successDatas);
        }
        totalIdentifySuccess.addAll(successDatas);
        Set<DynamicObject> updateDatas = Sets.newHashSetWithExpectedSize(16);
        updateDatas.addAll(successDatas);
        updateDatas.addAll(failDatas);
        // Related order bills are derived from the rows being saved. A null result means only the
        // rows themselves are saved.
        DynamicObject[] orderBills = TripInvoiceUtils.setOrderBill(updateDatas);
        // requiresNew opens a separate transaction. On a save error it is marked for rollback, and
        // the error is rethrown wrapped in a KDException, which the outer catch wraps once more.
        try (TXHandle requiresNew = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(updateDatas.toArray(new DynamicObject[updateDatas.size()]));
                if (orderBills != null) {
                    SaveServiceHelper.save(orderBills);
                }
            } catch (Exception e) {
                requiresNew.markRollback();
                throw new KDException(e, new ErrorCode("-1", e.getMessage()));
            }
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("-1", e.getMessage()));
        }
    }

    /**
     * 处理财务结算单明细的发票号为非汇总结算单明细情况
     */
    private void updateEntryInvoiceNos(Map<Integer, DynamicObject> indexAndData) {
        // Fills invoice numbers on grid rows from the form's "invoiceentry" numbers. Settlement
        // rows are matched by ticket number, and monthly rows by the invoices on their statement.
        // Nothing happens when either entry is empty.
        IDataModel model = this.getModel();
        DynamicObjectCollection invoiceentry = model.getEntryEntity("invoiceentry");
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(invoiceentry) || CollectionUtils.isEmpty(entryentity)) {
            return;
        }
        // 财务结算单明细
        Set<DynamicObject> travelbill = entryentity.stream().filter(dynamicObject -> dynamicObject.getBoolean("travelbill")).collect(Collectors.toSet());
        // 发票明细
        Set<String> invoiceNos = invoiceentry.stream().filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("invoiceno"))).map(dynamicObject -> dynamicObject.getString("invoiceno")).collect(Collectors.toSet());
        // A settlement row whose "ticketnum" equals an invoice number gets that number in
        // "invoicenum" and "invoicenum_tag". This loop sets the values on the row object only,
        // without model.setValue.
        Iterator<DynamicObject> iterator = travelbill.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            String ticketnum = dynamicObject.getString("ticketnum");
            if (!invoiceNos.contains(ticketnum)) {
                continue;
            }
            dynamicObject.set("invoicenum", ticketnum);
            dynamicObject.set("invoicenum_tag", ticketnum);
            // Removing the matched number lets each invoice number be claimed by at most one
            // settlement row. It also keeps the number out of the monthly-row lookup below.
            invoiceNos.remove(ticketnum);
        }
        // Loads the monthly statements whose invoice entries contain any of the numbers still
        // unclaimed.
        DynamicObject[] load = BusinessDataServiceHelper.load("er_checkingbill", "id,billno,invoiceentry.invoiceno", new QFilter[]{new QFilter("invoiceentry.invoiceno", "in", invoiceNos)});
        if (load == null || load.length == 0) {
            return;
        }
        // Maps each statement's billno to the set of its non-empty invoice numbers. Statements
        // with no such numbers are left out.
        Map<String, Set<String>> invoiceNoMap = Maps.newHashMapWithExpectedSize(16);
        // 此处主要是结算单的明细
        for (DynamicObject dynamicObject : load) {
            String billno = dynamicObject.getString("billno");
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("invoiceentry");
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                continue;
            }
            Set<String> invoiceNoSet = dynamicObjectCollection.stream().filter(object -> StringUtils.isNotEmpty(object.getString("invoiceno"))).map(object -> object.getString("invoiceno")).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(invoiceNoSet)) {
                continue;
            }
            invoiceNoMap.put(billno, invoiceNoSet);
        }
        // 匹配到汇总结算单明细了
        Set<Map.Entry<Integer, DynamicObject>> entries = indexAndData.entrySet();
        // Only selected, not-yet-uploaded monthly rows from indexAndData are considered, and
        // settlement rows are skipped.
        for (Map.Entry<Integer, DynamicObject> entry : entries) {
            DynamicObject dynamicObject = entry.getValue();
            if (dynamicObject.getBoolean("travelbill")) {
                continue;
            }
            String checkingBillno = dynamicObject.getString("checkingbillno");
            if (!invoiceNoMap.containsKey(checkingBillno)) {
                continue;
            }
            Set<String> entryInvoiceNos = invoiceNoMap.get(checkingBillno);
            if (CollectionUtils.isEmpty(entryInvoiceNos)) {
                continue;
            }
            // retainAll changes the set inside invoiceNoMap to its overlap with the unclaimed
            // numbers. For example, a statement with {A,B,C} and unclaimed {B,C,D} leaves {B,C}.
            entryInvoiceNos.retainAll(invoiceNos);
            if (CollectionUtils.isEmpty(entryInvoiceNos)) {
                continue;
            }
            // "invoicenum" gets the first number in the set's iteration order, and
            // "invoicenum_tag" gets all of them joined by commas. Both are also set through the
            // model at the grid index so the grid shows them.
            dynamicObject.set("invoicenum", entryInvoiceNos.stream().findFirst().get());
            dynamicObject.set("invoicenum_tag", String.join(",", entryInvoiceNos));
            model.setValue("invoicenum", entryInvoiceNos.stream().findFirst().get(), entry.getKey());
            model.setValue("invoicenum_tag", String.join(",", entryInvoiceNos), entry.getKey());
        }
    }

    // 更新明细中的 上传发票云标识
    private void updateEntryDatas(Map<String, Set<DynamicObject>> waitUpdateEntryMap, Map<Integer, DynamicObject> waitSiftData) {
        // Sets "isuploadinvoicecloud" to 1 on rows whose source recognised successfully. The
        // second parameter is the index-to-row map built by getSelectedDatas.
        IDataModel model = this.getModel();
        Set<DynamicObject> monthbill = waitUpdateEntryMap.get("monthbill");
        Set<DynamicObject> checkingbill = waitUpdateEntryMap.get("checkingbill");

        // 处理月结单结算单明细
        if (CollectionUtils.isNotEmpty(monthbill)) {
            // Monthly results are matched by their "billnum" against a row's "checkingbillno", and
            // only rows that are not travel bills are flagged.
            Set<String> monthBillNums = monthbill.stream().filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("billnum"))).map(dynamicObject -> dynamicObject.getString("billnum")).collect(Collectors.toSet());
            Set<Map.Entry<Integer, DynamicObject>> entries = waitSiftData.entrySet();
            for (Map.Entry<Integer, DynamicObject> entry : entries) {
                Integer rowIndex = entry.getKey();
                DynamicObject waitSiftDatum = entry.getValue();
                String checkingBillNo = waitSiftDatum.getString("checkingbillno");
                if (monthBillNums.contains(checkingBillNo) && !waitSiftDatum.getBoolean("travelbill")) {
                    waitSiftDatum.set("isuploadinvoicecloud", 1);
                    model.setValue("isuploadinvoicecloud", 1, rowIndex);
                }
            }
        }

        // 处理财务结算单明细
        if (CollectionUtils.isNotEmpty(checkingbill)) {
            // Settlement results are matched by their "ordernum" against a row's
            // "checkingbillnum", and only travel-bill rows are flagged. Each flag is set on the
            // row object and through the model at its grid index.
            Set<String> checkingBillNums = checkingbill.stream().filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("ordernum"))).map(dynamicObject -> dynamicObject.getString("ordernum")).collect(Collectors.toSet());
            Set<Map.Entry<Integer, DynamicObject>> entries = waitSiftData.entrySet();
            for (Map.Entry<Integer, DynamicObject> entry : entries) {
                Integer rowIndex = entry.getKey();
                DynamicObject waitSiftDatum = entry.getValue();
                String checkingBillNo = waitSiftDatum.getString("checkingbillnum");
                if (checkingBillNums.contains(checkingBillNo) && waitSiftDatum.getBoolean("travelbill")) {
                    waitSiftDatum.set("isuploadinvoicecloud", 1);
                    model.setValue("isuploadinvoicecloud", 1, rowIndex);
                }
            }
        }
    }

    // 调用发票云识别，按识别结果分为成功和失败数据
    private ThreeTuple<Set<String>, Set<DynamicObject>, Set<DynamicObject>> callInvoiceCloudApi(Set<DynamicObject> identifyData, boolean setProp, boolean xhEnable) {
        // Sends each row for recognition and puts it into exactly one of the success or failure
        // sets. The tuple holds the serial numbers filled in by the utility calls as item1, the
        // successes as item2 and the failures as item3. setProp reaches only the invoice-cloud
        // branch.
        Set<DynamicObject> successDatas = Sets.newHashSetWithExpectedSize(16);
        Set<DynamicObject> failDatas = Sets.newHashSetWithExpectedSize(16);
        Set<String> serialNos = Sets.newHashSetWithExpectedSize(16);
        Iterator<DynamicObject> iterator = identifyData.iterator();
        IPageCache pageCache = getPageCache();
        int size = identifyData.size();
        // 发票云识别
        if (xhEnable) {
            InvoiceService instanceService = InvoiceService.getInstanceService();
            int index = 0;
            while (iterator.hasNext()) {
                DynamicObject dynamicObject = iterator.next();
                if (TripInvoiceUtils.checkingInvoiceIdentify(dynamicObject, instanceService, setProp, serialNos)) {
                    successDatas.add(dynamicObject);
                } else {
                    failDatas.add(dynamicObject);
                }
                //插入进度缓存
                index++;
                // Progress is written at items 1, 4, 7, and so on, as (index−1)/size×100 with the
                // decimal part cut off. For example, with size 10 the values are "0", "30", "60"
                // and "90".
                if (index % 3 == 1) {
                    pageCache.put("task_percent", String.valueOf((index - 1F) / size * 100F).replaceAll("\\.[0-9]*", ""));
                }
            }
        }
        // 使用的是aws 走另一种请求
        else {
            int index = 0;
            // 进行aws的 invoicecloud 的 userKey的获取
            IDataModel model = this.getModel();
            DynamicObject dataEntity = model.getDataEntity();
            Object pkValue = dataEntity.getPkValue();
            String billNo = dataEntity.getString("billno");
            Long costCompany = ErCommonUtils.getPk(dataEntity.getDynamicObject("company"));
            // The AWS user key is fetched with the company id, a key made from the form name and
            // the bill's primary key, and the bill number.
            String bxdKey = "er_checkingpaybill" + pkValue;
            String userKey = "";
            try {
                // A failure to fetch the key is only logged. The loop below still sends every row
                // with the initial value of userKey.
                userKey = APIHelper.getCommonUserKey(costCompany, bxdKey, billNo);
            } catch (InvoiceCloudException e) {
                logger.error("aws invoicecloud 获取userkey error", e);
            }

            while (iterator.hasNext()) {
                DynamicObject dynamicObject = iterator.next();
                if (TripInvoiceUtils.checkInvoiceIdentifyByAws(dynamicObject, userKey, serialNos)) {
                    successDatas.add(dynamicObject);
                } else {
                    failDatas.add(dynamicObject);
                }
                //插入进度缓存
                index++;
                if (index % 3 == 1) {
                    pageCache.put("task_percent", String.valueOf((index - 1F) / size * 100F).replaceAll("\\.[0-9]*", ""));
                }
            }
        }
        return new ThreeTuple<>(serialNos, successDatas, failDatas);
    }

    // serialNos 进行统一的批量查询
    private void callInvoiceCloudQueryApi(Set<String> serialNos, boolean xhEnable) throws Exception {
        // Skips the query when no serial number was collected. An empty answer from the cloud also
        // ends here, so executeProcess runs only with at least one invoice.
        if (CollectionUtils.isEmpty(serialNos)) {
            return;
        }
        List<InvoiceVO> invoiceVOs = getInvoiceVOS(xhEnable, new ArrayList<>(serialNos));
        if (CollectionUtils.isEmpty(invoiceVOs)) {
            return;
        }
        executeProcess(invoiceVOs);
    }

    /**
     * The invoice-cloud branch queries by the list of serial numbers for the cost company. The AWS
     * branch builds one request with the numbers joined by commas, the bill key cached in the
     * cloud for this data entity, and the current view.
     */
    private List<InvoiceVO> getInvoiceVOS(boolean xhEnable, List<String> serialNosStr) throws Exception {
        DynamicObject costCompanyDO = getCostCompanyDO();
        List<InvoiceVO> invoiceVOs;
        if (xhEnable) {
            invoiceVOs = InvoiceService.getInstanceService().queryInvoicesBySerialNos(this, serialNosStr, costCompanyDO);
        } else {
            //调用查询接口获取发票信息
            QueryInvoiceDetailBO queryInvoiceDetailBO = QueryInvoiceDetailBO.buildQueryInvoiceDetailBO(costCompanyDO, String.join(",", serialNosStr));
            queryInvoiceDetailBO.setBxdKey(APIHelper.getBillNoCachedInCloud(this.getExtView().getModel().getDataEntity()));
            queryInvoiceDetailBO.setView(getView());
            invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO);
        }
        return invoiceVOs;
    }

    /**
     * 付款申请单上传影像附件
     */
    private int uploadImageInfoToAttr() {
        // 视图对象
        IFormView view = this.getView();
        // Runs on the worker thread and reads the grid selection at that moment. Returns the
        // number of attachments newly added, or 0 when no source rows are found.
        IDataModel model = this.getModel();
        EntryGrid entryGrid = view.getControl("entryentity");
        // 被选中行的索引，从0开始
        int[] rowIndexs = entryGrid.getSelectRows();
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        List<DynamicObject> travelBillList = Lists.newArrayListWithCapacity(16);
        List<DynamicObject> notTravelBillList = Lists.newArrayListWithExpectedSize(16);

        // Selected rows are split by "travelbill". Travel rows are looked up by "checkingbillnum",
        // and other rows by "checkingbillno".
        for (int rowIndex : rowIndexs) {
            DynamicObject dynamicObject = entryentity.get(rowIndex);
            boolean travelbill = dynamicObject.getBoolean("travelbill");
            if (travelbill) {
                travelBillList.add(dynamicObject);
            } else {
                notTravelBillList.add(dynamicObject);
            }
        }

        // Travel rows with "entry_operationtype" "2" are looked up in er_planecheckingbill, and
        // those with "4" in er_traincheckingbill. Rows with any other value are not looked up.
        Set<String> planeBillNos = travelBillList.stream().filter(dynamicObject -> StringUtils.equals(dynamicObject.getString("entry_operationtype"), "2")).map(dynamicObject -> dynamicObject.getString("checkingbillnum")).collect(Collectors.toSet());
        Set<String> trainBillNos = travelBillList.stream().filter(dynamicObject -> StringUtils.equals(dynamicObject.getString("entry_operationtype"), "4")).map(dynamicObject -> dynamicObject.getString("checkingbillnum")).collect(Collectors.toSet());
        Set<String> checkingBillNos = notTravelBillList.stream().map(dynamicObject -> dynamicObject.getString("checkingbillno")).collect(Collectors.toSet());

        DynamicObjectCollection planeDynamicObjectCollection = getBillDatas("er_planecheckingbill", planeBillNos);
        DynamicObjectCollection trainDynamicObjectCollection = getBillDatas("er_traincheckingbill", trainBillNos);
        // The aliases give statement invoice entries the same field names as getBillDatas (id,
        // ordernum, downloadlink, kddownloadlink), so finalUploadImage reads all sources alike.
        // Entries flagged "flightitineraryandtrain" are left out.
        DynamicObjectCollection checkingBillDynamicObjectCollection = QueryServiceHelper.query("er_checkingbill", "invoiceentry.id id,billnum ordernum,invoiceentry.downloadurl downloadlink,invoiceentry.innerdownloadurl kddownloadlink", new QFilter[]{new QFilter("billnum", "in", checkingBillNos), new QFilter("invoiceentry.flightitineraryandtrain", "!=", '1')});

        // All three query results are merged into one collection, and the upload runs only when it
        // has at least one row.
        DynamicObjectCollection allDatas = new DynamicObjectCollection();
        allDatas.addAll(planeDynamicObjectCollection);
        allDatas.addAll(trainDynamicObjectCollection);
        allDatas.addAll(checkingBillDynamicObjectCollection);
        if (CollectionUtils.isEmpty(allDatas)) {
            return 0;
        }
        return finalUploadImage(allDatas, view, model);
    }

    private int finalUploadImage(DynamicObjectCollection allDatas, IFormView view, IDataModel model) {
        if (CollectionUtils.isEmpty(allDatas)) {
            return 0;
        }
        // Without the attachment panel nothing is uploaded and 0 is returned.
        AttachmentPanel filePanel = (AttachmentPanel) view.getControl("attachmentpanel");
        if (filePanel == null) {
            return 0;
        }
        // 上传附件
        Object pkValue = model.getDataEntity().getPkValue();
        List<Map<String, Object>> attachmentData = filePanel.getAttachmentData();
        // Turns the panel's attachment maps into AttachmentData objects through a JSON round trip,
        // so existing uids can be read.
        List<AttachmentData> attachmentDataList = JSON.parseArray(JSONArray.toJSONString(attachmentData), AttachmentData.class);
        Set<String> existsNames = attachmentDataList.stream().map(AttachmentData::getUid).collect(Collectors.toSet());
        List<Map<String, Object>> newAttachmentDatas = Lists.newArrayListWithExpectedSize(16);
        IPageCache pageCache = getPageCache();
        try {
            TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();
            int i = 0;
            int size = allDatas.size();
            for (DynamicObject dynamicObject : allDatas) {
                // i grows only for rows that reach the download step. Rows skipped as already
                // attached do not move the progress value.
                if (i % 3 == 1) {
                    //插入进度缓存
                    pageCache.put("task_percent", String.valueOf((i - 1F) / size * 100F).replaceAll("\\.[0-9]*", ""));
                }
                String downLoadLink = dynamicObject.getString("downloadlink");
                AttachmentData attachmentDataForUpload = new AttachmentData();
                attachmentDataForUpload.setBillPkId(String.valueOf(pkValue));

                String attachmentName = dynamicObject.get("id").toString();
                String uidPrefix = attachmentName + ".";
                // Attachments are keyed by the bill row id. A row whose id, bare or with a suffix,
                // is already a uid in the panel is skipped, so repeated clicks do not upload the
                // same image twice.
                if (existsNames.contains(attachmentName) || existsNames.stream().anyMatch(name -> StringUtils.startsWith(name, uidPrefix))) {
                    continue;
                }

                // The download result is a map whose "in" entry holds the stream. A null map or
                // missing stream skips the row without adding an attachment.
                Map<String, Object> data = HttpServiceHelper.doGetInputStream(downLoadLink);
                if (data == null) {
                    i++;
                    continue;
                }
                InputStream inputStream = (InputStream) data.get("in");
                if (inputStream == null) {
                    i++;
                    continue;
                }

                String suffix = TripInvoiceUtils.getSuffix(downLoadLink);
                logger.info("影像后缀{}", suffix);
                // The suffix is added only when the name lacks it. The same name is then used as
                // the uid, which a later run matches by its "id." prefix in existsNames.
                if (!attachmentName.endsWith("." + suffix)) {
                    attachmentName = attachmentName + "." + suffix;
                }
                attachmentDataForUpload.setType(suffix);
                attachmentDataForUpload.setName(attachmentName);
                // The image is read fully into memory, so its byte length can be recorded and the
                // data passed to the temp cache as a fresh stream.
                byte[] bytes = ByteStreams.toByteArray(inputStream);
                String filePath = tempFile.saveAsFullUrl(attachmentName, new ByteArrayInputStream(bytes), 30000);
                logger.info("影像地址{}", filePath);
                // The temp-cache URL is moved to the file service under "em", the form's entity id
                // and the bill id. The path that comes back becomes the attachment URL.
                filePath = AttachmentServiceHelper.saveTempToFileService(filePath, "em", view.getEntityId(), model.getDataEntity(true).getLong("id"), attachmentName);
                attachmentDataForUpload.setUrl(filePath);
                attachmentDataForUpload.setSize(bytes.length);
                attachmentDataForUpload.setClient("web");
                attachmentDataForUpload.setUid(attachmentName);
                attachmentDataForUpload.setEntityNum(model.getDataEntityType().getName());
                attachmentDataForUpload.setStatus("success");
                attachmentDataForUpload.setLastModified(System.currentTimeMillis());
                attachmentDataForUpload.setCreatedate(System.currentTimeMillis());
                // Each finished AttachmentData is turned into a map and collected for the single
                // upload call after the loop.
                newAttachmentDatas.add((Map<String, Object>) JSON.toJSON(attachmentDataForUpload));
                i++;
            }
            // All new attachments are registered in one call after the loop. Any exception in the
            // loop is logged and rethrown, so this call is skipped and no count is returned.
            AttachmentServiceHelper.upload(view.getEntityId(), pkValue.toString(), "attachmentpanel", newAttachmentDatas);
        } catch (Exception e) {
            logger.error("商旅付款申请单 上传附件 error", e);
            throw new KDException(e, new ErrorCode("-1", e.getMessage()));
        }
        // The count covers only attachments built in this run, so it is 0 when every image was
        // already on the panel.
        return newAttachmentDatas.size();
    }

    /**
     * Returns id, ordernum and both download links of the rows whose "ordernum" is in billNos.
     */
    private DynamicObjectCollection getBillDatas(String entityId, Set<String> billNos) {
        return QueryServiceHelper.query(entityId, "id,ordernum,kddownloadlink,downloadlink", new QFilter[]{new QFilter("ordernum", "in", billNos)});
    }

    /**
     * 进行结算单分类，财务结算单和月结单
     */
    private Map<String, Set<DynamicObject>> siftData(List<DynamicObject> waitSiftData) {
        // Settlement rows produce the "identifySuccess" and "identifyFail" groups. Every monthly
        // row is put under "identifyFail_checking", whatever its earlier state. Empty groups get
        // no key.
        Map<String, Set<DynamicObject>> resultMap = travelBillSift(waitSiftData);
        Set<DynamicObject> dynamicObjects = notTravelBillSift(waitSiftData);
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            resultMap.put("identifyFail_checking", dynamicObjects);
        }
        return resultMap;
    }

    /**
     * 查询并返回已选中的数据
     */
    private List<DynamicObject> getSelectedDatas(Map<Integer, DynamicObject> indexAndDataMap) {
        // Reads the current grid selection and skips rows already flagged as uploaded. For
        // example, if rows [0,3,5] are selected and row 3 is flagged, it returns rows 0 and 5 and
        // adds 0 and 5 to the map.
        IDataModel model = this.getModel();
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        List<DynamicObject> waitSiftData = Lists.newArrayListWithExpectedSize(16);
        // 被选中行的索引，从0开始
        int[] rowIndexs = entryGrid.getSelectRows();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        for (int rowIndex : rowIndexs) {
            DynamicObject dynamicObject = entryEntity.get(rowIndex);
            if (!dynamicObject.getBoolean("isuploadinvoicecloud")) {
                waitSiftData.add(dynamicObject);
                indexAndDataMap.put(rowIndex, dynamicObject);
            }
        }
        return waitSiftData;
    }

    /**
     * 财务结算单识别
     */
    private Map<String, Set<DynamicObject>> travelBillSift(List<DynamicObject> waitSiftData) {
        // Only travel rows with a non-empty "checkingbillid" are looked up. er_allcheckingbill
        // then gives each one's settlement record id and form id.
        Set<String> checkingBillId = waitSiftData.stream().filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("checkingbillid")) && dynamicObject.getBoolean("travelbill")).map(dynamicObject -> dynamicObject.getString("checkingbillid")).collect(Collectors.toSet());
        // 加载需要使用的数据
        DynamicObject[] checkingBills = BusinessDataServiceHelper.load("er_allcheckingbill", "id,checkingid,checkingformid", new QFilter[]{new QFilter("checkingid", "in", checkingBillId)});
        Map<String, Set<DynamicObject>> resultMap = Maps.newHashMapWithExpectedSize(2);
        // With no matching records the map stays empty, so the settlement groups are missing from
        // siftData's result.
        if (null == checkingBills || checkingBills.length <= 0) {
            return resultMap;
        }
        // Ids are grouped by each record's form id, so every settlement row is loaded from its own
        // form.
        Map<String, Set<Long>> formIdAndIds = Maps.newHashMapWithExpectedSize(2);
        for (DynamicObject checkingBill : checkingBills) {
            // "checkingid" is trimmed and parsed as a long, so a value that is not a number throws
            // NumberFormatException here.
            formIdAndIds.computeIfAbsent(checkingBill.getString("checkingformid"), k -> new HashSet<>()).add(Long.parseLong(checkingBill.getString("checkingid").trim()));
        }
        List<DynamicObject> checkingList = new ArrayList<>();
        for (Map.Entry<String, Set<Long>> formEntry : formIdAndIds.entrySet()) {
            // One load per form id fetches the fields that recognition, saving and matching need,
            // including "serialno", "invoiceidentityflag" and the related order references.
            checkingList.addAll(Arrays.asList(BusinessDataServiceHelper.load(formEntry.getKey(), "id,ordernum,settlemain,kddownloadlink,downloadlink,serialno,invoiceidentityflag,identityerrormsg,allorderbase.ordernum,allorderbase.orderformid", new QFilter[]{new QFilter("id", "in", formEntry.getValue())})));
        }
        DynamicObject[] checkings = checkingList.toArray(new DynamicObject[0]);
        // Records are split by "invoiceidentityflag". Flagged records skip the cloud call in the
        // invoice-cloud path.
        Set<DynamicObject> identifySuccessData = Arrays.stream(checkings).filter(dynamicObject -> dynamicObject.getBoolean("invoiceidentityflag")).collect(Collectors.toSet());
        Set<DynamicObject> identifyFailData = Arrays.stream(checkings).filter(dynamicObject -> !dynamicObject.getBoolean("invoiceidentityflag")).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(identifySuccessData)) {
            resultMap.put("identifySuccess", identifySuccessData);
        }
        if (CollectionUtils.isNotEmpty(identifyFailData)) {
            resultMap.put("identifyFail", identifyFailData);
        }
        return resultMap;
    }

    /**
     * 月结单识别筛选
     */
    private Set<DynamicObject> notTravelBillSift(List<DynamicObject> waitSiftData) {
        // 查询和更新使用 billNo
        Set<String> checkingbillnos = waitSiftData.stream().filter(dynamicObject -> !dynamicObject.getBoolean("travelbill") && StringUtils.isNotEmpty(dynamicObject.getString("checkingbillno"))).map(dynamicObject -> dynamicObject.getString("checkingbillno")).collect(Collectors.toSet());
        // The query returns one row per invoice entry of each statement matched by "billnum".
        // These flattened rows, not the grid rows, are what is sent for recognition and later
        // matched by "billnum".
        DynamicObjectCollection checkingBills = QueryServiceHelper.query("er_checkingbill", "settlemain,invoiceentry.downloadurl downloadlink,invoiceentry.flightitineraryandtrain,billnum", new QFilter[]{new QFilter("billnum", "in", checkingbillnos)});

        // Invoice entries flagged "flightitineraryandtrain" are dropped, so only the rest are
        // recognised.
        return checkingBills.stream().filter(dynamicObject -> !dynamicObject.getBoolean("invoiceentry.flightitineraryandtrain")).collect(Collectors.toSet());
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return null;
    }

    @Override
    protected String getCostCompanyKey() {
        // The cost company is read from the "company" field of this form.
        return "company";
    }

    /**
     * After a removal, "annexnum" is reset to the number of attachments left on the panel and
     * refreshed on screen.
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        IFormView view = this.getView();
        AttachmentPanel filePanel = (AttachmentPanel) view.getControl("attachmentpanel");
        this.getModel().setValue("annexnum", filePanel.getAttachmentData().size());
        view.updateView("annexnum");
    }

    /**
     * Keeps "annexnum" in step after an upload, the same way afterRemove does after a removal.
     */
    public void afterUpload(UploadEvent evt) {
        IFormView view = this.getView();
        AttachmentPanel filePanel = (AttachmentPanel) view.getControl("attachmentpanel");
        this.getModel().setValue("annexnum", filePanel.getAttachmentData().size());
        view.updateView("annexnum");
    }
}
