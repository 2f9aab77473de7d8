package kd.fi.er.business.invoicecloud.privatization.task;

public class PrivatizationRunable {
}
