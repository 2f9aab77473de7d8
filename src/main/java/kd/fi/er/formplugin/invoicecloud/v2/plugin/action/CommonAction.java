/*
 * Keeps a bill's expense rows and its invoice rows in step when either side is deleted, and reacts
 * to a change of cost company. Invoice headers sit in "invoiceentry" and their detail rows in
 * "invoiceitementry"; each detail row links a header (invoiceheadentryid) to an expense row
 * (itementryid). A deletion flow sorts the affected expense rows, deletes rows, builds one
 * AdjustItemEntryModel per surviving expense row from the invoices that remain, and passes the
 * models to adjustItemEntry. Subclasses give the bill type and expense entry key and fill the
 * hooks left empty here. Most methods take the view as a parameter, while the property-change
 * handlers use the stored formView.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin.action;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.ReimburseUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;
import kd.fi.er.formplugin.invoicecloud.model.AdjustItemEntryModel;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Base for bill-specific actions; getBillType and getEntryKey must be supplied, and the empty
 * hooks (adjustItemEntry, deleteExpenseItem, afterDeleteAdjustEntry, the non-auto relation
 * removers) do nothing unless overridden.
 */
public abstract class CommonAction {
    /**
     * Set once in the constructor and used only by costCompanyChanged, setValueIfExist and
     * valueChanged; every other method works on the view it is passed.
     */
    protected IFormView formView;
    public CommonAction(IFormView formView){
        this.formView = formView;
    }

    /**
     * 返回单据类型
     * @return
     */
    public abstract BillExpenseInfoFildKeyType getBillType();

    /**
     * 单据数据绑定完成后调用的前端方法
     * @param e
     */
    public void afterBindData(EventObject e){

    }

    /**
     * 调整单据费用明细金额字段值
     * @param view  单据视图
     * @param adjustModels  更新字段实体参数
     * @param needAdjustAmount  是否需要更新金额
     */
    void adjustItemEntry(IFormView view, Map<Long, AdjustItemEntryModel> adjustModels, boolean needAdjustAmount) {
    }



    /**
     * 删除费用明细并调整费用其他金额
     * @param view  单据视图
     * @param deleteInvoiceRelationMap 发票和费用明细的映射关系
     */
    public void deleteInvoiceItemAndAdjustExpense(IFormView view, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {

        // Keys of deleteInvoiceRelationMap are invoice header ids (used so by adjustAutoItemEntry
        // and deleteInvoiceItemIndexs); each value names the expense rows mapped to that invoice.
        IDataModel model = view.getModel();

        // Sets, so an expense row reached through several deleted invoices is deleted or adjusted
        // only once.
        Set<Long> needDeleteItemEntryIds = new HashSet<>();
        Set<Long> needAdjustItemEntryIds = new HashSet<>();
        Collection<InvoiceRelation> relations = deleteInvoiceRelationMap.values();
        //将映射关系分类为需要删除和调整的，需判断该费用明细是否还映射了别的发票
        //如果该费用行项目还映射了其他发票，则只需调整不需要删除
        for (InvoiceRelation relation : relations) {
            ItemInvoiceRelationEnum relationEnum = relation.getRelationEnum();
            //对应单据里的费用类型行项目
            Set<Long> expenseItemIds = relation.getOtherViewIds();
            // One-for-one and N-for-one relations: the expense rows go straight to deletion with
            // no further lookup.
            if (ItemInvoiceRelationEnum.IsOneForOne == relationEnum || ItemInvoiceRelationEnum.IsNForOne == relationEnum) {
                needDeleteItemEntryIds.addAll(expenseItemIds);
            } else if (ItemInvoiceRelationEnum.IsOneForN == relationEnum || ItemInvoiceRelationEnum.IsNForN == relationEnum) {
                for (Long expenseItemId : expenseItemIds) {
                    // One-for-N and N-for-N relations: a row that still has auto-mapped invoice
                    // info is kept for adjustment, and an empty list sends it to deletion;
                    // relation kinds other than these four reach neither set.
                    List<DynamicObject> invoices = InvoiceUtils.getAutoInvoiceInfoByItemId(model, expenseItemId);
                    if (invoices.size() > 0) {
                        needAdjustItemEntryIds.add(expenseItemId);
                    } else {
                        needDeleteItemEntryIds.add(expenseItemId);
                    }
                }
            }
        }

        //删除费用类型行项目
        deleteExpenseItem(view, needDeleteItemEntryIds);
        //调整费用类型行项目金额
        Map<Long, AdjustItemEntryModel> adjustItemEntryModels = adjustAutoItemEntry(view, needAdjustItemEntryIds, deleteInvoiceRelationMap);

        //删除相应发票明细的值
        deleteInvoiceItemIndexs(view, deleteInvoiceRelationMap);

        // The models were built before deleteInvoiceItemIndexs removed the detail rows, because
        // adjustAutoItemEntry sums the amounts of the deleted invoices' detail rows; swapping the
        // order would leave it nothing to sum. Amounts are always applied on this path.
        adjustItemEntry(view, adjustItemEntryModels, true);
        // Hook for subclass work once rows are deleted and amounts applied.
        afterDeleteAdjustEntry(view);
    }

    /**
     * 删除非自动映射关系调整行项目金额
     * @param view
     * @param deleteInvoiceRelationMap
     */
    public void deleteNonAutoInvoiceItemAndAdjustExpense(IFormView view, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
        IDataModel model = view.getModel();
        //是否需要更新金额：非自动映射、需补票且单据状态为E/F/G时不更新
        boolean needAdjustAmount = true;
        // All three fields must exist on the bill, otherwise amounts are always adjusted. Example:
        // automapinvoice false, needsuppleinvoice true, billstatus "F" gives needAdjustAmount
        // false; the same bill in status "A" keeps it true.
        if (model.getProperty("billstatus")!= null && model.getProperty("automapinvoice") != null && model.getProperty("needsuppleinvoice") != null) {
            boolean automapinvoice = (boolean) model.getValue("automapinvoice");
            boolean suppleInvoice = (boolean) model.getValue("needsuppleinvoice");
            Set canSupInvoiceStatus = Sets.newHashSet("E","F","G");
            String billStatus = (String) model.getValue("billstatus");
            if (!automapinvoice && suppleInvoice && canSupInvoiceStatus.contains(billStatus)) {
                needAdjustAmount = false;
            }
        }
        // The removal hook runs before the models are built, so the non-auto invoice lists read in
        // adjustNonAutoItemEntry reflect whatever it changed.
        deleteNonAutoRelationWhenDelInvoice(view, deleteInvoiceRelationMap);
        Collection<InvoiceRelation> values = deleteInvoiceRelationMap.values();
        // Unlike the auto path, every expense row named by a deleted invoice is adjusted and none
        // is deleted here.
        Set<Long> needAdjustItemEntryIds = values.stream().flatMap(relation -> relation.getOtherViewIds().stream()).collect(Collectors.toSet());
        Map<Long, AdjustItemEntryModel> adjustItemEntryModels = adjustNonAutoItemEntry(view, needAdjustItemEntryIds, deleteInvoiceRelationMap);
        adjustItemEntry(view, adjustItemEntryModels, needAdjustAmount);
    }

    /**
     * 对应单据里的费用类型分录
     * @return
     */
    public abstract String getEntryKey();

    /**
     * Default gives a new empty list; subclasses may return their own rows.
     */
    public List<DynamicObject> getExpenseEntryDetails(IFormView view){
        return new ArrayList<>();
    }

    /**
     * Here the map is keyed the other way round: keys are the expense row ids being deleted, and
     * values list the invoice header ids each row maps to.
     */
    public void deleteMapInvoice(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap){
        IDataModel model = view.getModel();
        DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
        Set<Long> needDeleteInvoiceHeadIds = new HashSet<>();
        Set<Long> deleteExpenseItemIds = deleteExpenseRelationMap.keySet();
        Collection<InvoiceRelation> invoiceRelations = deleteExpenseRelationMap.values();
        // All referenced headers are gathered so their detail rows can be loaded once and grouped
        // by header id, which the N-for-one and N-for-N checks below look up per header.
        Set<Long> invoiceHeadSet = invoiceRelations.stream().flatMap(relation -> relation.getOtherViewIds().parallelStream()).collect(Collectors.toSet());
        List<DynamicObject> invoiceItems = InvoiceUtils.getInvoiceItemByInvoiceHeadIds(model, invoiceHeadSet);
        Map<Long, List<DynamicObject>> invoiceItemGroupByHead = invoiceItems.stream().collect(Collectors.groupingBy(invoiceItem -> invoiceItem.getLong("invoiceheadentryid")));
        //除了删除映射发票行项目，在该方法中也需要删除发票分录
        for (Iterator<Map.Entry<Long, InvoiceRelation>> iterator = deleteExpenseRelationMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Long, InvoiceRelation> next = iterator.next();
            Long key = next.getKey();
            InvoiceRelation value = next.getValue();
            //获取对应的发票行项目
            Set<Long> invoiceHeadIds = value.getOtherViewIds();
            //IsOneForOne、IsOneForN：直接删除对应的发票行
            //IsNForOne、IsNForN：只有发票行映射的费用行全部被删除时，才删除该发票行
            ItemInvoiceRelationEnum relationEnum = value.getRelationEnum();
            // One-for-one and one-for-N: each invoice header listed here is marked for deletion
            // directly.
            if (relationEnum == ItemInvoiceRelationEnum.IsOneForOne || relationEnum == ItemInvoiceRelationEnum.IsOneForN) {
                needDeleteInvoiceHeadIds.addAll(invoiceHeadIds);
            } else if (ItemInvoiceRelationEnum.IsNForOne == relationEnum) {
                //已标记删除则跳过
                if (needDeleteInvoiceHeadIds.containsAll(invoiceHeadIds)) continue;
                // N-for-one lists a single header. It is deleted only if every expense row on its
                // detail rows is being deleted: header 7 linked to expense rows 1 and 2 survives
                // when only row 1 goes, and is removed when both do.
                Long invoiceHeadId = invoiceHeadIds.iterator().next();
                List<DynamicObject> invoiceItemEntry = invoiceItemGroupByHead.get(invoiceHeadId);
                Set<Long> expenseIds = invoiceItemEntry.stream().map(invoiceItem -> invoiceItem.getLong("itementryid")).collect(Collectors.toSet());
                if (deleteExpenseItemIds.containsAll(expenseIds)) needDeleteInvoiceHeadIds.addAll(invoiceHeadIds);
            } else if (ItemInvoiceRelationEnum.IsNForN == relationEnum) {
                // N-for-N applies the same all-rows-deleted test to each listed header separately.
                for (Long invoiceHeadId : invoiceHeadIds) {
                    if (needDeleteInvoiceHeadIds.contains(invoiceHeadId)) continue;
                    List<DynamicObject> invoiceItemList = invoiceItemGroupByHead.get(invoiceHeadId);
                    Set<Long> expenseIdSet = invoiceItemList.stream().map(invoiceItem -> invoiceItem.getLong("itementryid")).collect(Collectors.toSet());
                    if (deleteExpenseItemIds.containsAll(expenseIdSet)) needDeleteInvoiceHeadIds.add(invoiceHeadId);
                }
            }

        }
        if (!needDeleteInvoiceHeadIds.isEmpty()) {
            // seq is 1-based, so seq - 1 gives the row index that deleteEntryRows expects; a
            // header with seq 3 is removed at index 2.
            int[] deleteInvoiceSeqs = invoiceEntry.stream().filter(invoice -> needDeleteInvoiceHeadIds.contains(invoice.getPkValue())).mapToInt(invoice -> invoice.getInt("seq") - 1).toArray();
            if (deleteInvoiceSeqs.length != 0) {
                EntryGrid entryGrid = (EntryGrid) view.getControl("invoiceentry");
                if (entryGrid != null) {
                    // Row selection on the grid is suspended while rows are removed, then turned
                    // back on and reset with index -1; a view without this grid just deletes the
                    // rows.
                    entryGrid.setStopSelectRow(true);
                    model.deleteEntryRows("invoiceentry", deleteInvoiceSeqs);
                    entryGrid.setStopSelectRow(false);
                    entryGrid.selectRows(-1);
                } else {
                    model.deleteEntryRows("invoiceentry", deleteInvoiceSeqs);
                }
            }
        }

        // The detail entry is read again after the header deletion, and every detail row pointing
        // at a deleted expense row is removed between beginInit and endInit.
        DynamicObjectCollection invoiceItemEntry = model.getEntryEntity("invoiceitementry");
        int[] deleteInvoiceItemSeqs = invoiceItemEntry.stream().filter(invoiceItem -> deleteExpenseItemIds.contains(invoiceItem.getLong("itementryid"))).mapToInt(invoiceItem -> invoiceItem.getInt("seq") - 1).toArray();
        if (deleteInvoiceItemSeqs.length == 0) return;
        model.beginInit();
        model.deleteEntryRows("invoiceitementry", deleteInvoiceItemSeqs);
        model.endInit();
    }


    /**
     * 刷新税项明细中发票金额和进项税金额
     *
     * @param deleteExpenseRelationMap
     */
    public void updateInvoiceDetails_auto(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
        // Auto-mapped variant: only the tax details are refreshed.
        updateTaxDetails(view, deleteExpenseRelationMap);
    }

    /**
     * 刷新发票行项目字段isMapExpense
     *
     * @param deleteExpenseRelationMap
     */
    public void updateInvoiceDetails_nonauto(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
        // Non-auto variant: only the per-invoice ismapexpense flag is refreshed.
        updateIsMapExpense(view, deleteExpenseRelationMap);
    }


    /**
     * 刷新税项明细中发票金额和进项税金额
     *
     * @param deleteExpenseRelationMap
     */
    protected void updateTaxDetails(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
        // When the invoice-cloud deductible setting is off, nothing is refreshed.
        boolean invoiceCloudDeductible = ErStdConfig.getInvoiceCloudDeductible();
        if (!invoiceCloudDeductible) {
            return;
        }
        Collection<InvoiceRelation> values = deleteExpenseRelationMap.values();
        String entityId = view.getEntityId();
        BillExpenseInfoFildKeyType billType = ErEntityTypeUtils.getBillType(entityId);
        // Refreshes offset and out amounts once per relation, so a header listed by several
        // relations is refreshed several times.
        for (InvoiceRelation invoiceRelation : values) {
            Set<Long> invoiceHeadIds = invoiceRelation.getOtherViewIds();
            InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(view, invoiceHeadIds, billType);
        }
    }

    /**
     * 调整单据费用明细金额字段值
     *
     * @param needAdjustItemEntryIds   需要调整金额的费用类型行项目id
     * @param deleteInvoiceRelationMap 删除行项目的实体对象
     */
    public Map<Long, AdjustItemEntryModel> adjustAutoItemEntry(IFormView view, Set<Long> needAdjustItemEntryIds, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
        // An empty id set returns a new empty map without reading the model.
        if (needAdjustItemEntryIds.isEmpty()) return new HashMap<>();
        IDataModel model = view.getModel();
        BillExpenseInfoFildKeyType billType = getBillType();
        String itemKey = billType.getItemKey();
        String offsetKey = billType.getItem().getIsOffsetKey();
        // Maps each saved expense row's primary key to the object held in its itemKey field; rows
        // whose key is null or 0 are left out, so their lookups below return null.
        Map<Object, DynamicObject> idItemMap =
                (Map<Object, DynamicObject>) model.getEntryEntity(getEntryKey())
                        .stream()
                        .filter(entryItem -> entryItem.getPkValue() != null && (Long) entryItem.getPkValue() != 0)
                        .collect(HashMap<Object, DynamicObject>::new, (map, item) -> {
                            DynamicObject object = map.put(item.getPkValue(), item.getDynamicObject(itemKey));
                        }, HashMap::putAll);
        //需要调整的费用类型行项目数量
        Map<Long, AdjustItemEntryModel> adjustModelMap = Maps.newHashMapWithExpectedSize(needAdjustItemEntryIds.size());

        // A setting of the bill's cost company decides below whether tax from non-deductible
        // invoice rows counts as tax or is folded into the tax-exclusive amount.
        boolean nonOffsetImportTaxAmount = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmout(ErCommonUtils.getPk(model.getValue("costcompany")));

        // These keys are the invoice header ids being removed.
        Set<Long> deleteInvoiceHeadIds = deleteInvoiceRelationMap.keySet();
        for (Long itemId : needAdjustItemEntryIds) {
            // For each expense row the header list and the detail list are each split by whether
            // their header is among the deleted ones: remaining headers feed the invoice numbers,
            // offset check, seat grade and airport fee, while the deleted detail rows feed the
            // amounts.
            List<DynamicObject> allInvoiceInfo = InvoiceUtils.getAutoInvoiceInfoByItemId(model, itemId);
            //所有映射费用明细的发票详情列表
            List<DynamicObject> allInvoiceItem = InvoiceUtils.getAutoInvoiceItemByItemId(model, itemId);
            //调整后发票列表
            List<DynamicObject> remainingInvoiceInfo = allInvoiceInfo.stream().filter(info -> !deleteInvoiceHeadIds.contains(info.getPkValue())).collect(Collectors.toList());
            //待删除发票列表
            List<DynamicObject> invoiceItems = allInvoiceItem.stream().filter(item -> deleteInvoiceHeadIds.contains(item.getLong("invoiceheadentryid"))).collect(Collectors.toList());
            List<DynamicObject> remainingInvoiceItem = allInvoiceItem.stream().filter(item -> !deleteInvoiceHeadIds.contains(item.getLong("invoiceheadentryid"))).collect(Collectors.toList());
            //无税金额 = 待删除发票行无税金额合计
            BigDecimal excludeTaxAmount = invoiceItems.stream().map(invoiceItemDO -> invoiceItemDO.getBigDecimal("excludeamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

            /**
             * 设置调整后的值
             */
            BigDecimal taxRate = BigDecimal.ZERO;
            DynamicObject expenseItem = idItemMap.get(itemId);
            boolean offset = false;
            Set<Long> invoiceHeadIds = remainingInvoiceInfo.stream().map(invoice -> (Long) invoice.getPkValue()).collect(Collectors.toSet());
            if (expenseItem != null) {
                // Offset needs both: the remaining headers pass InvoiceOffsetUtils.isInvoiceOffset
                // and the expense row's offset flag is set; a row missing from idItemMap stays
                // false.
                offset = InvoiceOffsetUtils.isInvoiceOffset(model, invoiceHeadIds) && expenseItem.getBoolean(offsetKey);
            }
            //待删除发票中抵扣发票行的进项税额
            BigDecimal deductibleTax = InvoiceOffsetUtils.getOffsetInvoiceItem(invoiceItems.stream()).map(invoiceItemDO -> invoiceItemDO.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            String invoiceNo = "";
            String invoiceCode = "";
            BigDecimal taxAmount;
            // Example with deleted rows A (excludeamount 100, tax 13, picked by
            // getOffsetInvoiceItem) and B (excludeamount 50, tax 3, picked by
            // getNotOffsetInvoiceItem): this branch gives tax 16 and tax-exclusive 150; the else
            // branch gives tax 13 and tax-exclusive 153. Both totals are 166.
            if (nonOffsetImportTaxAmount) {
                //不抵扣发票也导入进项税额
                //税额 = 待删除发票行的税金额合计
                taxAmount = invoiceItems.stream().map(invoiceItemDO -> invoiceItemDO.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                //剩余发票行税率值唯一时带出该税率
                Set<BigDecimal> taxRateSet = remainingInvoiceItem.stream().map(item -> item.getBigDecimal("invoiceitemtaxrate")).collect(Collectors.toSet());
                // A rate is set only when the remaining rows share exactly one rate; rates {0.13,
                // 0.06} or no remaining rows leave it at zero.
                if (taxRateSet.size() == 1) {
                    taxRate = taxRateSet.iterator().next();
                }
            } else {
                // Only rows chosen by getOffsetInvoiceItem count as tax in this branch.
                taxAmount = InvoiceOffsetUtils.getOffsetInvoiceItem(invoiceItems.stream()).map(invoiceItemDO -> invoiceItemDO.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                //不抵扣发票的税额累加到无税金额中去
                BigDecimal notOffsetTaxAmount = InvoiceOffsetUtils.getNotOffsetInvoiceItem(invoiceItems.stream()).map(invoiceItemDO -> invoiceItemDO.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                excludeTaxAmount = excludeTaxAmount.add(notOffsetTaxAmount);
                //剩余抵扣发票行税率值唯一时带出该税率
                Set<BigDecimal> taxRateSet = InvoiceOffsetUtils.getOffsetInvoiceItem(remainingInvoiceItem.stream()).map(item -> item.getBigDecimal("invoiceitemtaxrate")).collect(Collectors.toSet());
                // Same one-distinct-rate rule, but only over remaining rows chosen by
                // getOffsetInvoiceItem.
                if (taxRateSet.size() == 1) {
                    taxRate = taxRateSet.iterator().next();
                }
            }

            //获取剩余发票号码汇总
            List<String> invoiceNos = remainingInvoiceInfo.stream().map(invoiceHeadDO -> invoiceHeadDO.getString("invoiceno")).collect(Collectors.toList());
            // Numbers are joined with commas in the order of the remaining headers, e.g.
            // "001,002"; no remaining headers gives an empty string, and the codes follow the same
            // rule.
            invoiceNo = StringUtils.join(invoiceNos, ",");
            List<String> invoiceCodes = remainingInvoiceInfo.stream().map(invoiceHeadDO -> invoiceHeadDO.getString("invoicecode")).collect(Collectors.toList());
            invoiceCode = StringUtils.join(invoiceCodes, ",");
            // Seat grade and airport construction fee come from the remaining headers only; the
            // fee is 0 when none remain.
            Map seatGrade = ReimburseUtils.getSeatGrade(remainingInvoiceInfo);
            BigDecimal airportConstructionFee = remainingInvoiceInfo.stream().map(invoiceHeadDO -> invoiceHeadDO.getBigDecimal("invoiceairportconstfee")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            AdjustItemEntryModel adjustModel = new AdjustItemEntryModel();
            adjustModel.setEntryId(itemId);
            // Total is tax plus tax-exclusive amount, so it does not depend on which branch above
            // split the tax.
            adjustModel.setTotalAmount(taxAmount.add(excludeTaxAmount));
            adjustModel.setTaxRate(taxRate);
            adjustModel.setTaxAmount(taxAmount);
            adjustModel.setExcludeTaxAmount(excludeTaxAmount);
            adjustModel.setOffset(offset);
            adjustModel.setDeductibleTax(deductibleTax);
            adjustModel.setUnionInvoiceNo(invoiceNo);
            adjustModel.setUnionInvoiceCode(invoiceCode);
            adjustModel.setSeatGrade(seatGrade);
            adjustModel.setAirportConstructionFee(airportConstructionFee);
            adjustModelMap.put(itemId, adjustModel);
        }

        return adjustModelMap;
    }


    /**
     * 调整单据费用明细金额字段值
     *
     * @param needAdjustItemEntryIds   需要调整金额的费用类型行项目id
     * @param deleteInvoiceRelationMap 删除发票的实体对象
     */
    public Map<Long, AdjustItemEntryModel> adjustNonAutoItemEntry(IFormView view, Set<Long> needAdjustItemEntryIds, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
        // Same empty short-circuit as the auto path.
        if (needAdjustItemEntryIds.isEmpty()) return new HashMap<>();
        IDataModel model = view.getModel();
        BillExpenseInfoFildKeyType billType = getBillType();
        String itemKey = billType.getItemKey();
        // Unlike the auto path, a bill type with no item definition is accepted and leaves
        // offsetKey empty.
        String offsetKey = billType.getItem() == null ? "" : billType.getItem().getIsOffsetKey();
        Map<Object, DynamicObject> idItemMap = new HashMap<>();
        // With no itemKey the map stays empty, so expenseItem is null for every row below.
        if (StringUtils.isNotEmpty(itemKey)) {
            idItemMap =
                    (Map<Object, DynamicObject>) model.getEntryEntity(getEntryKey())
                            .stream()
                            .filter(entryItem -> entryItem.getPkValue() != null && (Long) entryItem.getPkValue() != 0)
                            .collect(HashMap<Object, DynamicObject>::new, (map, item) -> {
                                DynamicObject object = map.put(item.getPkValue(), item.getDynamicObject(itemKey));
                            }, HashMap::putAll);
        }
        //需要调整的费用类型行项目数量
        Map<Long, AdjustItemEntryModel> adjustModelMap = new HashMap<>(needAdjustItemEntryIds.size());
        for (Long itemId : needAdjustItemEntryIds) {
            AdjustItemEntryModel adjustModel = new AdjustItemEntryModel();
            List<DynamicObject> invoiceEntryInfo = InvoiceUtils.getNonAutoInvoiceInfoByItemId(model, itemId);

            /**
             * 设置调整后的值
             */
            DynamicObject expenseItem = idItemMap.get(itemId);
            boolean offset = false;
            Set<Long> invoiceHeadIds = invoiceEntryInfo.stream().map(invoice -> (Long) invoice.getPkValue()).collect(Collectors.toSet());
            // Offset follows the invoices alone when the bill has no offset key; with a key, it
            // also needs the row's flag, and a row missing from the map stays false.
            if (StringUtils.isNotEmpty(offsetKey)) {
                if (expenseItem != null) {
                    offset = InvoiceOffsetUtils.isInvoiceOffset(model, invoiceHeadIds) && expenseItem.getBoolean(offsetKey);
                }
            } else {
                offset = InvoiceOffsetUtils.isInvoiceOffset(model, invoiceHeadIds);
            }

            // Comma-joined in list order; no remaining non-auto invoices yields empty strings.
            String invoiceNo = invoiceEntryInfo.stream().map(invoice -> invoice.getString("invoiceno")).collect(Collectors.joining(","));
            String invoiceCode = invoiceEntryInfo.stream().map(invoice -> invoice.getString("invoicecode")).collect(Collectors.joining(","));

            adjustModel.setOffset(offset);
            adjustModel.setUnionInvoiceNo(invoiceNo);
            adjustModel.setUnionInvoiceCode(invoiceCode);
            // A row left with no non-auto invoice is marked as coming from manual entry. No
            // amounts are set on these models, so adjustItemEntry receives only offset, numbers,
            // codes and this mark.
            if (invoiceEntryInfo.isEmpty()) {
                adjustModel.setItemFrom(ItemFrom.Manual.getValue());
            }

            adjustModelMap.put(itemId, adjustModel);
        }

        return adjustModelMap;
    }

    /**
     * 修改物品名称
     */
    public void updateGoodsName(IFormView view) {
    }


    /**
     * 非自动映射解锁本位币字段
     *
     * @param view
     */
    public void unLockHeadIsCurrency(IFormView view) {
        // The "iscurrency" field is enabled only when the bill has no auto-mapping entries; this
        // method never disables it.
        Map<Long, Set<Long>> mapInfo = InvoiceUtils.autoMapInvoiceMappingInfo(view.getModel().getDataEntity());
        if (mapInfo.isEmpty()) {
            view.setEnable(Boolean.TRUE, new String[]{"iscurrency"});
        }
    }


    /**
     * 删除费用类型行项目
     *
     * @param needDeleteItemEntryIds 需要直接被删除的费用类型行项目
     */
    void deleteExpenseItem(IFormView view, Set<Long> needDeleteItemEntryIds) {

    }

    /**
     * 算法和界面调整后
     */
    void afterDeleteAdjustEntry(IFormView view) {

    }

    /**
     * 删除发票项目的信息
     *
     * @param deleteInvoiceRelationMap 删除映射的发票行集合
     */
    public void deleteInvoiceItemIndexs(IFormView view, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
        // Keys are invoice header ids; every detail row under one of them is collected by its
        // 0-based index, and a set keeps each index once.
        Set<Integer> delInvoiceItemIndex = new HashSet<>();
        Set<Long> invoiceHeadIds = deleteInvoiceRelationMap.keySet();
        IDataModel model = view.getModel();
        DynamicObjectCollection invoiceItemEntry = model.getEntryEntity("invoiceitementry");
        for (int i = 0; i < invoiceItemEntry.size(); i++) {
            long invoiceHeadId = invoiceItemEntry.get(i).getLong("invoiceheadentryid");
            if (invoiceHeadIds.contains(invoiceHeadId)) {
                delInvoiceItemIndex.add(i);
            }
        }
        // Rows are removed between beginInit and endInit, and only if any matched.
        if (!delInvoiceItemIndex.isEmpty()) {
            model.beginInit();
            model.deleteEntryRows("invoiceitementry", delInvoiceItemIndex.stream().mapToInt(Integer::intValue).toArray());
            model.endInit();
        }
    }


    /**
     * 公司未启用发票云时处理费用明细行
     *
     * @param formView
     */
    public void autoDeleteInvoiceExpenseItem(IFormView formView) {
        // Delegates entirely to the afterDeleteAdjustEntry hook.
        afterDeleteAdjustEntry(formView);
    }

    public void autoDeleteInvoice(IFormView formView) {
        IDataModel model = formView.getModel();
        // Bills without an invoice entry are left untouched.
        if (model.getProperty("invoiceentry") != null) {
            DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
            if (invoiceEntry.size() > 0) {
                // The notice appears whenever the entry has rows, even if none of them came from
                // the invoice cloud.
                formView.showTipNotification(ResManager.loadKDString("切换后的费用承担公司未启用发票云，即将清除发票相关信息。", "AbstractImportInvoiceForReimPlugin_0", "fi-er-formplugin", new Object[0]));
            }
            // Only headers whose invoicefrom equals the InvoiceCloud value are removed, by 0-based
            // index (seq - 1); other headers and the detail entry stay as they are.
            int[] deleteIndexs =
                    invoiceEntry.stream()
                            .filter(invoice -> ItemFrom.InvoiceCloud.getValue().equals(invoice.getString("invoicefrom")))
                            .map(invoice -> invoice.getInt("seq") - 1).mapToInt(Integer::intValue).toArray();
            if (deleteIndexs.length > 0) {
                model.deleteEntryRows("invoiceentry", deleteIndexs);
            }
        }
    }

    /**
     * 设置是否启用发票云字段值
     *
     * @param formView
     * @param isEnable
     */
    public void setInvoiceCloudEnable(IFormView formView, boolean isEnable) {
        IDataModel model = formView.getModel();
        // "isenableinvoice" is preferred, "invoicecloudenable" is the fallback; when the bill has
        // neither, no value is written.
        String enableKey = "";
        if (model.getProperty("isenableinvoice") != null) {
            enableKey = "isenableinvoice";
        } else if (model.getProperty("invoicecloudenable") != null) {
            enableKey = "invoicecloudenable";
        }
        if (model.getProperty(enableKey) != null && StringUtils.isNotEmpty(enableKey)) {
            model.setValue(enableKey, isEnable);
        }
    }

    /**
     * 改变公司为非启用发票云时调用
     *
     * @param formView
     */
    public void processWhenInvoiceIsDisable(IFormView formView) {
        // Runs the expense-row hook first, then removes invoice-cloud headers, then hides
        // "viewinvoice".
        autoDeleteInvoiceExpenseItem(formView);
        autoDeleteInvoice(formView);
        formView.setVisible(Boolean.FALSE, "viewinvoice");
    }


    /**
     * 在删除明细的项目时，删除相应的非自动发票
     *
     * @param view                     单据页面视图
     * @param deleteExpenseRelationMap 被删除的费用类型行项目与发票头部映射关系
     */
    public void deleteNonAutoRelationWhenDelExpense(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {

    }

    /**
     * 在删除发票分录的项目时，删除相应的费用类型
     *
     * @param view                     单据页面视图
     * @param deleteInvoiceRelationMap 被删除的发票行项目与费用类型映射关系
     */
    public void deleteNonAutoRelationWhenDelInvoice(IFormView view, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {

    }


    /**
     * 删除发票分录的行，第一步
     *
     * @param view
     * @param rowIndexs
     */
    public void beforeDeleteInvoice(IFormView view, int[] rowIndexs) {

    }

    /**
     * 发票头部详情超链接
     *
     * @param plugin      插件
     * @param fieldName   字段名
     * @param rowIndex    行号
     * @param parentIndex 父行号
     */
    public void invoiceHyperLinkClick(AbstractFormPlugin plugin, String fieldName, int rowIndex, int parentIndex) {

    }

    public void updateIsMapExpense(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
        Collection<InvoiceRelation> values = deleteExpenseRelationMap.values();
        // The headers to refresh are all those named by the relations; with none there is nothing
        // to do.
        Set<Long> invoiceHeadIds = values.stream().flatMap(invoiceRelation -> invoiceRelation.getOtherViewIds().parallelStream()).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(invoiceHeadIds)) {
            return;
        }
        IDataModel model = view.getModel();
        DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
        // Bills whose invoice entry has no ismapexpense field are skipped.
        if(invoiceEntry.getDynamicObjectType().getProperty("ismapexpense") ==null){
            return;
        }
        // Turns 1-based seq into 0-based row indexes of the affected headers.
        Integer[] seqs = invoiceEntry.stream().filter(invoice -> invoiceHeadIds.contains(invoice.getPkValue())).map(invoice -> invoice.getInt("seq") - 1).toArray(Integer[]::new);

        // The lookup is keyed by invoice header id and gives the expense rows mapped without
        // auto-mapping; "nonAutoMapItemMappingInfo" is the key it is passed.
        Map<Long, Set<Long>> nonAutoMapItemMappingInfo = InvoiceUtils2.nonAutoMapItemMappingInfoCache(view, model, "nonAutoMapItemMappingInfo");
        for (Integer seq : seqs) {
            DynamicObject invoice = invoiceEntry.get(seq);
            Object pkValue = invoice.getPkValue();
            Set<Long> expenseIds = nonAutoMapItemMappingInfo.get(pkValue);
            // "1" when the header still maps at least one expense row, "0" when its set is missing
            // or empty.
            if (CollectionUtils.isEmpty(expenseIds)) {
                model.setValue("ismapexpense", "0", seq);
            } else {
                model.setValue("ismapexpense", "1", seq);
            }
        }
    }

    /**
     * Only the first change in the set gives the row index, so the change set must not be empty.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        costCompanyChanged(e, name, rowIndex);
    }



    public void entryRowClick(RowClickEvent evt) {}

    public void afterAddRow(AfterAddRowEventArgs e) {}

    /**
     * 公司改变后判断是否启用发票云
     * @param e
     * @param name
     * @param rowIndex
     */
    protected void costCompanyChanged(PropertyChangedArgs e, String name, int rowIndex) {
        // Nothing happens without a bill type or when the changed field is not the bill type's
        // cost company key.
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        BillExpenseInfoFildKeyType billType = getBillType();
        if(billType == null) {
            return;
        }
        if (StringUtils.equals(name, billType.getCostCompanyKey())) {
            // The id comes from the new object's primary key or a plain Long; any other non-null
            // value leaves it at 0 and the enabled check runs with id 0.
            Long costCompanyId = 0L;
            if (newValue instanceof DynamicObject) {
                DynamicObject newCostCompanyDO = ((DynamicObject) newValue);
                costCompanyId = (Long) newCostCompanyDO.getPkValue();
            } else {
                if(newValue instanceof Long) {
                    costCompanyId = (Long) newValue;
                }
            }
            // Clearing the company (null new value) changes neither the flag nor the invoice data.
            if (newValue != null) {
                //判断该公司是否启用发票云
                boolean invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled(costCompanyId);
                //直接设置是否启用发票云字段
                setInvoiceCloudEnable(formView, invoiceIsEnabled);
                if (!invoiceIsEnabled) {
                    //如果未启用，清除发票云数据
                    processWhenInvoiceIsDisable(formView);
                }
            }
        }
    }

    /**
     * Writes the object's "id" (or null) into the row only when the bill has that field, then
     * refreshes that one cell.
     */
    protected void setValueIfExist(IDataModel dataModel, String property, DynamicObject value, int rowIndex) {
        if (null != dataModel.getProperty(property)) {
            dataModel.setValue(property, value == null ? null : value.get("id"), rowIndex);
            formView.updateView(property, rowIndex);
        }
    }


    /**
     * When sourceName is the changed field, its new object's "name" is copied into targetName on
     * the same row; a null object or one without a name property gives an empty string. The write
     * happens between beginInit and endInit, and the cell is then refreshed with updateView.
     */
    protected void valueChanged(PropertyChangedArgs e, String name, int rowIndex, String sourceName, String targetName) {
        if (sourceName.equals(name)) {
            IDataModel model = formView.getModel();
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject newValue = (DynamicObject) changeData.getNewValue();
            String nameStr = "";
            if (newValue != null) {
                boolean hasProperty = newValue.getDataEntityType().getProperties().containsKey("name");
                if (hasProperty) {
                    nameStr = newValue.getString("name");
                }
            }
            model.beginInit();
            model.setValue(targetName, nameStr, rowIndex);
            model.endInit();
            formView.updateView(targetName, rowIndex);
        }

    }

}
