/*
 * Wires the PC daily reimbursement form into the invoice import chain; PC behaviour such as the
 * validation summary and the trip check comes from the abstract parent. A daily-reimbursement
 * pre-import check runs on this form's model, invoices are mapped to expense items from this
 * form's bill, and expense rows are created using the org-offset flag. The steps just before and
 * after row creation do nothing.
 */
package kd.fi.er.formplugin.invoicecloud.v2.collection.one4one;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DailyReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DoNothingImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpenseItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoicePcClientInterface;

public class ImportInvoiceForDailyReimPCOne4One extends AbstractImportInvoiceForReimPCOne4One implements InvoicePcClientInterface {

    @Override
    public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        // Same pre-import check as the mobile daily form, bound to this form's model.
        return new DailyReimburseBeforeImportInvoiceServiceImpl(invoiceContext, this.getModel());
    }

    @Override
    public IInvoiceService getMappingItemImpl(InvoiceContext invoiceContext) {
        // The bill type is ExpenseItem, so mapping targets expense rows.
        return new MappingItemWithOrgInvoiceServiceImp(invoiceContext,
                getBillType(),
                this.getModel().getDataEntity(true));
    }

    @Override
    public IInvoiceService getBeforeCreateItemServiceImpl(InvoiceContext invoiceContext) {
        // Nothing runs before or after expense rows are created.
        return new DoNothingImpl(invoiceContext);
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return new CreateExpenseItemEntryServiceImpl(invoiceContext,
                this.getModel(),
                this.isOrgOffset());
    }

    @Override
    public IInvoiceService getAfterCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return new DoNothingImpl(invoiceContext);
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
    }
}
