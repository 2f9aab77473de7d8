/*
 * Mobile form plugin for a single reimbursement item row that wires invoice-cloud import services
 * to that row and keeps its tax fields in step with the invoices linked to it. The page sits three
 * views deep: its own model holds the row (expense item, tax amount, row id in "enpenseid"), the
 * parent view holds the bill's "invoiceentry" and "invoiceitementry" collections, and the
 * grandparent holds the bill head (company, "automapinvoice"). Invoices for the row come from the
 * parent's collections and from page-cache JSON stored under "invoiceentry" or "invoiceitementry"
 * plus the row id. refreshSingle and showInvoices merge both sources, and closedCallBack consumes
 * the mobile import result.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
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
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DailyReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImplForMob;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpForTripMob;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalMergeExpenseOrTripItemInvoiceForMobServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 报销单移动端导入导票
 */
public class ImportInvoiceForTripReimMobInOneExpenseItem extends AbstractImportInvoiceForReimMobByItemEntry {

    private static final Log log = LogFactory.getLog(ImportInvoiceForTripReimMobInOneExpenseItem.class);

    @Override
    public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext){
        return new DailyReimburseBeforeImportInvoiceServiceImpl(invoiceContext, this.getModel());
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return new CreateTripItemEntryServiceImplForMob(invoiceContext,
            this.getModel());
    }

    @Override
    public CreateInvoiceServiceI getCreateInvoiceService(InvoiceContext invoiceContext) {
        return new CreateInvoiceEntryServiceImpForTripMob(invoiceContext, getOrSetSelectedExpenseEntryId(), this);
    }

    /**
     * Takes the row position from the "index" and "parentIndex" show parameters, using -1 for
     * either one when the opener did not pass it.
     */
    @Override
    public IncrementalServiceI getIncrementalService(InvoiceContext invoiceContext, int index) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Integer expenseItemIndex = (Integer) customParams.get("index");
        if(expenseItemIndex == null){
            expenseItemIndex = -1;
        }
        Integer parentIndex = (Integer)customParams.get("parentIndex");
        if(parentIndex == null){
            parentIndex = -1;
        }
        return new IncrementalMergeExpenseOrTripItemInvoiceForMobServiceImp(invoiceContext,expenseItemIndex,parentIndex);
    }

    @Override
    protected String getCloseCallBackKey() {
        return null;
    }

    @Override
    public void showInvoiceList(List<String> serialNos) {
        return;
    }

    @Override
    public boolean isPc() {
        return Boolean.FALSE;
    }

    @Override
    public String getCustomeEventName() {
        return "alreadyBackFromInvoiceCloud";
    }

    /**
     * Changing the expense item changes its "isoffset" flag, so the offset and tax fields are
     * worked out again.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (StringUtils.equals(name, "expenseitem")) {
            refreshSingle();
        }
    }

    /**
     * Maps items against the parent view's data entity, not this page's; requireNonNull throws if
     * the parent has no model.
     */
    @Override
    public IInvoiceService getMappingItemImpl(InvoiceContext invoiceContext) {
        IFormView view = getExtView();
        IDataModel model = view.getModel();
        return new MappingItemWithOrgInvoiceServiceImp(invoiceContext, getBillType(), Objects.requireNonNull(model).getDataEntity(true));
    }

    /**
     * After the shared load processing, the invoice-number label is refreshed from the row's
     * "invoiceno_entry" value.
     */
    @Override
    protected void loadAfterProcessUpdateView() {
        super.loadAfterProcessUpdateView();
        refreshInvoicNoLbl(this.getView());
    }

    /**
     * Sets "offset", "deductibletax" and "isvactax" on this row. The link set is the parent's
     * item-link rows for this row id plus the cached item BOs whose expense entry matches, each
     * mapped to its invoice entry id. Example: one cached item flagged as offset, taxpayer
     * deductible, and expense item "isoffset" true gives offset true and deductibletax equal to
     * taxamount, say 6.00. If "isoffset" is false instead, the result is offset false and
     * deductibletax 0.
     */
    protected void refreshSingle() {
        IDataModel model = getModel();
        DynamicObject expense = (DynamicObject)model.getValue("expenseitem");
        //商旅不走这段逻辑
        if (ItemFrom.TripBusiness.getValue().equals(model.getValue("itemfrom"))) {
            log.info("商旅不走这段逻辑");
            return;
        }

        IFormView pView = getView().getParentView();
        IDataModel pModel = pView.getModel();

        Set<Long> invoiceIds = pModel.getDataEntity(true)
                .getDynamicObjectCollection("invoiceitementry")
                .stream()
                .filter(invoiceItem -> Objects.equals(getOrSetSelectedExpenseEntryId(), invoiceItem.getLong("itementryid")))
                .map(invoiceItem -> invoiceItem.getLong("invoiceheadentryid"))
                .collect(Collectors.toSet());

        IPageCache pageCache = this.getPageCache();
        String invoiceEntry = pageCache.get("invoiceentry" + getOrSetSelectedExpenseEntryId());
        // With no cache entry for this row these lists may be null, so every later use checks for
        // null first.
        List<InvoiceEntryBO> invoiceEntryBOs =  JSONArray.parseArray(invoiceEntry, InvoiceEntryBO.class);
        String invoiceItemEntry = pageCache.get("invoiceitementry" + getOrSetSelectedExpenseEntryId());
        List<InvoiceItemEntryBO> invoiceItemEntryBOs =  JSONArray.parseArray(invoiceItemEntry, InvoiceItemEntryBO.class);
        if (invoiceItemEntryBOs != null) {
            invoiceIds.addAll(invoiceItemEntryBOs.stream()
                    .filter(invoiceItem -> invoiceItem.getExpenseEntryBO() != null && Objects.equals(getOrSetSelectedExpenseEntryId(), invoiceItem.getExpenseEntryBO().getEntryId()))
                    .map(invoiceItem ->  invoiceItem.getInvoiceEntryBO().getEntryId())
                    .collect(Collectors.toSet()));
        }
        // Company and taxpayer deductibility are read from the bill head, two views up. The
        // company must be set, because its primary key is cast and unboxed to long.
        long companyId =  (Long)((DynamicObject)pView.getParentView().getModel().getValue("company")).getPkValue();
        boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(pView.getParentView().getModel());
        boolean isSpecialInvoice = false;
        boolean isOffset = false;
        // With no linked invoices, offset depends only on the company's manual-expense offset
        // parameter and the expense item's "isoffset" flag.
        if (invoiceIds.isEmpty()) {
            if (expense != null) {
                isOffset = SystemParamterUtil.manuallyaddexpenseoffset(companyId);
                isOffset = isOffset && expense.getBoolean("isoffset");
            }

        } else {
            if (invoiceEntryBOs != null) {
                // A row counts as special VAT only when every cached invoice has type key_4 or
                // key_2. An empty cached list also passes allMatch.
                isSpecialInvoice = invoiceEntryBOs.stream()
                        .allMatch(item -> Objects.equals(item.getInvoiceType(), InvoiceTypeEnum.key_4.getValue())|| Objects.equals(item.getInvoiceType(), InvoiceTypeEnum.key_2.getValue()));
            }
            if (invoiceItemEntryBOs != null) {
                // The standard config flag selects which offset flag on the cached item BOs is
                // trusted: the plain offset flag or the invoice-cloud offset flag.
                if (ErStdConfig.getInvoicesCredits()) {
                    isOffset = invoiceItemEntryBOs.stream()
                            .anyMatch(item -> item.getIsOffset());
                } else {
                    isOffset = invoiceItemEntryBOs.stream()
                            .anyMatch(item -> item.getInvoiceCloudOffset());
                }
            }

            DynamicObjectCollection invoiceEntrys = pModel.getDataEntity(true).getDynamicObjectCollection("invoiceentry");
            // Bill invoice entries whose primary key is among the linked ids. When none match, the
            // values from the cache stay as they are.
            List<DynamicObject> currentList = invoiceEntrys.stream().filter(item -> invoiceIds.contains(item.getPkValue())).collect(Collectors.toList());
            if (!currentList.isEmpty()) {
                DynamicObjectCollection invoiceItemEntrys = pModel.getDataEntity(true).getDynamicObjectCollection("invoiceitementry");
                List<DynamicObject> itemList = invoiceItemEntrys.stream().filter(item -> invoiceIds.contains(item.get("invoiceheadentryid"))).collect(Collectors.toList());
                boolean isSpecialInvoiceEntry = currentList
                        .stream()
                        .allMatch(item -> Objects.equals(item.getString("invoicetype"), InvoiceTypeEnum.key_4.getValue())||Objects.equals(item.getString("invoicetype"), InvoiceTypeEnum.key_2.getValue()));
                boolean isOffsetEntry = InvoiceOffsetUtils.isInvoiceOffset(itemList);
                // With no cached data, the bill entries alone decide the special-VAT flag.
                // Otherwise the cache and the bill entries must both hold it. For offset, either
                // source is enough.
                if (invoiceEntryBOs == null && invoiceItemEntryBOs == null) {
                    isSpecialInvoice =  isSpecialInvoiceEntry;
                } else {
                    isSpecialInvoice = isSpecialInvoiceEntry && isSpecialInvoice;
                }

                isOffset = isOffset || isOffsetEntry;
            }
        }
        // Final gate: offset also needs the taxpayer to be deductible and the expense item to
        // allow offset. It is skipped when no expense item is chosen.
        if (expense != null) {
            isOffset = isOffset && isOrgOffset && expense.getBoolean("isoffset");
        }

        model.setValue("offset", isOffset);
        // When offset is false, deductible tax is forced to zero rather than left at an earlier
        // value.
        BigDecimal deductibletax = BigDecimal.ZERO;
        if (isOffset) {
            deductibletax = (BigDecimal) model.getValue("taxamount");
        }
        model.setValue("deductibletax", deductibletax);
        model.setValue("isvactax", isSpecialInvoice);
    }

    /**
     * If the value or the label control is absent, the label text is left unchanged.
     */
    protected void refreshInvoicNoLbl(IFormView view) {
        Object invoiceno = view.getModel().getValue("invoiceno_entry");
        if (invoiceno != null && view.getControl("invoicenolabel") != null)
            ((Label) view.getControl("invoicenolabel")).setText(invoiceno.toString());
    }

    /**
     * Serial numbers of the given view's invoices that are mapped to the current row, combining
     * the automatic and the manual mapping. The row id is unboxed, so it must be non-null here.
     */
    protected List<String> getSerialNos(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        long itemId = getOrSetSelectedExpenseEntryId();
        Map<Long, Set<Long>> itemInvoiceMap = InvoiceUtils.autoMapInvoiceMappingInfo(dataEntity);
        Map<Long, Set<Long>> InvoiceMap = InvoiceUtils.nonAutoMapInvoiceMappingInfo(dataEntity);
        Set<Long> invoiceIds = new HashSet<>(16);
        Set autoInvoices = itemInvoiceMap.get(itemId);
        Set noAutoInvoices = InvoiceMap.get(itemId);
        if (autoInvoices != null) {
            invoiceIds.addAll(autoInvoices);
        }
        if (noAutoInvoices != null) {
            invoiceIds.addAll(noAutoInvoices);
        }

        // No mapped invoice ids gives an empty list, without scanning the invoice entries.
        if (invoiceIds == null || invoiceIds.isEmpty()) {
            return Collections.emptyList();
        }

        DynamicObjectCollection invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        return invoiceEntryDOs
                .stream()
                .filter(invoiceEntryDO -> invoiceIds.contains(ErCommonUtils.getPk(invoiceEntryDO)))
                .map(invoiceEntryDO -> invoiceEntryDO.getString("serialno"))
                .collect(Collectors.toList());
    }

    /**
     * Serial numbers of every invoice on the view's bill, whatever row it belongs to. The set
     * drops duplicates.
     */
    private Set<String> getBillInvoiceSerialNos(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        return invoiceEntryDOs
                .stream()
                .map(invoiceEntryDO -> invoiceEntryDO.getString("serialno"))
                .collect(Collectors.toSet());
    }

    /**
     * Serial numbers from the invoices cached for the current row only. A blank cache gives an
     * empty list.
     */
    protected List<String> getSerialNosToCache() {
        List<String> serialNosFromPage = new ArrayList<>();
        Long expenseId = getOrSetSelectedExpenseEntryId();
        IPageCache pageCache = this.getPageCache();
        // 当前行下的发票
        String invoiceEntry = pageCache.get("invoiceentry" + expenseId);
        if (StringUtils.isNotBlank(invoiceEntry)) {
            List<InvoiceEntryBO> invoiceEntryBOs =  JSONArray.parseArray(invoiceEntry, InvoiceEntryBO.class);
            serialNosFromPage.addAll(invoiceEntryBOs.stream().map(item -> item.getSerialNo()).collect(Collectors.toList()));
        }

        return serialNosFromPage;
    }

    /**
     * Three controls get click listeners, but click below acts only on the invoice-number label,
     * after super.click has run.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{"importinvoiceallforone", "invoicenolabel","importinvoicemergebyitem"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control ctl = (Control) source;
            String key = ctl.getKey();
            if (StringUtils.equals(key, "invoicenolabel")) {
                showInvoices();
            }
        }
    }

    /**
     * Lists the invoices of this row in the mini program. The serial numbers are the parent view's
     * mapped ones followed by the cached ones, kept as a list, so a number found in both appears
     * twice.
     */
    private void showInvoices() {
        List<String> serialNosFromPage = new ArrayList<>();

        IFormView pView = this.getView().getParentView();
        IDataModel showInvoiceModel = this.getModel();
        // The model passed for display is the bill head's when reachable, else the parent's, else
        // this page's own.
        if (pView != null) {
            // 获取引单自动映射/手动映射后的发票, 主要对于手动映射的发票
            serialNosFromPage.addAll(this.getSerialNos(pView));

            showInvoiceModel = pView.getModel();
            IFormView headView = pView.getParentView();
            if (headView != null) {
                showInvoiceModel = headView.getModel();
            }
        }
        serialNosFromPage.addAll(getSerialNosToCache());
        log.info("点击发票超链接，serialno: " + serialNosFromPage);
        // The invoice-cloud config is looked up by the cost company taken from the bill head.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(getCostCompanyDO()));
        ShowInvoiceCloudPageUtil.showInvoiceListInMiniProgram(this, config, serialNosFromPage,showInvoiceModel);
    }
    /**
     * Handles the return from the mobile import page. Other action ids go straight to the
     * attachment-delete handling, which runs for every close event.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if (Objects.equals(actionId, "IMPORT_INVOICE_IN_MOB")) {
            Object returnData = event.getReturnData();
            if(returnData instanceof JSONObject) {
                JSONObject importInvoiceReturnData = (JSONObject) returnData;
                log.info("【发票云】" + "发票云移动端返回过来的数据为:" + importInvoiceReturnData.toJSONString());
                InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST,"",ResManager.loadKDString("【发票云】发票云移动端返回","ImportInvoice_2","fi-er-formplugin", new Object[0]),String.format(ResManager.loadKDString("【发票云】发票云移动端返回过来的数据为:%s","ImportInvoice_3","fi-er-formplugin", new Object[0]), importInvoiceReturnData.toJSONString()));
                // The returned JSON is logged, written to the invoice log and parsed into an
                // invoice VO before anything is applied.
                SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(importInvoiceReturnData.toJSONString(),SimpleXhInvoiceVO.class);
                if (simpleXhInvoiceVO.getInvoiceData() != null && !simpleXhInvoiceVO.getInvoiceData().isEmpty()) {
                    // Invoice data is applied against the bill head model. When that reports
                    // false, the delete page rule is applied and the attachments in the result are
                    // not saved.
                    if(!handleXhInvoice(this,simpleXhInvoiceVO,this.getView().getParentView().getParentView().getModel())){
                        this.invoiceDeletePageRule(isDeleting());
                        return;
                    }
                }
                InvoicePluginUtils.saveAttachment(this,this.getView(),simpleXhInvoiceVO.getAttachData());

            } else {
                // A non-JSON result is passed to the mobile test helper only when both the
                // "intranet" flag and the mobile import simulator flag are on.
                if (ErStdConfig.getBoolean("intranet") && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
                    InvoicePluginUtils.mobTest(this,returnData);
                }
            }
            this.invoiceDeletePageRule(isDeleting());
        }
        InvoicePluginUtils.handleDeleteAttachment(this,new InvoiceEvent<>(event));
    }

    /**
     * Cost company from the bill head two views up, or null when any view in the chain is missing.
     */
    @Override
    public DynamicObject getCostCompanyDO() {
        DynamicObject costCompanyDO = null;
        IFormView view = this.getView();
        if(view != null){
            IFormView pView = view.getParentView();
            if(pView != null){
                IFormView billHeadView = pView.getParentView();
                if(billHeadView != null){
                    costCompanyDO = (DynamicObject) billHeadView.getModel().getValue(getCostCompanyKey());
                }
            }
        }
        return costCompanyDO;
    }

    /**
     * Reads the head's "automapinvoice" flag and falls back to TRUE when the view chain is
     * incomplete.
     */
    protected Boolean isAutoMapInvoice(){
        IFormView view = this.getView();
        if(view != null){
            IFormView pView = view.getParentView();
            if(pView != null){
                IFormView billHeadView = pView.getParentView();
                if(billHeadView != null){
                    return billHeadView.getModel().getDataEntity(true).getBoolean("automapinvoice");
                }
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Returns the row id from the "enpenseid" field, which also keys this row's page-cache
     * entries. The value is only read here, never set.
     */
    @Override
    protected Long getOrSetSelectedExpenseEntryId(){
        return (Long)getModel().getValue("enpenseid");
    }

    /**
     * Prefers the bill head's company when the head's entity type has a "company" property, and
     * otherwise uses the given entity's company.
     */
    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        IFormView view = this.getView();
        IFormView pView = view.getParentView();
        if(pView != null){
            IFormView headView = pView.getParentView();
            if(headView != null){
                IDataModel model = headView.getModel();
                if(model.getDataEntityType().getProperty("company") != null){
                    return (DynamicObject)model.getValue("company");
                }
            }
        }
        return dataEntity.getDynamicObject("company");
    }

    @Override
    protected boolean isUseExpenseDate() {
        return Boolean.FALSE;
    }

    @Override
    protected int getCurrentIndex() {
        return -1;
    }

    /**
     * On this page the whole data entity is the selected item row.
     */
    @Override
    protected DynamicObject getSelectedItem() {
        return this.getModel().getDataEntity(true);
    }

    /**
     * Fills the label the same way as refreshInvoicNoLbl, then registers the invoice-cloud check
     * callback for this page.
     */
    @Override
    public void afterBindData(EventObject e) {
        Object invoiceno = this.getModel().getValue("invoiceno_entry");
        if (invoiceno != null && this.getControl("invoicenolabel") != null) {
            ((Label) this.getControl("invoicenolabel")).setText(invoiceno.toString());
        }

        ShowInvoiceCloudPageUtil.registCheckback(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.updateInvoiceCloudEnable();
    }

    /**
     * Unlike getSerialNos, this takes every invoice on the parent bill plus this row's cached
     * ones, as a set with no duplicates.
     */
    @Override
    public Set<String> getCurrentPageInvoiceSerialNos() {
        IFormView pView = getExtView();
        Set<String> serialNosFromPage = Sets.newHashSet();
        if (pView != null) {
            serialNosFromPage.addAll(this.getBillInvoiceSerialNos(pView));
        }

        serialNosFromPage.addAll(getSerialNosToCache());
        return serialNosFromPage;
    }

    /**
     * The parent view serves as the extension view, so the mapping and serial-number lookups read
     * the bill's invoice collections from it.
     */
    @Override
    public IFormView getExtView() {
        return this.getView().getParentView();
    }
}
