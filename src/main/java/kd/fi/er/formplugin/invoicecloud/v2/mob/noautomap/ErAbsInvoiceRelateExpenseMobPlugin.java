/*
 * Fills a mobile picker form with copies of the parent bill's expense rows and invoice rows, lets
 * the user select rows, and keeps the two selections in step. On new data, createData rebuilds
 * each entry from the view returned by getBillView. Each copied row stores its source row id in an
 * "<entry>entryid" field, and getChooseIds, getSelectedRowEntryId and the invoice-linking method
 * read that id back. Select-all labels keep their on/off state in the page cache. Search boxes
 * call createData again with a filter text. Subclasses supply the bill type, the parent view and
 * the expense-specific steps.
 */
package kd.fi.er.formplugin.invoicecloud.v2.mob.noautomap;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.MobileSearch;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeComboBoxUtil;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;

import org.apache.commons.lang3.StringUtils;

/**
 * @description:发票关联费用基类
 */
public abstract class ErAbsInvoiceRelateExpenseMobPlugin extends AbstractFormPlugin
                implements MobileSearchTextChangeListener, RowClickEventListener {
    
    /** 费用明细分录标识 **/
    private static final String EXPENSE_ENTRY_NAME = "expenseentryentity";
    
    @Override
    public void initialize() {
        super.initialize();
    }
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        // Each entry is filled only if this form's entity type declares it, and both are built
        // from the full parent list because the search text is null.
        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        
        if ((mainEntityType.getProperty(EXPENSE_ENTRY_NAME) != null)) {
            createExpense(null);
        }
        
        if (mainEntityType.getProperty("invoiceentry") != null) {
            createInovoices(getBillView(), null);
        }
        
        // The invoice type combo is optional on the form, and when present it is given every
        // invoice type as its items.
        ComboEdit comboEdit = ((ComboEdit)this.getView().getControl("invoicetype"));
        if (comboEdit != null) {       
            List loadInvoiceTypesComboItems = InvoiceTypeComboBoxUtil.loadInvoiceTypesComboItems(InvoiceTypeComboBoxUtil.ALL);
            comboEdit.setComboItems(loadInvoiceTypesComboItems);
        }

    }
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the two select-all labels are handled here: "labelap" toggles the expense entry and
        // "invoicelabelap" toggles the invoice entry.
        if (evt.getSource() instanceof Control && ("labelap").equals(((Control)evt.getSource()).getKey())
                        || (evt.getSource() instanceof Control && ("invoicelabelap").equals(((Control)evt.getSource()).getKey()))) {
            String key = ((Control)evt.getSource()).getKey();
            // The cache key joins the form id and the label key, so each label keeps its own
            // toggle state.
            String cacheKey = this.getView().getFormShowParameter().getFormId() + "_" + key;
            String entry = "labelap".equals(key) ? EXPENSE_ENTRY_NAME : "invoiceentry";
            IPageCache pageCache = this.getView().getPageCache();
            Label label = this.getControl(key);
            // An empty or "0" cache value means the next tap selects all. For example, the first
            // tap on "labelap" selects every expense row, stores "1" and relabels the control to
            // cancel select-all.
            if (StringUtils.isEmpty(pageCache.get(cacheKey)) || "0".equals(pageCache.get(cacheKey))) {
                if (EXPENSE_ENTRY_NAME.equals(entry)) {
                    chooseExpense(entry, true);
                }
                else {
                    choose(entry, true);
                }
                pageCache.put(cacheKey, "1");
                label.setText(ResManager.loadKDString("取消全选", "ErInvoiceRelateExpenseMobPlugin_1", "fi-er-formplugin"));
                if (EXPENSE_ENTRY_NAME.equals(entry)) {
                    // Selecting all expenses also selects the invoices linked to them. Deselecting
                    // expenses leaves the invoice selection as it is.
                    selectedRelateInvoiceEntryByClickExpenseEntry();
                }
            }
            else {
                if (EXPENSE_ENTRY_NAME.equals(entry)) {
                    chooseExpense(entry, false);
                }
                else {
                    choose(entry, false);
                }
                pageCache.put(cacheKey, "0");
                label.setText(ResManager.loadKDString("全选", "ErInvoiceRelateExpenseMobPlugin_0", "fi-er-formplugin"));
            }
        }
        
    }
    
    /**
     * 
     * @param mobileSearchTextChangeEvent 事件
     * @description: 搜索内容变化时重新加载发票分录
     * @return:void
     */
    @Override
    public void click(MobileSearchTextChangeEvent mobileSearchTextChangeEvent) {
        // Only the invoice search box is handled here, and subclasses add the other search keys.
        MobileSearch search = (MobileSearch)mobileSearchTextChangeEvent.getSource();
        String key = search.getKey();
        switch (key) {
            case "invoicesearchap":
                createInovoices(getBillView(), mobileSearchTextChangeEvent.getText());
                break;
            default:
                break;
        }
    }
    
    /**
     * @description: 创建发票分录行
     * @return:void
     */
    
    private void createInovoices(IFormView billView, String search) {
        // Copies invoice type, amount, number and date from the parent invoice rows, filtered by
        // the search text when it is non-empty.
        createData(billView, "invoiceentry", Arrays.asList("invoicetype", "totalamount", "invoiceno", "invoicedate"),
                        search);
    }
    
    /**
     * @description: 创建费用单据行
     * @return:void
     */
    protected abstract void createExpense(String search);
    
    /**
     * 
     * @description: 获取选中
     * @return:List<Long>
     */
    
    protected List<Long> getChooseIds(String entry) {
        // Selected grid indexes are turned into stored source ids. For example, with rows 0 and 2
        // selected, the result holds the parent row ids that createData wrote into those two rows.
        int[] exIndexs = ((CardEntry)this.getControl(entry)).getSelectRows();
        List<Long> ids = new ArrayList<>(exIndexs.length);
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection(entry);
        for (int i : exIndexs) {
            ids.add(collection.get(i).getLong(entry + "entryid"));
        }
        return ids;
    }
    
    /**
     * 
     * @param billView 主页面
     * @param entry 对应分录
     * @param fields 字段
     * @param search 搜索关键字
     * @description: 创建行数据
     * @return:void
     */
    protected void createData(IFormView billView, String entry, List<String> fields, String search) {
        // Existing rows are deleted first, so every call rebuilds the entry from scratch, and when
        // no source row passes the filter the entry is left empty.
        this.getModel().deleteEntryData(entry);
        Map<String, IDataEntityProperty> map = new HashMap<String, IDataEntityProperty>(8);
        DataEntityPropertyCollection expensePropertys = this.getModel().getEntryEntity(entry).getDynamicObjectType().getProperties();
        Map<String, IDataEntityProperty> oldMap = new HashMap<String, IDataEntityProperty>(8);
        List<DynamicObject> oldCollection = billView.getModel().getDataEntity(true).getDynamicObjectCollection(entry);
        DataEntityPropertyCollection oldPropertys = ((DynamicObjectCollection) oldCollection).getDynamicObjectType().getProperties();
        // Both maps are keyed by field name, so the same name picks the target property here and
        // the source property on the parent bill.
        for (String expenseField : fields) {
            map.put(expenseField, expensePropertys.get(expenseField));
            oldMap.put(expenseField, oldPropertys.get(expenseField));
        }
        if (StringUtils.isNotEmpty(search)) {
            // Expense rows are matched on the expense item name, while invoice rows are matched on
            // the invoice number or on the invoice type name.
            String searchProperty = "expenseitem.name";
            List<String> invoiceTypes = new ArrayList<String>(0);
            if ("invoiceentry".equals(entry)) {
                searchProperty = "invoiceno";
                // Type names are matched with like "%search%", and the matching type numbers are
                // then compared with each row's invoicetype value. For example, a search that
                // matches two type names keeps every row whose type is either of those two
                // numbers.
                DynamicObjectCollection collection =
                                QueryServiceHelper.query("er_invoicetype", "number",
                                                new QFilter[]{new QFilter("name", "like", "%" + search + "%")});
                invoiceTypes = collection.stream().map(m -> m.getString("number")).collect(Collectors.toList());
            }
            String seaProperty = searchProperty;
            List<String> finalInvoiceTypes = invoiceTypes;
            // A row is kept if its search property is non-null and contains the text, or if its
            // type is among the matched types.
            oldCollection = oldCollection.stream()
                            .filter(m -> (m.getString(seaProperty) != null && m.getString(seaProperty).contains(search))
                                            || (finalInvoiceTypes.size() > 0
                                                            && finalInvoiceTypes.contains(m.getString("invoicetype"))))
                            .collect(Collectors.toList());
        }
        if (oldCollection.size() == 0) {
            return;
        }
        int size = oldCollection.size();
        // The new rows are created in one batch, and row i is then paired with filtered source row
        // i in order.
        getModel().batchCreateNewEntryRow(entry, size);
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection(entry);
        for (int i = 0; i < size; i++) {
            DynamicObject dyn = collection.get(i);
            DynamicObject oldDyn = oldCollection.get(i);
            for (Map.Entry<String, IDataEntityProperty> ent : map.entrySet()) {
                String key = ent.getKey();
                // Values are copied raw through the property objects, without going through the
                // model's field setters.
                Object val = oldMap.get(key).getValueFast(oldDyn);
                ent.getValue().setValueFast(dyn, val);
            }
            // The parent row id is saved in a field such as "invoiceentryentryid", which the
            // selection and linking methods later match against.
            dyn.set(entry + "entryid", oldDyn.getLong("id"));
            // The currency field differs by entry: "invoicecurrency" for invoices and
            // "entrycurrency" for expenses.
            if ("invoiceentry".equals(entry)) {
                dyn.set("invoicecurrency", oldDyn.get("invoicecurrency"));
            }
            else {
                dyn.set("entrycurrency", oldDyn.get("entrycurrency"));
            }
        }
        this.getView().updateView(entry);
    }
    
    /**
     * @param entry 关联分录
     * @description: 添加整行点击事件
     * @return:void
     */
    
    protected void addRowClick(String entry) {
        // The control may be absent from the form, in which case no listener is added.
        AbstractGrid invoiceentry = this.getView().getControl(entry);
        if (invoiceentry != null) {
            invoiceentry.addRowClickListener(this);
        }
    }
    
    /**
     * @param mobileSearch 控件
     * @description: 添加搜索监听
     * @return:void
     */
    
    protected void addSearchListener(String mobileSearch) {
        // As with row clicks, a missing search control is skipped silently.
        MobileSearch invoicesearchap = ((MobileSearch)this.getView().getControl(mobileSearch));
        if (invoicesearchap != null) {
            invoicesearchap.addMobileSearchTextChangeListener(this);
        }
    }
    
    /**
     * @param entry 分录
     * @param all 是否全选
     * @description: 费用单选择全选取消全选
     * @return:void
     */
    
    protected abstract void chooseExpense(String entry, boolean all);
    
    /**
     * 行选中
     *
     * @param entry 标识
     * @description: 选中
     * @return:void
     */
    protected void choose(String entry, boolean all) {
        EntryGrid invoiceHeadGrid = (EntryGrid)this.getView().getControl(entry);
        // 设置行选中
        if (!all) {
            // 取消全选
            int[] noRows = new int[0];
            // Passing an empty index array clears the grid's selection.
            invoiceHeadGrid.selectRows(noRows, -1);
        }
        else {
            // 选中行
            DynamicObjectCollection invoiceHeadEntryEntity =
                            getModel().getDataEntity(true).getDynamicObjectCollection(entry);
            List<Integer> invoiceHeadRowIndexs = Lists.newArrayListWithExpectedSize(invoiceHeadEntryEntity.size());
            // Select-all builds every index from 0 to size-1, so an empty entry selects nothing.
            for (int i = 0; i < invoiceHeadEntryEntity.size(); i++) {
                invoiceHeadRowIndexs.add(i);
            }
            int[] invoiceRows = invoiceHeadRowIndexs.stream().mapToInt(Integer::intValue).toArray();
            invoiceHeadGrid.selectRows(invoiceRows, -1);
        }
    }

    /**
     * @description: 获取选中的关联费用单据entryid
     * @return:List<Long>
     */
    List<Long> getSelectedRowEntryId(IFormView view) {
        // Reads the grid and data of the given view rather than always this one.
        EntryGrid grid = view.getControl(EXPENSE_ENTRY_NAME);
        int[] rowIndexs = grid.getSelectRows();
        // 选中发票关联的费用明细
        DynamicObjectCollection expenseEntryEntity =
                view.getModel().getDataEntity(true).getDynamicObjectCollection(EXPENSE_ENTRY_NAME);
        // An empty expense entry returns an empty list before any selected index is looked up.
        if(CollectionUtils.isEmpty(expenseEntryEntity)){
            return new ArrayList<>();
        }
        // Rows whose stored source id is 0 are left out of the result.
        List<Long> expenseEntryIds = Arrays.stream(rowIndexs)
                .mapToObj(rowIndex -> expenseEntryEntity.get(rowIndex))
                .filter(expenseEntry -> !Objects.equals(expenseEntry.getLong("expenseentryentityentryid"), 0L))
                .map(entry -> entry.getLong("expenseentryentityentryid"))
                .collect(Collectors.toList());
        return expenseEntryIds;
    }

    /**
     * @description: 费用行点击关联发票
     * @return:void
     */
    protected abstract void selectedRelateInvoiceEntryByClickExpenseEntry();
    /**
     * @param expenseEntryIds 关联的费用明细id
     * @description: 选中关联发票
     * @return:void
     */
    void selectedRelateInvoiceEntryByClickExpenseEntry(List<Long> expenseEntryIds) {
        // 选中关联的发票
        List<Long> invoiceHeadEntryIds = getBillView().getModel().getDataEntity(true)
                .getDynamicObjectCollection("invoiceandexpense")
                .stream()
                .filter(entry -> expenseEntryIds.contains(entry.getLong("expenseentryid")))
                .map(entry -> entry.getLong("invoiceentryid"))
                .collect(Collectors.toList());

        // The link rows on the parent bill map expense ids to invoice ids. For example, with
        // expense ids [101] and links 101→501 and 102→502, only the local invoice row holding 501
        // is selected.
        DynamicObjectCollection invoiceHeadEntryEntity =
                getModel().getDataEntity(true).getDynamicObjectCollection("invoiceentry");
        List<Integer> invoiceHeadRowIndexs = Lists.newArrayList();
        for(int i=0;i < invoiceHeadEntryEntity.size();i++){
            if(invoiceHeadEntryIds.contains(invoiceHeadEntryEntity.get(i).getLong("invoiceentryentryid"))){
                invoiceHeadRowIndexs.add(i);
            }
        }
        // The selection is changed only when at least one invoice matches; otherwise the current
        // invoice selection stays as it is.
        if(invoiceHeadRowIndexs!=null && invoiceHeadRowIndexs.size() > 0){
            // 选中行
            EntryGrid invoiceHeadGrid = (EntryGrid)this.getView().getControl("invoiceentry");
            int[] invoiceRows = invoiceHeadRowIndexs.stream().mapToInt(Integer::intValue).toArray();
            invoiceHeadGrid.selectRows(invoiceRows, -1);
        }
    }

    /**
     * @description: 返回对应的单据类型
     * @return:BillOfInvoice
     */
    protected abstract BillOfInvoice getBillType();
    
    /**
     * @description: 返回单据页面
     * @return:IFormView
     */
    protected abstract IFormView getBillView();
}
