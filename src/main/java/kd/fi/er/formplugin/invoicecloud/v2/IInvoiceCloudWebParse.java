package kd.fi.er.formplugin.invoicecloud.v2;

public interface IInvoiceCloudWebParse {
}
