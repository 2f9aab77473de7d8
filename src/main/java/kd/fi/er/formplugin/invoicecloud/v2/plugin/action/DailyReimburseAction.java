/*
 * Keeps a daily reimbursement bill's expense rows, invoice rows, invoice item rows and
 * invoice-expense relation rows consistent on the form held by CommonAction as formView. The base
 * class calls the overrides here when it loads data, changes a field, adds rows, or deletes
 * invoices, expenses or their links. Deletion paths first remove rows from the "invoiceitementry"
 * and "invoiceandexpense" entries. They then rebuild each affected invoice's current expense
 * amount through RelateExpenseOrTripItemAndInvoiceUtil, using row positions looked up by
 * InvoiceUtils2. propertyChanged sends every field change to a chain of handlers, and each handler
 * acts only when the changed field's name matches its own.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin.action;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;
import kd.fi.er.formplugin.invoicecloud.model.AdjustItemEntryModel;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 日常报销单
 */
public class DailyReimburseAction extends CommonAction {

    /**
     * Looks the field up on the current model each time it is applied, so handlers can skip fields
     * this bill's model does not define instead of reading or writing a missing property.
     */
    private Function<String, Boolean> HasProperty =
            (propertyName) -> this.formView.getModel().getProperty(propertyName) != null;

    /**
     * The view is handed to CommonAction, and every method here that does not receive a view reads
     * and writes through the base's formView.
     */
    public DailyReimburseAction(IFormView formView) {
        super(formView);
    }

    @Override
    public BillExpenseInfoFildKeyType getBillType() {
        // Each entry key and relation lookup below is derived from this bill type.
        return BillExpenseInfoFildKeyType.DailyReimburse;
    }

    @Override
    public String getEntryKey() {
        // Names the expense entry used by the row deletions and index lookups here. Some methods
        // still use the literal "expenseentryentity" instead.
        return getBillType().getExpenseEntityKey();
    }

    @Override
    public List<DynamicObject> getExpenseEntryDetails(IFormView view) {
        // Returns the live entry collection of the view's model, not a copy built here.
        return view.getModel().getEntryEntity(getEntryKey());
    }

    @Override
    public void afterBindData(EventObject e) {
        // The base binding runs first, so the multi-reimburse flag is computed from the invoice
        // rows that were just loaded.
        super.afterBindData(e);

        //日常报销单发票集合允许多选框
        updateMultiReimburseControl(formView.getModel());
    }

    /**
     * Fills each expense row's goods name from the invoice item rows. It first builds a map from
     * expense entry id to goods name, then writes one value per expense row, using an empty string
     * when no name is found. For example, items (head 5, item 10, "Taxi") and (head 5, item 10,
     * "Fuel") give 10 -> "Taxi", because the first name seen for an id wins.
     */
    @Override
    public void updateGoodsName(IFormView view) {

        IDataModel model = view.getModel();

        // Bills whose model has no goods-name column are left untouched.
        if (model.getProperty("expensegoodsname") == null) {
            return;
        }

        DynamicObjectCollection invoiceEntryDOs = model.getEntryEntity("invoiceentry");
        DynamicObjectCollection invoiceItemDOs = model.getEntryEntity("invoiceitementry");

        // Ids equal to 0 are dropped, so an item row whose head id is 0 can never match an
        // invoice.
        Set<Long> existInvoiceIds =
                invoiceEntryDOs.stream().map(entry -> (Long) entry.getPkValue())
                        .filter(id -> !Objects.equals(id, 0L)).collect(Collectors.toSet());
        // An item row counts only if its invoice head is still present, its expense id is non-zero
        // and its goods name is not blank. The merge function keeps the first name, so duplicate
        // expense ids do not make toMap throw IllegalStateException.
        Map<Long, String> expenseEntryIdToGoodName = invoiceItemDOs.stream().filter(entry -> existInvoiceIds.contains(entry.getLong("invoiceheadentryid"))
                && !Objects.equals(entry.getLong("itementryid"), 0L) && StringUtils.isNotBlank(entry.getString("goodsname"))).collect(Collectors.toMap(entry -> entry.getLong("itementryid"),
                        entry -> entry.getString("goodsname"), (existing, newValue) -> existing));

        DynamicObjectCollection expenseEntryDOs = model.getEntryEntity("expenseentryentity");
        for (int i = 0; i < expenseEntryDOs.size(); i++) {
            DynamicObject dynamicObject = expenseEntryDOs.get(i);
            Long expenseEntryId;
            // Rows flagged invoicefromparent are keyed by the id stored in their splitline field
            // instead of their own pk. That field must hold a numeric id here, because
            // Long.valueOf throws on blank or non-numeric text.
            if (dynamicObject.getBoolean("invoicefromparent")) {
                expenseEntryId = Long.valueOf(dynamicObject.getString("splitline"));
            } else {
                expenseEntryId = (Long) dynamicObject.getPkValue();
            }
            String goodName = expenseEntryIdToGoodName.get(expenseEntryId);
            // Rows with no match are reset to an empty string, so a stale goods name from an
            // earlier relation is cleared.
            model.setValue("expensegoodsname", StringUtils.defaultIfBlank(goodName, ""), i);
        }
    }

    @Override
    public void deleteExpenseItem(IFormView view, Set<Long> needDeleteItemEntryIds) {

        // An empty id set returns before any model access.
        if (needDeleteItemEntryIds.isEmpty()) {
            return;
        }

        final IDataModel model = view.getModel();
        DynamicObjectCollection entry = model.getEntryEntity(getEntryKey());
        List<Integer> deleteIndexList = new ArrayList<>();
        // Matching positions are collected first and deleted in one call. Deleting row by row
        // would shift the later rows, so the positions collected afterwards would point at the
        // wrong rows.
        for (int entryIndex = 0; entryIndex < entry.size(); entryIndex++) {
            DynamicObject dynamicObject = entry.get(entryIndex);
            if (dynamicObject == null) {
                continue;
            }
            // The raw pk object is passed to contains, so a row matches only when its pk is a Long
            // equal to one of the requested ids.
            if (needDeleteItemEntryIds.contains(dynamicObject.getPkValue())) {
                deleteIndexList.add(entryIndex);
            }
        }

        if (deleteIndexList.isEmpty()) {
            return;
        }

        int[] deleteIndex = deleteIndexList.stream().mapToInt(Integer::intValue).toArray();
        model.deleteEntryRows(getEntryKey(), deleteIndex);

    }

    /**
     * For each expense row whose pk is a key in adjustModels, reduces the row's amounts by the
     * model's amounts and refreshes its derived flags, but only when needAdjustAmount is true. The
     * invoice code and invoice number columns are rewritten for every matched row, whatever the
     * flag says.
     */
    @Override
    public void adjustItemEntry(IFormView view, Map<Long, AdjustItemEntryModel> adjustModels, boolean needAdjustAmount) {

        IDataModel model = view.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(getEntryKey());
        boolean autoMapInvoice = false;
        // When the bill has no automapinvoice field, the flag stays false and the non-auto
        // relation lookup is used below.
        if (model.getProperty("automapinvoice") != null) {
            autoMapInvoice = (boolean) model.getValue("automapinvoice");
        }

        // The special invoice type codes are loaded once, before the loop, and reused for every
        // row.
        Set<String> specialInvoiceTypes = InvoiceTypeUtils.loadSpecialInvoiceTypes();

        for (int index = 0; index < entryEntity.size(); index++) {
            DynamicObject dynamicObject = entryEntity.get(index);
            Object pkValue = dynamicObject.getPkValue();
            if (adjustModels.containsKey(pkValue)) {
                AdjustItemEntryModel adjustModel = adjustModels.get(pkValue);
                if (needAdjustAmount) {
                    // All four amounts are read before this row is written, so each subtraction
                    // starts from the row's values as they were on entry.
                    BigDecimal oldTotalAmount = (BigDecimal) model.getValue("expenseamount", index);
                    BigDecimal oldTaxAmount = (BigDecimal) model.getValue("taxamount", index);
                    BigDecimal oldExcludeTaxAmount = (BigDecimal) model.getValue("orientryamount", index);
                    BigDecimal oldDeductibleTax = (BigDecimal) model.getValue("deductibletax", index);
                    // itemfrom is overwritten only when the model carries a non-empty value, so an
                    // empty value keeps the row's current source.
                    if (StringUtils.isNotEmpty(adjustModel.getItemFrom())) {
                        model.setValue("itemfrom", adjustModel.getItemFrom(), index);
                    }
                    if (adjustModel.getTotalAmount() != null) {
                        // The total is not clamped at zero. For example, 100 - 30 leaves 70, while
                        // 100 - 120 stores -20.
                        BigDecimal newTotalAmount = oldTotalAmount.subtract(adjustModel.getTotalAmount());
                        model.setValue("expenseamount", newTotalAmount, index);
                    }
                    if (adjustModel.getTaxRate() != null) {
                        //税率
                        model.setValue("taxrate", BigDecimal.valueOf(100).multiply(adjustModel.getTaxRate()), index);
                    }
                    if (adjustModel.getTaxAmount() != null) {
                        BigDecimal newTaxAmount = oldTaxAmount.subtract(adjustModel.getTaxAmount());
                        // A negative result is stored as zero. For example, tax 6 minus 9 gives
                        // -3, and 0 is stored.
                        if (newTaxAmount.compareTo(BigDecimal.ZERO) < 0) {
                            model.setValue("taxamount", BigDecimal.ZERO, index);
                        } else {
                            model.setValue("taxamount", newTaxAmount, index);
                        }
                    }
                    if (adjustModel.getExcludeTaxAmount() != null) {
                        // The amount without tax follows the same rule: 100 - 130 stores 0, and
                        // 100 - 40 stores 60.
                        BigDecimal newExcludeTaxAmount = oldExcludeTaxAmount.subtract(adjustModel.getExcludeTaxAmount());
                        if (newExcludeTaxAmount.compareTo(BigDecimal.ZERO) < 0) {
                            model.setValue("orientryamount", BigDecimal.ZERO, index);
                        } else {
                            model.setValue("orientryamount", newExcludeTaxAmount, index);
                        }
                    }
                    if (adjustModel.getAirportConstructionFee() != null) {
                        // The airport construction fee is replaced with the model's value, not
                        // reduced by it.
                        model.setValue("airportconstructionfee", adjustModel.getAirportConstructionFee(), index);
                    }
                    if (adjustModel.getTaxAmount() != null) {
                        // Deductible tax is reduced and clamped the same way: 5 - 8 stores 0.
                        BigDecimal newDeductibleTax = oldDeductibleTax.subtract(adjustModel.getDeductibleTax());
                        if (newDeductibleTax.compareTo(BigDecimal.ZERO) < 0) {
                            model.setValue("deductibletax", BigDecimal.ZERO, index);
                        } else {
                            model.setValue("deductibletax", newDeductibleTax, index);
                        }
                    }
                    // The row is marked as offset only when its expense item has an offset
                    // property that is true and the adjust model also asks for offset. Any other
                    // case stores false.
                    boolean offset = false;
                    DynamicObject expenseItem = (DynamicObject) model.getValue("expenseitem", index);
                    if (expenseItem != null && expenseItem.containsProperty("offset")) {
                        offset = expenseItem.getBoolean("offset") && adjustModel.isOffset();
                    }
                    model.setValue("offset", offset, index);

                    List<DynamicObject> invoiceEntry;
                    // The invoices linked to this expense row are fetched from either the auto or
                    // the non-auto relation data, following the automapinvoice flag.
                    if (autoMapInvoice) {
                        invoiceEntry = InvoiceUtils.getAutoInvoiceInfoByItemId(model, (Long) pkValue);
                    } else {
                        invoiceEntry = InvoiceUtils.getNonAutoInvoiceInfoByItemId(model, (Long) pkValue);
                    }

                    boolean isSpecialType;
                    // A row with no linked invoices is handled on its own, because allMatch on an
                    // empty stream returns true and would wrongly mark the row as special.
                    if (invoiceEntry.isEmpty()) {
                        isSpecialType = false;
                    } else {
                        isSpecialType = invoiceEntry.stream().allMatch(invoice ->
                                specialInvoiceTypes.contains(invoice.getString("invoicetype")));
                    }

                    model.setValue("is_special_invoice", isSpecialType, index);

                }

                //发票代码和发票号码
                model.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(adjustModel.getUnionInvoiceCode()), index);
                // The combined invoice code and invoice number pass through the getLimited helpers
                // before being written. This happens whether or not amounts were adjusted.
                model.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(adjustModel.getUnionInvoiceNo()), index);
            }
        }
    }

    @Override
    public void autoDeleteInvoiceExpenseItem(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(getEntryKey());
        // Deletes every expense row whose itemfrom marks it as coming from the invoice cloud.
        // Positions come from seq - 1, which relies on seq being 1-based and matching the row
        // order (seq 3 means index 2).
        int[] deleteIndex = entryEntity.stream()
                .filter(item -> ItemFrom.InvoiceCloud.getValue().equals(item.getString("itemfrom")))
                .map(item -> ((Integer) item.get("seq")).intValue() - 1)
                .mapToInt(Integer::intValue).toArray();
        // No delete call is made when no row qualifies.
        if (deleteIndex.length > 0) {
            model.deleteEntryRows(getEntryKey(), deleteIndex);
        }
    }

    @Override
    public void deleteNonAutoRelationWhenDelInvoice(IFormView view, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {

        // A null or empty map returns without touching the model.
        if (MapUtils.isEmpty(deleteInvoiceRelationMap)) {
            return;
        }

        IDataModel model = view.getModel();
        DynamicObjectCollection invoiceItemEntry = model.getEntryEntity("invoiceitementry");
        DynamicObjectCollection invoiceAndExpense = model.getEntryEntity("invoiceandexpense");
        DynamicObjectType invoiceExpenseType = invoiceAndExpense.getDynamicObjectType();
        Set<Long> invoiceIdSet = deleteInvoiceRelationMap.keySet();
        // Finds the invoice item rows whose invoice head is among the deleted invoice ids (the
        // map's keys). Each position is taken as seq - 1.
        int[] invoiceItemIndex = invoiceItemEntry.stream().filter(invoiceItem ->
                        invoiceIdSet.contains(invoiceItem.getLong("invoiceheadentryid")))
                .map(relation -> ((Integer) relation.get("seq")).intValue() - 1)
                .mapToInt(Integer::intValue).toArray();

        // Finds the relation rows that point at a deleted invoice. When the entry defines
        // invoiceexpisunbind, rows already marked as unbound are kept. Without that field, every
        // matching row is deleted.
        int[] relationIndexs = invoiceAndExpense.stream().filter(relation -> {
            if (invoiceIdSet.contains(relation.getLong("invoiceentryid"))) {
                if (invoiceExpenseType.getProperty("invoiceexpisunbind") != null) {
                    return !relation.getBoolean("invoiceexpisunbind");
                }
                return true;
            }
            return false;
        }).map(relation -> ((Integer) relation.get("seq")).intValue() - 1)
                .mapToInt(Integer::intValue).toArray();

        // Both deletions run between beginInit and endInit, so the model applies them in
        // initialization mode rather than as user edits.
        model.beginInit();
        model.deleteEntryRows("invoiceitementry", invoiceItemIndex);
        model.deleteEntryRows("invoiceandexpense", relationIndexs);
        model.endInit();
    }

    @Override
    public void deleteNonAutoRelationWhenDelExpense(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {

        // Returns early when there are no deleted expenses. Invoice item rows are not touched on
        // this path.
        if (MapUtils.isEmpty(deleteExpenseRelationMap)) {
            return;
        }

        IDataModel model = view.getModel();
        DynamicObjectCollection invoiceAndExpense = model.getEntryEntity("invoiceandexpense");
        Set<Long> expenseIdSet = deleteExpenseRelationMap.keySet();
        // Finds the relation rows whose expenseentryid is one of the deleted expense ids, using
        // seq - 1 as the position.
        int[] relationIndexs = invoiceAndExpense.stream()
                .filter(relation -> expenseIdSet.contains(relation.getLong("expenseentryid")))
                .map(relation -> ((Integer) relation.get("seq")).intValue() - 1)
                .mapToInt(Integer::intValue).toArray();

        model.beginInit();
        model.deleteEntryRows("invoiceandexpense", relationIndexs);
        model.endInit();
    }

    /**
     * After the base update, goes through each deleted expense's linked invoice heads and
     * recomputes that invoice row's current expense amount from the expense rows still linked to
     * it. An invoice with no remaining relation, or a relation of any other kind, is recomputed
     * with an empty expense index array.
     */
    @Override
    public void updateInvoiceDetails_nonauto(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {

        super.updateInvoiceDetails_nonauto(view, deleteExpenseRelationMap);
        IDataModel model = view.getModel();
        Iterator<Map.Entry<Long, InvoiceRelation>> iterator = deleteExpenseRelationMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, InvoiceRelation> next = iterator.next();
            Long expenseItemId = next.getKey();
            InvoiceRelation relation = next.getValue();
            ItemInvoiceRelationEnum relationEnum = relation.getRelationEnum();
            Set<Long> invoiceHeadIdSet = relation.getOtherViewIds();

            for (Long invoiceHeadId : invoiceHeadIdSet) {

                // 根据发票id获取index
                int[] invoiceIndexes = InvoiceUtils2.getIndexes(model, "invoiceentry", Collections.singleton(invoiceHeadId));
                // Invoice heads that no longer have a row in the invoice entry are skipped.
                if (invoiceIndexes.length == 0) {
                    continue;
                }

                // 根据发票id取到所有与其关联的费用id
                InvoiceRelation invoiceRelation = InvoiceUtils2.getInvoiceRelation(view, RelationMainView.VIEW_INVOICE, invoiceHeadId);
                if (invoiceRelation == null || invoiceRelation.getRelationEnum() == null) {
                    RelateExpenseOrTripItemAndInvoiceUtil.updateInvoiceInfoCurrentExpenseAmount(model, new int[0], invoiceIndexes[0]);
                } else if (invoiceRelation.getRelationEnum() == ItemInvoiceRelationEnum.IsOneForOne
                        || invoiceRelation.getRelationEnum() == ItemInvoiceRelationEnum.IsNForOne) {
                    // For one-for-one and N-for-one relations, the linked expense ids are turned
                    // into row positions in the expense entry.
                    Set<Long> expenseIndexSet = invoiceRelation.getOtherViewIds();
                    int[] expenseIndexes = InvoiceUtils2.getIndexes(model, "expenseentryentity", expenseIndexSet);
                    // If none of the linked expense rows can be found, the invoice row is left
                    // unchanged.
                    if (invoiceIndexes.length == 0 || expenseIndexes.length == 0) {
                        continue;
                    }
                    RelateExpenseOrTripItemAndInvoiceUtil.updateInvoiceInfoCurrentExpenseAmount(model, expenseIndexes, invoiceIndexes[0]);
                } else {
                    RelateExpenseOrTripItemAndInvoiceUtil.updateInvoiceInfoCurrentExpenseAmount(model, new int[0], invoiceIndexes[0]);
                }
            }
        }

        // Clears the cached positions for both entries that the getIndexes calls above used, so
        // later lookups compute fresh positions.
        InvoiceUtils2.clearIndexesCache("invoiceentry");
        InvoiceUtils2.clearIndexesCache("expenseentryentity");
    }

    @Override
    public void deleteNonAutoInvoiceItemAndAdjustExpense(IFormView view, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
        // The base deletion runs first. After it, the multi-reimburse flag is recomputed from the
        // invoice rows that remain.
        super.deleteNonAutoInvoiceItemAndAdjustExpense(view, deleteInvoiceRelationMap);

        IDataModel dataModel = view.getModel();

        //日常报销单发票集合允许多选框
        updateMultiReimburseControl(dataModel);


        // Only invoices whose old relation was IsOneForN are handled. For each, the first linked
        // expense is re-checked. If that expense is now linked one-for-one, the current expense
        // amount of its single remaining invoice is recomputed from that expense row.
        Iterator<Map.Entry<Long, InvoiceRelation>> iterator = deleteInvoiceRelationMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, InvoiceRelation> next = iterator.next();
            Long invoiceHeadId = next.getKey();
            InvoiceRelation invoiceRelation = next.getValue();
            ItemInvoiceRelationEnum oldRelationEnum = invoiceRelation.getRelationEnum();
            if (ItemInvoiceRelationEnum.IsOneForN == oldRelationEnum) {
                Set<Long> expenseIdSet = invoiceRelation.getOtherViewIds();
                // Only the first id in the linked set is used to re-read the relation.
                Long expenseId = expenseIdSet.stream().findFirst().get();
                InvoiceRelation newInvoiceRelation = InvoiceUtils2.getInvoiceRelation(view, RelationMainView.VIEW_EXPENSE, expenseId);
                // When the expense has no relation left, there is nothing to recompute.
                if (newInvoiceRelation == null) {
                    continue;
                }
                ItemInvoiceRelationEnum newRelationEnum = newInvoiceRelation.getRelationEnum();
                if (ItemInvoiceRelationEnum.IsOneForOne == newRelationEnum) {
                    int[] expenseIndexes = InvoiceUtils2.getIndexes(view.getModel(), getEntryKey(), expenseIdSet);
                    int[] invoiceIndexes = InvoiceUtils2.getIndexes(view.getModel(), "invoiceentry", newInvoiceRelation.getOtherViewIds());
                    // A position that cannot be found stays at -1, and that value is passed to the
                    // utility as it is.
                    int expenseIndex = -1;
                    int invoiceIndex = -1;
                    if (expenseIndexes.length != 0) {
                        expenseIndex = expenseIndexes[0];
                    }
                    if (invoiceIndexes.length != 0) {
                        invoiceIndex = invoiceIndexes[0];
                    }
                    RelateExpenseOrTripItemAndInvoiceUtil.updateInvoiceInfoCurrentExpenseAmount(view.getModel(), new int[]{expenseIndex}, invoiceIndex);
                }
            }
        }
    }

    /**
     * 日常报销单发票集合允许多选框
     */
    private void updateMultiReimburseControl(IDataModel dataModel) {
        // Sets the header flag to true if any invoice row has ismutilreimburse set, and to false
        // otherwise. The field is checked on the form's model, while the value is written to the
        // model passed in.
        if (HasProperty.apply("multireimbursecontrol")) {
            //发票信息有已支持多次报销的发票，则控制为true
            Optional<DynamicObject> optional = dataModel.getEntryEntity("invoiceentry").stream().filter(v -> v.getBoolean("ismutilreimburse")).findAny();
            dataModel.setValue("multireimbursecontrol", optional.isPresent());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first ChangeData is used, so the row index comes from the first changed row.
        // Each handler below checks the field name itself. A change to "totalamount" therefore
        // runs totalAmountChanged and then invoiceTotalAmountChanged, in that order.
        super.propertyChanged(e);

        //变更属性
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();

        //变更数据包
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        //数据所在行数
        int rowIndex = changeData.getRowIndex();

        //收款方名称修改联动收款方
        buyerNameChanged(e, name, rowIndex);

        //付款方名称修改联动付款方
        sellerNameChanged(e, name, rowIndex);

        //费用明细-当前报销金额变化联动
        currentReimburseAmountChanged(e, name, rowIndex);

        //发票总金额变化，联动原始余额和当前报销金额
        totalAmountChanged(e, name, rowIndex);

        //费用明细-原始报销金额变化，更新发票上的当前报销金额
        oriApproveAmountChanged(e, name, rowIndex);

        //付款单位
        sellerChanged(e, name, rowIndex);

        //收款单位
        buyerChanged(e, name, rowIndex);

        //是否多次报销
        multiReimburseChanged(e, name, rowIndex);

        //税额->不含税金额
        invoiceTaxChanged(e, name, rowIndex);

        //税率->税额
        invoiceTaxRateChanged(e, name, rowIndex);

        //合计->税额、不含税金额
        invoiceTotalAmountChanged(e, name, rowIndex);

        //是否抵扣勾选->抵扣金额
        invoiceOffsetChanged(e, name, rowIndex);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only rows added to the invoice entry are initialized. Additions to other entries are
        // ignored here.
        String entryName = e.getEntryProp().getName();
        IDataModel model = formView.getModel();
        if (entryName.equals("invoiceentry")) {
            //发票分录填充币别和收款企业
            initInvoiceEntryRow(e, model);
            initInvoiceItemEntryRow(e, model);
        }
    }

    /**
     * 初始化发票分录,并为id不存在的手工添加的发票赋值
     */
    private void initInvoiceEntryRow(AfterAddRowEventArgs e, IDataModel model) {
        BillExpenseInfoFildKeyType type = this.getBillType();
        if (type == null) {
            return;
        }
        String costCompanyKey = type.getCostCompanyKey();
        if (model.getProperty(costCompanyKey) == null) {
            return;
        }
        Object costCompany = model.getValue(costCompanyKey);
        DynamicObject currency = (DynamicObject) model.getValue("currency");

        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        if (rowDataEntities != null && rowDataEntities.length > 0) {
            // One new id is generated for each added row, for the form's entity, before the loop.
            // ids[i] is then used only for manual rows that lack an id, so ids for other rows go
            // unused.
            long[] ids = ORM.create().genLongIds(formView.getEntityId(),
                    rowDataEntities.length);
            for (int i = 0; i < rowDataEntities.length; i++) {
                DynamicObject entry = rowDataEntities[i].getDataEntity();
                // Rows whose source is not ManualAdd keep their id, currency and buyer
                // organization unchanged.
                boolean isManualAdd = InvoiceFrom.ManualAdd.equalsFrom(entry.getString("invoicefrom"));
                //只给手工添加的发票赋值
                if (isManualAdd) {
                    Long id = (Long) entry.get("id");
                    //id不存在的进行初始化
                    if (id == null || id == 0) {
                        entry.set("id", ids[i]);
                    }
                    //发票币别
                    int rowIndex = rowDataEntities[i].getRowIndex();
                    Object entryCurrency = model.getValue("invoicecurrency", rowIndex);
                    // The header currency fills the row only when the row has no currency and the
                    // header has one. A value already present on the row is never overwritten.
                    if (entryCurrency == null && currency != null) {
                        model.setValue("invoicecurrency", ErCommonUtils.getPk(currency), rowIndex);
                    }
                    //收款企业
                    Object entryBuyerOrg = model.getValue("buyerorg", rowIndex);
                    // The buyer organization defaults to the cost company only when the row has
                    // none.
                    if (entryBuyerOrg == null && costCompany != null) {
                        model.setValue("buyerorg", ErCommonUtils.getPk(costCompany), rowIndex);
                    }
                }
            }
        }
    }

    private void initInvoiceItemEntryRow(AfterAddRowEventArgs e, IDataModel model) {
    }

    /**
     * 发票明细->收款方名称修改联动收款方
     */
    private void buyerNameChanged(PropertyChangedArgs e, String name, int rowIndex) {
        // Looks up a bos_org record whose name equals the new text exactly. The result, which may
        // be null, is set on the row's buyer organization in initialization mode.
        if ("buyerorgname".equals(name)) {
            IDataModel model = formView.getModel();
            String value = (String) e.getChangeSet()[0].getNewValue();

            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{new QFilter("name", "=", value)});

            model.beginInit();
            setValueIfExist(model, "buyerorg", org, rowIndex);
            model.endInit();
        }
    }

    /**
     * 发票明细->付款方名称修改联动付款方
     */
    private void sellerNameChanged(PropertyChangedArgs e, String name, int rowIndex) {
        // Looks up a bd_supplier record whose name equals the new text exactly, and sets the
        // result on the row's sellerorg in initialization mode.
        if ("makeoutcompname".equals(name)) {
            IDataModel model = formView.getModel();
            String value = (String) e.getChangeSet()[0].getNewValue();

            DynamicObject org = QueryServiceHelper.queryOne("bd_supplier", "id", new QFilter[]{new QFilter("name", "=", value)});

            model.beginInit();
            setValueIfExist(model, "sellerorg", org, rowIndex);
            model.endInit();
        }
    }

    /**
     * 费用明细-当前报销金额变化联动
     * 是否允许超额报销
     */
    private void currentReimburseAmountChanged(PropertyChangedArgs e, String name, int rowIndex) {
        // When the row does not allow excess reimbursement, the entered current reimbursement
        // amount is capped at the original balance. For example, a balance of 500 and an entry of
        // 650 resets the amount to 500.
        if ("poolreimburseamount".equals(name)) {
            IDataModel model = formView.getModel();

            boolean allowOver = (boolean) model.getValue("isexcessreim", rowIndex);
            if (!allowOver) {
                //没有启用超额报销金额,则校验当前报销金额是否超额
                BigDecimal reimburseAmount = (BigDecimal) e.getChangeSet()[0].getNewValue();
                BigDecimal oriBalanceAmount = (BigDecimal) model.getValue("oribalanceamount", rowIndex);

                if (reimburseAmount.compareTo(oriBalanceAmount) > 0) {
                    // The cap is written in initialization mode, so the reset is applied as a
                    // model update rather than a user edit.
                    model.beginInit();
                    model.setValue("poolreimburseamount", oriBalanceAmount, rowIndex);
                    model.endInit();
                }
            }
        }
    }

    /**
     * 发票总金额变化
     */
    private void totalAmountChanged(PropertyChangedArgs e, String name, int rowIndex) {
        // Syncs the original balance and the current reimbursement amount to a new invoice total.
        // Manually added invoices always sync. Invoice-cloud invoices sync only when the invoice
        // type is key_30 or key_21, and other sources are ignored. The current amount follows the
        // total only for invoices that are not reimbursed more than once. For example, setting the
        // total to 200 on a single-use manual invoice sets both fields to 200.
        if ("totalamount".equals(name)) {
            IDataModel model = formView.getModel();
            BigDecimal value = (BigDecimal) e.getChangeSet()[0].getNewValue();
            String invoiceFrom = (String) model.getValue("invoicefrom", rowIndex);

            if (InvoiceFrom.ManualAdd.equalsFrom(invoiceFrom)) {
                if (HasProperty.apply("oribalanceamount")) {
                    //发票总金额改变时,更新原始余额
                    model.setValue("oribalanceamount", value, rowIndex);
                }
                if (HasProperty.apply("poolreimburseamount")) {
                    //发票总金额改变时，自动更新当前报销金额
                    boolean isMultiReimburse = (boolean) model.getValue("ismutilreimburse", rowIndex);
                    if (!isMultiReimburse) {//单次报销时，变更当前可报销金额
                        model.setValue("poolreimburseamount", value, rowIndex);
                    }
                }

            } else if (InvoiceFrom.InvoiceCloud.equalsFrom(invoiceFrom)) {
                String invoiceTypeStr = (String) model.getValue("invoicetype", rowIndex);
                if (InvoiceTypeEnum.key_30.getValue().equals(invoiceTypeStr)
                        || InvoiceTypeEnum.key_21.getValue().equals(invoiceTypeStr)) {
                    if (HasProperty.apply("oribalanceamount")) {
                        model.setValue("oribalanceamount", value, rowIndex);
                    }
                    if (HasProperty.apply("poolreimburseamount")) {
                        //发票总金额改变时，自动更新当前报销金额
                        boolean isMultiReimburse = (boolean) model.getValue("ismutilreimburse", rowIndex);
                        if (!isMultiReimburse) {//单次报销时，变更当前可报销金额
                            model.setValue("poolreimburseamount", value, rowIndex);
                        }
                    }
                }
            }

        }
    }

    /**
     * 原始报销金额或原始审批金额
     */
    private void oriApproveAmountChanged(PropertyChangedArgs e, String name, int rowIndex) {
        // Runs only when the bill defines billingpoolid. The edited expense row's relation is read
        // from the expense side. For one-for-one and N-for-one links, its first invoice is taken,
        // and that invoice's current expense amount is recomputed across every expense linked to
        // it.
        if ("expeapproveamount".equals(name) && HasProperty.apply("billingpoolid")) {
            IDataModel model = formView.getModel();
            ChangeData changeData = e.getChangeSet()[0];
            Long expEntryId = (Long) changeData.getDataEntity().getPkValue();

            InvoiceRelation expenseViewRelation = InvoiceUtils2.getInvoiceRelation(formView, RelationMainView.VIEW_EXPENSE, expEntryId);
            if (expenseViewRelation == null) {
                return;
            }

            if (expenseViewRelation.getRelationEnum() == ItemInvoiceRelationEnum.IsOneForOne ||
                    expenseViewRelation.getRelationEnum() == ItemInvoiceRelationEnum.IsNForOne) {

                Set<Long> invoiceHeadIds = expenseViewRelation.getOtherViewIds();
                // Only the first invoice id of the expense's relation is used for the invoice-side
                // lookup.
                Long invoiceHeadId = invoiceHeadIds.iterator().next();

                int[] invoiceIndexes = InvoiceUtils2.getIndexes(model, "invoiceentry", invoiceHeadIds);
                int invoiceIndex = invoiceIndexes[0];

                InvoiceRelation invoiceViewRelation = InvoiceUtils2.getInvoiceRelation(formView, RelationMainView.VIEW_INVOICE, invoiceHeadId);
                Set<Long> expenseIds = invoiceViewRelation.getOtherViewIds();

                // The expense ids come from the invoice's side of the relation, so sibling
                // expenses sharing the invoice are included in the recomputation.
                int[] expenseIndexes = InvoiceUtils2.getIndexes(model, getEntryKey(), expenseIds);

                RelateExpenseOrTripItemAndInvoiceUtil.updateInvoiceInfoCurrentExpenseAmount(model, expenseIndexes, invoiceIndex);
            }
        }
    }

    /**
     * 付款单位
     */
    private void sellerChanged(PropertyChangedArgs e, String name, int rowIndex) {
        // Hands the sellerorg and makeoutcompname pair to the base valueChanged with this event
        // and row.
        valueChanged(e, name, rowIndex, "sellerorg", "makeoutcompname");
    }

    /**
     * 收款单位
     */
    private void buyerChanged(PropertyChangedArgs e, String name, int rowIndex) {
        // Hands the buyerorg and buyerorgname pair to the base valueChanged with this event and
        // row.
        valueChanged(e, name, rowIndex, "buyerorg", "buyerorgname");
    }

    /**
     * 是否允许多次报销
     */
    private void multiReimburseChanged(PropertyChangedArgs e, String name, int rowIndex) {
        // When multi-reimbursement is switched off for an invoice whose serial number is marked
        // "1" in the page cache, the change is undone in initialization mode, the view is
        // refreshed and a tip is shown. After that, the header flag and the invoice's current
        // expense amount are brought up to date.
        if ("ismutilreimburse".equals(name)) {
            IDataModel model = formView.getModel();
            //判断，是否费用明细中的已经存在该发票序号
            ChangeData[] changeSet = e.getChangeSet();
            boolean turnOff = !((boolean) changeSet[0].getNewValue());
            if (turnOff) {
                final String serialNo = (String) model.getValue("serialno", rowIndex);
                // A blank serial number, or any cache value other than "1", lets the switch-off
                // stand.
                if (StringUtils.isNotBlank(serialNo) && "1".equals(formView.getPageCache().get(serialNo))) {
                    model.beginInit();
                    model.setValue("ismutilreimburse", true, rowIndex);
                    model.endInit();
                    formView.updateView("ismutilreimburse", rowIndex);

                    formView.showTipNotification(ResManager.loadKDString("报销中的发票的多次报销属性不允许修改。", "InvoiceCommonBillPlugin_1",
                            "fi-er-formplugin", new Object[0]));
                }
            }

            //日常报销单发票集合允许多选框
            if (HasProperty.apply("multireimbursecontrol")) {
                boolean value = (boolean) model.getValue("multireimbursecontrol");
                boolean newValue;
                // Switching on always sets the header flag to true. Switching off rescans every
                // invoice row, so a reverted row, or another row that is still multi-use, keeps
                // the flag true.
                if (!turnOff) {
                    newValue = true;
                } else {
                    Optional<DynamicObject> optional = model.getEntryEntity("invoiceentry").stream().filter(v -> v.getBoolean("ismutilreimburse")).findAny();
                    if (optional.isPresent()) {
                        newValue = true;
                    } else {
                        newValue = false;
                    }
                }
                // The header is written only when the computed value differs from the stored one.
                if (newValue != value) {
                    model.setValue("multireimbursecontrol", newValue);
                }
            }
            // The invoice's current expense amount is recomputed by id after the flag change,
            // including when the change was reverted.
            Long invoiceEntryId = changeSet[0].getDataEntity().getLong("id");
            RelateExpenseOrTripItemAndInvoiceUtil.updateInvoiceInfoCurrentExpenseAmountByInvoiceId(formView, Collections.singletonList(invoiceEntryId).stream().collect(Collectors.toSet()));
        }
    }

    /**
     * 发票明细页签的税金更新时，重新计算不含税金，抵扣金额
     */
    private void invoiceTaxChanged(PropertyChangedArgs e, String name, int rowIndex) {
        // Skipped for invoice-cloud rows. For other rows, a new tax amount gives amount without
        // tax = total - tax; for example, 106 - 6 gives 100. The offset amount becomes the tax
        // when offset_invoice is checked and zero otherwise, and inoutamount is reset to zero.
        if (name.equals("taxamount_invoice")) {
            IDataModel model = formView.getModel();
            boolean isInvoiceCloud =  InvoiceFrom.InvoiceCloud.equalsFrom((String)model.getValue("invoicefrom", rowIndex));
            if (isInvoiceCloud) {
                return;
            }
            ChangeData[] changeSet = e.getChangeSet();
            BigDecimal totalAmount = (BigDecimal) model.getValue("totalamount", rowIndex);
            BigDecimal taxAmount = (BigDecimal) changeSet[0].getNewValue();

            BigDecimal noTaxAmount = totalAmount.subtract(taxAmount);
            model.setValue("invoicenotaxamount", noTaxAmount, rowIndex);
            boolean offset = (boolean)model.getValue("offset_invoice", rowIndex);
            if (offset) {
                model.setValue("offsetamount", taxAmount, rowIndex);
            } else {
                model.setValue("offsetamount", BigDecimal.ZERO, rowIndex);
            }
            model.setValue("inoutamount", BigDecimal.ZERO, rowIndex);
        }
    }

    /**
     * 发票明细页签的合计更新时，重新计算不含税金，税金
     */
    private void invoiceTotalAmountChanged(PropertyChangedArgs e, String name, int rowIndex) {
        // Skipped for invoice-cloud rows. For other rows, the tax is taken out of the new total as
        // total * rate / (1 + rate), rounded to 4 places with HALF_EVEN, and the rest is written
        // as the amount without tax. For example, a total of 106 at rate "6" gives 6.0000 tax and
        // 100.0000 without tax.
        if (name.equals("totalamount")) {
            IDataModel model = formView.getModel();
            boolean isInvoiceCloud =  InvoiceFrom.InvoiceCloud.equalsFrom((String)model.getValue("invoicefrom", rowIndex));
            if (isInvoiceCloud) {
                return;
            }
            ChangeData changeData = e.getChangeSet()[0];
            BigDecimal totalAmount = (BigDecimal) changeData.getNewValue();
            String taxRateStr = (String) model.getValue("alltaxrate", rowIndex);
            BigDecimal taxRate;
            try {
                // The rate is stored as percentage text. A null or non-numeric value makes the
                // BigDecimal constructor throw, and the handler then returns without changing the
                // row.
                taxRate = new BigDecimal(taxRateStr).divide(new BigDecimal(100));
            } catch (Exception exception) {
                return;
            }
            BigDecimal taxAmount = totalAmount.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 4, RoundingMode.HALF_EVEN);
            BigDecimal noTaxAmount = totalAmount.subtract(taxAmount);
            model.setValue("taxamount_invoice", taxAmount, rowIndex);
            model.setValue("invoicenotaxamount", noTaxAmount, rowIndex);

        }
    }

    /**
     * 发票明细页签的税率更新时，重新计算税额
     */
    private void invoiceTaxRateChanged(PropertyChangedArgs e, String name, int rowIndex) {
        // Skipped for invoice-cloud rows. A new percentage rate recomputes only the tax from the
        // row's current total, using the same tax-inclusive formula and rounding; the amount
        // without tax is not touched here. For example, a total of 212 at "6" gives 12.0000.
        if (name.equals("alltaxrate")) {
            IDataModel model = formView.getModel();
            boolean isInvoiceCloud =  InvoiceFrom.InvoiceCloud.equalsFrom((String)model.getValue("invoicefrom", rowIndex));
            if (isInvoiceCloud) {
                return;
            }
            ChangeData changeData = e.getChangeSet()[0];
            String newValue = (String) changeData.getNewValue();
            BigDecimal totalAmount = (BigDecimal) model.getValue("totalamount", rowIndex);
            BigDecimal taxRate;
            try {
                taxRate = new BigDecimal(newValue).divide(new BigDecimal(100));
            } catch (Exception exception) {
                return;
            }
            // Negative rates return without writing anything. A rate of zero is accepted and gives
            // zero tax.
            if (BigDecimal.ZERO.compareTo(taxRate) > 0) {
                return;
            }
            BigDecimal taxAmount = totalAmount.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 4, RoundingMode.HALF_EVEN);
            model.setValue("taxamount_invoice", taxAmount, rowIndex);
        }
    }

    /**
     * 发票明细页签的是否抵扣更新时，重新计算抵扣金额
     */
    private void invoiceOffsetChanged(PropertyChangedArgs e, String name, int rowIndex) {
        // Skipped for invoice-cloud rows. Checking offset copies the row's current tax into
        // offsetamount, while unchecking writes zero; either way inoutamount is reset to zero.
        if (name.equals("offset_invoice")) {
            IDataModel model = formView.getModel();
            boolean isInvoiceCloud =  InvoiceFrom.InvoiceCloud.equalsFrom((String)model.getValue("invoicefrom", rowIndex));
            if (isInvoiceCloud) {
                return;
            }
            ChangeData[] changeSet = e.getChangeSet();
            boolean offset = (boolean) changeSet[0].getNewValue();

            BigDecimal offsetAmount = BigDecimal.ZERO;
            if (offset) {
                offsetAmount = (BigDecimal) model.getValue("taxamount_invoice", rowIndex);
            }

            model.setValue("offsetamount", offsetAmount, rowIndex);
            model.setValue("inoutamount", BigDecimal.ZERO, rowIndex);
        }
    }

}
