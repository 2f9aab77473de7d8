/*
 * Mobile variant of the single-expense-entry import. click starts importInvoiceMob only for
 * "selectinvoiceallinone". After processing, loadAfterProcessUpdateView reveals the expense panels
 * and refreshes mobile labels, buttons, amounts and invoice-cloud state.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.MobShowUtils;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoiceMobClientInterface;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

/**
 * 移动端：导入发票到一笔费用明细上
 */
public abstract class AbstractImportInvoiceForReimMobInOneExpenseItem  extends AbstractImportInvoiceForReimInOneExpenseItem  implements InvoiceMobClientInterface {

	@Override
	protected void loadAfterProcessUpdateView() {
		super.loadAfterProcessUpdateView();
		// These four areas are made visible after every import finishes.
		String[] cloudKeys = new String[]{"expenseentryentity", "flexpanelap9", "expenseflex", "reimbursecontrolinfo"};
		getView().setVisible(true, cloudKeys);
		//更新发票导入标签状态
		InvoicePluginUtils.updateInvoiceLabel(getView());
		//更新自动映射发票按钮的可用状态
		InvoiceUtils.updateAutomapinvoiceEnable(getView(), new String[]{"automapinvoice"});
		//费用明细部分之手机端特殊逻辑
		CommonViewControlUtil.setExpenseAmount(getModel(), getView());
		//账单发票之手机端特殊逻辑
		MobShowUtils.updateInvoiceCloudEnable(getModel(), getView());
		// Account page rules run last, after invoice-cloud enablement has been updated.
		MobShowUtils.accountPageRules(getModel(), getView());
	}

	@Override
	public void click(EventObject evt) {
		// super.click is not called here, so only the key below triggers anything from this
		// handler.
		Object source = evt.getSource();
		if (source instanceof Control) {
			Control ctl = (Control) source;
			String key = ctl.getKey();
			if ("selectinvoiceallinone".equalsIgnoreCase(key)) {
				importInvoiceMob(key);
			}
		}
	}

}
