package kd.fi.er.business.invoicecloud.provider.service.factory;

public class InvoiceServiceFactory {
}
