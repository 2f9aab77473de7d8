/*
 * Drives the share rule grid on expense bill forms. It narrows the cost company and cost
 * department pickers, reacts to edits of the share method, share dates and related fields, and
 * fills defaults into new rule rows. Date edits go through autoBuildEntry, which rebuilds at once
 * or, when two or more rule rows exist, asks first and rebuilds from confirmCallBack on Yes.
 * genRuleEntryByDate adds one row per month, or per year under yearrule, and afterAddRow fills
 * company, department, cost center and month defaults on added rows. isShareBill decides whether
 * the rule rows belong to the bill itself or to the current expense row.
 */
package kd.fi.er.formplugin.share;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.formplugin.util.OrgUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 公共费用分摊页面
 */
public class CommonShareRulePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

	/**
	 * Registers this plugin for the F7 lookups of the rule cost department and rule cost company.
	 * A form that lacks either control skips that registration.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit control = (BasedataEdit) this.getControl("entrycostdept_orgrule");
		if (control != null) {
			control.addBeforeF7SelectListener(this);
		}
		// 排除封存 禁用的工作组织
		OrgUtils.excludeFreezeOrg(this.getControl("sdentrycostdept"));
		OrgUtils.excludeFreezeOrg(this.getControl("entrycostdept_orgrule"));

		// 成本公司
		BasedataEdit entrycostcompany_orgrule = (BasedataEdit) this.getControl("entrycostcompany_orgrule");
		if (entrycostcompany_orgrule != null) {
			entrycostcompany_orgrule.addBeforeF7SelectListener(this);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void beforeF7Select(BeforeF7SelectEvent arg) {
		// For the rule cost department, the list allows a single pick only. When the row already
		// has a cost company, the list is also limited to orgs related to that company.
		if ("entrycostdept_orgrule".equals(arg.getProperty().getName())) {
			ListShowParameter formShowParameter = (ListShowParameter) arg.getFormShowParameter();
			formShowParameter.setMultiSelect(Boolean.FALSE);

			int currentRow = arg.getRow();
			DynamicObject costcomany = (DynamicObject) this.getModel().getValue("entrycostcompany_orgrule", currentRow);
			if (costcomany != null) {
				List<Long> useOrgList = new ArrayList<>();

				// The company's masterid, not its primary key, is the org id passed to both org
				// service lookups below.
				List<Long> orgIds = Collections.singletonList(Long.valueOf(costcomany.get("masterid").toString()));
				QFilter treeTypeFilter = new QFilter("view.treetype", QCP.equals, "01");
				QFilter orgFilter = new QFilter("org", QCP.equals, costcomany.getPkValue());
				QFilter[] filters = new QFilter[] { treeTypeFilter, orgFilter };
				DynamicObject orgInfo = QueryServiceHelper.queryOne("bos_org_structure", "org", filters);
				// Subordinate orgs are added only when the company has a structure record with
				// tree type 01. Otherwise only the admin org relations feed the filter.
				if (orgInfo != null) {
					List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(1), orgIds, true);
					useOrgList.addAll(allOrgList);
				}

				List<Long> relationOrgList = OrgUnitServiceHelper.getAdminOrgRelation(orgIds, true);
				useOrgList.addAll(relationOrgList);

				// If neither lookup returns an org, no filter is added and the list keeps its
				// default filters.
				if (useOrgList.size() > 0) {
					QFilter qFilter = new QFilter("masterid", QCP.in, useOrgList);
					ListShowParameter cardF7Param = (ListShowParameter) arg.getFormShowParameter();
					cardF7Param.getListFilterParameter().getQFilters().add(qFilter);
					cardF7Param.setCustomParam("isIncludeAllSub", Boolean.TRUE);
				}
			}
		}

		if ("entrycostcompany_orgrule".equals(arg.getProperty().getName())) {
			ListShowParameter formShowParameter = (ListShowParameter) arg.getFormShowParameter();
			// The cost company list shows only leaf orgs when ErCommonUtils.costcompanyonlyleaf()
			// is true.
			if (ErCommonUtils.costcompanyonlyleaf()) {
				formShowParameter.setCustomParam("isOnlyDisplayOrgLeaves", true);
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first entry of the change set is read, so the new value and the row index both
		// come from valueSet[0].
		Object propNewValue = valueSet[0].getNewValue();
		int rowIndex = valueSet[0].getRowIndex();
		IDataModel dataModel = this.getModel();
		switch (propName) {
		case "std_entrycostcenter":
			// 项目申请单反写成本中心到分摊分录
			if ("er_applyprojectbill".equals(this.getModel().getDataEntityType().toString())) {
				if (this.getModel().getEntryEntity("expenseentryentity").size() >= rowIndex) {
					DynamicObject dynamicObject = this.getModel().getEntryEntity("expenseentryentity").get(rowIndex);
					DynamicObjectCollection expenseentryentity_rule = dynamicObject.getDynamicObjectCollection("expenseentryentity_rule");
					// Every rule row under that expense row gets the new cost center's primary
					// key. The last argument of setValue is the parent expense row index.
					for (int index = 0; index < expenseentryentity_rule.size(); index++) {
						this.getModel().setValue("std_entrycostcenter_crule", ErCommonUtils.getPk(propNewValue), index, rowIndex);
					}
				}
			}
			break;
		case "entrycostcompany_orgrule":
			// A new rule cost company clears that row's department, because the department lookup
			// is filtered by the company.
			dataModel.setValue("entrycostdept_orgrule", null, rowIndex);
			break;
		case "entrymonth_monthrule":
			if(propNewValue!=null) {
				dataModel.setValue("entrymonth_monthrule", CommonServiceHelper.getLastDayOfMonthBy((Date) propNewValue), rowIndex);
			}
			break;
		case "sharerule_startdate": {
			// A cleared start date, or a missing end date, returns without touching the rule rows.
			if (propNewValue == null) {
				return;
			}
			Date eDate = (Date) dataModel.getValue("sharerule_enddate");
			if (eDate == null) {
				return;
			}
			// If the start is after the end, the end date is moved to match, for example start
			// 2021-05-10 with end 2021-03-01 sets the end to 2021-05-10. The write is made in init
			// mode, so the field is then refreshed by hand.
			if (((Date) propNewValue).after(eDate)) {
				dataModel.beginInit();
				dataModel.setValue("sharerule_enddate", propNewValue);
				dataModel.endInit();
				getView().updateView("sharerule_enddate");
			}
			autoBuildEntry();
			break;
		}
		case "sharerule_enddate": {
			if (propNewValue == null) {
				return;
			}
			Date sDate = (Date) dataModel.getValue("sharerule_startdate");
			if (sDate == null) {
				return;
			}
			// Mirror of the start date case: an end before the start pulls the start date back to
			// the end date.
			if (((Date) propNewValue).before(sDate)) {
				dataModel.beginInit();
				dataModel.setValue("sharerule_startdate", propNewValue);
				dataModel.endInit();
				getView().updateView("sharerule_startdate");
			}
			autoBuildEntry();
			break;
		}
		case "sharemethod":
			// Rule rows are cleared when the method becomes amount, or when the share rule is
			// expenseitemrule.
			if (StringUtils.equals("amount", String.valueOf(propNewValue)) || StringUtils.equals("expenseitemrule", dataModel.getValue("sharerule").toString())) {
				dataModel.deleteEntryData("expenseentryentity_rule");
			}
			// 切换分摊方式，重置已设置的比例数据
			if (StringUtils.equals("rate", String.valueOf(propNewValue)) || StringUtils.equals("avg", String.valueOf(propNewValue))) {
				DynamicObjectCollection ruleEntrys = dataModel.getEntryEntity("expenseentryentity_rule");
				// With no rule rows, rows are generated only under monthrule, and only when the
				// end date is strictly after the start date.
				if (ruleEntrys == null || ruleEntrys.size() <= 0) {
					if (StringUtils.equals("monthrule", dataModel.getValue("sharerule").toString())) {
						Date sDate = (Date) dataModel.getValue("sharerule_startdate");
						Date eDate = (Date) dataModel.getValue("sharerule_enddate");
						if (sDate != null && eDate != null && eDate.after(sDate)) {
							autoBuildEntry();
						}
					}
				} else {
					// Existing rows keep their other values. The rate is zeroed, and each amount
					// field is zeroed only where the row type defines it.
					for (int i = 0; i < ruleEntrys.size(); i++) {
						// (按金额分摊以外)切换分摊方式，重置已设置的比例
						dataModel.setValue("sharerate_comrule", BigDecimal.ZERO, i);
						if (ruleEntrys.getDynamicObjectType().getProperty("shareamount_comrule") != null) {
							dataModel.setValue("shareamount_comrule", BigDecimal.ZERO, i);
						}
						if (ruleEntrys.getDynamicObjectType().getProperty("shareappamount_comrule") != null) {
							dataModel.setValue("shareappamount_comrule", BigDecimal.ZERO, i);
						}
					}
				}
			}
			break;
		}
	}

	/**
	 * Picks the rule rows that a rebuild would replace. For share bills these are on the bill; for
	 * other bills they are under the current expense row, and there are none if the bill has no
	 * expense rows. Zero or one row is replaced at once, while two or more prompt the user first.
	 */
	private void autoBuildEntry() {
		// 规则分录超过一行时询问是否根据起止日期重新生成，否则直接生成
		DynamicObjectCollection ruleEntrys = null;
		IDataModel model = this.getModel();
		if (isShareBill()) {
			ruleEntrys = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity_rule");
		} else {
			DynamicObjectCollection expenEntrys = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
			if (expenEntrys != null && expenEntrys.size() > 0) {
				int expenEntryIndex = model.getEntryCurrentRowIndex("expenseentryentity");
				ruleEntrys = expenEntrys.get(expenEntryIndex).getDynamicObjectCollection("expenseentryentity_rule");
			}
		}
		if (ruleEntrys == null || ruleEntrys.size() == 0) {
			genRuleEntryByDate();
		} else if (ruleEntrys.size() == 1) {
			genRuleEntryByDate();
		} else {
			beforeConfirmRebuild();
		}
	}

	private void beforeConfirmRebuild() {
		// The callback id sharerule_date ties the user's answer back to confirmCallBack.
		getView().showConfirm(ResManager.loadKDString("是否根据分摊月份重新生成分摊信息表?", "CommonShareRulePlugin_0", "fi-er-formplugin", new Object[0]), MessageBoxOptions.YesNo,
				new ConfirmCallBackListener("sharerule_date"));
	}

	@Override
	public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
		// The if below has no braces, so it is the body of this if: a rebuild needs both this
		// callback id and a Yes answer.
		if ("sharerule_date".equalsIgnoreCase(messageBoxClosedEvent.getCallBackId()))

			// 用户确认后重新生成
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				// 根据规则的开始时间和结束时间重新生成分摊行
				genRuleEntryByDate();
			}
	}

	/**
	 * Does nothing unless both share dates are set. It first removes the rows the new run
	 * replaces, then steps from the start month to the end month and adds a rule row at each step.
	 */
	private void genRuleEntryByDate() {
		IDataModel model = this.getModel();
		Date sDate = (Date) model.getValue("sharerule_startdate");
		Date eDate = (Date) model.getValue("sharerule_enddate");
		if (sDate == null || eDate == null) {
			return;
		}
		DynamicObject bill = model.getDataEntity(true);
		if (isShareBill()) {
			Object shareMethod = model.getValue("sharemethod");
			String entityProp;
			// Share-type entities keep their expense rows in expenseentryentity_wait, and other
			// bills use expenseentryentity.
			if (ErEntityTypeUtils.isShareBill(getView().getEntityId())) {// 分摊类单据
				entityProp = "expenseentryentity_wait";
			} else {
				entityProp = "expenseentryentity";
			}
			// Amount sharing, except on trip reimbursement bills, needs at least one expense row,
			// because each rule row is tied to one expense row.
			if (StringUtils.equals("amount", String.valueOf(shareMethod)) && !ErEntityTypeUtils.isTripReimburseBill(getView().getEntityId())) {
				DynamicObjectCollection expenEntrys = bill.getDynamicObjectCollection(entityProp);
				if (expenEntrys == null || expenEntrys.size() < 1) {// 按金额分摊 行政费用没有费用明细行时，不能生成分摊规则和分摊月份
					this.getView()
							.showTipNotification(ResManager.loadKDString("请选择一条费用明细。", "CommonShareRulePlugin_1", "fi-er-formplugin", new Object[0]));
					return;
				}
			}
			DynamicObjectCollection ruleEntrys = bill.getDynamicObjectCollection("expenseentryentity_rule");
			// 已有分摊行时先清除
			if (ruleEntrys != null && ruleEntrys.size() > 0) {
				// 按金额分摊时只移除当前费用行关联的分摊行
				if ((StringUtils.equals("amount", String.valueOf(shareMethod)) && !ErEntityTypeUtils.isTripReimburseBill(getView().getEntityId()))) {
					// Only rule rows whose sharewaitid_comrule equals the current expense row's id
					// are removed, and rows of other expense rows stay. The indexes are collected
					// first and deleted in one call, so no removal shifts the loop.
					int expenEntryIndex = model.getEntryCurrentRowIndex(entityProp);
					DynamicObjectCollection expenEntrys = bill.getDynamicObjectCollection(entityProp);
					DynamicObject expenEntry = expenEntrys.get(expenEntryIndex);
					// 当前分录行的ID
					Long entryId = (Long) expenEntry.getPkValue();
					List<Integer> needDelIndexs = Lists.newArrayList();
					DynamicObject ruleEntry;
					for (int i = 0; i < ruleEntrys.size(); i++) {
						ruleEntry = ruleEntrys.get(i);
						Long waitId = ruleEntry.getLong("sharewaitid_comrule");
						if (entryId.compareTo(waitId) == 0) {
							needDelIndexs.add(i);
						}
					}
					if (!needDelIndexs.isEmpty()) {
						// 移除该费用行关联的分摊规则
						model.deleteEntryRows("expenseentryentity_rule", needDelIndexs.stream().mapToInt(i -> i).toArray());
					}
				} else {
					model.deleteEntryData("expenseentryentity_rule");
				}
			}
		} else {
			// For bills that are not share bills, the rule rows of the current expense row are
			// cleared before rebuilding.
			DynamicObjectCollection expenEntrys = bill.getDynamicObjectCollection("expenseentryentity");
			if (expenEntrys != null && expenEntrys.size() > 0) {
				int expenEntryIndex = model.getEntryCurrentRowIndex("expenseentryentity");
				DynamicObjectCollection ruleEntrys = expenEntrys.get(expenEntryIndex).getDynamicObjectCollection("expenseentryentity_rule");
				if (ruleEntrys != null && ruleEntrys.size() > 0) {
					model.deleteEntryData("expenseentryentity_rule");
				}
			}
		}

		// min becomes the first day of the start month. It keeps the time of day of the start
		// date.
		Calendar min = Calendar.getInstance();
		min.setTime(sDate);
		min.set(min.get(Calendar.YEAR), min.get(Calendar.MONTH), 1);

		Calendar max = Calendar.getInstance();
		max.setTime(eDate);
		// max is day 2 of the end month, so the before test still admits the end month's row. For
		// example, start 15 Jan and end 10 Mar give rows dated 1 Jan, 1 Feb and 1 Mar.
		max.set(max.get(Calendar.YEAR), max.get(Calendar.MONTH), 2);
		// 按年分摊时以年为步长生成分摊行
		Object shareRule = this.getModel().getValue("sharerule");
		// indexType is the Calendar field to step: 2 is Calendar.MONTH and 1 is Calendar.YEAR.
		int indexType = 2;
		if (StringUtils.equals("yearrule", String.valueOf(shareRule))) {
			indexType = 1;
			// Under yearrule, the upper bound uses the start month, in the end year or in the year
			// before it when the end month is earlier. For example, start Mar 2020 and end Jan
			// 2022 give rows for Mar 2020 and Mar 2021, but not Mar 2022.
			max.set(max.get(Calendar.MONTH) < min.get(Calendar.MONTH) ? max.get(Calendar.YEAR) - 1 : max.get(Calendar.YEAR), min.get(Calendar.MONTH), 2);
		}

		// curr is the same object as min and moves forward on each pass. The month set here
		// replaces any month default that afterAddRow put on the new row.
		Calendar curr = min;
		while (curr.before(max)) {
			int index = model.createNewEntryRow("expenseentryentity_rule");

			model.setValue("entrymonth_monthrule", curr.getTime(), index);
			curr.add(indexType, 1);

		}
	}

	// 新增分摊行时带出成本公司、成本部门、成本中心等默认值
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		String entryName = e.getEntryProp().getName();
		// Runs only for the rule entry. Company and department defaults apply under orgrule,
		// monthrule and yearrule, and the month default only under monthrule and yearrule.
		if ("expenseentryentity_rule".equalsIgnoreCase(entryName)) {
			IDataModel model = this.getModel();
			Object shareRule = model.getValue("sharerule");
			// 初始化分摊行的默认值
			if (StringUtils.equals("orgrule", String.valueOf(shareRule)) || StringUtils.equals("monthrule", String.valueOf(shareRule))
					|| StringUtils.equals("yearrule", String.valueOf(shareRule))) {
				RowDataEntity[] rowDataEntities = e.getRowDataEntities();
				// The bill header's cost company and department are the fallback, and 0L is used
				// when either is unset.
				Object costcompanyId = model.getValue("costcompany") != null ? ((DynamicObject) model.getValue("costcompany")).getPkValue() : 0L;
				Object costdeptId = model.getValue("costdept") != null ? ((DynamicObject) model.getValue("costdept")).getPkValue() : 0L;
				String entityId = this.getView().getEntityId();
				for (RowDataEntity rowData : rowDataEntities) {
					int index = rowData.getRowIndex();
					// 成本中心带出
					if (StringUtils.equals("amount", model.getValue("sharemethod").toString())) {
						int entryIndex = 0;
						DynamicObject expenEntry = null;
						Object entrycostcenterId = null;
						DynamicObject project = null;
						// 费用项目
						DynamicObject expenseitem = null;
						if (ErEntityTypeUtils.isPublicReimburseBill(entityId) || ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
							entryIndex = model.getEntryCurrentRowIndex("expenseentryentity");
							expenEntry = model.getEntryEntity("expenseentryentity").get(entryIndex);
							if (expenEntry.getDynamicObject("entrycostcompany") != null) {
								costcompanyId = expenEntry.getDynamicObject("entrycostcompany").getPkValue();
							}
							if (expenEntry.getDynamicObject("entrycostdept") != null) {
								costdeptId = expenEntry.getDynamicObject("entrycostdept").getPkValue();
							}
							entrycostcenterId = expenEntry.getDynamicObject("std_entrycostcenter");
							project = expenEntry.getDynamicObject("std_project");
							// 费用项目
							expenseitem = expenEntry.getDynamicObject("expenseitem");
						} else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
							// Trip reimbursement bills read travelcostcenter at row 0 and keep the
							// header company and department.
							entrycostcenterId = model.getValue("travelcostcenter", 0);
						} else if (ErEntityTypeUtils.isShareBill(entityId)) {
							entryIndex = model.getEntryCurrentRowIndex("expenseentryentity_wait");
							expenEntry = model.getEntryEntity("expenseentryentity_wait").get(entryIndex);
							if (expenEntry.getDynamicObject("entrycostcompany_wait") != null) {
								costcompanyId = expenEntry.getDynamicObject("entrycostcompany_wait").getPkValue();
							}
							if (expenEntry.getDynamicObject("entrycostdept_wait") != null) {
								costdeptId = expenEntry.getDynamicObject("entrycostdept_wait").getPkValue();
							}
							entrycostcenterId = expenEntry.getDynamicObject("std_entrycostcenter_wait");
							project = expenEntry.getDynamicObject("std_project_wait");
							// 费用项目
							expenseitem = expenEntry.getDynamicObject("expenseitem_wait");
						}
						// The cost center is written even when it is null. Project and expense
						// item are written only when present.
						model.setValue("std_entrycostcenter_crule", entrycostcenterId, index);
						if (project != null) {
							model.setValue("std_project_comrule", project, index);
						}
						// 费用项目
						if (expenseitem != null) {
							model.setValue("entryexpenseitem", expenseitem, index);
						}

					}

					// 成本公司，成本部门默认带出
					Object costcompany_rule = rowData.getDataEntity().get("entrycostcompany_orgrule");
					if (costcompany_rule == null) {
						model.setValue("entrycostcompany_orgrule", costcompanyId, index);
					}
					Object costdept_rule = rowData.getDataEntity().get("entrycostdept_orgrule");
					if (costdept_rule == null) {
						model.setValue("entrycostdept_orgrule", costdeptId, index);
					}

				}
			}
			// 新增分摊月份规则默认值
			if (StringUtils.equals("monthrule", String.valueOf(shareRule)) || StringUtils.equals("yearrule", String.valueOf(shareRule))) {
				RowDataEntity[] rowDataEntities = e.getRowDataEntities();
				for (RowDataEntity rowData : rowDataEntities) {
					int index = rowData.getRowIndex();
					Date curDate = (Date) model.getValue("entrymonth_monthrule", index);
					if (curDate == null) {
						// The first row takes the share start date, or the bill's bizdate when no
						// start date is set.
						if (index == 0) {
							Date startDate = (Date) model.getValue("sharerule_startdate");
							if (startDate != null) {
								model.setValue("entrymonth_monthrule", startDate, index);
							} else {
								model.setValue("entrymonth_monthrule", model.getValue("bizdate"), index);
							}
						}

						// Each later row takes the previous row's date plus one month, for example
						// 2021-01-31 gives 2021-02-28 because Calendar clamps the day. If the
						// previous row has no date, this row stays empty.
						if (index > 0) {
							Date preDate = (Date) model.getValue("entrymonth_monthrule", index - 1);
							if (preDate != null) {
								Calendar cal = Calendar.getInstance();
								cal.setTime(preDate);
								cal.add(2, 1);
								model.setValue("entrymonth_monthrule", cal.getTime(), index);
							}
						}
					}

				}
			}

		}
	}

	// 是否是分摊类的单据
	protected boolean isShareBill() {
		// Every bill type except project applications and cost estimates counts as a share bill.
		// The test uses the type name of the data entity.
		DynamicObject bill = this.getModel().getDataEntity(true);
		String billType = bill.getDynamicObjectType().getName();
		if (ErEntityTypeUtils.isApplyProjectBill(billType)) {
			return false;
		}

		if (ErEntityTypeUtils.isCostEstimateBill(billType)) {
			return false;
		}
		return true;
	}
}
