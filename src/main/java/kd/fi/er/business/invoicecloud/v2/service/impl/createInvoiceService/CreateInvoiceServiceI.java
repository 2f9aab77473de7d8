/*
 * Common base for the steps that write invoices. It adds nothing beyond the context held by
 * AbstractInvoiceService.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.AbstractInvoiceService;

/**
 * 生成单据的发票分录与发票明细分录
 */
public abstract class CreateInvoiceServiceI extends AbstractInvoiceService {

    protected CreateInvoiceServiceI(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }
}
