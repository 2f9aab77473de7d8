package kd.fi.er.formplugin.botp.wb.repayment.factory;

public class RepaymentWbServiceFactory {
}
