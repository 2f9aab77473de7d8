package kd.fi.er.business.invoicecloud.asynclog;

public class AsyncLogUtil {
}
