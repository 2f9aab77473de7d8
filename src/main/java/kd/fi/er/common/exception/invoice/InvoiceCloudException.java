package kd.fi.er.common.exception.invoice;

public class InvoiceCloudException {
}
