/*
 * Before import, clears blank expense detail rows, but only when there are invoices to import. The
 * keep set is empty, so every blank row in expenseentryentity is deleted.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService;

import java.util.Collections;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

/**
 * 日常报销单导入发票前：删除费用明细中的空行
 */
public class DailyReimburseBeforeImportInvoiceServiceImpl extends BeforeImportInvoiceService {

    private final IDataModel model;

    public DailyReimburseBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext, IDataModel model) {
        super(invoiceContext);
        this.model = model;
    }

    @Override
    public void process() {
        // With no invoices nothing will be written, so the user's blank rows are left as they are.
        if (invoiceContext.getInvoiceVOs().isEmpty()) {
            return;
        }
        removeBlankExpenseRows(model, "expenseentryentity", "expenseamount", Collections.<Long>emptySet());
    }
}
