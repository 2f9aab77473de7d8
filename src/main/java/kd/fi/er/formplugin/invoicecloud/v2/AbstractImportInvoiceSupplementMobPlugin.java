/*
 * Mobile invoice import that always runs its copy step in supplement mode, with no page-cache
 * switch. It builds the same ordered service chain as the other non-automatic mobile plugin:
 * duplicate removal, pre-handling, copy, red-offset balance write-back, the pre-import step and
 * entry creation. A subclass check can stop the chain before any service is registered. The custom
 * event name marks the return from the invoice cloud.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.PubReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoiceMobClientInterface;

public abstract class AbstractImportInvoiceSupplementMobPlugin extends AbstractImportInvoiceNonautoPlugin
        implements InvoiceMobClientInterface {

    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {
        // The duplicate-removal service is created before the check, but it is registered only if
        // the check passes.
        IInvoiceService removeDuplicateInvoiceService = getRemoveDuplicateInvoiceServiceImpl(invoiceContext);
        // A true result from the subclass check stops the chain, so none of the services are
        // registered for this import.
        if (check(invoiceContext))
            return;

        // 预处理服务
        IInvoiceService addInvoiceItemService = getPreHandleInvoiceServiceImpl(invoiceContext);

        // 复制信息服务
        IInvoiceService copyInvoiceVOToInvoiceEntryBOService = new CopyInvoiceVOToInvoiceEntryBOServiceImpl(
                invoiceContext, getView().getEntityId());
        ((CopyInvoiceVOToInvoiceEntryBOServiceImpl) copyInvoiceVOToInvoiceEntryBOService).setSupplement(true);

        // 回写红冲后余额
        IInvoiceService offsetAmountInvoiceService = new OffsetAmountInvoiceServiceImpl(invoiceContext);
        IInvoiceService beforeImportInvoiceService = new PubReimburseBeforeImportInvoiceServiceImpl(invoiceContext,
                this.getView());
        IInvoiceService createInvoiceEntryServiceImpl = getCreateInvoiceService(invoiceContext);
        // The services are passed in pipeline order, so the supplement-mode copy step runs after
        // duplicate removal and pre-handling.
        addProcessServices(removeDuplicateInvoiceService, addInvoiceItemService,
                copyInvoiceVOToInvoiceEntryBOService,
                offsetAmountInvoiceService, beforeImportInvoiceService, createInvoiceEntryServiceImpl);
    }

    /**
     * Subclasses return true to cancel the import for the given context.
     */
    protected abstract boolean check(InvoiceContext invoiceContext);

    /**
     * The event name returned after control comes back from the invoice cloud; it is the same one
     * the non-automatic mobile plugin uses.
     */
    @Override
    public String getCustomeEventName() {
        return "alreadyBackFromInvoiceCloud";
    }

}
