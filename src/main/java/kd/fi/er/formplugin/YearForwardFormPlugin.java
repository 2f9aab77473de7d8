/*
 * Runs a year-end carry-forward dialog: it offers the five years before the current one, lets the
 * user pick a carry-forward type, and hands the choices back to the calling form. The ctrlMethod
 * entry in the show parameters drives three places: it can restrict the type list when the dialog
 * opens, pick month or quarter visibility when the type changes, and pick which period field is
 * returned on confirm. The choice is passed back as a map when the dialog closes.
 */
package kd.fi.er.formplugin;

import java.time.Year;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.common.constant.ErExpenseItemConstant;

public class YearForwardFormPlugin extends AbstractFormPlugin {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only btnok is registered here, so click below receives events from that button.
		this.addClickListeners(new String[]{"btnok"});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IFormView view = this.getView();
		Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();

		int thisyear = Year.now().getValue();
		Object choosedateyear = customParams.get("choosedateyear");
		// Falls back to the previous year when the caller passes nothing or a blank value; that
		// year is also the first combo item.
		if (choosedateyear == null || choosedateyear.toString().trim().length() == 0) {
			choosedateyear = thisyear - 1;
		}
		ComboEdit choosedateyearCombo = (ComboEdit) this.getControl("choosedateyear");
		List<ComboItem> comboItemLst = new ArrayList<>(5);
		// If the current year is Y, the items run Y-1, Y-2, down to Y-5, each with the same text
		// as caption and value.
		for (int i = 1; i <= 5; i++) {
			ComboItem item = new ComboItem();
			String year = (thisyear - i) + "";
			item.setCaption(new LocaleString(year));
			item.setValue(year);
			comboItemLst.add(item);
		}
		choosedateyearCombo.setComboItems(comboItemLst);
		IDataModel model = this.getModel();

		// Appending an empty string stores the year as a string to match the combo item values,
		// whether it came from the caller or as an Integer.
		model.setValue("choosedateyear", choosedateyear + "");
		model.setValue("thisyear", thisyear + "");

		// 累计控制时，结转方式只提供“全部结转到指定期间”一项，并显示指定月份
		if (ErExpenseItemConstant.ReimburseAmountCtlMethod.Accumulative.getValue()
				.equals(customParams.get("ctrlMethod"))) {
			ComboEdit forwardtype = (ComboEdit) this.getControl("forwardtype");
			if (forwardtype != null) {
				ComboItem item = new ComboItem();
				item.setCaption(
						new LocaleString(ResManager.loadKDString("全部结转到指定期间", "YearForwardFormPlugin_0", "fi-er-formplugin")));
				item.setValue("2");
				forwardtype.setComboItems(Collections.singletonList(item));
				// Type "2" is set here and the month field is shown directly, so the dialog opens
				// with the month picker visible.
				model.setValue("forwardtype", "2");
				view.setVisible(true, "assignedmonth");
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		if ("forwardtype".equalsIgnoreCase(name)) {
			String forwardType = (String) this.getModel().getValue("forwardtype");
			boolean isAssignPeriod = forwardType.equals("2");
			IFormView view = this.getView();
			if (isAssignPeriod) {
				Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
				String ctrlMethod = (String) customParams.get("ctrlMethod");
				// ctrlMethod为E时显示指定季度，否则显示指定月份
				view.setVisible(!ctrlMethod.equals("E"), "assignedmonth");
				view.setVisible(ctrlMethod.equals("E"), "assignedquarter");
			} else {
				// Any type other than "2" needs no target period, so both pickers are hidden.
				view.setVisible(false, "assignedmonth", "assignedquarter");
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control btn = (Control) evt.getSource();
		String key = btn.getKey();
		IFormView view = this.getView();
		if ("btnok".equalsIgnoreCase(key)) {
			Map ret = new HashMap<String, Object>();
			IDataModel model = this.getModel();
			String forwardType = (String) model.getValue("forwardtype");
			boolean isAssignPeriod = forwardType.equals("2");
			// The parent always gets isAssignPeriod and choosedateyear; assignedPeriod is added
			// only for type "2".
			ret.put("isAssignPeriod", isAssignPeriod);
			ret.put("choosedateyear", model.getValue("choosedateyear"));
			if (isAssignPeriod) {
				Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
				String ctrlMethod = (String) customParams.get("ctrlMethod");
				// Uses the same rule as the visibility toggle: quarter when ctrlMethod is "E",
				// otherwise month.
				Object assignedPeriod = ctrlMethod.equals("E") ? model.getValue("assignedquarter")
						: model.getValue("assignedmonth");
				ret.put("assignedPeriod",assignedPeriod);
			}
			view.returnDataToParent(ret);
		}
		// Close sits outside the btnok check, so the dialog closes after returning data.
		view.close();
	}
}
