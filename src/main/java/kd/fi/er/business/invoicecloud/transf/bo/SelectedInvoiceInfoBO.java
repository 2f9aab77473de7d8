package kd.fi.er.business.invoicecloud.transf.bo;

public class SelectedInvoiceInfoBO {
}
