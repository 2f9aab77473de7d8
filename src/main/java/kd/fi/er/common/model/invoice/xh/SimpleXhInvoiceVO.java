package kd.fi.er.common.model.invoice.xh;

public class SimpleXhInvoiceVO {
}
