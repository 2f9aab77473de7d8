package kd.sdk.fi.er.extpoint.invoicecloud;

public class AfterSelectInvoice {
}
