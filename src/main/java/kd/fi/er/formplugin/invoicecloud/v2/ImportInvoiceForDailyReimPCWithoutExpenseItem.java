/*
 * Runs a daily reimbursement bill's PC form that imports invoices and links expense detail rows to
 * invoice entry rows. Toolbar clicks go to one of four actions: the invoice selection page (or, in
 * a dev environment, a test serial-number query that is parsed and processed directly), the shared
 * mapping utility, linking by invoice number, or a billing pool lookup list. Linking by invoice
 * number checks the invoice entries for duplicate and missing numbers, then for each expense row
 * rebuilds its rows in the "invoiceandexpense" link entry and rewrites that row's invoice fields.
 * The billing pool list returns through closedCallBack, which marks ThreadCache before the parent
 * class handles the result.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Also listens to row clicks on the expense entry grid, so clicking an expense row selects the
 * invoice rows linked to it.
 */
public class ImportInvoiceForDailyReimPCWithoutExpenseItem extends AbstractImportInvoiceNonautoPCPlugin implements RowClickEventListener {

    private static final Log log = LogFactory.getLog(ImportInvoiceForDailyReimPCWithoutExpenseItem.class);

    /**
     * Passed as the bill form id of the lookup list opened by showSelectBillingPool.
     */
    private static final String BILLINGPOOL_SELECT_LAYOUT = "er_select_billingpool";

    private static final String ADD_INVOICE="addinvoicerow";

    /**
     * Must equal the action id given to the CloseCallBack in showSelectBillingPool, because
     * closedCallBack compares against this constant.
     */
    private static final String ACTION_SEL  ="selectBillingPool";

    private static final String IMPORT_BILLINGPOOL = "importbilling";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both the toolbar item handlers here and the row click listener below must be registered
        // for itemClick and entryRowClick to fire.
        addItemClickListeners("advcontoolbarap22");
        addItemClickListeners("advcontoolbarap31");
        addItemClickListeners("advcontoolbarap3");
        AbstractGrid expenseEntryGrid = this.getView().getControl("expenseentryentity");
        expenseEntryGrid.addRowClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // The parent's close-callback key doubles as the item key of the import-invoice button.
        if (StringUtils.equalsIgnoreCase(itemKey, getCloseCallBackKey())) {
            // The invoice page is skipped only outside unit tests, in a dev environment, and when
            // the simulator option is off.
            if (!ErStdConfig.isUnitTest() && ErStdConfig.isDev() && !ErStdConfig.getShowImportInvoiceDataSimulatorPC()) {
                // 开发环境下直接使用测试流水号的数据
                QueryBySerialNoAction action = new QueryBySerialNoAction("test");
                String apiReturnJson = action.execute();
                try {
                    List<InvoiceVO> invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson);
                    executeProcess(invoiceVOs);
                } catch (InvoiceCloudException e) {
                    log.error(e);
                }
            } else {
                showSelectedInvoicePage(this.getExtView(), itemKey);
            }
        } else if (StringUtils.equalsIgnoreCase(itemKey, "mapinvoice") || StringUtils.equalsIgnoreCase(itemKey, "mapinvoiceentry")) {
            // Two item keys run the same mapping utility.
            RelateExpenseOrTripItemAndInvoiceUtil.mapExpenseEntryAndInvoiceEntry(this.getView(), BillOfInvoice.DailyReimburseBill);
        } else if (StringUtils.equalsIgnoreCase(itemKey, "mapinvoicebyinvoiceno") || StringUtils.equalsIgnoreCase(itemKey, "mapinvoicebyinvoicenoentr")) {
            mapExpenseEntryAndInvoiceEntryByInvoiceNo();
        } else if (StringUtils.equalsIgnoreCase(itemKey, IMPORT_BILLINGPOOL)) {
            showSelectBillingPool();
        }
    }

    @Override
    protected void loadAfterProcessUpdateView() {
        super.loadAfterProcessUpdateView();
        // Runs after the parent refresh, so the validation summary reflects the newly loaded
        // invoices.
        updateInvoiceValidateSummary(getView());
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        //无需实现
        return null;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof EntryGrid) {
            EntryGrid grid = (EntryGrid) source;
            String entryKey = grid.getEntryKey();
            int[] rowIndexs = grid.getSelectRows();
            // Only reacts when the clicked grid is the daily reimbursement expense entry and it
            // returns a selection array.
            if (StringUtils.equals(entryKey, BillOfInvoice.DailyReimburseBill.getExpenseEntryEntityName()) && rowIndexs != null) {
                RelateExpenseOrTripItemAndInvoiceUtil.selectedRelateInvoiceEntryByClickExpenseEntry(this.getView(), BillOfInvoice.DailyReimburseBill);
            }
        }
    }

    /**
     * 根据发票号码关联费用明细和发票
     */
    private void mapExpenseEntryAndInvoiceEntryByInvoiceNo() {
        IDataModel model = this.getModel();
        // Passing true loads the entity with its entries, which every step below reads.
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection expenseEntryDOs = dataEntity.getDynamicObjectCollection("expenseentryentity");
        // 费用明细的发票号码
        boolean noInvoiceNos = expenseEntryDOs.stream().allMatch(entry -> StringUtils.isBlank(entry.getString("invoiceno_entry")));
        DynamicObjectCollection invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        // Stops early if no expense row carries an invoice number or there are no invoice entries.
        if (noInvoiceNos || invoiceEntryDOs.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString( "费用明细与发票信息无相同的发票号， 需手动关联。", "ImportInvoiceForDailyReimPCWithoutExpenseItem_7", "fi-er-formplugin"));
            return;
        }

        // 检查所有发票号码不重复
        List<String> invoiceNoList = invoiceEntryDOs.stream()
                .map(entry -> entry.getString("invoiceno").trim()).collect(Collectors.toList());
        Map<String, Integer> invoiceNoCounter = Maps.newHashMap();
        invoiceNoList.forEach(invoiceNo -> invoiceNoCounter.put(invoiceNo, invoiceNoCounter.getOrDefault(invoiceNo, 0) + 1));
        Set<String> dupInvoiceNo = invoiceNoCounter.entrySet().stream().filter(entry -> entry.getValue() > 1).map(entry -> entry.getKey()).collect(Collectors.toSet());

        // 已关联的费用明细行
        DynamicObjectCollection invoceAndExpenseDOs = dataEntity.getDynamicObjectCollection("invoiceandexpense");
        // Ids of expense rows that already have link rows.
        Set<Long> mappedExpenseEntryIds = invoceAndExpenseDOs.stream().map(entry -> entry.getLong("expenseentryid")).collect(Collectors.toSet());

        // 未关联的所有发票号码
        Set<String> unMappedInvoiceNoSetInExpenseEntry = expenseEntryDOs.stream()
                .filter(entry -> !mappedExpenseEntryIds.contains(entry.getPkValue()) && StringUtils.isNotBlank(entry.getString("invoiceno_entry")))
                .flatMap(entry -> Arrays.stream(entry.getString("invoiceno_entry").split(",")))
                .collect(Collectors.toSet());
        // Copied into a HashSet because removeAll below mutates it, and Collectors.toSet does not
        // promise a mutable set.
        unMappedInvoiceNoSetInExpenseEntry = Sets.newHashSet(unMappedInvoiceNoSetInExpenseEntry);
        if (!dupInvoiceNo.isEmpty()) {
            // A duplicated invoice number would match more than one invoice entry, so linking
            // stops if any unlinked expense row uses one.
            boolean containDupInvoice = unMappedInvoiceNoSetInExpenseEntry.stream().anyMatch(invoiceNo -> dupInvoiceNo.contains(invoiceNo.trim()));
            log.info("相同的发票号码为: " + dupInvoiceNo);
            if (containDupInvoice) {
                this.getView().showTipNotification(ResManager.loadKDString( "费用明细与发票信息无相同的发票号， 需手动关联。", "ImportInvoiceForDailyReimPCWithoutExpenseItem_7", "fi-er-formplugin"));
                return;
            }
        }

        // What remains after removing all known invoice numbers has no matching invoice entry, and
        // is reported as a comma-joined list.
        unMappedInvoiceNoSetInExpenseEntry.removeAll(invoiceNoCounter.keySet());
        if (!unMappedInvoiceNoSetInExpenseEntry.isEmpty()) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString(
                            "以下发票号码在发票分录中找不到对应发票，请修改后再关联: %1$s",
                            "ImportInvoiceForDailyReimPCWithoutExpenseItem_8",
                            "fi-er-formplugin"), StringUtils.join(unMappedInvoiceNoSetInExpenseEntry, ",")));
            return;
        }


        // Generates one id per expense row up front; an id is used only at the same index, and
        // only for a row whose key is still 0.
        long[] expenseEntryIds = ORM.create().genLongIds(this.getView().getEntityId(), expenseEntryDOs.size());
        // Every expense row is processed, including ones already linked, because the helper first
        // deletes a row's existing links. A row with a blank number ends up with no links and is
        // marked manual.
        for (int i = 0; i < expenseEntryDOs.size(); i++) {
            DynamicObject expenseEntryDO = expenseEntryDOs.get(i);
            Long expenseEntryId = (Long) expenseEntryDO.getPkValue();
            // A key of 0 marks a row without an id yet, so it gets the pre-generated id before
            // link rows reference it.
            if (Objects.equals(expenseEntryId, 0L)) {
                expenseEntryDO.set("id", expenseEntryIds[i]);
                expenseEntryId = expenseEntryIds[i];
            }
            List<Long> invoiceEntryIds = Lists.newArrayList();
            String unionInvoiceNos = expenseEntryDO.getString("invoiceno_entry");
            if (StringUtils.isNotBlank(unionInvoiceNos)) {
                for (String invoiceNo : unionInvoiceNos.split(",")) {
                    invoiceNo = invoiceNo.trim();
                    Long invoiceEntryIdByInvoiceNo = getInvoiceEntryIdByInvoiceNo(invoiceEntryDOs, invoiceNo);
                    // Stops on the first unknown number; links already written for earlier rows
                    // stay in place.
                    if (invoiceEntryIdByInvoiceNo == null) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString(
                                "以下发票号码在发票分录中找不到对应发票，请修改后再关联: %1$s",
                                "ImportInvoiceForDailyReimPCWithoutExpenseItem_8",
                                "fi-er-formplugin"), invoiceNo));
                        return;
                    }
                    invoiceEntryIds.add(invoiceEntryIdByInvoiceNo);
                }
            }

            // The parent check must accept the row's invoice list; the message reports the row as
            // 1-based, e.g. index 2 shows row 3.
            if (!checkIsAllowMapTripOrExpenseEntry(invoiceEntryIds)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString( "第%s行费用明细对应的发票必须是同一类型的发票。",
                        "ImportInvoiceForDailyReimPCWithoutExpenseItem_3",
                        "fi-er-formplugin"), i + 1));
                return;
            }

            mapExpenseEntryAndInvoiceEntryBy(Collections.singletonList(expenseEntryId), invoiceEntryIds);
        }
        // Reached only when every expense row was linked without an early return.
        this.getView().showSuccessNotification(ResManager.loadKDString(  "票号自动关联成功。",
                "ImportInvoiceForDailyReimPCWithoutExpenseItem_4",
                "fi-er-formplugin"));
    }

    /**
     * Returns the key of the first invoice entry whose trimmed number equals the trimmed input, or
     * null when none matches.
     */
    public static Long getInvoiceEntryIdByInvoiceNo(DynamicObjectCollection invoiceEntrys, String invoiceNo) {
        DynamicObject invoiceEntry = invoiceEntrys.stream()
                .filter(entry -> StringUtils.equals(entry.getString("invoiceno").trim(), invoiceNo.trim())).findFirst().orElse(null);
        return invoiceEntry == null ? null : (Long) invoiceEntry.getPkValue();
    }

    /**
     * Replaces the link rows of the given expense rows with one row for each invoice id, then
     * rewrites those expense rows' invoice fields.
     */
    private void mapExpenseEntryAndInvoiceEntryBy(List<Long> expenseEntryIds, List<Long> invoiceEntryIds) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection invoiceAndExpenseEntrys = dataEntity.getDynamicObjectCollection("invoiceandexpense");
        DynamicObjectCollection invoiceEntrys = dataEntity.getDynamicObjectCollection("invoiceentry");
        DynamicObjectCollection expenseEntryDOs = dataEntity.getDynamicObjectCollection("expenseentryentity");

        // 清除当前费用明细对应的所有映射行
        List<Integer> needDelIndexs = Lists.newArrayList();
        for (int i = 0; i < invoiceAndExpenseEntrys.size(); i++) {
            if (expenseEntryIds.contains(invoiceAndExpenseEntrys.get(i).getLong("expenseentryid"))) {
                needDelIndexs.add(i);
            }
        }
        // Indexes are collected first and deleted in one call, so removing a row does not shift
        // the positions still being scanned.
        this.getModel().deleteEntryRows("invoiceandexpense", needDelIndexs.stream().mapToInt(Integer::intValue).toArray());


        // 关联票据
        for (int i = 0; i < expenseEntryIds.size(); i++) {
            // Creates the cross product: each expense id is paired with each invoice id in its own
            // new link row.
            for (int j = 0; j < invoiceEntryIds.size(); j++) {
                int newRowIndex = this.getModel().createNewEntryRow("invoiceandexpense");
                this.getModel().setValue("expenseentryid", expenseEntryIds.get(i), newRowIndex);
                this.getModel().setValue("invoiceentryid", invoiceEntryIds.get(j), newRowIndex);
                // The serial number is set only when the link entry has that property and j is
                // within the invoice entry count.
                if (this.getModel().getProperty("invoiceexpserialno") != null && j < invoiceEntrys.size()) {
                    this.getModel().setValue("invoiceexpserialno", invoiceEntrys.get(j).get("serialno"), newRowIndex);
                }
            }
        }

        // 修改费用明细行费用关联发票信息
        String unionInvoiceCode = invoiceEntrys.stream().filter((entry)-> invoiceEntryIds.contains(entry.getPkValue()))
                .map((entry) -> entry.getString("invoicecode")).collect(Collectors.joining(","));
        String unionInvoiceNo = invoiceEntrys.stream().filter((entry)-> invoiceEntryIds.contains(entry.getPkValue()))
                .map((entry) -> entry.getString("invoiceno")).collect(Collectors.joining(","));
        // An empty invoice list marks the rows manual, otherwise they are marked as coming from
        // the invoice cloud.
        ItemFrom itemFrom = invoiceEntryIds.isEmpty() ? ItemFrom.Manual : ItemFrom.InvoiceCloud;
        for (int rowIndex = 0; rowIndex < expenseEntryDOs.size(); rowIndex++){
            DynamicObject expenseEntryDO = expenseEntryDOs.get(rowIndex);
            if (expenseEntryIds.contains(ErCommonUtils.getPk(expenseEntryDO))) {
                // The joined number and code strings go through the InvoiceUtils limit helpers
                // before being stored.
                this.getModel().setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(unionInvoiceNo), rowIndex);
                this.getModel().setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(unionInvoiceCode), rowIndex);
                InvoiceOffsetUtils.setModelValue(this.getModel(), BillExpenseInfoFildKeyType.DailyReimburse, rowIndex, 0);
                this.getModel().setValue("itemfrom", itemFrom.getValue(), rowIndex);
            }
        }
        // Refreshes the mapping state after the link rows and expense fields are updated.
        RelateExpenseOrTripItemAndInvoiceUtil.updateIsMapExpense(this.getView(), dataEntity);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent eventSource) {
        // Sets the key only when none is present and the callback came from the billing pool list;
        // the parent call below runs in every case.
        if(!ThreadCache.exists("clickKey")&&ACTION_SEL.equals(eventSource.getActionId())){
            // 标记本次回调来自选择开票池弹窗
            ThreadCache.put("clickKey",ACTION_SEL);
        }
        super.closedCallBack(eventSource);
    }

    private void showSelectBillingPool() {
        // Opens a 960×580 modal lookup list of the billing pool layout in the bos_listf7 form.
        ListShowParameter showParameter = new ListShowParameter();
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960");
        styleCss.setHeight("580");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setLookUp(true);
        showParameter.setShowTitle(false);
        showParameter.setBillFormId(BILLINGPOOL_SELECT_LAYOUT);
        showParameter.setFormId("bos_listf7");
        Map<String, Object> customParam = new HashMap<>(2);
        DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
        // The cost company key is passed only when a cost company is set.
        Object company = this.getModel().getValue("costcompany");
        if (null != company) {
            Long pk = ErCommonUtils.getPk(company);
            customParam.put("costcompany", pk);
        }
        // The payer id is passed only when the bill entity defines that property.
        if (properties.containsKey("billpayerid")){
            Long pk = ErCommonUtils.getPk(this.getModel().getValue("billpayerid"));
            customParam.put("billpayerid", pk);
        }
        DynamicObjectCollection invoiceEntryDOs = this.getModel().getEntryEntity("invoiceentry");
        if (CollectionUtils.isNotEmpty(invoiceEntryDOs)) {
            // Passes the billing pool ids already present on invoice entries, skipping rows where
            // the id is blank.
            List<Long> ids = invoiceEntryDOs.stream().filter(item -> StringUtils.isNotBlank(item.getString("billingpoolid"))).map(item -> item.getLong("billingpoolid")).collect(Collectors.toList());
            customParam.put("billingpoolIds", ids);
        }
        showParameter.setCustomParams(customParam);
        // This action id is the value closedCallBack compares against ACTION_SEL.
        showParameter.setCloseCallBack(new CloseCallBack(this, "selectBillingPool"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
}
