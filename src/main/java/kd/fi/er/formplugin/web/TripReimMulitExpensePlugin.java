/*
 * Keeps a travel reimbursement bill's header expense item and happen date in step with a two-level
 * entry: trip rows (tripentry), each holding expense rows (entryentity). At registration it
 * attaches F7 filters for expense item, cost department and cost company, choosing models and ids
 * by whether the view is desktop or mobile. Header changes are pushed down to every trip row and
 * expense row, and on desktop a change on expense row 0 is pushed back to the header. Copy
 * detection needs an order of calls: beforeDoOperation puts a flag in ThreadCache, and afterAddRow
 * then reads it to skip defaulting the expense item on copied rows.
 */
package kd.fi.er.formplugin.web;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.form.MobileFormView;
import kd.fi.er.business.bean.CostDeptF7ChangePram;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCompanyF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostDeptF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeExpenseItemF7SelectListener;

import org.apache.commons.lang3.StringUtils;

/**
 * 多费用类型基础插件
 */
public class TripReimMulitExpensePlugin extends AbstractBillPlugIn{

	/**
	 * Filters are attached once, when the form registers listeners. The PC-side company filter
	 * reads whichever trip row and expense row are current when the F7 opens.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		setTravelExpenseItemF7Filter();
		setTravelCostDeptF7Filter();
		setTravelCostCompanyF7Filter();
	}
	
	/**
	 * 桌面端
	 * @return
	 */
	private boolean isPCView() {
		boolean isPCView = false;
		IFormView view = this.getView();
		// Any view that does not implement IMobileView counts as desktop, so isMobView is always
		// the exact opposite of this method.
		if (!(view instanceof IMobileView)) {
			isPCView = true;
		}
		return isPCView;
	}
	
	/**
	 * 移动端
	 * @return
	 */
	private boolean isMobView() {
		boolean isMobView = false;
		IFormView view = this.getView();
		if (view instanceof IMobileView) {
			isMobView = true;
		}
		return isMobView;
	}
	
	/**
	 * 筛选费用承担公司
	 */
	private void setTravelCostCompanyF7Filter() {
		final BasedataEdit costCompanyF7 = (BasedataEdit)this.getControl("travelcostcompany");
		// When the form has no travelcostcompany control, no company filter is attached at all.
		if (costCompanyF7 == null) {
			return;
		}
		DynamicObject costDept = null;
		if (isPCView()) {
			// 取当前费用行的费用承担部门（打开F7时读取）
			costCompanyF7.addBeforeF7SelectListener(evt -> {
				int tripRowCount = this.getModel().getEntryRowCount("tripentry"); 
				int entryRowCount = this.getModel().getEntryRowCount("entryentity");
				// With no trip rows or no expense rows, or no current row (index below zero) as
				// checked next, the F7 opens without this filter.
				if (tripRowCount < 1 || entryRowCount < 1) { return; }
				int tripIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
				int entryIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
				if (tripIndex < 0 || entryIndex < 0) { return; }
				// Reads the expense row at entryIndex inside trip row tripIndex, so the filter
				// follows whichever rows are current when the F7 opens.
				DynamicObject rowCostDept = (DynamicObject) this.getModel().getValue("travelcostdept", entryIndex, tripIndex);
				Object rowCompany = this.getModel().getValue("company");
				if (rowCostDept != null && rowCompany != null) {
					new BeforeCostCompanyF7SelectListener(ErCommonUtils.getPk(rowCostDept),ErCommonUtils.getPk(rowCompany)).beforeF7Select(evt);
				}
			});
			// Returning here means the fixed listener built below is only ever attached on mobile.
			return;
		} else {
			// On mobile the cost department is read once, from row 0, when listeners are
			// registered, so a later change to it does not reach this listener.
			costDept = (DynamicObject) this.getModel().getValue("travelcostdept",0);
		}
		Object company = this.getModel().getValue("company");
		// Both values are needed; if either is null the company F7 gets no filter.
		if (costDept != null && company != null) {
			BeforeCostCompanyF7SelectListener beforeCostCompanyF7SelectListener = new BeforeCostCompanyF7SelectListener(ErCommonUtils.getPk(costDept),ErCommonUtils.getPk(company));
			costCompanyF7.addBeforeF7SelectListener(beforeCostCompanyF7SelectListener);
		}
	}
	
	/**
	 * 筛选费用承担部门
	 */
	private void setTravelCostDeptF7Filter() {
		BasedataEdit costDeptF7 = (BasedataEdit) this.getControl("travelcostdept");
		if (costDeptF7 != null) {
			IDataModel model = null;
			if (isPCView()) {
				model = this.getModel();
			} else {
				// Mobile reads the parent view's model, so this needs a parent view to exist.
				model = this.getView().getParentView().getModel();
			}
			BeforeCostDeptF7SelectListener beforeCostDeptF7SelectListener;
			// For the mobile trip item edit entity the listener is built from the view itself
			// instead of a model.
			if ("er_tripitem_edit_mb".equals(this.getView().getEntityId())) {
				beforeCostDeptF7SelectListener = new BeforeCostDeptF7SelectListener(this.getView());
			}else {
			 beforeCostDeptF7SelectListener  = new BeforeCostDeptF7SelectListener(model);
			}
			costDeptF7.addBeforeF7SelectListener(beforeCostDeptF7SelectListener);
		}
	}
	
	/**
	 * 筛选费用类型
	 * 通过费用承担部门筛选
	 */
	private void setTravelExpenseItemF7Filter() {
		BasedataEdit expenseitemF7 = (BasedataEdit) this.getControl("travelexpenseitem");
		if (expenseitemF7 != null) {
			// 筛选费用类型
			// 选择费用承担部门
			String number = this.getView().getEntityId();
			// The desktop branch uses the bill entity id as the number.
			if (isPCView()) {
			} else if (isMobView()){
				IFormView view = this.getView();
				// A MobileFormView takes its parent's entity id; a MobileBillView keeps its own,
				// the same value number already holds.
				if (view instanceof MobileFormView) {
					number = view.getParentView().getEntityId();
				} else if (view instanceof MobileBillView){
					number = view.getEntityId();
				}
			}
			// Expense items are filtered by the cost department held in travelcostdept.
			expenseitemF7.addBeforeF7SelectListener(new BeforeExpenseItemF7SelectListener(this.getView(), number, "travelcostdept"));
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		BasedataEdit headExpenseItemF7 = (BasedataEdit) this.getControl("headexpenseitem");
		// 判断基础单据中单费用标记为非多费用类型 则抬头费用项目为必填
		if (headExpenseItemF7 != null && Boolean.FALSE.equals(this.getModel().getValue("ismultiexpitem"))) {
			headExpenseItemF7.setMustInput(true);
		}		
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		// Only the first entry of the change set is handled; other rows in a batch change are
		// ignored here.
		Object newValue = e.getChangeSet()[0].getNewValue();
		int rowindex = e.getChangeSet()[0].getRowIndex();
		switch (propName) {
		// 单费用
		case "ismultiexpitem":
			BasedataEdit headExpenseItemF7 = (BasedataEdit) this.getControl("headexpenseitem");
			// Switching to single-expense mode copies the header item and date to every trip row
			// and every expense row before making the header item mandatory.
			if (Boolean.FALSE.equals(newValue)) {
				DynamicObject bill = this.getModel().getDataEntity(true);
				DynamicObject headexpenseitem = bill.getDynamicObject("headexpenseitem");
				Date headhappendate = bill.getDate("headhappendate");
				// 设置行费用项目
				setTripEntryColumn("tripexpenseitem", headexpenseitem);
				// 设置行发生日期
				setTripEntryColumn("triphappendate", headhappendate);
				// 设置费用行费用项目
				setTrip2EntryColumn("travelexpenseitem", headexpenseitem);
				// 设置费用行发生日期
				setTrip2EntryColumn("travelhappendate", headhappendate);
				headExpenseItemF7.setMustInput(true);
			} else if (Boolean.TRUE.equals(newValue)){
				headExpenseItemF7.setMustInput(false);
			}
			break;
		// 抬头费用项目
		case "headexpenseitem":
			// 设置行费用项目
			setTripEntryColumn("tripexpenseitem", newValue);
			// 设置费用行费用项目
			setTrip2EntryColumn("travelexpenseitem", newValue);
			break;
		// 抬头费用发生日期	
		case "headhappendate":
			// 行发生日期
			setTripEntryColumn("triphappendate", newValue);
			// 设置费用发生日期
			setTrip2EntryColumn("travelhappendate", newValue);
			break;
		// 费用子单据 - 费用项目
		case "travelexpenseitem":
			// The header write is wrapped in beginInit/endInit so it is set without firing the
			// headexpenseitem case, which would copy it onto every row; updateView then redraws
			// the field.
			if (rowindex == 0 && isPCView()) {
				// 移动端费用类型改变,不设置头表的费用类型
				this.getModel().beginInit();
				this.getModel().setValue("headexpenseitem",newValue);
				this.getModel().endInit();
				this.getView().updateView("headexpenseitem");
			}
			// 继续执行费用部门分支，重新计算归属部门
		// 费用子单据 - 费用部门
		case "travelcostdept":
			if (isPCView()) {
				// pc端费用类型或者费用部门改变,取分录的费用类型设置分录的归属部门
				int tripRowIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
				// The quota-control department is derived from the row's expense item and cost
				// department and stored on the same row.
				Long quotaDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId((DynamicObject) this.getModel().getValue("travelexpenseitem",rowindex,tripRowIndex), (DynamicObject) this.getModel().getValue("travelcostdept",rowindex,tripRowIndex),this.getModel());
				this.getModel().setValue("travelquotactldept", quotaDeptId, rowindex, tripRowIndex);
			} else {
				// 移动端费用类型或者费用部门改变,取分录的费用类型设置分录的归属部门
				Long quotaCtrlDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId((DynamicObject) this.getModel().getValue("travelexpenseitem",rowindex), (DynamicObject) this.getModel().getValue("travelcostdept",rowindex), this.getModel());
				this.getModel().setValue("travelquotactldept", quotaCtrlDeptId, rowindex);
				// The propName check stops the fall-through from travelexpenseitem, so the cost
				// company is re-derived only when a cost department is set, not cleared.
				if (propName.equals("travelcostdept") && newValue != null) {
					DynamicObject costDept = (DynamicObject) newValue;
					DynamicObject company = (DynamicObject) this.getModel().getValue("company");
					DynamicObject costCompany = (DynamicObject) this.getModel().getValue("travelcostcompany",rowindex);
					CostDeptF7ChangePram costDeptF7ChangePram = new CostDeptF7ChangePram(Boolean.TRUE, costDept,costCompany, company);
					// The accounting org is resolved from the new cost department, the row's
					// current cost company and the bill company, then written back to the row.
					Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(costDeptF7ChangePram);
					this.getModel().setValue("travelcostcompany",costCompanyId,rowindex);
				}
			}
			break;
		case "trip2startdate":
			Date startDate = (Date) newValue;
			// A cleared start date leaves the method without touching the happen date.
			if (startDate == null) { return; }
			if (isPCView()) {
				int tripRowIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
				// The happen date is only defaulted, never overwritten: a start date of the 5th
				// fills an empty happen date with the 5th, and a later change to the 8th leaves
				// the 5th in place.
				if (this.getModel().getValue("travelhappendate",rowindex,tripRowIndex) == null) {
					this.getModel().setValue("travelhappendate", startDate, rowindex, tripRowIndex);
				}
			} else {
				if (this.getModel().getValue("travelhappendate",rowindex) == null) {
					this.getModel().setValue("travelhappendate", startDate, rowindex);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 设置行分录费用行
	 * @param columnName
	 * @param data
	 */
	private void setTripEntryColumn(String columnName,Object data) {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection tripEntrys = dataEntity.getDynamicObjectCollection("tripentry");
		// An empty or missing trip entry makes this a no-op.
		if(tripEntrys != null && !tripEntrys.isEmpty()){
			for(int i = 0;i<tripEntrys.size();i++){
				this.getModel().setValue(columnName, data, i);
			}
		}
	}
	
	/**
	 * 设置子单据级联字段值
	 * @param columnName
	 * @param data
	 */
	private void setTrip2EntryColumn(String columnName,Object data) {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection tripEntrys = dataEntity.getDynamicObjectCollection("tripentry");
		if(tripEntrys != null && !tripEntrys.isEmpty()){
			for(int i = 0;i<tripEntrys.size();i++){
				DynamicObject tripEntry = tripEntrys.get(i);
				DynamicObjectCollection entryEntrys = tripEntry.getDynamicObjectCollection("entryentity");
				if(entryEntrys != null && entryEntrys.size() > 0){
					for(int j =0;j < entryEntrys.size();j++){
						// Writes expense row j under trip row i, so every expense row of every
						// trip row gets the same value.
						this.getModel().setValue(columnName, data, j,i);
					}
				}
			}
		}
	}
	
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String name = e.getEntryProp().getName();
		if (StringUtils.equals(name, "entryentity")) {
			IDataModel model = this.getModel();
			DynamicObject bill = model.getDataEntity(true);
			//  抬头的归属公司 归属部门 发生日期 费用项目 默认到新增的费用行中（复制行时不带费用项目）
			// 归属公司
			DynamicObject costcompany = bill.getDynamicObject("costcompany");
			// 归属部门
			DynamicObject costdept = bill.getDynamicObject("costdept");
			// 发生日期
			Date headhappendate = bill.getDate("headhappendate");
			// 抬头费用项目
			DynamicObject headexpenseitem = bill.getDynamicObject("headexpenseitem");
			// 母单据(行程分录)的行索引
			int tripRowIndex = model.getEntryCurrentRowIndex("tripentry");
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			// Boolean.valueOf on a missing (null) entry gives false, so rows count as new unless
			// the copy operation set the flag.
			Boolean isCopy = Boolean.valueOf((String) ThreadCache.get("copyentryentityrow"));
			getPageCache().remove("copyentryentityrow");
			for (RowDataEntity row : rowDataEntities) {
				int rowIndex = row.getRowIndex();
				// Each added row takes the header cost company, cost department and happen date
				// under the current trip row; the expense item is skipped for copied rows so the
				// copied one stays.
				model.setValue("travelcostcompany", costcompany, rowIndex, tripRowIndex);
				model.setValue("travelcostdept", costdept, rowIndex, tripRowIndex);
				model.setValue("travelhappendate", headhappendate, rowIndex, tripRowIndex);
				if (!isCopy) {
					model.setValue("travelexpenseitem", headexpenseitem, rowIndex, tripRowIndex);
				}
			}
		}

	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate)args.getSource();
		String operateKey = source.getOperateKey();
		if (StringUtils.equals(operateKey,"copyentryentityrow")) {
			// The flag is read later in afterAddRow on the same thread to tell copied rows from
			// new ones.
			ThreadCache.put("copyentryentityrow", "true");
		}
	}
	
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		//多费用时按首行费用项目调整抬头费用项目
		super.afterDeleteRow(e);
		Boolean ismultiexpite = false;
		// When the bill has no ismultiexpitem property the flag stays false and the header is left
		// alone.
		if (this.getModel().getProperty("ismultiexpitem") != null) {
			ismultiexpite = (Boolean) this.getModel().getValue("ismultiexpitem");
		}
		if (ismultiexpite && "entryentity".equals(e.getEntryProp().getName())) {
			this.getModel().beginInit();
			// After a deletion the header item becomes whatever expense row 0 of trip row 0 now
			// holds, set in init mode so it does not cascade back to the rows.
			this.getModel().setValue("headexpenseitem", this.getModel().getValue("travelexpenseitem",0,0));
			this.getModel().endInit();
			this.getView().updateView("headexpenseitem");
		}
	}

}
