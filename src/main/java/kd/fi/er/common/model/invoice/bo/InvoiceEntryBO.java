package kd.fi.er.common.model.invoice.bo;

public class InvoiceEntryBO {
}
