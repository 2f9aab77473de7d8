package kd.fi.er.business.invoicecloud.privatization.utils;

public class PrivatizationUtils {
}
