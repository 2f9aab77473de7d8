package kd.fi.er.common.invoice.utils;

public class InvoiceUtils2 {
}
