package kd.fi.er.business.invoicecloud.v2.service;

public interface IWebJsonParseService {
}
