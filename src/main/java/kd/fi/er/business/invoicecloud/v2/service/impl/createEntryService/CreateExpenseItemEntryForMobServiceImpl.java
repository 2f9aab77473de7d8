/*
 * Sends merged expense details on the mobile edit page to one of three targets, checked in order.
 * If the page model holds the expense entry, the base row-by-row write runs. Otherwise, if the
 * page header has an expenseamount field, only the first merged detail is written to the header.
 * Otherwise a base service writes the details to the parent bill's model, starting with the
 * selected item.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

/**
 * 移动端费用明细编辑页导入发票：合并出的费用明细写入编辑页（编辑页持有单据的费用明细分录时写入其选中行，
 * 单据头即一条费用明细时写入单据头）；编辑页没有费用字段时，写入单据上选中的费用明细
 */
public class CreateExpenseItemEntryForMobServiceImpl extends CreateExpenseItemEntryServiceImpl {

    private final IDataModel parentModel;

    public CreateExpenseItemEntryForMobServiceImpl(InvoiceContext invoiceContext, IDataModel model,
                                                   IDataModel parentModel, DynamicObject selectedItem) {
        // Offsetting follows the invoice configuration, not a flag passed by the caller.
        super(invoiceContext, model, invoiceContext.getInvoiceConfig().isOrgOffset());
        this.parentModel = parentModel;
        setCurSelectedItem(selectedItem);
    }

    @Override
    public void process() {
        if (invoiceContext.getExpenseEntryBOs().isEmpty()) {
            return;
        }
        if (model.getProperty(EXPENSE_ENTRY) != null) {
            super.process();
            return;
        }
        ExpenseEntryBO bo = invoiceContext.getExpenseEntryBOs().get(0);
        if (model.getProperty("expenseamount") != null) {
            new ExpenseRowWriter(model, false, orgOffset, EXPENSE_ENTRY).write(bo, -1, -1);
            return;
        }
        // If there is no parent model and the page has no usable field, nothing is written.
        if (parentModel != null) {
            CreateExpenseItemEntryServiceImpl service =
                    new CreateExpenseItemEntryServiceImpl(invoiceContext, parentModel, orgOffset);
            service.setCurSelectedItem(curSelectedItem);
            service.process();
        }
    }
}
