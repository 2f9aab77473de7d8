package kd.fi.er.business.invoicecloud.kingdee;

public class QueryInvoiceDetailBO {
}
