package kd.fi.er.common.invoice.model;

public class InvoiceRelation {
}
