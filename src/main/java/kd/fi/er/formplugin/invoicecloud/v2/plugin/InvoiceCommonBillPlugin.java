/*
 * Links a bill's expense, trip and invoice entries while rows are imported, unbound, changed or
 * deleted. It registers toolbar, button, grid-row and hyperlink listeners, blocks actions that the
 * MergeExpenseUtil checks reject, and hands most relation work to the CommonAction that
 * ActionFactory returns for the current view. Deletion runs in two phases: the before-delete
 * handlers copy the invoice relations of the doomed rows into deleteExpenseRelationMap or
 * deleteInvoiceRelationMap, and the after-delete handlers pass those maps to CommonAction and
 * clear them. The automapinvoice field picks between auto and non-auto relation handling.
 * Unbinding an invoice leaves page-cache flags that later skip the delete check and send
 * afterDeleteRow to a dirty-row cleanup instead.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.util.InvoiceProcessUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.formplugin.invoicecloud.v2.plugin.action.ActionFactory;
import kd.fi.er.formplugin.invoicecloud.v2.plugin.action.CommonAction;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.DeleteAttachmentByDeleteInvoiceUtil;
import kd.fi.er.formplugin.invoicecloud.v2.util.MergeExpenseUtil;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class InvoiceCommonBillPlugin extends AbstractBillPlugIn implements HyperLinkClickListener,
        RowClickEventListener {

    // 费用侧的删除的关联关系
    protected Map<Long, InvoiceRelation> deleteExpenseRelationMap = new HashMap<>();

    /**
     * Relations of invoice rows about to be deleted, keyed by invoice row primary key;
     * saveDeleteInvoiceIds fills it and the invoice branches of afterDeleteRow and
     * afterDeleteEntry consume it.
     */
    protected Map<Long, InvoiceRelation> deleteInvoiceRelationMap = new HashMap<>();

    @Override
    public void registerListener(EventObject e) {
        // Each listener is added only when its control exists, so bill layouts without some
        // toolbars or without the invoice entry still load.
        if (getView().getControl("trip2advtoolbar") != null) {
            addItemClickListeners("trip2advtoolbar");
        }

        if (getView().getControl("advcontoolbarap3") != null) {
            addItemClickListeners("advcontoolbarap3");
        }
        if (this.getView().getControl("importinvoiceallforone") != null) {
            this.addClickListeners("importinvoiceallforone");
        }
        if (getView().getControl("advcontoolbarap22") != null) {// 发票工具栏
            addItemClickListeners("advcontoolbarap22");
        }
        if (getControl("tbmain") != null) {
            addItemClickListeners("tbmain");
        }

        // 发票明细超链接事件
        if (this.getControl("invoiceentry") != null) {
            // Hyperlink clicks on this grid come back to hyperLinkClick below.
            EntryGrid entryGrid = (EntryGrid)this.getControl("invoiceentry");
            entryGrid.addHyperClickListener(this);
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The null check guards the Boolean unboxing; adjustmenttype is set to ischangeinvoice
        // only when the form was opened with that custom parameter set to true and the model has
        // the field.
        if (getModel().getProperty("adjustmenttype") != null && parameter.getCustomParam("ischangeinvoice") != null
            && (Boolean)parameter.getCustomParam("ischangeinvoice")) {
            this.getModel().setValue("adjustmenttype", "ischangeinvoice");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getCommonAction().afterBindData(e);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        IFormView view = getView();
        String itemKey = evt.getItemKey();
        // Entry key reported by CommonAction for this bill, handed to the MergeExpenseUtil checks.
        String entryKey = getCommonAction().getEntryKey();
        IDataModel dataModel = getModel();
        switch (itemKey) {
            case "expenseimportinvoice":
            case "redexpenseimportinvoice":
                boolean canImportInvoice = MergeExpenseUtil.canImportInvoice(view, entryKey);
                // Cancelling with the negated check stops the import item whenever
                // MergeExpenseUtil says importing is not allowed.
                evt.setCancel(!canImportInvoice);
                break;
            // 变更前校验是否可以变更发票
            case "changeinvoice":
                // 选中的费用行发票未解绑时拦截
                EntryGrid expenseGrid = (EntryGrid)view.getControl("expenseentryentity");
                // Without an expense grid the change goes ahead unchecked.
                if (expenseGrid != null) {
                    // 获取费用明细行选中行
                    int[] rowIndexs = expenseGrid.getSelectRows();
                    DynamicObjectCollection expList =
                        dataModel.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
                    if (rowIndexs != null && rowIndexs.length >= 1) {
                        if (expList != null && expList.size() > 0) {
                            // Stops at the first selected row whose expischangeinvoice is false;
                            // rows lacking the property pass. Example: rows 0 and 2 selected with
                            // row 2 false gives a message naming row 3, since the index is shown
                            // one-based.
                            for (int i = 0; i < rowIndexs.length; i++) {
                                // 发票未解绑的费用明细行不支持换发票
                                if (expList.get(rowIndexs[i]).containsProperty("expischangeinvoice")
                                    && !expList.get(rowIndexs[i]).getBoolean("expischangeinvoice")) {
                                    evt.setCancel(true);
                                    view.showTipNotification(ResManager.loadKDString("第%s行费用明细发票未解绑，不支持换发票。",
                                        "ErLoanBaseBillList_14", "fi-er-formplugin", new Object[] {rowIndexs[i] + 1}));
                                    return;
                                }
                            }
                        }
                    }
                }
                break;
            case "unbindinvoice":
                EntryGrid invoiceGrid = (EntryGrid)view.getControl("invoiceentry");
                if (invoiceGrid != null) {
                    // 获取实体上，发票行索引
                    int[] rowIndexs = invoiceGrid.getSelectRows();
                    // Exactly one invoice row must be selected; none or two or more cancel the
                    // click.
                    if (rowIndexs == null || rowIndexs.length != 1) {
                        evt.setCancel(true);
                        getView().showTipNotification(
                            ResManager.loadKDString("请选择一条发票信息。", "ErLoanBaseBillList_12", "fi-er-formplugin"));
                        return;
                    }
                    DynamicObjectCollection invoiceList =
                        dataModel.getDataEntity(true).getDynamicObjectCollection("invoiceentry");
                    // An empty invoice entry lets the click proceed without unbinding anything.
                    if (invoiceList == null || invoiceList.size() <= 0) {
                        break;
                    }
                    DynamicObject invoice = invoiceList.get(rowIndexs[0]);
                    if (invoice == null) {
                        evt.setCancel(true);
                        getView().showTipNotification(
                            ResManager.loadKDString("该单据数据发生异常。", "PublicReimListPlugin_14", "fi-er-formplugin"));
                        return;
                    }
                    // Invoices flagged ispool, already put into a bill, cannot be unbound.
                    if (invoice.containsProperty("ispool") && Boolean.TRUE.equals(invoice.getBoolean("ispool"))) {
                        evt.setCancel(true);
                        getView()
                            .showTipNotification(ResManager.loadKDString("已生成账单的发票不支持解绑。", "ErLoanBaseBillList_17", "fi-er-formplugin"));
                        return;
                    }
                    //控制回调不执行
                    IPageCache pageCache = getPageCache();
                    // Set before unbindInvoices runs: beforeDeleteRow reads unbindinvoice to skip
                    // the delete check, and afterDeleteRow reads both keys to clean up the unbound
                    // row by its primary key.
                    pageCache.put("unbindinvoice", "true");
                    pageCache.put("deleteinvoiceentryid", invoice.getPkValue().toString());
                    //解绑清空关联关系
                    InvoiceUtils.unbindInvoices(dataModel, view, rowIndexs[0]);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control control = (Control)evt.getSource();
        String itemKey = control.getKey();
        String entryKey = getCommonAction().getEntryKey();
        // Only the aggregate-import button is checked; other buttons pass through.
        switch (itemKey) {
            // 聚合导入按钮点击(发票)
            case "importinvoiceallforone":
                // 判断是否可以导入发票
                boolean canImportInvoice = MergeExpenseUtil.canImportInvoice(this.getView(), entryKey);
                evt.setCancel(!canImportInvoice);
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemkey = evt.getItemKey();
        switch (itemkey) {
            case "changeinvoice":
                //换发票 执行补录发票逻辑
                Toolbar toolbar = (Toolbar)getView().getControl("advcontoolbarap22");
                if (toolbar != null) {
                    // Changing an invoice is carried out by replaying a click on the
                    // supplementinvoice item; if the toolbar is missing nothing happens. The case
                    // falls through into default, which only breaks.
                    toolbar.itemClick("supplementinvoice", "");
                }
            default:
                break;
        }

    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        IFormView view = getView();
        // Branches on the deleted entry: the expense entry key from CommonAction, tripentry or
        // invoiceentry; other entries are not checked here.
        String entryName = e.getEntryProp().getName();
        String entryKey = getCommonAction().getEntryKey();
        int[] rowIndexes = e.getRowIndexs();

        if (entryName.equals(entryKey)) {// 删除费用明细行校验
            boolean canDeleteExpense = MergeExpenseUtil.canDeleteExpense(view, entryKey, rowIndexes);
            e.setCancel(!canDeleteExpense);
            // Relations are saved only when the deletion goes ahead, so a cancelled delete leaves
            // the map unchanged.
            if (canDeleteExpense) {
                saveDeleteExpenseIds(entryKey, rowIndexes);
            }
        } else if (entryName.equals("tripentry")) {// 删除行程明细行
            // The expense rows tied to the trip rows; when there are none, no check runs and the
            // event's cancel state is left as it came.
            int[] indexes = InvoiceUtils2.getIndexes(getModel(), entryKey);
            if (indexes.length != 0) {// 说明有费用可删除，需要进行校验
                boolean canDeleteExpense = MergeExpenseUtil.canDeleteExpense(view, entryKey, indexes);
                e.setCancel(!canDeleteExpense);
            }
            // 保存被删除的费用行id
            if (!e.isCancel()) {
                saveDeleteExpenseIds(entryKey, indexes);
            }
        } else if (entryName.equals("invoiceentry")) {// 删除发票明细行
            boolean canDeleteInvoice = true;
            // 解绑发票时不做删除校验
            IPageCache pageCache = getPageCache();
            // The unbind flag from beforeItemClick skips the check, so unbinding can always remove
            // its invoice row.
            if (!"true".equals(pageCache.get("unbindinvoice"))) {
                canDeleteInvoice = MergeExpenseUtil.canDeleteInvoice(view, entryKey, rowIndexes);
            }
            // 缓存是否可删除发票的判断结果
            ThreadCache.put("canDeleteInvoice", canDeleteInvoice);
            e.setCancel(!canDeleteInvoice);
            // 保存被删除的发票行id
            if (canDeleteInvoice) {
                saveDeleteInvoiceIds(entryName, rowIndexes);
            }
            //删除发票行时记录发票序列号，便于afterDeleteRow中匹配附件
            DeleteAttachmentByDeleteInvoiceUtil.recordSerialnoByDeleteInvoie(e.getEntryProp().getName(),
                e.getRowIndexs(), this.getModel());
            getCommonAction().beforeDeleteInvoice(getView(), rowIndexes);
        }
    }

    /**
     * Deleting the whole invoice entry saves the relations of the rows InvoiceUtils2.getIndexes
     * reports, for afterDeleteEntry to consume; there is no check or cancel here, and other
     * entries are ignored.
     */
    public void beforeDeleteEntry(BeforeDeleteEntryEventArgs e) {
        String entryName = e.getEntryProp().getName();
        if (entryName.equals("invoiceentry")) {// 删除发票明细行
            int[] rowIndexes = InvoiceUtils2.getIndexes(getModel(), "invoiceentry", false);
            // 保存被删除的发票行id
            saveDeleteInvoiceIds(entryName, rowIndexes);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Cached relations are cleared first because rows have just been removed.
        InvoiceUtils2.clearCacheRelation();
        String name = e.getEntryProp().getName();
        boolean autoMapInvoice = false;
        // Without an automapinvoice field the non-auto path is always taken.
        if (getModel().getProperty("automapinvoice") != null) {
            autoMapInvoice = (boolean)getModel().getValue("automapinvoice");
        }
        if (StringUtils.equals(name, "invoiceentry")) {
            //发票删除时联动逻辑开始
            InvoiceUtils.invoiceDeletePageRule(getView(), InvoiceUtils.isDeleting(getView()));
            if (autoMapInvoice) {// 自动关联
                // The auto path acts only when beforeDeleteRow saved relations, and clears the map
                // after use.
                if (!this.deleteInvoiceRelationMap.isEmpty()) {
                    getCommonAction().deleteInvoiceItemAndAdjustExpense(getView(), this.deleteInvoiceRelationMap);
                    // 发票明细变化 更新商品名称
                    getCommonAction().updateGoodsName(getView());
                    this.deleteInvoiceRelationMap.clear();
                }
            } else {// 非自动关联(只删除发票明细行)
                // The unbind route needs the page flag and an expischangeinvoice property; the
                // saved entry id is parsed to a long, with 0L when it is empty. The relation map
                // is not cleared on this route.
                if ("invoiceentry".equals(name)
                    && "true".equals(getPageCache().get("unbindinvoice"))
                    && getModel().getProperty("expischangeinvoice") != null) {
                    RelateExpenseOrTripItemAndInvoiceUtil.clearDirtyExpenseAndInvoiceEntry(getView(),
                        !StringUtils.isEmpty(getPageCache().get("deleteinvoiceentryid"))
                            ? Long.parseLong(getPageCache().get("deleteinvoiceentryid")) : 0L);
                } else {
                    getCommonAction().deleteNonAutoInvoiceItemAndAdjustExpense(getView(), this.deleteInvoiceRelationMap);
                    this.deleteInvoiceRelationMap.clear();
                }
            }
            // The validation summary, the automapinvoice enablement and attachment deletion are
            // refreshed after either path.
            InvoiceProcessUtil.updateInvoiceValidateSummary(this.getView());
            // 发票变更是否提示自动关联可修改
            InvoiceUtils.updateAutomapinvoiceEnable(getView(), new String[] {"automapinvoice"});
            // 删除发票时删除对应的附件
            DeleteAttachmentByDeleteInvoiceUtil.deleteAttachmentByDeleteInvoice(e.getEntryProp().getName(), this,
                this.getModel());
        }
        // Expense, general and trip entries share one relation cleanup.
        if (StringUtils.equals(name, "expenseentryentity")
            || StringUtils.equals(name, "entryentity")
            || StringUtils.equals(name, "tripentry")) {
            if (autoMapInvoice) {// 自动关联
                // The auto path needs both invoice rows and saved relations; otherwise the map
                // keeps its contents.
                if (CollectionUtils.isNotEmpty(getModel().getEntryEntity("invoiceentry"))
                    && !this.deleteExpenseRelationMap.isEmpty()) {
                    // 删除费用明细行时，删除关联的发票数据
                    getCommonAction().deleteMapInvoice(getView(), this.deleteExpenseRelationMap);
                    // 更新发票明细
                    getCommonAction().updateInvoiceDetails_auto(getView(), this.deleteExpenseRelationMap);
                    // 解锁表头本币币别
                    getCommonAction().unLockHeadIsCurrency(getView());
                    this.deleteExpenseRelationMap.clear();
                }
            } else {
                // 删除费用明细行时，只删除关联的关系
                getCommonAction().deleteNonAutoRelationWhenDelExpense(getView(), this.deleteExpenseRelationMap);
                // 更新发票明细
                getCommonAction().updateInvoiceDetails_nonauto(getView(), this.deleteExpenseRelationMap);
                this.deleteExpenseRelationMap.clear();
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        getCommonAction().afterAddRow(e);
    }

    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        // Whole-entry deletion; only the invoice entry, matched case-insensitively, needs
        // follow-up work.
        InvoiceUtils2.clearCacheRelation();
        // 删除单据发票明细行
        String name = e.getEntryProp().getName();
        boolean autoMapInvoice = false;
        if (getModel().getProperty("automapinvoice") != null) {
            autoMapInvoice = (boolean)getModel().getValue("automapinvoice");
        }
        if (StringUtils.equalsIgnoreCase(name, "invoiceentry")) {
            if (autoMapInvoice) {// 自动关联
                // The auto path ignores the saved map, but the map is still cleared below so it
                // does not leak into later deletes.
                getCommonAction().autoDeleteInvoiceExpenseItem(getView());
            } else {// 非自动关联(只删除发票明细行)
                getCommonAction().deleteNonAutoInvoiceItemAndAdjustExpense(getView(), this.deleteInvoiceRelationMap);
            }
            this.deleteInvoiceRelationMap.clear();
            // 发票变更是否提示自动关联可修改
            InvoiceUtils.updateAutomapinvoiceEnable(getView(), new String[] {"automapinvoice"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {// 值变更事件
        getCommonAction().propertyChanged(e);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {// 行点击事件
        getCommonAction().entryRowClick(evt);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // After a successful confirmchangeinvoice the form closes; the case falls through to
        // default, which only breaks.
        String opKey = e.getOperateKey();
        switch (opKey) {
            // 处理换发票操作
            case "confirmchangeinvoice":
                OperationResult opResult = e.getOperationResult();
                if (opResult.isSuccess()) {
                    getView().close();
                }
            default:
                break;
        }
        // Runs for every operation and pairs with setCacheNeedAttachment in beforeDoOperation.
        DeleteAttachmentByDeleteInvoiceUtil.afterOperationDeleteAttachment(e, this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Caches the attachment need for each operation before it runs, for afterDoOperation to
        // read.
        DeleteAttachmentByDeleteInvoiceUtil.setCacheNeedAttachment(args, this);
    }

    // 是否是报销单
    private boolean isReimBill() {
        // True for reimbursement and checking-pay bills; saveDeleteExpenseIds saves nothing for
        // any other entity.
        return ErEntityTypeUtils.isReimBill(getView().getEntityId())
            || ErEntityTypeUtils.isCheckingpayBill(getView().getEntityId());
    }

    // 保存要删除的费用行id
    private void saveDeleteExpenseIds(String entryKey, int[] rowIndexs) {
        // 非报销单，不做处理
        if (!isReimBill()) {
            return;
        }
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(entryKey);// 费用/行程主表
        // 主表没有费用行数据，不做处理
        if (entryEntity.isEmpty()) {
            return;
        }
        // When the bill has no itemfrom field, every row counts as an invoice-cloud row.
        IDataEntityProperty itemFromProp = model.getProperty("itemfrom");
        // 被删除费用的id
        Set<Long> deleteExpenseRowIds = Arrays.stream(rowIndexs).mapToObj(index -> {
            DynamicObject dynamicObject = entryEntity.get(index);
            if (dynamicObject != null) {
                String itemFrom;
                if (itemFromProp == null) {// 兼容旧的
                    itemFrom = ItemFrom.InvoiceCloud.getValue();
                } else {
                    itemFrom = dynamicObject.getString("itemfrom");
                }
                // 判断是否是票云费用/行程
                if (ItemFrom.InvoiceCloud.getValue().equals(itemFrom)) {
                    return (Long)dynamicObject.getPkValue();
                }
            }
            return 0L;
        }).filter(id -> id != null && !id.equals(0L)).collect(Collectors.toSet());
        // 被删除的费用中没有票云的费用
        if (CollectionUtils.isEmpty(deleteExpenseRowIds)) {
            return;
        }
        // Relations grouped from the expense side, keyed by expense row id.
        Map<Long, InvoiceRelation> allInvoiceRelation =
            InvoiceUtils2.getAllInvoiceRelationGroup(getView(), RelationMainView.VIEW_EXPENSE);
        // 保存被删除费用的关联关系
        for (Long expenseId : deleteExpenseRowIds) {
            // The first relation saved for an id is kept, and ids without any relation are
            // skipped.
            if (!this.deleteExpenseRelationMap.containsKey(expenseId) && allInvoiceRelation.get(expenseId) != null) {
                this.deleteExpenseRelationMap.put(expenseId, allInvoiceRelation.get(expenseId));
            }
        }
    }

    // 存储被删除的发票id和所有关系
    private void saveDeleteInvoiceIds(String entryKey, int[] rowIndexs) {
        IDataModel model = this.getModel();
        // Primary keys of the rows being deleted, which are the keys of the invoice-side relation
        // map fetched next.
        List<Long> deleteInvoiceHeadIds = InvoiceUtils2.getPkValueSet(model, entryKey, rowIndexs);
        Map<Long, InvoiceRelation> allInvoiceRelation =
            InvoiceUtils2.getAllInvoiceRelationGroup(getView(), RelationMainView.VIEW_INVOICE);
        // 保存被删除发票的关联关系
        for (Long invoiceHeadId : deleteInvoiceHeadIds) {
            // As on the expense side, an id already saved keeps its relation and ids without one
            // are skipped.
            if (!this.deleteInvoiceRelationMap.containsKey(invoiceHeadId)
                && allInvoiceRelation.get(invoiceHeadId) != null) {
                this.deleteInvoiceRelationMap.put(invoiceHeadId, allInvoiceRelation.get(invoiceHeadId));
            }
        }
    }

    public CommonAction getCommonAction() {
        // Resolved from ActionFactory on each call using the current view, so the action matches
        // the bill being shown.
        return ActionFactory.getCommonAction(this.getView());
    }

    /**
     * 发票明细超链接事件
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        // Only the invoiceno link is handled; the row index and -1 are passed to CommonAction
        // along with this plug-in.
        if ("invoiceno".equals(fieldName)) {
            ActionFactory.getCommonAction(this.getView()).invoiceHyperLinkClick(this, fieldName, evt.getRowIndex(), -1);
        }
    }
}
