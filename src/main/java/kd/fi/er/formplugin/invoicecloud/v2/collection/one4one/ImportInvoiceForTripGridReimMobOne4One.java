/*
 * Wires a mobile trip reimbursement form, where invoices are imported directly on the bill, into
 * the invoice import chain. No pre-import check runs. Invoices are mapped to trip items from this
 * form's bill, duplicates are removed before trip rows are created, and an after-create service
 * that receives the view finishes the rows. When data reloads, reimbursement and payable amounts
 * are recalculated. The view step then refreshes the invoice count and total amount labels.
 */
package kd.fi.er.formplugin.invoicecloud.v2.collection.one4one;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Label;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.AfterCreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.TripRemoveSameItemServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DoNothingImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;

/**
 * 导入一笔发票生成一笔报销单，仅移动端
 */
public class ImportInvoiceForTripGridReimMobOne4One extends AbstractImportInvoiceForReimMobOne4One{
    
    @Override
    public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        // Trip bills skip the pre-import check.
        return new DoNothingImpl(invoiceContext);
    }

    @Override
    public IInvoiceService getMappingItemImpl(InvoiceContext invoiceContext) {
        // Mapping reads this form's own bill, not a parent page.
        return new MappingItemWithOrgInvoiceServiceImp(invoiceContext, 
                getBillType(),
                this.getModel().getDataEntity(true));
    }

    @Override
    public IInvoiceService getBeforeCreateItemServiceImpl(InvoiceContext invoiceContext) {
        // Removes items that duplicate existing trip rows before new ones are added.
        return new TripRemoveSameItemServiceImpl(invoiceContext, this.getModel());
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        // isOrgOffset decides how the created trip rows handle offsetting.
        return new CreateTripItemEntryServiceImpl(invoiceContext,
                this.getModel(),
                this.isOrgOffset());
    }

    @Override
    public IInvoiceService getAfterCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        // The after-create step receives the view as well, so it can act on the page.
        return new AfterCreateTripItemEntryServiceImpl(this.getView(), invoiceContext);
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext context){
        // The parent's update runs first so amounts are recalculated over the imported trip rows.
        super.loadAfterProcessUpdateData(context);
        
        // Reimbursement totals are recalculated before the pay amount, which relies on them.
        AmountChangeUtil.recalcReimburseAmountField(this.getView(), this.getModel(), true);
        // The pay amount is refreshed according to the bill's loanchecktype value.
        AmountChangeUtil.refreshPayAmount(this.getView(), this.getModel(), (String) this.getModel().getValue("loanchecktype"));
    }
    
    @Override
    protected void loadAfterProcessUpdateView(){
        super.loadAfterProcessUpdateView();
        
        // Labels are updated after the parent's view refresh.
        this.updateInvoiceLabel();
    }
    
    private void updateInvoiceLabel(){
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        
        // Sums each row's count field; no rows yield 0.
        int invoiceCount = invoiceEntryDOs.stream().mapToInt(invoiceHead -> invoiceHead.getInt("count")).sum();
        BigDecimal invoiceTotalAmount = invoiceEntryDOs.stream()
                .map(invoiceEntryDO -> invoiceEntryDO.getBigDecimal("totalamount"))
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
        
        Label countLab = this.getControl("lbl_invoicecount");
        Label amountLab = this.getControl("lbl_totalamount");
        countLab.setText(String.valueOf(invoiceCount));

        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        // Defaults to the ￥ sign and 4 decimals when the bill has no currency.
        Integer amtprecision = 4;
        String sign = "￥";
        if(currency != null){
            sign = currency.getString("sign");
            amtprecision = currency.getInt("amtprecision");
        }
        // Formatting follows the current user's settings.
        String formatMoneyByUser = AmountUtils.formatMoneyByUser(RequestContext.get().getCurrUserId(), sign, amtprecision, invoiceTotalAmount);
        amountLab.setText(formatMoneyByUser);
    }
}
