package kd.fi.er.business.common;

/**
 * Marks a bill page that follows the bill setting rules of its reimbursement type (titles, field
 * names, hidden, required and locked fields; see BillSettingRuleUtil).
 */
public interface IErBillSettingRule {
}
