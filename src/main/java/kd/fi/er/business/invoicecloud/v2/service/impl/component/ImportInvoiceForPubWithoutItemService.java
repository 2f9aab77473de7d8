package kd.fi.er.business.invoicecloud.v2.service.impl.component;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.invoicecloud.v2.service.impl.AbstractInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveDuplicateInvoiceServiceImpl;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * 对公报销单导入采购收票的发票：只生成发票分录，不生成费用明细（之后由单据把费用明细与发票关联）
 */
public class ImportInvoiceForPubWithoutItemService extends AbstractInvoiceService {

    private final IFormView view;
    private final IDataModel model;
    private final long invoiceCurrency;

    public ImportInvoiceForPubWithoutItemService(InvoiceContext invoiceContext, IFormView view, IDataModel model,
                                                 long invoiceCurrency) {
        super(invoiceContext);
        this.view = view;
        this.model = model;
        this.invoiceCurrency = invoiceCurrency;
    }

    @Override
    public void process() {
        // The currency argument fills the config only when the config has none; an existing value
        // wins.
        if (invoiceContext.getInvoiceConfig().getInvoiceCurrencyId() == null) {
            invoiceContext.getInvoiceConfig().setInvoiceCurrencyId(invoiceCurrency);
        }
        // Each step reads what the step before left in invoiceContext, so the calls run in this
        // order.
        new RemoveDuplicateInvoiceServiceImpl(invoiceContext, model).process();
        new PreHandleInvoiceServiceImpl(invoiceContext).process();
        CopyInvoiceVOToInvoiceEntryBOServiceImpl copyService =
                new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext, view.getEntityId());
        // No expense item is mapped, because this import writes invoice rows only, not expense
        // rows.
        copyService.setMapExpenseItem(false);
        copyService.process();
        new OffsetAmountInvoiceServiceImpl(invoiceContext).process();
        // Must run before the rows are created: writeInvoice copies this value into the
        // invoicefrom field.
        for (InvoiceEntryBO invoice : invoiceContext.getInvoiceEntryBOs()) {
            invoice.setInvoiceFrom(InvoiceFrom.PurReceipt.getValue());
        }
        new CreateInvoiceEntryServiceImpl(invoiceContext, model).process();
        // The rows were written on the model, so the view's invoice entry is refreshed afterwards.
        view.updateView("invoiceentry");
    }
}
