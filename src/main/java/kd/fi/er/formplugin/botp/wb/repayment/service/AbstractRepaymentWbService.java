package kd.fi.er.formplugin.botp.wb.repayment.service;

public class AbstractRepaymentWbService {
}
