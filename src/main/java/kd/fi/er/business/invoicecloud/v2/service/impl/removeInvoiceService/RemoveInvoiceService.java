package kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService;

public class RemoveInvoiceService {
}
