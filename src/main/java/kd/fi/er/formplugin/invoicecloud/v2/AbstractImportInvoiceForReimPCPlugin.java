/*
 * Adds the PC-side invoice cloud behaviour to reimbursement bill forms: toolbar clicks, hyperlinks
 * on the invoice number, operations and property changes all route here, and they act on the
 * model's invoice entries. Import and view open invoice cloud pages, passing the serial numbers
 * already on the bill. Editing rebuilds the invoice through the pre-handle and copy services, then
 * patches the matching invoiceentry row and its invoiceitementry rows in place, or deletes the row
 * and re-imports it when the structure changed. Validation sends unchecked or failed rows to the
 * cloud one at a time, writes the results back and saves the bill. The entries are linked by
 * invoiceheadentryid and invoiceentryid.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.provider.param.req.ValidateInvocieReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.ValidateInvocieRespParam;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoicePcClientInterface;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract base for PC reimbursement plugins. Subclasses supply the item entry key and the hooks
 * left empty here, chiefly editExpenseOrTripItemEntry, which receives the amount deltas produced
 * when an invoice is edited in place.
 */
public abstract class AbstractImportInvoiceForReimPCPlugin extends AbstractImportInvoiceForReimPlugin implements HyperLinkClickListener, InvoicePcClientInterface {
    private final static Log log = LogFactory.getLog(AbstractImportInvoiceForReimPCPlugin.class);

    /**
     * The same key serves as the import toolbar item and as the close callback key, through
     * getCloseCallBackKey. That is why the currency guard in beforeItemClick and the dev branch in
     * itemClick both fire for the import button.
     */
    private static final String HEAD_IMPORT_INVOICE = "selectinvoice";
    private static final String HEAD_VIEW_INVOICE_LIST = "viewinvoice";
    /**
     * Used both as the toolbar item key for editing and as the close callback key of the edit page
     * opened by showEditInvoicePage.
     */
    public static final String EDIT_INVOICE = "editinvoice";

    @Override
    protected String getCloseCallBackKey() {
        return HEAD_IMPORT_INVOICE;
    }


    @Override
    protected void loadAfterProcessUpdateView() {
        // The super call runs first, so the collapse state and validate summary are computed from
        // the rows the load has just produced.
        super.loadAfterProcessUpdateView();
        showIfInvoiceInfo();
        updateInvoiceValidateSummary(this.getView());
    }

    /**
     * Expands the invoice container when invoiceentry has at least one row and collapses it when
     * empty. It then defers to PublicBillUtil for the entry's own display state, so both run on
     * every refresh.
     */
    private void showIfInvoiceInfo() {
        int entryRowCount = this.getModel().getEntryRowCount("invoiceentry");
        AdvContainer invoiceAdvContainer = this.getControl("invoice_entry_container");
        if (entryRowCount > 0) {
            invoiceAdvContainer.setCollapse(false);
        } else {
            invoiceAdvContainer.setCollapse(true);
        }
        PublicBillUtil.showInvoiceEntry(this.getView());
    }


    /**
     * Runs the same refresh as after load. Then, only when a cost company is set and invoice cloud
     * is enabled for it, it refreshes the automapinvoice field and shows or hides the mapping
     * buttons to match that field. Without a cost company the button visibility is left as the
     * form defines it.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.showIfInvoiceInfo();
        this.updateInvoiceValidateSummary(this.getView());
        Object costCompany = this.getModel().getValue("costcompany");
        if (costCompany != null) {
            Long costCompanyId = ErCommonUtils.getPk(costCompany);
            boolean invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled(costCompanyId);
            if (invoiceIsEnabled) {
                updateAutomapinvoiceEnable();
                Boolean isAutoMapInvoice = (Boolean) this.getModel().getValue("automapinvoice");
                this.toggleAutoMapInvoice(isAutoMapInvoice.booleanValue());
            }
        }
    }

    /**
     * The delete-attachment button is visible only when the cost company has a primary key and
     * invoice cloud is enabled for it. A missing company or key hides it without querying the
     * config.
     */
    @Override
    protected void setDeleteAttachButtonVisible() {
        Long costCompanyId = ErCommonUtils.getPk(this.getCostCompanyDO());
        boolean invoiceIsEnabled = costCompanyId == null ? false : KingdeeInvoiceCloudConfig.isEnabled(costCompanyId.longValue());
        this.getView().setVisible(invoiceIsEnabled, new String[]{"deleteattach"});
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        String itemEntryEntityKey = this.getItemEntryEntityKey();
        // The hyperlink listener is attached only when the subclass gives a non-empty item entry
        // key and that control exists on the form. Otherwise hyperLinkClick never receives clicks
        // from that grid.
        if (StringUtils.isNotEmpty(itemEntryEntityKey) && this.getControl(this.getItemEntryEntityKey()) != null) {
            ((EntryGrid)this.getControl(this.getItemEntryEntityKey())).addHyperClickListener(this);
        }

    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Guards only the import button. When no company resolves from the bill, the click is let
        // through unchecked.
        if (StringUtils.equals(itemKey, this.getCloseCallBackKey())) {
            DynamicObject company = this.getCompany(this.getModel().getDataEntity(true));
            if (company != null) {
                // The invoice currency configured for the company must exist. A null id cancels
                // the click before any currency lookup.
                Long invoiceEntry = SystemParamterUtil.getInvoiceEntryCurrency((Long)company.getPkValue());
                if (invoiceEntry == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前设置的“发票币种”不可用，请联系管理员设置导入发票的币种。", "ImportInvoiceForTripReimPCPlugin_1", "fi-er-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }

                // Only these fields are loaded from the cache, and enable is the one checked. A
                // currency record that cannot be found, giving null, does not cancel the click;
                // only a found but disabled one does.
                String selectPropties = "id,createorg,number,name,enable";
                DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(invoiceEntry, "bd_currency", selectPropties);
                if (currency != null && !currency.getBoolean("enable")) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前设置的“发票币种”不可用，请联系管理员设置导入发票的币种。", "ImportInvoiceForTripReimPCPlugin_1", "fi-er-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
        }

    }


    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // In dev mode with that flag off, the import button skips the selection page. It runs
        // QueryBySerialNoAction with a fixed argument, parses the returned JSON into InvoiceVOs
        // and feeds them straight to executeProcess. Parse or processing errors are logged and
        // shown, and the method returns so none of the branches below run.
        if (ErStdConfig.isDev() && !ErStdConfig.getShowImportInvoiceDataSimulatorPC() && itemKey.equals(getCloseCallBackKey())) {
            QueryBySerialNoAction action = new QueryBySerialNoAction("test");
            String apiReturnJson = action.execute();

            try {
                List<InvoiceVO> invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson);
                executeProcess(invoiceVOs);
            } catch (Exception e) {
                log.error(e);
                getView().showErrorNotification(e.getMessage());
            }

            return;
        }

        if (StringUtils.equalsIgnoreCase(itemKey, HEAD_IMPORT_INVOICE)) {
            // Matching is case-insensitive here but exact for the other keys. All serial numbers
            // already on the bill are sent to the selection page as one comma-joined string.
            showSelectedInvoicePage(String.join(",", getAllSerialNos()), getExtView(), itemKey);
        } else if (StringUtils.equals(itemKey, HEAD_VIEW_INVOICE_LIST)) {
            showInvoiceList(getAllSerialNos());
        } else if (StringUtils.equals(itemKey, EDIT_INVOICE)) {
            // In dev mode the edit button bypasses the edit page. A fixed sample invoice in JSON
            // is parsed and passed to editInvoice, with its own serial number serving as both the
            // old and the new key.
            if (ErStdConfig.isDev()) {
                String invoiceJson = "{\"salerName\": \"new示例销售方\"," +
                        "\"invoiceMoney\": \"64773.62\"," +
                        "\"proxyMark\": \"\"," +
                        "\"downloadUrl\": \"https://invoice.example/file/public\"," +
                        "\"remark\": \"示例地址A座\"," +
                        "\"authenticateFlag\": 1," +
                        "\"payee\": \"\"," +
                        "\"checkStatus\": \"1\"," +
                        "\"salerTaxNo\": \"SELLERTAXNO0000000\"," +
                        "\"invoiceType\": \"4\"," +
                        "\"invoiceNo\": \"new21433383\"," +
                        "\"buyerAddressPhone\": \"示例地址B座 000-00000000\"," +
                        "\"salerAccount\": \"示例银行0000000000000000000\"," +
                        "\"originalGraphUrl\": \"https://invoice.example/file/thumbnail\"," +
                        "\"amount\": \"64773.62\"," +
                        "\"buyerTaxNo\": \"BUYERTAXNO00000000\"," +
                        "\"validateMessage\": \"发票抬头与企业名称不一致,发票抬头与企业税号不一致\"," +
                        "\"drawer\": \"\"," +
                        "\"reviewer\": \"\"," +
                        "\"invoiceDate\": \"2019-10-01\"," +
                        "\"buyerName\": \"new示例购买方\"," +
                        "\"invoiceCode\": \"new4403181130\"," +
                        "\"serialNo\": \"e901bafdc2dc4a838f82e5f638f7992c0\"," +
                        "\"checkCode\": \"\"," +
                        "\"checkFlag\": 1," +
                        "\"totalAmount\": \"68512.97\"," +
                        "\"salerAddressPhone\": \"示例地址C座 000-00000000\"," +
                        "\"checkTime\": \"\"," +
                        "\"buyerAccount\": \"示例银行1111111111111111111\"," +
                        "\"authenticateTime\": \"\"," +
                        "\"rotationAngle\": \"0\"," +
                        "\"snapshotUrl\": \"https://invoice.example/file/snapshot\"," +
                        "\"taxAmount\": \"3739.35\"," +
                        "\"totalAmountCn\": \"\"," +
                        "\"invoiceStatus\": \"0\"," +
                        "\"items\": [{\"unitPrice\": \"41996.2857142857\"," +
                        "\"taxRate\": \"0.050000\"," +
                        "\"unit\": \" \"," +
                        "\"num\": \"1.0000000000\"," +
                        "\"detailAmount\": \"41996.29\"," +
                        "\"specModel\": \" \"," +
                        "\"goodsCode\": \"3040502000000000000\"," +
                        "\"taxAmount\": \"2099.81\"," +
                        "\"goodsName\": \"*经营租赁*2019年1月房屋租金\"}," +
                        "{\"unitPrice\": \"16356.8207547170\"," +
                        "\"taxRate\": \"0.060000\"," +
                        "\"unit\": \" \"," +
                        "\"num\": \"1.0000000000\"," +
                        "\"detailAmount\": \"16356.82\"," +
                        "\"specModel\": \" \"," +
                        "\"goodsCode\": \"3040801000000000000\"," +
                        "\"taxAmount\": \"981.41\"," +
                        "\"goodsName\": \"*企业管理服务*2019年1月管理费\"}," +
                        "{\"unitPrice\": \"3644.0094339623\"," +
                        "\"taxRate\": \"0.060000\"," +
                        "\"unit\": \" \"," +
                        "\"num\": \"1.0000000000\"," +
                        "\"detailAmount\": \"364.40\"," +
                        "\"specModel\": \" \"," +
                        "\"goodsCode\": \"3040000000000000000\"," +
                        "\"taxAmount\": \"21.864\"," +
                        "\"goodsName\": \"*现代服务*2019年1月空调服务费\"}," +
                        "{\"unitPrice\": \"1.0000000000\"," +
                        "\"taxRate\": \"0.160000\"," +
                        "\"unit\": \" \"," +
                        "\"num\": \"2740.0000000000\"," +
                        "\"detailAmount\": \"8990.00\"," +
                        "\"specModel\": \" \"," +
                        "\"goodsCode\": \"1100101020000000000\"," +
                        "\"taxAmount\": \"1438.40\"," +
                        "\"goodsName\": \"*供电*2018年12月电费\"}," +
                        "{\"unitPrice\": \"3.2524271845\"," +
                        "\"taxRate\": \"0.030000\"," +
                        "\"unit\": \" \"," +
                        "\"num\": \"11.2200000000\"," +
                        "\"detailAmount\": \"36.50\"," +
                        "\"specModel\": \" \"," +
                        "\"goodsCode\": \"1100300000000000000\"," +
                        "\"taxAmount\": \"1.09\"," +
                        "\"goodsName\": \"*水冰雪*2018年12月水费\"}]," +
                        "\"expenseStatus\": \"1\"}";

                InvoiceVO invoiceVO = JSON.parseObject(invoiceJson, InvoiceVO.class);
                this.editInvoice(invoiceVO.getSerialNo(), invoiceVO);
                return;
            }
            // A negative current row index means no invoiceentry row is selected, so editing is
            // refused with a tip.
            int invoiceEntryRowIndex = this.getModel().getEntryCurrentRowIndex("invoiceentry");
            if (invoiceEntryRowIndex < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选中一行发票，再进行编辑。", "AbstractImportInvoiceForReimPCPlugin_0", "fi-er-formplugin", new Object[0]));
            } else if (StringUtils.isBlank((String)this.getModel().getValue("serialno", invoiceEntryRowIndex))) {
                this.getView().showTipNotification(ResManager.loadKDString("所选发票不是来自发票云，无法修改。", "AbstractImportInvoiceForReimPCPlugin_1", "fi-er-formplugin", new Object[0]));
            } else {
                this.showEditInvoicePage((String)this.getModel().getValue("serialno", invoiceEntryRowIndex));
            }
        }

        // These checks sit outside the else-if chain, so they are evaluated for every click. Since
        // the keys differ, at most one branch in the whole method acts.
        if (StringUtils.equals("bar_syncattachment", itemKey)) {
            InvoicePluginUtils.getInvoiceAttachments(this);
        }

        if (StringUtils.equals("deleteattach", itemKey)) {
            // In dev mode the delete-attachment handler is called directly with a synthetic close
            // event carrying delete_attach_callback_key and no return data, instead of opening the
            // selection page.
            if (ErStdConfig.isDev()) {
                ClosedCallBackEvent event = new ClosedCallBackEvent(this, "delete_attach_callback_key", null);
                InvoicePluginUtils.handleDeleteAttachment(this, new InvoiceEvent<>(event));
                return;
            }
            this.showDeleteAttachPage();
        }

    }

    public void hyperLinkClick(HyperLinkClickEvent hlcEvent) {
        String fieldName = hlcEvent.getFieldName();
        int rowIndex = hlcEvent.getRowIndex();
        // Only the invoiceno hyperlink is handled, and the row index comes from the event rather
        // than the grid's current row.
        if (StringUtils.equals(fieldName, "invoiceno")) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            String invoiceFrom = (String) getModel().getValue("invoicefrom", rowIndex);
            // For an invoice cloud row, the list shows the row's own serial plus every serial
            // merged under it. Example: row serial A with invoicemerge rows (A,B), (A,C) and (X,D)
            // gives {A,B,C}. The set also drops duplicates.
            if (StringUtils.equals(invoiceFrom, InvoiceFrom.InvoiceCloud.getValue())) {
                DynamicObjectCollection invoiceMergeEntryDOs = new DynamicObjectCollection();
                // Not every bill type has an invoicemerge entry. Checking the property first
                // avoids reading a missing collection; without it, the empty collection means only
                // the row's own serial is shown.
                boolean hasInvoiceMergeEntry = dataEntity.getDataEntityType().getProperties().containsKey("invoicemerge");
                if (hasInvoiceMergeEntry) {
                    invoiceMergeEntryDOs = dataEntity.getDynamicObjectCollection("invoicemerge");
                }
                String serialNo = (String)this.getModel().getValue("serialno", rowIndex);
                Set<String> serialNos = Sets.newHashSet(new String[]{serialNo});
                Set<String> serialNosFromInvoiceMergeEntry = (Set)invoiceMergeEntryDOs.stream().filter((invoiceMerge) -> {
                    return StringUtils.equals(invoiceMerge.getString("keyserialno"), serialNo);
                }).map((invoiceMerge) -> {
                    return invoiceMerge.getString("serialno_merge");
                }).collect(Collectors.toSet());
                serialNos.addAll(serialNosFromInvoiceMergeEntry);
                showInvoiceList(new ArrayList<>(serialNos));
            } else if (StringUtils.equals(invoiceFrom, InvoiceFrom.ManualAdd.getValue()) && getModel().getProperty("billingpoolid") != null) {
                Long poolId = (Long) getModel().getValue("billingpoolid", rowIndex);
                if (poolId != null && poolId != 0) {
                    viewBillingPoolBill(poolId);
                }
            }
        }
    }

    /**
     * 查看对应开票池单据
     *
     * @param poolId 开票池单据ID
     */
    private void viewBillingPoolBill(Long poolId) {
        // The bill is opened only if it still exists; otherwise nothing happens and no message is
        // shown. It opens read-only in a new main tab, with setHasRight(true) set on the
        // parameter.
        boolean exists = QueryServiceHelper.exists("er_billingpool", poolId);
        if (exists) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setPkId(poolId);
            parameter.setFormId("er_billingpool");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setHasRight(true);
            this.getView().showForm(parameter);
        }
    }

    /**
     * 展示导入发票按钮
     */
    protected void showSingleLineImportInvoice(Boolean inoviceSwitch) {
        String entryName = getView().getEntityId();
        IFormView view = getView();
        // On daily reimbursement bills the two import buttons are mutually exclusive. With the
        // switch on and specialbill equal to "B", selectinvoicenomerge1 is shown and selectinvoice
        // hidden; any other specialbill value reverses that. With the switch off, both are hidden.
        if (ErEntityTypeUtils.isDailyReimburseBill(entryName)) {
            //日常费用报销单: specialbill 为 B 时显示不合并的导入发票按钮
            boolean isShow = StringUtils.equals("B", (String) view.getModel().getValue("specialbill"));
            view.setVisible(!isShow && inoviceSwitch, HEAD_IMPORT_INVOICE);
            view.setVisible(isShow && inoviceSwitch, HEAD_IMPORT_INVOICE + "nomerge1");
        } else {
            view.setVisible(inoviceSwitch, HEAD_IMPORT_INVOICE);
        }
        // The expense-side import button follows the switch on every bill type.
        getView().setVisible(inoviceSwitch, "expenseimportinvoice");
    }

    /**
     * Empty by default; subclasses override it to react when invoice cloud is enabled.
     */
    protected void processWhenInvoiceIsEnable() {
    }

    /**
     * Empty by default; subclasses override it to react when invoice cloud is disabled.
     */
    protected void processWhenInvoiceIsDisable() {
    }

    @Override
    public void showInvoiceList(List<String> serialNos) {
        // Blank serials are removed from the caller's list in place, so the list passed in must be
        // modifiable. An empty result is still passed on to the list page.
        serialNos.removeIf(serialNo -> StringUtils.isBlank(serialNo));
        String taxRegNum = this.getTaxRegNum();
        // A tax registration number is required to query invoice cloud. Without one, the user is
        // asked to configure it and no page opens.
        if (StringUtils.isBlank(taxRegNum)) {
            getView().showTipNotification(ResManager.loadKDString("请先维护组织的发票云配置。", "AbstractImportInvoiceForReimPCPlugin_2", "fi-er-formplugin", new Object[0]));
            return;
        }
        ShowInvoiceCloudPageUtil.viewInvoiceLst_pc(this, this.getModel(), serialNos, ErCommonUtils.getPk(this.getCostCompanyDO()));
    }

    protected void showEditInvoicePage(final String serialNo) {
        // The edit page closes back to this plugin under the EDIT_INVOICE key.
        ShowInvoiceCloudPageUtil.showEditInvoicePC(this, getModel(), serialNo, new CloseCallBack(this, EDIT_INVOICE));
    }

    /**
     * Rebuilds the edited invoice into entry objects, then finds the invoiceentry row whose
     * serialno equals oldSerialNo. If the invoice type, the number of items, or any item's goods
     * code or tax rate changed, the row is deleted and the invoice re-imported. Otherwise the
     * header and item rows are updated in place, and linked expense rows receive amount deltas.
     * When no row matches, the bill is left unchanged.
     */
    public void editInvoice(String oldSerialNo, InvoiceVO invoiceVO) {
        if (StringUtils.isEmpty(invoiceVO.getSerialNo())) {
            this.getView().showTipNotification(ResManager.loadKDString("发票序列号为空，请检查数据。", "AbstractImportInvoiceForReimPCPlugin_25", "fi-er-formplugin", new Object[0]));
            return;
        }
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection invoiceHeadDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        DynamicObjectCollection invoiceItemDOs = dataEntity.getDynamicObjectCollection("invoiceitementry");
        InvoiceContext invoiceContext = new InvoiceContext();
        this.buildInvoiceConfig(invoiceContext);
        // The context carries exactly this one VO, so get(0) further down is always its header.
        invoiceContext.getInvoiceVOs().add(invoiceVO);
        IInvoiceService addInvoiceItemService = this.getPreHandleInvoiceServiceImpl(invoiceContext);
        IInvoiceService copyInvoiceVOToInvoiceEntryBOServiceImpl = new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext, this.getView().getEntityId());

        try {
            // The pre-handle service must run before the copy service that fills the entry
            // objects. On any failure the error is shown and the bill is left as it was.
            addInvoiceItemService.process();
            copyInvoiceVOToInvoiceEntryBOServiceImpl.process();
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
            log.error(e);
            return;
        }

        InvoiceEntryBO invoiceEntryBO = invoiceContext.getInvoiceEntryBOs().get(0);
        List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceContext.getInvoiceItemEntryBOs();

        //根据序列号找到发票分录行
        for(int i = 0; i < invoiceHeadDOs.size(); ++i) {
            DynamicObject invoiceHeadDO = invoiceHeadDOs.get(i);
            String serialNo = invoiceHeadDO.getString("serialno");
            if (StringUtils.equals(serialNo, oldSerialNo)) {
                String invoiceType = invoiceHeadDO.getString("invoicetype");
                if (!StringUtils.equals(invoiceType, invoiceEntryBO.getInvoiceType())) {
                    log.info("发票类型不一致: old>>>" + invoiceType + "; new>>>" + invoiceEntryBO.getInvoiceType());
                    this.editInvoiceByRemoveAndAdd(i, invoiceVO);
                    return;
                }
                Long invoiceHeadEntryId = (Long)invoiceHeadDO.getPkValue();
                // Item rows belong to a header through invoiceheadentryid, which holds the header
                // row's primary key.
                List<DynamicObject> oldInvoiceItemEntryDOs = (List)invoiceItemDOs.stream().filter((invoiceItem) -> {
                    return Objects.equals(invoiceItem.getLong("invoiceheadentryid"), invoiceHeadEntryId);
                }).collect(Collectors.toList());
                //编辑前后明细数量、税率、税收分类编码有变化时，先删除后重新导入
                oldInvoiceItemEntryDOs.sort((a, b) -> {
                    return Integer.compare(a.getInt("seq"), b.getInt("seq"));
                });
                if (oldInvoiceItemEntryDOs.size() != invoiceItemEntryBOs.size()) {
                    log.info("编辑前后的发票明细数量不一样多: oldSize>>>" + oldInvoiceItemEntryDOs.size() + ";newSize>>>" + invoiceItemEntryBOs.size());
                    this.editInvoiceByRemoveAndAdd(i, invoiceVO);
                    return;
                }

                for(int itemIndex = 0; itemIndex < oldInvoiceItemEntryDOs.size(); ++itemIndex) {
                    DynamicObject oldInvoiceItem = oldInvoiceItemEntryDOs.get(itemIndex);
                    InvoiceItemEntryBO newInvoiceItem = invoiceItemEntryBOs.get(itemIndex);
                    BigDecimal oldTaxRate = oldInvoiceItem.getBigDecimal("invoiceitemtaxrate");
                    BigDecimal newTaxRate = newInvoiceItem.getInvoiceItemTaxRate();
                    //编辑前后发票明细的税率或税收分类编码不一致
                    if (!StringUtils.equals(oldInvoiceItem.getString("goodscode"), newInvoiceItem.getGoodsCode()) || Math.abs(oldTaxRate.subtract(newTaxRate).doubleValue()) > 0.001D) {
                        log.info("编辑前后发票明细的税率或税收分类编码不一致: oldGoodCode>>>" + oldInvoiceItem.getString("goodscode") + "new>>>" + newInvoiceItem.getGoodsCode());
                        log.info("oldTaxRate>>>" + oldTaxRate + "; new>>>" + newTaxRate);
                        this.editInvoiceByRemoveAndAdd(i, invoiceVO);
                        return;
                    }
                }

                //发票头修改
                BigDecimal oldAirportConstrFeeAmount = invoiceHeadDO.getBigDecimal("invoiceairportconstfee");
                this.editInvoiceHeadEntry(model, invoiceEntryBO, i, invoiceHeadDO);
                //费用明细和发票明细修改
                this.editExptenseItemEntryAndInvoiceItemEntry(invoiceItemDOs, invoiceItemEntryBOs, invoiceHeadDO, oldAirportConstrFeeAmount);
            }
        }
    }

    /**
     * Walks every item row in collection order and acts on those of this header. The new-item
     * index advances only on matching rows, so the nth matching row is paired with the nth new
     * item, which relies on the counts already being equal.
     */
    private void editExptenseItemEntryAndInvoiceItemEntry(DynamicObjectCollection invoiceItemDOs, List<InvoiceItemEntryBO> invoiceItemEntryBOs, DynamicObject invoiceHeadDO, BigDecimal oldAirportConstrFeeAmount) {
        Long invoiceHeadEntryId = (Long)invoiceHeadDO.getPkValue();
        int invoiceItemBOIndex = 0;
        for (int itemRowIndex = 0; itemRowIndex < invoiceItemDOs.size(); itemRowIndex++) {
            DynamicObject oldInvoiceItemDO = invoiceItemDOs.get(itemRowIndex);
            if (Objects.equals(oldInvoiceItemDO.getLong("invoiceheadentryid"), invoiceHeadEntryId)) {
                InvoiceItemEntryBO invoiceItemBO = invoiceItemEntryBOs.get(invoiceItemBOIndex);
                long expenseItemEntryId = oldInvoiceItemDO.getLong("itementryid");
                //若存在费用明细,则执行金额的差异变更
                if (expenseItemEntryId != 0L) {
                    InvoiceEditItemBean invoiceEditItemBean = new InvoiceEditItemBean();
                    // Deltas are new minus old. Example: old tax 2099.81 and exclude 41996.29, new
                    // 2100.00 and 42000.00, give a tax delta of 0.19, an exclude delta of 3.71 and
                    // a total of 3.90. The airport fee delta comes from the header, so each linked
                    // item of the invoice carries the same value.
                    invoiceEditItemBean.setDeltaTaxAmount(invoiceItemBO.getInvoiceItemTaxAmout().subtract(oldInvoiceItemDO.getBigDecimal("invoiceitemtaxamout")));
                    invoiceEditItemBean.setDeltaExcludeTaxAmount(invoiceItemBO.getExcludeAmount().subtract(oldInvoiceItemDO.getBigDecimal("excludeamount")));
                    invoiceEditItemBean.setDeltaAirportConstructionFee(invoiceItemBO.getInvoiceEntryBO().getAirportConstructionFee().subtract(oldAirportConstrFeeAmount));
                    invoiceEditItemBean.setDeltaTotalAmount(invoiceEditItemBean.deltaTaxAmount.add(invoiceEditItemBean.deltaExcludeTaxAmount));
                    // The numbers and codes of every invoice header linked to that expense row are
                    // joined with commas. That expense row's invoice references therefore list all
                    // its invoices, not just the edited one.
                    List<DynamicObject> invoiceHeadDOs = getInvoiceHeadDOsByItemEntryId(expenseItemEntryId);
                    String joinInvoiceNo = invoiceHeadDOs.stream().map(head -> head.getString("invoiceno"))
                            .collect(Collectors.joining(","));
                    String joinInvoiceCode = invoiceHeadDOs.stream().map(head -> head.getString("invoicecode"))
                            .collect(Collectors.joining(","));
                    invoiceEditItemBean.setInvoiceNo(joinInvoiceNo);
                    invoiceEditItemBean.setInvoiceCode(joinInvoiceCode);
                    this.editExpenseOrTripItemEntry(expenseItemEntryId, invoiceEditItemBean);
                }
                //不论是否存在费用明细,都更新发票明细表的字段信息
                this.getModel().setValue("unitprice", invoiceItemBO.getUnitPrice(), itemRowIndex);
                this.getModel().setValue("unit", invoiceItemBO.getUnit(), itemRowIndex);
                this.getModel().setValue("excludeamount", invoiceItemBO.getExcludeAmount(), itemRowIndex);
                this.getModel().setValue("specmodel", invoiceItemBO.getSpecModel(), itemRowIndex);
                this.getModel().setValue("invoiceitemtaxamout", invoiceItemBO.getInvoiceItemTaxAmout(), itemRowIndex);
                this.getModel().setValue("num", invoiceItemBO.getNum(), itemRowIndex);
                this.getModel().setValue("goodsname", invoiceItemBO.getGoodsName(), itemRowIndex);
                ++invoiceItemBOIndex;
            }
        }
    }

    /**
     * 费用明细编辑修改-其他费用或者差旅费用
     */
    protected void editExpenseOrTripItemEntry(long expenseItemEntryId, InvoiceEditItemBean invoiceEditItemBean) {
    }

    private void editInvoiceHeadEntry(IDataModel model, InvoiceEntryBO invoiceEntryBO, int i, DynamicObject invoiceHeadDO) {
        // Captured before any writes. The offset is refreshed only when the old one was above
        // 1e-6: an old 0 stays untouched, while an old 3739.35 becomes the new tax amount.
        boolean offsetAmountIsGTZero = invoiceHeadDO.getBigDecimal("offsetamount").compareTo(BigDecimal.valueOf(1.0E-6D)) > 0;
        model.setValue("invoicecode", invoiceEntryBO.getInvoiceCode(), i);
        model.setValue("invoiceno", invoiceEntryBO.getInvoiceNo(), i);
        model.setValue("invoicedate", invoiceEntryBO.getInvoiceDate(), i);
        model.setValue("totalamount", invoiceEntryBO.getTotalAmount(), i);
        model.setValue("alltaxrate", invoiceEntryBO.getAllTaxRate(), i);
        model.setValue("taxrate_invoice", invoiceEntryBO.getTaxRate(), i);
        model.setValue("taxamount_invoice", invoiceEntryBO.getTaxAmount(), i);
        model.setValue("passengername", invoiceEntryBO.getPassengerName(), i);
        if (offsetAmountIsGTZero) {
            model.setValue("offsetamount", invoiceEntryBO.getTaxAmount(), i);
        }

        model.setValue("validatemessage", invoiceEntryBO.getValidateMessage(), i);
        // The remark is cut to at most 1024 characters, ending with an ellipsis when truncated; a
        // null remark stays null.
        String remarkInvoice = StringUtils.abbreviate(invoiceEntryBO.getRemark_Invoice(), 1024);
        model.setValue("remark_invoice", remarkInvoice, i);
        model.setValue("buyerorgname", invoiceEntryBO.getBuyerOrgName(), i);
        model.setValue("makeoutcompname", invoiceEntryBO.getMakeOutCompanyName(), i);
        // The row takes the new serial number, so later lookups and cloud calls for this row use
        // it instead of oldSerialNo.
        model.setValue("serialno", invoiceEntryBO.getSerialNo(), i);
        model.setValue("invoiceairportconstfee", invoiceEntryBO.getAirportConstructionFee(), i);
    }

    /**
     * The fallback for structural edits. The header row is dropped at its index, and the VO goes
     * through the normal import pipeline as a single new invoice.
     */
    private void editInvoiceByRemoveAndAdd(int invoiceEntryIndex, InvoiceVO invoiceVO) {
        log.info("通过先删除后导入的形式修改发票,删除分录行 invoiceEntryIndex：" + invoiceEntryIndex);
        this.getModel().deleteEntryRow("invoiceentry", invoiceEntryIndex);
        this.executeProcess(Lists.newArrayList(new InvoiceVO[]{invoiceVO}));
    }

    /**
     * Carries the amount deltas and joined invoice references from the item update pass to
     * editExpenseOrTripItemEntry.
     */
    static class InvoiceEditItemBean {
        /**
         * Set as the tax delta plus the excluded-amount delta; the airport fee delta is kept
         * separately and is not part of it.
         */
        private BigDecimal deltaTotalAmount;
        private BigDecimal deltaAirportConstructionFee;
        private BigDecimal deltaTaxAmount;
        private BigDecimal deltaExcludeTaxAmount;
        /**
         * Codes of all invoices linked to the expense row, comma-joined.
         */
        private String invoiceCode;
        /**
         * Numbers of all invoices linked to the expense row, comma-joined, in the same order as
         * the codes.
         */
        private String invoiceNo;

        public BigDecimal getDeltaTotalAmount() {
            return deltaTotalAmount;
        }

        public void setDeltaTotalAmount(BigDecimal deltaTotalAmount) {
            this.deltaTotalAmount = deltaTotalAmount;
        }

        public BigDecimal getDeltaAirportConstructionFee() {
            return deltaAirportConstructionFee;
        }

        public void setDeltaAirportConstructionFee(BigDecimal deltaAirportConstructionFee) {
            this.deltaAirportConstructionFee = deltaAirportConstructionFee;
        }

        public BigDecimal getDeltaTaxAmount() {
            return deltaTaxAmount;
        }

        public void setDeltaTaxAmount(BigDecimal deltaTaxAmount) {
            this.deltaTaxAmount = deltaTaxAmount;
        }

        public BigDecimal getDeltaExcludeTaxAmount() {
            return deltaExcludeTaxAmount;
        }

        public void setDeltaExcludeTaxAmount(BigDecimal deltaExcludeTaxAmount) {
            this.deltaExcludeTaxAmount = deltaExcludeTaxAmount;
        }

        public String getInvoiceCode() {
            return invoiceCode;
        }

        public void setInvoiceCode(String invoiceCode) {
            this.invoiceCode = invoiceCode;
        }

        public String getInvoiceNo() {
            return invoiceNo;
        }

        public void setInvoiceNo(String invoiceNo) {
            this.invoiceNo = invoiceNo;
        }
    }

    /**
     * Subclasses may override this to open the invoice list from a differently named operation.
     */
    protected String getShowInvoiceListOpKey() {
        return "showinvoicelist";
    }

    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // The list operation is matched case-insensitively. The two validation operations need an
        // exact key.
        if (StringUtils.equalsIgnoreCase(operateKey, this.getShowInvoiceListOpKey())) {
            List<String> serialNos = this.getAllSerialNos();
            this.showInvoiceList(serialNos);
        } else if (operateKey.equals("validateallinvoice")) {
            this.valiateAllInvoice();
        } else if (operateKey.equals("validateselectedinvoice")) {
            this.valiateSelectedInvocie();
        }

    }

    /**
     * Validates every header row whose status is unchecked or not passed, provided invoice cloud
     * is enabled for the cost company. Example: three rows with statuses OK, NOT_OK and UNCHECK
     * yield indexes [1, 2] for validation.
     */
    public void valiateAllInvoice() {
        boolean invoiceCloudEnable = KingdeeInvoiceCloudConfig.isEnabled((Long)this.getCostCompanyDO().getPkValue());
        if (!invoiceCloudEnable) {
            this.getView().showTipNotification(ResManager.loadKDString("当前费用承担公司未启用发票云，请先启用。", "AbstractImportInvoiceForReimPCPlugin_15", "fi-er-formplugin", new Object[0]));
        } else {
            int invoiceHeadCount = this.getModel().getDataEntity(true).getDynamicObjectCollection("invoiceentry").size();
            // Built before the count check. Zero rows gives an empty array, but the tip below is
            // shown first, so the array is never used in that case.
            int[] invoiceRowIndexs = IntStream.range(0, invoiceHeadCount).toArray();
            if (invoiceHeadCount <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("当前单据无任何发票，无需查验。", "AbstractImportInvoiceForReimPCPlugin_16", "fi-er-formplugin", new Object[0]));
            } else {
                int[] notOkInvoiceHeadRowIndexs = this.getNotOkInvoiceHeadRowIndexIn(invoiceRowIndexs);
                if (notOkInvoiceHeadRowIndexs != null && notOkInvoiceHeadRowIndexs.length != 0) {
                    this.validateInvoice(notOkInvoiceHeadRowIndexs);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前单据所有发票无需再查验。", "AbstractImportInvoiceForReimPCPlugin_6", "fi-er-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Like valiateAllInvoice, but starts from the grid's selected rows. An empty selection gets
     * its own tip before any status filtering.
     */
    public void valiateSelectedInvocie() {
        boolean invoiceCloudEnable = KingdeeInvoiceCloudConfig.isEnabled((Long)this.getCostCompanyDO().getPkValue());
        if (!invoiceCloudEnable) {
            this.getView().showTipNotification(ResManager.loadKDString("当前费用承担公司未启用发票云，请先启用。", "AbstractImportInvoiceForReimPCPlugin_15", "fi-er-formplugin", new Object[0]));
        } else {
            EntryGrid invoiceHeadEntryGrid = (EntryGrid)this.getControl("invoiceentry");
            int[] selectRows = invoiceHeadEntryGrid.getSelectRows();
            if (selectRows != null && selectRows.length != 0) {
                int[] notOkInvoiceHeadRowIndexs = this.getNotOkInvoiceHeadRowIndexIn(selectRows);
                if (notOkInvoiceHeadRowIndexs != null && notOkInvoiceHeadRowIndexs.length != 0) {
                    this.validateInvoice(notOkInvoiceHeadRowIndexs);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("所选发票无需再查验。", "AbstractImportInvoiceForReimPCPlugin_18", "fi-er-formplugin", new Object[0]));
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选中查验未通过的发票。", "AbstractImportInvoiceForReimPCPlugin_17", "fi-er-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 查验给定行的发票
     *
     * @param notOkInvoiceHeadIndexs 待查验的发票行号
     */
    private void validateInvoice(int[] notOkInvoiceHeadIndexs) {
        // Checks each given row against the invoice cloud, one call per row, reusing a single
        // request whose serial number is changed each time. A passing row is set to OK and takes
        // the returned serial, which is also copied to its item and expense link rows. Failing
        // rows are reported by invoice number. The bill is then saved.
        log.info("发票查验不通过的row Index:" +  Arrays.toString(notOkInvoiceHeadIndexs));
        if (notOkInvoiceHeadIndexs != null && notOkInvoiceHeadIndexs.length != 0) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection invoiceHeadDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
            ValidateInvocieReqParam validateInvoiceReqParam = new ValidateInvocieReqParam();
            String taxRegNum = this.getTaxRegNum();
            validateInvoiceReqParam.setTaxRegNum(taxRegNum);
            validateInvoiceReqParam.setInvoiceCompanyId((Long)this.getCostCompanyDO().getPkValue());
            // Bill-level fields are set once; only the serial number changes inside the loop.
            validateInvoiceReqParam.setBillId(APIHelper.getBillNoCachedInCloud(dataEntity));
            validateInvoiceReqParam.setEntityName(dataEntity.getDataEntityType().getName());
            validateInvoiceReqParam.setRealBillId(dataEntity.getLong("id"));
            List<Integer> notOkAfterValidateIndexs = Lists.newArrayList();

            for (int rowIndex : notOkInvoiceHeadIndexs) {
                DynamicObject needValidateInvoiceDO = invoiceHeadDOs.get(rowIndex);
                validateInvoiceReqParam.setSerialNo(needValidateInvoiceDO.getString("serialno"));
                ValidateInvocieRespParam validateResult;
                try {
                    // A service exception aborts the whole run without saving. Rows already marked
                    // OK earlier in the loop keep their new values in the model.
                    validateResult = APIHelper.validateInvoice(validateInvoiceReqParam);
                } catch (Exception e) {
                    log.error(e);
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString( "发票云查验服务异常，异常原因：%1$s。", "AbstractImportInvoiceForReimPCPlugin_22", "fi-er-formplugin", new Object[0]), e.getMessage()));
                    return;
                }

                if (validateResult.isPass()) {
                    // A passing result without a serial number is reported and left unchanged. It
                    // is not counted as failed either, so it is missing from the failure message.
                    if (StringUtils.isEmpty(validateResult.getInvoiceVO().getSerialNo())) {
                        this.getView().showTipNotification(ResManager.loadKDString("发票序列号为空，请检查数据。", "AbstractImportInvoiceForReimPCPlugin_25", "fi-er-formplugin", new Object[0]));
                    } else {
                        this.getModel().setValue("ie_validatest", InvoiceVO.CheckStatus.OK.getValue(), rowIndex);
                        this.getModel().setValue("serialno", validateResult.getInvoiceVO().getSerialNo(), rowIndex);
                        // The item and expense link entries are updated only when the form defines
                        // their serial fields. Their rows are matched by the header's primary key,
                        // not by the old serial.
                        if (this.getModel().getProperty("invoiceitemserialno") != null) {
                            DynamicObjectCollection invoiceItemDOs = dataEntity.getDynamicObjectCollection("invoiceitementry");

                            for(int i = 0; i < invoiceItemDOs.size(); ++i) {
                                // The boxed primary key is unboxed, so this is a numeric
                                // comparison rather than a reference comparison.
                                if (invoiceItemDOs.get(i).getLong("invoiceheadentryid") == (Long)needValidateInvoiceDO.getPkValue()) {
                                    invoiceItemDOs.get(i).set("invoiceitemserialno", validateResult.getInvoiceVO().getSerialNo());
                                }
                            }
                        }

                        if (this.getModel().getProperty("invoiceexpserialno") != null) {
                            DynamicObjectCollection invoiceExpDOs = dataEntity.getDynamicObjectCollection("invoiceandexpense");

                            for(int i = 0; i < invoiceExpDOs.size(); ++i) {
                                if (invoiceExpDOs.get(i).getLong("invoiceentryid") == (Long)needValidateInvoiceDO.getPkValue()) {
                                    invoiceExpDOs.get(i).set("invoiceexpserialno", validateResult.getInvoiceVO().getSerialNo());
                                }
                            }
                        }
                    }
                } else {
                    notOkAfterValidateIndexs.add(rowIndex);
                }
            }

            // The summary refresh runs before the notification and save, so it reflects the
            // statuses just written.
            this.updateInvoiceValidateSummary(this.getView());
            if (notOkAfterValidateIndexs.isEmpty()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("全部查验通过。", "AbstractImportInvoiceForReimPCPlugin_19", "fi-er-formplugin", new Object[0]));
            } else {
                String notOkInvoiceNos = notOkAfterValidateIndexs.stream().map((index) -> {
                    return invoiceHeadDOs.get(index).getString("invoiceno");
                }).collect(Collectors.joining("、"));
                this.getView().showTipNotification(String.format(ResManager.loadKDString("发票“%s”查验未通过。", "AbstractImportInvoiceForReimPCPlugin_20", "fi-er-formplugin", new Object[0]), notOkInvoiceNos));
            }

            // Saving after validation persists the new statuses and serials, even when some rows
            // failed.
            this.getView().invokeOperation("save");
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("选中的发票已全部查验通过, 无需再次查验。", "AbstractImportInvoiceForReimPCPlugin_9", "fi-er-formplugin", new Object[0]));
        }
    }

    /**
     * 获取给定行中,查验未通过或未查验的发票行号
     * @param invoiceHeadRowIndexs 给定行
     * @return 行号
     */
    public int[] getNotOkInvoiceHeadRowIndexIn(int[] invoiceHeadRowIndexs) {
        // Returns null when invoiceentry is empty; otherwise returns the given indexes, in their
        // original order, whose status is NOT_OK or UNCHECK. Each index must be within the entry's
        // size.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection invoiceHeadDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        int[] notOkInvoiceHeadIndexs = null;
        if (invoiceHeadDOs != null && !invoiceHeadDOs.isEmpty()) {
            notOkInvoiceHeadIndexs = Arrays.stream(invoiceHeadRowIndexs).filter((i) -> {
                return StringUtils.equals(invoiceHeadDOs.get(i).getString("ie_validatest"), InvoiceVO.CheckStatus.NOT_OK.getValue()) || StringUtils.equals(invoiceHeadDOs.get(i).getString("ie_validatest"), InvoiceVO.CheckStatus.UNCHECK.getValue());
            }).toArray();
        }

        return notOkInvoiceHeadIndexs;
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only a currency change refreshes the validate summary; other properties are left to the
        // super class.
        if ("currency".equals(e.getProperty().getName())) {
            this.updateInvoiceValidateSummary(this.getView());
        }

    }

    /**
     * With auto mapping on, the manual mapping buttons in both the toolbar and the entry are
     * hidden, merge is shown and the import buttons are enabled. With it off, the manual buttons
     * return, and merge and the import buttons are hidden.
     */
    private void toggleAutoMapInvoice(boolean isAutoMapInvoice) {
        this.getView().setVisible(!isAutoMapInvoice, "mapinvoice", "importnotcreateitem", "mapinvoicebyinvoiceno");
        this.getView().setVisible(!isAutoMapInvoice, "mapinvoiceentry", "mapinvoicebyinvoicenoentr");
        this.getView().setVisible(isAutoMapInvoice, "merge");
        this.showSingleLineImportInvoice(isAutoMapInvoice);
    }
}
