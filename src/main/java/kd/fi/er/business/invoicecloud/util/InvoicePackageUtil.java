package kd.fi.er.business.invoicecloud.util;

public class InvoicePackageUtil {
}
