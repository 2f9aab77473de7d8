/*
 * For an expense pool record that already has invoice rows, adds the first merged detail to the
 * values the record already holds. If the record's primary key is a non-zero Long, the detail
 * takes it as its entry id. accumulateHeader then combines the detail with the header fields.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.AbstractInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalServiceI;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

/**
 * 费用池增量导入：费用记录上已有发票时，本次合并出的金额与发票号累加到已有的费用上
 */
public class CreateExpensePoolByItemEntryServiceImpl extends AbstractInvoiceService {

    private final IDataModel model;

    public CreateExpensePoolByItemEntryServiceImpl(InvoiceContext invoiceContext, IDataModel model) {
        super(invoiceContext);
        this.model = model;
    }

    @Override
    public void process() {
        // With no invoice rows yet, or no invoice entry at all, this step does nothing.
        if (invoiceContext.getExpenseEntryBOs().isEmpty() || !hasProperty(model, "invoiceentry")
                || model.getEntryRowCount("invoiceentry") == 0) {
            return;
        }
        ExpenseEntryBO bo = invoiceContext.getExpenseEntryBOs().get(0);
        Object headerId = model.getDataEntity().getPkValue();
        if (headerId instanceof Long && (Long) headerId != 0L) {
            bo.setEntryId((Long) headerId);
        }
        IncrementalServiceI.accumulateHeader(model, bo);
    }
}
