/*
 * Lets users link imported invoices to the detail rows of a checking pay bill, and upload the
 * itinerary images of selected detail rows to the invoice cloud. Toolbar clicks pass through
 * beforeItemClick first, which cancels the click when required rows or selections are missing, and
 * then through itemClick, which dispatches by item key. Links between detail rows and invoice rows
 * are stored as pairs of entry ids in the "invoiceandexpense" entry. setAndGetSelectedRowEntryId
 * gives unsaved rows a real id before any id is recorded. The one-click upload runs on a worker
 * thread and reports progress, counts and trace ids through the page cache. closedCallBack reads
 * and clears those values when the progress form closes.
 */
package kd.fi.er.formplugin.invoicecloud.v2.tripbusi;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.util.InvoiceProcessUtil;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.servicehelper.InvoiceServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoiceForReimPCPlugin;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoiceNonautoPCPlugin;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Adds, on top of the non-automatic import base plugin, mapping and upload actions for the
 * checking pay bill. It also handles row clicks on the detail grid so that the linked invoice rows
 * are highlighted.
 */
public class ImportInvoiceForCheckingPayBillPlugin extends AbstractImportInvoiceNonautoPCPlugin implements IBillPlugin, RowClickEventListener {
    private static final Log log = LogFactory.getLog(AbstractImportInvoiceForReimPCPlugin.class);
    private static final int MAX_THREAD = 4;
    /**
     * Key of the one-click itinerary upload button. afterBindData also uses it as the name of the
     * applicant-company system parameter it reads.
     */
    private static final String BATCH_UPLOAD_IMAGE = "batchuploadimage";
    /**
     * Name of the system parameter whose value, 1 or 0, decides which of the two upload buttons
     * afterBindData shows for the first server value it checks.
     */
    private static final String INVOICE_CLOUD_UPLOAD = "invoicecloudupload";
    /**
     * Key of the attachment-upload control. afterBindData shows or hides it in the opposite way to
     * "oneclickuploadinvoice".
     */
    private static final String UPLOAD_INVOICE_ATTACHMENT = "uploadinvoiceattachment";
    private static final String HEAD_VIEW_INVOICE_LIST = "viewinvoice";

    /**
     * Wires up the toolbar and the detail grid's row clicks. Both registrations are needed for
     * itemClick and entryRowClick to be reached at all.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on these two toolbars reach beforeItemClick and then itemClick. Returning from
        // beforeItemClick with the event cancelled stops itemClick from running.
        this.addItemClickListeners("advcontoolbarap22", "mapinvoice");
        // Row clicks on the detail grid trigger entryRowClick, which mirrors each detail's linked
        // invoices into the invoice grid selection.
        AbstractGrid expenseEntryGrid = getView().getControl("entryentity");
        expenseEntryGrid.addRowClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        // In a dev environment with the simulator flag off, the close-callback key skips the
        // selection page. Instead it feeds a fixed serial-number query straight into
        // executeProcess, and any failure is shown as an error notification rather than thrown.
        if (ErStdConfig.isDev() && !ErStdConfig.getShowImportInvoiceDataSimulatorPC() && key.equals(this.getCloseCallBackKey())) {
            QueryBySerialNoAction action = new QueryBySerialNoAction("test");
            String apiReturnJson = action.execute();
            try {
                List<InvoiceVO> invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson);
                executeProcess(invoiceVOs);
            } catch (Exception e) {
                log.error(e);
                this.getView().showErrorNotification(e.getMessage());
            }
            // Returning here keeps the normal selection page from also opening for the same click.
            return;
        }

        if (StringUtils.equals(key, this.getCloseCallBackKey())) {
            showSelectedInvoicePage(this.getExtView(), key);
        } else if (StringUtils.equals("mapinvoice", key)) {
            selectUpdateMapping();
        } else if (StringUtils.equals(key, BATCH_UPLOAD_IMAGE)) {
            selectUploadImage();
        } else if (StringUtils.equals(key, HEAD_VIEW_INVOICE_LIST)) {
            // Passes every serial number on the bill. showInvoiceList drops the blank ones before
            // opening the list.
            showInvoiceList(getAllSerialNos());
        } else if (StringUtils.equals("deleteattach", key)) {
            // In dev, deletion runs at once by building the callback event that the delete page
            // would otherwise raise on close.
            if (ErStdConfig.isDev()) {
                ClosedCallBackEvent event = new ClosedCallBackEvent(this, "delete_attach_callback_key", null);
                InvoicePluginUtils.handleDeleteAttachment(this, new InvoiceEvent<>(event));
                return;
            }
            showDeleteAttachPage();
        }
    }

    @Override
    public void showInvoiceList(List<String> serialNos) {
        // Removes blank serials in place, so the list passed in must support removal and the
        // caller sees the shortened list.
        serialNos.removeIf(serialNo -> StringUtils.isBlank(serialNo));

        String taxRegNum = getTaxRegNum();
        // A blank tax number stops here with a prompt. This includes the case where no cost
        // company is set, because getTaxRegNum then returns an empty string.
        if (StringUtils.isBlank(taxRegNum)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先维护组织的发票云配置。", "AbstractImportInvoiceForReimPCPlugin_2", "fi-er-formplugin", new Object[0]));
            return;
        }
        ShowInvoiceCloudPageUtil.viewInvoiceLst_pc(this, getModel(), serialNos, ErCommonUtils.getPk(getCostCompanyDO()));
    }

    @Override
    public String getTaxRegNum() {
        // Returns an empty string instead of null when the cost company field is empty, so callers
        // can test the result with isBlank.
        DynamicObject costCompanyDO = getCostCompanyDO();
        if (costCompanyDO == null) {
            log.info("当前单据费用承担公司为空");
            return "";
        }
        return KingdeeInvoiceCloudConfig.getTaxRegNum((Long) costCompanyDO.getPkValue());
    }

    private List<String> getAllSerialNos() {
        return InvoiceServiceHelper.getAllSerialNos(this.getModel());
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        // For mapping, the checks run in this order: invoices exist, details exist, at least one
        // detail is selected, then an invoice is selected or a selected detail already has links,
        // and finally the source and type of the selected invoices.
        if (StringUtils.equals("mapinvoice", key)) {

            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // 检查当前单据发票明细信息是否录入完成
            int invoiceCount = this.getModel().getEntryRowCount("invoiceentry");
            if (invoiceCount <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先导入发票信息。", "ImportInvoiceForCheckingPayBillPlugin_0", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // 检查行程单据是否录入完成
            int itemCount = this.getModel().getEntryRowCount("entryentity");
            if (itemCount <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先添加明细。", "ImportInvoiceForCheckingPayBillPlugin_1", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            // 检查是否选中明细，没有选中直接抛提示
            EntryGrid itemEntryCtrl = (EntryGrid) this.getControl("entryentity");
            int[] selectedItem = itemEntryCtrl.getSelectRows();
            // Only a selection array that is non-null and empty is rejected here.
            if (selectedItem != null && selectedItem.length <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择结算单明细，再关联发票。", "ImportInvoiceForCheckingPayBillPlugin_2", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            // 检查是否选中发票分录，没有选中直接抛提示
            DynamicObjectCollection invoiceEntry = this.getModel().getEntryEntity("invoiceentry");
            EntryGrid invoiceEntryCtrl = (EntryGrid) this.getControl("invoiceentry");
            int[] selectedInvoice = invoiceEntryCtrl.getSelectRows();
            DynamicObjectCollection itemEntrys = dataEntity.getDynamicObjectCollection("entryentity");
            // Gives each selected detail row a real id first. Unsaved rows have id 0 and would not
            // match any key in the mapping.
            List<Long> expenseEntryIds = Arrays.stream(selectedItem).mapToObj(index -> this.setAndGetSelectedRowEntryId(itemEntrys.get(index))).collect(Collectors.toList());
            // Map keyed by detail entry id. A non-null value means that detail already has at
            // least one linked invoice.
            Map<Long, Set<Long>> invoiceAndItemMap = InvoiceUtils.nonAutoMapInvoiceMappingInfo(dataEntity);

            // isNoMap stays true only when none of the selected details is linked yet. If any of
            // them has a link, clicking with no invoice selected is allowed.
            // updateMappingInvoiceAndItem then removes those links and adds none, which shows the
            // unlink success message.
            boolean isNoMap = true;
            for (int i = 0; i < expenseEntryIds.size(); i++) {
                if (invoiceAndItemMap.get(expenseEntryIds.get(i)) != null) {
                    isNoMap = false;
                    break;
                }
            }

            if (isNoMap && (selectedInvoice == null || selectedInvoice.length <= 0)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选中发票信息分录，再进行关联。", "ImportInvoiceForCheckingPayBillPlugin_3", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // 包含商旅发票，不能关联费用
            if (selectedInvoice != null) {
                for (int i = 0; i < selectedInvoice.length; i++) {
                    String invoicefrom = invoiceEntry.get(selectedInvoice[i]).getString("invoicefrom");
                    if (StringUtils.equals(invoicefrom, "3")) {
                        this.getView().showTipNotification(ResManager.loadKDString("选中发票中包含商旅发票，不能关联费用。请先取消选择商旅发票，再关联费用。", "ImportInvoiceForCheckingPayBillPlugin_4", "fi-er-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                }

                // Unlike the detail rows, the invoice rows are read by their current pk here,
                // without generating an id.
                List<Long> invoiceEntryIds = Arrays.stream(selectedInvoice).mapToObj(index -> (Long) invoiceEntry.get(index).getPkValue()).collect(Collectors.toList());
                // The selected invoice ids go through the inherited type check. Per the prompt,
                // the selected invoices must all be of one type.
                if (!checkIsAllowMapTripOrExpenseEntry(invoiceEntryIds)) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选中的发票必须为同一类型。", "ImportInvoiceForCheckingPayBillPlugin_5", "fi-er-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
            // All mapping checks passed, so the click is not cancelled and itemClick goes on to
            // selectUpdateMapping.
            return;
        } else if (StringUtils.equals(BATCH_UPLOAD_IMAGE, key)) {
            //检查发票云
            DynamicObject costCompanyDO = getCostCompanyDO();
            // A null config means invoice cloud is not set up for the cost company, so the upload
            // click is cancelled with a prompt.
            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompanyDO));
            if (config == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前组织未启用发票云，请先启用。",
                        "ImportInvoiceForCheckingPayBillPlugin_15", "fi-er-formplugin", new Object[0]));
                evt.setCancel(Boolean.TRUE);
                return;
            }
            // 检查是否选中明细，没有选中直接抛提示
            EntryGrid itemEntryCtrl = (EntryGrid) this.getControl("entryentity");
            int[] selectedItem = itemEntryCtrl.getSelectRows();
            // As with mapping, only an empty, non-null selection is rejected. The click is
            // cancelled without returning, which is harmless because the method ends here.
            if (selectedItem != null && selectedItem.length <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择结算单明细，再点击一键上传机票行程单。", "ImportInvoiceForCheckingPayBillPlugin_8", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * Collects the settlement numbers of selected itinerary rows not yet uploaded and looks up the
     * matching plane settlement bills. It then opens a modal progress form and starts a worker
     * thread that uploads each bill's image and imports the resulting invoices. The method returns
     * as soon as the thread has been started.
     */
    private void selectUploadImage() {
        log.info("一键上传机票行程单，开始selectUploadImage" + System.currentTimeMillis());
        // Model, view and data entity are held in finals so that the anonymous Runnable and
        // Callable classes can use them after this method has returned.
        final IDataModel model = this.getModel();
        final IFormView view = this.getView();
        final DynamicObject dataEntity = model.getDataEntity();

        // 获取当前单据分录信息
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        // 获取选中的明细行
        EntryGrid itemEntryCtrl = (EntryGrid) this.getControl("entryentity");
        int[] selectedItem = itemEntryCtrl.getSelectRows();
        StringBuilder buf = new StringBuilder();
        List<String> ordernumList = new ArrayList<>(selectedItem.length);
        // beforeItemClick has already cancelled the click when no detail was selected, so this
        // loop normally has rows to read.
        for (int index : selectedItem) {
            DynamicObject entry = entryentity.get(index);
            Boolean travelbill = entry.getBoolean("travelbill");
            Boolean isuploadinvoicecloud = entry.getBoolean("isuploadinvoicecloud");
            // A row qualifies only if it is an itinerary and is not yet uploaded. A qualifying row
            // with a blank settlement number is still skipped.
            if (travelbill && !isuploadinvoicecloud) {
                String checkingbillnum = entry.getString("checkingbillnum");
                if (StringUtils.isNotBlank(checkingbillnum)) {
                    ordernumList.add(checkingbillnum);
                }
            }
        }

        // For example, if two rows are selected and both are already uploaded, the list stays
        // empty and the user is asked to pick rows not yet uploaded.
        if (ordernumList.size() == 0) {
            view.showTipNotification(ResManager.loadKDString("所选数据已上传发票云或不是行程单，请选择未上传的行程单。", "ImportInvoiceForCheckingPayBillPlugin_14", "fi-er-formplugin", new Object[0]));
            return;
        }
        // 按订单号查询机票结算单
        QFilter qFilter = new QFilter("ordernum", "in", ordernumList);
        // Looks up the plane settlement bills whose order number is in the collected list. Only
        // id, settlement data, order number, download link and reimbursement number are fetched.
        DynamicObjectCollection planecheckingbills = QueryServiceHelper.query("er_planecheckingbill", "id,settlemain,ordernum,downloadlink,allorderbase.reimbursenum", new QFilter[]{qFilter});
        final List<DynamicObject> billList = new ArrayList<>(planecheckingbills.size());
        for (DynamicObject bill : planecheckingbills) {
            billList.add(bill);
        }

        String ignoreStr = buf.toString();
        if (StringUtils.isNotBlank(ignoreStr)) {
            view.showTipNotification(String.format(ResManager.loadKDString("所选结算单关联信息第%1$s行所对应的机票结算单为空，不进行上传。",
                    "ImportInvoiceForCheckingPayBillPlugin_9", "fi-er-formplugin", new Object[0]), ignoreStr));
        }
        // Numbers that match no plane settlement bill simply drop out. The method stops only when
        // none of them match.
        if (billList.size() == 0) {
            view.showTipNotification(ResManager.loadKDString(
                    "请选择包含行程单的数据。",
                    "ImportInvoiceForCheckingPayBillPlugin_12", "fi-er-formplugin",
                    new Object[0]));
            return;
        }
        IPageCache pageCache = this.getPageCache();
        // Clears any percent left by an earlier run before the progress form starts reading it.
        pageCache.remove("task_percent");
        //进度条
        Map<String, Object> paramMap = new HashMap<>();
        // The progress form is opened modally with a callback. When it closes, closedCallBack runs
        // with action id er_progressbar and reads what the thread left in the page cache.
        paramMap.put("formId", "er_progressbar");
        paramMap.put("showType", ShowType.Modal);
        paramMap.put("needCallBack", Boolean.TRUE);
        ShowPageUtils.showWebForm(paramMap, this);
        log.info("一键上传机票行程单，开启线程前" + System.currentTimeMillis());
        // 启动线程
        ThreadService.execute(new Runnable() {
            @Override
            public void run() {
                // size counts every matched bill, including those skipped later for a blank link.
                // It is the denominator of the percent and the total reported when the form
                // closes.
                int size = billList.size();
                int errsize = 0;
                pageCache.put("size", String.valueOf(size));
                StringBuilder serialNoStr = new StringBuilder();
                try {
                    // 获取当前单据主键id
                    String pkValue = dataEntity.getPkValue().toString();
                    // 获取当前单据编号
                    String billNo = dataEntity.getString("billno");
                    // 获取当前组织id
                    Long costCompany = ErCommonUtils.getPk(dataEntity.getDynamicObject("company"));
                    // 获取当前用户key
                    String bxdKey = "er_checkingpaybill" + pkValue;
                    // One user key is shared by every upload task. It is built from the company
                    // id, a key of the bill type name and pk, and the bill number.
                    final String userKey = APIHelper.getCommonUserKey(costCompany, bxdKey, billNo);
                    int entrySize = entryentity.size();
                    // Each submitted order first gets an empty value. An order whose upload
                    // returns null therefore keeps a blank serial and is counted as a failure in
                    // the loop below.
                    Map<String, String> resMap = new HashMap<>();
                    List<Future<Tuple<String, String>>> futureList = new ArrayList<>(billList.size());
                    int i = 0;
                    try {
                        for (DynamicObject bill : billList) {
                            final String orderNum = bill.getString("ordernum");
                            final String downloadLink = bill.getString("downloadlink");
                            // A bill without a download link counts as one failure and is never
                            // submitted. It still counts toward size, so the total shown at close
                            // includes it.
                            if (StringUtils.isBlank(downloadLink)) {
                                log.info(String.format("一键上传机票行程单，结算单号为%s的下载地址为空", orderNum));
                                errsize++;
                                continue;
                            }
                            resMap.put(orderNum, "");
                            // 创建task去异步执行并存放future
                            Future<Tuple<String, String>> submit = ThreadService.submit(new Callable<Tuple<String, String>>() {
                                final String poolDownloadLink = downloadLink;
                                final String poolOrderNum = orderNum;

                                @Override
                                public Tuple<String, String> call() {
                                    try {
                                        String serialNo = APIHelper.uploadImage(poolDownloadLink, userKey);
                                        return Tuple.create(poolOrderNum, serialNo);
                                    } catch (Exception e) {
                                        log.error(String.format("一键上传机票行程单，订单号为%s上传采集接口异常" + e.getMessage(), poolOrderNum));
                                    }
                                    return null;
                                }
                            }, TaskType.ER_INVOICE_TASK, RequestContext.get());
                            futureList.add(submit);
                        }
                        // 依次拿取结果
                        for (Future<Tuple<String, String>> voidFuture : futureList) {
                            Tuple<String, String> result = voidFuture.get();
                            if (null != result) {
                                resMap.put(result.item1, result.item2);
                            }
                            i++;
                            // Publishes progress on the 1st, 4th, 7th and later results in steps
                            // of three. For example, with size 10 and i equal to 4, (4 - 1) / 10 *
                            // 100 gives "30.0", and the regex cuts off the fraction to leave "30".
                            if (i % 3 == 1) {
                                pageCache.put("task_percent", String.valueOf((i - 1f) / size * 100f).replaceAll("\\.[0-9]*", ""));
                            }
                        }

                        // model赋值
                        for (Map.Entry<String, String> entry : resMap.entrySet()) {
                            String ordernum = entry.getKey();
                            String serialNo = entry.getValue();
                            if (StringUtils.isNotBlank(serialNo)) {
                                // Builds a comma-separated list that ends with a comma, such as
                                // "S1,S2,". It is passed as-is to the invoice detail query.
                                serialNoStr.append(serialNo).append(',');
                                // 根据ordernum查询entry进行model赋值
                                for (int j = 0; j < entrySize; j++) {
                                    DynamicObject dynamicObject = entryentity.get(j);
                                    if (StringUtils.equals(ordernum, dynamicObject.getString("checkingbillnum"))
                                            && dynamicObject.getBoolean("travelbill")) {
                                        model.setValue("isuploadinvoicecloud", true, j);
                                    }
                                }
                            } else {
                                log.error(String.format("一键上传机票行程单，订单号为%s存在返回的发票序列号为空", ordernum));
                                errsize++;
                            }
                        }
                    } catch (Exception e) {
                        errsize++;
                        String traceId = RequestContext.get().getTraceId();
                        String errTraceId = pageCache.get("errTraceId");
                        pageCache.put("errTraceId", traceId + errTraceId);
                        log.error("一键上传机票行程单,线程池任务执行异常" + e.getMessage());
                    } finally {
                        // Repeats the progress update with whatever count i had reached, so a
                        // failure part-way still leaves a recent percent in the cache.
                        if (i % 3 == 1) {
                            pageCache.put("task_percent", String.valueOf((i - 1f) / size * 100f).replaceAll("\\.[0-9]*", ""));
                        }
                    }
                    log.info("一键上传机票行程单，查询发票流水号完成" + System.currentTimeMillis());
                    // Looks up invoice details for the collected serials and hands them to
                    // executeProcess, the same path the dev simulator in itemClick uses.
                    QueryInvoiceDetailBO queryInvoiceDetailBO = InvoicePluginUtils.buildQueryInvoiceDetailBO(ImportInvoiceForCheckingPayBillPlugin.this, serialNoStr.toString());
                    List<InvoiceVO> invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO);
                    executeProcess(invoiceVOs);
                } catch (Exception e) {
                    String traceId = RequestContext.get().getTraceId();
                    String errTraceId = pageCache.get("errTraceId");
                    pageCache.put("errTraceId", traceId + errTraceId);
                    log.error("一键上传机票行程单失败" + e);
                } finally {
                    // Always runs, even after a failure. errsize is written before percent is set
                    // to 100, so the count is already in the cache when the run is marked
                    // complete.
                    log.info("一键上传机票行程单，线程finally" + System.currentTimeMillis());
                    pageCache.put("errsize", String.valueOf(errsize));
                    view.getActionResult();
                    pageCache.put("task_percent", "100");
                }
            }
        }, TaskType.ER_TRIP_TASK, RequestContext.get());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        IPageCache pageCache = this.getPageCache();
        // Percent is cleared on every close, so the next progress run starts without a leftover
        // value.
        pageCache.remove("task_percent");
        if ("er_progressbar".equals(actionId)) {
            IFormView view = this.getView();
            // 文件上传和查询发票回调
            String type = pageCache.get("type");
            if (StringUtils.isNotEmpty(type)) {
                // Only one message is shown, chosen in the order error, success, remind. All four
                // keys are then removed so they do not carry into the next run.
                if (StringUtils.isNotEmpty(pageCache.get("error"))) {
                    view.showErrorNotification(pageCache.get("error"));
                } else if (StringUtils.isNotEmpty(pageCache.get("success"))) {
                    view.showSuccessNotification(pageCache.get("success"));
                } else if (StringUtils.isNotEmpty(pageCache.get("remind"))) {
                    view.showTipNotification(pageCache.get("remind"));
                }
                pageCache.remove("error");
                pageCache.remove("success");
                pageCache.remove("remind");
                pageCache.remove("type");
                // After attachment uploads, the annexnum field is set to the panel's current file
                // count. Both controls are then refreshed.
                if ("attach".equals(type)) {
                    AttachmentPanel filePanel = view.getControl("attachmentpanel");
                    this.getModel().setValue("annexnum", filePanel.getAttachmentData().size());
                    view.updateView("annexnum");
                    view.updateView("attachmentpanel");
                } else if ("invoice".equals(type)) {
                    // 刷新明细和发票分录
                    view.updateView("entryentity");
                    view.updateView("invoiceentry");
                }
            } else {
                // Reads and removes the counters the upload thread left behind. Parse failures,
                // such as a missing size when the thread ended early, are only logged.
                String errTraceId = pageCache.get("errTraceId");
                pageCache.remove("errTraceId");
                log.info("一键上传机票行程单，closedCallBack" + System.currentTimeMillis() + "errTraceId:" + errTraceId);
                String size = pageCache.get("size");
                String errsize = pageCache.get("errsize");
                pageCache.remove("size");
                pageCache.remove("errsize");
                log.info(new Date() + "进入closedCallBack中；errTraceId为：" + errTraceId);
                try {
                    // For example, with size 5 and errsize 2 a tip shows both numbers. With
                    // errsize 0 a success message is shown instead, and size 0 shows nothing.
                    if (Integer.parseInt(size) > 0 && Integer.parseInt(errsize) > 0) {
                        view.showTipNotification(String.format(ResManager.loadKDString("上传完成。共上传%1$s条，上传失败%2$s条。", "ImportInvoiceForCheckingPayBillPlugin_11", "fi-er-formplugin", new Object[0]), size, errsize));
                    } else if (Integer.parseInt(size) > 0) {
                        view.showSuccessNotification(String.format(ResManager.loadKDString("上传成功。", "ImportInvoiceForCheckingPayBillPlugin_13", "fi-er-formplugin", new Object[0]), size, errsize));
                    }
                } catch (Exception ex) {
                    log.error(ex);
                }
                // Refreshes the whole view so the uploaded flags that the thread set on detail
                // rows become visible.
                view.updateView();
            }
        }
    }

    /**
     * 更新绑定关系
     */
    protected void selectUpdateMapping() {

        // Turns both grid selections into entry ids, giving unsaved rows ids along the way. The
        // pair is validated for the checking pay bill before the links are replaced. An empty
        // invoice selection that passes validation removes the selected details' links without
        // adding new ones.
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        // 获取选中的发票ID
        EntryGrid invoiceEntryCtrl = (EntryGrid) this.getControl("invoiceentry");
        int[] selectedInvoice = invoiceEntryCtrl.getSelectRows();
        // 获取选中的明细ID
        EntryGrid itemEntryCtrl = (EntryGrid) this.getControl("entryentity");
        int[] selectedItem = itemEntryCtrl.getSelectRows();
        // 获取选中的费用明细ID
        DynamicObjectCollection itemEntrys = dataEntity.getDynamicObjectCollection("entryentity");
        List<Long> expenseEntryIds = Arrays.stream(selectedItem).mapToObj(index -> this.setAndGetSelectedRowEntryId(itemEntrys.get(index))).collect(Collectors.toList());
        // 获取选中发票id
        DynamicObjectCollection invoiceEntrys = dataEntity.getDynamicObjectCollection("invoiceentry");
        List<Long> invoiceEntryIds = Arrays.stream(selectedInvoice).mapToObj(index -> this.setAndGetSelectedRowEntryId(invoiceEntrys.get(index))).collect(Collectors.toList());

        // 校验关联是否合法
        String msg = RelateExpenseOrTripItemAndInvoiceUtil.checkRelate(this.getView(), BillOfInvoice.CheckingPayBill, expenseEntryIds, invoiceEntryIds);
        if (StringUtils.isNotEmpty(msg)) {
            this.getView().showTipNotification(msg);
            return;
        }

        // 更新关联关系
        this.updateMappingInvoiceAndItem(expenseEntryIds, invoiceEntryIds);
    }

    /**
     * 获取删除的项ID
     */
    protected List<Long> deleteUpdateMapping(int[] deleteIndex, String key) {
        // Maps row indexes of the entry named by key to entry ids, generating ids for rows that
        // have none. Callers get ids for rows that are about to be deleted.
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        // 获取选中的费用明细ID
        DynamicObjectCollection itemEntrys = dataEntity.getDynamicObjectCollection(key);
        return Arrays.stream(deleteIndex).mapToObj(index -> this.setAndGetSelectedRowEntryId(itemEntrys.get(index))).collect(Collectors.toList());
    }

    /**
     * 更新绑定关系
     */
    protected void updateMappingInvoiceAndItem(List<Long> expenseEntryIds, List<Long> invoiceEntryIds) {
        // Replaces the links instead of merging them. The existing links of the given details are
        // removed first, then one row is added for each detail and invoice pair. For example, 2
        // details and 3 invoices give 6 new rows.
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        // 获取映射关系
        DynamicObjectCollection invoiceAndExpenseEntrys = dataEntity.getDynamicObjectCollection("invoiceandexpense");

        //1、删除选中费用明细的映射关系
        List<Integer> needDelItemIndexs = Lists.newArrayListWithExpectedSize(invoiceAndExpenseEntrys.size());
        List<Integer> needDelInvoiceIndexs = Lists.newArrayListWithExpectedSize(invoiceAndExpenseEntrys.size());
        // Matching indexes are collected in one pass and deleted in a single call. Deleting inside
        // the loop would shift the indexes that come after each removed row.
        for (int i = 0; i < invoiceAndExpenseEntrys.size(); i++) {
            DynamicObject itemMappingInfo = invoiceAndExpenseEntrys.get(i);
            if (expenseEntryIds.contains(itemMappingInfo.getLong("expenseentryid"))) {
                needDelItemIndexs.add(i);
            }
            if (expenseEntryIds.contains(itemMappingInfo.getLong("invoiceentryid"))) {
                needDelInvoiceIndexs.add(i);
            }
        }
        if (!needDelItemIndexs.isEmpty()) {
            model.deleteEntryRows("invoiceandexpense", needDelItemIndexs.stream().mapToInt(Integer::intValue).toArray());
        } else if (!needDelInvoiceIndexs.isEmpty()) {
            model.deleteEntryRows("invoiceentryid", needDelInvoiceIndexs.stream().mapToInt(Integer::intValue).toArray());
        }
        // 2、重新添加映射关系
        DynamicObjectCollection invoiceEntrys = dataEntity.getDynamicObjectCollection("invoiceentry");
        // Cross product of the two id lists. With an empty invoice list, nothing is added and the
        // details end up with no links.
        for (int i = 0; i < expenseEntryIds.size(); i++) {
            for (int j = 0; j < invoiceEntryIds.size(); j++) {
                int newRowIndex = this.getModel().createNewEntryRow("invoiceandexpense");
                this.getModel().setValue("expenseentryid", expenseEntryIds.get(i), newRowIndex);
                this.getModel().setValue("invoiceentryid", invoiceEntryIds.get(j), newRowIndex);
                // The serial column is written only when the bill's entity defines an
                // invoiceexpserialno property.
                if (this.getModel().getProperty("invoiceexpserialno") != null && j < invoiceEntrys.size()) {
                    this.getModel().setValue("invoiceexpserialno", invoiceEntrys.get(j).get("serialno"), newRowIndex);
                }
            }
        }

        // No message is shown when no detail ids were passed. With no invoices, the change was a
        // pure unlink. Otherwise the first amount-check message, if any, is shown before the
        // success notice.
        if (!expenseEntryIds.isEmpty()) {
            // 处理提示语
            if (invoiceEntryIds.isEmpty()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("取消关联成功。", "ImportInvoiceForCheckingPayBillPlugin_6", "fi-er-formplugin", new Object[0]));
            } else {
                List<String> result = InvoiceUtils.checkAmount(model, InvoiceUtils.BillEntityType.CheckingPayBill);
                if (!result.isEmpty()) {
                    this.getView().showTipNotification(result.get(0));
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("关联成功。", "ImportInvoiceForCheckingPayBillPlugin_7", "fi-er-formplugin", new Object[0]));
            }
        }
    }

    /**
     * New rows carry id 0 until saved. In that case a fresh id is generated from the row's entity
     * type and written back into the row. Calling this again on the same row returns the stored
     * id, so link rows and later lookups use the same value.
     */
    private Long setAndGetSelectedRowEntryId(DynamicObject entryEntity) {
        Long entryId = (Long) entryEntity.getPkValue();
        if (Objects.equals(entryId, 0L)) {
            entryId = ORM.create().genLongId(entryEntity.getDataEntityType());
            entryEntity.set("id", entryId);
        }
        return entryId;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Selecting detail rows reselects, in the invoice grid, every invoice linked to any of the
        // selected details. For example, a detail linked to invoices 11 and 12 selects those two
        // invoice rows.
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(key, "entryentity")) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // 获取点击行的明细信息
            EntryGrid itemEntryCtrl = (EntryGrid) this.getControl("entryentity");
            int[] selectedItem = itemEntryCtrl.getSelectRows();
            DynamicObjectCollection itemEntrys = dataEntity.getDynamicObjectCollection("entryentity");
            List<Long> expenseEntryIds = Arrays.stream(selectedItem).mapToObj(index -> this.setAndGetSelectedRowEntryId(itemEntrys.get(index))).collect(Collectors.toList());
            // 获取映射关系
            DynamicObjectCollection invoiceAndExpenseEntrys = dataEntity.getDynamicObjectCollection("invoiceandexpense");
            // Collects the invoice entry ids of every link row whose detail id is among the
            // selected ones. Duplicates do no harm because the list is only used for contains
            // checks.
            List<Long> invoiceEntryIds = invoiceAndExpenseEntrys.stream().filter(entry -> expenseEntryIds.contains(entry.getLong("expenseentryid"))).map(entry -> entry.getLong("invoiceentryid")).collect(Collectors.toList());
            // 找到发票行并进行选中
            DynamicObjectCollection invoiceEntrys = dataEntity.getDynamicObjectCollection("invoiceentry");
            List<Integer> needSelectInvoiceIndexs = Lists.newArrayListWithExpectedSize(invoiceEntrys.size());
            for (int i = 0; i < invoiceEntrys.size(); i++) {
                // The pk is compared by value against the Long ids, so each invoice row matching a
                // linked id is selected once.
                if (invoiceEntryIds.contains(invoiceEntrys.get(i).getPkValue())) {
                    needSelectInvoiceIndexs.add(i);
                }
            }
            EntryGrid invoiceHeadGrid = (EntryGrid) this.getView().getControl("invoiceentry");
            int[] invoiceRows = needSelectInvoiceIndexs.stream().mapToInt(Integer::intValue).toArray();
            // Passing -1 as the second argument asks the grid to select these rows without also
            // naming a focus row.
            invoiceHeadGrid.selectRows(invoiceRows, -1);
        }
    }

    /**
     * For each deleted invoice row, removes that invoice number from the comma-separated
     * invoicenum_tag of every detail row that contains it. For example, deleting 002 from
     * "001,002" leaves "001", which also becomes invoicenum. If no numbers remain, both fields are
     * cleared.
     */
    private void delNotTavelBillData(int[] deleteIndex, DynamicObjectCollection invoiceentries, DynamicObjectCollection entryentities) {
        List<DynamicObject> notTravelBills = entryentities.stream()
                .filter(dynamicObject -> !dynamicObject.getBoolean("travelbill"))
                .collect(Collectors.toList());
        // Returns at once when every detail row is an itinerary.
        if (CollectionUtils.isEmpty(notTravelBills)) {
            return;
        }
        // 获取当前删除发票的号码
        for (int index : deleteIndex) {
            DynamicObject invoiceentry = invoiceentries.get(index);
            String invoiceno = invoiceentry.getString("invoiceno");
            for (DynamicObject entry : entryentities) {
                String invoicenum = entry.getString("invoicenum_tag");
                // A detail row with an empty tag has its uploaded and match flags reset, and the
                // loop moves on to the next row.
                if (StringUtils.isEmpty(invoicenum)) {
                    entry.set("isuploadinvoicecloud", false);
                    entry.set("match", false);
                    continue;
                } else if (!invoicenum.contains(invoiceno)) {
                    continue;
                }
                final String[] invoiceNums = invoicenum.split(",");
                ArrayList<String> invoiceNumList = new ArrayList<>(Arrays.asList(invoiceNums));
                invoiceNumList.remove(invoiceno);
                if (CollectionUtils.isEmpty(invoiceNumList)) {
                    // 已无关联发票号，清空
                    entry.set("invoicenum", "");
                    entry.set("invoicenum_tag", "");
                } else {
                    entry.set("invoicenum", invoiceNumList.get(0));
                    entry.set("invoicenum_tag", String.join(",", invoiceNumList));
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Reads two applicant-company parameters, which stay 0 when no applicant company is set.
        // It then applies the batch-upload flag and the upload-button visibility, and clears the
        // dirty flag afterwards.
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity();
        int isbatchuploadimage = 0;
        int invoiceCloudUpload = 0;
        DynamicObject company = dataEntity.getDynamicObject("appliercompany");
        if (company != null) {
            isbatchuploadimage = SystemParamterUtil.getloancheckparam(ErCommonUtils.getPk(company), BATCH_UPLOAD_IMAGE);
            invoiceCloudUpload = SystemParamterUtil.getloancheckparam(ErCommonUtils.getPk(company), INVOICE_CLOUD_UPLOAD);

        }
        String server = dataEntity.getString("server");
        // Either of the two server values, together with parameter value 1, turns on
        // isbatchuploadimage. The flag is never set to false here.
        if ("CHAILVYIHAO".equalsIgnoreCase(server) || "ZHONGXING".equalsIgnoreCase(server)) {
            if (isbatchuploadimage == 1) {
                this.getModel().setValue("isbatchuploadimage", true);
            }
        }
        // For the first server value, parameter 1 shows the one-click button and hides the
        // attachment upload, and 0 does the reverse. Any other server, or any other parameter
        // value, hides both.
        if ("CHAILVYIHAO".equalsIgnoreCase(server) && invoiceCloudUpload == 1) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"oneclickuploadinvoice"});
            this.getView().setVisible(Boolean.FALSE, new String[]{UPLOAD_INVOICE_ATTACHMENT});
        } else if ("CHAILVYIHAO".equalsIgnoreCase(server) && invoiceCloudUpload == 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"oneclickuploadinvoice"});
            this.getView().setVisible(Boolean.TRUE, new String[]{UPLOAD_INVOICE_ATTACHMENT});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"oneclickuploadinvoice"});
            this.getView().setVisible(Boolean.FALSE, new String[]{UPLOAD_INVOICE_ATTACHMENT});
        }
        // Clears the dirty flag so that the values set during binding do not mark the bill as
        // changed for the user.
        this.getModel().setDataChanged(false);
        // 默认收起发票分录
        int invoiceEntryCount = this.getModel().getEntryRowCount("invoiceentry");
        // The invoice container is collapsed when the bill has no invoice rows and expanded
        // otherwise.
        AdvContainer invoiceAdvContainer = this.getControl("invoice_entry_container");
        if (invoiceEntryCount < 1) {
            invoiceAdvContainer.setCollapse(true);
        } else {
            invoiceAdvContainer.setCollapse(false);
        }
        this.setDeleteAttachButtonVisible();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Assigns the header id as soon as a new bill is created, so the pk is non-zero before the
        // first save. selectUploadImage builds its user key from this pk.
        Long id = (Long) this.getModel().getValue("id");
        if (id == null || id.equals(0L)) {
            id = ORM.create().genLongId(this.getModel().getDataEntityType());
            this.getModel().setValue("id", id);
        }
    }

    protected void setDeleteAttachButtonVisible() {
        // The delete-attachment button is visible only when a cost company is set and invoice
        // cloud is enabled for it.
        Long costCompanyId = ErCommonUtils.getPk(this.getCostCompanyDO());
        boolean invoiceIsEnabled = costCompanyId == null ? false : KingdeeInvoiceCloudConfig.isEnabled(costCompanyId);
        this.getView().setVisible(invoiceIsEnabled, new String[]{"deleteattach"});
    }

    @Override
    protected String getCostCompanyKey() {
        // The cost company is the "company" field, read by getCostCompanyDO. getCompany returns
        // the applier company instead.
        return "company";
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return null;
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return null;
    }

    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        return dataEntity.getDynamicObject("appliercompany");
    }

    @Override
    protected void loadAfterProcessUpdateView() {
        // After the base refresh, updates the invoice container's collapse state through the
        // shared utility.
        super.loadAfterProcessUpdateView();
        InvoiceProcessUtil.updateInvoiceContainerCollapse(this.getExtView());
    }

    @Override
    public DynamicObject getCostCompanyDO() {
        return (DynamicObject) this.getModel().getValue(this.getCostCompanyKey());
    }
}
