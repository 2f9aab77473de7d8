package kd.fi.er.business.invoicecloud.invoicepackage.quickreimservice;

public class AbstractQuickReimburseService {
}
