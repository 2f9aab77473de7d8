/*
 * Department version of the reimbursement-amount plugin, built on ErReimburseAmountPlugin. The
 * department picker is limited to organizations under the selected company, the expense-item
 * lookup listener gets "2", and the company picker includes all subordinate organizations. On a
 * company change it warns when the company is empty, resets the department control's filter from
 * the new company and updates the currency through the inherited helper.
 */
package kd.fi.er.formplugin.daily.reimctl;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.ReimctlApplyExpenseItemSelectListener;

public class ErDeptReimburseAmountPlugin extends ErReimburseAmountPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		BasedataEdit expenseItemDE = this.getControl("expenseitem");
		expenseItemDE.addBeforeF7SelectListener(new ReimctlApplyExpenseItemSelectListener("expenseitem", "2"));

		OrgEdit deptEdit = this.getControl("dept");
		// The filter is rebuilt from the current company each time the picker opens. With no
		// company the picker still opens, with an empty id list and a null rootId, and a tip asks
		// for the company.
		deptEdit.addBeforeF7SelectListener(event -> {
			ListShowParameter showParam = (ListShowParameter) event.getFormShowParameter();
			Long companyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
			QFilter deptQFilter = getDeptQFilterByCompanyId(companyId);
			showParam.getListFilterParameter().getQFilters().add(deptQFilter);
			showParam.setCustomParam("isIncludeAllSub", "true"); // 包含所有下级行政组织
			showParam.setCustomParam("rootId", companyId); // 搜索根
			if (companyId == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先填写公司", "ErDeptReimburseAmountPlugin_0", "fi-er-formplugin"));
			}
		});

		OrgEdit companyEdit = this.getControl("company");
		companyEdit.addBeforeF7SelectListener(event -> {
			ListShowParameter showParam = (ListShowParameter) event.getFormShowParameter();
			showParam.setCustomParam("isIncludeAllSub", "true"); // 包含所有下级行政组织
		});
	}

	@Override
	protected void whenCompanyChange() {
		super.whenCompanyChange();
		OrgEdit deptEdit = this.getControl("dept");
		Long companyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
		if (companyId == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("公司不能为空", "ErDeptReimburseAmountPlugin_1", "fi-er-formplugin"));
		}
		// The control's filter is replaced even when the company is empty, in which case the id
		// list is empty.
		deptEdit.setQFilter(getDeptQFilterByCompanyId(companyId));
		updateCurrency(companyId, this.getModel());
	}

	/**
	 * With a null company the filter is "id in" an empty list; otherwise it uses the ids from the
	 * inherited getAllSubOrgsExcludeCompany.
	 */
	private QFilter getDeptQFilterByCompanyId(Long companyId) {
		List<Long> subOrgs = Collections.emptyList();
		if (companyId != null) {
			subOrgs = getAllSubOrgsExcludeCompany(companyId);
		}
		return new QFilter("id", "in", subOrgs);
	}

}
