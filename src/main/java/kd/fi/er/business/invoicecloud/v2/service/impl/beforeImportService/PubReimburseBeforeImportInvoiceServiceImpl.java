package kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

/**
 * 生成明细前：有合并出的费用明细要生成时，删除单据费用明细中的空行
 */
public class PubReimburseBeforeImportInvoiceServiceImpl extends BeforeImportInvoiceService {

    private final IFormView view;

    public PubReimburseBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext, IFormView view) {
        super(invoiceContext);
        this.view = view;
    }

    @Override
    public void process() {
        if (invoiceContext.getExpenseEntryBOs().isEmpty() || view == null) {
            return;
        }
        IDataModel model = view.getModel();
        removeBlankExpenseRows(model, "expenseentryentity", "expenseamount");
    }
}
