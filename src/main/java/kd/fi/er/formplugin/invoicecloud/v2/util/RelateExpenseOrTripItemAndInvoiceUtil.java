package kd.fi.er.formplugin.invoicecloud.v2.util;

public class RelateExpenseOrTripItemAndInvoiceUtil {
}
