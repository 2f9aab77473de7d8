package kd.fi.er.business.invoicecloud.kingdee.action;

public class QueryBySerialNoAction {
}
