package kd.fi.er.business.invoicecloud.invoicepackage;

public class QuickReimServiceFactory {
}
