/*
 * Merges every invoice line into one expense entry by using a constant group key. When an expense
 * entry id is given, the entry reuses that id instead of a generated one. afterMerge then marks
 * the entry as existing only if the bill model holds a row with that id; the alwaysNewEntry
 * constructor skips that step.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * 所有发票合并为一条费用明细；给出费用明细 id 时写入该行
 */
public class MergeInvoicesInOneServiceImpl extends MergeInvoiceService {

    private final Long expenseEntryId;
    /** 总是新增一条费用明细 */
    private final boolean alwaysNewEntry;

    public MergeInvoicesInOneServiceImpl(InvoiceContext invoiceContext, String entityId, IDataModel model) {
        this(invoiceContext, entityId, model, false);
    }

    public MergeInvoicesInOneServiceImpl(InvoiceContext invoiceContext, String entityId, IDataModel model,
                                         boolean alwaysNewEntry) {
        super(invoiceContext, entityId, model);
        this.expenseEntryId = null;
        this.alwaysNewEntry = alwaysNewEntry;
    }

    public MergeInvoicesInOneServiceImpl(InvoiceContext invoiceContext, Long expenseEntryId, IDataModel model) {
        super(invoiceContext, null, model);
        this.expenseEntryId = expenseEntryId;
        this.alwaysNewEntry = false;
    }

    @Override
    protected String groupKey(InvoiceItemEntryBO item) {
        // A constant key puts every grouped line into one group.
        return "all";
    }

    @Override
    protected Long newEntryId() {
        // An id of zero is treated as no id.
        if (expenseEntryId != null && expenseEntryId != 0L) {
            return expenseEntryId;
        }
        return super.newEntryId();
    }

    @Override
    protected void afterMerge() {
        if (alwaysNewEntry || expenseEntryId == null || expenseEntryId == 0L) {
            return;
        }
        for (ExpenseEntryBO expenseEntryBO : invoiceContext.getExpenseEntryBOs()) {
            if (expenseEntryId.equals(expenseEntryBO.getEntryId())) {
                // Set to false when no bill row has the id, so the entry keeps the id but is not
                // marked as an existing row.
                expenseEntryBO.setExistRow(findExpenseRow(expenseEntryId) != null);
            }
        }
    }
}
