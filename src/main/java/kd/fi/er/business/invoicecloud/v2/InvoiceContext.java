package kd.fi.er.business.invoicecloud.v2;

public class InvoiceContext {
}
