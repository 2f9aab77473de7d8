package kd.fi.er.common.model.invoice;

public class InvoiceItemVO {
}
