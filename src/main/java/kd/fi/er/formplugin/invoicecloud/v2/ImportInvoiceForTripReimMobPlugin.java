/*
 * Mobile trip-reimbursement form plugin that feeds trip-specific services into the inherited
 * invoice import flow and lets users view the invoices behind a trip item. The import buttons
 * start the mobile import. When the mobile import page closes, the returned JSON is logged, parsed
 * and applied to the parent view's model, and its attachments are saved. A click on
 * "image_invoice" gathers serial numbers for the current item row of the current trip row. It
 * opens them in the invoice mini program, using the invoice cloud config of the parent bill's cost
 * company. Company values come from the parent view's model; only billCompany tolerates a missing
 * parent view.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.TripRemoveSameItemServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

import org.apache.commons.lang3.StringUtils;

public class ImportInvoiceForTripReimMobPlugin extends AbstractImportInvoiceForReimMobPlugin {
    private static final Log log = LogFactory.getLog(ImportInvoiceForTripReimMobPlugin.class);

    /**
     * Item rows live inside each trip row: click reads entryentity from within a tripentry row.
     */
    private final String TRIP_ITEM_ENTRY = "entryentity";

    private final String TRIP_ENTRY = "tripentry";

    /**
     * Handled the same way as "btn_add_invoice" in click.
     */
    private final String BTN_IMPORT_INVOICE_DEV = "importinvoicedev";

    @Override
    protected String getItemEntryEntityKey() {
        return "entryentity";
    }

    @Override
    protected void loadAfterProcessUpdateView(){
        super.loadAfterProcessUpdateView();
        // Refreshes the item entry after the inherited update, so rows loaded by the import become
        // visible.
        this.getView().updateView("entryentity");
    }

    @Override
    public IInvoiceService getBeforeCreateItemServiceImpl(InvoiceContext invoiceContext) {
        // Runs before item creation and works on this form's model.
        return new TripRemoveSameItemServiceImpl(invoiceContext,this.getModel());
    }

    @Override
    public IInvoiceService getMappingItemImpl(InvoiceContext invoiceContext) {
        // Mapping uses the parent view's full data entity, not this form's, together with the
        // TripItem bill type.
        return new MappingItemWithOrgInvoiceServiceImp(invoiceContext,this.getBillType(),this.getView().getParentView().getModel().getDataEntity(true));
    }

    @Override
    protected void processWhenInvoiceIsDisable() {

    }

    @Override
    protected void processWhenInvoiceIsEnable() {
        // Hides the add button only when the Xh invoice cloud is enabled but not enabled for
        // mobile; otherwise visibility is left as it is.
        if (KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud() && !KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloudInMob()) {
            this.getView().setVisible(false,"btn_add_invoice");
        }

    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        // Passes isOrgOffset so entry creation follows the organisation offset setting.
        CreateTripItemEntryServiceImpl createtripitementryservice= new CreateTripItemEntryServiceImpl(invoiceContext, this.getModel(), this.isOrgOffset());
        return createtripitementryservice;
    }

    @Override
    public boolean isPc() {
        return false;
    }

    @Override
    public String getCustomeEventName() {
        return "alreadyBackFromInvoiceCloud";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The three keys that click handles after the inherited click.
        this.addClickListeners(BTN_IMPORT_INVOICE_DEV, "image_invoice", "btn_add_invoice");
    }


    @Override
    public void click(EventObject evt) {
        // The super call runs first, so inherited click handling happens before these branches.
        super.click(evt);
        if (evt.getSource() instanceof Control) {
            Control ctl = (Control) evt.getSource();
            if (StringUtils.equalsIgnoreCase(ctl.getKey(), BTN_IMPORT_INVOICE_DEV)
                    || StringUtils.equalsIgnoreCase(ctl.getKey(), "btn_add_invoice")) {
                // 导入发票
                importInvoiceMob(ctl.getKey());
            } else if (StringUtils.equalsIgnoreCase(ctl.getKey(), "image_invoice")) {
                // 查看发票
                int tripItemIndex = this.getModel().getEntryCurrentRowIndex(TRIP_ITEM_ENTRY);
                // The item index is taken as a position inside the current trip row's entryentity
                // collection, not across all trips.
                int tripIndex = this.getModel().getEntryCurrentRowIndex(TRIP_ENTRY);
                DynamicObject tripItemEntryDO = this.getModel().getDataEntity(true)
                        .getDynamicObjectCollection(TRIP_ENTRY).get(tripIndex)
                        .getDynamicObjectCollection(TRIP_ITEM_ENTRY).get(tripItemIndex);
                Long tripItemId = (Long) tripItemEntryDO.getPkValue();
                // Starts with serial numbers linked to the item's entry id; more may be appended
                // from merge entries.
                List<String> serialNos = this.getSerialNosByItemEntryId(tripItemId);
                String rawInvoiceNo = tripItemEntryDO.getString("invoiceno_entry");
                String rawInvoiceCode = tripItemEntryDO.getString("invoicelink");
                // The merge-entry lookup runs only when both the invoice number and the link value
                // are non-empty.
                if (StringUtils.isNotEmpty(rawInvoiceNo) && StringUtils.isNotEmpty(rawInvoiceCode)) {
                    // Splits on commas and also adds the whole raw string, so "A,B" yields
                    // {"A","B","A,B"} while a single "A" stays {"A"}.
                    Set<String> invoiceNos = Arrays.stream(rawInvoiceNo.split(",")).collect(Collectors.toSet());
                    Set<String> invoiceCodes = Arrays.stream(rawInvoiceCode.split(",")).collect(Collectors.toSet());
                    invoiceNos.add(rawInvoiceNo);
                    invoiceCodes.add(rawInvoiceCode);
                    List<String> serialNosFromInvoiceMergeEntry = getSerialNosByInvoiceNoAndCode(invoiceNos, invoiceCodes);
                    serialNos.addAll(serialNosFromInvoiceMergeEntry);
                }
                // showInvoiceList returns without opening anything when the list is empty.
                showInvoiceList(serialNos);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if (Objects.equals(actionId, "IMPORT_INVOICE_IN_MOB")) {
            Object returnData = event.getReturnData();
            // Non-JSON results reach the simulator only when both the intranet flag and the mobile
            // simulator setting are on.
            if (returnData instanceof JSONObject) {
                JSONObject importInvoiceReturnData = (JSONObject) returnData;
                log.info("【发票云】发票云移动端返回过来的数据为:" + importInvoiceReturnData.toJSONString());
                InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, "",
                        ResManager.loadKDString("【发票云】发票云移动端返回", "ImportInvoice_2", "fi-er-formplugin"),
                        String.format(ResManager.loadKDString("【发票云】发票云移动端返回过来的数据为:%s", "ImportInvoice_3", "fi-er-formplugin"),
                                importInvoiceReturnData.toJSONString()));
                SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(importInvoiceReturnData.toJSONString(), SimpleXhInvoiceVO.class);
                if (simpleXhInvoiceVO.getInvoiceData() != null && !simpleXhInvoiceVO.getInvoiceData().isEmpty()) {
                    // On a false result the page rule runs and the attachment save below is
                    // skipped.
                    if (!handleXhInvoice(this, simpleXhInvoiceVO, this.getView().getParentView().getModel())) {
                        invoiceDeletePageRule(isDeleting());
                        return;
                    }
                }
                // Reached whether or not invoice data was present.
                InvoicePluginUtils.saveAttachment(this, this.getView(), simpleXhInvoiceVO.getAttachData());
            } else if (ErStdConfig.getBoolean("intranet") && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
                InvoicePluginUtils.mobTest(this, returnData);
            }
            invoiceDeletePageRule(isDeleting());
        }
        // Runs for every closed callback, not just the mobile import action.
        InvoicePluginUtils.handleDeleteAttachment(this, new InvoiceEvent<>(event));
    }

    @Override
    public void showInvoiceList(List<String> serialNos) {
        if (serialNos == null || serialNos.isEmpty()) {
            log.info("发票序列号为空, 不需要查看发票");
            return;
        }
        // The config is looked up from the cost company id, which is null when the parent bill has
        // no cost company.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(getCostCompanyId()));
        ShowInvoiceCloudPageUtil.showAllInvoiceListInMiniProgram(this, config, serialNos);
    }

    @Override
    public String getTaxRegNum() {
        // Returns null when no config exists for the cost company; otherwise returns the config's
        // tax registration number.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(getCostCompanyId());
        if (config == null) {
            return null;
        }
        return config.getTaxRegnum();
    }

    private Long getCostCompanyId() {
        // A missing cost company is logged and reported as a null id rather than raising an error.
        DynamicObject costCompanyDO = getCostCompanyDO();
        if (costCompanyDO == null) {
            log.info("当前单据费用承担公司为空");
            return null;
        }
        return ErCommonUtils.getPk(costCompanyDO);
    }

    @Override
    public DynamicObject getCostCompanyDO() {
        // Reads "costcompany" from the parent view's model with no null check on the parent view,
        // unlike billCompany.
        return (DynamicObject) this.getView().getParentView().getModel().getValue("costcompany");
    }

    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        // Ignores the passed entity and delegates to billCompany.
        return billCompany();
    }

    /**
     * Returns null when there is no parent view or its entity type has no "company" property, so
     * callers must handle null.
     */
    protected DynamicObject billCompany() {
        IFormView view = this.getView();
        IFormView pView = view.getParentView();
        if(pView != null) {
            IDataModel model = pView.getModel();
            if(model.getDataEntityType().getProperty("company") != null) {
                return (DynamicObject) model.getValue("company");
            }
        }
        return null;
    }

    @Override
    protected long billCompany4Mob() {
        // 取不到单据公司时返回 0
        long companyid =0;
        DynamicObject billCompany = billCompany();
        if (billCompany != null){
            // The primary key of the parent bill's company, converted to long.
            companyid = ErCommonUtils.getPk(billCompany());
        }
        return companyid;
    }

    @Override
    protected String getClickKey() {
        // The mobile add button, also one of the import keys handled in click.
        return "btn_add_invoice";
    }
}
