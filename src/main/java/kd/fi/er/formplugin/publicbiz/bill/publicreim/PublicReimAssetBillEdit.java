/*
 * Drives the desktop card form of a public reimbursement bill that carries asset rows, including
 * importing asset data from invoice item rows. When an existing bill of asset type opens, its
 * caption is changed. Clicking importasset checks that invoices exist and that exactly one asset
 * row is selected and not yet linked, then opens the modal picker er_publicbillimportasset. When
 * the picker closes, the chosen invoice item ids fill the empty fields of that asset row, and link
 * rows are written to the assetandinvoiceitem entry. That entry is the shared state between asset
 * rows and invoice item rows: isImportEntry reads it to block repeat imports, and beforeDeleteRow
 * prunes it when either side loses rows.
 */
package kd.fi.er.formplugin.publicbiz.bill.publicreim;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang.StringUtils;

/**
 *
 * 对公报账单（卡片类）
 *
 *
 */
public class PublicReimAssetBillEdit extends AbsPublicReimAssetBillEdit {

    protected static Log logger = LogFactory.getLog(PublicReimAssetBillEdit.class);

    /**
     * 打开已有单据时，若报销类型为资产，则将标题设置为资产报账单
     * @param e
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // A new bill has no stored record to read its reimbursement type from, so the caption is
        // left as it is.
        OperationStatus status = e.getFormShowParameter().getStatus();
        if (status.equals(OperationStatus.ADDNEW)) {
            return;
        }
        Object pkId = ((BillShowParameter) e.getSource()).getPkId();
        if(pkId == null){
            return;
        }
        try {
            String formId = e.getFormShowParameter().getFormId();
            // Only reimbursetype is read, from the stored bill with this primary key. Any
            // exception from the query or the read is caught below and logged, and the default
            // caption stays.
            DynamicObject upLookBill = QueryServiceHelper.queryOne(formId, "reimbursetype", new QFilter[]{new QFilter("id", "=", pkId)});
            String reimburseType = upLookBill.getString("reimbursetype");
            // The comparison ignores case, so "Asset" also matches. A null type leaves the caption
            // unchanged.
            if (!StringUtils.equalsIgnoreCase(reimburseType, "asset")) {
                return;
            }
            BillShowParameter billShowParameter = (BillShowParameter)e.getFormShowParameter();
            billShowParameter.setCaption(ResManager.loadKDString("资产报账单","PublicReimAssetBillEdit_1", "fi-er-formplugin", new Object[0]));
        } catch (Exception exception) {
            logger.error("没有找到相应的对公报销单，其pk为：" + pkId);
        }
    }

    /**
     * 新增按钮监听
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // itemClick below reacts only to the item key importasset; every other key falls through
        // to the parent handler.
        this.addItemClickListeners("advcontoolbarap31");
    }

    /**
     * <pre>
     * 按钮点击事件
     * </pre>
     *
     * @param evt 事件参数
     *
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (itemKey.equals("importasset")) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");// 发票信息分录
            // The picker selects from this bill's invoice items, so there is nothing to import
            // until invoices have been added.
            if (CollectionUtils.isEmpty(invoiceEntry)) {
                this.getView()
                        .showMessage(ResManager.loadKDString("请先导入发票。", "PublicReimAssetBillEdit_4", "fi-er-formplugin",
                                new Object[0]));
                return;
            }
            int[] selectRows = this.getAssetSelectedRows();
            if (selectRows == null || selectRows.length < 1) {
                this.getView().showMessage(
                        ResManager.loadKDString("请先选择一行资产信息分录后，再导入资产信息。", "PublicReimAssetBillEdit_2", "fi-er-formplugin",
                                new Object[0]));
            } else if (selectRows.length == 1) {
                int rowIndex = selectRows[0];
                // A row that already has link rows in assetandinvoiceitem is rejected here, so one
                // asset row is never filled from two imports.
                boolean isImport = this.isImportEntry(rowIndex);
                if (isImport) {
                    this.getView()
                            .showMessage(ResManager.loadKDString("不支持重复导入，请新增资产信息分录行后再导入。",
                                    "PublicReimAssetBillEdit_5", "fi-er-formplugin", new Object[0]));
                    return;
                }
                FormShowParameter formShowParameter = new FormShowParameter();
                // 传参数
                Map<String, Object> customParams = new HashMap<>();
                formShowParameter.setCustomParams(customParams);
                formShowParameter.setFormId("er_publicbillimportasset");
                formShowParameter
                        .setCloseCallBack(new CloseCallBack(this, "IMPORT_ASSET_CLOSE_CALL_BACK"));
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(formShowParameter);
            } else {
                this.getView().showMessage(
                        ResManager.loadKDString("不支持选择多行导入资产信息，请选择一行分录后，再导入资产信息。", "PublicReimAssetBillEdit_3",
                                "fi-er-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 获取选中的资产信息分录行号
     * @return 选中的分录行
     */
    private int[] getAssetSelectedRows(){
        EntryGrid entryGrid = this.getView().getControl("assetentry");
        return entryGrid.getSelectRows();
    }

    /**
     * 回调处理
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("IMPORT_ASSET_CLOSE_CALL_BACK".equals(actionId)) {
            // 资产: 是否为特殊行业发票 （资产上是否全部都是特殊行业发票) 分录可用数量(1) 分录含税金额 无税金额 税率 名称 型号 规格 单位，
            @SuppressWarnings("unchecked")
            Collection<Long> collection = (Collection<Long>)closedCallBackEvent.getReturnData();
            if (CollectionUtils.isEmpty(collection)) {
                return;
            }

            // The grid selection is read again at close time, and its first row is taken as the
            // target. This relies on the selection made at click time still holding.
            int[] selectedRows = this.getAssetSelectedRows();
            if (selectedRows == null || selectedRows.length < 1) {
                // already validated.
                return;
            }
            int rowIndex = selectedRows[0];

            // checked invoice item. the first checked invoice item supplies name, model and unit.
            Iterator<Long> iterator = collection.iterator();
            // Whichever id the returned collection yields first decides the source of name, model
            // and unit. If that id is not among the invoice item rows, firstInvoiceItem is null
            // and those three fields are skipped.
            Long firstRowId = iterator.next();

            // set asset information.
            IDataModel model = this.getModel();
            DynamicObject dataEntity = model.getDataEntity(true);
            DynamicObjectCollection invoiceItemEntry = dataEntity.getDynamicObjectCollection("invoiceitementry");
            // Only invoice item rows whose id was returned are kept, keyed by id. Collectors.toMap
            // throws IllegalStateException if two such rows share an id.
            Map<Long, DynamicObject> invoiceItemMap = invoiceItemEntry.stream()
                    .filter(e -> collection.contains(e.getLong("id")))
                    .collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
            DynamicObject firstInvoiceItem = invoiceItemMap.get(firstRowId);

            // Only these fields are written, so values the user already entered stay. Quantity and
            // the special-invoice flag are always included.
            Set<String> nullFields = this.getNullFields(rowIndex);
            Map<String, Object> result = Maps.newHashMapWithExpectedSize(importAssetFields.size());

            BigDecimal taxAmountTotal = BigDecimal.ZERO;
            BigDecimal excludedAmount = BigDecimal.ZERO;
            // The tax rate is filled only when every chosen item has the same rate. Rates 0.13 and
            // 0.13 give one entry. Rates 0.13 and 0.06 give two, and the field stays blank.
            // HashSet uses BigDecimal.equals, so 0.13 and 0.130 count as two rates.
            Set<BigDecimal> taxRates = Sets.newHashSetWithExpectedSize(2);
            // set data.
            for (DynamicObject item : invoiceItemMap.values()) {
                // Amounts are summed over all chosen items. Items with tax 13 and 6.5 and excluded
                // amounts 100 and 50 give a tax total of 19.5 and an excluded total of 150.
                taxAmountTotal = taxAmountTotal.add(item.getBigDecimal("invoiceitemtaxamout"));
                excludedAmount = excludedAmount.add(item.getBigDecimal("excludeamount"));
                taxRates.add(item.getBigDecimal("invoiceitemtaxrate"));
            }

            for (String field : nullFields) {
                // set name
                if (field.equalsIgnoreCase("asset_name") && firstInvoiceItem != null) {
                    result.put("asset_name", firstInvoiceItem.get("goodsname"));
                }

                // set specmodel
                if (field.equalsIgnoreCase("asset_model") && firstInvoiceItem != null) {
                    result.put("asset_model", firstInvoiceItem.get("specmodel"));
                }

                // set unit info.
                if (field.equalsIgnoreCase("asset_unit") && firstInvoiceItem != null) {
                    // The invoice item holds the unit as text. Non-blank text is looked up by name
                    // in bd_measureunits and replaced by the matching unit's id, or by null when
                    // no enabled unit matches. Blank text is passed through as it is.
                    Object unit = firstInvoiceItem.get("unit");
                    if (StringUtils.isNotBlank((String) unit)) {
                        unit = this.queryUnit((String) unit);
                        unit = unit == null ? unit : ((DynamicObject) unit).get("id");
                    }
                    result.put("asset_unit", unit);
                }

                if (field.equalsIgnoreCase("assettaxrate") && taxRates.size() == 1) {
                    // one tax rate, set value. otherwise field will be blank.
                    result.put("assettaxrate", taxRates.iterator().next());
                }

                if (field.equalsIgnoreCase("assettaxamount")) {
                   result.put("assettaxamount", taxAmountTotal);
                }

                // Quantity is always in nullFields, so it is reset to 1 even when the row already
                // had a quantity.
                if (field.equalsIgnoreCase("asset_quantity")) {
                    // default value.
                    result.put("asset_quantity", BigDecimal.ONE);
                }

                // The excluded amount of all chosen items goes in whole. With quantity 1, this
                // equals the price of the single asset.
                if (field.equalsIgnoreCase("assetpricewithouttax")) {
                    result.put("assetpricewithouttax", excludedAmount);
                }

                if (field.equalsIgnoreCase("asset_isspecialinvoice")) {
                    // The invoice header rows behind the chosen items are found, and their invoice
                    // types are compared with the special-industry types. The flag is true only if
                    // every type is special, and it is also true when no header row matches,
                    // because allMatch on an empty stream returns true.
                    Set<Long> invoiceInfoIds = invoiceItemMap.values().stream().map(e -> e.getLong("invoiceheadentryid")).collect(Collectors.toSet());
                    DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
                    Set<String> types = invoiceEntry.stream().filter(e -> invoiceInfoIds.contains(e.getLong("id"))).map(e -> e.getString("invoicetype"))
                            .collect(Collectors.toSet());
                    Set<String> set = InvoiceTypeUtils.loadSpecialInvoiceTypes();
                    boolean allMatch = types.stream().allMatch(e -> set.contains(e));
                    result.put("asset_isspecialinvoice", allMatch);
                }
            }


            // Each value is set on the selected asset row through the model, so the normal
            // property-change handling runs for each field, in unspecified HashMap order.
            for (Map.Entry<String, Object> entry : result.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                model.setValue(key, value, rowIndex);
            }

            // write the relationship to intermediate entity.
            DynamicObjectCollection assetEntry = dataEntity.getDynamicObjectCollection("assetentry");
            Long assetEntryId = (Long) assetEntry.get(rowIndex).get("id");
            // One link row is created for each chosen invoice item, pairing it with the asset
            // row's id. These rows are what isImportEntry and deleteAssetInvoiceItemRelationship
            // later look up.
            for (Long invoiceItemId : invoiceItemMap.keySet()) {
                // write record to intermediate entity
                int index = model.createNewEntryRow("assetandinvoiceitem");
                model.setValue("assetdetailid", assetEntryId, index);
                model.setValue("invoiceitementryid", invoiceItemId, index);
            }
        }
    }

    /**
     * 资产分录是否已导入。存在中间entity的记录视为导入，不允许重复导入。
     *
     * @param rowIndex 行号 >=0
     * @return true 导入，已存在。 false 未导入
     */
    private boolean isImportEntry(int rowIndex) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection assets = dataEntity.getDynamicObjectCollection("assetentry");
        // An index past the end throws instead of returning false.
        if (rowIndex >= assets.size()) {
            throw new IndexOutOfBoundsException(String.format("index : %d", rowIndex));
        }

        DynamicObject selectedRow = assets.get(rowIndex);
        Long assetEntryId = selectedRow.getLong("id");
        Set<DynamicObject> set = dataEntity.getDynamicObjectCollection("assetandinvoiceitem").stream()
                .filter(e -> e.getLong("assetdetailid") == assetEntryId).collect(Collectors.toSet());
        return set.size() != 0;
    }

    /**
     * <pre>
     * 获取指定分录下为NULL的值字段名称
     * 注意：只考虑基本字段，不考虑基础资料字段
     * </pre>
     *
     * @param rowIndex
     *            分录行号
     */
    private Set<String> getNullFields(int rowIndex) {
        // The two fields added first are returned even when they hold values, so closedCallBack
        // always overwrites them. The other fields in importAssetFields are listed only when
        // empty.
        Set<String> nullFields = Sets.newHashSetWithExpectedSize(importAssetFields.size());
        // 数量始终导入
        nullFields.add("asset_quantity");
        // 是否特殊行业发票始终导入
        nullFields.add("asset_isspecialinvoice");
        for (String field : importAssetFields) {
            Object value = this.getModel().getValue(field, rowIndex);
            if (value == null) {
                nullFields.add(field);
            } else {
                // A blank string counts as empty, and so does a zero number in any scale, such as
                // 0.00, because compareTo ignores scale.
                if (value instanceof String && StringUtils.isBlank((String) value)) {
                    // 如果为文本字段，且包含字符为空，默认为空
                    nullFields.add(field);
                }else if(value instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal) value) == 0){
                    // 如果值是BigDecimal，且为0，默认为空
                    nullFields.add(field);
                }
            }
        }
        return nullFields;
    }


    /**
     * 删除行时，联动删除中间entity
     * @param e
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        IDataModel model = this.getModel();
        String property = e.getEntryProp().getName();

        // The row ids are gathered before the grid removes the rows, while the given indexes still
        // point at them.
        int[] rowIndexes = e.getRowIndexs();
        Set<Long> ids = Sets.newHashSetWithExpectedSize(rowIndexes.length);
        DynamicObject dataEntity = model.getDataEntity(true);
        // Deletions from any other entry leave the link rows untouched.
        if (property.equals("assetentry")) {
            // 若删除资产信息，则判断存不存在中间entity的记录，存在则删除
            // id of asset
            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("assetentry");
            for (int index : rowIndexes) {
                DynamicObject row = collection.get(index);
                Long assetEntryId = row.getLong("id");
                ids.add(assetEntryId);
            }
            // The column name chooses which side of the link is matched: assetdetailid for asset
            // rows, invoiceitementryid for invoice item rows.
            this.deleteAssetInvoiceItemRelationship(ids, "assetdetailid");
        } else if (property.equals("invoiceitementry")) {
            // 若删除发票信息分录，则判断存不存在中间entity的记录，存在则删除
            // id of invoice item
            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("invoiceitementry");
            for (int index : rowIndexes) {
                DynamicObject row = collection.get(index);
                Long assetEntryId = row.getLong("id");
                ids.add(assetEntryId);
            }
            this.deleteAssetInvoiceItemRelationship(ids, "invoiceitementryid");
        }

    }

    /**
     * 删除中间Entity记录
     * @param collection 要删除的资产分录
     * @param id         id
     */
    private void deleteAssetInvoiceItemRelationship(Collection<Long> collection, String id) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection reCollection = dataEntity.getDynamicObjectCollection("assetandinvoiceitem");

        List<Integer> needDelIndexes = Lists.newArrayList();
        // Matching indexes are collected first and then deleted in a single call, so positions do
        // not shift during the scan.
        for (int i = 0; i < reCollection.size(); i++) {
            DynamicObject relation = reCollection.get(i);
            Long assetEntryId = relation.getLong(id);
            if (collection.contains(assetEntryId)) {
                needDelIndexes.add(i);
            }
        }
        // When nothing matched, an empty index array is passed.
        model.deleteEntryRows("assetandinvoiceitem", needDelIndexes.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * <pre>
     * 根据名称，查询计量单位。
     * </pre>
     *
     * @param name
     *            名称
     * @return 计量单位
     */
    private DynamicObject queryUnit(String name) {
        // Only enabled units whose name equals the invoice text exactly are considered, and just
        // the id column is returned.
        QFilter filter = QFilter.of("enable='1'");
        filter.and(new QFilter("name", "=", name));
        return QueryServiceHelper.queryOne("bd_measureunits", "id", filter.toArray());
    }

    /**
     * 判断是否显示导入资产信息按钮
     */
    @Override
    void showIfImportAssetItem() {
        // 费用承担公司 为 空则不展示
        Object costCompany = getModel().getValue("costcompany");
        // With no cost company, a message is shown and the button's visibility is left as it was.
        if (costCompany == null) {
            getView().showMessage(ResManager.loadKDString("费用承担公司为空。","PublicReimAssetBillEdit_0", "fi-er-formplugin", new Object[0]));
            return;
        }
        // 开通金蝶发票云，并且单据为资产报账单且是新建资产
        boolean isInvoiceEnabled = KingdeeInvoiceCloudConfig.isEnabled(ErCommonUtils.getPk(costCompany));
        boolean isAssetReimburse = isAssetReimburse();
        Object assetType = getModel().getValue("assettype");
        boolean isNewAsset = assetType != null && ((String)assetType).equals("newasset");
        if (isInvoiceEnabled && isAssetReimburse && isNewAsset) {
            getView().setVisible(Boolean.TRUE, "importasset");
        } else {
            getView().setVisible(Boolean.FALSE, "importasset");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // After the parent's handling, the change is passed on to the shared propertyChange logic.
        this.propertyChange(e);
    }
}
