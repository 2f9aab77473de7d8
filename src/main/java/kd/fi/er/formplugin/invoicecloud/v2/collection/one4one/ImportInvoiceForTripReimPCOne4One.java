/*
 * Supplies the trip-reimbursement services for a one-for-one PC invoice import, one factory per
 * import stage: a no-op pre-import step, mapping of invoices to items with organisation invoice
 * data, removal of duplicate trip items, creation of trip item entries, and a post-creation step
 * bound to the form view. Each factory builds a new service around the given InvoiceContext, and
 * most also pass the form model or view so the service works on the open bill. A currency
 * validator for trip-card invoices is also registered.
 */
package kd.fi.er.formplugin.invoicecloud.v2.collection.one4one;

import java.util.Collections;
import java.util.List;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.AfterCreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.TripRemoveSameItemServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DoNothingImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoicePcClientInterface;
import kd.fi.er.formplugin.invoicecloud.v2.validator.InvoiceValidator;
import kd.fi.er.formplugin.invoicecloud.v2.validator.TripCardInvoiceCurrencyValidator;

public class ImportInvoiceForTripReimPCOne4One extends AbstractImportInvoiceForReimPCOne4One implements InvoicePcClientInterface {

    @Override
    public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        // The pre-import stage is filled with a service that does nothing, rather than left empty.
        return new DoNothingImpl(invoiceContext);
    }

    @Override
    public IInvoiceService getMappingItemImpl(InvoiceContext invoiceContext) {
        // Mapping uses the TripItem bill type from getBillType and the bill's current data entity.
        return new MappingItemWithOrgInvoiceServiceImp(invoiceContext, this.getBillType(), this.getModel().getDataEntity(true));
    }

    @Override
    public IInvoiceService getBeforeCreateItemServiceImpl(InvoiceContext invoiceContext) {
        // Duplicate trip items are removed before any entries are created.
        return new TripRemoveSameItemServiceImpl(invoiceContext, this.getModel());
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        // The base class's isOrgOffset flag is passed on to entry creation.
        return new CreateTripItemEntryServiceImpl(invoiceContext, this.getModel(), this.isOrgOffset());
    }

    @Override
    public IInvoiceService getAfterCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return new AfterCreateTripItemEntryServiceImpl(this.getView(), invoiceContext);
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
    }

    @Override
    protected List<InvoiceValidator> addInvoiceValidators() {
        // Collections.singletonList returns an immutable list, so callers cannot add further
        // validators to it.
        return Collections.singletonList(new TripCardInvoiceCurrencyValidator());
    }
}
