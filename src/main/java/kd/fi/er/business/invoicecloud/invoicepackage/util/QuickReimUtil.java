package kd.fi.er.business.invoicecloud.invoicepackage.util;

public class QuickReimUtil {
}
