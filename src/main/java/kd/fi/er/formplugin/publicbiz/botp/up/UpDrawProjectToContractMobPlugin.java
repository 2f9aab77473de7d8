/*
 * Mobile form for choosing rows in a bill list and returning them to the parent bill. initialize
 * builds the list filter from the parent model through PublicUpBillUtil, and unless the
 * related-bill setting is "2" it also adds status-based exclusion filters. The confirm button
 * returns the selected rows to the parent and closes the form. The search box keeps one billno
 * like filter in the list's query, tracked through the page cache key lastSerch.
 */
package kd.fi.er.formplugin.publicbiz.botp.up;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.MobileSearch;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.pub.PublicUpBillUtil;
import kd.fi.er.business.utils.ErStdConfig;

public class UpDrawProjectToContractMobPlugin extends AbstractMobFormPlugin implements MobileSearchTextChangeListener,
		RowClickEventListener {
	/**
	 * Key of the bill list control that the filter, search and confirm code all act on.
	 */
	private static final String entry = "billlistap";
	private static Log logger = LogFactory.getLog(UpDrawProjectToContractMobPlugin.class);


	/**
	 * Needs a parent view; the combined filter is set on the list control while the form
	 * initializes.
	 */
	@Override
	public void initialize() {
		super.initialize();
		IFormView parentView = this.getView().getParentView();
		IDataModel parentModel = parentView.getModel();

		QFilter selectedEntryQfilter = PublicUpBillUtil.getSelectedFilter(parentModel);
		QFilter businessFilter = PublicUpBillUtil.getBusinessFilter(parentModel);
		selectedEntryQfilter.and(businessFilter);


		// Each helper gets the statuses A to F and may return null, in which case its condition is
		// skipped.
		if (!"2".equals(ErStdConfig.getApplyprojectbillRelated())) {
			QFilter prepayFilter = PublicUpBillUtil.getOnWayPrepayBillFilter("A,B,C,D,E,F");
			QFilter loanFilter = PublicUpBillUtil.getOnWayLoanBillFilter("A,B,C,D,E,F");
			QFilter publicreimFilter = PublicUpBillUtil.getOnWayPublicReimBillFilter("A,B,C,D,E,F");
			if (prepayFilter != null) {
				selectedEntryQfilter.and(prepayFilter);
			}
			if (loanFilter != null) {
				selectedEntryQfilter.and(loanFilter);
			}
			if (publicreimFilter != null) {
				selectedEntryQfilter.and(publicreimFilter);
			}
		}
		BillList billList = this.getControl(entry);
		billList.setFilter(selectedEntryQfilter);

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only cancel and confrim have their own cases in click; the other registered keys fall to
		// the default case.
		this.addClickListeners(new String[] {"cancel","confrim","cardflexpanelap8",entry});
		MobileSearch mobileSearch = this.getView().getControl("mobilesearchap");
		mobileSearch.addMobileSearchTextChangeListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control menuItem = (Control) evt.getSource();
		String key = menuItem.getKey();
		switch (key) {
			// checkUnit runs first and a false result leaves the form open; otherwise the selected
			// rows go to the parent, a form action is sent to the parent view, and this form
			// closes.
			case "confrim":
				{
					BillList list = this.getControl(entry);
					boolean checked = checkUnit(evt, list.getSelectedRows());
					if (!checked) {
						return;
					}
					this.getView().returnDataToParent(list.getSelectedRows());
					this.getView().sendFormAction(this.getView().getParentView());
					this.getView().close();
					break;
				}
			case "cancel":
				this.getView().close();
				break;
			default:
				break;
		}

	}

	@Override
	public void click(MobileSearchTextChangeEvent mobileSearchTextChangeEvent) {
		String serch = mobileSearchTextChangeEvent.getText();
		BillList billList = this.getControl(entry);
		String searchFile = "billno";
		String lastSerch = getPageCache().get("lastSerch");
		if (lastSerch != null) {
			String lastValue = "%" + lastSerch + "%";
			billList.getQueryFilterParameter().getQFilters().removeIf(f -> "like".equalsIgnoreCase(f.getCP())
					&& searchFile.equals(f.getProperty()) && lastValue.equals(f.getValue()));
			getPageCache().remove("lastSerch");
		}
		if (StringUtils.isBlank(serch)) {
			billList.refreshData();
		} else {
			// Replaces the previous like filter with one for the current term.
			billList.getQueryFilterParameter().getQFilters().add(new QFilter(searchFile, "like", "%" + serch + "%"));
			getPageCache().put("lastSerch", serch);
			billList.refreshData();
		}

	}

	/**
	 * Returns false only when the list has no bound entity id; otherwise it returns true, with or
	 * without selected rows.
	 */
	public boolean checkUnit(EventObject evt, final ListSelectedRowCollection selectedRows) {
		IFormView pView = this.getView();
		BillList list = this.getControl(entry);
		String bindEntityId = list.getEntityId();
		if (bindEntityId == null) {
			return false;
		}
		if (selectedRows != null && !selectedRows.isEmpty()) {
			return true;
		}
		return true;
	}
}
