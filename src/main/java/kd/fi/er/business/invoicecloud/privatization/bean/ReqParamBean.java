package kd.fi.er.business.invoicecloud.privatization.bean;

public class ReqParamBean {
}
