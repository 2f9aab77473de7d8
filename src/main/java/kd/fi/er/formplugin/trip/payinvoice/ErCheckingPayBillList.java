/*
 * Runs the list of business-payment checking records: it limits the filter-column results to a
 * fixed set of orgpattern values, and adds list actions that open related data. The view-order
 * button opens the order list for the selected record's company, operation type and period. The
 * createpayrecordbtn operation opens a settings form; its close callback passes the returned data
 * to CheckingBillServiceHelper.createCheckingPayBill and reports the outcome. The newcheckingpay
 * operation opens a confirmation form for a resolved settlement organisation. Clicking the
 * paybillnum link opens the cas_paybill record whose bill number matches.
 */
package kd.fi.er.formplugin.trip.payinvoice;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.servicehelper.CheckingBillServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.ShowCompanyListPlugin;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 商务付款生成资金付款申请单
 *
 */
public class ErCheckingPayBillList extends ShowCompanyListPlugin {

	/**
	 * Toolbar item key; itemClick compares it case-insensitively.
	 */
	private static final String VIEW_ORDER_BTN = "vieworderbtn";
	/**
	 * Operation key matched in the beforeDoOperation switch, which compares exactly and is
	 * case-sensitive.
	 */
	private static final String CREATE_PAY_RECORD_BTN = "createpayrecordbtn";
	/**
	 * Sent as "operation" in the settings form's custom parameters; closedCallBack builds records
	 * only when the returned data carries this same value, ignoring case.
	 */
	private static final String CHECKING_PAY_BILL = "checkingpaybill";
	
	@Override
	public void filterColumnSetFilter(SetFilterEvent args) {
		super.filterColumnSetFilter(args);
		// Appended after super so the base plugin's filters stay in place; only records whose
		// orgpattern is 1, 2 or 5 pass.
		args.getQFilters().add(new QFilter("orgpattern", "in", new Object[] { Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(5) }));
				
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// Runs super first; only the view-order button is handled here, and other items are left
		// to the base plugin.
		super.itemClick(evt);
		String key = evt.getItemKey();
		if (VIEW_ORDER_BTN.equalsIgnoreCase(key)) {
			showOrderBill();
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String key = evt.getItemKey();
		if ("pushdown".equalsIgnoreCase(key)) {
    		IListView listView = (IListView) this.getView();
    		ListSelectedRowCollection rowCollection = listView.getSelectedRows();
    		if (rowCollection.size() == 0) {
    			return;
    		}
    	}
	}

	/**
	 * 显示业务单据信息
	 */
	private void showOrderBill() {
		IListView view = (IListView) this.getView();
		ListSelectedRowCollection RowCollection = view.getSelectedRows();
		// Exactly one selected row is required: more than one row and no rows each show their own
		// tip and stop.
		if (RowCollection.size() > 1) {
			view.showTipNotification(ResManager.loadKDString("不支持批量查看。", "ErCheckingPayBillList_0", "fi-er-formplugin", new Object[0]));
			return;
		}
		if (RowCollection.size() <= 0) {
			view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ErCheckingPayBillList_1", "fi-er-formplugin", new Object[0]));
			return;
		}
		ListSelectedRow row = RowCollection.get(0);
		Object pkValue = row.getPrimaryKeyValue();

		// The list row carries only the primary key, so the full record is reloaded to read its
		// date, company, operation type and order form id.
		IErDao checkingPayBillDao = ErDaoFactory.getInstance("er_checkingpaybill");
		DynamicObject currentRowData = checkingPayBillDao.queryOne(pkValue);
		Date periodDate = currentRowData.getDate("happenddate");// 结账周期业务发生日期
		// The helper turns the record's happenddate into start and end dates, and the order list
		// is limited to that span.
		CheckingBillServiceHelper.CheckDateRange orderDateRange = CheckingBillServiceHelper.getCheckDateRange(periodDate);
		Date startDate = orderDateRange.getStartDate();
		Date endDate = orderDateRange.getEndDate();

		// The company must be set on the record, and its key must be a Long for this cast.
		Long companyId = (Long) currentRowData.getDynamicObject("company").getPkValue();
		String operationType = currentRowData.getString("operationtype");
		String orderFormId = currentRowData.getString("orderformid");

		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// Uses the generic bos_list form, with the bill form taken from the record's orderformid,
		// so the same button serves whichever order type the record points to.
		listShowParameter.setFormId("bos_list");
		listShowParameter.setBillFormId(orderFormId);

		ListFilterParameter listFilterParameter = new ListFilterParameter();
		// The placeholders bind in order to companyId, operationType, startDate and endDate; both
		// date bounds are inclusive, and rows with producttype '2' are left out.
		String filterStr = "company=? and operationtype=? and happenddate>=? and happenddate<=? and producttype!='2'";

		QFilter orderListFilter = QFilter.of(filterStr, new Object[] { companyId, operationType, startDate, endDate });
		listFilterParameter.setFilter(orderListFilter);
		listShowParameter.setListFilterParameter(listFilterParameter);

		view.showForm(listShowParameter);
	}

	private void createPayRecord() {
		Map<String, Object> customParam = new HashMap<>();
		customParam.put("operation", CHECKING_PAY_BILL);
		customParam.put("curApplier", CommonServiceHelper.getCurrentUserID());
		// The close result comes back through closedCallBack, which handles it only when the
		// action id is er_checkingsetting.
		FormModel formModel = new FormModel("er_checkingsetting",
				ResManager.loadKDString("生成商旅付款申请单设置", "ErCheckingPayBillList_2", "fi-er-formplugin", new Object[0]), "14", Boolean.TRUE.booleanValue(),
				customParam);
		ShowPageUtils.showPage(formModel, this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// Return data is null when the settings form closes without returning anything, and in
		// that case nothing is done.
		Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
		String actionId = e.getActionId();
		if (returnData != null && "er_checkingsetting".equalsIgnoreCase(actionId)) {
			String operation = (String) returnData.get("operation");
			if (CHECKING_PAY_BILL.equalsIgnoreCase(operation)) {
				// The result is compared with three helper constants; any other value produces no
				// message at all.
				int result = CheckingBillServiceHelper.createCheckingPayBill(returnData);
				if (result == CheckingBillServiceHelper.RESULT_NOT_CHECKED) {
					getView().showErrorNotification(ResManager.loadKDString("请先完成对账或者审核，再生成付款记录。", "ErCheckingPayBillList_3", "fi-er-formplugin", new Object[0]));
				} else if (result == CheckingBillServiceHelper.RESULT_SUCCESS) {
					// The list is refreshed before the success message so the newly created
					// records appear at once.
					BillList billList = (BillList) this.getControl("billlistap");
					billList.refresh();
					getView().showSuccessNotification(ResManager.loadKDString("月结付款数据已成功生成。", "ErCheckingPayBillList_4", "fi-er-formplugin", new Object[0]));
				} else if (result == CheckingBillServiceHelper.RESULT_FAILED) {
					getView().showErrorNotification(ResManager.loadKDString("月结付款数据生成失败，请联系管理员。", "ErCheckingPayBillList_5", "fi-er-formplugin", new Object[0]));
				}
			}
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs event) {
		IListView view = (IListView) this.getView();
		ListSelectedRow currenctRow = view.getCurrentSelectedRowInfo();
		Object pk = currenctRow.getPrimaryKeyValue();
		// A click on a row without a primary key is ignored.
		if (pk == null) {
			return;
		}
		String fieldName = event.getFieldName();
		// Cancelling the event stops the default link handling, so only the matching payment bill
		// opens.
		if ("paybillnum".equalsIgnoreCase(fieldName)) {// 应付单号回写
			event.setCancel(true);
			IErDao dao = null;
			dao = ErDaoFactory.getInstance("er_checkingpaybill");
			// Reads the record's stored payment bill number, then finds the cas_paybill whose
			// billno equals it and opens that bill by id.
			DynamicObject checkingPay = dao.queryOne("paybillnum", pk);
			Object payBillNum = checkingPay.get("paybillnum");
			
			String formId = ("cas_paybill");
			dao = ErDaoFactory.getInstance(formId);
			DynamicObject order = dao.queryOne("id", new QFilter("billno", "=", payBillNum));
			if (order != null) {
				openLinkedForm(order.getPkValue(), formId);
			} else {
				// Shown when no payment bill carries the stored number, for example when the
				// number is empty or the bill is gone.
				view.showErrorNotification(ResManager.loadKDString("付款单关联数据有问题，请检查。", "ErCheckingPayBillList_6", "fi-er-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * 直接打开所选单据
	 *
	 * @param pkValue
	 * @param FormId
	 */
	private void openLinkedForm(Object pkValue, String FormId) {
		IFormView view = this.getView();
		BaseShowParameter parameter = new BaseShowParameter();
		parameter.setPkId(pkValue);
		// Copies this list's parent form id so the opened bill belongs to the same parent as the
		// list.
		parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.setFormId(FormId);
		this.getView().showForm(parameter);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		if (source instanceof FormOperate) {
			FormOperate formOperate = (FormOperate) source;
			String operateKey = formOperate.getOperateKey();
			// Both cases only open a form; the operation itself is not cancelled here.
			switch (operateKey) {
			case CREATE_PAY_RECORD_BTN:
				createPayRecord();
				break;
			case "newcheckingpay":
				openConfirmCheckingpayForm();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * 打开对账主键基础表单
	 *
	 */
	private void openConfirmCheckingpayForm() {
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("formId", "er_confirmcheckingpay");
		paramMap.put("formType", "14");
		paramMap.put("needCallBack", Boolean.TRUE);
		Map<String, Object> customParam = new HashMap<>();
		ListView list = (ListView) this.getView();
		ControlFilters filters = list.getControlFilters();
		// The settlement organisation is chosen in this order: the first value of the list's
		// settlemain.id filter; then the first organisation the user may query er_checkingpaybill
		// in (app id, or "em" when the app id is blank); then the request's current organisation.
		// For example, a filter value "123" gives 123L.
		List<Object> settlemains= filters.getFilter("settlemain.id");
		Long settlemainId = null;
		if (settlemains != null && settlemains.size() > 0) {
			// Blank filter values are skipped; a non-numeric value makes Long.valueOf throw
			// NumberFormatException.
			if (StringUtils.isNotBlank(settlemains.get(0).toString())) {
				settlemainId = Long.valueOf(settlemains.get(0).toString());
			}
		}
		if (settlemainId == null) {
			String appNum = StringUtils.isBlank(this.getView().getFormShowParameter().getAppId()) ? "em"
					: this.getView().getFormShowParameter().getAppId();
			List<Long> orgs = ErPermissionServiceHelper.getOrgListWithQueryPerm(appNum, "er_checkingpaybill");
			if (orgs != null && orgs.size() > 0) {
				settlemainId = orgs.get(0);
			}
		}
		if (settlemainId == null) {
			settlemainId = RequestContext.get().getOrgId();
		}
		customParam.put("settlemain", settlemainId);
		paramMap.put("customParam", customParam);
		ShowPageUtils.showPage(paramMap, this);

	}




}
