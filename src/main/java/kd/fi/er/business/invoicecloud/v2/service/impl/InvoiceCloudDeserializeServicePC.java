package kd.fi.er.business.invoicecloud.v2.service.impl;

public class InvoiceCloudDeserializeServicePC {
}
