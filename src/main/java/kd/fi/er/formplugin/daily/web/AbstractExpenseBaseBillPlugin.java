package kd.fi.er.formplugin.daily.web;

/**
 * Base of the daily expense bill editors (loan, application, reimbursement, repayment, vehicle,
 * apply-pay). What they share (the applier card and changing the applier, the cost company and
 * department, the currency, write-off checks) is ErExpenseBaseEdit's.
 */
public abstract class AbstractExpenseBaseBillPlugin extends ErExpenseBaseEdit {
}
