package kd.fi.er.business.invoicecloud.v2.service.impl.component;

public class ImportInvoiceForPubWithoutItemService {
}
