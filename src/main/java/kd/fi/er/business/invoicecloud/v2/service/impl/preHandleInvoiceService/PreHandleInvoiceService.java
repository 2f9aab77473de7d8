package kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService;

public class PreHandleInvoiceService {
}
