/*
 * Abstract base for steps that drop invoices from the current import; it only forwards the shared
 * invoice context to the common service base.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.AbstractInvoiceService;

/**
 * 从本次导入中移除不需要的发票
 */
public abstract class RemoveInvoiceService extends AbstractInvoiceService {

    protected RemoveInvoiceService(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }
}
