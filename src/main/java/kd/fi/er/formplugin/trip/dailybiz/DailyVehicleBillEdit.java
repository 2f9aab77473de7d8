/*
 * Runs the edit form of a vehicle request bill. Picking a cost department fills the cost company
 * from that department's accounting organization. Clearing the cost department or the cost company
 * puts the old value back. Changing the vehicle type or any date recomputes vehiclenumber for the
 * HOVERTIME vehicle type. The project picker is filtered by applier and company when listeners are
 * registered.
 */
package kd.fi.er.formplugin.trip.dailybiz;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.BasedataEdit;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.CarTypeEnum;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeProjectF7SelectListener;
import kd.fi.er.formplugin.daily.web.AbstractExpenseBaseBillPlugin;

/**
 * 车辆申请单
 */
public class DailyVehicleBillEdit extends AbstractExpenseBaseBillPlugin implements ClickListener, UploadListener{
	
	/**
	 * Set in initialize, so it is null before that runs.
	 */
	protected IPageCache pageCache;
	
	//用车天数的倍数，默认2
	private static int VEHICLE_COUNT = 2;
	
	@Override
	public void initialize() {
		super.initialize();	
		this.pageCache = getPageCache();
	}
	
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);	
		// The filter uses the applier present at registration; with no applier, no filter is
		// added.
		setProjectF7Filter();
	}	
	

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}	
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first entry of the change set is read.
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		Object propValue = valueSet[0].getNewValue();
		
		switch(propName) {
		case "costdept" :
			if(propValue == null) {
				// The restore runs between beginInit and endInit, so it counts as initialization
				// rather than a user edit.
				this.getModel().beginInit();
				// propValue takes the restored department, so costDeptChange still recomputes the
				// company from it.
				propValue = valueSet[0].getOldValue();
				this.getModel().setValue("costdept", ErCommonUtils.getPk(valueSet[0].getOldValue()));
				this.getModel().endInit();
			}
			costDeptChange(propName, (DynamicObject)propValue);
			break;
		case "costcompany":
			if(propValue == null) {
				this.getModel().beginInit();
				// The old cost company comes back without any department lookup.
				this.getModel().setValue(propName, valueSet[0].getOldValue());
				this.getModel().endInit();
			}
			break;
		case "vehicletype":
		case "startdate":
		case "vehicledate":
		case "enddate":
		{
			// Clearing one of these fields skips the recompute and leaves vehiclenumber as it was.
			if(null != propValue) {
				Date startdate = this.getModel().getDataEntity(true).getDate("startdate");
				Date enddate = this.getModel().getDataEntity(true).getDate("enddate");
				String vehicletype = this.getModel().getDataEntity(true).getString("vehicletype");
				if(null != vehicletype && CarTypeEnum.HOVERTIME.getCode().equals(vehicletype)) {
					if(null != startdate && null != enddate){
						// If calcVehicleDays returns 3, vehiclenumber becomes 3 * 2 = 6.
						Long dates = CommonServiceHelper.calcVehicleDays(startdate, enddate);
						this.getModel().setValue("vehiclenumber", dates*VEHICLE_COUNT);
					}
				}
				// With neither date set, the HOVERTIME type gets the bare multiple, 2.
				if(startdate == null && enddate == null && CarTypeEnum.HOVERTIME.getCode().equals(vehicletype)) {
					this.getModel().setValue("vehiclenumber", VEHICLE_COUNT);
				}
			}
		}
		break;
		default:
			break;
		}
		
	}
	
	/**
	 * Does nothing for a null department; otherwise it overwrites costcompany and
	 * expensesassumeshowtypes.
	 */
	protected void costDeptChange(String propName, DynamicObject costDept) {
		if(costDept == null)
			return;
		IDataModel model = this.getModel();
		
		// 根据费用承担部门取核算组织作为费用承担公司
		Long costCompany = CoreBaseBillServiceHelper.getAccountOrgId(true, (Long)costDept.getPkValue());
		model.setValue("costcompany", costCompany);
		model.setValue("expensesassumeshowtypes", "1");
	}
	
	
	/**
	 * Writes display text to the label whose key is propName plus "V", for example costdept to
	 * costdeptV. A DynamicObject supplies its localized name, a String is used as is, and any
	 * other value sets null text.
	 */
	protected void refreshBaseInfoLabel(String propName, Object propValue) {
		String propStr = null;
		if(propValue instanceof DynamicObject) {
			ILocaleString name = ((DynamicObject)propValue).getLocaleString("name");
			propStr = name.getLocaleValue();
		}else if(propValue instanceof String) {
			propStr = (String)propValue;
		}
		Label propControl = this.getControl(propName + "V");
		if(propControl != null) {
			propControl.setText(propStr);
		}
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}
	
	/**
	 * Called from registerListener, so it runs before the data is bound.
	 */
	private void setProjectF7Filter(){
		//项目，只能选择与申请人有关的项目
		BasedataEdit projectF7 = this.getControl("headproject");
		if(projectF7 != null){
			Object applier = getModel().getValue("applier");
			if(applier != null){
				projectF7.addBeforeF7SelectListener(new BeforeProjectF7SelectListener(ErCommonUtils.getPk(applier), ErCommonUtils.getPk(getModel().getValue("company"))));
			}
		}
	}
	
}
