/*
 * Serves a mobile project-expense entry page opened from a parent form, copying values down from
 * that parent. On bind it copies projecttype and expenseitem. When the parent company's unit show
 * type is HEAD, the parent's wltype and wlunit go to every expenseentryentity row, both at
 * creation and after each added row. Otherwise the page's own wltype and wlunit are copied from
 * the parent row given by the "index" parameter. getProp turns header keys into entry keys for
 * setEntryUnit. The static calculateOffset splits a row's expense amount into tax and net amounts.
 */
package kd.fi.er.formplugin.daily.mobile;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.sysparam.UnitShowTypeEnum;

public class ErApplyProjectAddEntryMobEdit extends AbstractMobBillPlugIn implements ClickListener {


	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The page has to be opened with a parent view, and every parent read here and below
		// relies on it.
		IDataModel parentModel = this.getView().getParentView().getModel();  //获取父界面model对象
		Object projecttype = parentModel.getValue("projecttype");
		this.getModel().setValue("projecttype", projecttype); //获取父表头的项目信息				
		Object expenseitem = parentModel.getValue("expenseitem");
		this.getModel().setValue("expenseitem", expenseitem); //费用项目				
	}

	/**
	 * 初始化时从父界面带出计量单位
	 */
	@Override
	public void afterCreateNewData(EventObject arg0) {
		super.afterCreateNewData(arg0);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// A null or -1 index means no parent row, so in non-HEAD mode no unit is copied.
		Integer index = (Integer) formShowParameter.getCustomParam("index");
		if (this.isHeadUnit()) {
			this.setEntryUnit("wltype", this.getView().getParentView().getModel().getValue("wltype"));
			this.setEntryUnit("wlunit", this.getView().getParentView().getModel().getValue("wlunit"));
		} else if (index != null && index != -1) {
			// 非全局，初始化分录的时候设置为主表的值
			this.getModel().setValue("wltype", this.getView().getParentView().getModel().getValue("wltype", index));
			this.getModel().setValue("wlunit", this.getView().getParentView().getModel().getValue("wlunit", index));
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		if (this.isHeadUnit()) {
			this.setEntryUnit("wltype", this.getView().getParentView().getModel().getValue("wltype"));
			this.setEntryUnit("wlunit", this.getView().getParentView().getModel().getValue("wlunit"));
		}
	}

	/**
	 * 判断是否是全局计量单位的
	 */
	public boolean isHeadUnit() {
		DynamicObject parentCompany = (DynamicObject) this.getView().getParentView().getModel().getValue("company");
		// A missing parent company is passed as id 0L.
		UnitShowTypeEnum unitShowType = SystemParamterUtil
				.getUnitShowTypes(parentCompany == null ? Long.valueOf(0L) : (Long) parentCompany.getPkValue());
		return UnitShowTypeEnum.HEAD == unitShowType;
	}

	private void setEntryUnit(String key, Object newValue) {
		// Values are written in init mode, so each cell is refreshed with updateView inside the
		// loop.
		this.getModel().beginInit();
		int count = this.getModel().getEntryRowCount("expenseentryentity");
		for (int i = 0; i < count; i++) {
			this.getModel().setValue(this.getProp(key), newValue, i);
			this.getView().updateView(this.getProp(key), i);
		}
		this.getModel().endInit();
	}
	
	/**
	 * Maps between header and entry keys in both directions, e.g. "wltype" to "entrywltype"; an
	 * unknown key gives "".
	 */
	private String getProp(String key) {
		String prop = "";
		switch (key) {
			case "entrywltype":
				prop = "wltype";
				break;
			case "entrywlunit":
				prop = "wlunit";
				break;
			case "wltype":
				prop = "entrywltype";
				break;
			case "wlunit":
				prop = "entrywlunit";
				break;
	
		}
		return prop;
	}
	
	
	@Deprecated
	public static void calculateOffset(int rowIndex, boolean needRecalculate, IDataModel dataModel, IFormView view) {
		BigDecimal expenseAmount = (BigDecimal) dataModel.getValue("expenseamount", rowIndex);
		BigDecimal expenseTaxrate = (BigDecimal) dataModel.getValue("taxrate", rowIndex);
		// The tax rate is stored as a percent and turned into a fraction with 4 decimals, e.g. 13
		// becomes 0.1300.
		expenseTaxrate = expenseTaxrate.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
		DynamicObject expenseCurrencyDO = (DynamicObject) dataModel.getValue("entrycurrency", rowIndex);
		int precision = expenseCurrencyDO.getInt("amtprecision");
		BigDecimal taxAmount;
		if (needRecalculate) {
			// The tax is taken out of a tax-inclusive amount at the currency's precision, e.g. 113
			// × 0.13 / 1.13 = 13.00, leaving a net of 100.00.
			taxAmount = expenseAmount.multiply(expenseTaxrate).divide(BigDecimal.ONE.add(expenseTaxrate), precision,
					RoundingMode.HALF_EVEN);
		} else {
			// Without recalculation the stored tax is kept and only the net and approved tax are
			// derived from it.
			taxAmount = (BigDecimal) dataModel.getValue("taxamount", rowIndex);
		}
			
		BigDecimal noTaxAmount = expenseAmount.subtract(taxAmount);  //无税金额=原币金额-税额
		dataModel.beginInit();
		dataModel.setValue("taxamount", taxAmount, rowIndex);
		dataModel.setValue("approvetax", taxAmount, rowIndex); // 审批税额=税额
		dataModel.setValue("orientryamount", noTaxAmount, rowIndex);

		dataModel.endInit();
		// deductibletax, iteminoutamount and price are refreshed too, although this method does
		// not set them.
		view.updateView("taxamount", rowIndex);
		view.updateView("orientryamount", rowIndex);
		view.updateView("approvetax", rowIndex);
		view.updateView("deductibletax", rowIndex);
		view.updateView("iteminoutamount", rowIndex);
		view.updateView("price", rowIndex);
	}



}
