/*
 * Header-level reimbursement-amount application. A new bill copies company and applier into
 * control company and employee, and sets the effective date to the first of next month and the due
 * date to the last day of that year. Edits are kept consistent: apply amount flows into approved
 * amount, and an approved amount that is empty or above the apply amount is reverted. A due date
 * before the effective date is reverted, and a company change also sets the currency to that
 * company's base currency.
 */
package kd.fi.er.formplugin.daily.reimctl;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.ReimctlApplyExpenseItemSelectListener;

@Deprecated
public class ErApplyReimburseAmountPlugin extends AbstractBillPlugIn {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		BasedataEdit expenseitemF7 = this.getControl("headexpenseitem");
		expenseitemF7.addBeforeF7SelectListener(new ReimctlApplyExpenseItemSelectListener("headexpenseitem", "1"));
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();

		model.setValue("reimbursecontrolcomany", model.getValue("company"));
		model.setValue("employee", model.getValue("applier"));
		Calendar start = Calendar.getInstance();
		start.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), 1);
		start.add(Calendar.MONTH, 1);
		model.setValue("effectivedate", start.getTime());
		Calendar end = Calendar.getInstance();
		end.clear();
		end.set(Calendar.YEAR, start.get(Calendar.YEAR));
		// Rolling back one day from January 1 wraps to the last day of the same year, because roll
		// does not change the year.
		end.roll(Calendar.DAY_OF_YEAR, -1);
		model.setValue("duedate", end.getTime());
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataModel model = this.getModel();

		String propName = e.getProperty().getName();
		ChangeData[] dataSet = e.getChangeSet();
		Object newData = dataSet[0].getNewValue();
		Object oldData = dataSet[0].getOldValue();

		switch (propName) {
		case "applyamount":
			// Setting approveamount runs this handler again. The new value equals applyamount, so
			// the check below keeps it.
			model.setValue("approveamount", newData);
			break;
		case "approveamount":
			Object applyamountOb = model.getValue("applyamount");
			BigDecimal applyamount = new BigDecimal(applyamountOb.toString());
			// Example: with an apply amount of 100, entering 120 brings back the previous approved
			// amount, while 80 stays. Clearing the field also brings back the previous value.
			if (newData == null) {
				model.setValue("approveamount", oldData);
			} else {
				BigDecimal newApproveamount = new BigDecimal(newData.toString());
				if (newApproveamount.compareTo(applyamount) > 0) {
					model.setValue("approveamount", oldData);
				}
			}
			break;

		case "duedate":
			Object effectivedate = model.getValue("effectivedate");
			if (effectivedate != null && newData != null) {
				Date dateAf = (Date) effectivedate;
				Date dueDate = (Date) newData;
				// A due date on the same day as the effective date is kept; only a strictly
				// earlier one is undone.
				if (dueDate.before(dateAf)) {
					model.setValue("duedate", oldData);
				}
			}
			break;
		case "applier":
			model.setValue("employee", newData);
			break;
		case "company":
			model.setValue("reimbursecontrolcomany", newData);

			if (newData != null) {
				DynamicObject company = (DynamicObject) newData;
				// The company's primary key is used to look up its base currency id, which is
				// written to currency.
				Long currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId((Long) company.getPkValue());
				model.setValue("currency", currencyId);
			}
			break;
		default:
			break;
		}
	}

}
