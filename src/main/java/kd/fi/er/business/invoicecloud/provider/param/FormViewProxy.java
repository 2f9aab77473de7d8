package kd.fi.er.business.invoicecloud.provider.param;

public class FormViewProxy {
}
