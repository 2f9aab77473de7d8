/*
 * Mobile daily or public reimbursement action. After adjust entries are deleted, it runs the
 * parent handling, then refreshes the invoice label and recomputes the expense amount on the
 * mobile view.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin.action;

import kd.bos.form.IFormView;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

/**
 * 日常/对公报销单移动端的处理
 */
public class DailyReimburseMobAction extends  DailyReimburseAction{
    public DailyReimburseMobAction(IFormView formView) {
        super(formView);
    }

    @Override
    void afterDeleteAdjustEntry(IFormView view) {
        super.afterDeleteAdjustEntry(view);
        InvoicePluginUtils.updateInvoiceLabel(view);
        CommonViewControlUtil.setExpenseAmount(view.getModel(), view);
    }
}
