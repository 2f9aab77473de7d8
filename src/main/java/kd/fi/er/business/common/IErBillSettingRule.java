package kd.fi.er.business.common;

import kd.bos.form.IFormView;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleInfo;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleUtil;

/**
 * A bill page that follows the bill setting rule of its reimbursement type: its title, field
 * names, hidden, required and locked fields (see BillSettingRuleUtil).
 */
public interface IErBillSettingRule {

    IFormView getView();

    /**
     * Applies the rule of the bill that the page shows.
     */
    default void billSettingRule() {
        IFormView view = getView();
        // The rule is read once from the model and shared by every step below: title and field
        // names first, then hidden, required and locked fields.
        BillSettingRuleInfo ruleInfo = BillSettingRuleUtil.getBillSettingRuleInfo(view.getModel());
        BillSettingRuleUtil.setFormTitleForMob(ruleInfo, view);
        BillSettingRuleUtil.setFieldNameForMob(ruleInfo, view);
        BillSettingRuleUtil.setFieldHidden(ruleInfo, view);
        BillSettingRuleUtil.setFieldMustInput(ruleInfo, view);
        BillSettingRuleUtil.setFieldLock(ruleInfo, view);
    }
}
