/*
 * Fills the before-import step with a process that does nothing, for flows that need no
 * preparation.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

/**
 * 流程中不需要处理的步骤
 */
public class DoNothingImpl extends BeforeImportInvoiceService {

    public DoNothingImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    @Override
    public void process() {
    }
}
