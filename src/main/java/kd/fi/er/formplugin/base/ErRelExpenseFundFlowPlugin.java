/*
 * Narrows the expense item picker on a form. The plugin registers itself as the F7 listener of the
 * expenseitem field. Before the list opens, it adds filters based on the form's createorg value.
 */
package kd.fi.er.formplugin.base;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

public class ErRelExpenseFundFlowPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit expenseItem = (BasedataEdit) this.getView().getControl("expenseitem");
		expenseItem.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		Object createOrg = this.getModel().getValue("createorg");
		// With no createorg value, the picker opens without either added filter.
		if (null != createOrg) {
			Long companyId = ErCommonUtils.getPk(createOrg);
			QFilter bdFilter = BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit",
					companyId);
			// Both filters are appended to the list's existing filters, so only enabled expense
			// items that the base data rules allow for the create org's company are offered.
			List<QFilter> listQFilter = showParameter.getListFilterParameter().getQFilters();
			listQFilter.add(new QFilter("enable", "=",Boolean.TRUE));
			listQFilter.add(bdFilter);
		}
	}

}
