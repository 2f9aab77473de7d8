/*
 * Before merged expense details are generated, deletes blank expense rows, except the rows the
 * details will be written into and the rows the user selected. It puts the entry ids of every
 * merged expense detail and the Long primary keys of the selected items into one keep set. That
 * set is passed to the shared removal.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

/**
 * 生成明细前：有合并出的费用明细要生成时，删除单据费用明细中的空行（发票要写入的行与选中的行除外）
 */
public class PubReimburseBeforeImportInvoiceServiceImpl extends BeforeImportInvoiceService {

    private final IFormView view;

    public PubReimburseBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext, IFormView view) {
        super(invoiceContext);
        this.view = view;
    }

    @Override
    public void process() {
        // Without merged details there is nothing to prepare, and without a view there is no model
        // to work on.
        if (invoiceContext.getExpenseEntryBOs().isEmpty() || view == null) {
            return;
        }
        IDataModel model = view.getModel();
        Set<Long> targetIds = new HashSet<>();
        for (ExpenseEntryBO expenseEntryBO : invoiceContext.getExpenseEntryBOs()) {
            targetIds.add(expenseEntryBO.getEntryId());
        }
        for (DynamicObject selected : invoiceContext.getSelectItem()) {
            // Only Long keys can match the Set<Long>, so null selections and other key types are
            // skipped.
            if (selected != null && selected.getPkValue() instanceof Long) {
                targetIds.add((Long) selected.getPkValue());
            }
        }
        removeBlankExpenseRows(model, "expenseentryentity", "expenseamount", targetIds);
    }
}
