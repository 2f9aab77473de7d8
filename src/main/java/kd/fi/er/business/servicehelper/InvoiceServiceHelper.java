package kd.fi.er.business.servicehelper;

public class InvoiceServiceHelper {
}
