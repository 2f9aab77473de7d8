package kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService;

public class BeforeImportInvoiceService {
}
