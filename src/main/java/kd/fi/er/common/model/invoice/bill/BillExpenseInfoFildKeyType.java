package kd.fi.er.common.model.invoice.bill;

public class BillExpenseInfoFildKeyType {
}
