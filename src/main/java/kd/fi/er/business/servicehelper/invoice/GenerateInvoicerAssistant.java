package kd.fi.er.business.servicehelper.invoice;

public class GenerateInvoicerAssistant {
}
