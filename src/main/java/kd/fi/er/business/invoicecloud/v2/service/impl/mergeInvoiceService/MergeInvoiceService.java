package kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService;

public class MergeInvoiceService {
}
