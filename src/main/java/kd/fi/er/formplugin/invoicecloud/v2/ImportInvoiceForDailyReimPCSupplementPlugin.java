/*
 * PC plugin for supplementing invoices on a daily reimbursement bill after it was created. Imports
 * and deletions of invoices are recorded as "1"/"0" flags in the page cache, but only while the
 * bill status is outside a locked set and needsuppleinvoice is checked. Closing the page with
 * unsaved flags asks the user to save; the saveinvoice operation and the red-offset and
 * change-confirm operations clear the flags. The supplement button opens invoice selection, which
 * in a dev configuration with the simulator hidden is replaced by a test query. Imported invoices
 * are then mapped to the selected expense rows, and deleting invoice rows drops manual mappings
 * whose invoice is gone.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.invoicecloud.v2.util.SimpleRelateExpenseOrTripItemAndInvoiceUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.PropBo;

import org.apache.commons.collections.CollectionUtils;

/**
 * 日常费用单补发票PC端插件
 */
public class ImportInvoiceForDailyReimPCSupplementPlugin extends AbstractImportInvoiceSupplementPCPlugin {
    /**
     * Page cache key and confirm callback ID. A cached value of "close" means the user declined
     * saving and the page may close. "noClose" means a save launched from the close prompt failed
     * and the page must stay open.
     */
    private static final String CLOSE = "close";
    /**
     * Cache keys for the import and delete flags, stored as "1" or "0".
     */
    private static final String IMPORTINVOICE = "importInvoice";
    private static final String DELETEINVOICE = "deleteInvoice";
    /**
     * Bill statuses in which the flags are not recorded and the invoice container is not expanded.
     * A blank status is treated as "A", which is in this set.
     */
    private static final Set<String> LOCKSUPPLEMENTSTATUSSET = Collections.unmodifiableSet(Sets.newHashSet("A", "B", "C", "D", "H", "I"));

    private static final Log logger = LogFactory.getLog(ImportInvoiceForDailyReimPCSupplementPlugin.class);
    private static final String EXPENSEENTRYIDS = "expenseEntryIds";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The supplement button needs an item listener so beforeItemClick and itemClick fire for
        // it.
        addItemClickListeners(new String[]{"supplementinvoice"});
    }

    @Override
    public void afterBindData(EventObject e) {
        // The invoice container is expanded only for an editable bill that needs supplementary
        // invoices; otherwise it keeps its default state.
        String billStatus = (String) getModel().getValue("billstatus");
        billStatus = StringUtils.defaultIfBlank(billStatus, "A");
        boolean needsuppleinvoice = (boolean) getModel().getValue("needsuppleinvoice");
        AdvContainer invoiceAdvContainer = (AdvContainer) getControl("invoice_entry_container");
        if (!LOCKSUPPLEMENTSTATUSSET.contains(billStatus) && needsuppleinvoice) {
            invoiceAdvContainer.setCollapse(false);
        }
    }

    @Override
    protected String getCloseCallBackKey() {
        return "supplementinvoice";
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // On a successful save both flags are cleared, so the next close does not prompt.
        if (StringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "saveinvoice")) {
            if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                this.setDeleteInvoice(false);
                this.setImportInvoice(false);
            } else if (Boolean.parseBoolean(((Save) afterDoOperationEventArgs.getSource()).getOption().getVariables().get("saveinvoice"))) {
                this.getPageCache().put(CLOSE, "noClose");
            }
        } else if (StringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "submitredoffset")
                || StringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "confirmchangeinvoice")) {
            // 红冲和变更成功修改标识
            this.setDeleteInvoice(false);
            this.setImportInvoice(false);
        }
    }

    @Override
    public void loadData(LoadDataEventArgs e) {
        super.loadData(e);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // 勾选了自动分配发票时，将是否补充发票字段取消勾选
        if (StringUtils.equals(key, "automapinvoice")) {
            // Turning automatic mapping on unchecks needsuppleinvoice; turning it off leaves that
            // field alone.
            if ((boolean) e.getChangeSet()[0].getNewValue()) {
                getModel().setValue("needsuppleinvoice", false);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // With no pending flags the info is empty and the page closes without a prompt.
        StringBuilder info = this.invoiceChangeInfo();
        if (info.length() != 0) {
            info.append(",").append(ResManager.loadKDString("单据未保存，确定是否保存修改。",
                    "ImportInvoiceForDailyReimPCSupplementPlugin_6",
                    "fi-er-formplugin", new Object[0]));
            String close = this.getPageCache().get(CLOSE);
            // First close attempt: show the save prompt and cancel this close. confirmCallBack
            // then closes the view again with the user's answer recorded.
            if (close == null) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CLOSE, this);
                this.getView().showConfirm(info.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                e.setCancel(true);
            } else {
                // Second attempt: "close" lets it through, while any other value (such as
                // "noClose") cancels it. The entry is then removed, so a later close prompts
                // again.
                if (!StringUtils.equals(close, CLOSE)) {
                    e.setCancel(true);
                }

                this.getPageCache().remove(CLOSE);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals(CLOSE, messageBoxClosedEvent.getCallBackId())) {
            // On Yes the save runs with saveinvoice and close set. A successful save clears the
            // flags, so the close right after passes. A failure caches "noClose", which keeps the
            // page open.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("saveinvoice", "true");
                operateOption.setVariableValue("close", "true");
                this.getView().invokeOperation("saveinvoice", operateOption);
            } else {
                // On Cancel, "close" is cached so the next beforeClosed allows the close with
                // unsaved changes.
                this.getPageCache().put(CLOSE, CLOSE);
            }

            // Closing in both branches re-enters beforeClosed with the cached outcome.
            this.getView().close();
        }

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        if (StringUtils.equals(key, "supplementinvoice")) {
            // The supplement button does nothing unless at least one expense row is selected.
            Set<Long> expenseEntryIds = SimpleRelateExpenseOrTripItemAndInvoiceUtil.getSeleteEntryId(this.getView(), this.getBillOfInvoice());
            if (expenseEntryIds.isEmpty()) {
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // 判断是否为生产环境
        String key = evt.getItemKey();
        // In a dev configuration where the simulator button is not shown, the supplement button
        // skips selection. It queries with a fixed test serial number, parses the returned JSON
        // into invoices and runs the import process directly, and parse or process errors are
        // shown as a notification.
        if (ErStdConfig.isDev()) { // test环境
            if (!ErStdConfig.getShowImportInvoiceDataSimulatorPC()) { // 是否展示模拟按钮
                if (StringUtils.equals(key, "supplementinvoice")) {
                    QueryBySerialNoAction action = new QueryBySerialNoAction("test");
                    String apiReturnJson = action.execute();
                    try {
                        List<InvoiceVO> invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson); // 解析发票数据
                        this.executeProcess(invoiceVOs); // 启动任务
                    } catch (Exception e) {
                        logger.error(e);
                        this.getView().showErrorNotification(e.getMessage());
                    }
                    return;
                }
            }
        }
        if (StringUtils.equals(key, "supplementinvoice")) {
            // Normal path: open the invoice selection page for this key.
            showSelectedInvoicePage(getExtView(), key);
        }
    }

    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext invoiceContext) {
        // After the base update, every newly imported invoice is linked to every selected expense
        // row. Nothing is linked when no row is selected.
        super.loadAfterProcessUpdateData(invoiceContext);
        Set<Long> newInvoiceIds = invoiceContext.getInvoiceEntryBOs().stream().map(v -> v.getEntryId()).collect(Collectors.toSet());
        List<DynamicObject> selectedItems = getSelectedItems();
        if (CollectionUtils.isNotEmpty(selectedItems)) {
            Set<Long> expenseIds = selectedItems.stream().map(item -> (Long) item.getPkValue()).collect(Collectors.toSet());
            //把发票数据归集到 mapinfo 中
            if (invoiceContext.getInvoiceEntryBOs() != null && invoiceContext.getInvoiceEntryBOs().size() > 0) {
                // 封装发票数据
                List<PropBo> propBos = new ArrayList<>(invoiceContext.getInvoiceEntryBOs().size());
                for (InvoiceEntryBO invoiceEntryBO : invoiceContext.getInvoiceEntryBOs()) {
                    PropBo propBo = new PropBo();
                    propBo.setInvoiceEntryId(invoiceEntryBO.getEntryId());
                    propBo.setSerialNo(invoiceEntryBO.getSerialNo());
                    propBos.add(propBo);
                }
                InvoiceUtils.buildMapinfo(getModel(), expenseIds, propBos);
            }
            // Expense fields of the selected rows are recomputed from their new invoice links.
            SimpleRelateExpenseOrTripItemAndInvoiceUtil.refreshExpenseField(this.getModel(), this.getBillOfInvoice(), expenseIds, newInvoiceIds);
        }
    }

    @Override
    protected void loadAfterProcessUpdateView() {
        super.loadAfterProcessUpdateView();
        // The validation summary is refreshed before the import flag is set, which marks the page
        // as holding unsaved imported invoices.
        updateInvoiceValidateSummary(this.getView());
        setImportInvoice(true);
    }


    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        // This form supplies no entry-creation service.
        return null;
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String name = e.getEntryProp().getName();
        if (StringUtils.equals(name, "invoiceentry")) {
            // Runs for invoice row deletions unless the page cache marks an unbind in progress.
            if (!"true".equals(getPageCache().get("unbindinvoice"))) {
                IDataModel model = this.getModel();
                DynamicObject dataEntity = model.getDataEntity(true);
                //只记录非自动匹配
                Map<Long, Set<Long>> nonRelation = InvoiceUtils.nonAutoMapItemMapingInfo(dataEntity);
                if (null != nonRelation && !nonRelation.isEmpty()) {
                    //非自动匹配映射key是发票ID
                    Set<Long> nonInvoice = nonRelation.keySet();
                    //取invoiceentry 字段中所有发票
                    DynamicObjectCollection invoiceHeadEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
                    Set<Long> existInvoiceHeadEntryIds = invoiceHeadEntryDOs.stream().map(invoiceHeadDO -> (Long) invoiceHeadDO.getPkValue()).collect(Collectors.toSet());
                    // Manual mappings are keyed by invoice ID; keys no longer among invoiceentry
                    // rows are removed. For example, keys {1, 2, 3} with remaining rows {1, 3}
                    // delete {2}.
                    Set<Long> needDeleteInvoiceSet = nonInvoice.stream().filter(v -> !existInvoiceHeadEntryIds.contains(v)).collect(Collectors.toSet());
                    //删除映射
                    SimpleRelateExpenseOrTripItemAndInvoiceUtil.deleteMapinfo(getModel(), needDeleteInvoiceSet);
                    // The delete flag is set whenever manual mappings exist, even if none had to
                    // be removed.
                    setDeleteInvoice(true);
                }

            }
        }
    }

    protected void setImportInvoice(boolean bool) {
        String billStatus = (String) getModel().getValue("billstatus");
        billStatus = StringUtils.defaultIfBlank(billStatus, "A");
        boolean needsuppleinvoice = (boolean) getModel().getValue("needsuppleinvoice");
        // Locked or non-supplement bills never record the flag, so they never trigger the close
        // prompt.
        if (!LOCKSUPPLEMENTSTATUSSET.contains(billStatus) && needsuppleinvoice) {
            this.getPageCache().put(IMPORTINVOICE, bool ? "1" : "0");
        }

    }

    protected void setDeleteInvoice(boolean bool) {
        String billStatus = (String) getModel().getValue("billstatus");
        billStatus = StringUtils.defaultIfBlank(billStatus, "A");
        boolean needsuppleinvoice = (boolean) getModel().getValue("needsuppleinvoice");
        // Same guard as setImportInvoice, for the delete flag.
        if (!LOCKSUPPLEMENTSTATUSSET.contains(billStatus) && needsuppleinvoice) {
            this.getPageCache().put(DELETEINVOICE, bool ? "1" : "0");
        }

    }

    protected boolean isImportInvoice() {
        String importInvoiceType = this.getPageCache().get(IMPORTINVOICE);
        // A missing cache entry reads as false.
        return StringUtils.equals(importInvoiceType, "1");
    }

    protected boolean isDeleteInvoice() {
        String deleteInvoiceType = this.getPageCache().get(DELETEINVOICE);
        return StringUtils.equals(deleteInvoiceType, "1");
    }

    /**
     * Builds the close prompt prefix from the flags. Import only gives "已导入发票", delete only gives
     * "已删除发票", both give "发票信息已修改。", and none gives an empty builder.
     */
    protected StringBuilder invoiceChangeInfo() {
        StringBuilder info = new StringBuilder();
        if (this.isImportInvoice()) {
            info.append(ResManager.loadKDString("已导入发票", "ImportInvoiceForDailyReimPCSupplementPlugin_3", "fi-er-formplugin", new Object[0]));
        }
        if (this.isDeleteInvoice()) {
            if (info.length() != 0) {
                // When both flags are set, the import text is discarded and replaced by the
                // combined message.
                info = new StringBuilder();
                info.append(ResManager.loadKDString("发票信息已修改。", "ImportInvoiceForDailyReimPCSupplementPlugin_4", "fi-er-formplugin", new Object[0]));
            } else {
                info.append(ResManager.loadKDString("已删除发票", "ImportInvoiceForDailyReimPCSupplementPlugin_5", "fi-er-formplugin", new Object[0]));
            }
        }
        return info;
    }

    protected BillOfInvoice getBillOfInvoice() {
        // Bill kind used for row selection and field refresh in the relate utility.
        return BillOfInvoice.DailyReimburseBill;
    }

    @Override
    protected String getClickKey() {
        // Same key as the supplement button registered in registerListener.
        return "supplementinvoice";
    }
}
