package kd.fi.er.formplugin.invoicecloud.offset;

public class InvoiceCustomRulePlugin {
}
