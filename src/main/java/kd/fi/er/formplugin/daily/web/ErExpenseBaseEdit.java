/*
 * Form plugin for expense-type bills that keeps the header and expense-entry cost-bearing fields
 * (department, company, cost center, pay company, currency) consistent. registerListener attaches
 * F7 filters. afterCreateNewData fills a new bill through loadData. afterBindData marks fields
 * mandatory according to the company's show type and cost-org use mode. propertyChanged sends each
 * edited field to a sync method, and beforeDoOperation checks the same fields on save and submit.
 * Two page-cache keys are shared state. "er_changeapplier" is set by closedCallBack while it
 * applies a new applier, and costDeptChange reads it. "consignorId" is written by closedCallBack
 * and consumed once by loadData.
 */
package kd.fi.er.formplugin.daily.web;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.bean.CostDeptF7ChangePram;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.ext.helper.ErExtHelper;
import kd.fi.er.business.invoicecloud.util.InvoicePackageUtil;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.CreditLevelServiceHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.task.datacheck.util.ErDataCheckUtil;
import kd.fi.er.business.utils.AttachmentCountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.UnRepaymentAmountUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.utils.Er;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCenterF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCompanyF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostDeptF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeExpenseItemF7SelectListener;
import kd.fi.er.formplugin.daily.web.util.ShowUserInfoUtils;
import kd.fi.er.formplugin.util.DataCopyUtils;
import kd.fi.er.formplugin.util.FormOperateUtil;
import kd.fi.er.model.FormModel;
import kd.sdk.fi.er.extpoint.dailyreimbursebill.ISuperClosedCallBack;

import org.apache.commons.lang3.StringUtils;

/**
 * Most sync methods branch on the show type from ErCommonUtils.getExpenseAssumeShowTypes (1, 2 or
 * 3) and on whether the cost-org use mode equals "0". Vehicle bills skip the lookup and always use
 * show type 1.
 */
public class ErExpenseBaseEdit extends AbstractBillPlugIn implements ItemClickListener {

	private static Log logger = LogFactory.getLog(ErExpenseBaseEdit.class);
	/**
	 * Control keys handled in click; CHANGE_APPLIER is also the control hidden in afterBindData
	 * for package-imported bills.
	 */
	public static final String CHANGE_COSTDEPT = "changecostdept";
	public static final String CHANGE_APPLIER = "changeapplier";

	/**
	 * The listeners are attached once per view, so every filter built here, including the cost
	 * company filter, keeps the ids that are in the model at this moment.
	 */
	public void registerListener(EventObject e) {
		super.registerListener(e);

		addClickListeners(CHANGE_COSTDEPT, CHANGE_APPLIER, "creditlevel", "bar_copyentry");
		addItemClickListeners("advcontoolbarap3");

		IDataModel model = this.getModel();
		String number = model.getDataEntityType().getName();// 获取单据的数据实体名称
		// 费用项目F7字段过滤
		BasedataEdit expenseitemF7 = this.getControl("expenseitem");
		if (null != expenseitemF7) {
			// Both the header and the entry expense-item controls get a listener with the same
			// arguments; either control may be missing from a form, hence the null checks.
			expenseitemF7.addBeforeF7SelectListener(new BeforeExpenseItemF7SelectListener(this.getView(), number, "entrycostdept"));
		}

		BasedataEdit entryexpenseitemF7 = this.getControl("entryexpenseitem");
		if (null != entryexpenseitemF7) {
			entryexpenseitemF7.addBeforeF7SelectListener(new BeforeExpenseItemF7SelectListener(this.getView(), number, "entrycostdept"));
		}

		costDeptF7Filter();

		costCompanyF7Filter();

		costCenterF7Filter();

	}

	private void costCenterF7Filter() {
		BasedataEdit costCenterF7 = this.getControl("std_costcenter");
		BasedataEdit entryCostCenterF7 = this.getControl("std_entrycostcenter");
		BasedataEdit std_entrycostcenter_crule = this.getControl("std_entrycostcenter_crule");

		// One listener instance is shared by the header, entry and std_entrycostcenter_crule
		// controls, because it only needs the view.
		BeforeCostCenterF7SelectListener beforeCostCenterF7SelectListener = new BeforeCostCenterF7SelectListener(this.getView());
		if (costCenterF7 != null) {
			costCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
		}
		//针对分录
		if (entryCostCenterF7 != null) {
			entryCostCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);

		}
		//增加基础附加项
		if (std_entrycostcenter_crule != null) {
			std_entrycostcenter_crule.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
		}
	}

	protected void costDeptF7Filter() {
		// 费用所属部门 F7字段过滤
		BasedataEdit costDeptF7 = this.getControl("costdept");
		BasedataEdit entrycostDeptF7 = this.getControl("entrycostdept");
		// The department listener receives the model itself rather than fixed ids, and it is
		// shared by the header and entry controls.
		BeforeCostDeptF7SelectListener beforeCostDeptF7SelectListener = new BeforeCostDeptF7SelectListener(this.getModel());
		if (costDeptF7 != null) {
			costDeptF7.addBeforeF7SelectListener(beforeCostDeptF7SelectListener);
		}
		if (entrycostDeptF7 != null) {
			entrycostDeptF7.addBeforeF7SelectListener(beforeCostDeptF7SelectListener);
		}

	}

	protected void costCompanyF7Filter() {
		/*费用承担公司 F7字段过滤*/
		Long companyID = ErCommonUtils.getPk(this.getModel().getValue("company")); // 申请人公司
		// Defaults to show type 1 when the applier company is empty, the same default used
		// throughout the class.
		int showType=1;
		if(companyID!=null){
			showType = ErCommonUtils.getExpenseAssumeShowTypes(companyID); // 显示类型
		}
		// When the "Costcompany Unbinding" setting is "2" and the show type is 1, no cost company
		// listener is attached at all; costDeptChange uses the same test to skip deriving the
		// company.
		boolean isNotRelated = "2".equals(ErStdConfig.get("Costcompany Unbinding")) && showType == 1;
		if(!isNotRelated){
			Long deptID = ErCommonUtils.getPk(this.getModel().getValue("costdept")); // 费用承担部门
			// The entry filter uses the department of the entry row that is current at
			// registration, not the row the user later opens the F7 on.
			int index = this.getModel().getEntryCurrentRowIndex("expenseentryentity");
			Object rowDept = this.getModel().getValue("entrycostdept",index); // 分录费用承担部门
			Object company = this.getModel().getValue("company"); // 申请人公司
			BasedataEdit costCompanyF7 = this.getControl("costcompany");
			BasedataEdit entrycostCompanyF7 = this.getControl("entrycostcompany");
			// The header filter needs both the header department and the applier company. The
			// entry filter only needs the row department, and the company id may be null there.
			if (costCompanyF7 != null && deptID != null && company != null) {
				BeforeCostCompanyF7SelectListener beforeCostCompanyF7SelectListener =
						new BeforeCostCompanyF7SelectListener(deptID,ErCommonUtils.getPk(company));
				costCompanyF7.addBeforeF7SelectListener(beforeCostCompanyF7SelectListener);
			}
			if (entrycostCompanyF7 != null && rowDept != null) {
				BeforeCostCompanyF7SelectListener beforeCostCompanyF7SelectListener =
						new BeforeCostCompanyF7SelectListener(ErCommonUtils.getPk(rowDept),ErCommonUtils.getPk(company));
				entrycostCompanyF7.addBeforeF7SelectListener(beforeCostCompanyF7SelectListener);
				// 分录上都不支持多选
				entrycostCompanyF7.addBeforeF7SelectListener(new BeforeF7SelectListener() {
					@Override
					public void beforeF7Select(BeforeF7SelectEvent event) {
						((ListShowParameter) event.getFormShowParameter()).setMultiSelect(false);
					}
				});
			}
		}
	}

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Builds the default values of a brand-new bill; copied bills go through afterCopyData
		// instead.
		loadData();
	}

	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		DataCopyUtils.afterCopyBill(this.getModel(), getView());
	}

	/**
	 * Runs after data is bound to the view. Step order: user info, copy handling, mandatory fields
	 * by show type, pushed write-off checks, currency fallback, pay company for pushed bills,
	 * clearing the changed flag, and cost-center handling.
	 */
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		model.getDataChanged();

		ShowUserInfoUtils.initUserInfo(model, view);

		if (FormOperateUtil.isCopyOperate(e)) {
			DataCopyUtils.handleData(model, view);
		}

		DynamicObject company = (DynamicObject) model.getValue("company");
		String billtype = (String) this.getModel().getValue("formid");
		if (company != null) {
			// This block only runs with an applier company, because the show type and the use mode
			// are both looked up by company id.
			CoreBaseBillServiceHelper.setBillCostOrgUseMode(model);
			int showType = 1;
			if (!ErEntityTypeUtils.isDailyVehicleBill(billtype)) {
				showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
			}
			model.setValue("expensesassumeshowtypes", String.valueOf(showType));
			// 显示类型为1时表头费用承担部门与公司必录
			if (showType == 1) {
				// For show type 1 the header department and company become mandatory. The header
				// cost center is also mandatory unless the cost-org use mode is "0".
				model.setValue("expensesassumeshowtypes", 1);
				BasedataEdit costdept = this.getControl("costdept");
				costdept.setMustInput(true);
				BasedataEdit costcompany = this.getControl("costcompany");
				costcompany.setMustInput(true);
				String mode = ErCommonUtils.getCostOrgUseMode((Long) company.getPkValue());
				if(!"0".equals(mode)){
					BasedataEdit costCenter = this.getControl("std_costcenter");
					costCenter.setMustInput(true);
				}
			} else {
				// 当分录按部门显示费用承担公司、部门，且为非还款单时，将分录字段设为必录
				String entityId = this.getView().getEntityId();
				// With any other show type, the entry department and company fields become
				// mandatory instead, except on repayment bills.
				if (entityId != null && !ErEntityTypeUtils.isRepaymentBill(entityId)) {
					BasedataEdit costdept = this.getControl("entrycostdept");
					if (null != costdept) {
						costdept.setMustInput(true);
					}
					BasedataEdit costcompany = this.getControl("entrycostcompany");
					if (null != costcompany) {
						costcompany.setMustInput(true);
					}
				}
			}

			// Only pushed bills that have a writeoffapply entry are filtered. The filter scope
			// comes from the company parameter relatapplybillfilterrange, which getAllBillIdSet
			// interprets.
			boolean isPushBill = this.getModel().getDataEntity().getDataEntityState().isPushChanged();
			boolean billFlag = model.getDataEntity().getDataEntityType().getProperties().containsKey("writeoffapply");
			//下推单据校验核销申请数据，删除不符合条件的数据项
			if (billFlag && isPushBill && company != null) {
				String filterType = ErCommonUtils.getEMParameter((Long) company.getPkValue(), "relatapplybillfilterrange").toString();
				checkApplyValid(model, filterType);
			}

		}
		hiddenChangeApplier(view);
		if (!ErEntityTypeUtils.isDailyVehicleBill(billtype)) {
			Object currencyDO = model.getValue("currency");
			// Fallback when the bound data carries no currency: the base currency is resolved from
			// the applier company and the cost company and written back.
			if (currencyDO == null) {
				Long companyId = ErCommonUtils.getPk(model.getValue("company"));
				Long costCompanyId = ErCommonUtils.getPk(model.getValue("costcompany"));
				Long currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(companyId, costCompanyId);
				logger.info("再次获取本位币，companyId={}, costCompanyId={}, currencyId={}", companyId, costCompanyId, currencyId);
				model.setValue("currency", currencyId);
			}

			// 下推单据时带出默认支付公司
			if (model.getDataEntity().getDataEntityState().isPushChanged() && isNeedToSetPayCompany()) {
				Object paycompany = model.getValue("paycompany");
				if (paycompany == null) {
					setFundingOrg();
				}

			}
		}
		// 恢复在打开单据时设置的不记录单据状态标识
		model.setDataChanged(Boolean.FALSE);
		ErCostCenterUtil.dealCostCenter(getView());
		//由影像数据包创建时隐藏切换申请人，禁用费用承担字段
		if (StringUtils.isNotEmpty(((String) this.getView().getFormShowParameter()
				.getCustomParam("package_import_pc")))) {
			// The same custom parameter makes loadData build the data from the package; such bills
			// keep the applier and the header cost fields fixed.
			this.getView().setVisible(Boolean.FALSE, CHANGE_APPLIER);
			this.getView().setEnable(Boolean.FALSE,"costdept","costcompany");
		}
	}

	/**
	 * 隐藏人员信息切换按钮
	 * @param view
	 */
	protected void hiddenChangeApplier(IFormView view) {
		ShowUserInfoUtils.hiddenChangeApplier(view);
	}

	/**
	 * Dispatches clicks on the controls registered in registerListener by their key. Unknown keys
	 * fall through without action.
	 */
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
			// 改变申请人
			case CHANGE_APPLIER:
				Map<String, Object> customParam = new HashMap<>();
				customParam.put("showProps", "applierprops");
				// Opens er_changeapplier as a modal page with the custom parameter showProps =
				// applierprops; closedCallBack handles the action id er_changeapplier.
				FormModel formModel = new FormModel("er_changeapplier", ResManager.loadKDString("个人信息", "ErExpenseBaseEdit_0", "fi-er-formplugin", new Object[0]), "1", true, customParam);
				formModel.setShowType(ShowType.Modal);
				ShowPageUtils.showPage(formModel, this);
				break;
			// 费用承担部门
			case CHANGE_COSTDEPT:
				BasedataEdit costDept = this.getControl("costdept");
				// Clicking this control opens the header cost department F7, as if the field
				// itself were clicked.
				costDept.click();
				break;
			case "creditlevel":
				DynamicObject applier = (DynamicObject) getModel().getValue("applier");
				// The applier's primary key, as a string, selects whose credit files are shown.
				CreditLevelServiceHelper.showCreditFilesForm(this.getView(), String.valueOf(applier.getPkValue()));
				break;
			default:
				break;
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		// For each newly added expense row, the approved amount starts equal to the claimed amount
		// when the claimed amount is zero or more. For example, 120.00 gives an approved amount of
		// 120.00, while -5.00 leaves the approved amount as it was.
		String name = e.getEntryProp().getName();// 当前发生新增操作的分录
		switch (name) {
			case "expenseentryentity":
				RowDataEntity[] rowDataEntities = e.getRowDataEntities();
				IDataModel model = this.getModel();
				for (RowDataEntity row : rowDataEntities) {
					int rowIndex = row.getRowIndex();
					BigDecimal amount = (BigDecimal) model.getValue("expenseamount", rowIndex);
					BigDecimal approveAmount = (BigDecimal) model.getValue("expeapproveamount", rowIndex);
					if (amount.compareTo(BigDecimal.ZERO) >= 0) {
						model.setValue("expeapproveamount", amount, rowIndex);
					}

				}
				break;
			default:
				break;
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}

	/**
	 * Only the first ChangeData entry is used, so the new value, old value and row index all
	 * describe a single change.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		Object propValue = valueSet[0].getNewValue();
		int rowIndex = valueSet[0].getRowIndex();
		switch (propName) {
			case "applier":// 申请人
				// 头像 人员信息
				refreshApplyImg((DynamicObject) propValue);
				applierInfoChange(propName, propValue);
				break;
			case "applierposition":// 职位
			case "tel":// 电话
				applierInfoChange(propName, propValue);
				break;
			case "org":// 部门
				deptChange((DynamicObject) propValue);
				break;
			case "costcompany":// 费用承担公司（单据表头）

				if (this.getModel().getValue("company") == null) {
					break;
				}
				Long companyId = (Long) ((DynamicObject) this.getModel().getValue("company")).getPkValue();
				// In cost-org use mode "0" an empty header cost company is undone by restoring the
				// old value. In other modes the empty value is kept. Either way, none of the
				// syncing below runs.
				if (propValue == null) {
					if ("0".equals(ErCommonUtils.getCostOrgUseMode(companyId))) {
						// 不能允许为空
						this.getModel().setValue(propName, valueSet[0].getOldValue());
					}
					break;
				}

				// Order after a real change: currency, the entries' cost company
				// (costCompanychange), pay company, auto invoice, suppliers, then cost centers.
				DailyBillServiceHelper.refreshCurrency(this.getView(), valueSet);

				costCompanychange((DynamicObject) propValue);
				setFundingOrg();
				InvoiceUtils.changeAutoInvoice(this.getModel(), this.getView(), (Long) ((DynamicObject) propValue).getPkValue());
				PublicBillUtil.refreshSuplier(getModel(), "costcompany", companyId);
				ErCostCenterUtil.headCostCompanyChange((DynamicObject) propValue, this.getView());
				break;

			case "company":// 申请人公司
				// A new applier company refreshes the currency, the bill's cost-org use mode, the
				// suppliers tied to company, and the cost-department-based cost center.
				DailyBillServiceHelper.refreshCurrency(this.getView(), valueSet);
				CoreBaseBillServiceHelper.setBillCostOrgUseMode(getModel());
				DynamicObject company = (DynamicObject) valueSet[0].getNewValue();
				PublicBillUtil.refreshSuplier(getModel(), "company", (Long) company.getPkValue());
				ErCostCenterUtil.costDeptChange(getView());
				break;
			case "costdept":// 费用承担部门(单据表头)

				// An emptied header department is replaced by its old value, and the old
				// department is then synced as if it had just been chosen.
				if (propValue == null) {
					propValue = valueSet[0].getOldValue();
					this.getModel().setValue("costdept", ((DynamicObject) propValue).getPkValue());
				}
				costDeptChange(propName, (DynamicObject) propValue);
				break;

			case "entrycostdept":// 分录费用承担部门
				// An emptied entry department is restored from the old value without running
				// entryCostDeptChange. The expense item check below runs in both cases.
				if (propValue == null) {
					// 不能允许为空
					propValue = valueSet[0].getOldValue();
					this.getModel().setValue("entrycostdept", ((DynamicObject) propValue).getPkValue(), rowIndex);
				} else {
					entryCostDeptChange((DynamicObject) propValue, rowIndex);
				}
				// 联动清空费用项目
				checkExpenseItem((DynamicObject) propValue, rowIndex);
				break;
			case "entrycostcompany":
				entryCostCompanyChange(rowIndex, (DynamicObject) propValue);
				ErCostCenterUtil.entryCostCompanyChange(getView());
				break;
			case "iscurrency":// 多币别开关
				DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
				// Turning multi-currency off resets every expense row's currency to the header
				// currency, or to null when the header has none, and then redraws the entry grid.
				if (!(boolean) propValue) {
					DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("expenseentryentity");
					int index = entryEntity.size();
					for (int i = 0; i < index; i++) {
						this.getModel().setValue("entrycurrency", currency == null ? null : currency.getPkValue(), i);
					}
					this.getView().updateView("expenseentryentity");
				}
				break;
			case "ismultireimburser":// 多承担人开关
				if (!(boolean) propValue) {
					// Turning multi-reimburser off pushes the header cost organisation fields back
					// onto the entries.
					CoreBaseBillServiceHelper.refreshEntryCostOrgByHeadCostOrg(this.getModel());
				}
				break;
			case "std_costcenter":
				// Only a non-empty leaf cost center is propagated from the header; other
				// selections are left without follow-up.
				if (propValue != null && propValue != "" && ErCostCenterUtil.isLeafCostCenter(propValue)) {
					ErCostCenterUtil.headCostCenterChange(this.getView(), propValue, true);
				}
				break;
			case "std_entrycostcenter":
				// 更改费用承担成本中心
				if (propValue != null && propValue != "") {
					ErCostCenterUtil.costEntryCenterChangeForPC(this.getView(), propValue, rowIndex);
				}
				break;
			default:
				break;
		}

	}

	/**
	 * Does nothing for a null applier, so clearing the applier leaves the old picture in place.
	 */
	private void refreshApplyImg(DynamicObject applier) {
		if (applier != null) {
			String applierPicUrl = ErCommonUtils.getUserImageFullPath((Long) applier.getPkValue());
			Image applierPic = (Image) this.getView().getControl("applierpic");
			applierPic.setUrl(applierPicUrl);
		}
	}

	/**
	 * 初始化新建单据数据
	 */

	private void loadData() {
		// Resolves the applier of the new bill in this order: a consignor id left in the page
		// cache by closedCallBack (read once, then removed), the applier_id already in an imported
		// model, and finally the logged-in user.
		IDataModel model = this.getView().getModel();
		Long currentUserID = 0L;
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		if (pageCache.get("consignorId") != null) {
			// 代录申请人放在缓存
			currentUserID = Long.valueOf(pageCache.get("consignorId"));
			pageCache.remove("consignorId");
		} else if (((IBillModel) model).isFromImport()) {
			currentUserID = (Long) model.getValue("applier_id");
		} else {
			RequestContext requestContext = RequestContext.get();
			currentUserID = Long.valueOf(requestContext.getUserId());
		}
		Map<String, Object> billMap ;
		//由影像数据包生成费用相关单据初始化数据
		if (StringUtils.isNotEmpty(((String) this.getView().getFormShowParameter()
				.getCustomParam("package_import_pc")))){
			billMap=InvoicePackageUtil.createNewData(this.getView().getFormShowParameter().getCustomParams());
		}else {
			billMap = CoreBaseBillServiceHelper.createNewData(currentUserID);
		}
		// The extension service may adjust billMap before initObjByMap writes it into the model.
		// Only then do the BILLINIT extension plugins and the cost-center initialisation see the
		// filled model.
		CoreBaseBillServiceHelper.extService(this.getView(), billMap);
		CoreBaseBillServiceHelper.initObjByMap(model, billMap);
		ErExtHelper.invokeExpandPlugin(this.getView(), ErExtcaseEnum.ER_EXTCASE_BILLINIT);
		ErCostCenterUtil.initHeadCostCenter(getView(), false);
		ErCostCenterUtil.checkCostOrg(this, "1");

		String billtype = (String) this.getModel().getValue("formid");
		// Only a warning here. beforeDoOperation is what blocks save and submit when the currency
		// is still missing.
		if (!ErEntityTypeUtils.isDailyVehicleBill(billtype) && model.getValue("company") != null && model.getValue("currency") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请联系管理员设置本位币。", "ErExpenseBaseEdit_3", "fi-er-formplugin", new Object[0]));
		}

		// 根据单据的费用承担公司设置支付公司
		setFundingOrg();
	}

	/**
	 * 根据单据的费用承担公司设置对应的支付公司
	 */
	private void setFundingOrg() {
		// Does nothing when the cost company is empty or the bill type is not one of those listed
		// in isNeedToSetPayCompany. Otherwise the pay company is replaced with the funding
		// organisation of the cost company.
		IDataModel model = getModel();
		Object costCompany = model.getValue("costcompany");

		if (isNeedToSetPayCompany() && costCompany != null) {
			logger.info("开始设置支付公司");
			// 根据费用承担公司取对应组织的资金组织
			DynamicObject fundingCompany = CoreBaseBillServiceHelper.getFundingOrg((DynamicObject) costCompany);
			model.setValue("paycompany", fundingCompany);
		}

	}

	/**
	 * 按单据类型判断是否需要设置支付公司
	 *
	 * @return
	 */
	private boolean isNeedToSetPayCompany() {
		// True only for prepayment, daily loan, payment application, daily reimbursement and
		// public reimbursement bills, judged by the view's entity id.
		String formId = this.getView().getEntityId();
		boolean flag = ErEntityTypeUtils.isPrePayBill(formId)
		               || ErEntityTypeUtils.isDailyLoanBill(formId)
		               || ErEntityTypeUtils.isApplyPayBill(formId)
		               || ErEntityTypeUtils.isDailyReimburseBill(formId)
		               || ErEntityTypeUtils.isPublicReimburseBill(formId);
		logger.info("是否在需要设置支付公司的单据范围：" + flag);
		return flag;
	}

	protected DynamicObject customerGetFundingOrg() {
		return null;
	}

	/**
	 * Callback "currencychange" just clears the changed flag. Callback "ok" closes the view, and
	 * first clears the flag unless the view is a ListView.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);

		if ("currencychange".equals(messageBoxClosedEvent.getCallBackId())) {
			this.getModel().setDataChanged(false);
		}
		if ("ok".equalsIgnoreCase(messageBoxClosedEvent.getCallBackId())) {
			if (!(this.getView() instanceof ListView)) {
				getModel().setDataChanged(false);
			}
			this.getView().close();
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The cancel flag collects every failure so that all tips are shown. The attachment count
		// and unrepaid amount helpers run even when the operation is about to be cancelled.
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		IDataModel model = this.getModel();
		//保存或提交操作，将分录行记录到日志
		ErDataCheckUtil.recordEntryCount(operateKey, model, logger);

		boolean cancel = false;
		String billtype = (String) this.getModel().getValue("formid");
		if (StringUtils.equalsIgnoreCase(operateKey, "save") || StringUtils.equalsIgnoreCase(operateKey, "submit")) {
			// On save and submit, a missing currency (except on vehicle bills) and a missing
			// applier company each show a tip and cancel.
			if (!ErEntityTypeUtils.isDailyVehicleBill(billtype) && model.getValue("currency") == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请联系管理员设置本位币。", "ErExpenseBaseEdit_3", "fi-er-formplugin", new Object[0]));
				cancel = true;
			}
			if (model.getValue("company") == null) {
				this.getView().showTipNotification(ResManager.loadKDString("申请人公司不能为空。", "ErExpenseBaseEdit_4", "fi-er-formplugin", new Object[0]));
				cancel = true;
			}

		}

		if (StringUtils.equalsIgnoreCase(operateKey, "submit")) {
			DynamicObject company = (DynamicObject) model.getValue("company");
			// Without a company, the use mode is looked up for id 0.
			Long companyId = company == null ? 0L : (Long) company.getPkValue();
			String orgUseMode = ErCommonUtils.getCostOrgUseMode(companyId);
			// Mode "0" checks only the cost company and department; modes "1" and "2" also check
			// cost centers. Example: in mode "1", if the company is missing, cancel is already
			// true and checkCostCompany returns false. The short-circuit then skips
			// checkCostCenter. Any other mode adds no check.
			if (orgUseMode.equals("0")) {
				// Each mode branch keeps the earlier cancel flag. A missing currency or company
				// found above still cancels the operation.
				cancel = checkCostCompany(billtype) || cancel;
			} else if (orgUseMode.equals("1")) {
				cancel = checkCostCompany(billtype) || cancel;
				// The short-circuit shows only the first group of errors. Cost centers are checked
				// only when the earlier checks pass.
				cancel = cancel || checkCostCenter(billtype);
			} else if (orgUseMode.equals("2")) {
				cancel = checkCostCompany(billtype) || cancel;
				cancel = cancel || checkCostCenter(billtype);
			}
		}
		//设置操作相关单据的附件数量
		AttachmentCountUtils.setAttachmentCount(operate, getModel(), getView());
		UnRepaymentAmountUtil.setUnrepaymentAmountAndBillPayerAmount(getView(),operate);

		if (cancel) {
			// Set only when true, so a cancel made earlier, for example by the base class, is
			// never reset to false.
			args.setCancel(cancel);
		}

	}

	/**
	 * Returns true when a required cost center is missing. Show type 1 needs the header
	 * std_costcenter, except on withholding bills. Show type 2 needs one on every expense row,
	 * except on repayment and vehicle bills. Show type 3 and a missing company need nothing.
	 */
	private boolean checkCostCenter(String billType) {
		IDataModel model = this.getModel();
		boolean cancel = false;
		DynamicObject dynamicObject = model.getDataEntity(true);
		DynamicObject company = (DynamicObject) model.getValue("company");
		if (company != null) {
			Long companyId = (Long) company.getPkValue();
			String entityType = model.getDataEntityType().toString();
			int showType = 1;
			if (!ErEntityTypeUtils.isDailyVehicleBill(billType)) {
				showType = ErCommonUtils.getExpenseAssumeShowTypes(companyId);
			}
			if (showType == 1) {
				DynamicObject costCenter = dynamicObject.getDynamicObject("std_costcenter");
				if (null == costCenter && !ErEntityTypeUtils.isWithholdingBill(billType)) {
					this.getView().showTipNotification(ResManager.loadKDString("请填写  “成本中心”。", "ErExpenseBaseEdit_11", "fi-er-formplugin", new Object[0]));
					cancel = true;
				}
			}
			if (showType == 2 && !StringUtils.equalsIgnoreCase(entityType, "er_repaymentbill") && !ErEntityTypeUtils.isDailyVehicleBill(billType)) {
				DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("expenseentryentity");
				// Row numbers in the message are 1-based. Only the first row with a missing value
				// is reported, because the method returns at once.
				int index = 1;
				DynamicProperty property = (DynamicProperty) this.getModel().getDataEntityType().getProperty("expenseentryentity");
				String etnryName = property.getDisplayName().getLocaleValue();
				for (DynamicObject obj : collection) {

					DynamicObject entryCostCenter = null;
					if(obj.containsProperty("std_entrycostcenter")){
						entryCostCenter =obj.getDynamicObject("std_entrycostcenter");
					}
					// When a row has both properties, the value of entrycostcenter is the one
					// checked.
					if(obj.containsProperty("entrycostcenter")){
						entryCostCenter=obj.getDynamicObject("entrycostcenter");
					}

					if (null == entryCostCenter) {
						this.getView().showTipNotification(String.format(ResManager.loadKDString("请填写“%1$s”第%2$s行“成本中心”字段。", "ErExpenseBaseEdit_13", "fi-er-formplugin", new Object[0]),etnryName,index));
						cancel = true;
						return cancel;
					}
					index++;
				}
				return cancel;
			}
		}
		return cancel;
	}

	/**
	 * Returns true when required cost-bearing fields are missing. With show type 1 both header
	 * fields are checked, and both tips can appear together. With show type 2 each row's
	 * department is checked before its company, and the first failing row ends the check.
	 */
	private boolean checkCostCompany(String billtype) {
		IDataModel model = this.getModel();
		boolean cancel = false;
		DynamicObject dynamicObject = model.getDataEntity(true);
		DynamicObject company = (DynamicObject) model.getValue("company");
		if (company != null) {
			Long companyId = (Long) company.getPkValue();
			String entityType = model.getDataEntityType().toString();
			int showType = 1;
			if (!ErEntityTypeUtils.isDailyVehicleBill(billtype)) {
				showType = ErCommonUtils.getExpenseAssumeShowTypes(companyId);
			}
			if (showType == 1) {
				DynamicObject costCompany = dynamicObject.getDynamicObject("costcompany");
				DynamicObject costDept = dynamicObject.getDynamicObject("costdept");
				if (null == costCompany) {
					this.getView().showTipNotification(ResManager.loadKDString("请填写费用承担公司。", "ErExpenseBaseEdit_5", "fi-er-formplugin", new Object[0]));
					cancel = true;
				}
				if (null == costDept) {
					this.getView().showTipNotification(ResManager.loadKDString("请填写费用承担部门。", "ErExpenseBaseEdit_6", "fi-er-formplugin", new Object[0]));
					cancel = true;
				}
			}
			if (showType == 2 && !StringUtils.equalsIgnoreCase(entityType, "er_repaymentbill") && !ErEntityTypeUtils.isDailyVehicleBill(billtype)) {
				DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("expenseentryentity");
				int index = 1;
				DynamicProperty property = (DynamicProperty) this.getModel().getDataEntityType().getProperty("expenseentryentity");
				String etnryName = property.getDisplayName().getLocaleValue();
				for (DynamicObject obj : collection) {

					DynamicObject entryCostCompany = obj.getDynamicObject("entrycostcompany");
					DynamicObject entryCostDept = obj.getDynamicObject("entrycostdept");
					if (null == entryCostDept) {
						this.getView().showTipNotification(String.format(ResManager.loadKDString("请填写“%1$s”第%2$s行“费用承担部门”字段。", "ErExpenseBaseEdit_14", "fi-er-formplugin", new Object[0]),etnryName,index));
						cancel = true;
						return cancel;
					}
					if (null == entryCostCompany) {
						this.getView().showTipNotification(String.format(ResManager.loadKDString("请填写“%1$s”第%2$s行“费用承担公司”字段。", "ErExpenseBaseEdit_15", "fi-er-formplugin", new Object[0]),etnryName,index));
						cancel = true;
						return cancel;
					}
					index++;
				}
				return cancel;
			}
		}
		return cancel;
	}

	/**
	 * Protected hook that by default only refreshes the matching label.
	 */
	protected void applierInfoChange(String propName, Object propValue) {
		refreshBaseInfoLabel(propName, propValue);
	}

	/**
	 * Writes a value into the label keyed by propName plus "V", for example "tel" into "telV". A
	 * DynamicObject shows its localised name and a String is shown as is. Any other value, null
	 * included, sets the text to null.
	 */
	protected void refreshBaseInfoLabel(String propName, Object propValue) {

		String propStr = null;
		if (propValue instanceof DynamicObject) {
			ILocaleString name = ((DynamicObject) propValue).getLocaleString("name");
			propStr = name.getLocaleValue();
		} else if (propValue instanceof String) {
			propStr = (String) propValue;
		}

		Label propControl = this.getControl(propName + "V");
		if (propControl != null) {
			propControl.setText(propStr);
		}
	}

	/**
	 * A new department decides the applier company. With show type 2, when there is at least one
	 * expense row, row 0 also takes the department. The "org" label is refreshed even when the
	 * department is cleared.
	 */
	protected void deptChange(DynamicObject dept) {
		Long companyId = 0L;
		if (dept != null) {
			IDataModel model = this.getModel();
			Long deptId = (Long) dept.getPkValue();
			companyId = CoreBaseBillServiceHelper.initCompanyByDept(deptId);
			model.setValue("company", companyId);

			int showType = 1;
			String billtype = (String) this.getModel().getValue("formid");
			if (!ErEntityTypeUtils.isDailyVehicleBill(billtype)) {
				showType = ErCommonUtils.getExpenseAssumeShowTypes(companyId);
			}
			if (showType == 2) {
				DynamicObjectCollection expItems = this.getModel().getEntryEntity("expenseentryentity");
				if (expItems.size() > 0) {
					this.getModel().setValue("entrycostdept", dept, 0);
				}
			}
		}
		refreshBaseInfoLabel("org", dept);
	}

	/**
	 * When the row has an expense item and ExpenseItemServiceHelper rejects it for that row, the
	 * item is cleared. An empty item is left alone.
	 */
	protected void checkExpenseItem(DynamicObject costDept, int rowIndex) {
		//费用项目校验不通过时清空
		Long expItemId = ErCommonUtils.getPk(this.getModel().getValue("expenseitem", rowIndex));
		if (expItemId == null) {
			return;
		}
		if (!ExpenseItemServiceHelper.checkExpenseItem(getModel(), rowIndex, expItemId)) {
			this.getModel().setValue("expenseitem", null, rowIndex);
		}

	}

	/**
	 * 表头费用承担部门变更时，同步费用承担公司及分录字段
	 *
	 * @param propName  表头部门的标识
	 * @param costDept  更新后的部门
	 */
	protected void costDeptChange(String propName, DynamicObject costDept) {
		if (costDept == null) {
			return;
		}
		IDataModel model = this.getModel();
		refreshBaseInfoLabel(propName, costDept);
		Long costDeptId = (Long) costDept.getPkValue();
		DynamicObject company = (DynamicObject) model.getValue("company");
		int showType = 1;
		boolean isModeOne = true;
		if (company != null) {
			String billtype = (String) this.getModel().getValue("formid");
			if (!ErEntityTypeUtils.isDailyVehicleBill(billtype)) {
				showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
			}
			model.setValue("expensesassumeshowtypes", String.valueOf(showType));
			isModeOne = "0".equals(ErCommonUtils.getCostOrgUseMode((Long) company.getPkValue()));
		}

		//不相关的情况：1.不进行赋值，2.不判断部门是否有效
		boolean isNotRelated = "2".equals(ErStdConfig.get("Costcompany Unbinding")) && showType == 1;
		if (isNotRelated || !isModeOne) {
			DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
			int entryRowCount = model.getEntryRowCount("expenseentryentity");
			for (int i = 0; i < entryRowCount; i++) {
				// In mode "0", rows also take the current header cost company. In other modes only
				// the department is written, inside beginInit/endInit, followed by an explicit
				// redraw of that row.
				if (isModeOne) {
					model.setValue("entrycostdept", costDeptId, i);
					model.setValue("entrycostcompany", costCompany, i);
				} else {
					model.beginInit();
					model.setValue("entrycostdept", costDeptId, i);
					model.endInit();
					this.getView().updateView("entrycostdept", i);
				}
			}

		} else {
			//勾选进行相关
			// 显示类型为3且非例外单据时不处理
			if (showType == 3&&!isShowTypeExceptionBill()) {
				// 无需做任何处理
			} else {
				DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
				CostDeptF7ChangePram costDeptF7ChangePram = new CostDeptF7ChangePram(Boolean.TRUE, costDept, costCompany, company);
				Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(costDeptF7ChangePram);
				model.setValue("costcompany", costCompanyId);
				costCompany = (DynamicObject) model.getValue("costcompany");
				refreshBaseInfoLabel("costcompany", costCompany);
				// A derived id of null or 0 stops here, so no entry row is updated.
				if (costCompanyId == null || costCompanyId.compareTo(Long.valueOf("0")) == 0) {
					return;
				}
			}
			int entryRowCount = model.getEntryRowCount("expenseentryentity");
			// Show type 3 outside the exception bills updates only the first row. For example,
			// with three rows and no applier change, only row 0 gets the department.
			if (showType == 3 && entryRowCount > 0&&!isShowTypeExceptionBill()) {
				model.setValue("entrycostdept", costDeptId, 0);
			}
			// 显示类型（主单选） 或者 点击过切换申请人 才更新
			String changeapplier = getPageCache().get("er_changeapplier");
			// Show type 1, or show type 3 while closedCallBack has the er_changeapplier flag in
			// the page cache, copies the department to all rows.
			if ((showType == 1) || (changeapplier != null && showType == 3)) {
				for (int i = 0; i < entryRowCount; i++) {
					model.setValue("entrycostdept", costDeptId, i);
				}
			}
		}
		// Outside mode "0", the header cost center is initialised again from the new department.
		if (!isModeOne) {
			ErCostCenterUtil.initHeadCostCenter(this.getView(), false);
		}

	}

	/**
	 * With show type 1 or 3, the header cost company is copied to every expense row. With show
	 * type 2 the rows keep their own companies.
	 */
	protected void costCompanychange(DynamicObject propValue) {
		IDataModel model = this.getModel();
		Object company = model.getValue("company");
		int showType = 1;
		String billtype = (String) this.getModel().getValue("formid");
		if (!ErEntityTypeUtils.isDailyVehicleBill(billtype)) {
			showType = ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(company));
		}
		if (showType == 1 || showType == 3) {
			int entryRowCount = model.getEntryRowCount("expenseentryentity");
			for (int i = 0; i < entryRowCount; i++) {
				model.setValue("entrycostcompany", propValue, i);
			}
		}
	}

	/**
	 * With show type 2, row 0's cost company is mirrored into the header. Other rows and other
	 * show types have no effect on the header.
	 */
	protected void entryCostCompanyChange(int index, DynamicObject propValue) {
		IDataModel model = this.getModel();
		Object company = model.getValue("company");
		int showType = 1;
		String billtype = (String) this.getModel().getValue("formid");
		if (!ErEntityTypeUtils.isDailyVehicleBill(billtype)) {
			showType = ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(company));
		}
		if (showType == 2 && index == 0) {
			this.getModel().setValue("costcompany", propValue);
		}
	}

	/**
	 * Row-level counterpart of costDeptChange. In mode "0" it derives the row's cost company from
	 * the department, except for show type 3 outside the exception bills. In other modes it sets
	 * the row cost center instead. Row 0 then feeds the header department.
	 */
	protected void entryCostDeptChange(DynamicObject costDept, int rowIndex) {
		if (costDept == null) {
			return;
		}
		IDataModel model = this.getModel();
		String billtype = (String) this.getModel().getValue("formid");
		DynamicObject company = (DynamicObject) model.getValue("company");
		Long costDeptId = (Long) costDept.getPkValue();
		int showType = 1;
		if (!ErEntityTypeUtils.isDailyVehicleBill(billtype) && company != null) {
			showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
		}
		boolean isModeOne = "0".equals(ErCommonUtils.getCostOrgUseMode(company == null ? 0L : (Long) company.getPkValue()));

		// 显示类型为3且非例外单据，或非模式一时不处理
		if (showType == 3&&!isShowTypeExceptionBill() || !isModeOne) {
			// 无需做任何处理
		} else {
			DynamicObject costCompany = (DynamicObject) model.getValue("entrycostcompany", rowIndex);
			CostDeptF7ChangePram costDeptF7ChangePram = new CostDeptF7ChangePram(Boolean.TRUE, costDept, costCompany, company);
			Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(costDeptF7ChangePram);
			model.setValue("entrycostcompany", costCompanyId, rowIndex);
		}
		if (!isModeOne) {
			// Show type 3 picks the row cost center from the department; other show types
			// re-initialise it for the row.
			if(showType==3){
				ErCostCenterUtil.setCostCenterByCostDept(this.getView(),"expenseentryentity",costDept,rowIndex,-1);
			}else {
				ErCostCenterUtil.initEntryCostCenter(this.getModel(), "expenseentryentity", rowIndex, -1);
			}

			}

		// 分录第一行部门同步到表头
		if (company != null && rowIndex == 0 && (showType == 2||showType == 3)) {
			model.setValue("costdept", costDeptId);
		}
	}

	/**
	 * When row 0 is among the deleted expense rows, the header is re-synced from the new row 0.
	 * The show type is read once before the loop, and the loop stops after row 0 is found.
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		String entryName = e.getEntryProp().getName();
		String showType = CommonServiceHelper.getBillCostOrgShowType(getView());
		if("expenseentryentity".equals(entryName)){
			// 删除的行包括分录第一行时，表头费用承担字段与新的分录第一行保持一致
				int[] rowIndexs = e.getRowIndexs();
				for (int row:rowIndexs) {
					if(row == 0) {
						int count = getModel().getEntryRowCount("expenseentryentity");
						if(count>0) {
							Object entrycostdept = getModel().getValue("entrycostdept",0);
							Object entrycostcompany = getModel().getValue("entrycostcompany",0);
							if(entrycostdept!=null) {
								// When the new first row has both department and company, the
								// header department is written in init mode and redrawn. The
								// header company is copied for show type "2", or for show type "3"
								// outside the exception bills.
								if(entrycostcompany!=null) {
									getModel().beginInit();
									getModel().setValue("costdept", entrycostdept);
									getModel().endInit();
									this.getView().updateView("costdept");
									if(StringUtils.equals(showType,"2")||StringUtils.equals(showType,"3")&&!isShowTypeExceptionBill()){
										getModel().setValue("costcompany", entrycostcompany);
									}

								} else {
									// When the new first row has a department but no company,
									// entryCostDeptChange runs for row 0; it can derive the
									// company and copy the department to the header.
									entryCostDeptChange((DynamicObject)entrycostdept, 0);
								}
							}

							String centerKey = "std_entrycostcenter";
							// Forms without std_entrycostcenter use entrycostcenter, and the first
							// row's value becomes the header cost center when it is set.
							if (this.getModel().getProperty(centerKey)==null){
								centerKey = "entrycostcenter";
							}
							Object entryCostCenter = getModel().getValue(centerKey,0);
							if(entryCostCenter!=null){
								getModel().setValue("std_costcenter",entryCostCenter);
							}

						}
						break;
					}
				}

			}

	}

	/**
	 * Handles the reply of the change-applier page. Extensions of FI_ER_SUPERCLOSEDCALLBACK are
	 * asked first. b starts true, so the default handling runs unless a called extension returns
	 * false. afterClosedCallBack runs in every case, and the page-cache flag is removed at the
	 * end.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		IDataModel model = getModel();
		if ("er_changeapplier".equals(actionId)) {

			PluginProxy<ISuperClosedCallBack> pluginProxy = PluginProxy.create(null, ISuperClosedCallBack.class, "FI_ER_SUPERCLOSEDCALLBACK", null);
			AtomicBoolean b = new AtomicBoolean(true);
			pluginProxy.callReplace((pr) -> {
				b.set(pr.beforeClosedCallBack(ErExpenseBaseEdit.class, "er_changeapplier", Boolean.TRUE,
						new Object[]{this.getView(), e.getReturnData()}
						));
				return null;
			});
			if (b.get()) {
				// Set before any field changes, so costDeptChange, triggered by the costdept write
				// below, treats show type 3 like show type 1 and fills every row.
				getPageCache().put("er_changeapplier", "er_changeapplier");
				logger.info("申请人变更——选择返回");
				if (e.getReturnData() != null) {
					// 组织单位、申请人、申请人岗位、电话、成本公司、成本部门
					Map map = (Map) e.getReturnData();
					// The reply map is expected to carry deptId, consignorId, newtel,
					// newPositionStr and newCompanyId.
					long deptId = Long.parseLong(map.get("deptId").toString());
					String userId = map.get("consignorId").toString();
					String newtel = map.get("newtel").toString();
					DynamicObject applier = (DynamicObject) model.getValue("applier");
					String applierId = applier.getPkValue().toString();
					String returnDataJson = Er.objToJson(map);
					logger.info(String.format("申请人变更——选择返回数据: %s", returnDataJson));
					// Only a different user id replaces the applier, picture and phone, and stores
					// the consignor id that loadData reads. The position, company and departments
					// are written in every case.
					if (!applierId.equals(userId)) {
						model.setValue("applier", Long.valueOf(userId));
						DynamicObject newapplier = (DynamicObject) model.getValue("applier");
						String applierPicUrl = ErCommonUtils.getUserImageFullPath((Long) newapplier.getPkValue());
						Image applierPic = (Image) this.getControl("applierpic");
						applierPic.setUrl(applierPicUrl);
						model.setValue("tel", newtel);
						IPageCache pageCache = this.getView().getService(IPageCache.class);
						// 申请人发生变更
						pageCache.put("consignorId", userId);
					}
					model.setValue("applierpositionstr", (String) map.get("newPositionStr"));
					Label propControl = (Label) this.getControl("applierpositionv");
					propControl.setText((String) map.get("newPositionStr"));
					// Company goes before org and costdept, so their change handlers already see
					// the new company.
					model.setValue("company", ErCommonUtils.getObjectValue(map.get("newCompanyId")));
					model.setValue("org", Long.valueOf(deptId));
					model.setValue("costdept", Long.valueOf(deptId));
					// Show type "3" also derives the header cost company directly from the new
					// department.
					if(StringUtils.equals(CommonServiceHelper.getBillCostOrgShowType(getView()),"3")){
						Long costCompany=CoreBaseBillServiceHelper.getAccountOrgId(Long.valueOf(deptId));
						model.setValue("costcompany", costCompany);
					}
					String formId = (String) model.getValue("formid");
					if (!ErEntityTypeUtils.isDailyApplyBill(formId)) {
						CoreBaseBillServiceHelper.changeAccountEntry(model, Long.valueOf(userId));
					}

					String creditlevelStr = CreditLevelServiceHelper.getCreditLevelByUserAndView(userId, this.getView());
					// An empty credit level hides the credit control; otherwise its label shows
					// the level.
					if (org.apache.commons.lang.StringUtils.isEmpty(creditlevelStr)) {
						this.getView().setVisible(false, "creditlevel");
					} else {
						((Label) this.getView().getControl("creditlevel")).setText(creditlevelStr);
					}
					// Public reimbursement, prepayment and cost estimate bills read the
					// contract-relation parameter of the new company. It falls back to "0" when
					// there is no company.
					if (ErEntityTypeUtils.isPublicReimburseBill(formId) || ErEntityTypeUtils.isPrePayBill(formId) || ErEntityTypeUtils.isCostEstimatebill(formId)) {
						String relationcontract = "0";
						if (model.getValue("company") != null) {
							relationcontract = SystemParamterUtil.getRelationContract((Long) ((DynamicObject) this.getModel().getValue("company")).getPkValue());
						}
						model.setValue("relationcontract", relationcontract);
					}

				}
				boolean billFlag = model.getDataEntity().getDataEntityType().getProperties().containsKey("writeoffapply");
				if(billFlag){
					Long newCompanyID = (Long)((DynamicObject)model.getValue("company")).getPkValue();
					Object costCompany  = model.getValue("costcompany");
					String filterType = ErCommonUtils.getEMParameter(newCompanyID,"relatapplybillfilterrange").toString();

					//本位币发生变化时清空核销申请分录
					Long oldCurrencyID = ErCommonUtils.getPk(model.getValue("currency"));
					// If the base currency for the new company and cost company differs from the
					// bill currency, every write-off row is dropped before the remaining rows are
					// filtered.
					Long newCurrencyID = BaseCurrencyServiceHelper.getBaseCurrencyId(newCompanyID,costCompany);
					if(!Objects.equals(oldCurrencyID, newCurrencyID)){
						model.deleteEntryData("writeoffapply");
					}

					checkApplyValid(model, filterType);

				}

			}
			pluginProxy.callReplace((pr) -> {
				pr.afterClosedCallBack(ErExpenseBaseEdit.class, "er_changeapplier", Boolean.TRUE,
						new Object[]{this.getView(), e.getReturnData()}
				);
				return null;
			});
			this.getPageCache().remove("er_changeapplier");
		}
	}

	/**
	 * 校验核销申请数据，筛选掉不符合条件数据项
	 *
	 * @param model
	 * @param filterType
	 */
	private void checkApplyValid(IDataModel model, String filterType) {
		if(ErStdConfig.getBoolean("ext.cancel.checkapplyvalid")) {
			return;
		}
		DynamicObjectCollection writeOffApplyEntry = model.getEntryEntity("writeoffapply");
		if(!writeOffApplyEntry.isEmpty()) {
			List<Integer> noExistRow = new LinkedList<>();
			Set<String> allBiiIdSet = getAllBillIdSet(filterType);
			for (int i = 0; i < writeOffApplyEntry.size(); i ++) {
				if(!allBiiIdSet.contains(writeOffApplyEntry.get(i).getString("applybillno"))) {
					noExistRow.add(i);
				}
			}
			int[] noExistIndexs = noExistRow.stream().mapToInt(Integer ::intValue).toArray();
			model.deleteEntryRows("writeoffapply",noExistIndexs);
		}
	}


	/**
	 * 获取所有符合条件的单据编号
	 * @return
	 */
	private Set<String> getAllBillIdSet(String filterType) {
		String selectFieds = "id as billid,billno,applier,org,company";
		QFilter qFilter = new QFilter("billstatus", "=", "E");
		qFilter.and(new QFilter("expenseentryentity.orgiexpebalanceamount", ">", BigDecimal.ZERO));

		switch (filterType) {
			// 申请人员+申请人所属公司
			case "0":
				qFilter.and(new QFilter("applier", "=", getFilterTypeId("applier")));
				qFilter.and(new QFilter("company", "=", getFilterTypeId("company")));
				break;
			// 单据申请人组织为申请单据申请人组织
			case "1":
				qFilter.and(new QFilter("org", "=", getFilterTypeId("org")));
				break;
			// 申请人所属公司
			case "2":
				qFilter.and(new QFilter("company", "=", getFilterTypeId("company")));
				break;
			default:
				break;
		}
		Map<Object, DynamicObject> allBillMap = BusinessDataServiceHelper.loadFromCache("er_dailyapplybill", selectFieds, new QFilter[]{qFilter});
		// The loaded objects are reduced to a set of bill numbers, so duplicates collapse.
		return allBillMap.entrySet().stream().map(Map.Entry::getValue).collect(Collectors.toSet()).stream().map(v->v.getString("billno")).collect(Collectors.toSet());
	}

	/**
	 * Only "company", "org" and "applier" are looked up in the model. Any other key, or an empty
	 * field, yields 0, which no real id is expected to match.
	 */
	private Long getFilterTypeId(String type) {
		if (!org.apache.commons.lang.StringUtils.equals("company", type) && !org.apache.commons.lang.StringUtils.equals("org", type) && !org.apache.commons.lang.StringUtils.equals("applier",type)) {
			return 0L;
		}
		DynamicObject typeObject = (DynamicObject) this.getModel().getValue(type);
		return typeObject == null ? 0L : (Long)typeObject.getPkValue();
	}

	/**
	 * 是否为显示类型3的例外单据
	 */
	private boolean isShowTypeExceptionBill(){
		String entryName = getView().getEntityId();
		return ErEntityTypeUtils.isApplyProjectBill(entryName) || ErEntityTypeUtils.isCostEstimateBill(entryName) || ErEntityTypeUtils.isApplyPayBill(entryName) || ErEntityTypeUtils.isRepaymentBill(entryName)|| ErEntityTypeUtils.isShareBill(entryName)|| ErEntityTypeUtils.isWithholdingBill(entryName);
	}
}
