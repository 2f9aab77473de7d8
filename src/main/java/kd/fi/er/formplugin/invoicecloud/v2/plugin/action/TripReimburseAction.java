/*
 * Adapts the invoice-cloud card actions to a travel reimbursement bill whose expense rows sit in
 * an "entryentity" sub-entry nested under each "tripentry" row. Reads flatten these nested rows.
 * Deletions work in two passes. The first pass collects, for each trip row, the zero-based item
 * indexes to remove. The second makes each trip row current in turn, so that deleting
 * "entryentity" rows hits that row's children, then restores the earlier current trip row and
 * refreshes the view. Amount adjustment walks the same nesting and addresses fields by (item
 * index, trip index). The two relation deletions work on the bill-level "invoiceitementry" and
 * "invoiceandexpense" entries.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin.action;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.ReimburseUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;
import kd.fi.er.formplugin.invoicecloud.model.AdjustItemEntryModel;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 差旅报销单
 *
 */
public class TripReimburseAction extends CommonAction {

    public TripReimburseAction(IFormView cardView) {
        super(cardView);
    }

    @Override
    public BillExpenseInfoFildKeyType getBillType() {
        return BillExpenseInfoFildKeyType.TripReimburse;
    }

    @Override
    public String getEntryKey() {
        // The entry key comes from the TripReimburse bill type, so it follows whatever expense
        // entity key that type defines.
        return getBillType().getExpenseEntityKey();
    }

    @Override
    public List<DynamicObject> getExpenseEntryDetails(IFormView cardView) {
        // Flattens in order: all items of trip row 0 first, then those of trip row 1, and so on.
        IDataModel model = cardView.getModel();
        //费用明细分录
        return model.getDataEntity(true).getDynamicObjectCollection("tripentry")
                .stream()
                .flatMap(tripEntry -> tripEntry.getDynamicObjectCollection("entryentity").stream())
                .collect(Collectors.toList());
    }

    @Override
    public void deleteExpenseItem(IFormView cardView, Set<Long> needDeleteItemEntryIds) {
        // An empty set returns at once, so the current trip row is not touched and the view is not
        // refreshed.
        if (needDeleteItemEntryIds.isEmpty()) {
            return;
        }

        IDataModel model = cardView.getModel();
        DynamicObjectCollection tripEntryDOs = model.getEntryEntity("tripentry");
        int parentCount = tripEntryDOs.size();
        // Maps a trip row index to the item indexes to delete under it. Only trip rows with at
        // least one match get a key.
        Map<Integer, Set<Integer>> needDelRowMap = Maps.newHashMapWithExpectedSize(parentCount);
        for (int parentIndex = 0; parentIndex < parentCount; parentIndex++) {
            DynamicObject tripEntryDO = tripEntryDOs.get(parentIndex);

            DynamicObjectCollection tripItemEntryDOs = tripEntryDO.getDynamicObjectCollection("entryentity");
            int itemCount = tripItemEntryDOs.size();
            for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                DynamicObject dynamicObject = tripItemEntryDOs.get(itemIndex);
                // Matching needs the primary key to equal a Long in the set, for example a key of
                // 1001L matches an id of 1001L.
                boolean needDelete = needDeleteItemEntryIds.contains(dynamicObject.getPkValue());
                if (needDelete) {
                    Set<Integer> curNeedDelItemRows = needDelRowMap.get(parentIndex);
                    if (curNeedDelItemRows == null) {
                        // The set for a trip row is created on its first match and reused for
                        // later matches in the same row.
                        curNeedDelItemRows = Sets.newHashSetWithExpectedSize(itemCount);
                        needDelRowMap.put(parentIndex, curNeedDelItemRows);
                    }
                    curNeedDelItemRows.add(itemIndex);
                }
            }
        }

        // The current trip row is saved here because the loop below moves it to every row.
        int tripEntryIndex = model.getEntryCurrentRowIndex("tripentry");
        for (int parentIndex = 0; parentIndex < parentCount; parentIndex++) {
            // The row is made current before the skip check, so every trip row becomes current
            // once. Deleting "entryentity" rows then acts on this trip row's items.
            model.setEntryCurrentRowIndex("tripentry", parentIndex);

            Set<Integer> curNeedDelItemRows = needDelRowMap.get(parentIndex);
            if (curNeedDelItemRows == null || curNeedDelItemRows.isEmpty()) {
                continue;
            }

            // All indexes for one trip row go in a single call, and they were taken before any
            // deletion. For example, matches at items 0 and 2 pass {0, 2}.
            model.deleteEntryRows("entryentity", curNeedDelItemRows.stream().mapToInt(i -> i).toArray());
        }

        // Restores the user's trip row and redraws its item sub-entry.
        model.setEntryCurrentRowIndex("tripentry", tripEntryIndex);
        cardView.updateView("entryentity", tripEntryIndex);
    }

    @Override
    public void adjustItemEntry(IFormView cardView, Map<Long, AdjustItemEntryModel> adjustModels, boolean needAdjustAmount) {
        IDataModel model = cardView.getModel();
        int tripEntryRowCount = model.getEntryRowCount("tripentry");
        // The method returns early when there are no trip rows or nothing to adjust.
        if (tripEntryRowCount < 1) {
            return;
        }

        if (adjustModels.isEmpty()) {
            return;
        }

        boolean autoMapInvoice = false;
        // "automapinvoice" is read only when the model has that property. Otherwise the value
        // stays false and the non-auto invoice lookup is used.
        if (null != model.getProperty("automapinvoice")) {
            autoMapInvoice = (Boolean) model.getValue("automapinvoice");
        }

        // The special invoice types are loaded once per call, not once per item.
        Set<String> specialInvoiceTypes = InvoiceTypeUtils.loadSpecialInvoiceTypes();

        DynamicObjectCollection tripEntry = model.getEntryEntity("tripentry");
        for (int parentIndex = 0; parentIndex < tripEntry.size(); parentIndex++) {
            DynamicObject trip = tripEntry.get(parentIndex);
            DynamicObjectCollection tripExpenseEntry = trip.getDynamicObjectCollection("entryentity");
            if (tripExpenseEntry == null || tripExpenseEntry.isEmpty()) continue;
            for (int index = 0; index < tripExpenseEntry.size(); index++) {
                DynamicObject expenseEntryDO = tripExpenseEntry.get(index);
                Object pkValue = expenseEntryDO.getPkValue();
                // Only items whose key is in adjustModels are changed. Keys must be Long to match.
                if (!adjustModels.containsKey(pkValue)) {
                    continue;
                }

                AdjustItemEntryModel adjustModel = adjustModels.get(pkValue);
                // When needAdjustAmount is false, only the invoice code and number fields below
                // are written.
                if (needAdjustAmount) {
                    // Old values are captured before any write, so each subtraction below uses the
                    // value the row had on entry. This includes the deductible tax handled near
                    // the end.
                    BigDecimal oldTotalAmount = (BigDecimal) model.getValue("orientryamount", index, parentIndex);
                    BigDecimal oldTaxAmount = (BigDecimal) model.getValue("taxamount", index, parentIndex);
                    BigDecimal oldExcludeTaxAmount = (BigDecimal) model.getValue("notaxamount", index, parentIndex);
                    BigDecimal oldDeductibleTax = (BigDecimal) model.getValue("deductibletax", index, parentIndex);

                    if (StringUtils.isNotEmpty(adjustModel.getItemFrom())) {
                        model.setValue("itemfrom", adjustModel.getItemFrom(), index, parentIndex);
                    }

                    if (adjustModel.getTotalAmount() != null) {
                        // The total is reduced by the adjustment without a floor. For example, 500
                        // minus 200 gives 300, and 100 minus 150 stays at -50.
                        BigDecimal newTotalAmount = oldTotalAmount.subtract(adjustModel.getTotalAmount());
                        model.setValue("orientryamount", newTotalAmount, index, parentIndex);
                    }

                    if (adjustModel.getTaxRate() != null) {
                        // The rate is stored scaled by 100, so an adjustment rate of 0.06 is
                        // written as 6.
                        model.setValue("taxrate", BigDecimal.valueOf(100).multiply(adjustModel.getTaxRate()), index, parentIndex);
                    }

                    if (adjustModel.getTaxAmount() != null) {
                        BigDecimal newTaxAmount = oldTaxAmount.subtract(adjustModel.getTaxAmount());

                        // Tax is floored at zero: 30 minus 45 writes 0 rather than -15.
                        if (newTaxAmount.compareTo(BigDecimal.ZERO) < 0) {
                            model.setValue("taxamount", BigDecimal.ZERO, index, parentIndex);
                        } else {
                            model.setValue("taxamount", newTaxAmount, index, parentIndex);
                        }
                    }

                    if (adjustModel.getExcludeTaxAmount() != null) {
                        BigDecimal newExcludeTaxAmount = oldExcludeTaxAmount.subtract(adjustModel.getExcludeTaxAmount());

                        // The amount excluding tax is floored at zero in the same way.
                        if (newExcludeTaxAmount.compareTo(BigDecimal.ZERO) < 0) {
                            model.setValue("notaxamount", BigDecimal.ZERO, index, parentIndex);
                        } else {
                            model.setValue("notaxamount", newExcludeTaxAmount, index, parentIndex);
                        }
                    }

                    if (adjustModel.getAirportConstructionFee() != null) {
                        // The airport construction fee is overwritten with the adjustment value,
                        // not subtracted.
                        model.setValue("airportconstructionfee", adjustModel.getAirportConstructionFee(), index, parentIndex);
                    }

                    if (adjustModel.getSeatGrade() != null) {
                        ReimburseUtils.setSeatGrades(model, index, parentIndex, adjustModel.getSeatGrade());
                    }

                    boolean offset = false;
                    DynamicObject expenseItem = (DynamicObject) model.getValue("expenseitem", index, parentIndex);
                    if (expenseItem != null && expenseItem.containsProperty("isoffset")) {
                        // Offset is true only when the expense item has an "isoffset" property
                        // that is true and the adjustment also flags offset. In every other case
                        // false is written.
                        offset = expenseItem.getBoolean("isoffset") && adjustModel.isOffset();
                    }
                    model.setValue("offset", offset, index, parentIndex);

                    List<DynamicObject> invoiceEntry;
                    // Picks the lookup for the invoices linked to this item, matching how the bill
                    // maps invoices.
                    if (autoMapInvoice) {
                        //获取回当前条目对应的发票信息
                        invoiceEntry = InvoiceUtils.getAutoInvoiceInfoByItemId(model, (Long) pkValue);
                    } else {
                        //获取回当前条目对应的发票信息
                        invoiceEntry = InvoiceUtils.getNonAutoInvoiceInfoByItemId(model, (Long) pkValue);
                    }

                    // allMatch is true on an empty list, so an item with no linked invoices is
                    // marked "isvactax" true.
                    boolean isSpecialType = invoiceEntry.stream().allMatch(invoice ->
                            specialInvoiceTypes.contains(invoice.getString("invoicetype")));

                    model.setValue("isvactax", isSpecialType, index, parentIndex);

                    // The guard is a present tax amount adjustment, while the value subtracted is
                    // the deductible tax adjustment. The result is floored at zero, so 12 minus 20
                    // writes 0.
                    if (adjustModel.getTaxAmount() != null) {
                        BigDecimal newDeductibleTax = oldDeductibleTax.subtract(adjustModel.getDeductibleTax());
                        if (newDeductibleTax.compareTo(BigDecimal.ZERO) < 0) {
                            model.setValue("deductibletax", BigDecimal.ZERO, index, parentIndex);
                        } else {
                            model.setValue("deductibletax", newDeductibleTax, index, parentIndex);
                        }
                    }
                }

                // Invoice code and number are written for every matched item, whether or not
                // amounts were adjusted. They go through the limiting helpers.
                model.setValue("invoicelink",
                        InvoiceUtils.getLimitedInvoiceCode(adjustModel.getUnionInvoiceCode()), index, parentIndex);
                model.setValue("invoiceno_entry",
                        InvoiceUtils.getLimitedInvoiceNo(adjustModel.getUnionInvoiceNo()), index, parentIndex);
            }
        }
    }

    @Override
    public void autoDeleteInvoiceExpenseItem(IFormView cardView) {
        IDataModel model = cardView.getModel();
        DynamicObjectCollection tripEntryDOs = model.getEntryEntity("tripentry");
        int parentCount = tripEntryDOs.size();
        Map<Integer, Set<Integer>> needDelRowMap = Maps.newHashMapWithExpectedSize(parentCount);
        for (int parentIndex = 0; parentIndex < parentCount; parentIndex++) {
            DynamicObject tripEntryDO = tripEntryDOs.get(parentIndex);
            DynamicObjectCollection tripItemEntryDOs = tripEntryDO.getDynamicObjectCollection("entryentity");

            // Selects the items that came from invoice cloud. "seq" is one-based, so seq 3 becomes
            // index 2. Every trip row gets a key here, even when its set is empty.
            Set<Integer> deleteIndexs = tripItemEntryDOs.stream()
                    .filter(item -> ItemFrom.InvoiceCloud.getValue().equals(item.getString("itemfrom")))
                    .map(item -> (int) item.get("seq") - 1).collect(Collectors.toSet());
            needDelRowMap.put(parentIndex, deleteIndexs);
        }

        // The same two-pass pattern as deleteExpenseItem: each trip row becomes current before its
        // items are deleted, and the original row is restored afterward.
        int tripEntryIndex = model.getEntryCurrentRowIndex("tripentry");
        for (int parentIndex = 0; parentIndex < parentCount; parentIndex++) {
            model.setEntryCurrentRowIndex("tripentry", parentIndex);

            Set<Integer> curNeedDelItemRows = needDelRowMap.get(parentIndex);
            if (curNeedDelItemRows == null || curNeedDelItemRows.isEmpty()) {
                continue;
            }

            model.deleteEntryRows("entryentity", curNeedDelItemRows.stream().mapToInt(i -> i).toArray());
        }

        model.setEntryCurrentRowIndex("tripentry", tripEntryIndex);
        cardView.updateView("entryentity", tripEntryIndex);
    }

    @Override
    public void deleteNonAutoRelationWhenDelExpense(IFormView cardView, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
        // A null or empty map leaves the relation entry unchanged.
        if (MapUtils.isEmpty(deleteExpenseRelationMap)) {
            return;
        }

        IDataModel model = cardView.getModel();
        DynamicObjectCollection invoiceAndExpense = model.getEntryEntity("invoiceandexpense");

        Set<Long> expenseIdSet = deleteExpenseRelationMap.keySet();
        // Collects relation rows whose expense entry id is a key of the map. Each row's one-based
        // "seq" is turned into a row index.
        int[] relationIndexs = invoiceAndExpense.stream()
                .filter(relation -> expenseIdSet.contains(relation.getLong("expenseentryid")))
                .map(relation -> (int)relation.get("seq") - 1).
                mapToInt(Integer::intValue).toArray();

        // The deletion is wrapped in beginInit/endInit, the same bracket the invoice-side deletion
        // uses.
        model.beginInit();
        model.deleteEntryRows("invoiceandexpense", relationIndexs);
        model.endInit();
    }

    @Override
    public void deleteNonAutoRelationWhenDelInvoice(IFormView cardView, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
        if (MapUtils.isEmpty(deleteInvoiceRelationMap)) {
            return;
        }

        IDataModel model = cardView.getModel();
        DynamicObjectCollection invoiceItemEntry = model.getEntryEntity("invoiceitementry");
        DynamicObjectCollection invoiceAndExpense = model.getEntryEntity("invoiceandexpense");
        // The row type is read once so the filter can check whether the "invoiceexpisunbind" field
        // exists before it reads that field.
        DynamicObjectType invoiceExpenseType = invoiceAndExpense.getDynamicObjectType();

        Set<Long> invoiceIdSet = deleteInvoiceRelationMap.keySet();
        // Invoice rows whose head entry id is a key of the map are removed from
        // "invoiceitementry".
        int[] invoiceItemIndex = invoiceItemEntry.stream()
                .filter(invoiceItem -> invoiceIdSet.contains(invoiceItem.getLong("invoiceheadentryid")))
                .map(relation -> (int)relation.get("seq") - 1).mapToInt(Integer::intValue).toArray();
        int[] relationIndexs = invoiceAndExpense.stream()
                .filter(relation -> {
                    if (invoiceIdSet.contains(relation.getLong("invoiceentryid"))) {
                        // When the unbind field exists, relations already marked unbound are kept.
                        // Without it, every matching relation is deleted.
                        if (invoiceExpenseType.getProperty("invoiceexpisunbind") != null) {
                            //只删除未解除绑定关系的记录
                            return !relation.getBoolean("invoiceexpisunbind");
                        } else {
                            return true;
                        }
                    } else {
                        return false;
                    }
                })
                .map(relation -> (int)relation.get("seq") - 1).mapToInt(Integer::intValue).toArray();

        model.beginInit();
        // Both index arrays were computed before either deletion, and each refers only to its own
        // entry. Both deletions share one init bracket.
        model.deleteEntryRows("invoiceitementry", invoiceItemIndex);
        model.deleteEntryRows("invoiceandexpense", relationIndexs);
        model.endInit();
    }

}
