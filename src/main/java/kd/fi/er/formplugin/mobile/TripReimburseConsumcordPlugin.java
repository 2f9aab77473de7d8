/*
 * Drives a mobile child page that edits one trip of a travel reimbursement bill opened from a
 * parent bill view. On open it copies header values, the selected or a new trip row, and the
 * invoice collections from the parent model. It then lets the user add expense detail rows through
 * a trip expense item picker and open detail edit pages for them. On save it writes the trip rows
 * and invoice collections back to the parent, stores this page's model in the Redis model cache
 * under the parent page id, returns the trip row index, and closes. The custom parameters "status"
 * (0 new, 1 edit) and "index" and the model field "editentry" carry state between the handlers.
 */
package kd.fi.er.formplugin.mobile;

import com.google.common.collect.Lists;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.RedisModelCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripBillTravelerUtils;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.budget.BudgetCommonUtil;
import kd.fi.er.formplugin.daily.web.workflow.ErMobWorkFlowOtherViewEditUtils;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.util.EntryCopyUtil;
import kd.fi.er.formplugin.web.TripEntryEdit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Listens for button clicks and for row clicks on the expense detail grid. Every handler assumes a
 * parent view exists, because parent model values are read without a null check in most places.
 */
public class TripReimburseConsumcordPlugin extends AbstractMobBillPlugIn implements ClickListener, RowClickEventListener {
	private static Log logger = LogFactory.getLog(TripEntryEdit.class);
	/**
	 * Fields that must be filled, in this order, before the user may add an expense, save, or open
	 * a detail row. requiredProps stops at the first empty one and shows its display name in a
	 * tip.
	 */
	private static final String[] requiredProps = { "from", "to", "startdate", "enddate", "vehicles", "travelers",
			"tripexpenseitem", };
	private static final String[] requiredSTDProps = { "overdesc", };
	/**
	 * Trip expense item attribute codes. When the trip standard switch is on, an item with one of
	 * these attributes makes its detail row openable (ispassentry) in isExpenseIsPassEntry.
	 */
	protected static final String[] STDCTRL_ATTRIBUTE = new String[] { "5", "1", "2", "4", "7" };
	/**
	 * Items with these attributes receive the trip standard control level as their controlmethod
	 * when a new trip is initialised.
	 */
	protected static final String[] ACCD_ALLOWANCE_ATTRIBUTE = new String[] { "5", "1" };
	/**
	 * Items with these attributes receive the vehicle standard control level as their
	 * controlmethod instead.
	 */
	protected static final String[] VEHIC_ATTRIBUTE = new String[] { "2", "4", "7" };
	/**
	 * Callback id and operation key for the submit confirmation handled in confirmCallBack. The
	 * companion option variable marks the re-invoked submit as already confirmed.
	 */
	private static final String KEY_SUBMIT = "submit";
	private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";
	/**
	 * Entry keys of the invoice head and invoice item collections, which are copied wholesale
	 * between this page and the parent.
	 */
	private static final String INVOICE_HEAD_ENTRY = "invoiceentry";
	private static final String INVOICE_ITEM_ENTRY = "invoiceitementry";
	/**
	 * Close-callback action id given to the trip expense item picker. closedCallBack also accepts
	 * the entity id "er_tripexpenseitem" as an equivalent id.
	 */
	private static final String TRIPEXPENSEACTIONID = "showEspenseItem";

	/**
	 * Registers handlers for the six clickable controls and for row clicks on the expense detail
	 * grid. It also restricts the travelers F7 to the people allowed for the parent's company and
	 * org.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 注册按钮及参数
		this.addClickListeners(new String[] { "btn_addexpenseitem", "btn_save", "imageap_delete", "labelap_edit", "labelap_done","image_invoice" });
		AbstractGrid grid = this.getView().getControl("entryentity");
		grid.addRowClickListener(this);
		//出差相关F7过滤：差旅人员可出差人员过滤
		MulBasedataEdit travelersF7 = this.getControl("travelers");
		// Company and org come from the parent bill, because this page's own model is not filled
		// yet when listeners are registered.
		DynamicObject company = (DynamicObject) this.getView().getParentView().getModel().getValue("company");
		DynamicObject org = (DynamicObject) this.getView().getParentView().getModel().getValue("org");
		TripBillTravelerUtils.getF7FilterInfo(company, org, travelersF7);
	}

	/**
	 * Chooses the data entity for the page. The "status" custom parameter must be present, because
	 * the cast to int fails on null.
	 */
	@Override
	public void createNewData(BizDataEventArgs e) {
		super.createNewData(e);
		FormShowParameter showParameter = getView().getFormShowParameter();
		Map<String, Object> mapCustomParam = showParameter.getCustomParams();
		int status = (int) mapCustomParam.get("status");
		IDataModel pModel = this.getView().getParentView().getModel();
		//无缓存数据时，不能传递父页面key的cache数据
		if(status==1 && pModel.getDataEntity().getDataEntityType().getName().equals(this.getView().getEntityId())) {
			e.setDataEntity(pModel.getDataEntity());
		}
	}

	/**
	 * Fills the new page model from the parent. The order is: header fields, then the trip row
	 * (new or copied), then the default from city, then the amount labels and counts, and finally
	 * the invoice collections.
	 */
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();
		// 缓存父页面的单据状态
		CoreBaseBillServiceHelper.setFromStatus(this);
		// 初始化父page的本位币和币别
		IFormView parentView = this.getView().getParentView();
		IDataModel parentModel = parentView.getModel();//父页面model
		// Bill status mirrors the parent. readOnly, checkTripArea and the parent-side logic depend
		// on it.
		model.setValue("billstatus", parentModel.getValue("billstatus"));
		//拿取自动匹配发票开关传入过来
		model.setValue("automapinvoice", parentModel.getValue("automapinvoice"));
		//默认关闭完成按钮
		model.setValue("editentry", "0");
		// editentry "0" with the done label hidden is the idle state. The edit and done labels and
		// afterAddRow move it to "1", "2", "3" or back to 0.
		this.getView().setVisible(false, new String[]{"labelap_done"});
		Map<String, Object> mapCustomParam = this.getView().getFormShowParameter().getCustomParams();
		Integer status = null;
		if (mapCustomParam != null) {
			Object index = mapCustomParam.get("index");
			if (index != null) {
				// The parent trip row index is kept in the page cache under "parentViewTripIndex"
				// so that later requests can find it.
				this.getPageCache().put("parentViewTripIndex", index.toString());
			}
			// Status stays null when the parameter map or the key is missing. In that case neither
			// the new-trip nor the edit-trip initialisation runs below.
			status = (Integer) mapCustomParam.get("status");
			Object currency = mapCustomParam.get("currency");
			if (currency != null) {
				// Currency and applier arrive as strings or numbers and are converted through
				// toString to Long ids.
				model.setValue("currency", Long.valueOf(currency.toString()));
			}
			Object applier = mapCustomParam.get("applier");
			if (applier != null) {
				model.setValue("applier", Long.valueOf(applier.toString()));
			}
		}
		// The company id is read once here. It is reused by updateTripentryInfo, and the same
		// model value later drives the currency and date parameters.
		Long companyId = ErCommonUtils.getPk(parentModel.getValue("company"));
		model.setValue("company",companyId);
		
		model.setValue("costcompany", ErCommonUtils.getPk(parentModel.getValue("costcompany")));
		
		// Trip-level currency is shown only when the bill is not the new trip reimbursement type
		// and the company's system parameter enables it. fillEntryEntityData applies the same rule
		// when choosing a detail row's currency.
		boolean iscurrencyshowintripentry = !DailyBillServiceHelper.isNewTripReim(this.getModel())
				&& SystemParamterUtil.getIsCurrencyShowinTripentry(ErCommonUtils.getPk(this.getModel().getValue("company")));
		
		model.setValue("iscurrencyshowintripentry", iscurrencyshowintripentry);
		
		model.setValue("ismulwayto", parentModel.getValue("ismulwayto"));
		CommonServiceHelper.setMulWayToVisible(parentModel, getView());
		model.setValue("istravelers", parentModel.getValue("istravelers"));
		
		model.setValue("travelerssamestd", parentModel.getValue("travelerssamestd"));
		this.getModel().setValue("bizdate", parentView.getModel().getValue("bizdate"));
		// 初始化行程明细分录
		/**
		 * 0 = 新增 1 = 编辑
		 */
		if (status != null && status == 0) {
			// Status 0 builds a fresh trip row from parent defaults. Status 1 copies the parent's
			// trip row at "index" into this page.
			initNewTripentryInfo(model, parentModel, mapCustomParam);
		} else if (status != null && status == 1) {
			updateTripentryInfo(model, parentModel, mapCustomParam, companyId);
		}
		//显示默认始发城市
		if (mapCustomParam != null) {
			// A "to" parameter, when present, becomes the from city of trip row 0 for both
			// statuses. When it is absent, initNewTripentryInfo has already used the device's
			// current city.
			Object tocity = mapCustomParam.get("to");
			if (null != tocity) {
				Long cityId = Long.parseLong(tocity.toString());
				model.setValue("from", cityId, 0);
			}
		}
		//更新费用明细
		AmountChangeUtil.updateExpenseDetailAmountLabelForMob(this.getView(),model);
		this.setExpenseEntryLableCount();
		// The invoice collections are copied last. The parent's invoice head, items, merge and
		// invoice-to-expense links then replace whatever this page held.
		this.copyInvoiceFromParentToChildPage(this.getView().getParentView().getModel(),model);
	}

	/**
	 * Copies the parent's trip row at "index" into this page as the only trip row. Without an
	 * "index" parameter it returns and leaves the trip entry untouched.
	 */
	private void updateTripentryInfo(IDataModel model, IDataModel parentModel, Map<String, Object> mapCustomParam,
									 Long companyId) {
		//父页面trip分录
		DynamicObjectCollection ptrip = (DynamicObjectCollection)parentModel.getDataEntity(true).get("tripentry");
		Object indexObj = mapCustomParam.get("index");
		if (indexObj == null) {
			return;
		}
		// The index must be a valid position in the parent's tripentry. ptrip.get throws when it
		// is out of range.
		int index = Integer.parseInt(indexObj.toString());
		DynamicObject viewTrip = ptrip.get(index);
		DynamicObject tripCurrency = viewTrip.getDynamicObject("tripcurrency");
		// A parent trip row without its own currency gets the parent header currency and an
		// exchange rate of 1 before it is copied. For example, a header currency of CNY yields
		// tripcurrency CNY and tripexchangerate 1.
		if (null == tripCurrency) {
			tripCurrency = (DynamicObject) parentModel.getValue("currency");
			viewTrip.set("tripcurrency", parentModel.getValue("currency"));
			viewTrip.set("tripexchangerate", BigDecimal.ONE);
			AmountChangeUtil.updateExpenseDetailAmountLabelForMob(getView(), model);
		}
		DynamicObjectCollection trip = (DynamicObjectCollection)this.getModel().getDataEntity(true).get("tripentry");
		// Clearing before the copy makes the copied parent row the single trip row. Seq is reset
		// to 1 because it is now the first row.
		trip.clear();
		EntryCopyUtil.copyEntry2TargetColl(trip, viewTrip);
		if (CollectionUtils.isNotEmpty(trip)) {
			trip.get(0).set("seq", 1);
		}
		DynamicObject tripEntryCol = trip.get(0);
		// The trip's day count is pushed into every expense detail row under trip row 0. Each
		// row's entrycurrency is also written back to its own value.
		int tripday = tripEntryCol.getInt("tripday");
		//主表 汇率
		int entryCountIndex = model.getEntryRowCount("entryentity");
		for (int i = 0; i < entryCountIndex; i++) { // 费用分录币别与汇率
			model.setValue("daycount", tripday, i, 0);
			model.setValue("entrycurrency", model.getValue("entrycurrency", i, 0), i, 0);
		}
	}

	/**
	 * Initialises a new trip: it creates the first trip row and fills it from the parent header.
	 * It then adds default expense details, sets their control method, and initialises the cost
	 * center.
	 */
	private void initNewTripentryInfo(IDataModel model, IDataModel parentModel, Map<String, Object> mapCustomParam) {
		// 多币种开关
		boolean iscurrency = (boolean) parentModel.getValue("iscurrency");
		model.setValue("iscurrency", iscurrency);
		// 第一条行程明细
		int tripRowIndex = model.createNewEntryRow("tripentry");
		Object tocity = mapCustomParam.get("to");
		// Without a destination passed in, the device's current city becomes the from city.
		// afterCreateNewData overrides it when "to" is present.
		if (null == tocity) {
			Long cityId = ((IMobileView) this.getView()).getCurrentCityId();
			model.setValue("from", cityId, tripRowIndex);
		}

		DynamicObject costDept = (DynamicObject) parentModel.getValue("costdept");
		DynamicObject costCompany = (DynamicObject) parentModel.getValue("costcompany");
		model.setValue("entrycostdept", ErCommonUtils.getPk(costDept), tripRowIndex);
		model.setValue("entrycostcompany", ErCommonUtils.getPk(costCompany), tripRowIndex);

		// 把主表出差人员带入分录
		Long[] applierIds = new Long[] { ErCommonUtils.getPk(parentModel.getValue("applier")) };
		model.setValue("travelers", applierIds, tripRowIndex);
		// 币别初始化
		model.setValue("tripcurrency", ErCommonUtils.getPk(parentModel.getValue("currency")), tripRowIndex);
		// 车辆携带过来
		String vehicles = (String) model.getValue("vehicles", tripRowIndex);
		// 公司
		Object company = model.getValue("company");
		// The company is normally already set by afterCreateNewData. This fallback only fires when
		// it is still empty.
		if (company == null) {
			model.setValue("company", ErCommonUtils.getPk(parentModel.getValue("company")));
		}
		CoreBaseBillServiceHelper.mulTripVehicle(model, vehicles, tripRowIndex);

		// 添加默认费用明细
		CoreBaseBillServiceHelper.addDefaultTripExpenseEntry(model, tripRowIndex);
		DynamicObject dataEntity = model.getDataEntity(true);
		// 填充控制方式
		long companyId = dataEntity.getLong("company_id");
		String tripStandardControlMethod = SystemParamterUtil.getTripStandardControlLevel(companyId).getValue();
		String vehicleConType = SystemParamterUtil.getVehicleStdControlLevel(companyId).getValue();
		DynamicObjectCollection tripEntryColl = dataEntity.getDynamicObjectCollection("tripentry");
		// 填充费用明细信息
		DynamicObjectCollection detailColl = tripEntryColl.get(tripRowIndex)
				.getDynamicObjectCollection("entryentity");
		// For every default detail row, the row is marked not openable, given a control method
		// based on its item attribute, and given the trip's travelers. Rows whose item has another
		// attribute keep their controlmethod unchanged.
		for (int i = 0; i < detailColl.size(); i++) {
			model.setValue("ispassentry", Boolean.FALSE, i, tripRowIndex);
			// 和界面联动，设置控制方式
			DynamicObject tripExpItem = detailColl.get(i).getDynamicObject("expenseitem");
			if(tripExpItem != null) {
				String attribute = tripExpItem.getString("attribute");
				if (Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE).contains(attribute)) {
					// 住宿、餐补控制方式的值
					model.setValue("controlmethod", tripStandardControlMethod, i, tripRowIndex);
				} else if (Arrays.asList(VEHIC_ATTRIBUTE).contains(attribute)) {
					// 车票控制方式的值
					model.setValue("controlmethod", vehicleConType, i, tripRowIndex);
				}
			}
			// 给分录-出差明细明细 处的主表的出差人员字段进行赋值
			model.setValue("trip2travelers", tripEntryColl.get(tripRowIndex)
					.getDynamicObjectCollection("travelers"), i, tripRowIndex);
		}

		// 初始化费用承担部门
		ErCostCenterUtil.initEntryCostCenter(this.getModel(), "tripentry", tripRowIndex, -1);
	}

	/**
	 * Finishes page setup after data binding: budget visibility, currency flags, default start
	 * date, openable rows, icons, invoice cloud callback, currency lock, page status, vehicle
	 * field, date limits and workflow edit view.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter showParameter = getView().getFormShowParameter();
		Map<String, Object> mapCustomParam = showParameter.getCustomParams();
		// "isquerybudget" must be present, because the cast to primitive boolean fails on null. It
		// is stored in the page cache, where setBudgetShow and propertyChanged read it.
		boolean isQueryBudget = (Boolean) mapCustomParam.get("isquerybudget");
		BudgetCommonUtil.setIsQueryBudgetFlag(this.getPageCache(), isQueryBudget);
		// Budget fields are set for trip row 0 only, because the page holds a single trip.
		setBudgetShow(0);
		IDataModel model = this.getModel();
		// 初始化币别
		Boolean iscurency = refreshEntryCurrency(model);
		model.setValue("iscurrency", iscurency);
		if (mapCustomParam != null) {// 显示默认的结束日期
			// The "enddate" custom parameter, when present, becomes the start date of trip row 0.
			Object date = mapCustomParam.get("enddate");
			if (null != date) {
				model.setValue("startdate", date, 0);
			}
		}

		// 后台对布局进行处理
		int entryCountIndex = this.getModel().getEntryRowCount("entryentity");
		for (int i = 0; i < entryCountIndex; i++) {
			DynamicObject tripexpense = (DynamicObject)model.getValue("expenseitem", i);
			isExpenseIsPassEntry(model, i, tripexpense);
		}

		setTripExenseItemIcon();

		// 注册发票云回调处理
        ShowInvoiceCloudPageUtil.registCheckback(this);
		this.setExpenseEntryLableCount();

        //不能修改币种

		if(model.getEntryEntity("entryentity").stream().anyMatch(v->"2".equals(v.getString("settlementtype")))){
			this.getView().setEnable(Boolean.FALSE,0,new String[] { "tripcurrency" });
		}
		ShowPageUtils.setMobilePageFormStatus(getView());
		this.vehicleVisible();

		if(model.getEntryRowCount("entryentity")==0){
		}
		setTripDateControl();
		ErMobWorkFlowOtherViewEditUtils.setWorkFlowEditView(getView(), mapCustomParam, model, ErMobWorkFlowOtherViewEditUtils.PAGE_CONSUMPTION);
	}

	/**
	 * Shows at most one of budgetamount and budgetmsg on the given trip row. With neither budget
	 * flag in the page cache, both are hidden. Otherwise the company parameter "budgeMsgControl"
	 * decides: "0" shows the amount, "1" shows the message, and an empty value or no parent view
	 * hides both. Any other non-empty value leaves the visibility as it was.
	 */
	private void setBudgetShow(int rowIndex) {
		CardEntry tripCardEntry = (CardEntry) this.getControl("tripentry");
		if (tripCardEntry != null) {
			if (!BudgetCommonUtil.getIsQueryBudgetFlag(this.getPageCache()) && !BudgetCommonUtil.getIsQueryEASBudgetFlag(this.getPageCache())) {
				tripCardEntry.setChildVisible(false, rowIndex, new String[] { "budgetamount" });
				tripCardEntry.setChildVisible(false, rowIndex, new String[] { "budgetmsg" });
			} else {
				IFormView parentView = this.getView().getParentView();
				if (parentView != null) {
					String budgeMsgValue = (String) ErCommonUtils.getEMParameter(
							ErCommonUtils.getPk(parentView.getModel().getValue("company")), "budgeMsgControl");
					if (StringUtils.isNotEmpty(budgeMsgValue)) {
						if ("0".equals(budgeMsgValue)) {
							tripCardEntry.setChildVisible(true, rowIndex, new String[] { "budgetamount" });
							tripCardEntry.setChildVisible(false, rowIndex, new String[] { "budgetmsg" });
						} else if ("1".equals(budgeMsgValue)) {
							tripCardEntry.setChildVisible(false, rowIndex, new String[] { "budgetamount" });
							tripCardEntry.setChildVisible(true, rowIndex, new String[] { "budgetmsg" });
						}
					} else {
						tripCardEntry.setChildVisible(false, rowIndex, new String[] { "budgetamount" });
						tripCardEntry.setChildVisible(false, rowIndex, new String[] { "budgetmsg" });
					}
				} else {
					tripCardEntry.setChildVisible(false, rowIndex, new String[] { "budgetamount" });
					tripCardEntry.setChildVisible(false, rowIndex, new String[] { "budgetmsg" });
				}
			}
		}
	}

	/**
	 * When the company's trip date range parameter is "0", both the start and end date pickers are
	 * capped at today's date, so future dates cannot be chosen.
	 */
	private void setTripDateControl() {
		Object company = this.getView().getParentView().getModel().getValue("company");
		//出差日期不能选择未来日期，支持记账日期不卡控
		if(org.apache.commons.lang3.StringUtils.equals(SystemParamterUtil.getTripReimDateSelectRange(ErCommonUtils.getPk(company)), "0")) {
			DateEdit startDate = (DateEdit) this.getControl("startdate");
			DateEdit endDate = (DateEdit) this.getControl("enddate");
			LocalDate now = LocalDate.now();
			startDate.setMaxDate(ErCommonUtils.getDateFromLocalDate(now));
			endDate.setMaxDate(ErCommonUtils.getDateFromLocalDate(now));
		}
	}


	/**
	 * 根据单据状态和标准配置隐藏行程分录上的交通工具字段
	 */
	protected void vehicleVisible() {
		// Exactly one of the two vehicle fields is hidden on every trip row. "vehicle" is hidden
		// when the bill is read-only or the standard config allows multiple vehicles; otherwise
		// "vehicles" is hidden and the single "vehicle" field stays visible.
		String vihicleKey =null;
		if(this.readOnly() || !this.getVihicleFromStdConfig()) {
			vihicleKey = "vehicle";
		}else {
			vihicleKey = "vehicles";
		}
		CardEntry tripentry = (CardEntry)this.getControl("tripentry");
		for(int i=0; i < this.getModel().getEntryRowCount("tripentry");i++) {
			tripentry.setChildVisible(false, i, new String[] {vihicleKey});
		}
	}

	/**
	 * Read-only means a parent view exists and its bill status is neither "A" nor "D". With no
	 * parent view it returns false.
	 */
	protected boolean readOnly() {
		IFormView parentView = this.getView().getParentView();
		return (parentView != null) && !"A".equals(parentView.getModel().getValue("billstatus"))
				&& !"D".equals(parentView.getModel().getValue("billstatus"));
	}


	/**
	 * 值变化事件，处理界面上的联动关系
	 *
	 * @param e
	 *            事件参数
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first entry of the change set is used, so the row index, parent row index and
		// new value all come from that one change.
		super.propertyChanged(e);
		IDataModel model = this.getModel();
		String propName = e.getProperty().getName();// 字段名称
		ChangeData[] valueSet = e.getChangeSet();// 字段变化数据的集合
		Object propValue = valueSet[0].getNewValue();// 新字段值
		int rowIndex = valueSet[0].getRowIndex();
		int parentIndex = valueSet[0].getParentRowIndex();
		switch (propName) {
			case "startdate": {
				// The trip's happen date is filled from the start date only while it is empty, so
				// a date the user entered is not overwritten. The day count is recalculated in
				// both date cases.
				if (propValue != null && model.getValue("triphappendate") == null) {
					model.setValue("triphappendate", propValue);// 行程费用分录发生日期取值
				}
				changeTripDay(rowIndex);// 上传出差天数
				break;
			}
			case "enddate": {
				changeTripDay(rowIndex);// 上传出差天数
				break;
			}
			case "vehicles": {// 出差车次号
				// Changing the vehicles rebuilds the related detail rows. Each detail row's
				// expense item is then redrawn on the client.
				CoreBaseBillServiceHelper.refreshVehicleRelateEntry(model, (String) propValue, rowIndex);
				DynamicObjectCollection currItemEntry = model.getDataEntity(true)
						.getDynamicObjectCollection("tripentry").get(rowIndex)
						.getDynamicObjectCollection("entryentity");
				if (currItemEntry != null && currItemEntry.size() > 0) {
					for (int i = 0; i < currItemEntry.size(); i++) {
						this.getView().updateView("expenseitem", i, rowIndex);
					}
				}
				break;
			}
			case "tripexpenseitem":
				// Budget amount fields are rebuilt only when budget query is on. For the trip
				// expense item, the new value must also be non-empty.
				if(BudgetCommonUtil.getIsQueryBudgetFlag(this.getPageCache()) && propValue != null) {
					BudgetCommonUtil.buildBudgetAmountField(this.getView(), rowIndex);
				}
				break;
			case "std_project":
				if(BudgetCommonUtil.getIsQueryBudgetFlag(this.getPageCache())) {
					BudgetCommonUtil.buildBudgetAmountField(this.getView(), rowIndex);
				}
				break;
			case "vehicle":
				// With the single-vehicle config, the visible "vehicle" field is mirrored into
				// "vehicles", which in turn fires the "vehicles" case above.
				if(this.getVihicleFromStdConfig()) {
					this.getModel().setValue("vehicles",propValue);
				}
				break;
			case "std_entrycostcenter": {
				//非根成本中心处理
				if(propValue == null || propValue =="" || !ErCostCenterUtil.isLeafCostCenter(propValue)){
					break;
				}
				DynamicObject company = (DynamicObject) model.getValue("company");
				String selectMode = ErCommonUtils.getCostOrgUseMode((Long) company.getPkValue());
				if ("0".equals(selectMode)) {
					// 成本中心模式一
					break;
				} else {
					// 模式二
					ErCostCenterUtil.costEntryCenterChangeForTripMob(this.getView(), propValue, rowIndex);
				}
				break;
			}
			case "expenseitem": {
				if (propValue != null) {// 费用类型：设置 图标
					// The new expense item's icon is loaded by its id and shown on the same detail
					// row. The id is cast to Long.
					setCurrentExpenseItemIcon(rowIndex, parentIndex, (Long) ((DynamicObject) propValue).getPkValue());
				}
				break;
			}
			default:
				break;
		}
		// These four trip-level fields are pushed down into every detail row after the switch. A
		// trip expense item change therefore runs both the budget rebuild and this copy.
		if(propName.equals("entrycostcompany") || propName.equals("entrycostdept") || propName.equals("triphappendate") || propName.equals("tripexpenseitem")){
			handleExpenseEntry(rowIndex);
		}
	}

	/**
	 * Copies the trip row's cost company, cost department, happen date, expense item and the
	 * derived quota control department into every detail row. The values are written directly on
	 * the row objects rather than through model.setValue.
	 */
	private void handleExpenseEntry(int tripIndex) {
		DynamicObject trip = this.getModel().getEntryRowEntity("tripentry",tripIndex);
		DynamicObject tripEntryCostcompany = trip.getDynamicObject("entrycostcompany");
		DynamicObject tripEntryCostdept = trip.getDynamicObject("entrycostdept");
		Date tripEntryHappendate = trip.getDate("triphappendate");
		DynamicObject tripEntryExpenseitem = trip.getDynamicObject("tripexpenseitem");
		// The quota control department is derived from the trip expense item, the cost department
		// and the parent model.
		Long quotaCtrlDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId(tripEntryExpenseitem, tripEntryCostdept,this.getView().getParentView().getModel());
		trip.getDynamicObjectCollection("entryentity").forEach(v->{
			v.set("travelcostcompany",tripEntryCostcompany);
			v.set("travelcostdept",tripEntryCostdept);
			v.set("travelhappendate",tripEntryHappendate);
			v.set("travelexpenseitem",tripEntryExpenseitem);
			//带入预算控制部门
			v.set("travelquotactldept_id",quotaCtrlDeptId);
		});
	}

	/**
	 * True only when the standard config "notMultiVehicles" is exactly "true". A missing value
	 * counts as false, because StringUtils.equals handles null.
	 */
	protected boolean getVihicleFromStdConfig() {
		return org.apache.commons.lang3.StringUtils.equals(ErStdConfig.get("notMultiVehicles"),"true");
	}


    //按始发、结束时间计算天数
	private void changeTripDay(int tripEntryIndex) {
		IDataModel model = this.getModel();
		Date startDate = (Date) model.getValue("startdate", tripEntryIndex);
		Date endDate = (Date) model.getValue("enddate", tripEntryIndex);
		Long tripDays = CommonServiceHelper.calcDays(startDate, endDate);
		model.setValue("tripday", tripDays, tripEntryIndex);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();// 拿取按钮标识
		IDataModel model = this.getModel();
		FormShowParameter showParameter = getView().getFormShowParameter();
		Map<String, Object> mapCustomParam = showParameter.getCustomParams();
		// The "status" parameter must be present for every click, even for buttons that do not use
		// it.
		int stauts = (int) mapCustomParam.get("status");
		IFormView pView = this.getView().getParentView();
		IDataModel pModel = pView.getModel();//父页面model
		switch (key) {
			case "btn_addexpenseitem":// 打开填写费用明细清单
				// Adding an expense requires the required fields and, where needed, a trip area. A
				// missing parent company becomes id 0 for the base data filter. The current detail
				// row index is put into the same parameter map that is then passed to the picker.
				if (!requiredProps(model, requiredProps))
					return;
				if(this.checkTripArea(model)) {
					return;
				}
				DynamicObject company = (DynamicObject)pModel.getValue("company");
				Long companyId = (company == null ? Long.valueOf(0L) : (Long)company.getPkValue());
				int curIndex = model.getEntryCurrentRowIndex("entryentity");
				mapCustomParam.put("curIndex", curIndex);
				this.openTripExpneseF7SelectView(mapCustomParam, companyId);
				break;
			case "btn_save":
				// Save first checks the required fields, then the trip area, then that trip row
				// 0's detail rows all have an item. If any trip row's from equals its to, a
				// confirm dialog with callback id "ok" is shown and clickOk runs from
				// confirmCallBack; otherwise clickOk runs at once.
				if (!requiredProps(model, requiredProps))
					return;
				if(this.checkTripArea(model)) {
					return;
				}
				if(!isAllTripItemHasValue()){
					return;
				}
				DynamicObject dataEntity = this.getModel().getDataEntity(true);
				DynamicObjectCollection tripEntryDOs = dataEntity.getDynamicObjectCollection("tripentry");
				Boolean confirm = false ;
				for(DynamicObject dobjet : tripEntryDOs){
					Object from = dobjet.get("from");
					Object to = dobjet.get("to");
					if(from.equals(to)){
						confirm = true;
					}
				}
				if(confirm){
					this.getView().showConfirm(ResManager.loadKDString("出发地与目的地相同，是否继续？", "TripReimburseConsumcordPlugin_0", "fi-er-formplugin", new Object[0]),MessageBoxOptions.OKCancel,new ConfirmCallBackListener("ok",this));
				}else{
					clickOk(model,mapCustomParam,stauts,pView,pModel);
				}
				break;
			case "labelap_edit":
				// editentry "1" enters edit mode and swaps the edit label for done. "2" is set
				// when the delete image is tapped. "3" leaves edit mode and swaps the labels back.
				model.setValue("editentry","1");
				this.getView().setVisible(true,new String[]{"labelap_done"});
				this.getView().setVisible(false,new String[]{"labelap_edit"});
				break;
			case "imageap_delete":
				model.setValue("editentry","2");
				break;
			case "labelap_done":
				model.setValue("editentry","3");
				this.getView().setVisible(false,new String[]{"labelap_done"});
				this.getView().setVisible(true,new String[]{"labelap_edit"});
                break;
			default:
				break;
		}
	}

	/**
	 * Returns true, which blocks the action, only when the trip standard switch is on, the bill
	 * status is A or D, and tripentryarea is empty. In that case requiredProps has already shown
	 * the tip.
	 */
	private boolean checkTripArea(IDataModel model) {
		if(getModel().getDataEntity().getBoolean("isopentripstd")&&(ErBillStatusEnum.A.name().equalsIgnoreCase((String)model.getValue("billstatus")
				)||ErBillStatusEnum.D.name().equalsIgnoreCase((String)model.getValue("billstatus")))
		) {
			return !requiredProps(model, new String[] {"tripentryarea"});
		}
		return false;
	}

	/**
	 * Opens the picker with this plugin as the callback target and TRIPEXPENSEACTIONID as the
	 * action id.
	 */
	protected void openTripExpneseF7SelectView(Map<String, Object> mapCustomParam, Long companyId) {
		openTripExpneseF7SelectView(this, this.getView(), mapCustomParam, companyId,
				TRIPEXPENSEACTIONID);
	}

	/**
	 * Opens a floating mobile lookup list of trip expense items. The list is limited by an id-in
	 * filter built from the items that are enabled and visible to the company under base data
	 * control. Closing it calls back the given plugin with the given action id.
	 */
	public static void openTripExpneseF7SelectView(IFormPlugin plugin, IFormView view, Map<String, Object> mapCustomParam,
			Long companyId, String callBackActionId) {
		MobileListShowParameter parameter = new MobileListShowParameter();
		parameter.setBillFormId("er_tripexpenseitem");
		parameter.setFormId("bos_moblisttabf7");
		parameter.setCustomParams(mapCustomParam);
		parameter.getOpenStyle().setShowType(ShowType.Floating);
		parameter.setLookUp(true);
		//过滤出可显示的费用项目清单
		ListFilterParameter listFilterParameter = new ListFilterParameter();
		String selectExpensePros = "id,number,longnumber,expenseitemicon,isdefault,isvactax,ctrltype";
		QFilter qA = new QFilter("enable", "=", Boolean.TRUE);
		QFilter BdFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem",companyId);
		// The query only feeds the id list. The selected columns other than id are not read here.
		DynamicObjectCollection expenseItems = QueryServiceHelper.query("er_tripexpenseitem", selectExpensePros,
				new QFilter[] {qA,BdFilter});
		List<Object> list = expenseItems.stream().map(d->d.get("id")).collect(Collectors.toList());
		listFilterParameter.getQFilters().add(new QFilter("id", "in", list.toArray()));
		parameter.setListFilterParameter(listFilterParameter);
		parameter.setCloseCallBack(new CloseCallBack(plugin, callBackActionId));
		parameter.setAppId("18XD+/5EDN8X");
		parameter.setHasRight(true);
		view.showForm(parameter);

	}
	/**
	 * Writes the edited trip back to the parent and closes. If the currencies of the two pages
	 * differ while the parent has no trip rows, it only refreshes the parent and closes without
	 * returning data. Status 0 appends the trip rows; status 1 replaces the parent row at "index".
	 * Both copy the invoices, store this model in the Redis cache keyed by the parent page id,
	 * show the parent's main controls, and return the row index and trip area.
	 */
	private void clickOk(IDataModel model,Map<String, Object> mapCustomParam,int stauts,IFormView pView,IDataModel pModel) {
		Map<String, Object> map = new HashMap<String, Object>();
		int tripcurrentRowIndex  = 0;
		// 判断是否币别ID
		long firstPageCurrencyId = ErCommonUtils.getPk(pModel.getValue("currency"));
		long secondPageCurrencyId = ErCommonUtils.getPk(model.getValue("currency"));
		DynamicObjectCollection trip = (DynamicObjectCollection)model.getDataEntity(true).get("tripentry");
		DynamicObjectCollection ptrip = (DynamicObjectCollection)pModel.getDataEntity(true).get("tripentry");
		//既不是新增-新单据， 也不是 填写草稿-新单据
		if (firstPageCurrencyId != secondPageCurrencyId && ptrip.isEmpty()) {
			pView.updateView();
			this.getView().sendFormAction(pView);
			this.getView().close();
			return;
		}
		// Sets the "isDeleteEntryEntity" flag in the action-local cache before the rows are copied
		// back to the parent.
		ActionLocalCache.get().put("isDeleteEntryEntity",true);
		if (stauts == 0) {
			//差旅子页面发票信息带入报销单
			this.copyInvoiceFromChildToParentPage(model, pModel);
			//新增-新单据 把单据体行程明细复制到父page,在这里上传本位币总计，单币总计信息到表头
			EntryCopyUtil.copyColl2TargetColl(ptrip, trip);
			// After the append, the parent header total is recomputed as the sum of every trip
			// row's tripamount, and the approve and encash amounts are set to it where those
			// fields exist.
			this.refreshTotalAmount(pModel, "tripentry", "tripamount", "amount");
			//把第二页的model缓存到第一页
			String pageId = pView.getPageId();
			RedisModelCache redisModelCache = new RedisModelCache(null, this.getModel().getDataEntityType(), pageId);
			redisModelCache.storeAll(this.getModel().getDataEntity(true));
			pView.setVisible(Boolean.FALSE, new String[]{"next"});
			pView.setVisible(Boolean.TRUE, new String[]{"tbmain", "save", "submit","tripentry","flexpanel_mytrip","listcard_tripentry","listcardviewap","btn_addsection"});
			// 更新父界面
			pView.updateView("tripentry");
			this.getView().sendFormAction(pView);

			pView.updateView();
			this.getView().sendFormAction(pView);
			// 新增-新单据需要刷新到第一页
			int pEntryRowCount = pModel.getEntryRowCount("tripentry");
			// The appended trip is the parent's last row. For example, a parent that had 2 trips
			// now has 3, so index 2 is returned.
			tripcurrentRowIndex = pEntryRowCount-1;
		} else if (stauts == 1) {
			// In edit mode the parent row's end date is updated first. The trip row is then merged
			// into the parent's trip entry at the same index.
			tripcurrentRowIndex = Integer.parseInt(mapCustomParam.get("index").toString());
			//行程更新截止时间到第一页
			pModel.setValue("enddate",model.getValue("enddate"),tripcurrentRowIndex);
			//差旅子页面发票信息带入报销单
			this.copyInvoiceFromChildToParentPage(model, pModel);
			//编辑-新单据，第二页点击确定时，行程明细分录更新回父page
			EntryCopyUtil.updateColl2TargetColl(ptrip, trip,tripcurrentRowIndex);
			//把第二页的model缓存到第一页
			String pageId = pView.getPageId();
			RedisModelCache redisModelCache = new RedisModelCache(null, this.getModel().getDataEntityType(), pageId);
			redisModelCache.storeAll(this.getModel().getDataEntity(true));
			//父页面从第二页跳转到第一页
			pView.setVisible(Boolean.FALSE, new String[]{"next"});
			pView.setVisible(Boolean.TRUE, new String[]{"tbmain", "save", "submit","tripentry","flexpanel_mytrip","listcard_tripentry","btn_addsection"});
			// 更新父界面
			pView.updateView("tripentry");
			this.getView().sendFormAction(pView);

			pView.updateView();
			this.getView().sendFormAction(pView);
		}
		// Any status other than 0 or 1 skips the copy and returns row index 0 with the trip area.
		map.put("tripcurrentRowIndex", tripcurrentRowIndex);
		map.put("tripentryarea", model.getValue("tripentryarea"));
		this.getView().returnDataToParent(map);
		this.getView().close();
	}

	/**
	 * Checks that each detail row under trip row 0 has a trip expense item. An empty trip entry or
	 * detail entry counts as valid. Missing rows are reported 1-based; for example, empty items on
	 * the second and fourth rows give the text "2,4" in the tip, and the method returns false.
	 */
	private boolean isAllTripItemHasValue() {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection tripEntryDOs = dataEntity.getDynamicObjectCollection("tripentry");
		if(tripEntryDOs == null || tripEntryDOs.isEmpty()){
			logger.info("行程分录为空");
			return true;
		}
		DynamicObjectCollection tripItemEntryDOs = tripEntryDOs.get(0).getDynamicObjectCollection("entryentity");
		if(tripEntryDOs == null || tripItemEntryDOs.isEmpty()){
			logger.info("费用明细二级分录为空");
			return true;
		}
		List<Integer> emptyTripItemRowIndexs = Lists.newLinkedList();
		for (int i = 0; i < tripItemEntryDOs.size(); i++) {
			DynamicObject tripItemEntryDO = tripItemEntryDOs.get(i);
			Object tripItemDO = tripItemEntryDO.get("expenseitem");
			if(tripItemDO == null){
				emptyTripItemRowIndexs.add(i + 1);
			}
		}
		if(emptyTripItemRowIndexs.isEmpty()){
			return true;
		}
		logger.info("这些费用明细分录上的差旅项目为空:" + org.apache.commons.lang3.StringUtils.join(emptyTripItemRowIndexs, ","));
		this.getView().showTipNotification(String.format(ResManager.loadKDString("请填写第%s行上的差旅项目。",
				"TripReimburseConsumcordPlugin_1", "fi-er-formplugin",
				new Object[0]), org.apache.commons.lang3.StringUtils.join(emptyTripItemRowIndexs, ",")));
		return false;
	}

	//发票云将发票信息带入报销单
	private void copyInvoiceFromChildToParentPage(IDataModel model, IDataModel pModel) {

		DynamicObjectCollection invoiceHeadEntry = model.getDataEntity(true).getDynamicObjectCollection(INVOICE_HEAD_ENTRY);
		DynamicObjectCollection pInvoiceHeadEntry = pModel.getDataEntity(true).getDynamicObjectCollection(INVOICE_HEAD_ENTRY);
		DynamicObjectCollection invoiceItemEntry = model.getDataEntity(true).getDynamicObjectCollection(INVOICE_ITEM_ENTRY);
		DynamicObjectCollection pInvoiceItemEntry = pModel.getDataEntity(true).getDynamicObjectCollection(INVOICE_ITEM_ENTRY);
		//拿取发票和分录关系的数据,以及家主页面上的发票合并分录集合
		DynamicObjectCollection invoiceandexpense = model.getDataEntity(true).getDynamicObjectCollection("invoiceandexpense");
		DynamicObjectCollection pinvoiceandexpense = pModel.getDataEntity(true).getDynamicObjectCollection("invoiceandexpense");
		pInvoiceHeadEntry.clear();
		EntryCopyUtil.copyColl2TargetColl(pInvoiceHeadEntry, invoiceHeadEntry);
		pInvoiceItemEntry.clear();
		EntryCopyUtil.copyColl2TargetColl(pInvoiceItemEntry, invoiceItemEntry);
		//给主页面合并了的发票分录赋值
		pinvoiceandexpense.clear();
		EntryCopyUtil.copyColl2TargetColl(pinvoiceandexpense, invoiceandexpense);
	}

	//将主页面的发票信息带入填写费用页面
	private void copyInvoiceFromParentToChildPage(IDataModel pModel, IDataModel model) {

		DynamicObjectCollection invoiceHeadEntry = model.getDataEntity(true).getDynamicObjectCollection(INVOICE_HEAD_ENTRY);
		DynamicObjectCollection pInvoiceHeadEntry = pModel.getDataEntity(true).getDynamicObjectCollection(INVOICE_HEAD_ENTRY);
		DynamicObjectCollection invoiceItemEntry = model.getDataEntity(true).getDynamicObjectCollection(INVOICE_ITEM_ENTRY);
		DynamicObjectCollection pInvoiceItemEntry = pModel.getDataEntity(true).getDynamicObjectCollection(INVOICE_ITEM_ENTRY);
		//拿取发票和分录关系的数据,以及家主页面上的发票合并分录集合

		DynamicObjectCollection invoiceMergeEntry = model.getDataEntity(true).getDynamicObjectCollection("invoicemerge");
		DynamicObjectCollection pinvoiceMergeEntry = pModel.getDataEntity(true).getDynamicObjectCollection("invoicemerge");
		DynamicObjectCollection invoiceandexpense = model.getDataEntity(true).getDynamicObjectCollection("invoiceandexpense");
		DynamicObjectCollection pinvoiceandexpense = pModel.getDataEntity(true).getDynamicObjectCollection("invoiceandexpense");
		invoiceHeadEntry.clear();
		EntryCopyUtil.copyColl2TargetColl(invoiceHeadEntry,pInvoiceHeadEntry);
		invoiceItemEntry.clear();
		EntryCopyUtil.copyColl2TargetColl(invoiceItemEntry, pInvoiceItemEntry);
		//给子页面发票合并分录赋值
		invoiceMergeEntry.clear();
		EntryCopyUtil.copyColl2TargetColl(invoiceMergeEntry, pinvoiceMergeEntry);
		//给子页面发票分到费用赋值
		invoiceandexpense.clear();
		EntryCopyUtil.copyColl2TargetColl(invoiceandexpense, pinvoiceandexpense);
	}
	/**
	 * Handles two callbacks. From the item picker it creates one detail row for the first selected
	 * item and opens the detail page when the row is openable. From the detail edit page it
	 * recomputes the returned row's openable flag. The labels and count are then refreshed and
	 * editentry returns to 0.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		//获取子窗体回传数据
		IDataModel model = this.getModel();
		int curEntryIndex = 0;
		if (TRIPEXPENSEACTIONID.equalsIgnoreCase(closedCallBackEvent.getActionId())
				||"er_tripexpenseitem".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			if (closedCallBackEvent.getReturnData() != null
					&& closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
				// 转异源单据返回的是listview
				ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
				// With no selected rows the id stays 0. A null lookup result then returns early,
				// which skips the label refresh and the editentry reset at the end.
				long expenseitemId = 0L;
				if (returnData.size() > 0) {
					expenseitemId = Long.parseLong(returnData.get(0).getPrimaryKeyValue().toString());
				}
				DynamicObject selectExpenseitem = CommonServiceHelper.getObjById("er_tripexpenseitem", expenseitemId);
				if (selectExpenseitem == null) {
					return;
				}
				// 出差明细分录
				model.batchCreateNewEntryRow("entryentity",1);
				curEntryIndex = model.getEntryRowCount("entryentity")-1;
				// 模拟 传回参数构建数据
				this.fillEntryEntityData(model, selectExpenseitem, curEntryIndex);
				//缓存显示项目图标
				model.setValue("pic",selectExpenseitem.getString("expenseitemicon"),curEntryIndex);
				this.getView().updateView("pic", curEntryIndex);
				this.getView().updateView("expenseitem", curEntryIndex);
				//移动端费用明细中的差旅项目不允许修改
				this.getView().setEnable(false, curEntryIndex,new String[]{"expenseitem"});
				// 计算isPassEntry
				isExpenseIsPassEntry(model, curEntryIndex, selectExpenseitem);
				// This reads the flag just computed. When isExpenseIsPassEntry returned false, the
				// value is whatever the row already held.
				boolean ispassentry = (boolean) model.getValue("ispassentry", curEntryIndex);
				if (ispassentry) {
					// 打开第二页
					Map<String, Object> paramMap = new HashMap<String, Object>();
					paramMap.put("formId", "er_tripreimexpenseitem_m");
					paramMap.put("formName", ResManager.loadKDString("费用明细", "TripReimburseConsumcordPlugin_3",
							"fi-er-formplugin", new Object[0]));
					paramMap.put("formType", "5");
					paramMap.put("needCallBack", true);
					Map<String, Object> mapCustomParam = new HashMap<String, Object>();
					mapCustomParam.put("iscurrency", refreshEntryCurrency(model));
					mapCustomParam.put("expenseitem", expenseitemId);
					mapCustomParam.put("index", curEntryIndex);
					mapCustomParam.put("taxrate", model.getValue("taxrate", curEntryIndex));
					mapCustomParam.put("entrycurrency", ErCommonUtils.getPk(model.getValue("entrycurrency", curEntryIndex)));
					mapCustomParam.put("exchangerate", model.getValue("exchangerate", curEntryIndex));
					mapCustomParam.put("detailquotetype", model.getValue("detailquotetype", curEntryIndex));
					mapCustomParam.put("status", 0);
					paramMap.put("customParam", mapCustomParam);
					ShowPageUtils.showPage(paramMap, this);
				}
			}
		} else if (getExpenseEditForm().equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			// The edit page returns the detail row index as an Integer. Unlike the picker path, a
			// false result is written explicitly here.
			curEntryIndex = (int) closedCallBackEvent.getReturnData();
			DynamicObject expenseItem = (DynamicObject) model.getValue("expenseitem", curEntryIndex);
			// 计算isPassEntry
			Boolean isPass = isExpenseIsPassEntry(model, curEntryIndex, expenseItem);
			model.setValue("ispassentry", isPass, curEntryIndex);
			this.getView().updateView("entryentity", curEntryIndex);

		}
		AmountChangeUtil.updateExpenseDetailAmountLabelForMob(this.getView(),model);
		this.setExpenseEntryLableCount();
		//两种关闭情况
		getModel().setValue("editentry", 0);
	}

	/**
	 * Sets the icon of every detail row under every trip row. Each item's icon is loaded from the
	 * cache by id and written at (detail row j, trip row i).
	 */
	private void setTripExenseItemIcon(){
		DynamicObjectCollection tripEntrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
		for (int i = 0; i < tripEntrys.size(); i++) {
			DynamicObject tripEntry = tripEntrys.get(i);
			DynamicObjectCollection entryEntitys = tripEntry.getDynamicObjectCollection("entryentity");
			for (int j = 0; j < entryEntitys.size(); j++) {
				DynamicObject entryEntity = entryEntitys.get(j);
				DynamicObject tripExpenseItemDO = entryEntity.getDynamicObject("expenseitem");
				if(tripExpenseItemDO != null){
					DynamicObject tripExpenseItemDOFromDB = BusinessDataServiceHelper.loadSingleFromCache(tripExpenseItemDO.getPkValue(),"er_tripexpenseitem",
							"expenseitemicon");
					logger.info("loadSingleFromCache：" + tripExpenseItemDOFromDB);
					this.getModel().setValue("pic",tripExpenseItemDOFromDB.getString("expenseitemicon"), j, i);
				}
			}
		}
	}

	/**
	 * Loads one item's icon from the cache and writes it to the given detail row under the given
	 * trip row, then redraws that cell.
	 */
	private void setCurrentExpenseItemIcon(int rowIndex, int parentIndex,Long tripExpenseId) {
		DynamicObject tripExpenseItemDOFromDB = BusinessDataServiceHelper.loadSingleFromCache(tripExpenseId,"er_tripexpenseitem",
				"expenseitemicon");
		logger.info("loadSingleFromCache：" + tripExpenseItemDOFromDB);
		this.getModel().setValue("pic",tripExpenseItemDOFromDB.getString("expenseitemicon"), rowIndex, parentIndex);
		this.getView().updateView("pic", rowIndex, parentIndex);
	}


	/**
	 * Fills a newly added detail row. The trip data (currency, travelers, area, cost fields) comes
	 * from trip row 0, while the day count comes from the current trip row.
	 */
	private void fillEntryEntityData(IDataModel model, DynamicObject selectExpenseitem, int index) {
		DynamicObject tripentry = model.getDataEntity(true).getDynamicObjectCollection("tripentry").get(0);
		model.setValue("expenseitem", selectExpenseitem.getPkValue(), index);
		model.setValue("pic", selectExpenseitem.getString("expenseitemicon"), index);
		int curTripIndex = model.getEntryCurrentRowIndex("tripentry");
		model.setValue("daycount", model.getValue("tripday", curTripIndex), index);
		model.setValue("pic", selectExpenseitem.getString("expenseitemicon"), index);
		// Hands the newly selected item and both row indexes to
		// TripReimburseServiceHelper.whenTripItemChanged.
		TripReimburseServiceHelper.whenTripItemChanged(model, selectExpenseitem, index,curTripIndex);
		boolean isCurrencyShowinTripentry = !DailyBillServiceHelper.isNewTripReim(this.getModel())
				&& SystemParamterUtil.getIsCurrencyShowinTripentry(ErCommonUtils.getPk(this.getModel().getValue("company")));
		// The currency rule matches afterCreateNewData. When trip currency is shown, the detail
		// row takes the trip's currency, rate and quote type, with an empty quote type becoming
		// "0". Otherwise it takes the header currency, a rate of 1 and a quote type of zero.
		if (isCurrencyShowinTripentry) {
			// 使用行程的币别，汇率
			DynamicObject tripCurrency = tripentry.getDynamicObject("tripcurrency");
			model.setValue("entrycurrency", ErCommonUtils.getPk(tripCurrency), index);
			BigDecimal tripexchangerate = tripentry.getBigDecimal("tripexchangerate");
			model.setValue("exchangerate", tripexchangerate, index);
			String tripquotetype = ObjectUtils.defaultIfNull(tripentry.getString("tripquotetype"), "0");
			model.setValue("detailquotetype", tripquotetype, index);
		} else {
			// 使用主表的币别，汇率
			model.setValue("entrycurrency", model.getValue("currency"), index);
			model.setValue("exchangerate", BigDecimal.ONE, index);
			model.setValue("detailquotetype", BigDecimal.ZERO, index);
		}
		// 设置出差人员
		model.setValue("trip2travelers", tripentry.getDynamicObjectCollection("travelers"), index);
		//带入差旅地点
		model.setValue("triparea", tripentry.getDynamicObject("tripentryarea"), index);
		//费用分录带入行程相关数据
		DynamicObject tripEntryCostcompany = tripentry.getDynamicObject("entrycostcompany");
		DynamicObject tripEntryCostdept = tripentry.getDynamicObject("entrycostdept");
		//发生日期带入
		Date tripEntryHappendate = tripentry.getDate("triphappendate");
		DynamicObject tripEntryExpenseitem = tripentry.getDynamicObject("tripexpenseitem");
		//预算-费用结算-根据分录页面费用明细带入相关信息
		//根据预算参数值改预算控制部门
		Long quotaCtrlDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId(tripEntryExpenseitem, tripEntryCostdept,this.getView().getParentView().getModel());

		model.setValue("travelcostcompany",tripEntryCostcompany,index);
		model.setValue("travelcostdept",tripEntryCostdept,index);
		//发生日期
		model.setValue("travelhappendate",tripEntryHappendate,index);
		model.setValue("travelexpenseitem",tripEntryExpenseitem,index);
		model.setValue("travelquotactldept",quotaCtrlDeptId,index);
	}

	/**
	 * 刷新币别与汇率
	 */
	private Boolean refreshEntryCurrency(IDataModel model) {
		boolean  iscurrency  = (boolean) model.getValue("iscurrency");
		if (!iscurrency) { //没有开启费用、行程币别显示开关，则使用本位币
			iscurrency = CommonServiceHelper.initCurrency();//系统参数：启用多币别
		}
		int entryRows = model.getEntryRowCount("entryentity");
		//主表 汇率
		for (int i = 0; i < entryRows; i++) { // 费用分录币别与汇率
			model.setValue("isMulticurrency", iscurrency, i);
		}
		return iscurrency;
	}

	/**
	 * 上传总计
	 *
	 * @param model
	 */
	protected BigDecimal refreshTotalAmount(IDataModel model, String entryField, String entryAmountField,
			String totalAmountField) {
		BigDecimal totalAmount = BigDecimal.ZERO;// 总计
		DynamicObjectCollection entrys = model.getEntryEntity(entryField);
		for (DynamicObject entry : entrys) {
			BigDecimal tripAmount = entry.getBigDecimal(entryAmountField); // 分录上差旅金额
			// 上传总计
			totalAmount = totalAmount.add(tripAmount);
		}

		model.setValue(totalAmountField, totalAmount);

		if (model.getProperty("approveamount") != null) {
			model.setValue("approveamount", totalAmount);// 核定金额
		}
		if (model.getProperty("encashamount") != null) {
			model.setValue("encashamount", totalAmount);// 领款金额
		}
		return totalAmount;
	}

	/**
	 * 更新费用明细的标签数量
	 */
	private void setExpenseEntryLableCount() {
		Label eicount = (Label) this.getView().getControl("eicount");
		int count = this.getModel().getEntryRowCount("entryentity");
		eicount.setText("(" + count + ")");
	}


	/**
	 * On a detail row tap, the required fields and trip area are checked first, then the detail
	 * edit page is tried. A separate detail page opens only for settlementtype "2" rows that have
	 * both an order number and an order form id. choooseEntryRow refuses such rows, so only one
	 * page opens per tap.
	 */
	@Override
	public void entryRowClick(RowClickEvent event) {
		IDataModel model = this.getModel();
		DynamicObject dataEntity = model.getDataEntity(true);
		if (!requiredProps(this.getModel(), requiredProps)) {
			return;
		}
		if(this.checkTripArea(model)) {
			return;
		}
		// 获取选中行
        int selectedRowIndex = event.getRow();
		this.choooseEntryRow(selectedRowIndex);
		boolean needdropin = false; //显示发票图标
		//设置可查看员工接送机行
		DynamicObject expenseEntryRow = this.getModel().getEntryRowEntity("entryentity", selectedRowIndex);
		if(expenseEntryRow != null){
			String ordernum = expenseEntryRow.getString("ordernum");//申请单号
			String orderformid = expenseEntryRow.getString("orderformid");//单据id
			// isNoneEmpty needs both values to be non-empty. choooseEntryRow blocks such rows when
			// either one is present.
			if (org.apache.commons.lang3.StringUtils.isNoneEmpty(orderformid,ordernum)){
				needdropin = true;
			}
			DynamicObject expenseitem = expenseEntryRow.getDynamicObject("expenseitem");
			// 计算isPassEntry
			isExpenseIsPassEntry(model, selectedRowIndex, expenseitem);
		}
		if(expenseEntryRow != null && "2".equals(expenseEntryRow.getString("settlementtype"))&&needdropin) { //结算方式是记申请单上
			DynamicObject dynamicObject = expenseEntryRow.getDynamicObject("expenseitem");
			// The item must carry an attribute before the detail page opens.
			if(dynamicObject == null || org.apache.commons.lang3.StringUtils.isEmpty(dynamicObject.getString("attribute"))) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择差旅项目。","TripReimburseConsumcordPlugin_4","fi-er-formplugin", new Object[0]));
				return;
			}
			Map<String, Object> paramMap = new HashMap<String, Object>();
			Map<String, Object> mapCustomParam = new HashMap<String, Object>();
			paramMap.put("formId","er_reimbursedetail_mb");
			paramMap.put("formName", ResManager.loadKDString("差旅报销费用明细月结分录详情","TripReimburseConsumcordPlugin_5","fi-er-formplugin", new Object[0]));
			paramMap.put("formType", "5");
			paramMap.put("needCallBack", true);
			IPageCache pageCache = this.getPageCache();
			mapCustomParam.put("ordernum",expenseEntryRow.get("ordernum"));
			// The row's entry currency must be set; its id is read without a null check.
			mapCustomParam.put("currencyId",expenseEntryRow.getDynamicObject("entrycurrency").getPkValue());
			mapCustomParam.put("orderformid",expenseEntryRow.get("orderformid"));
			mapCustomParam.put("vehicleConType",pageCache.get("vehicleConType"));
			mapCustomParam.put("index",selectedRowIndex);
			mapCustomParam.put("overdesc",expenseEntryRow.getString("overdesc"));
			boolean isOpendStd = dataEntity.getBoolean("isopentripstd");
			//住宿标准开关
			mapCustomParam.put("isControl",isOpendStd);  //TODO 根据住宿控制方式确认
			// The over-standard flag is passed only when the trip standard switch is on, and
			// counts as over only when isover is "1".
			if(isOpendStd) {
				boolean isOver = "1".equals(expenseEntryRow.getString("isover"));
				//判断是否超标
				mapCustomParam.put("checkCabinIsOver",isOver);  //TODO 根据住宿控制方式确认
			}
			paramMap.put("customParam", mapCustomParam);
			ShowPageUtils.showPage(paramMap, this);
		}
	}


	/**
	 * Opens the detail edit page for the tapped row of the current trip row. It starts from the
	 * row's stored ispassentry. A non-blank invoice number makes the row openable. It is blocked
	 * when settlementtype is "2" and an order number or form id exists, and when the item is
	 * empty.
	 */
	private void choooseEntryRow(int selectIndex) {
		Map<String, Object> mapCustomParam = new HashMap<String, Object>();
		DynamicObjectCollection tripentrys = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("tripentry");
		if (tripentrys == null || tripentrys.isEmpty())
			return;
		// 打开编辑页 ,拿取当前选中分录行
		DynamicObject tripentry = tripentrys.get(this.getModel().getEntryCurrentRowIndex("tripentry"));
		// 获取出差明细分录
		DynamicObjectCollection entrys = tripentry.getDynamicObjectCollection("entryentity");
		if (entrys == null || entrys.isEmpty())
			return;
		DynamicObject selectEntry = entrys.get(selectIndex);
		Boolean iscurrency = (Boolean) this.getView().getParentView().getModel().getValue("iscurrency");
		boolean ispassentry = selectEntry.getBoolean("ispassentry");
		String invoiceno_entry = selectEntry.getString("invoiceno_entry");
		if (org.apache.commons.lang3.StringUtils.isNotBlank(invoiceno_entry)) {
			ispassentry = true;
		}
		//已上报的渠道结算费用且有申请单号 不能点击进入明细
		String settlementtype = selectEntry.getString("settlementtype");
		boolean hasOrder = false;
		String ordernum = selectEntry.getString("ordernum");//申请单号
		String orderformid = selectEntry.getString("orderformid");//单据id
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(ordernum)||org.apache.commons.lang3.StringUtils.isNotEmpty(orderformid)) {
			hasOrder = true;
		}
		if ("2".equalsIgnoreCase(settlementtype) && hasOrder) {
			ispassentry = false;
		}
		if(selectEntry.getDynamicObject("expenseitem") == null){ //差旅项目为空也不能穿透，否则数据错乱
			ispassentry = false;
		}
		if (ispassentry == false)
			return;
		// 可以打开编辑页
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("formId", getExpenseEditForm());
		paramMap.put("formName", ResManager.loadKDString("费用明细", "TripReimburseConsumcordPlugin_3", "fi-er-formplugin",
				new Object[0]));
		paramMap.put("formType", "5");
		paramMap.put("needCallBack", true);
		// The parent trip index, the row index, edit status 1 and the row's currency data are
		// passed to the edit page, together with the workflow parameters from this page's own
		// custom parameters.
		Object parentIndex = this.getView().getFormShowParameter().getCustomParam("index");
		// 给下一个界面传递参数 当前index
		mapCustomParam.put("index", selectIndex);
		mapCustomParam.put("parentIndex", parentIndex);
		mapCustomParam.put("status", 1); // 说明进入的是编辑
		Object company = this.getModel().getValue("company"); // 费用需要设置公司
		if (company != null) {
			Long pkValue = (Long) ((DynamicObject) company).getPkValue();
			mapCustomParam.put("company", pkValue.toString());
		}
		mapCustomParam.put("iscurrency", iscurrency);
		mapCustomParam.put("entrycurrency", ErCommonUtils.getPk(selectEntry.getDynamicObject("entrycurrency")));
		mapCustomParam.put("exchangerate", selectEntry.getBigDecimal("exchangerate"));
		mapCustomParam.put("offset", selectEntry.getBoolean("offset"));
		mapCustomParam.put("wbsrcbilltype",selectEntry.getString("wbsrcbilltype"));
		mapCustomParam.put("invoiceno", selectEntry.getString("invoiceno_entry"));
		mapCustomParam.put("automapinvoice", this.getModel().getValue("automapinvoice"));
		FormShowParameter showParameter = getView().getFormShowParameter();
		Map<String, Object> mapCustomParams = showParameter.getCustomParams();
		ErMobWorkFlowOtherViewEditUtils.setWorkFlowParams(mapCustomParam, mapCustomParams);
		paramMap.put("customParam", mapCustomParam);
		ShowPageUtils.showPage(paramMap, this);
	}

	/**
	 * Form id of the detail edit page. closedCallBack matches the returned action id against this
	 * same value, so overriding it changes both.
	 */
	protected String getExpenseEditForm() {
		return "er_tripreimexpenseitem_m";
	}

	/**
	 * Returns false at the first property whose value is null, or whose value is an empty multi
	 * base data collection, after showing a "please fill" tip. The display name is read by
	 * reflection; if that fails the error is logged and String.format prints "null" in the tip.
	 */
	protected boolean requiredProps(IDataModel model, String[] props) {
		for (String propName : props) {
			IDataEntityProperty property = model.getProperty(propName);
			// The value is read without a row index, so entry fields are read from the model's
			// current row.
			Object propValue = model.getValue(propName);
			// 无值，或多选基础资料且无值
			if (null == propValue
					|| (property instanceof MulBasedataProp
							&& ((MulBasedataDynamicObjectCollection) propValue).size() == 0)) {
				String displayNameStr = null;
				try {
					Method m = property.getClass().getMethod("getDisplayName");
					LocaleString displayName = (LocaleString) m.invoke(property);
					displayNameStr = displayName.getLocaleValue();
				} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ite) {
					logger.error(ite);
				}
				// 请填写“%s”。
				this.getView().showTipNotification(String
						.format(ResManager.loadKDString("请填写“%s”。", "TripReimburseConsumcordPlugin_6",
								"fi-er-formplugin", new Object[0]), displayNameStr));
				return false;
			}
		}
		return true;
	}


	/**
	 * Marks a detail row openable (ispassentry true on trip row 0) and returns true when any of
	 * these holds: the trip standard is on and the attribute is in STDCTRL_ATTRIBUTE; the
	 * attribute is "2", "6" or "1"; the item is VAT-taxable; or the system multi-currency
	 * parameter is on. For example, attribute "6" always qualifies, while "4" qualifies only with
	 * the standard switch or one of the flags. It never sets the flag to false.
	 */
	private boolean isExpenseIsPassEntry(IDataModel model, int index, DynamicObject tripexpense) {
		if (tripexpense == null) {
			return false;
		}
		Boolean isCurrency = CommonServiceHelper.initCurrency();// 初始化币别
		String attribute = tripexpense.getString("attribute");
		boolean isvactax = tripexpense.getBoolean("isvactax");
		boolean isOpenStd = (boolean)this.getModel().getValue("isopentripstd");
		if ((isOpenStd && Arrays.asList(STDCTRL_ATTRIBUTE).contains(attribute)) || attribute.equals("2") || isvactax || isCurrency
				|| attribute.equals("6") || attribute.equals("1")) {
			model.setValue("ispassentry", true, index, 0);
			return true;
		}
		return false;
	}

	/**
	 * Before save runs, it cancels the click and shows a tip when any detail row of any trip row
	 * has no item. click then repeats the check only for trip row 0.
	 */
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();// 拿取按钮标识
		IDataModel model = this.getModel();
		if(org.apache.commons.lang3.StringUtils.equals(key, "btn_save")){
			DynamicObjectCollection tripentry = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
			boolean hasNullTripItem = tripentry.stream().flatMap(tripEntry -> tripEntry.getDynamicObjectCollection("entryentity").stream())
					.anyMatch(entryEntity -> entryEntity.getDynamicObject("expenseitem") == null);
			if(hasNullTripItem){
				this.getView().showTipNotification(ResManager.loadKDString("差旅项目不能为空，请填写差旅项目。", "TripReimburseConsumcordPlugin_10", "fi-er-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
		}
	}

	/**
	 * Turns off the data-change check before the close proceeds.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		//关闭编辑状态 避免平台出现大量弹框
		e.setCheckDataChange(false);
		super.beforeClosed(e);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// A Yes on the submit confirmation re-invokes submit with the after-confirm variable set
		// to "true". A Yes on the "ok" confirmation from save re-reads the status and runs clickOk
		// against the parent view.
		super.confirmCallBack(messageBoxClosedEvent);
		if (org.apache.commons.lang3.StringUtils.equals(KEY_SUBMIT, messageBoxClosedEvent.getCallBackId()) 
	        && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) { 
	       OperateOption operateOption = OperateOption.create(); 
	       operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
	       this.getView().invokeOperation(KEY_SUBMIT, operateOption); 
		}
		if(org.apache.commons.lang3.StringUtils.equals("ok",messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			FormShowParameter showParameter = getView().getFormShowParameter();
			Map<String, Object> mapCustomParam = showParameter.getCustomParams();
			int stauts = (int) mapCustomParam.get("status");
			clickOk(getModel(),mapCustomParam,stauts,this.getView().getParentView(),this.getView().getParentView().getModel());
		}
	}

	/**
	 * After a detail row is deleted, the count label is refreshed. When trip row 0 has no detail
	 * rows left, both the edit and done labels are hidden.
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		String name = e.getEntryProp().getName();
		if(org.apache.commons.lang3.StringUtils.equals(name,"entryentity")) {
			this.setExpenseEntryLableCount();
			int size = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity").size();
			if(size == 0) {
				this.getView().setVisible(Boolean.FALSE,new String[] { "labelap_done","labelap_edit"});
			}
			this.getView().updateView("entryentity");
		}
	}

	/**
	 * After a detail row is added, the edit label shows and the done label hides. editentry
	 * returns to 0 when the page is not in delete state "2" and trip row 0 now has exactly one
	 * detail row.
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		String name = e.getEntryProp().getName();
		if(org.apache.commons.lang3.StringUtils.equals(name,"entryentity")) {
			this.setExpenseEntryLableCount();
			this.getView().setVisible(Boolean.TRUE,new String[]{"labelap_edit"});
			this.getView().setVisible(Boolean.FALSE,new String[]{"labelap_done"});
			//删除行程后重新添加，避免默认显示完成按钮
			if(!org.apache.commons.lang3.StringUtils.equals((String) getModel().getValue("editentry"),"2") && getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity").size() == 1) {
				getModel().setValue("editentry", 0);
			}
		}
	}
}
