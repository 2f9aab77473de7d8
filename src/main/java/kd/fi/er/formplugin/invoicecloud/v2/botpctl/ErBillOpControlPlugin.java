/*
 * Guards row deletion, row merging and per-row invoice import on the travel, daily and public
 * reimbursement bill forms, and asks for confirmation before deletes that cascade between expense
 * rows and invoice rows. Each click handler looks up the Bill constant for the form's entity id
 * and returns early on forms that have none. When a guarded click needs a prompt,
 * beforeDeleteConfirm shows the dialog, cancels the original click and stores the selected row
 * indexes in the page cache. confirmCallBack then deletes those rows itself if the answer is Yes.
 * Around every invoice row deletion, beforeDeleteRow caches the source ids of invoices pushed from
 * the expense pool, and afterDeleteRow reads them back to remove the other invoice rows that share
 * a source id.
 */
package kd.fi.er.formplugin.invoicecloud.v2.botpctl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IMobileView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.ErBillStatusEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据删除事件控制
 */

public class ErBillOpControlPlugin extends AbstractFormPlugin {

    /**
     * Serves as the confirm dialog's callback id and as the page-cache key for the pending
     * ConfirmTransferBO, which carries the selected rows from beforeDeleteConfirm to
     * confirmCallBack.
     */
    private static final String DELETE_ENTRY_CALLBACK = "beforedeleteentry";

    // pageCache的key值
    private static final String DELETE_EXPENSE_POOL_IDS = "DELETE_EXPENSE_POOL_IDS";

    /**
     * Control key of the invoice delete button; beforeClick compares it with the key of the
     * clicked control, not with an operation key.
     */
    private static final String DELINVOICEHEADENTRY = "delinvoiceheadentry";

    /**
     * Per-form settings: the entity key used for lookup, the expense entry key (also the grid
     * control key), and the two operation keys compared with clicked items. The same operation key
     * can mean different things: "deleteentry" deletes invoices on TripReimBill but deletes
     * expense rows on the daily and public bills.
     */
    private enum Bill {
        /**
         * 差旅报销单
         */
        TripReimBill(
                "er_tripreimbursebill", "entryentity", "deleteentry", "deleteentryexpen"),
        /**
         * 日常报销单
         */
        DailyReimBill("er_dailyreimbursebill", "expenseentryentity", "deleteinvoiceheadentry",
                "deleteentry"),
        /**
         * 对公报销单
         */
        PublicReimBill("er_publicreimbursebill", "expenseentryentity", "deleteinvoiceheadentry",
                "deleteentry");

        private String entityKey;
        private String expenseEntryKey;
        private String deleteInvoiceEntryOpKey;
        private String deleteExpenseEntryOpKey;

        /**
         * Filled once by the static block, one entry per constant. An entity id not found here
         * yields null, and every handler then returns without acting.
         */
        private static Map<String, Bill> billByEntityKey;
        static {
            billByEntityKey = Maps.newHashMapWithExpectedSize(2);
            for (Bill b : values()) {
                billByEntityKey.put(b.getEntityKey(), b);
            }
        }

        private Bill(String entityKey, String expenseEntryKey, String deleteInvoiceEntryOpKey,
                     String deleteExpenseEntryOpKey) {
            this.entityKey = entityKey;
            this.expenseEntryKey = expenseEntryKey;
            this.deleteInvoiceEntryOpKey = deleteInvoiceEntryOpKey;
            this.deleteExpenseEntryOpKey = deleteExpenseEntryOpKey;
        }

        public String getEntityKey() {
            return entityKey;
        }

        public String getExpenseEntryKey() {
            return expenseEntryKey;
        }

        public String getDeleteInvoiceEntryOpKey() {
            return deleteInvoiceEntryOpKey;
        }

        public String getDeleteExpenseEntryOpKey() {
            return deleteExpenseEntryOpKey;
        }

        /**
         * Returns null for any entity key that is not among the three constants.
         */
        public static Bill getBillByEntityName(String entityKey) {
            return billByEntityKey.get(entityKey);
        }
    }

    /**
     * Only these toolbar items reach beforeItemClick, and only these controls reach beforeClick.
     */
    @Override
    public void registerListener(EventObject e) {
        // 费用分录分录<br>
        // 发票分录<br>
        addItemClickListeners("advcontoolbarap3", "advcontoolbarap22", "advcontoolbarap31");
        // 行删除按钮
        addClickListeners("image_expense_delete1", "expenseimportinvoice", "delexpense", "imageap_delete",
                DELINVOICEHEADENTRY);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The view's entity id selects the Bill settings; the entry keys and operation keys below
        // all come from it.
        Bill bill = Bill.getBillByEntityName(getView().getEntityId());
        if (bill == null) {
            // 不处理的页面，跳过
            return;
        }
        // 费用分录的按钮的key，和操作id
        String itemKey = evt.getItemKey(), operationKey = evt.getOperationKey();

        // 合并分录
        if (StringUtils.equals(itemKey, "merge")) {
            // The expense entry key doubles as the grid control key, so the control is cast to
            // EntryGrid directly.
            EntryGrid entryGrid = (EntryGrid)this.getControl(bill.getExpenseEntryKey());
            int[] selectRows = entryGrid.getSelectRows();
            // Merging needs at least two selected rows, so a single selection passes without its
            // source being checked.
            if (selectRows != null && selectRows.length >= 2) {
                EntryData entryData = entryGrid.getEntryData();
                DynamicObject[] entryEntities = entryData.getDataEntitys();
                if (entryEntities != null && entryEntities.length > 0) {
                    // Selected indexes address the grid's data array. One row whose wbsrcbilltype
                    // is an expense-pool bill blocks the whole merge: with rows 0 and 2 selected
                    // and only row 2 from the pool, the tip is shown and the click is cancelled.
                    boolean isFromExenesePool =
                            Arrays.stream(selectRows).mapToObj(index -> entryEntities[index].getString("wbsrcbilltype"))
                                    .anyMatch(ErBillOpControlPlugin::isExpensePoolBill);
                    if (isFromExenesePool) {
                        getView()
                                .showTipNotification(ResManager.loadKDString("费用池下推的费用明细分录不允许合并。",
                                        "ErBillOpControlPlugin_0", "fi-er-formplugin"));
                        evt.setCancel(true);
                    }
                }
            }
        }
        // 按行导入发票
        else if (StringUtils.equals(itemKey, "expenseimportinvoice")) {
            // Same expense-pool check as the merge branch, but a single selected row is enough to
            // trigger it.
            EntryGrid entryGrid = (EntryGrid)this.getControl(bill.getExpenseEntryKey());
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows != null && selectRows.length >= 1) {
                EntryData entryData = entryGrid.getEntryData();
                DynamicObject[] entryEntities = entryData.getDataEntitys();
                if (entryEntities != null && entryEntities.length > 0) {
                    boolean isFromExenesePool =
                            Arrays.stream(selectRows).mapToObj(index -> entryEntities[index].getString("wbsrcbilltype"))
                                    .anyMatch(ErBillOpControlPlugin::isExpensePoolBill);
                    if (isFromExenesePool) {
                        getView()
                                .showTipNotification(ResManager.loadKDString("费用池下推的费用明细分录不允许“按行导入发票”。",
                                        "ErBillOpControlPlugin_1", "fi-er-formplugin"));
                        evt.setCancel(true);
                    }
                }
            }
        }

        // 删除费用分录
        if (StringUtils.equals(operationKey, bill.getDeleteExpenseEntryOpKey())) {
            // A prompt appears only when a selected expense row's primary key appears as a
            // non-zero itementryid in invoiceitementry, which means an invoice is mapped to it.
            // Unmapped rows are deleted without a prompt. When the dialog is shown, the click is
            // cancelled and confirmCallBack performs the delete.
            boolean isCancle = beforeDeleteConfirm(bill.getExpenseEntryKey(),
                    ResManager.loadKDString("删除该分录会联动删除发票，是否确认删除？", "ErBillOpControlPlugin_2",
                            "fi-er-formplugin"),
                    (entryEntities) -> {
                        // 已映射的分录ID
                        Set<Long> expenseItemIdsMappedInvoice =
                                getModel().getEntryEntity("invoiceitementry").stream()
                                        .map(entry -> entry.getLong("itementryid"))
                                        .filter(id -> !Objects.equals(id, 0L))
                                        .collect(Collectors.toSet());
                        // 是否含有已映射发票分录
                        return entryEntities.stream()
                                .anyMatch(entry -> expenseItemIdsMappedInvoice.contains(entry.getPkValue()));
                    });
            if (isCancle) {
                evt.setCancel(isCancle);
            }
        }
        // 删除发票分录
        if (StringUtils.equals(operationKey, bill.getDeleteInvoiceEntryOpKey())) {
            // Operation keys are checked separately from the item keys above, so this runs even
            // after a merge or import branch has been taken.
            Boolean isCancle = deleteInvoiceEntryOpKey(bill);
            if (isCancle) {
                evt.setCancel(isCancle);
            }
        }

    }

    /**
     * Runs up to four confirmation steps in order and stops at the first one that shows a dialog.
     * The steps are: a selected invoice came from the expense pool; none of the selected invoices
     * is mapped to an expense row; every invoice mapped to the affected expense rows is selected;
     * otherwise, the amount recalculation notice. Returns true when a dialog was shown and the
     * click must be cancelled.
     */
    private Boolean deleteInvoiceEntryOpKey(Bill bill) {
        DynamicObjectCollection itemColl = getModel().getEntryEntity(bill.getExpenseEntryKey());

        // The display name of the expense entry type is inserted into the messages. It stays empty
        // when the expense collection is null, and then only the first two steps can run.
        String expenseEntryName = "";
        boolean isCancle = false;
        // The first predicate checks that invoicesrcbillid exists on the invoice type before
        // reading it, so forms without that field never take the cascade path.
        if (itemColl != null) {
            expenseEntryName = itemColl
                    .getDynamicObjectType().getDisplayName().getLocaleValue();
            // 删除发票分录，若是关联费用池分录则需删除关联费用池分录及对应的所有发票分录
            isCancle = beforeDeleteConfirm("invoiceentry", String.format(
                    ResManager.loadKDString("删除该发票会联动删除%s分录及关联的所有发票分录，是否确认删除？",
                            "ErBillOpControlPlugin_4", "fi-er-formplugin"), expenseEntryName),
                    entryEntities -> entryEntities.stream()
                            .anyMatch(invoiceEntry -> invoiceEntry.getDataEntityType().getProperties()
                                    .get("invoicesrcbillid") != null
                                    && !Objects
                                            .equals(invoiceEntry.getLong("invoicesrcbillid"), 0L)
                                    && isExpensePoolBill(invoiceEntry.getString("invoicesrcbilltype"))));
        }

        // Reached only when the first step showed no dialog. The predicate is true only when no
        // mapping row links any selected invoice to a non-zero expense entry id.
        if (!isCancle) {
            // 选中发票均未映射分录时，仅普通删除确认
            isCancle = beforeDeleteConfirm("invoiceentry",
                    ResManager.loadKDString("删除选中的记录后将无法恢复。确定要删除该记录吗？", "ErBillOpControlPlugin_5",
                            "fi-er-formplugin"),
                    entryEntities -> {
                        DynamicObject dataEntity = getModel().getDataEntity(true);
                        // 当前行
                        Set<Long> selectedInvoiceEntryIds = entryEntities.stream()
                                .map(entry -> (Long)entry.getPkValue()).collect(Collectors.toSet());
                        // 选中的发票是否都没有映射分录
                        return !dataEntity.getDynamicObjectCollection("invoiceitementry").stream()
                                .anyMatch(entry -> !Objects.equals(entry.getLong("itementryid"), 0L)
                                        && selectedInvoiceEntryIds
                                                .contains(entry.getLong("invoiceheadentryid")));
                    });
        }

        // 删除关联费用明细
        if (!isCancle && StringUtils.isNotBlank(expenseEntryName)) {
            // Reached when at least one selected invoice is mapped. The cascade message appears
            // only if every invoice mapped to those expense rows is selected. For example, if
            // expense row 10 is mapped by invoices A and B, selecting both shows this message,
            // while selecting only A falls through to the recalculation notice.
            isCancle = beforeDeleteConfirm("invoiceentry",
                    String.format(ResManager.loadKDString("删除该发票会联动删除%s分录，是否确认删除？",
                            "ErBillOpControlPlugin_3", "fi-er-formplugin"), expenseEntryName),
                    entryEntities -> {
                        // 1、当前行对应的分录与其它行不是一样时不处理
                        DynamicObject dataEntity = getModel().getDataEntity(true);
                        // 1.1当前行
                        Set<Long> selectedInvoiceEntryIds = entryEntities.stream()
                                .map(entry -> (Long)entry.getPkValue()).collect(Collectors.toSet());

                        // Both sets are built from the same mapping collection: first the expense
                        // ids behind the selected invoices, then every invoice mapped to those
                        // ids.
                        DynamicObjectCollection invoiceItemEntryDOs =
                                dataEntity.getDynamicObjectCollection("invoiceitementry");
                        // 1.2选中的映射行对应的分录ID
                        Set<Long> itemEntryIds = invoiceItemEntryDOs.stream()
                                .filter(entry -> !Objects.equals(entry.getLong("itementryid"), 0L)
                                        && selectedInvoiceEntryIds.contains(entry.getLong("invoiceheadentryid")))
                                .map(entry -> entry.getLong("itementryid")).collect(Collectors.toSet());

                        // 1.3 映射了此分录的发票ID
                        Set<Long> invoiceHeadEntryIds = invoiceItemEntryDOs.stream()
                                .filter(entry -> itemEntryIds.contains(entry.getLong("itementryid")))
                                .map(entry -> entry.getLong("invoiceheadentryid")).collect(Collectors.toSet());

                        // 2、发票涉及的分录与当前选中的一样，则确认删除 否则放行
                        if (selectedInvoiceEntryIds.containsAll(invoiceHeadEntryIds)) {
                            return true;
                        }
                        return false;
                    });

            // 重新计算对应分录报销金额
            if (!isCancle && StringUtils.isNotBlank(expenseEntryName)) {
                // Its predicate is always true, so any non-empty selection that reaches this point
                // gets the recalculation notice.
                isCancle = beforeDeleteConfirm("invoiceentry",
                        String.format(ResManager.loadKDString("删除该发票会重新计算对应%s分录的报销金额等信息，是否确认删除？",
                        "ErBillOpControlPlugin_6", "fi-er-formplugin"), expenseEntryName),
                        entryEntities -> true);
            }
        }
        // False means no dialog was shown, for example on an empty selection or an empty invoice
        // entry, and the original click proceeds.
        return isCancle;
    }

    /**
     * Handles plain control clicks on delete images, label buttons and the invoice delete button,
     * using the same cancel-then-confirm pattern as beforeItemClick.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Bill bill = Bill.getBillByEntityName(getView().getEntityId());
        if (bill == null) {
            // 不处理的页面，跳过
            return;
        }
        Object source = evt.getSource();
        // Every registered click source is cast to Control; its key is used for the invoice delete
        // check at the end.
        Control control = (Control)source;
        String key = control.getKey();
        // 图片删除
        if (source instanceof Image) {
            Image img = (Image)source;
            String operationKey = img.getOperationKey();
            // On mobile forms with auto-mapping off, deleting an expense row by its image skips
            // the prompt. Here the test is a non-blank invoiceno_entry on a selected row, not the
            // mapping entry.
            if (StringUtils.equals(operationKey, bill.getDeleteExpenseEntryOpKey()) && !isNoAutoMap()) {
                boolean isCancel = beforeDeleteConfirm(bill.getExpenseEntryKey(),
                        ResManager.loadKDString("删除该分录会联动删除发票，是否确认删除？", "ErBillOpControlPlugin_2",
                                "fi-er-formplugin"),
                        entryEntities -> {
                            return entryEntities.stream().anyMatch(
                                    entry -> StringUtils.isNotBlank(entry.getString("invoiceno_entry")));
                        });
                if (isCancel) {
                    evt.setCancel(isCancel);
                }
            }
        }

        // 标签类
        if (source instanceof Label) {
            Label label = (Label)source;
            // Label version of the import button, with the same expense-pool block as the toolbar
            // item. It returns early when no row is selected.
            if (StringUtils.equals(label.getKey(), "expenseimportinvoice")) {
                EntryGrid entryGrid = (EntryGrid)this.getControl(bill.getExpenseEntryKey());
                int[] selectRows = entryGrid.getSelectRows();
                if (selectRows == null || selectRows.length < 1) {
                    return;
                }
                EntryData entryData = entryGrid.getEntryData();
                DynamicObject[] entryEntities = entryData.getDataEntitys();
                boolean isFromExenesePool =
                        Arrays.stream(selectRows).mapToObj(index -> entryEntities[index].getString("wbsrcbilltype"))
                                .anyMatch(ErBillOpControlPlugin::isExpensePoolBill);
                if (isFromExenesePool) {
                    // 费用池下推的单据不能做“按行导入发票”
                    getView()
                            .showTipNotification(ResManager.loadKDString("费用池下推的差旅明细分录不允许“按行导入发票”。",
                                    "ErBillOpControlPlugin_8", "fi-er-formplugin"));
                    evt.setCancel(true);
                }
            } else if (StringUtils.equals(label.getOperationKey(), bill.getDeleteExpenseEntryOpKey())) {
                // The entry key is taken from the bill, so each bill checks its own expense entry.
                boolean isCancel =
                        beforeDeleteConfirm(bill.getExpenseEntryKey(),
                        ResManager.loadKDString("删除该分录会联动删除发票，是否确认删除？", "ErBillOpControlPlugin_2",
                                "fi-er-formplugin"),
                        entryEntities -> {
                            return entryEntities.stream()
                                    .anyMatch(entry -> StringUtils.isNotBlank(entry.getString("invoiceno_entry")));
                        });
                if (isCancel) {
                    evt.setCancel(isCancel);
                }
            }
        }
        // Checked after the type-specific branches and independently of them.
        if (key.equals(DELINVOICEHEADENTRY)) {
            Boolean isCancle = false;
            // 自动映射发票时走联动删除确认，否则仅普通删除确认
            if (!isNoAutoMap()) {
                // While auto-mapping is in effect the full cascade chain runs. Otherwise every
                // non-empty selection gets the plain irreversible-delete prompt.
                isCancle = deleteInvoiceEntryOpKey(bill);
            }
            else {
                isCancle = beforeDeleteConfirm("invoiceentry",
                        ResManager.loadKDString("删除选中的记录后将无法恢复。确定要删除该记录吗？", "ErBillOpControlPlugin_5",
                                "fi-er-formplugin"),
                        m -> true);
            }
            if (isCancle) {
                evt.setCancel(isCancle);
            }
        }

    }

    /**
     * True only when all three conditions hold: the form has automapinvoice, the view is mobile,
     * and the field is false. PC views and forms without the field always count as auto-mapping.
     */
    private boolean isNoAutoMap() {
        // 有该字段时，移动端且未开启自动映射发票
        return getModel().getDataEntityType().getProperties().containsKey("automapinvoice")
                && getView() instanceof IMobileView
                && !(Boolean)getModel().getValue("automapinvoice");
    }

    /**
     * 删除前确认
     *
     * @param entryName 删除分录标识
     * @param confirmMsg 确认消息
     * @param isNeedShowConfirm 使用需要弹出确认框的判断条件
     * @return true取消事件
     */
    private boolean beforeDeleteConfirm(String entryName, String confirmMsg,
                                        Predicate<List<DynamicObject>> isNeedShowConfirm) {
        // The entry name serves both as the grid control key and as the model entry key.
        EntryGrid entryGrid = (EntryGrid)this.getControl(entryName);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObject[] entryEntities =
                getModel().getEntryEntity(entryName).toArray(new DynamicObject[] {});
        // An empty entry gives false, so the caller lets the click run without a prompt.
        if (entryEntities == null || entryEntities.length < 1) {
            return false;
        }
        // The predicate receives the selected rows in selection order. A false result means the
        // delete proceeds without a dialog.
        if (selectRows == null || selectRows.length < 1
                || !isNeedShowConfirm
                        .test(Arrays.stream(selectRows).mapToObj(index -> entryEntities[index])
                                .collect(Collectors.toList()))) {
            return false;
        }
        ConfirmTransferBO transfer = new ConfirmTransferBO();
        transfer.setOK(false);
        transfer.setEntryName(entryName);
        // Stores selected row indexes, not primary keys; confirmCallBack later deletes by these
        // indexes.
        transfer.setDeleteIds(
                IntStream.of(entryGrid.getSelectRows()).mapToObj(Integer::valueOf).collect(Collectors.toList()));
        // The pending delete waits in the page cache because the dialog answer arrives in a later
        // callback.
        ErCacheUtils.putValueToPageCache(this.getPageCache(), DELETE_ENTRY_CALLBACK, transfer);
        this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(DELETE_ENTRY_CALLBACK, this));
        // True tells the caller to cancel the original click, since confirmCallBack will do the
        // delete.
        return true;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        // Any answer other than Yes, or another callback id, leaves the cached entry in place and
        // deletes nothing.
        if (StringUtils.equals(callBackId, DELETE_ENTRY_CALLBACK) && event.getResult() == MessageBoxResult.Yes) {
            ConfirmTransferBO transfer = (ConfirmTransferBO)ErCacheUtils.getValueFromPageCache(this.getPageCache(),
                    DELETE_ENTRY_CALLBACK, ConfirmTransferBO.class);
            // Nothing is deleted if the cached transfer is gone or has no indexes.
            if (transfer == null || transfer.getDeleteIds() == null) {
                return;
            }
            transfer.setOK(true);
            // The cache entry is removed before the rows are deleted, so the same transfer is not
            // applied twice.
            ErCacheUtils.removeInPage(this.getPageCache(), DELETE_ENTRY_CALLBACK);
            getModel().deleteEntryRows(transfer.getEntryName(),
                    transfer.getDeleteIds().stream().mapToInt(Integer::intValue).toArray());
            // A missing field counts as no supplementary invoice needed and auto-mapping on.
            boolean needsuppleinvoice = getModel().getDataEntityType().getProperties().containsKey("needsuppleinvoice")
                    && Boolean.TRUE.equals(getModel().getValue("needsuppleinvoice"));
            boolean automapinvoice = !(getModel().getDataEntityType().getProperties().containsKey("automapinvoice")
                    && Boolean.FALSE.equals(getModel().getValue("automapinvoice")));
            String billStatus = (String)getModel().getValue("billstatus");
            String name = getModel().getDataEntityType().getName();
            // The extra save runs only when all of these hold: a public or daily reimbursement
            // bill, status E, F or G, a mobile view, supplementary invoices needed, and
            // auto-mapping off.
            if (Arrays.asList(ErBillStatusEnum.E.name(), ErBillStatusEnum.F.name(), ErBillStatusEnum.G.name())
                    .contains(billStatus) && (ErEntityTypeUtils.isPublicReimburseBill(name)
                            || ErEntityTypeUtils.isDailyReimburseBill(name))
                    && getView() instanceof IMobileView && needsuppleinvoice && !automapinvoice) {
                // Triggers the form's saveinvoice operation after the confirmed row deletion.
                getView().invokeOperation("saveinvoice");
            }
        }
    }

    /**
     * Second half of the pair started in beforeDeleteRow; only invoice entry deletions are
     * handled.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String name = e.getEntryProp().getName();
        // 删除发票分录，同时删除关联费用明细
        if (StringUtils.equals(name, "invoiceentry")) {
            // 取出需删除的费用池分录id
            String expensePoolIdsStr =
                    (String)ErCacheUtils.getValueFromPageCache(getPageCache(), DELETE_EXPENSE_POOL_IDS, String.class);
            // 删除后下次走不到if，直接清除pageCache
            ErCacheUtils.removeInPage(getPageCache(), DELETE_EXPENSE_POOL_IDS);
            if (StringUtils.isBlank(expensePoolIdsStr)) {
                return;
            }
            // The cached id set is read back as a JSON string and parsed into Long ids.
            List<Long> expensePoolIds = JSON.parseArray(expensePoolIdsStr, Long.class);
            Set<Long> srcIdsFromExpensePool = expensePoolIds.stream().collect(Collectors.toSet());
            // 删除同生成于当前关联费用池分录的发票分录
            DynamicObjectCollection invoiceEntryDOs = getModel().getEntryEntity("invoiceentry");
            List<Integer> needDelExpenseRowIndexs = Lists.newArrayListWithExpectedSize(invoiceEntryDOs.size());
            // Scans the rows that remain after the first deletion and selects any invoice whose
            // source id matches a deleted expense-pool invoice. Example: rows with source 7, 7 and
            // 8, and the first row deleted, leave rows 0 (7) and 1 (8); index 0 is then removed.
            for (int i = 0; i < invoiceEntryDOs.size(); i++) {
                Long srcBillId = invoiceEntryDOs.get(i).getLong("invoicesrcbillid");
                if (srcIdsFromExpensePool.contains(srcBillId)) {
                    needDelExpenseRowIndexs.add(i);
                }
            }
            // The second delete runs only when something matched, so a lone expense-pool invoice
            // causes no further deletion.
            if (!needDelExpenseRowIndexs.isEmpty()) {
                getModel().deleteEntryRows("invoiceentry",
                        needDelExpenseRowIndexs.stream().mapToInt(Integer::intValue).toArray());
            }

        }
    }

    /**
     * Runs before the rows disappear, while the rows being deleted can still be read by index.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        String name = e.getEntryProp().getName();
        if (StringUtils.equals(name, "invoiceentry")) {
            // 提前缓存需删除分录
            int[] deleteInvoiceIndexs = e.getRowIndexs();
            // An empty invoice entry leaves the cache untouched.
            DynamicObjectCollection invoiceHeadEntryDOs = getModel().getEntryEntity("invoiceentry");
            if (invoiceHeadEntryDOs == null || invoiceHeadEntryDOs.isEmpty()) {
                return;
            }
            List<DynamicObject> needDeleteInvoiceDOs =
                    Arrays.stream(deleteInvoiceIndexs).mapToObj(index -> invoiceHeadEntryDOs.get(index))
                            .collect(Collectors.toList());
            // Forms whose invoice entry lacks invoicesrcbillid cache nothing, so afterDeleteRow
            // then finds no key and returns.
            if (invoiceHeadEntryDOs.getDynamicObjectType().getProperty("invoicesrcbillid") != null) {
                Set<Long> srcIdsFromExpensePool = needDeleteInvoiceDOs.stream().filter(invoiceEntry -> !Objects
                        .equals(invoiceEntry.getLong("invoicesrcbillid"), 0L)
                        && isExpensePoolBill(invoiceEntry.getString("invoicesrcbilltype")))
                        .map(entry -> entry.getLong("invoicesrcbillid")).collect(Collectors.toSet());
                // Only non-empty sets are stored. afterDeleteRow treats a missing key as nothing
                // to cascade and removes the key on every invoice deletion.
                if (!srcIdsFromExpensePool.isEmpty()) {
                    ErCacheUtils.putValueToPageCache(getPageCache(), DELETE_EXPENSE_POOL_IDS, srcIdsFromExpensePool);
                }
            }
        }
    }

    /**
     * A blank or null type is not an expense-pool bill. Otherwise the type must be an expense
     * record bill or a trip record bill.
     */
    private static boolean isExpensePoolBill(String entityId) {
        if (StringUtils.isBlank(entityId)) {
            return false;
        }
        // 费用池：费用明细、差旅明细
        return ErEntityTypeUtils.isExpenseRecordBill(entityId) || ErEntityTypeUtils.isTripRecordBill(entityId);
    }

    /**
     * Holds the entry name and row indexes of a delete that waits for the user's answer, passed
     * through the page cache from beforeDeleteConfirm to confirmCallBack.
     */
    private static class ConfirmTransferBO {

        private String entryName;
        private boolean isOK;
        /**
         * Despite the name, holds grid row indexes, not entity ids.
         */
        private List<Integer> deleteIds;

        public boolean isOK() {
            return isOK;
        }

        public void setOK(boolean isOK) {
            this.isOK = isOK;
        }

        public java.util.List<Integer> getDeleteIds() {
            return deleteIds;
        }

        public void setDeleteIds(java.util.List<Integer> deleteIds) {
            this.deleteIds = deleteIds;
        }

        public String getEntryName() {
            return entryName;
        }

        public void setEntryName(String entryName) {
            this.entryName = entryName;
        }
    }
}
