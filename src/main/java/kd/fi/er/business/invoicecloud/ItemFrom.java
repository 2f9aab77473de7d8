package kd.fi.er.business.invoicecloud;

public class ItemFrom {
}
