package kd.fi.er.business.invoicecloud.v2.util;

public class SimpleRelateExpenseOrTripItemAndInvoiceUtil {
}
