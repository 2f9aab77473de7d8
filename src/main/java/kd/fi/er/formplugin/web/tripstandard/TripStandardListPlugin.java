/*
 * A list plugin for trip standards that opens the er_include_employee form modally when a row's
 * includeperson hyperlink is clicked. It opens in add mode when the row still holds the not-added
 * label, and otherwise in edit mode on the first linked record. It passes the standard's id,
 * entity name and a numeric bill type as custom parameters. Closing that form refreshes the list.
 * When an er_tripstand_add_choice dialog returns, the chosen standard type sits in the page cache
 * only while the new operation runs.
 */
package kd.fi.er.formplugin.web.tripstandard;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.common.type.StandardTypeEnum;
import kd.fi.er.common.type.TripStandardBillType;

public class TripStandardListPlugin extends AbstractListPlugin {

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {

		HyperLinkClickEvent event = args.getHyperLinkClickEvent();
		String fieldName = event.getFieldName();
		// Clicks on other hyperlink fields skip this block and keep the platform's default
		// handling, because the cancel below is only reached here.
		if ("includeperson".equals(fieldName)) {

			IListView listView = (IListView) this.getView();

			// This is null when no row has focus, and the user is then asked to pick one.
			Object stdId = listView.getFocusRowPkId();
			if (stdId == null) {
				this.getView().showMessage(ResManager.loadKDString("请选择一行数据。", "TripStandardListPlugin_0", "fi-er-formplugin"));
				return;
			}

			// Loads the full record of the list's own entity so that its includeperson,
			// standardtype and entity name can be read.
			DynamicObject rowData = ErDaoFactory.getInstance(listView.getBillFormId()).queryOne(stdId);

			BillShowParameter allocationSetParam = new BillShowParameter();

			allocationSetParam.setFormId("er_include_employee");
			allocationSetParam.getOpenStyle().setShowType(ShowType.Modal);

			String includeperson = rowData.getString("includeperson");
			Object pkValue = rowData.get("id");//当前出差标准id
			// This is the same localized text that the vehicle edit form writes into includeperson
			// for new records, compared ignoring case, so a standard with nobody linked opens a
			// blank form.
			if (ResManager.loadKDString("未添加", "TripStandardListPlugin_1", "fi-er-formplugin").equalsIgnoreCase(includeperson)) {
				allocationSetParam.setStatus(OperationStatus.ADDNEW);
			} else {
				allocationSetParam.setStatus(OperationStatus.EDIT);

				IErDao dao = ErDaoFactory.getInstance("er_include_employee");
				QFilter filter = new QFilter("tripstandard", "=", pkValue);
				DynamicObject[] includeEmployee = dao.query(filter);
				// If no er_include_employee record references this standard, no pk is set and the
				// form opens in edit status without one; if several do, only the first is used.
				if (includeEmployee != null && includeEmployee.length > 0) {
					allocationSetParam.setPkId(includeEmployee[0].getPkValue());
				}
			}

			allocationSetParam.setCustomParam("tripstandard", pkValue);
			allocationSetParam.setCustomParam("sourcebilltype", rowData.getDataEntityType().getName());
			allocationSetParam.setCustomParam("billtype", getBillType(rowData));
			// This action id matches the closedCallBack case that refreshes the list, so the
			// includeperson column shows the new state.
			allocationSetParam.setCloseCallBack(new CloseCallBack(this, "er_include_employee"));
			this.getView().showForm(allocationSetParam);

			// Cancelling stops the default hyperlink handling for this click.
			args.setCancel(true);

		}
	}

	/**
	 * Returns the TripStandardBillType value for air or train vehicle standards, matched on the
	 * enum description, or for accommodation standards. Any other combination keeps 0, for example
	 * a vehicle standard whose standardtype matches neither description.
	 */
	private int getBillType(DynamicObject rowData) {
		int billType = 0;
		if (rowData.getDataEntityType().getName().equalsIgnoreCase("er_tripstandard_vehicle")) {
			if (StandardTypeEnum.AIR.getDesc().equals(rowData.getString("standardtype"))) {
				billType = TripStandardBillType.AIR.getValue();
			} else if (StandardTypeEnum.TRAIN.getDesc().equals(rowData.getString("standardtype"))) {
				billType = TripStandardBillType.TRAIN.getValue();
			}
		} else if (rowData.getDataEntityType().getName().equalsIgnoreCase("er_tripstand_accmodation")) {
			billType = TripStandardBillType.ACCOMODATION.getValue();
		}
		return billType;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);

		String actionId = e.getActionId();
		switch (actionId) {
		case "er_tripstand_add_choice":
			if (e.getReturnData() != null) {
				Map returnData = (Map) e.getReturnData();
				StandardTypeEnum standardType = (StandardTypeEnum) returnData.get("standardtype");
				// The type name is removed right after the new operation, so a later new operation
				// started some other way does not see it.
				this.getPageCache().put("standardtype", standardType.getName());
				this.getView().invokeOperation("new");
				this.getPageCache().remove("standardtype");
			}
			break;
		case "er_include_employee":
			this.getView().invokeOperation("refresh");
			break;
		default:
			break;
		}
	}
}
