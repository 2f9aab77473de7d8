package kd.fi.er.business.invoicecloud.provider.param.req;

public class InvoiceUnbindUrlReqParam {
}
