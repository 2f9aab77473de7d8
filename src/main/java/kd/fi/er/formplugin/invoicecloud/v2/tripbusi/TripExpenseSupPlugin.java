/*
 * Backs a dialog, opened from a trip reimbursement bill, where the user picks trip detail rows and
 * imports supplementary invoices for them. The parent's TRIP_COUNT parameter fixes how many grids
 * "entryap0", "entryap1", … the dialog builds: getEntityType registers a non-persisted entry per
 * trip, loadCustomControlMetas and beforeBindData create matching grid controls, and createNewData
 * and afterBindData copy each trip's detail rows and caption from the parent's "tripentry". The
 * import button is cancelled until some grid row is selected, and the invoice picker then runs on
 * the parent view. After import, the selected detail rows are linked to the new invoices in the
 * parent model, and the parent view is refreshed.
 */
package kd.fi.er.formplugin.invoicecloud.v2.tripbusi;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveDuplicateInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveInvoiceService;
import kd.fi.er.business.invoicecloud.v2.util.SimpleRelateExpenseOrTripItemAndInvoiceUtil;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.PropBo;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoiceSupplementPCPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * title: 出差报销补票插件
 */
public class TripExpenseSupPlugin extends AbstractImportInvoiceSupplementPCPlugin {

    private static final String SUPPLEMENTINVOICE = "supplementinvoice";

    private static final Log log = LogFactory.getLog(TripExpenseSupPlugin.class);

    /**
     * Bill statuses for which setImportInvoice does not write the import flag into the parent page
     * cache.
     */
    private static final Set<String> LOCKSUPPLEMENTSTATUSSET = Collections.unmodifiableSet(Sets.newHashSet("A",
            "B",
            "C",
            "D",
            "H",
            "I"));
    private static final String TRIP_PANEL = "trippanel";
    /**
     * Custom parameter key carrying the number of trips; every dynamic grid, property and loop in
     * this class is sized by it.
     */
    private static final String TRIP_COUNT = "TRIP_COUNT";
    private static final String TRAVELER = "travelers";
    private static final String ORI_ENTRY_AMOUNT = "orientryamount";
    private static final String EXPENSE_ITEM = "expenseitem";
    private static final String INVOICE_NO_ENTRY = "invoiceno_entry";
    private static final String TRIP_FROM = "from";
    private static final String TRIP_TO = "to";

    private static final String IMPORTINVOICE = "importInvoice";

    private static final String DELETEINVOICE = "deleteInvoice";

    /**
     * Besides the base listeners, toolbar clicks on the supplement button and "cancel" are routed
     * to beforeItemClick and itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap", SUPPLEMENTINVOICE, "cancel");
    }

    /**
     * Left empty on purpose: overriding without calling super keeps the base class's new-data hook
     * from running, so the data is built only by createNewData.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

    }

    /**
     * Sends the client layout for the dynamic grids: one grid per trip is built into a flex panel,
     * and only that panel's "items" are published under the id of the existing "trippanel"
     * container, so the grids render inside it.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);

        FormShowParameter source = (FormShowParameter) e.getSource();
        int tripCount = (Integer) source.getCustomParam(TRIP_COUNT);

        FlexPanelAp flexPanelAp = createFlexPanelAp();
        List<EntryAp> entryAps = createDynamicEntryAp(tripCount);
        Map<String, Object> mapEntry = new HashMap<>();
        flexPanelAp.getItems().addAll(entryAps);

        mapEntry.put("id", TRIP_PANEL);
        mapEntry.put("items", flexPanelAp.createControl().get("items"));

        e.getItems().add(mapEntry);
    }

    /**
     * Works on a clone of the original entity type, so the per-trip entries are added only to this
     * form's copy. If cloning fails, the error is logged and registDynamicProps receives null.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();

        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            log.error(exp);
        }

        int tripCount = (int) getView().getFormShowParameter().getCustomParam(TRIP_COUNT);
        registDynamicProps(newMainType, tripCount);

        e.setNewEntityType(newMainType);
    }

    /**
     * Builds the data entity from this model's type, which already holds the dynamic entries, and
     * fills it from the parent bill. With no parent view or model, or no "tripentry" property or
     * control on the parent, it shows a tip and never calls setDataEntity.
     */
    public void createNewData(BizDataEventArgs e) {
        IDataModel dataModel = this.getModel();
        DynamicObject dataEntity = new DynamicObject(dataModel.getDataEntityType());

        IFormView parentView = this.getView().getParentView();
        IDataModel parentModel = parentView == null ? null : parentView.getModel();
        if (parentView != null && parentModel != null) {
            if ((parentModel.getProperty("tripentry") == null) || (parentView.getControl("tripentry") == null)) {
                // 没有获取到出差明细分录
                getView().showTipNotification("no trip entry!");
                return;
            }

            // 初始化出差明细分录数据
            initTripGridData(parentView, parentModel, dataEntity);

            e.setDataEntity(dataEntity);
        } else {
            getView().showTipNotification("no parent view or model!");
            return;
        }
    }

    /**
     * Server-side grid controls are not kept from loadCustomControlMetas, so each bind builds them
     * again from the same layout. Each grid's entry key is set to "entryap" plus its index, so it
     * binds to the entry that getEntityType registered under that name.
     */
    @Override
    public void beforeBindData(EventObject e) {
        int tripCount = (int) getView().getFormShowParameter().getCustomParam(TRIP_COUNT);
        Container tripPanel = getView().getControl(TRIP_PANEL);
        List<EntryAp> entryAps = createDynamicEntryAp(tripCount);
        for (int index = 0; index < tripCount; index++) {
            EntryAp entryAp = entryAps.get(index);
            EntryGrid entryControl = (EntryGrid) entryAp.buildRuntimeControl();
            entryControl.setEntryKey("entryap" + index);
            tripPanel.getItems().add(entryControl);
        }
        // 为动态分录控件建立控件索引
        getView().createControlIndex(tripPanel.getItems());
    }

    /**
     * For each dynamic grid, this sets a caption built from the parent trip and reloads the trip's
     * detail values, then makes the grid read-only. Example: key "entryap2" gives trip index 2,
     * and the caption is "3.FromName-ToName  Traveler1；Traveler2". The traveler part is empty when
     * the parent's "istravelers" is false.
     */
    @Override
    public void afterBindData(EventObject e) {
        Container tripPanel = getView().getControl(TRIP_PANEL);
        List<Control> items = tripPanel.getItems();
        for (int i = 0; i < items.size(); i++) {
            Control item = items.get(i);
            if (item instanceof EntryGrid) {
                IFormView parentView = getView().getParentView();
                IDataModel parentModel = parentView == null ? null : parentView.getModel();
                if (parentView != null && parentModel != null) {
                    if ((parentModel.getProperty("tripentry") == null) || (parentView.getControl("tripentry") == null)) {
                        // 没有获取到出差明细分录
                        getView().showTipNotification("no trip entry!");
                        return;
                    }

                    String key = item.getKey();
                    // The index is recovered from the grid key, so it relies on keys having
                    // exactly the "entryap" + number form.
                    int tripIndex = Integer.parseInt(key.replace("entryap", ""));

                    DynamicObjectCollection tripEntry = parentModel.getEntryEntity("tripentry");
                    DynamicObject tripOb = tripEntry.get(tripIndex);
                    DynamicObject fromOb = tripOb.getDynamicObject(TRIP_FROM);
                    DynamicObject toOb = tripOb.getDynamicObject(TRIP_TO);
                    MulBasedataDynamicObjectCollection travelersCollection = (MulBasedataDynamicObjectCollection) tripOb.getDynamicObjectCollection(TRAVELER);
                    StringBuilder tripInfoStr = new StringBuilder();
                    String fromName = fromOb.getString("name");
                    String toName = toOb.getString("name");
                    String travelerNames = getTravelerNames((Boolean) parentModel.getValue("istravelers"), travelersCollection);
                    tripInfoStr.append(tripIndex + 1);
                    tripInfoStr.append(".");
                    tripInfoStr.append(fromName);
                    tripInfoStr.append("-");
                    tripInfoStr.append(toName);
                    tripInfoStr.append("  ");
                    tripInfoStr.append(travelerNames);

                    // Only the zh_CN text is set in the caption map passed to
                    // updateControlMetadata.
                    Map nameCN = new HashMap();
                    nameCN.put("zh_CN", tripInfoStr.toString());
                    Map text = new HashMap();
                    text.put("text", nameCN);


                    loadParentData(parentView, parentModel, tripIndex);


                    getView().setEnable(false, key);
                    getView().updateControlMetadata(key, text);

                } else {
                    getView().showTipNotification("no parent view or model!");
                    return;
                }

            }
        }
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
    }

    /**
     * All three service factories are bound to the parent model, so created entries, created
     * invoices and duplicate removal act on the parent bill, not on this dialog's data.
     */
    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return new CreateTripItemEntryServiceImpl(invoiceContext, getParentModel(), isOrgOffset());
    }

    @Override
    public CreateInvoiceServiceI getCreateInvoiceService(InvoiceContext invoiceContext) {
        return new CreateInvoiceEntryServiceImpl(invoiceContext, getParentModel());
    }

    @Override
    public RemoveInvoiceService getRemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new RemoveDuplicateInvoiceServiceImpl(invoiceContext, getParentModel());
    }

    /**
     * Supplies an EntryGrid bound to this view for any key containing "entryap". This lets
     * getControl resolve the runtime grids in beforeItemClick and getSelectedItems.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey(); //动态分录标识为 entryap{i}, i为分录行
        if(StringUtils.contains(key, "entryap")){
            EntryGrid grid = new EntryGrid();
            grid.setKey(key);
            grid.setView(this.getView());
            grid.setEntryKey(key);
            e.setControl(grid);
        }
    }

    /**
     * Lets the supplement click through as soon as any trip grid has a selected row. Only when
     * every grid's selection is empty does it show a tip and cancel the click.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if(itemKey.equals(SUPPLEMENTINVOICE)){
            int tripCount = (int) getView().getFormShowParameter().getCustomParam(TRIP_COUNT);
            for(int i =0 ; i<tripCount; i++){
                String entryKey = "entryap" + i;
                EntryGrid control = getControl(entryKey);
                int[] selectRows = control.getSelectRows();
                if(selectRows.length != 0){
                    return;
                }
            }
            this.getView().showTipNotification(ResManager.loadKDString("请先选中差旅明细，再导入发票。", "TripExpenseSupPlugin_0", "fi-er-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }

    /**
     * The click key is written to the parent page cache, and the invoice picker is opened on the
     * parent view (getExtView), because the imported invoices belong to the parent bill.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if(itemKey.equals(SUPPLEMENTINVOICE)){
            IFormView extView = getExtView();
            extView.getPageCache().put("clickKey", SUPPLEMENTINVOICE);
            showSelectedInvoicePage("",extView, itemKey);
        }
    }

    /**
     * Both company lookups read the parent bill, since this dialog's own data has no company
     * fields.
     */
    @Override
    public DynamicObject getCostCompanyDO() {
        return (DynamicObject) getView().getParentView().getModel().getValue(this.getCostCompanyKey());
    }

    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        return (DynamicObject) getView().getParentView().getModel().getValue("company");
    }

    /**
     * Builds one collapsible grid layout per trip, with a selection checkbox column that
     * getSelectRows depends on, and three columns: expense item text, amount with scale 2, and
     * invoice number text. Each field id and key gets the trip index appended so that they match
     * the properties from registDynamicProps. For example, trip 1 uses "expenseitem1",
     * "orientryamount1" and "invoiceno_entry1".
     */
    private List<EntryAp> createDynamicEntryAp(int tripCount) {
        List list = new ArrayList(tripCount);
        for (int index = 0; index < tripCount; index++) {
            EntryAp entryAp = new EntryAp();
            entryAp.setKey("entryap" + index);
            entryAp.setName(new LocaleString(ResManager.loadKDString("差旅明细", "TripExpenseSupPlugin_1", "fi-er-formplugin", new Object[0])));
            entryAp.setShowSelChexkbox(true);
            entryAp.setCollapsible(true);

            EntryFieldAp expenseItemAp = new EntryFieldAp();
            expenseItemAp.setId(EXPENSE_ITEM + index);
            expenseItemAp.setKey(EXPENSE_ITEM + index);
            expenseItemAp.setName(new LocaleString(ResManager.loadKDString("差旅项目", "TripExpenseSupPlugin_2", "fi-er-formplugin", new Object[0])));
            expenseItemAp.setFireUpdEvt(false);
            TextField expenseItem = new TextField();
            expenseItem.setId(EXPENSE_ITEM + index);
            expenseItem.setKey(EXPENSE_ITEM + index);
            expenseItemAp.setField(expenseItem);

            EntryFieldAp oriAmountAp = new EntryFieldAp();
            oriAmountAp.setId(ORI_ENTRY_AMOUNT + index);
            oriAmountAp.setKey(ORI_ENTRY_AMOUNT + index);
            oriAmountAp.setName(new LocaleString(ResManager.loadKDString("报销金额", "TripExpenseSupPlugin_3", "fi-er-formplugin", new Object[0])));
            oriAmountAp.setFireUpdEvt(false);
            DecimalField oriAmount = new DecimalField();
            oriAmount.setId(ORI_ENTRY_AMOUNT + index);
            oriAmount.setKey(ORI_ENTRY_AMOUNT + index);
            oriAmount.setScale(2);
            oriAmountAp.setField(oriAmount);

            EntryFieldAp invoiceNoAp = new EntryFieldAp();
            invoiceNoAp.setId(INVOICE_NO_ENTRY + index);
            invoiceNoAp.setKey(INVOICE_NO_ENTRY + index);
            invoiceNoAp.setName(new LocaleString(ResManager.loadKDString("发票号码", "TripExpenseSupPlugin_4", "fi-er-formplugin", new Object[0])));
            invoiceNoAp.setFireUpdEvt(false);
            TextField invoiceNo = new TextField();
            invoiceNo.setId(INVOICE_NO_ENTRY + index);
            invoiceNo.setKey(INVOICE_NO_ENTRY + index);
            invoiceNoAp.setField(invoiceNo);

            entryAp.getItems().add(expenseItemAp);
            entryAp.getItems().add(oriAmountAp);
            entryAp.getItems().add(invoiceNoAp);

            list.add(entryAp);
        }

        return list;
    }

    private FlexPanelAp createFlexPanelAp(){
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey(TRIP_PANEL);
        return panelAp;
    }

    /**
     * Registers one entry collection per trip on the "er_tripinvoicesup" entity. The entry and all
     * its properties are dbIgnore, so they live only in the page model and are never saved.
     * Property names carry the index, keeping each entry's fields distinct within the single
     * entity.
     */
    private void registDynamicProps(MainEntityType newMainType, int tripCount) {
        MainEntityType headContainer = (MainEntityType) newMainType.getAllEntities().get("er_tripinvoicesup");

        for (int index = 0; index < tripCount; index++) {
            EntryProp entryProp = new EntryProp();
            entryProp.setName("entryap" + index);
            entryProp.setDisplayName(new LocaleString(ResManager.loadKDString("差旅明细", "TripExpenseSupPlugin_1", "fi-er-formplugin", new Object[0])));
            entryProp.setDbIgnore(true);
            entryProp.setAlias("");
            // No default rows; rows are added only by initTripGridData.
            entryProp.setDefaultRows(0);

            EntryType entryType = new EntryType();
            entryType.setName("entryap" + index);
            entryType.setExtendName("entryap" + index);
            entryType.setDbIgnore(true);

            LongProp entryId = new LongProp();
            IntegerProp seq = new IntegerProp();
            entryId.setDbIgnore(true);
            entryId.setPrimaryKey(true);
            entryId.setName("Id" + index);
            entryId.setDisplayName(new LocaleString("Id"));
            entryId.setAlias("");

            seq.setDbIgnore(true);
            seq.setName("seq" + index);
            seq.setDisplayName(new LocaleString(ResManager.loadKDString("序号", "TripExpenseSupPlugin_5", "fi-er-formplugin", new Object[0])));
            seq.setAlias("");

            // Despite the variable name, this is the invoice-number text property.
            TextProp traveler = new TextProp();
            traveler.setDbIgnore(true);
            traveler.setName("invoiceno_entry" + index);
            traveler.setDisplayName(new LocaleString(ResManager.loadKDString("发票号码", "TripExpenseSupPlugin_4", "fi-er-formplugin", new Object[0])));
            traveler.setAlias("");

            DecimalProp oriAmount = new DecimalProp();
            oriAmount.setDbIgnore(true);
            oriAmount.setName("orientryamount" + index);
            oriAmount.setDisplayName(new LocaleString(ResManager.loadKDString("报销金额", "TripExpenseSupPlugin_3", "fi-er-formplugin", new Object[0])));
            oriAmount.setAlias("");
            oriAmount.setScale(2);

            TextProp expenseItem = new TextProp();
            expenseItem.setDbIgnore(true);
            expenseItem.setName("expenseitem" + index);
            expenseItem.setDisplayName(new LocaleString(ResManager.loadKDString("差旅项目", "TripExpenseSupPlugin_2", "fi-er-formplugin", new Object[0])));
            expenseItem.setAlias("");

            entryType.registerSimpleProperty(entryId);
            entryType.registerSimpleProperty(seq);
            entryType.registerSimpleProperty(traveler);
            entryType.registerSimpleProperty(expenseItem);
            entryType.registerSimpleProperty(oriAmount);

            entryProp.setItemType(entryType);

            headContainer.registerCollectionProperty(entryProp);
        }
    }

    /**
     * Replaces each trip entry's rows with copies of the parent trip's "entryentity" rows: invoice
     * number, the expense item's name as plain text, and amount. Each copy also stores the parent
     * row's primary key under "id" + index, which getSelectedItems later uses to find the parent
     * row again. Trip positions are assumed to match between TRIP_COUNT and the parent's
     * "tripentry" order.
     */
    private void initTripGridData(IFormView parentView, IDataModel parentModel, DynamicObject dataEntity) {
        int tripCount = (int) getView().getFormShowParameter().getCustomParam(TRIP_COUNT);

        DynamicObjectCollection tripEntry = parentModel.getEntryEntity("tripentry");

        for (int index = 0; index < tripCount; index++) {
            DynamicObject tripInfoOb = tripEntry.get(index);
            DynamicObjectCollection entryEntity = tripInfoOb.getDynamicObjectCollection("entryentity");

            // 取动态分录数据集合
            DynamicObjectCollection tripRows = dataEntity.getDynamicObjectCollection("entryap" + index);
            DynamicObjectType type = tripRows.getDynamicObjectType();
            // Cleared first so that a rebuild does not append to rows that are already there.
            tripRows.clear();
            for (int entityIndex = 0; entityIndex < entryEntity.size(); entityIndex++) {
                DynamicObject dynamicObject = entryEntity.get(entityIndex);
                DynamicObject newRow = new DynamicObject(type);
                newRow.set(INVOICE_NO_ENTRY + index, dynamicObject.getString("invoiceno_entry"));
                newRow.set(EXPENSE_ITEM + index, dynamicObject.getDynamicObject("expenseitem").getString("name"));
                newRow.set(ORI_ENTRY_AMOUNT + index, dynamicObject.getBigDecimal("orientryamount"));
                newRow.set("id" + index, dynamicObject.getPkValue());
                tripRows.add(newRow);
            }
        }
    }

    /**
     * Returns the names of the referenced base data records joined with a full-width semicolon.
     * When the bill is not marked as multi-traveler, it returns an empty string and the list is
     * not read.
     */
    private String getTravelerNames(boolean isTravelers, MulBasedataDynamicObjectCollection travelers) {
        if (!isTravelers) {
            return "";
        }
        return travelers.stream().map(traveler -> traveler.getDynamicObject("fbasedataid").getString("name"))
                .collect(Collectors.joining("；"));
    }

    /**
     * Writes the parent trip's detail values into this model one row at a time, passing row i and
     * the trip index along with each field name suffixed by the trip index. It assumes the rows
     * from createNewData exist and are in the same order as the parent's "entryentity".
     */
    private void loadParentData(IFormView parentView, IDataModel parentModel, int tripIndex){
        DynamicObject tripEntry = parentModel.getEntryEntity("tripentry").get(tripIndex);
        DynamicObjectCollection entryEntity = tripEntry.getDynamicObjectCollection("entryentity");

        for(int i = 0; i < entryEntity.size(); i++){
            DynamicObject dynamicObject = entryEntity.get(i);
            getModel().setValue("orientryamount"+tripIndex, dynamicObject.getBigDecimal("orientryamount"), i, tripIndex);
            getModel().setValue("expenseitem"+tripIndex, dynamicObject.getDynamicObject("expenseitem").getString("name"), i, tripIndex);
            getModel().setValue("invoiceno_entry"+tripIndex, dynamicObject.getString("invoiceno_entry"), i, tripIndex);
        }
    }

    /**
     * Runs after invoices are imported. Each selected parent detail row is linked to every
     * imported invoice: one PropBo per invoice carries its entry id and serial number into
     * InvoiceUtils.buildMapinfo, and the expense fields are then refreshed. With no imported
     * invoice entries it logs and stops; with no selected rows it skips linking but still runs the
     * currency check.
     */
    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext invoiceContext) {
        IDataModel parentModel = getParentModel();
        List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
        // 更新发票关联的关联项信息
        if (invoiceEntryBOs == null || invoiceEntryBOs.size() == 0) {
            log.error("没有选择待后补发票的费用明细分录, 或是没有发票导入");
            return;
        }
        Set<Long> newInvoiceIds = invoiceEntryBOs.stream().map(v -> v.getEntryId()).collect(Collectors.toSet());

        List<DynamicObject> selectedItems = getSelectedItems();
        if (CollectionUtils.isNotEmpty(selectedItems)) {
            Set<Long> expenseIds = selectedItems.stream().map(item -> (Long) item.getPkValue()).collect(Collectors.toSet());
            List<PropBo> propBos = new ArrayList<>(invoiceEntryBOs.size());
            for(int i = 0; i < invoiceEntryBOs.size(); i++){
                PropBo propBo = new PropBo();
                propBo.setInvoiceEntryId(invoiceEntryBOs.get(i).getEntryId());
                propBo.setSerialNo(invoiceEntryBOs.get(i).getSerialNo());
                propBos.add(propBo);
            }
            InvoiceUtils.buildMapinfo(parentModel, expenseIds, propBos);
            SimpleRelateExpenseOrTripItemAndInvoiceUtil.refreshExpenseField(parentModel, getBillOfInvoice(), expenseIds, newInvoiceIds);
        }

        // 发票均未指定币种时, 将 iscurrency 置为 true
        Set<Long> invoiceCurrencyId = invoiceContext.getInvoiceEntryBOs().stream().map(bo -> bo.getInvoiceCurrencyId()).collect(Collectors.toSet());
        // The set collapses to just null when no imported invoice has a currency id. In that case
        // the parent's "iscurrency" is set to true.
        if (invoiceCurrencyId.isEmpty() || (invoiceCurrencyId.size() == 1 && invoiceCurrencyId.contains(null))) {
            parentModel.setValue("iscurrency", true);
        }

    }

    /**
     * Order matters: the parent's validation label and import flag are set first, then the parent
     * invoice entry is refreshed and sendFormAction pushes the parent's changes to its client, and
     * the dialog refreshes itself last.
     */
    @Override
    protected void loadAfterProcessUpdateView() {
        // 刷新发票校验结果
        updateInvoiceValidateSummary(this.getView());
        this.setImportInvoice(true);
        // 将变更提交至父页面
        IFormView parentView = this.getView().getParentView();
        parentView.updateView("invoiceentry");
        this.getView().sendFormAction(parentView);
        this.getView().updateView();
    }

    protected BillOfInvoice getBillOfInvoice() {
        return BillOfInvoice.TripReimburseBill;
    }


    /**
     *
     * @param imported 是否导入过发票
     */
    protected void setImportInvoice(boolean imported) {
        String billStatus = (String)this.getParentModel().getValue("billstatus");
        billStatus = StringUtils.defaultIfBlank(billStatus, "A");
        boolean needSuppleInvoice = (Boolean)this.getParentModel().getValue("needsuppleinvoice");
        if (!LOCKSUPPLEMENTSTATUSSET.contains(billStatus) && needSuppleInvoice) {
            this.getView().getParentView().getPageCache().put(IMPORTINVOICE, imported ? "1" : "0");
        }
    }

    private IDataModel getParentModel () {
        return this.getView().getParentView().getModel();
    }

    /**
     * Lists the numbers of parent invoice rows whose "ie_validatest" is NOT_OK, joined with a
     * full-width comma, in a localized "failed check" message on the parent label. For example,
     * two failing rows "001" and "002" give "001，002" inside the template. With none failing, the
     * label is set to an empty string. It does nothing when the parent invoice entry has no
     * "ie_validatest" property.
     */
    @Override
    public void updateInvoiceValidateSummary(IFormView view) {
        IDataModel parentModel = getParentModel();
        EntityType entityType = parentModel.getDataEntityType().getAllEntities().get("invoiceentry");
        if (entityType.getProperty("ie_validatest") == null) return;

        DynamicObjectCollection invoiceHeadDOs = parentModel.getEntryEntity("invoiceentry");

        String notOKInvoiceNos = invoiceHeadDOs.stream().filter(entry -> StringUtils.equals(entry.getString("ie_validatest"), InvoiceVO.CheckStatus.NOT_OK.getValue()))
                .map(entry -> entry.getString("invoiceno")).collect(Collectors.joining("，"));
        String validateSummary = "";
        if (StringUtils.isNotBlank(notOKInvoiceNos)) {
            validateSummary = String.format(ResManager.loadKDString("发票“%1$s”%2$s", "AbstractImportInvoiceForReimPCPlugin_13", "fi-er-formplugin", new Object[0]), notOKInvoiceNos, ResManager.loadKDString("查验不通过。", "AbstractImportInvoiceForReimPCPlugin_21", "fi-er-formplugin", new Object[0]));
        }
        Label label = view.getParentView().getControl("invoice_validate_summary");
        if (label != null) {
            label.setText(validateSummary);
        }
    }

    @Override
    public IFormView getExtView () {
        return getView().getParentView();
    }

    @Override
    protected String getCloseCallBackKey(){
        return SUPPLEMENTINVOICE;
    }

    @Override
    protected Set<String> getCurrentPageInvoiceSerialNos() {
        IDataModel parentModel = getParentModel();
        DynamicObjectCollection invoiceEntryDOs = parentModel.getEntryEntity("invoiceentry");
        // 当前页面已经存在的发票序列号, 用于过滤弹窗中已经选择过的发票
        return invoiceEntryDOs.stream().map(invoiceEntryDO -> invoiceEntryDO.getString("serialno")).collect(Collectors.toSet());
    }

    /**
     * Maps grid selections back to the parent's detail rows. First it indexes every detail row
     * under every trip by primary key, so a duplicate key there would make Collectors.toMap throw.
     * Then each selected row's stored "id" + index is looked up, and ids with no parent row are
     * skipped.
     */
    @Override
    protected List<DynamicObject> getSelectedItems() {
        List<DynamicObject> selectItems = new ArrayList<>();
        int tripCount = (int) getView().getFormShowParameter().getCustomParam(TRIP_COUNT);
        DynamicObjectCollection tripEntry = getParentModel().getEntryEntity("tripentry");
        Map<Long, DynamicObject> parentDetails = tripEntry.stream().flatMap(trip -> trip.getDynamicObjectCollection("entryentity").stream())
                .collect(Collectors.toMap(detail -> (Long) detail.getPkValue(), detail -> detail));
        for(int tripRowIndex =0 ; tripRowIndex<tripCount; tripRowIndex++){
            String entryKey = "entryap" + tripRowIndex;
            EntryGrid control = getControl(entryKey);
            // 获取用户当前选中行
            int[] selectRows = control.getSelectRows();
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(entryKey);
            for(int selectRow : selectRows){
                DynamicObject selectRowObj = entryEntity.get(selectRow);
                long id = selectRowObj.getLong("id"+tripRowIndex);
                DynamicObject dynamicObject = parentDetails.get(id);
                if (dynamicObject != null) selectItems.add(dynamicObject);
            }
        }
        return selectItems;
    }


}
