/*
 * Mobile plugin for the invoice main page of a trip reimbursement bill. New data gets a bill
 * number and a bill id. After data is bound, the invoice count and amount labels are filled in,
 * but only when invoice cloud is enabled for the cost company. Closed callbacks are passed to the
 * shared attachment-deletion handling. The overridden hooks tell the base class to use the
 * TripItem bill type and the "entryentity" item entry, and that the page is not a PC page.
 * showInvoiceList opens the given invoices in the mini-program list using the cost company's
 * configuration.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoiceMobClientInterface;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

/**
 * 差旅报销单移动端发票主页插件
 */
public class TripReimburseAboutInvoiceMainPageMobPlugin extends AbstractImportInvoiceForReimPlugin implements InvoiceMobClientInterface {

    private static final Log log = LogFactory.getLog(TripReimburseAboutInvoiceMainPageMobPlugin.class);
    private final String TRIP_ITEM_ENTRY = "entryentity";
    private final String TRIP_ENTRY = "tripentry";

    public TripReimburseAboutInvoiceMainPageMobPlugin() {
        super();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on the invoice-count label reach this plugin.
        this.addClickListeners(new String[] {"lbl_invoicecount"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 生成单据编号
        APIHelper.getBillNoCachedInCloud(this.getModel().getDataEntity());
        ErCommonUtils.genBillIdIfNotExist(this.getModel());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        InvoicePluginUtils.handleDeleteAttachment(this, new InvoiceEvent<>(closedCallBackEvent));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.updateInvoiceLabel();
        ShowInvoiceCloudPageUtil.registCheckback(this);
    }

    private void updateInvoiceLabel() {
        boolean invoiceIsEnabled = false;
        // Without a cost company, invoice cloud counts as disabled and both labels keep their
        // current text.
        DynamicObject newCostCompanyDO = this.getCostCompanyDO();
        if(newCostCompanyDO != null){
            invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled((Long)newCostCompanyDO.getPkValue());
        }
        if(invoiceIsEnabled) {
            DynamicObjectCollection invoiceHeadEntryDOs = this.getModel().getDataEntity(true).getDynamicObjectCollection("invoiceentry");
            // The label shows the sum of the count field over all invoice head rows, so rows with
            // counts 2 and 3 give "5". The amount is the sum of totalamount, and zero when there
            // are no rows.
            int invoiceCount = invoiceHeadEntryDOs.stream().mapToInt(invoiceHead -> invoiceHead.getInt("count")).sum();
            BigDecimal invoiceAmount = invoiceHeadEntryDOs.stream().map(invoiceHeadDO -> {
                return invoiceHeadDO.getBigDecimal("totalamount");
            }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            Label invoiceCountLab = (Label)this.getControl("lbl_invoicecount");
            Label invoiceAmountLab = (Label)this.getControl("lbl_totalamount");
            invoiceCountLab.setText(String.valueOf(invoiceCount));
            // These defaults are used only when the company's invoice-entry currency differs from
            // the bill currency and that currency record cannot be loaded.
            Integer amtprecision = 4;
            String sign = "￥";
            DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
            DynamicObject company = (DynamicObject)this.getModel().getValue("company");
            Long invoiceEntryCurrency = SystemParamterUtil.getInvoiceEntryCurrency((Long)company.getPkValue());
            // When the company sets an invoice-entry currency other than the bill's, the bill is
            // flagged iscurrency and the total uses that currency's sign and precision. Otherwise,
            // including when no such currency is set, the bill currency's sign and precision are
            // used. For example, a bill in currency 1 with invoice-entry currency 2 takes its sign
            // from currency 2.
            if (invoiceEntryCurrency != null && !currency.getPkValue().equals(invoiceEntryCurrency)) {
                this.getModel().setValue("iscurrency", true);
                String selectPropties = "id,createorg,number,name,enable,sign,amtprecision";
                DynamicObject invoiceCurrency = BusinessDataServiceHelper.loadSingle(invoiceEntryCurrency, "bd_currency", selectPropties);
                if (invoiceCurrency != null) {
                    sign = invoiceCurrency.getString("sign");
                    amtprecision = invoiceCurrency.getInt("amtprecision");
                }
            } else {
                sign = currency.getString("sign");
                amtprecision = currency.getInt("amtprecision");
            }

            // The amount is formatted according to the current user's settings, with the chosen
            // sign and precision.
            String formatMoneyByUser = AmountUtils.formatMoneyByUser(RequestContext.get().getCurrUserId(), sign, amtprecision, invoiceAmount);
            invoiceAmountLab.setText(formatMoneyByUser);
        }
    }

    /**
     * Nothing is done on this page when invoice cloud is disabled.
     */
    protected void processWhenInvoiceIsDisable() {
    }

    protected void setDeleteAttachButtonVisible() {
        Long costCompanyId = ErCommonUtils.getPk(this.getCostCompanyDO());
        // A cost company without a primary key is treated as disabled, which hides the invoice
        // attachment panel.
        boolean invoiceIsEnabled = costCompanyId == null ? false : KingdeeInvoiceCloudConfig.isEnabled(costCompanyId.longValue());
        this.getView().setVisible(invoiceIsEnabled, new String[]{"invoiceattachpanel"});
    }

    protected String getItemEntryEntityKey() {
        return "entryentity";
    }

    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
    }

    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return null;
    }

    public boolean isPc() {
        return false;
    }

    public String getCustomeEventName() {
        return "";
    }


    @Override
    public void showInvoiceList(List<String> serialNos) {
        // A null or empty list is only logged; no page is opened.
        if (serialNos == null || serialNos.isEmpty()) {
            log.info("发票序列号为空, 不需要查看发票");
            return;
        }

        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig
                .getConfig(ErCommonUtils.getPk(getCostCompanyDO()));
        ShowInvoiceCloudPageUtil.showAllInvoiceListInMiniProgram(this, config, serialNos);
    }
}
