/*
 * Abstract base for invoice preprocessing steps; it only forwards the shared invoice context to
 * the common service base and adds no behaviour.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.AbstractInvoiceService;

/**
 * 发票的预处理
 */
public abstract class PreHandleInvoiceService extends AbstractInvoiceService {

    protected PreHandleInvoiceService(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }
}
