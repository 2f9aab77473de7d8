/*
 * Mobile plugin that imports invoices from the invoice cloud into a reimbursement bill as a single
 * expense item. The "selectinvoiceallinone" button is registered as a click listener. Its
 * visibility is recomputed after data binding and again whenever the cost company changes, based
 * on the cloud configuration and the automapinvoice flag. When the mobile invoice page closes with
 * action "IMPORT_INVOICE_IN_MOB", the returned JSON is logged, parsed, passed to handleXhInvoice,
 * and its attachments are saved before the page rules are refreshed. The factory methods supply
 * the services for each import step: the pre-import check, expense-item entry creation, and
 * merging all invoices into one.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DailyReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpenseItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoicesInOneServiceImpl;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

import org.apache.commons.lang3.StringUtils;

public class ImportInvoiceForReimMobInOneExpenseItem extends AbstractImportInvoiceForReimMobInOneExpenseItem {

    private static final Log log = LogFactory.getLog(ImportInvoiceForReimMobInOneExpenseItem.class);

    @Override
    protected String getCloseCallBackKey() {
        // The same key is used as the click key and as the control whose visibility is toggled, so
        // the three must stay in step.
        return "selectinvoiceallinone";
    }

    @Override
    public boolean isPc() {
        return false;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the button whose visibility updateImportInvoiceAfterEnableOrDisable controls.
        addClickListeners("selectinvoiceallinone");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs once the bill data is bound, so the button state matches the cost company already
        // stored on the bill.
        updateImportInvoiceAfterEnableOrDisable(getCostCompanyDO());
    }

    /**
     * Shows the button only when a cloud configuration exists for the cost company's primary key
     * and automapinvoice is true; for example, a configuration with automapinvoice false hides it,
     * and so does a missing configuration with automapinvoice true.
     */
    private void updateImportInvoiceAfterEnableOrDisable(DynamicObject costCompanyDO) {
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompanyDO));
        // 是否开启自动发票夹带
        boolean autoMapInvoice = (boolean) this.getModel().getValue("automapinvoice");
        if (config != null && autoMapInvoice) {
            this.getView().setVisible(Boolean.TRUE, "selectinvoiceallinone");
        } else {
            this.getView().setVisible(Boolean.FALSE, "selectinvoiceallinone");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // Returns from any other close action are ignored by this plugin.
        if (Objects.equals(actionId, "IMPORT_INVOICE_IN_MOB")) {
            Object returnData = event.getReturnData();
            if (returnData instanceof JSONObject) {
                JSONObject importInvoiceReturnData = (JSONObject) returnData;
                log.info("【发票云】发票云移动端返回过来的数据为:" + importInvoiceReturnData.toJSONString());
                InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST
                        , "", ResManager.loadKDString("【发票云】发票云移动端返回", "ImportInvoice_2",
                                "fi-er-formplugin"), String.format(ResManager.loadKDString("【发票云】发票云移动端返回过来的数据为:%s", "ImportInvoice_3",
                                        "fi-er-formplugin"), importInvoiceReturnData.toJSONString()));
                // The JSON is serialized back to text and parsed into a typed value object, so
                // that invoice data and attachment data can be read through getters.
                SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(importInvoiceReturnData.toJSONString(), SimpleXhInvoiceVO.class);
                // When no invoice data is returned, handleXhInvoice is skipped but the attachments
                // are still saved.
                if (simpleXhInvoiceVO.getInvoiceData() != null && !simpleXhInvoiceVO.getInvoiceData().isEmpty()) {
                    // If handling fails, the page rules are refreshed here and the method returns
                    // before any attachment is saved.
                    if (!handleXhInvoice(this, simpleXhInvoiceVO, this.getModel())) {
                        invoiceDeletePageRule(isDeleting());
                        return;
                    }
                }
                //保存原始凭证到交易单据上
                InvoicePluginUtils.saveAttachment(this, this.getView(), simpleXhInvoiceVO.getAttachData());
            } else if (ErStdConfig.getBoolean("intranet") && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()){
				InvoicePluginUtils.mobTest(this, returnData);
			}
            // Reached on every path for this action except the early return above, which refreshes
            // the rules itself.
            invoiceDeletePageRule(isDeleting());
        }
    }

    @Override
    protected boolean isUseExpenseDate() {
        return false;
    }

    @Override
    public String getTaxRegNum() {
        DynamicObject costCompanyDO = (DynamicObject) this.getModel().getValue("costcompany");
        // Without a cost company, an empty tax registration number is returned instead of querying
        // the configuration.
        if (costCompanyDO == null) {
            log.info("当前单据费用承担公司为空");
            return "";
        }
        // The primary key is cast to Long, so the cost company must use a long key.
        return KingdeeInvoiceCloudConfig.getTaxRegNum((Long) costCompanyDO.getPkValue());
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String name = e.getEntryProp().getName();
        // Only rows added to invoiceentry expand the invoice container; the null check lets
        // layouts without that container skip this step.
        if (StringUtils.equals(name, "invoiceentry")) {
            final AdvContainer invoiceHeadAdvCtn = this.getControl("invoice_entry_container");
            if (invoiceHeadAdvCtn != null) {
                invoiceHeadAdvCtn.setCollapse(false);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, so a batch change uses the first row's
        // new value.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (name) {
            case "costcompany":
                // Re-evaluates button visibility against the newly chosen company rather than the
                // one bound at load.
                updateImportInvoiceAfterEnableOrDisable((DynamicObject) newValue);
                break;
            default:
                break;
        }
    }

    // 获取报销人所属公司
    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        return dataEntity.getDynamicObject("company");
    }

    @Override
    public IInvoiceService getBeforeCreateItemServiceImpl(InvoiceContext invoiceContext) {
        return new DailyReimburseBeforeImportInvoiceServiceImpl(invoiceContext, this.getModel());
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        // The org-offset setting is passed in so that entry creation follows the bill's offset
        // mode.
        CreateExpenseItemEntryServiceImpl createExpenseItemEntryServiceImpl =  new CreateExpenseItemEntryServiceImpl(invoiceContext, this.getModel(), isOrgOffset());
        return createExpenseItemEntryServiceImpl;
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return null;
    }

    @Override
    public MergeInvoiceService getMergeInvoiceService(InvoiceContext invoiceContext) {
        // Built with the current view's entity id and model, so all imported invoices merge into
        // one item on this bill.
        return new MergeInvoicesInOneServiceImpl(invoiceContext, this.getView().getEntityId(), this.getModel(), true);
    }

    @Override
    public String getCustomeEventName() {
        return "alreadyBackFromInvoiceCloud";
    }

    @Override
    protected String getClickKey() {
        return "selectinvoiceallinone";
    }
}
