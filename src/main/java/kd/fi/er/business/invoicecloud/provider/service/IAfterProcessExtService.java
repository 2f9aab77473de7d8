package kd.fi.er.business.invoicecloud.provider.service;

public interface IAfterProcessExtService {
}
