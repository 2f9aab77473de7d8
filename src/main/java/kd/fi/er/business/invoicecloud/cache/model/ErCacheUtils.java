package kd.fi.er.business.invoicecloud.cache.model;

public class ErCacheUtils {
}
