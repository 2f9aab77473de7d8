/*
 * Writes only the first merged expense detail onto the header of an expense pool record, using the
 * expense field names and the expense item offset check; any further details are ignored. A
 * rowIndex of -1 makes the writer target the header, so the entry key is not used.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.AbstractInvoiceService;

/**
 * 费用池：一条费用记录即单据本身，合并出的费用明细写入单据头
 */
public class CreateExpensePoolItemEntryServiceImpl extends AbstractInvoiceService {

    private final IDataModel model;
    private final boolean orgOffset;

    public CreateExpensePoolItemEntryServiceImpl(InvoiceContext invoiceContext, IDataModel model, boolean orgOffset) {
        super(invoiceContext);
        this.model = model;
        this.orgOffset = orgOffset;
    }

    @Override
    public void process() {
        if (invoiceContext.getExpenseEntryBOs().isEmpty()) {
            return;
        }
        new ExpenseRowWriter(model, false, orgOffset, "expenseentryentity").write(invoiceContext.getExpenseEntryBOs().get(0), -1, -1);
    }
}
