package kd.fi.er.business.invoicecloud.provider.param.resp;

public class SaveVoucherResp {
}
