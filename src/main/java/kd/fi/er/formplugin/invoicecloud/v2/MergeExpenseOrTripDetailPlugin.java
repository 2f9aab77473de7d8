/*
 * Merges several selected expense or trip detail rows into one, or splits one row into a chosen
 * number of rows, and keeps invoice links and invoice-number text on the rows in step. Merge runs
 * straight from the toolbar click. Split opens a count dialog, keeps the count in the page cache
 * in closedCallBack, asks for confirmation, and runs in confirmCallBack. Both paths choose the
 * detail entry by bill type: on trip reimbursement bills it is entryentity under the current
 * tripentry row, otherwise expenseentryentity. A split writes share 1 into the original row,
 * copies that row into the middle rows and writes the remainder share into the last row, so the
 * shares add back to the original amounts. An edit of invoiceno_entry on one row of a split group
 * is copied to every row that shares its splitline value.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;
import kd.fi.er.formplugin.invoicecloud.v2.util.MergeExpenseUtil;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * 合并或拆分费用/行程明细
 */
public class MergeExpenseOrTripDetailPlugin extends AbstractFormPlugin {
    private final static Log log = LogFactory.getLog(MergeExpenseOrTripDetailPlugin.class);
    /**
     * Money fields that a split divides into shares instead of copying. A field is divided only
     * when its name is in this set and the source row holds a BigDecimal for it; every other field
     * is copied as it is.
     */
    private Set<String> selectItemMoney = Sets.newHashSet("expenseamount", "corresponded", "expeapproveamount", "expeapprovecurramount", "orientryamount", "taxamount", "iteminoutamount", "airportconstructionfee", "deductibletax", "price", "curprice", "proxyamt", "curproxyamt", "curproxyamt", "approvetax", "currexpenseamount", "wbamount", "wbcuramount", "pricewithtax", "accurprice", "acprice", "acexpeapprovecurramount", "acexpeapproveamount", "acorientryamount", "actaxamount", "changecurprice", "changeprice", "entrychangeamount", "entryorichangeamount", "changeorientryamount", "changetaxamount",
            "expwithholdingamount", "exporiwithholdingamount", "pushedcurramount", "pushedamount", "canloancurramount", "canloanamount", "reimbursedcurramount", "reimbursedamount", "expebalanceamount", "orgiexpebalanceamount", "curprice", "price", "approvetax", "expeapprovecurramount", "expeapproveamount", "taxamount"
            , "currexpenseamount", "expenseamount", "budgetamount", "entrychangeableamount", "entryapplyprojectamount", "notaxamount", "entryamount", "orientryappamount", "entryappamount",
            "otherfeeamount", "curotherfeeamount", "exporiusedamount", "expusedamount", "expeorirepayamount", "experepayamount", "expeorihasreimamount", "expehasreimamount");

    /**
     * Fields a split never writes to the new rows. getProperties drops them from the property list
     * and setDynamicValue skips them again, so the new rows keep the values they were created
     * with.
     */
    private Set<String> excludeKey = Sets.newHashSet("expnonpayamount", "isover");

    /**
     * 获取明细行的求和值
     *
     * @param rowIndexs 行号数组
     * @param sumKey    求和属性名
     * @param entityKey 实体key(明细属性key)
     * @return 明细行的求和值
     */
    private BigDecimal sumByRowIndexsInExpenseEntry(List<Integer> rowIndexs, String sumKey, String entityKey) {
        // Sums one decimal field over the given row indexes of the entry the model returns for
        // entityKey; an empty index list gives zero. Example: rows 0 and 2 holding 30.00 and 12.50
        // give 42.50.
        DynamicObjectCollection expenseEntry = this.getModel().getEntryEntity(entityKey);
        return rowIndexs.stream().map(rowIndex -> expenseEntry.get(rowIndex).getBigDecimal(sumKey)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
    }

    /**
     * Turns row indexes into row objects. On trip bills the rows come from the detail collection
     * under the current tripentry row, and trip row 0 is used when no trip row is current (-1
     * becomes 0). On other bills they come from the head's collection. Every index must be valid
     * in that collection.
     */
    private List<DynamicObject> getSelectedRows(String entryKey, List<Integer> rowIndexs, Boolean trip) {
        DynamicObjectCollection expenseEntry = null;
        if (!trip) {
            expenseEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryKey);
        } else {
            // 取当前行程行下的明细
            int tripIndex = Math.max(this.getModel().getEntryCurrentRowIndex("tripentry"), 0);
            expenseEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").get(tripIndex).getDynamicObjectCollection(entryKey);
        }
        // A final copy is needed because the lambda below may only capture effectively final
        // locals.
        DynamicObjectCollection finalExpenseEntry = expenseEntry;
        return rowIndexs.stream().map(rowIndex -> finalExpenseEntry.get(rowIndex)).collect(Collectors.toList());
    }


    @Override
    public void registerListener(EventObject e) {
        // Each toolbar is looked up first because a given form may not have it; only toolbars that
        // exist get the click listener that feeds beforeItemClick and itemClick.
        super.registerListener(e);
        // 表体按钮添加监听
        if (this.getView().getControl("trip2advtoolbar") != null) {
            this.addItemClickListeners("trip2advtoolbar");
        }
        if (this.getView().getControl("advcontoolbarap3") != null) {
            this.addItemClickListeners("advcontoolbarap3");
        }
    }

    /**
     * Keeps the invoice number the same across all rows made by one split. When invoiceno_entry
     * changes, the split group is found through its shared splitline value and every member gets
     * the new number.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change in the set is read, so a batch change uses the value of its first
        // element.
        Object propNewValue = valueSet[0].getNewValue();
        if ("invoiceno_entry".equals(propName) && propName != null) {
            String entity = getEntity();
            // The automapinvoice field on the head and the splitline field on the rows must both
            // exist, or there are no split groups to keep in step.
            if (!this.checkAutoInvoice()) {
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entity);
            // The changed row is found by value: the first row whose invoice number equals the new
            // value is taken as the source of the group.
            DynamicObject dynamicObject = entryEntity.stream().filter(item -> propNewValue.equals(item.getString("invoiceno_entry"))).findFirst().orElse(null);
            if (dynamicObject == null) {
                return;
            }
            String splitline = dynamicObject.getString("splitline");
            // An empty splitline means the row is not tied to any split group.
            if (splitline == null || splitline.equals("")) {
                return;
            }
            List<DynamicObject> totalsplitline= entryEntity.stream().filter(ite ->
                    splitline.equals(ite.get("splitline")))
                    .collect(Collectors.toList());
            if (totalsplitline.size() <= 1) {
                return;//如果是明细行只有本身则不走拆分明细行修改关联发票
            }
            int parentIndex = -1;
            // On trip bills the detail rows sit under a tripentry row, so the writes must name the
            // current trip row as parent index; -1 means a top-level entry.
            if (this.isTripReimburseBill()) {
                parentIndex = getModel().getEntryCurrentRowIndex("tripentry");
            }
            // The group writes run in init mode, and updateView then redraws the detail grid once
            // at the end.
            this.getModel().beginInit();
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamic = entryEntity.get(i);
                // The changed row also matches and is written again with the same value.
                if (splitline.equals(dynamic.get("splitline"))) {
                    this.getModel().setValue("invoiceno_entry", propNewValue, i, parentIndex);
                }

            }
            this.getModel().endInit();
            this.getView().updateView(entity);
        }


    }

    /**
     * 工具栏按钮提前判断是否可拆分合并
     *
     * @param evt 事件对象
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Vetoes split or merge before itemClick runs. The click is cancelled when the form's
        // entity maps to no known bill type, or when MergeExpenseUtil reports that the selection
        // in that bill type's expense entry cannot be split or merged. Other items pass through
        // untouched.
        IFormView view = this.getView();
        String itemKey = evt.getItemKey();
        BillExpenseInfoFildKeyType billType = ErEntityTypeUtils.getBillType(view.getEntityId());
        if (billType == null) {
            evt.setCancel(true);
            return;
        }
        String entryKey = billType.getExpenseEntityKey();
        switch (itemKey) {
            case "split":
                boolean canSplit = MergeExpenseUtil.canSplit(view, entryKey);
                evt.setCancel(!canSplit);
                break;
            case "merge":
                boolean canMerge = MergeExpenseUtil.canMerge(view, entryKey);
                evt.setCancel(!canMerge);
                break;
            default:
                break;
        }
    }

    /**
     * Runs only for clicks that beforeItemClick did not cancel. Merge runs at once; split first
     * asks for a share count and finishes in confirmCallBack.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "merge":
                this.mergeExpense();
                break;
            case "split":
                this.splitExpense();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the er_splitcount dialog modally. The close callback's action id is this form's entity
     * id, and closedCallBack checks it to tell this dialog's close apart from others.
     */
    public void splitExpense() {
        String entityId = getView().getEntityId();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("er_splitcount");
        showParameter.setShowTitle(true);
        showParameter.setCloseCallBack(new CloseCallBack(this, entityId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Chooses the detail entry key by bill type: entryentity on trip reimbursement bills,
     * expenseentryentity otherwise. Gives the same result as getEntryKey.
     */
    private String getEntity() {
        String entryKey = "expenseentryentity";
        if (this.isTripReimburseBill()) {
            entryKey = "entryentity";
        }
        return entryKey;
    }

    /**
     * Performs the split once the user confirms. It appends count-1 rows, gives them new ids,
     * writes share 1 into the selected row, copies that row into the middle rows, and writes the
     * remainder share into the last row.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Goes on only for the split confirm box (callback id submit) answered Yes. The share
        // count it reads next was put in the page cache by closedCallBack and is never zero.
        if (!StringUtils.equals("submit", messageBoxClosedEvent.getCallBackId())) {
            return;
        }
        if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
            return;
        }

        // 获取拆分份数
        Integer count =Integer.valueOf(this.getPageCache().get("splitcount")) ;
        String entryKey = this.getEntity();
        // 获取所有被选中的费用行索引
        EntryGrid expenseEntryGrid = (EntryGrid) this.getControl(entryKey);
        int[] selectedExpenseEntryRowsArr = expenseEntryGrid.getSelectRows();
        // Nothing happens without a selection; when several rows are selected, only the first is
        // split.
        if (selectedExpenseEntryRowsArr.length == 0) {
            return;
        }
        // Start time for the split duration that is logged at the end.
        long startTime = System.currentTimeMillis();
        DynamicObjectCollection expenseEntryDOs = this.getModel().getEntryEntity(entryKey);
        int selectRowIndex = selectedExpenseEntryRowsArr[0];
        DynamicObject selectDynamicObject = expenseEntryDOs.get(selectRowIndex);

        // The count-1 new rows are appended in init mode, and updateCache runs after endInit so
        // the rows are read back from an updated model.
        this.getModel().beginInit();
        // 插入或新增行
        int[] newExpenseEntityRows = this.getModel().appendEntryRow(entryKey, selectRowIndex, count - 1);
        this.getModel().endInit();
        this.getModel().updateCache();
        List<Integer> collect = Arrays.stream(newExpenseEntityRows).boxed().collect(Collectors.toList());
        // collect holds the share order: position 0 is the original row, positions 1 to count-1
        // are the new rows. Example: with count 3, selected row 2 and new rows returned as 3 and
        // 4, collect is [2, 3, 4].
        collect.add(0, selectRowIndex);
        // Rounding precision for the shares. It is the row currency's amtprecision when the entry
        // has an entrycurrency field and the row has a currency set, otherwise the head
        // currency's, otherwise 4.
        int amtPrecision = 4;
        DynamicObject currency = null;
        if (expenseEntryDOs.getDynamicObjectType().getProperties().get("entrycurrency") != null) {
            currency = selectDynamicObject.getDynamicObject("entrycurrency");
        }
        if (currency == null) {
            currency = this.getModel().getDataEntity().getDynamicObject("currency");
        }
        if (currency != null) {
            amtPrecision = currency.getInt("amtprecision");
        }
        String parentPkValue = "";
        boolean invoiceFromParent = false;
        Boolean autoMap = null;
        if (this.getModel().getProperty("automapinvoice") != null) {
            autoMap = (Boolean) this.getModel().getValue("automapinvoice");
        }
        // Invoice inheritance applies only when automatic invoice mapping is on and the row has an
        // invoice number. In that case the new rows record the original row id in splitline and
        // are flagged invoicefromparent; otherwise parentPkValue stays empty.
        if (autoMap != null && autoMap && StringUtils.isNotEmpty(selectDynamicObject.getString("invoiceno_entry"))) {
            parentPkValue = String.valueOf(selectDynamicObject.getPkValue());
            invoiceFromParent = true;
        }

        //copy原始行
        DynamicObject clone = (DynamicObject) OrmUtils.clone(selectDynamicObject, selectDynamicObject.getDataEntityType(),false, true);
        // The clone above is a detached copy of the original row taken before any write. Because
        // of it, every share is computed from the pre-split amounts, even after the original row
        // has been overwritten with share 1.
        List<PropModel> properties = getProperties(selectDynamicObject.getDataEntityType().getProperties());
        // Ids for the count-1 new rows are generated up front and set in init mode, so each new
        // row has its final id before invoice relations are built from longIds.
        long[] longIds = ORM.create().genLongIds(getModel().getEntryEntity(getEntryKey()).getDynamicObjectType(), count - 1);
        this.getModel().beginInit();
        for (int currentIndex = 1; currentIndex < collect.size(); currentIndex++) {
            DynamicObject row = this.getModel().getEntryEntity(getEntryKey()).get(collect.get(currentIndex));
            row.set("id", longIds[currentIndex - 1]);
        }
        this.getModel().endInit();
        int tripIndex = this.isTripReimburseBill() ? getModel().getEntryCurrentRowIndex("tripentry" ) : -1;
        // Share 1 goes back into the original row. Its splitline is set to its own id string
        // whatever autoMap is, which makes it the anchor that the other rows of the group point
        // to.
        setDynamicValue(clone, collect.get(0), count, 1, amtPrecision, selectDynamicObject.getPkValue().toString(), (Long) selectDynamicObject.getPkValue(),properties,false,tripIndex);
        // Relations are built only when the head has an automapinvoice field;
        // buildSplitNonAutoInvoiceRelation itself acts only on invoice-cloud rows with that flag
        // off.
        if (autoMap != null) {
            this.buildSplitNonAutoInvoiceRelation(selectDynamicObject, longIds);
        }
        //copy新第一行
        DynamicObject copyRow = this.getModel().getEntryRowEntity(this.getEntryKey(), collect.get(0));
        // The original row now holds share 1, so the middle rows copy it whole instead of
        // recomputing shares. With count 2 the loop does nothing, and only the first and last rows
        // are written.
        this.getModel().beginInit();
        for (int currentIndex = 1; currentIndex < collect.size() - 1; currentIndex++) {
            copyDynamicObject(copyRow,properties,collect.get(currentIndex),longIds[currentIndex - 1],parentPkValue,invoiceFromParent,tripIndex);
        }
        this.getModel().endInit();
        // Cached invoice relation data is dropped after the new rows and relations are in place.
        InvoiceUtils2.clearCacheRelation();
        // The last row gets the remainder share, because index equals count. Example: 100.00 split
        // into 3 at precision 2 gives 33.33, 33.33 and 33.34.
        setDynamicValue(clone, collect.get(count - 1), count, count, amtPrecision, parentPkValue, longIds[count - 2],properties,invoiceFromParent,tripIndex);

        long endTime = System.currentTimeMillis();
        log.info("[拆分耗时]:" + (endTime - startTime));
        this.getView().updateView(entryKey);
    }


    // 刷新超标标记
    private void refreshFeeStand(int rowIndex) {
        // Recomputes the over-standard flag for one row, but only on bills that have an
        // openfeestand field set to true.
        String openfeestand = "openfeestand";
        if ((this.getModel().getDataEntityType().getProperty(openfeestand) != null) && Boolean.TRUE.equals(this.getModel().getValue(openfeestand))) {
            FeeStandardHelper.calcIsOverStd(rowIndex, this.getModel());
        }
    }

    /**
     * Returns true only when the head type declares automapinvoice and the model has a splitline
     * field; propertyChanged needs both to find split groups.
     */
    private boolean checkAutoInvoice() {
        DataEntityPropertyCollection properties = this.getModel().getDataEntity().getDataEntityType().getProperties();
        IDataEntityProperty automapinvoiceProperty = properties.get("automapinvoice");
        if (automapinvoiceProperty == null) {
            return false;
        }
        IDataEntityProperty iDataEntityProperty = this.getModel().getProperty("splitline");
        if (iDataEntityProperty == null) {
            return false;
        }
        return true;
    }

    /**
     * Handles the close of the er_splitcount dialog. It goes on only when the action id is this
     * form's entity id and the return data is a Map holding a nonzero Integer splitcount. The
     * count is kept in the page cache because confirmCallBack runs as a separate event and reads
     * it from there.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getActionId() != null && closedCallBackEvent.getActionId().equals(this.getView().getEntityId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            Integer count = 0;
            if (returnData instanceof Map) {
                Map returnMap = (Map) returnData;
                Object splitcount = returnMap.get("splitcount");
                // A missing or non-Integer splitcount leaves count at 0, which ends the flow
                // below.
                if (splitcount instanceof Integer) {
                    count = (Integer) splitcount;
                }
            } else {
                return;
            }
            if (count == 0) {
                return;
            }
            this.getPageCache().put("splitcount", String.valueOf(count));
            // The callback id submit is the value confirmCallBack matches on.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
            this.getView().showConfirm(ResManager.loadKDString("确认拆分明细行吗？", "MergeExpenseOrTripDetailPlugin_16", "fi-er-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        } else {
            return;
        }

    }

    /**
     * 动态属性赋值
     *
     * @param source  源
     * @param count   拆分数量
     * @param index   计算到第几份
     * @param parentPkValue    父明细id
     * @param pkValue 本身id
     */
    @Deprecated
    public void setDynamicValue(DynamicObject source, int row, int count, int index,int amtPrecision, String parentPkValue, Long pkValue, List<PropModel> propList, boolean invoiceFromParent) {
        // Older variant of the share writer. It also overwrites the target row's id with pkValue
        // and writes without a parent index, so it reaches only top-level rows and not detail rows
        // under a trip row.
        DynamicObject row1 = this.getModel().getEntryEntity(this.getEntryKey()).get(row);
        row1.set("id", pkValue);
        if (source.containsProperty("splitline")) {
            this.getModel().setValue("splitline", parentPkValue, row);
        }
        if (source.containsProperty("invoicefromparent")) {
            this.getModel().setValue("invoicefromparent", invoiceFromParent, row);
        }
        for (PropModel prop : propList) {
            if (excludeKey.contains(prop.getName())) {
                continue;
            }

            if (source.getDataEntityType().getPrimaryKey().getName().equals(prop.getName())
                    || "seq".equalsIgnoreCase(prop.getName())
                    || prop.getName() == null
            ) {
                continue;
            }
            if (selectItemMoney.contains(prop.getName()) && source.get(prop.getName()) instanceof BigDecimal) {
                BigDecimal aBigDecimal = (BigDecimal) source.get(prop.getName());
                Map<String, Object> bigDecimal = this.computeMoney(aBigDecimal, count, index,amtPrecision);
                if (bigDecimal != null) {
                    BigDecimal money = (BigDecimal) bigDecimal.get("money");
                    this.getModel().setValue(prop.getName(), money, row);
                }
                continue;
            }
            if (prop.getName().contains("_lk")) {
                DynamicObjectCollection collection = (DynamicObjectCollection) source.get(prop.getName());
                if (collection.size() > 0) {
                    DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
                    collection.forEach(it -> {
                        IDataEntityType dataEntityType = it.getDataEntityType();
                        DynamicObject clone = (DynamicObject) OrmUtils.clone(it, dataEntityType, true, true);
                        dynamicObjects.add(clone);
                    });
                    this.getModel().setValue(prop.getName(), dynamicObjects, row);

                }
                continue;
            }

            this.getModel().setValue(prop.getName(), source.get(prop.getName()), row);
        }
    }

    /**
     * Writes one share of source into a row. Money fields in selectItemMoney that hold a
     * BigDecimal get computeMoney's share for the given index. Fields whose name contains _lk get
     * fresh clones of each element of their collection. Every other field is copied as it is.
     * tripIndex is the parent trip row, or -1 for top-level rows.
     */
    public void setDynamicValue(DynamicObject source, int row, int count, int index, int amtPrecision, String parentPkValue, Long pkValue, List<PropModel> propList, boolean invoiceFromParent,int tripIndex) {
        if (source.containsProperty("splitline")) {
            this.getModel().setValue("splitline", parentPkValue, row,tripIndex);
        }
        if (source.containsProperty("invoicefromparent")) {
            this.getModel().setValue("invoicefromparent", invoiceFromParent, row,tripIndex);
        }
        for (PropModel prop : propList) {
            if (excludeKey.contains(prop.getName())) {
                continue;
            }

            // The primary key and seq are never copied, so the target row keeps its own identity
            // and position.
            if (source.getDataEntityType().getPrimaryKey().getName().equals(prop.getName())
                    || "seq".equalsIgnoreCase(prop.getName())
                    || prop.getName() == null
            ) {
                continue;
            }
            // A money field whose value is not a BigDecimal, such as null, is not divided and
            // falls through to the plain copy below.
            if (selectItemMoney.contains(prop.getName()) && source.get(prop.getName()) instanceof BigDecimal) {
                BigDecimal aBigDecimal = (BigDecimal) source.get(prop.getName());
                Map<String, Object> bigDecimal = this.computeMoney(aBigDecimal, count, index,amtPrecision);
                if (bigDecimal != null) {
                    BigDecimal money = (BigDecimal) bigDecimal.get("money");
                    this.getModel().setValue(prop.getName(), money, row,tripIndex);
                }
                continue;
            }
            // Each _lk element is cloned so the target row does not share element objects with the
            // source. An empty collection leaves the target's value untouched.
            if (prop.getName().contains("_lk")) {
                DynamicObjectCollection collection = (DynamicObjectCollection) source.get(prop.getName());
                if (collection.size() > 0) {
                    DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
                    collection.forEach(it -> {
                        IDataEntityType dataEntityType = it.getDataEntityType();
                        DynamicObject clone = (DynamicObject) OrmUtils.clone(it, dataEntityType, true, true);
                        dynamicObjects.add(clone);
                    });
                    this.getModel().setValue(prop.getName(), dynamicObjects, row,tripIndex);

                }
                continue;
            }

            this.getModel().setValue(prop.getName(), source.get(prop.getName()), row,tripIndex);
        }
    }


    /**
     * Returns the index-th of count shares of money in a map under the key money, or null when
     * money is null. Shares before the last are money/count rounded half-up to amtprecision; the
     * last share is money minus the others, which absorbs the rounding. Example: 10 in 3 at
     * precision 2 gives 3.33, 3.33, 3.34, and 0.01 in 3 gives 0.00, 0.00, 0.01. count must not be
     * zero.
     */
    public Map<String, Object> computeMoney(BigDecimal money, int count, int index, int amtprecision) {
        if (money == null) {
            return null;
        }
        Map<String, Object> item = new HashMap<>();
        BigDecimal divide = money.divide(new BigDecimal(count), amtprecision, BigDecimal.ROUND_HALF_UP);
        if (count != index) {
            item.put("money", divide);
        } else {
            // 最后一份取余额，避免尾差
            BigDecimal subtract = money;
            for (int i = 0; i < count - 1; i++) {
                subtract = subtract.subtract(divide);
            }
            item.put("money", subtract);
        }
        return item;
    }

    // 合并费用明细行的核心方法
    public void mergeExpense() {
        // Merges the selected rows into the first selected row. Invoice links are rebuilt first,
        // totals are then written into the first row, and only after that are the other selected
        // rows deleted, because both earlier steps read them.
        Boolean trip = this.isTripReimburseBill();
        String entity = getEntryKey();
        // 金额字段的key
        String amount = trip ? "orientryamount" : "expenseamount";
        // The untaxed-amount field depends on the bill type: notaxamount on trip details,
        // orientryamount elsewhere. The amount key above changes in the same way.
        String sdorientryamount = trip ? "notaxamount" : "orientryamount";
        // 费用明细行
        DynamicObjectCollection expenseEntryDOs = this.getModel().getEntryEntity(entity);
        // 关联发票的发票头信息
        DynamicObjectCollection invoiceHeadEntryDOs = this.getModel().getEntryEntity("invoiceentry");
        // 关联发票的订单行信息
        DynamicObjectCollection invoiceItemEntryDOs = this.getModel().getEntryEntity("invoiceitementry");

        // 获取需要合并的费用明细行行号
        EntryGrid expenseEntryGrid = (EntryGrid) this.getControl(entity);
        int[] selectedExpenseEntryRowsArr = expenseEntryGrid.getSelectRows();
        List<Integer> selectedExpenseEntryRows = Arrays.stream(selectedExpenseEntryRowsArr).boxed().collect(Collectors.toList());
        // tripIndex is the current trip row on trip bills and -1 otherwise. The id set built next
        // leaves out rows whose pk is 0, so those rows play no part in the invoice lookup or
        // relinking.
        int tripIndex = trip ? getModel().getEntryCurrentRowIndex("tripentry") : -1;
        // 需要合并的费用明细行
        Set<Long> willMergeExpenseEntryIds = selectedExpenseEntryRows.stream().map(index -> (Long) (expenseEntryDOs.get(index)).getPkValue()).filter(pkId -> !pkId.equals(0L)).collect(Collectors.toSet());
        // 涉及的发票头
        Set<Long> invoiceHeadEntryIds = InvoiceUtils.getInvoiceIdsOfItems(this.getModel(), willMergeExpenseEntryIds);
        // 重建关联发票信息
        this.resetInvoiceRelation(selectedExpenseEntryRowsArr, expenseEntryDOs, invoiceItemEntryDOs, invoiceHeadEntryDOs, willMergeExpenseEntryIds, invoiceHeadEntryIds,tripIndex);

        // 合并费用金额
        BigDecimal reimburseAmount = this.sumByRowIndexsInExpenseEntry(selectedExpenseEntryRows, amount, entity);
        BigDecimal airportConstruionFee = this.sumByRowIndexsInExpenseEntry(selectedExpenseEntryRows, "airportconstructionfee", entity);
        // 合并税率
        BigDecimal taxRate = BigDecimal.ZERO;
        List<DynamicObject> selectedExpenseEntryDOs = getSelectedRows(entity, selectedExpenseEntryRows, trip);
        // The tax rate is kept only when all selected rows carry the same one; mixed rates set the
        // merged row to zero. Example: 6 and 6 keep 6, while 6 and 9 give 0. distinct uses
        // BigDecimal.equals, which also compares scale.
        long taxRateCount = selectedExpenseEntryDOs.stream().map(entry -> entry.getBigDecimal("taxrate")).distinct().count();
        if (taxRateCount == 1) {
            taxRate = selectedExpenseEntryDOs.get(0).getBigDecimal("taxrate");
        }

        // 合并税额，不含税金额
        BigDecimal taxAmount = this.sumByRowIndexsInExpenseEntry(selectedExpenseEntryRows, "taxamount", entity);
        BigDecimal excludedTaxAmount = this.sumByRowIndexsInExpenseEntry(selectedExpenseEntryRows, sdorientryamount, entity);

        Integer firstRowIndex = selectedExpenseEntryRows.get(0);
        // 明细有其他费用字段时才合并
        if (expenseEntryDOs.getDynamicObjectType().getProperties().containsKey("otherfeeamount")) {
            BigDecimal otherFeeAmount = this.sumByRowIndexsInExpenseEntry(selectedExpenseEntryRows, "otherfeeamount", entity);
            this.getModel().setValue("otherfeeamount", otherFeeAmount, firstRowIndex);
            BigDecimal curOtherFeeAmount = this.sumByRowIndexsInExpenseEntry(selectedExpenseEntryRows, "curotherfeeamount", entity);
            this.getModel().setValue("curotherfeeamount", curOtherFeeAmount, firstRowIndex);
        }
        // These writes pass tripIndex so they land in the detail row under the current trip row;
        // otherfeeamount, curotherfeeamount and proxyamt are written without it.
        this.getModel().setValue(amount, reimburseAmount, firstRowIndex,tripIndex);
        this.getModel().setValue("airportconstructionfee", airportConstruionFee, firstRowIndex,tripIndex);
        this.getModel().setValue("taxrate", taxRate, firstRowIndex,tripIndex);
        this.getModel().setValue("taxamount", taxAmount, firstRowIndex,tripIndex);
        this.getModel().setValue(sdorientryamount, excludedTaxAmount, firstRowIndex,tripIndex);
        String proxyTax = "proxyamt";
        // proxyamt is summed only when the model has that field.
        if (this.getModel().getProperty(proxyTax) != null) {
            BigDecimal proxyTaxAmt = this.sumByRowIndexsInExpenseEntry(selectedExpenseEntryRows, proxyTax, entity);
            this.getModel().setValue(proxyTax, proxyTaxAmt, firstRowIndex);
        }
        Set<String> invoiceTypeItemSet = selectedExpenseEntryRows.stream().map(rowNum -> expenseEntryDOs.get(rowNum).getString("invoicetypeitem")).collect(Collectors.toSet());
        // Differing invoice types reset the merged row's invoice type to 0; a single shared type
        // stays, because the first row already holds it.
        if (invoiceTypeItemSet.size() > 1) {
            this.getModel().setValue("invoicetypeitem", 0, firstRowIndex,tripIndex);
        }
        // Every invoice head touched by the merge gets islinkagedetail set to false.
        for (int i = 0; i < invoiceHeadEntryDOs.size(); i++) {
            Long invoiceObjID = (Long) invoiceHeadEntryDOs.get(i).getPkValue();
            if (invoiceHeadEntryIds.contains(invoiceObjID)) {
                this.getModel().setValue("islinkagedetail", false, i);
            }
        }

        // 删除多余的合并行
        List<Integer> needDelExpenseIndex = selectedExpenseEntryRows.subList(1, selectedExpenseEntryRows.size());
        // Every selected row after the first is deleted; the first row, now holding the totals,
        // stays.
        this.getModel().deleteEntryRows(entity, needDelExpenseIndex.stream().mapToInt((i) -> i).toArray());
        //刷新超标
        this.refreshFeeStand(firstRowIndex);
    }

    /**
     * Same choice as getEntity: entryentity on trip reimbursement bills, expenseentryentity
     * otherwise.
     */
    private String getEntryKey() {
        if (this.isTripReimburseBill()) {
            return "entryentity";
        }
        return "expenseentryentity";
    }

    private boolean isTripReimburseBill() {
        return ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId());
    }

    /**
     * True for cost-estimate and withholding bills; buildPropList uses it to pick which fields go
     * first.
     */
    private boolean isPublicBill() {
        return ErEntityTypeUtils.isCostEstimateBill(this.getView().getEntityId())
                || ErEntityTypeUtils.isWithholdingBill(this.getView().getEntityId());
    }

    /**
     * True for daily and public reimbursement bills.
     */
    private boolean isReimburseBill() {
        return ErEntityTypeUtils.isDailyReimburseBill(this.getView().getEntityId())
                || ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId());
    }

    /**
     * Builds the ordered property list for a split and drops id, seq, splitline, invoicefromparent
     * and the excludeKey names. The split sets splitline and invoicefromparent itself and keeps
     * each row's own id and seq.
     */
    private List<PropModel> getProperties(DataEntityPropertyCollection properties) {
        List<PropModel> propModelList = buildPropList(properties);
        // 排除字段名
        Set<String> removeProp = Sets.newHashSet("id", "seq", "splitline", "invoicefromparent");
        removeProp.addAll(excludeKey);
        propModelList.removeIf((prop) -> removeProp.contains(prop.getName()));
        return propModelList;
    }

    /**
     * Writes every listed field of copyObject into the target row under parent tripIndex, then
     * writes the group's splitline and invoicefromparent, which the list leaves out.
     */
    private void copyDynamicObject(DynamicObject copyObject, List<PropModel> properties, int currentIndex, long pkValue, String parentPkValue, boolean invoiceFromParent ,int tripIndex) {
        for (PropModel prop : properties) {
            this.getModel().setValue(prop.getName(), copyObject.get(prop.getName()), currentIndex,tripIndex);
        }
        if (copyObject.containsProperty("splitline")) {
            this.getModel().setValue("splitline",parentPkValue,currentIndex,tripIndex);
        }
        if (copyObject.containsProperty("invoicefromparent")) {
            this.getModel().setValue("invoicefromparent",invoiceFromParent,currentIndex,tripIndex);
        }
    }

    /**
     * Sets the write order for a split. For each bill type, a fixed group of fields is added first
     * at level 10, and every other entity property is appended at level 5. List.sort is stable, so
     * after the descending sort the level-10 fields keep their listed order ahead of the rest,
     * which keep entity order.
     */
    private List<PropModel> buildPropList(DataEntityPropertyCollection propertyCollection) {
        List<PropModel> propList = new ArrayList<>(propertyCollection.size());
        //先把各自单据的一些必填或业务特殊处理的字段在这里处理
        if (this.isTripReimburseBill()) {
            propList.add(new PropModel("travelcostdept", propertyCollection.get("travelcostdept"), 10));
            propList.add(new PropModel("travelcostcenter", propertyCollection.get("travelcostcenter"), 10));
            propList.add(new PropModel("travelcostcompany", propertyCollection.get("travelcostcompany"), 10));
            propList.add(new PropModel("entrycurrency", propertyCollection.get("entrycurrency"), 10));
            propList.add(new PropModel("detailquotetype", propertyCollection.get("detailquotetype"), 10));
            propList.add(new PropModel("exchangerate", propertyCollection.get("exchangerate"), 10));
            propList.add(new PropModel("travelexpenseitem", propertyCollection.get("travelexpenseitem"), 10));
            propList.add(new PropModel("expenseitem", propertyCollection.get("expenseitem"), 10));
            propList.add(new PropModel("trip2startdate", propertyCollection.get("trip2startdate"), 10));
            propList.add(new PropModel("trip2enddate", propertyCollection.get("trip2enddate"), 10));
            propList.add(new PropModel("trip2from", propertyCollection.get("trip2from"), 10));
            propList.add(new PropModel("trip2to", propertyCollection.get("trip2to"), 10));
            propList.add(new PropModel("trip2mulwayto", propertyCollection.get("trip2mulwayto"), 10));
            propList.add(new PropModel("orientryamount", propertyCollection.get("orientryamount"), 10));
            propList.add(new PropModel("entryamount", propertyCollection.get("entryamount"), 10));
            propList.add(new PropModel("orientryappamount", propertyCollection.get("orientryappamount"), 10));
            propList.add(new PropModel("entryappamount", propertyCollection.get("entryappamount"), 10));
            propList.add(new PropModel("taxrate", propertyCollection.get("taxrate"), 10));
            propList.add(new PropModel("taxamount", propertyCollection.get("taxamount"), 10));
            propList.add(new PropModel("notaxamount", propertyCollection.get("notaxamount"), 10));
            propList.add(new PropModel("approvetax", propertyCollection.get("approvetax"), 10));
            propList.add(new PropModel("price", propertyCollection.get("price"), 10));
            propList.add(new PropModel("curprice", propertyCollection.get("curprice"), 10));
            propList.add(new PropModel("offset", propertyCollection.get("offset"), 10));
            propList.add(new PropModel("deductibletax", propertyCollection.get("deductibletax"), 10));
            propList.add(new PropModel("iteminoutamount", propertyCollection.get("iteminoutamount"), 10));


        } else if (this.isReimburseBill()) {
            propList.add(new PropModel("entrycostdept", propertyCollection.get("entrycostdept"), 10));
            propList.add(new PropModel("std_entrycostcenter", propertyCollection.get("std_entrycostcenter"), 10));
            propList.add(new PropModel("entrycostcompany", propertyCollection.get("entrycostcompany"), 10));
            propList.add(new PropModel("entrycurrency", propertyCollection.get("entrycurrency"), 10));
            propList.add(new PropModel("expquotetype", propertyCollection.get("expquotetype"), 10));
            propList.add(new PropModel("exchangerate", propertyCollection.get("exchangerate"), 10));
            propList.add(new PropModel("expenseitem", propertyCollection.get("expenseitem"), 10));
            propList.add(new PropModel("expenseamount", propertyCollection.get("expenseamount"), 10));
            propList.add(new PropModel("currexpenseamount", propertyCollection.get("currexpenseamount"), 10));
            propList.add(new PropModel("expeapproveamount", propertyCollection.get("expeapproveamount"), 10));
            propList.add(new PropModel("expeapprovecurramount", propertyCollection.get("expeapprovecurramount"), 10));
            propList.add(new PropModel("proxyamt", propertyCollection.get("proxyamt"), 10));
            propList.add(new PropModel("curproxyamt", propertyCollection.get("curproxyamt"), 10));
            propList.add(new PropModel("taxrate", propertyCollection.get("taxrate"), 10));
            propList.add(new PropModel("taxamount", propertyCollection.get("taxamount"), 10));
            propList.add(new PropModel("orientryamount", propertyCollection.get("orientryamount"), 10));
            propList.add(new PropModel("approvetax", propertyCollection.get("approvetax"), 10));
            propList.add(new PropModel("price", propertyCollection.get("price"), 10));
            propList.add(new PropModel("curprice", propertyCollection.get("curprice"), 10));
            propList.add(new PropModel("offset", propertyCollection.get("offset"), 10));
            propList.add(new PropModel("deductibletax", propertyCollection.get("deductibletax"), 10));
            propList.add(new PropModel("iteminoutamount", propertyCollection.get("iteminoutamount"), 10));
        } else if (this.isPublicBill()) {
            propList.add(new PropModel("entrycostdept", propertyCollection.get("entrycostdept"), 10));
            propList.add(new PropModel("std_entrycostcenter", propertyCollection.get("std_entrycostcenter"), 10));
            propList.add(new PropModel("entrycostcompany", propertyCollection.get("entrycostcompany"), 10));
            propList.add(new PropModel("entrycurrency", propertyCollection.get("entrycurrency"), 10));
            propList.add(new PropModel("expquotetype", propertyCollection.get("expquotetype"), 10));
            propList.add(new PropModel("exchangerate", propertyCollection.get("exchangerate"), 10));
            propList.add(new PropModel("entrywltype", propertyCollection.get("entrywltype"), 10));
            propList.add(new PropModel("entrywlunit", propertyCollection.get("entrywlunit"), 10));
            propList.add(new PropModel("expenseitem", propertyCollection.get("expenseitem"), 10));

        }
        // A property already listed at level 10 is not added again, so each name appears once.
        propertyCollection.stream().forEach((prop) -> {
            if (!propList.stream().anyMatch((propModel) -> prop.getName().equals(propModel.getName()))) {
                propList.add(new PropModel(prop.getName(), prop));
            }

        });
        propList.sort(Comparator.comparingInt(PropModel::getLevel).reversed());
        return propList;
    }


    /**
     * Copies manual invoice links to new split rows. This happens only for invoice-cloud rows on a
     * bill with automapinvoice off, and it gives each new id a non-automatic relation to every
     * invoice linked to the original row. With automapinvoice on, it does nothing.
     */
    private void buildSplitNonAutoInvoiceRelation(DynamicObject selectDynamicObject, long[] longIds) {
        //费用明细单来源发票云，且为非自动关联发票
        if (StringUtils.equals(selectDynamicObject.getString("itemfrom"), InvoiceFrom.InvoiceCloud.getValue())) {
            Boolean autoMapInvoice = (Boolean) this.getModel().getValue("automapinvoice");
            if (!autoMapInvoice) {
                Set<Long> itemId = new HashSet<>();
                itemId.add((Long) selectDynamicObject.getPkValue());
                Set<Long> invoiceIdsOfItems = InvoiceUtils.getInvoiceIdsOfItems(this.getModel(), itemId);
                for (long expenseEntryId : longIds) {
                    InvoiceUtils.createNonAutoInvoice(this.getModel(), expenseEntryId, invoiceIdsOfItems);
                }

            }
        }
    }

    /**
     * Pairs a property name with its write priority; a higher level is written earlier, and the
     * level defaults to 5.
     */
    private static class PropModel {
        private String name;
        private int level;
        private IDataEntityProperty property;

        public PropModel(String name, IDataEntityProperty property) {
            this.level = 5;
            this.name = name;
            this.property = property;
        }

        /**
         * The level is first set to 5 and then replaced by the argument.
         */
        public PropModel(String name, IDataEntityProperty property, int level) {
            this.level = 5;
            this.name = name;
            this.property = property;
            this.level = level;
        }

        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getLevel() {
            return this.level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public IDataEntityProperty getProperty() {
            return this.property;
        }

        public void setProperty(IDataEntityProperty property) {
            this.property = property;
        }
    }

    /**
     * 重建关联消费发票信息
     *
     * @param selectedRowsArr       用户在前台选中行的索引
     * @param expenseEntryDOs       费用明细表体DynamicObjectCollection
     * @param invoiceItemEntryDOs   关联消费发票Item表体DynamicObjectCollection
     * @param invoiceHeadEntryDOs   关联消费发票Head表体DynamicObjectCollection
     * @param mergeExpenseEntryIds  一次合并操作中涉及到的被合并的费用明细行ID集合
     * @param invoiceHeadEntryIds   涉及到的消费发票ID集合
     */
    private void resetInvoiceRelation(int[] selectedRowsArr, DynamicObjectCollection expenseEntryDOs, DynamicObjectCollection invoiceItemEntryDOs, DynamicObjectCollection invoiceHeadEntryDOs, Set<Long> mergeExpenseEntryIds, Set<Long> invoiceHeadEntryIds, int tripIndex) {
        // Points invoice links from all merged rows at one row and rewrites the first row's
        // invoice number and code text. tripIndex is the parent trip row, or -1.
        int firstRowIndex = selectedRowsArr[0];

        List<DynamicObject> selectRows = new ArrayList<>(selectedRowsArr.length);
        for (int index : selectedRowsArr) {
            selectRows.add(expenseEntryDOs.get(index));
        }
        //是否是自动关联发票
        Boolean autoMapInvoice = this.getModel().getProperty("automapinvoice") != null && (Boolean) this.getModel().getValue("automapinvoice");
        // Automatic mapping needs both the field and a true value; without the field, the manual
        // branch runs.
        if (autoMapInvoice) {
            //取未从父行继承发票的明细行id
            List<Long> parentId = selectRows.stream().filter((dynamicObject -> {
                return !dynamicObject.getBoolean("invoicefromparent");
            })).map(obj -> (Long) obj.getPkValue()).collect(Collectors.toList());

            // Invoice item rows that point at any merged row are moved to the first selected row
            // that did not inherit its invoice. If every selected row inherited its invoice, the
            // item rows are left as they are.
            if (!parentId.isEmpty()) {
                //itemId为费用明细表id
                Long newExpenseItemId = parentId.get(0);
                for (int i = 0; i < invoiceItemEntryDOs.size(); i++) {
                    Long expenseItemId = invoiceItemEntryDOs.get(i).getLong("itementryid");
                    if (mergeExpenseEntryIds.contains(expenseItemId)) {
                        this.getModel().setValue("itementryid", newExpenseItemId, i);
                    }
                }
            }
            List<DynamicObject> willMergeInvoiceHeadEntryDOs = invoiceHeadEntryDOs.stream().filter(invoiceHeadEntryDO -> invoiceHeadEntryIds.contains(invoiceHeadEntryDO.getPkValue())).collect(Collectors.toList());
            // The numbers and codes of all touched invoice heads are joined with commas in
            // head-entry order, then trimmed by InvoiceUtils before being written to the first
            // row.
            String unionInvoiceNo = willMergeInvoiceHeadEntryDOs.stream().map(invoiceHead -> invoiceHead.getString("invoiceno")).collect(Collectors.joining(","));
            String unionInvoiceCode = willMergeInvoiceHeadEntryDOs.stream().map(invoiceHead -> invoiceHead.getString("invoicecode")).collect(Collectors.joining(","));
            this.getModel().setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(unionInvoiceNo), firstRowIndex,tripIndex);
            this.getModel().setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(unionInvoiceCode), firstRowIndex,tripIndex);
        } else {
            //非自动关联发票，从关联关系中取发票并拼接关联发票号
            Map<Long, Set<Long>> nonAutoMapInvoiceRelation = InvoiceUtils.nonAutoMapInvoiceMappingInfo(this.getModel());
            // Manual mapping moves the union of invoices linked to any selected row onto the first
            // row. Example: row A linked to {1,2} and row B to {2,3} leave the first row linked to
            // {1,2,3}. Deletion runs before creation, and since the first row's id is among those
            // deleted, its links afterwards come only from the create call.
            Long pkValue = (Long) this.getModel().getEntryRowEntity(getEntryKey(), firstRowIndex).getPkValue();
            Set<Long> invoiceHeadIdSet = selectRows.stream().map(selectRow -> nonAutoMapInvoiceRelation.getOrDefault(selectRow.getPkValue(), new HashSet<>())).flatMap(Collection::stream).collect(Collectors.toSet());
            Set<Long> selectRowIdSet = selectRows.stream().map(selectRow -> (Long)selectRow.getPkValue()).collect(Collectors.toSet());
            //需删除费用明细-被选中行的私有发票关联关系表
            InvoiceUtils.deleteNonAutoInvoice(this.getModel(), selectRowIdSet);
            //创建费用明细-合并后的独立一行，私有发票关联关系表
            InvoiceUtils.createNonAutoInvoice(this.getModel(), pkValue, invoiceHeadIdSet);
            String invoicecode = invoiceHeadEntryDOs.stream().filter((entry)-> {
                return invoiceHeadIdSet.contains(entry.getPkValue());
            }).map((entry) -> {
                return entry.getString("invoicecode");
            }).collect(Collectors.joining(","));
            String invoiceno = invoiceHeadEntryDOs.stream().filter((entry)-> {
                return invoiceHeadIdSet.contains(entry.getPkValue());
            }).map((entry) -> {
                return entry.getString("invoiceno");
            }).collect(Collectors.joining(","));
            this.getModel().setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(invoiceno), firstRowIndex,tripIndex);
            this.getModel().setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(invoicecode), firstRowIndex,tripIndex);
        }
        // The cached relation data is cleared after either branch.
        InvoiceUtils2.clearCacheRelation();
    }

    /**
     * Holds a row id together with an expense entry id and an invoice entry id.
     */
    private static class InvoiceAndExpense {
        private Long id;
        private Long expenseEntryId;
        private Long invoiceEntryId;

        public Long getId() {
            return this.id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public Long getExpenseEntryId() {
            return this.expenseEntryId;
        }

        public void setExpenseEntryId(Long expenseEntryId) {
            this.expenseEntryId = expenseEntryId;
        }

        public Long getInvoiceEntryId() {
            return this.invoiceEntryId;
        }

        public void setInvoiceEntryId(Long invoiceEntryId) {
            this.invoiceEntryId = invoiceEntryId;
        }
    }

}
