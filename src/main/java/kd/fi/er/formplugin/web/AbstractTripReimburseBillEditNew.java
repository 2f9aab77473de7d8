/*
 * Edit-page logic for the travel reimbursement bill. When listeners are registered, it attaches
 * selection filters to the head expense item, project, cost department and cost company fields.
 * New bills and new detail rows get default travelers and currency. Changes to the multi-traveler
 * flag and cost department are handled. Before Save or Submit, head values and one chosen detail
 * row are copied into the first trip entry, and a vehicle is derived from the expense items.
 * Subclasses supply the bill type id.
 */
package kd.fi.er.formplugin.web;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.constant.ErTripExpenseItemConstant;
import kd.fi.er.common.constant.ErTripReimburseBillConstant;
import kd.fi.er.common.type.RVehicleEnum;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCompanyF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostDeptF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeExpenseItemF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeProjectF7SelectListener;
import kd.fi.er.formplugin.daily.web.util.TempCheckExpenseItemUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * 差旅报销单编辑页面
 *
 */
public abstract class AbstractTripReimburseBillEditNew extends AbstractBillPlugIn {
	
	@Override
	public void registerListener(EventObject e) {
		// The filters read model values at registration time. The cost company and project filters
		// capture the primary keys current at that moment.
		super.registerListener(e);
		setHeadExpenseItemF7Filter();
		setProjectF7Filter();
		setCostDeptF7Filter();
		setCostCompanyF7Filter();
	}

	/**
	 * Protected so subclasses can replace how the cost department selection is filtered. It is
	 * skipped when the form has no costdept control.
	 */
	protected void setCostDeptF7Filter() {
		BasedataEdit costDeptF7 = this.getControl("costdept");
		if(costDeptF7 != null) {
			BeforeCostDeptF7SelectListener beforeCostDeptF7SelectListener = 
					new BeforeCostDeptF7SelectListener(this.getModel());
			costDeptF7.addBeforeF7SelectListener(beforeCostDeptF7SelectListener);
		}
	}
	
	protected void setCostCompanyF7Filter() {
		BasedataEdit costCompanyF7 = this.getControl("costcompany");
		Object costDept = this.getModel().getValue("costdept");
		Object company = this.getModel().getValue("company");
		int showType = ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(this.getModel().getValue("company")));
		// No cost company filter is added when the config key "Costcompany Unbinding" is "2" and
		// the company's show type is 1. It is also skipped when the cost department is empty at
		// registration.
		boolean isNotRelated = "2".equals(ErStdConfig.get("Costcompany Unbinding")) && (showType == 1);
		if (!isNotRelated && !Objects.isNull(costCompanyF7) 
				&& costDept != null) {
			BeforeCostCompanyF7SelectListener beforeCostCompanyF7SelectListener = 
					new BeforeCostCompanyF7SelectListener(ErCommonUtils.getPk(costDept), ErCommonUtils.getPk(company));
			costCompanyF7.addBeforeF7SelectListener(beforeCostCompanyF7SelectListener);
		}
	}
	
	private void setProjectF7Filter() {
		BasedataEdit projectF7 = this.getControl("headproject");
		if(projectF7 != null) {
			projectF7.addBeforeF7SelectListener(this.addBeforeProjectF7Listener());
		}
		
	}
	/**
	 * Expects both applier and company to be set when listeners are registered, because their
	 * primary keys are cast to Long directly.
	 */
	private BeforeProjectF7SelectListener addBeforeProjectF7Listener() {
		return new BeforeProjectF7SelectListener(
				(Long) ((DynamicObject) this.getModel().getValue("applier")).getPkValue(),
				(Long) ((DynamicObject) this.getModel().getValue("company")).getPkValue()) ;
	}
	
	/**
	 * 过滤表头费用字段F7
	 */
	protected void setHeadExpenseItemF7Filter() {
		// The view and entity id are passed so the listener can filter expense items for this
		// particular bill, using costdept as the named field.
		String number = this.getView().getEntityId();
		BasedataEdit expenseitemF7 = this.getControl("headexpenseitem");
		if (expenseitemF7 != null) {
			expenseitemF7.addBeforeF7SelectListener(new BeforeExpenseItemF7SelectListener(this.getView(), number,"costdept"));
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Entries are initialized by the helper first, so the traveler defaulting below sees the
		// rows it created.
		DailyBillServiceHelper.initEntryForNewTripReim(this.getModel());
		
		//明细行出差人提供默认值：当前用户
		initTravles();
		
		if (this.getModel().getProperty("billkind") != null) {
			// Only bills that have a billkind property get one. The bill type is also set when the
			// form was opened under an id different from the entity id.
			this.getModel().setValue("billkind", "1");
			BillShowParameter formShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
			if (!StringUtils.equals(formShowParameter.getFormId(), this.getView().getEntityId())) {
				this.getModel().setValue("stdbilltype", this.getBillTypeId());
			}
		}
	}
	
	protected abstract String getBillTypeId();
	
	private void initTravles() {
		// Rows are written with parent index 0, so only detail rows under the first trip entry
		// receive the current user as traveler.
		int entryRowCount = this.getModel().getEntryRowCount("entryentity");
		if(entryRowCount > 0) {
			Long currentUserID = CommonServiceHelper.getCurrentUserID();
			Object[] travelers = new Object[] {currentUserID};
			for(int i = 0; i < entryRowCount ; i++) {
				this.getModel().setValue("trip2travelers", travelers, i, 0);
			}
		}
		
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		// Only the first change in the change set is read, so a batch change is handled by its
		// first row's new value.
		ChangeData changeData = e.getChangeSet()[0];
		Object newValue = changeData.getNewValue();
		switch(propName) {
		case "istravelers":
			Boolean isMultiTravelers = (Boolean) newValue;
			// Turning multi-traveler off resets the travelers of every detail row in every trip
			// entry to the applier. Monthly-settlement rows are left unchanged.
			if(!isMultiTravelers) {
				IDataModel model = getModel();
				Long applierId = ErCommonUtils.getPk(model.getValue("applier"));
				Object[] applierIds = new Object[] {applierId};
				DynamicObject dataEntity = model.getDataEntity(true);
				DynamicObjectCollection tripEntryDOs = dataEntity.getDynamicObjectCollection("tripentry");
				for (int tripEntryIndex = 0; tripEntryIndex < tripEntryDOs.size(); tripEntryIndex++) {
					DynamicObjectCollection tripItemEntryDOs =
					tripEntryDOs.get(tripEntryIndex).getDynamicObjectCollection("entryentity");
					for (int tripItemEntryIndex = 0; tripItemEntryIndex < tripItemEntryDOs.size(); tripItemEntryIndex++) {
						DynamicObject detailEntry = tripItemEntryDOs.get(tripItemEntryIndex);
						// 包月结算的出行人不用改动
						String settleType = detailEntry.getString("settlementtype");
						if (!ErTripReimburseBillConstant.SettlementType.MonthlySettlement.getValue().equals(settleType)) {
							model.setValue("trip2travelers", applierIds, tripItemEntryIndex, tripEntryIndex);
						}
					}
				}
			}
			break;
		case "costdept":
			// The new cost department is checked against the head expense item by the utility,
			// which may change or report on it.
			TempCheckExpenseItemUtils.checkExpenseItemTripHead((DynamicObject) newValue, this.getModel(), this.getView());
			break;
		default:break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only Save and Submit copy head and detail values into the trip entry. Other operations
		// leave it as it is.
		if(args.getSource() instanceof Save || args.getSource() instanceof Submit ) {
			this.buildTripEntry();
		}
	} 
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		if("entryentity".equals(e.getEntryProp().getName()) 
				&& this.getPageCache().get("iscopyrow") == null) {
			initCurrency(e.getRowDataEntities());
			initTravels(e.getRowDataEntities());
		}
		
	}
	
	protected void initTravels(RowDataEntity[] rowDataEntities) {
		// Bills without these properties are skipped. Each new row gets a one-element array
		// holding the applier's primary key.
		if(this.getModel().getProperty("trip2travelers") == null 
				|| this.getModel().getProperty("applier") == null) {
			return;
		}
		for (RowDataEntity rowDataEntity : rowDataEntities) {
			this.getModel().setValue("trip2travelers", 
					new Long[] {ErCommonUtils.getPk(this.getModel().getValue("applier"))},
					rowDataEntity.getRowIndex(), rowDataEntity.getParentRowIndex());
		}
	}
	
	protected void initCurrency(RowDataEntity[] rowDataEntities) {
		if(this.getModel().getProperty("currency") == null 
				|| this.getModel().getProperty("entrycurrency") == null) {
			return;
		}
		Object currency = this.getModel().getValue("currency");
		for (RowDataEntity addRow : rowDataEntities){
			// Row and parent indices place the head currency into the right nested detail row
			// under its trip entry.
			this.getModel().setValue("entrycurrency", currency, 
					 addRow.getRowIndex(),addRow.getParentRowIndex());
		}
	}
	
	protected void buildTripEntry() {
		// Runs during init so the copies raise no change events; a cost department copy, for
		// example, does not repeat the expense item check.
		this.getModel().beginInit();
		setValueFromHead("tripexpenseitem", "headexpenseitem");
		setValueFromHead("entrycostdept", "costdept");
		setValueFromHead("entrycostcompany", "costcompany");
		// When the first trip entry has no detail rows, only the three head fields are copied;
		// dates, places, area and vehicle are left alone.
		DynamicObject entry = getHadValueEntry();
		if(entry != null) {
			setValueFromEntry("startdate", "trip2startdate", entry);
			setValueFromEntry("enddate", "trip2enddate", entry);
			setValueFromEntry("from", "trip2from", entry);
			setValueFromEntry("to", "trip2to", entry);
			setValueFromEntry("tripentryarea", "triparea", entry);
			String vehicle = getVehicleByTripExpense();
			this.getModel().setValue("vehicle", vehicle, 0);
			// The same derived value is written to both vehicle and vehicles of trip entry 0.
			this.getModel().setValue("vehicles", vehicle, 0);
		}
		this.getModel().endInit();
	}
	
	/**
	 * Scans detail rows of the first trip entry in order. The first row with a positive amount
	 * whose expense item attribute is in the vehicle list decides the result. Rows without an
	 * expense item are skipped, and OTHER is returned when no row qualifies.
	 */
	private String getVehicleByTripExpense() {
		DynamicObjectCollection entryColl = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("tripentry").get(0)
						.getDynamicObjectCollection("entryentity");
		if (!entryColl.isEmpty()) {
			for (DynamicObject entry : entryColl) {
				if (entry.getBigDecimal("orientryamount").compareTo(BigDecimal.ZERO) > 0) {
					DynamicObject tripExpenseItem = entry.getDynamicObject("expenseitem");
					if (tripExpenseItem == null) {
						continue;
					}
					Object attribute = tripExpenseItem.get("attribute");
					if (ErTripExpenseItemConstant.Attribute.getVehicleLst().contains(attribute)) {
						return this.getVehicle(attribute);
					}
				}

			}
		}
		return RVehicleEnum.OTHER.getValue();
	}
	
	/**
	 * Maps the airplane, train, car and ship attributes to their vehicle values. Any other
	 * attribute yields null.
	 */
	private String getVehicle(Object attribute) {
		if (ErTripExpenseItemConstant.Attribute.AirPlane.getValue().equals(attribute)) {
			return RVehicleEnum.AIR.getValue();
		} else if (ErTripExpenseItemConstant.Attribute.Train.getValue().equals(attribute)) {
			return RVehicleEnum.TRAIN.getValue();
		} else if (ErTripExpenseItemConstant.Attribute.Car.getValue().equals(attribute)) {
			return RVehicleEnum.CAR.getValue();
		} else if (ErTripExpenseItemConstant.Attribute.Ship.getValue().equals(attribute)) {
			return RVehicleEnum.SHIP.getValue();
		}
		return null;
	}  


	private void setValueFromEntry(String tripEntryProp, String entryProp, DynamicObject entry) {
		this.getModel().setValue(tripEntryProp, entry.get(entryProp),0);
	}
	
	/**
	 * Prefers the first detail row of trip entry 0 that has a positive amount, an end date and a
	 * destination. Otherwise it falls back to the first row, and returns null only when there are
	 * no rows.
	 */
	private DynamicObject getHadValueEntry() {
		DynamicObjectCollection entryColl = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("tripentry").get(0)
						.getDynamicObjectCollection("entryentity");
		if (!entryColl.isEmpty()) {
			for(int i = 0; i < entryColl.size() ; i++){
				DynamicObject entry = entryColl.get(i);
				// 优先取金额大于0且结束日期、到达地点都已录入的行
				if(entry.getBigDecimal("orientryamount").compareTo(BigDecimal.ZERO) > 0  && entry.get("trip2enddate") != null
					&& entry.get("trip2to") != null) {
					return entry;
				}
			}
			// 如果都没有值的话，则是默认取第一行
			return entryColl.get(0) ;
		}
		return null;
	}
	
	/**
	 * Always targets row 0 of the trip entry, so a bill with several trip entries has only the
	 * first one filled from the head.
	 */
	private void setValueFromHead(String tripEntryProp, String headProp) {
		this.getModel().setValue(tripEntryProp, this.getModel().getValue(headProp),0);
	}
}
