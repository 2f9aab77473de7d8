package kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService;

public class CreateInvoiceEntryServiceImpl {
}
