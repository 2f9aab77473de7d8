/*
 * Form plugin for a trip reimbursement bill that links imported invoice rows to the travel detail
 * rows nested under each trip row, and keeps both sides' display fields in step. Clicking
 * "mapinvoice" first passes a chain of checks in beforeItemClick; itemClick then gives any unsaved
 * detail rows real ids. For billkind "0" it opens a modal picker, and for "1" it maps through
 * RelateExpenseOrTripItemAndInvoiceUtil. The picker's result returns through closedCallBack, which
 * rebuilds the "invoiceandexpense" relation rows, rewrites the invoice links on detail rows and
 * the description on invoice rows, then refreshes tax sharing. The relation entry is the shared
 * state: every display field here is derived from it.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Also listens for row clicks on the trip detail grid, so clicking a detail row can select the
 * invoice rows related to it.
 */
public class ImportInvoiceForTripReimPCWithoutExpenseItem extends AbstractImportInvoiceNonautoPCPlugin implements RowClickEventListener {

    private static final Log log = LogFactory.getLog(ImportInvoiceForTripReimPCWithoutExpenseItem.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The toolbar with key "advcontoolbarap31" is registered so its items, including
        // "mapinvoice", reach beforeItemClick and itemClick.
        this.addItemClickListeners("advcontoolbarap31");
        //行程明细关联发票，触发选中关联的发票分录
        AbstractGrid expenseEntryGrid = this.getView().getControl(BillOfInvoice.TripReimburseBill.getExpenseEntryEntityName());
        // The grid registered here is the one entryRowClick later compares by entry key; clicks on
        // other grids are ignored there.
        expenseEntryGrid.addRowClickListener(this);
    }

    /**
     * 值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // The invoice description text includes the expense item's name, so changing "expenseitem"
        // on a detail row makes the text stale. The text is rebuilt only when billkind is "0".
        if (StringUtils.equals(name, "expenseitem") && StringUtils.equals((String) this.getModel().getValue("billkind"), "0"))
        {
            // 如果是自动关联非智能发票，不走自动更新非智能费用
            Boolean isAutoMapInvoice = (Boolean) this.getModel().getValue("automapinvoice");
            // When "automapinvoice" is set, the description is not refreshed here.
            if(!isAutoMapInvoice){
                updateIsMapExpense();
            }

        }
    }

    /**
     * 关联发票前的校验
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        IDataModel model = this.getModel();

        // Checks run in a fixed order and the first failure cancels the click with its own tip.
        // The order is: trips exist, travel details exist, invoice rows exist, a selection exists
        // (billkind "0" only), no selected row has invoicefrom "3", one shared currency, and one
        // invoice type.
        if (StringUtils.equals(itemKey, "mapinvoice")) {
            //挑选出行程明细的长度，如果为0，那么给用户提示
            DynamicObjectCollection tripEntry = model.getEntryEntity("tripentry");
            int tripEntryCount = tripEntry.size();
            if(tripEntryCount < 1){
                log.info("差旅报销单的行程分录数量为0, 不能关联发票");
                this.getView().showTipNotification(ResManager.loadKDString("请先添加行程。", "ImportInvoiceForTripReimPCWithoutExpenseItem_0", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            //统计所有关联对应行程的费用明细数量，如果为0，那么给用户提示
            int tripInfoEntry = 0;
            // Counts detail rows across all trips. For example, trips with 0 and 2 details give 2
            // and pass, while two trips with 0 details each give 0 and are rejected.
            for(int i = 0; i< tripEntry.size(); i++){
                DynamicObjectCollection expenseEntry = tripEntry.get(i).getDynamicObjectCollection("entryentity");
                tripInfoEntry += expenseEntry.size();
            }
            if(tripInfoEntry < 1){
                log.info("差旅报销单的差旅明细数量为0, 不能关联发票");
                this.getView().showTipNotification(ResManager.loadKDString("请先添加差旅明细。", "ImportInvoiceForTripReimPCWithoutExpenseItem_1", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            //判断发票分录的数量，如果为0，那么给用户提示
            int invoiceEntryCount = model.getEntryRowCount("invoiceentry");
            if(invoiceEntryCount < 1){
                log.info("差旅报销单的发票信息分录数量为0, 不能关联费用");
                this.getView().showTipNotification(ResManager.loadKDString("请先导入发票信息。", "ImportInvoiceForTripReimPCWithoutExpenseItem_2", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            //判断是否选中了发票信息，未选中时给出提示
            EntryGrid invoiceEntryGrid = (EntryGrid) this.getControl("invoiceentry");
            int[] selected = invoiceEntryGrid.getSelectRows();
            DynamicObjectCollection invoiceDobjEntry = model.getEntryEntity("invoiceentry");
            String billKind = (String) this.getModel().getValue("billkind");
            // An empty selection is rejected only for billkind "0". For other kinds it passes and
            // reaches the early return below, so the currency and type checks are skipped.
            if(selected.length < 1 && StringUtils.equals(billKind, "0")){
                log.info("当前选中发票信息分录为0行, 不能关联费用");
                this.getView().showTipNotification(ResManager.loadKDString("请先选择发票信息，再关联费用。", "ImportInvoiceForTripReimPCWithoutExpenseItem_3", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            // selected holds grid row indexes, used directly as positions in the invoice entry
            // collection.
            for(int i = 0; i < selected.length; i++){
                String invoicefrom = invoiceDobjEntry.get(selected[i]).getString("invoicefrom");
                if(StringUtils.equals(invoicefrom, "3")){
                    log.info("当前选中的发票中包含商旅发票, 不能关联费用：selected[i]");
                    this.getView().showTipNotification(ResManager.loadKDString("选中发票中包含商旅发票，不能关联费用。请先取消选择商旅发票，再关联费用。", "ImportInvoiceForTripReimPCWithoutExpenseItem_4", "fi-er-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
            // With nothing selected there is nothing to compare, so the remaining checks are
            // skipped and the click goes ahead.
            if (CollectionUtils.isEmpty(invoiceDobjEntry) || selected.length == 0) {
                return;
            }
            // Collects each selected row's currency id into a set; a row without a currency adds
            // null. For example, ids {7, 7} give {7} and pass, {7, 9} give size 2 and are
            // rejected, and {null, 7} also gives size 2.
            Set<Long> invCurrencySet = Arrays.stream(selected)
                    .mapToObj(rowIndex -> invoiceDobjEntry.get(rowIndex))
                    .map(invoiceEntry -> {
                        DynamicObject invoiceCurrencyObj = invoiceEntry.getDynamicObject("invoicecurrency");
                        if (invoiceCurrencyObj == null) {
                            return null;
                        }
                        return (Long) invoiceCurrencyObj.getPkValue();
                    }).collect(Collectors.toSet());
            if (invCurrencySet.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("关联费用明细与发票信息行币种不一致，不能关联。", "ImportInvoiceForDailyReimPCWithoutExpenseItem_9", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            Long invCurrency = null;
            Iterator<Long> invIterator = invCurrencySet.iterator();
            if (invIterator.hasNext()) {
                invCurrency = invIterator.next();
            }
            // The set has exactly one element here. If every selected row lacks a currency, that
            // element is null. A zero id is treated the same as null.
            if (invCurrency == null || invCurrency == 0L) {
                this.getView().showTipNotification(ResManager.loadKDString("选中的发票信息行币种为空，不能关联。", "ImportInvoiceForTripReimPCWithoutExpenseItem_8", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            List<Long> invoiceEntryIds = Arrays.stream(selected).mapToObj(index ->
                            (Long) invoiceDobjEntry.get(index).getPkValue())
                    .collect(Collectors.toList());
            // Uses the inherited check on the selected invoice entry ids; a false result cancels
            // the click.
            if(!checkIsAllowMapTripOrExpenseEntry(invoiceEntryIds)){
                this.getView().showTipNotification(ResManager.loadKDString("所选中的发票必须是同一种类型。", "ImportInvoiceForTripReimPCWithoutExpenseItem_5", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

        }

    }

    /**
     * 点击事件处理
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // 发票池
        if (StringUtils.equalsIgnoreCase(itemKey, this.getClickKey())) {
            // The invoice pool key opens the invoice selection page, not the mapping flow.
            showSelectedInvoicePage(this.getExtView(), itemKey);
        } else if (StringUtils.equalsIgnoreCase(itemKey, "mapinvoice")) { // 关联发票
            // Runs before either mapping path so that every trip row and detail row has a non-zero
            // id for relation rows to point at.
            setAllTripInfoId();
            String billKind = (String) this.getModel().getValue("billkind");
            if(StringUtils.equals(billKind, "0")){
                showTripMapInvoice();
            }else if(StringUtils.equals(billKind, "1")){
                RelateExpenseOrTripItemAndInvoiceUtil.mapExpenseEntryAndInvoiceEntry(getView(), BillOfInvoice.TripReimburseBill);
                // Only the billkind "1" path recomputes offsets here. The dialog path does its
                // refresh per detail row when the dialog closes.
                InvoiceOffsetUtils.computeAllItemOffsetAndSpecial(getModel());
            }
        }
    }

    /**
     * 弹窗关闭后触发的事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A null result means the dialog returned nothing, so nothing is changed.
        if (returnData == null) {
            return;
        }
        //关闭选择框回调
        if (StringUtils.equals("er_tripexpensemapinvoice", actionId)) {
            Map<String, Object> returnMap = (Map)returnData;

            List<Long> selectedTripItemIds = (List)returnMap.get("selectedTripItemIds");

            String selectedInvoiceIdStr = (String)returnMap.get("selectedInvoiceIds");
            // The ids arrive as one comma-joined string and are split and trimmed. For example,
            // "101, 102" splits into "101" and " 102" and parses to [101, 102]; a non-numeric
            // piece would make parseLong throw.
            List<Long> selectedInvoiceIds = Arrays.asList(StringUtils.split(selectedInvoiceIdStr, ",")).stream()
                    .map(invoiceIdStr -> Long.parseLong(invoiceIdStr.trim()))
                    .collect(Collectors.toList());
            // The steps must run in this order: the relation rows are rebuilt first, because
            // updateIsMapExpense and the tax share refresh both read them.
            updateInvoiceEntryAndExpenseEntry(selectedTripItemIds, selectedInvoiceIds, true);
            updateIsMapExpense();
            updateInvoiceContainerCollapse();
            // An empty list of trip items means the dialog removed the links.
            // updateInvoiceEntryAndExpenseEntry then only deletes, so this is reported as a
            // successful unlink.
            if(selectedTripItemIds.isEmpty()){
                this.getView().showSuccessNotification(ResManager.loadKDString("取消关联成功。", "RelateExpenseOrTripItemAndInvoiceUtil_3", "fi-er-formplugin", new Object[0]));
            }

            // 刷新发票分摊金额
            String info = InvoiceUtils.refreshTaxAmountShare(getModel(), ErCommonUtils.getPk(this.getCostCompanyDO()),
                    selectedInvoiceIds, selectedTripItemIds, InvoiceUtils.BillEntityType.TripReimburse);

            // Redraws the trip entry so the link fields and values written on nested detail rows
            // become visible.
            this.getView().updateView("tripentry");
            // 展示信息
            if (StringUtils.isNotBlank(info)) {
                log.info("差旅发票手动关联" + info);
                this.getView().showTipNotification(info);
            }

        }
    }

    /**
     * 展开发票分录容器
     */
    private void updateInvoiceContainerCollapse() {
        int entryRowCount = this.getModel().getEntryRowCount("invoiceentry");
        AdvContainer invoiceAdvContainer = (AdvContainer)this.getControl("invoice_entry_container");
        // Only expands the container; it never collapses it, even when the invoice entry is empty.
        if (entryRowCount > 0) {
            invoiceAdvContainer.setCollapse(false);
        }
    }

    /**
     * 重构关联发票分录和费用项目分录
     */
    private void updateInvoiceEntryAndExpenseEntry(List<Long> selectedTripItemIds, List<Long> selectedInvoiceIds, boolean needRefresh) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection invoiceAndExpense = dataEntity.getDynamicObjectCollection("invoiceandexpense");
        DynamicObjectCollection tripEntry = dataEntity.getDynamicObjectCollection("tripentry");
        DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");

        // 删除关联了发票id的分录
        List<Integer> needDelIndexs = Lists.newArrayList();
        // Indexes are gathered first and deleted in one call, so deleting rows inside the loop
        // never shifts the positions still to be checked.
        for (int i = 0; i < invoiceAndExpense.size(); i++) {
            DynamicObject relation = invoiceAndExpense.get(i);
            Long invoiceId = relation.getLong("invoiceentryid");
            if (selectedInvoiceIds.contains(invoiceId)) {
                needDelIndexs.add(i);
            }
        }

        log.info(String.format("delete InvoiceAndExpense Entry lines : %s", needDelIndexs.toString()));

        // 删除整条分录
        model.deleteEntryRows("invoiceandexpense", needDelIndexs.stream().mapToInt(index -> index).toArray());

        // Adds one relation row for each invoice and trip item pair. For example, 2 invoices and 3
        // trip items create 6 rows, and an empty trip item list creates none, which leaves the
        // invoices unlinked.
        selectedInvoiceIds.stream().forEach(selectedInvoiceId -> {
            selectedTripItemIds.stream().forEach(tripItemId -> {
                int newIndex = model.createNewEntryRow("invoiceandexpense");
                log.info(String.format(
                        "Create InvoiceAndExpense Entry line : %d , invoiceentryid : %d , tripItemId : %d",
                        newIndex, selectedInvoiceId, tripItemId));
                model.setValue("invoiceentryid", selectedInvoiceId, newIndex);
                model.setValue("expenseentryid", tripItemId, newIndex);
            });
        });

        log.info("开始执行非智能关联发票循环");
        // setValue(field, value, j, i) addresses detail row j under trip row i, so the two loop
        // indexes must match the collection positions exactly.
        for(int i = 0; i < tripEntry.size(); i++){
            DynamicObjectCollection expenseEntry = tripEntry.get(i).getDynamicObjectCollection("entryentity");
            for(int j = 0; j < expenseEntry.size(); j++){
                DynamicObject itemExpense = expenseEntry.get(j);
                String itemfrom = itemExpense.getString("itemfrom");
                Long curExpenseItemId = (Long)itemExpense.getPkValue();
                // Detail rows whose itemfrom is "3" keep their links and values unchanged.
                if(StringUtils.equals(itemfrom, "3")){
                    log.info("来源为商旅的不处理非智能发票关联" + curExpenseItemId);
                    continue;
                }
                // Finds every invoice entry id related to this detail row. This relies on
                // invoiceAndExpense reflecting the deletions and new rows made above.
                Set<Long> currentSelectedInvoiceIds = invoiceAndExpense.stream()
                        .filter(entry -> curExpenseItemId == entry.getLong("expenseentryid"))
                        .map(entry -> entry.getLong("invoiceentryid"))
                        .collect(Collectors.toSet());
                // 通过发票分录的id找到父单据分录发票的发票号码
                String invoiceNo = invoiceEntry.stream()
                        .filter(invoiceItem -> currentSelectedInvoiceIds.contains(invoiceItem.getPkValue()))
                        .map(invoiceItem -> invoiceItem.getString("invoiceno"))
                        .collect(Collectors.joining(","));
                // 通过发票分录的id找到父单据分录发票的发票代码
                String invoiceCode = invoiceEntry.stream()
                        .filter(invoiceItem -> currentSelectedInvoiceIds.contains(invoiceItem.getPkValue()))
                        .map(invoiceItem -> invoiceItem.getString("invoicecode"))
                        .collect(Collectors.joining(","));
                log.info(curExpenseItemId + "关联的发票分录id： " + currentSelectedInvoiceIds + "，关联的发票号码： " + invoiceNo + "，关联的发票代码： " + invoiceCode);

                // Only rows with itemfrom "0" or "1" change source: they become Manual when they
                // have no links and InvoiceCloud otherwise. Other values are left as they are.
                if(StringUtils.equals(itemfrom, "1") || StringUtils.equals(itemfrom, "0")){
                    ItemFrom itemFrom = currentSelectedInvoiceIds.isEmpty() ? ItemFrom.Manual: ItemFrom.InvoiceCloud;
                    model.setValue("itemfrom",itemFrom.getValue(), j, i);
                }
                // The comma-joined codes and numbers, for example "A1,B2", pass through the
                // InvoiceUtils length-limiting helpers before being stored.
                model.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(invoiceCode), j, i);
                model.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(invoiceNo), j, i);
                // The one caller passes true, so offset and out amounts are recalculated for every
                // detail row it processes.
                if (needRefresh) {
                    InvoiceOffsetUtils.setModelValue(getModel(), BillExpenseInfoFildKeyType.TripReimburse, j, i);
                    InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(this.getView(), j, i);
                }

            }

        }
        log.info("结束执行非智能关联发票循环");
    }

    /**
     * 更新非智能费用标识
     */
    private void updateIsMapExpense(){
        IDataModel model = this.getModel();
        String billKind = (String) model.getValue("billkind");
        //不是非智能关联，直接退出
        if(StringUtils.equals(billKind, "1")){
            return;
        }
        DynamicObjectCollection invoiceAndExpense = model.getEntryEntity("invoiceandexpense");
        DynamicObjectCollection tripEntry = model.getEntryEntity("tripentry");
        DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");


        Map<Long, String> relationMap = Maps.newHashMap();
        // Builds a map from detail row id to a text of the form from-to：expense name. For example,
        // from "Beijing", to "Shanghai" and expense "Hotel" give "Beijing-Shanghai：Hotel". Detail
        // rows without an expense item get no entry.
        tripEntry.stream().forEach(tripItem -> {
            DynamicObjectCollection expenseEntry = tripItem.getDynamicObjectCollection("entryentity");
            expenseEntry.stream()
                    .filter(expenseItem -> expenseItem.getDynamicObject("expenseitem") != null)
                    .forEach(expenseItem -> {
                        // An unset "from" or "to" on the trip row is shown as empty text.
                        String from = tripItem.getDynamicObject("from") == null ? "" : tripItem.getDynamicObject("from").getLocaleString("name").toString();
                        String to = tripItem.getDynamicObject("to") == null ? "" : tripItem.getDynamicObject("to").getLocaleString("name").toString();
                        String relationText = from + "-" + to + "：";
                        String expenseitem = expenseItem.getDynamicObject("expenseitem").getString("name");
                        relationText += expenseitem;

                        relationMap.put((Long) expenseItem.getPkValue(), relationText);
                    });

        });

        // 按发票id分组关联的费用描述
        Map<Long, List<String>> map = Maps.newHashMap();
        // Groups the descriptions by invoice id. A relation whose detail row has no text is
        // skipped, and an invoice whose relations all lack text never enters the map.
        for (DynamicObject relation : invoiceAndExpense) {
            Long invoiceId = relation.getLong("invoiceentryid");
            Long expenseId = relation.getLong("expenseentryid");
            List<String> expenseText = map.get(invoiceId);
            if(expenseText == null){
                expenseText = Lists.newArrayList();
            }
            String tripInfo = relationMap.get(expenseId);
            if(tripInfo != null){
                expenseText.add(relationMap.get(expenseId));
                map.put(invoiceId, expenseText);
            }

        }

        log.info("开始循环");
        // Every invoice row is written on each call. A mapped row gets its descriptions joined
        // with "；" and the flag "1". Any other row is reset to empty text and "0", so stale
        // descriptions are cleared.
        for (int i = 0; i < invoiceEntry.size(); i++) {
            Long invoiceId = (Long)invoiceEntry.get(i).getPkValue();
            if(map.containsKey(invoiceId)){
                List<String> expenseText = map.get(invoiceId);
                // 将expenseText 拼接成 String, 并且用；分隔, 而且需要不能为null和空字符串
                String text = expenseText.stream()
                        .filter(expenseInfo -> StringUtils.isNotBlank(expenseInfo))
                        .collect(Collectors.joining("；"));
                model.setValue("mapexpenseinfo", text, i);
                model.setValue("ismapexpense", "1", i);
            }else{
                model.setValue("mapexpenseinfo", "", i);
                model.setValue("ismapexpense", "0", i);
            }
        }
        log.info("结束循环");

    }

    /**
     * 关联行程明细的单据，通过行程明细选择关联对应的发票
     */
    private void showTripMapInvoice(){

        Map<String, Object> param = new HashMap<>();
        param.put("formId", "er_tripexpensemapinvoice");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
        EntryGrid invoiceEntryGrid = (EntryGrid) this.getControl("invoiceentry");
        int[] selected = invoiceEntryGrid.getSelectRows();
        DynamicObjectCollection invoiceEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("invoiceentry");
        StringBuilder selectedInvoiceInfoSb = new StringBuilder();
        StringBuilder selectedInvoiceIdsSb = new StringBuilder();
        long invoiceCurrency = 0L;
        // Repeats the currency checks row by row and returns before opening the form on any
        // failure. The first non-zero currency becomes the reference, and each later row must
        // match it.
        for (int i = 0; i < selected.length; i++) {
            //DynamicObject 遍历selected[i]
            DynamicObject invoiceItem = invoiceEntry.get(selected[i]);
            //invoicetype 转化为key
            String invoiceType = InvoiceTypeEnum.getByValue(invoiceItem.getString("invoicetype")).getKey();
            String invoiceNo = invoiceItem.getString("invoiceno");
            selectedInvoiceInfoSb.append(invoiceType);
            selectedInvoiceInfoSb.append(invoiceNo);
            selectedInvoiceInfoSb.append(", ");

            selectedInvoiceIdsSb.append(invoiceItem.getPkValue());
            selectedInvoiceIdsSb.append(",");
            DynamicObject invoiceCurrencyObj = invoiceItem.getDynamicObject("invoicecurrency");
            if (invoiceCurrencyObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("选中的发票信息行币种为空，不能关联。", "ImportInvoiceForTripReimPCWithoutExpenseItem_8", "fi-er-formplugin", new Object[0]));
                return;
            }
            long selectInvCurrency = (Long) invoiceCurrencyObj.getPkValue();
            if (selectInvCurrency == 0L) {
                this.getView().showTipNotification(ResManager.loadKDString("选中的发票信息行币种为空，不能关联。", "ImportInvoiceForTripReimPCWithoutExpenseItem_8", "fi-er-formplugin", new Object[0]));
                return;
            }
            if (invoiceCurrency == 0L) {
                invoiceCurrency = selectInvCurrency;
            } else if (invoiceCurrency != selectInvCurrency) {
                this.getView().showTipNotification(ResManager.loadKDString("选中的发票信息行币种不一致，不能关联。", "ImportInvoiceForTripReimPCWithoutExpenseItem_7", "fi-er-formplugin", new Object[0]));
                return;
            }
        }
        String showSelectedInvoice = selectedInvoiceInfoSb.toString();
        if (showSelectedInvoice.endsWith(", ")) {
            showSelectedInvoice = showSelectedInvoice.substring(0, showSelectedInvoice.length() - 2);
        }
        String selectedInvoiceIds = selectedInvoiceIdsSb.toString();
        // Trims the trailing comma, so ids 101 and 102 are sent as "101,102", the format
        // closedCallBack splits.
        if (selectedInvoiceIds.endsWith(",")) {
            selectedInvoiceIds = selectedInvoiceIds.substring(0, selectedInvoiceIds.length() - 1);
        }
        log.info(String.format("Send selectedInvoiceIds : %s ", selectedInvoiceIds));
        showParameter.setCustomParam("showselectedinvoice", showSelectedInvoice);
        showParameter.setCustomParam("selectedInvoiceIds", selectedInvoiceIds);
        showParameter.setCustomParam("invoiceCurrency", invoiceCurrency);
        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        // The action id given here is the one closedCallBack checks to recognise this dialog's
        // result.
        showParameter.setCloseCallBack(new CloseCallBack(this, "er_tripexpensemapinvoice"));
        Map<String, Object> params = showParameter.getCustomParams();
        showParameter.setCustomParams(params);
        this.getView().showForm(showParameter);

    }

    /**
     * 初始化已有的行程明细id
     */
    private void setAllTripInfoId(){
        DynamicObjectCollection tripEntry = this.getModel().getEntryEntity("tripentry");
        tripEntry.stream()
                .forEach(tripItem -> {
                    // 行程id
                    setAndGetSelectedRowEntryId(tripItem);
                    DynamicObjectCollection expenseEntry = tripItem.getDynamicObjectCollection("entryentity");
                    expenseEntry.stream()
                            .forEach(expenseItem -> {
                                //费用id
                                setAndGetSelectedRowEntryId(expenseItem);
                            });
                });
        // Setting the collection back records the newly assigned ids on the model's trip entry.
        this.getModel().setValue("tripentry", tripEntry);
    }

    /**
     * 初始化id
     */
    private Long setAndGetSelectedRowEntryId(DynamicObject entryEntity) {
        // A zero primary key means the row has no id yet. A new id is generated for the view's
        // entity and stored in "id", while an existing non-zero id is returned unchanged.
        Long entryId = (Long) entryEntity.getPkValue();
        if (Objects.equals(entryId, 0L)) {
            entryId = ORM.create().genLongId(this.getView().getEntityId());
            entryEntity.set("id", entryId);
        }
        return entryId;
    }

    /**
     * 单据类型：行程明细
     */
    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        // Tells the parent plugin's mapping logic that these items are trip detail rows.
        return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
    }


    /**
     * 行程明细行单击事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof EntryGrid) {
            EntryGrid grid = (EntryGrid) source;
            String entryKey = grid.getEntryKey();
            int[] rowIndexs = grid.getSelectRows();
            // Reacts only to the trip detail grid. The helper works out which invoice rows to
            // select from the view's current state.
            if(StringUtils.equals(entryKey, BillOfInvoice.TripReimburseBill.getExpenseEntryEntityName())){
                if(rowIndexs != null){
                    RelateExpenseOrTripItemAndInvoiceUtil.selectedRelateInvoiceEntryByClickExpenseEntry(getView(), BillOfInvoice.TripReimburseBill);
                }
            }
        }
    }
}
