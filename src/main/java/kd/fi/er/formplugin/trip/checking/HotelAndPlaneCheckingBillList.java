/*
 * List-page plugin for settlement bills that share one list layout across several entities, chosen
 * by the list's bill form id (er_hotelcheckingbill, er_planecheckingbill, er_traincheckingbill,
 * er_vehiclecheckingbill, er_mealcheckingbill). It narrows and sorts the list, turns three
 * hyperlink columns into jumps to request bills, orders and reimbursement bills, and runs
 * follow-up work on toolbar operations: payment generation before the push-pay operations, and the
 * balance dialog or invoice requests after the operation succeeds. Batch edits and invoice
 * identification act on the rows selected in the list and write changes back to the settlement
 * rows and to related order and summary tables. Results from the modal dialogs come back through
 * closedCallBack, keyed by action id.
 */
package kd.fi.er.formplugin.trip.checking;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.servicehelper.invoice.GenerateInvoiceAssistantNew;
import kd.fi.er.business.servicehelper.pay.GeneratePayAssistant;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.TripInvoiceUtils;
import kd.fi.er.common.CarTypeEnum;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.formplugin.daily.ShowCompanyListPlugin;
import kd.fi.er.formplugin.trip.util.BatchEditUtil;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.StringUtils;

public class HotelAndPlaneCheckingBillList extends ShowCompanyListPlugin {

	private static Log logger = LogFactory.getLog(HotelAndPlaneCheckingBillList.class);

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// The main-org condition is widened with an OR on "company" using the same comparison and
		// value, so a row is listed when either its main org or its company matches; e.g. main org
		// in (100) also admits rows whose company is 100.
		QFilter mainOrgQFilter = e.getMainOrgQFilter();
		if (mainOrgQFilter != null) {
			Object mainOrgValue = mainOrgQFilter.getValue();
			String cp = mainOrgQFilter.getCP();
			mainOrgQFilter.or(new QFilter("company", cp, mainOrgValue));
		}
		IFormView view = this.getView();
		FormShowParameter showParameter = view.getFormShowParameter();
		// Another page can open this list scoped to one checking bill by passing checkingbillnum;
		// without that parameter no custom filter is set and the user's filters alone apply.
		String checknum = (String) showParameter.getCustomParam("checkingbillnum");
		// 如果有传参,则需要构建过滤条件
		if (null != checknum && StringUtils.isNotBlank(checknum)) {
			List<QFilter> customQFilters = new ArrayList<>();
			customQFilters.add(new QFilter("checkingbillnum", QCP.equals, checknum));
			e.setCustomQFilters(customQFilters);
		}
		// 默认按发生日期、订单号倒序排序
		e.setOrderBy("happenddate desc,ordernum desc");
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
		Map<String, Object> cusMap = getView().getFormShowParameter().getCustomParams();
		// The flag is read as a Boolean custom parameter; when it is absent (null) the default
		// filter values are left untouched.
		Boolean isViewCheckingbill = (Boolean) cusMap.get("isViewCheckingbill");
		if (isViewCheckingbill != null && isViewCheckingbill) {
			for (FilterColumn commonFilterColumn : commonFilterColumns) {
				String fieldName = commonFilterColumn.getFieldName();
				// 查看结算单时清除settlemain.number的默认过滤值
				if ("settlemain.number".equalsIgnoreCase(fieldName)) {
					commonFilterColumn.setDefaultValue(null);
				}
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// kdem应用下隐藏部分按钮
		String appid = getView().getFormShowParameter().getAppId();
		if ("kdem".equals(appid)) {
			// Hides the pushpay, baritemap and createvar toolbar items only when the list is
			// opened from the app with id kdem; other apps keep them.
			getView().setVisible(false, new String[] {"pushpay","baritemap","createvar"});
		}
		// 携程结算方式为1或2时隐藏子批次号
		int paramValue = TripSyncConfigUtil.getIntValue("Ctrip_Billing_method", 1);
		if (paramValue == 1 || paramValue == 2) {
			// The column is hidden through the bill list control's view, not through the page's
			// own setVisible call used above.
			BillList list = (BillList) this.getControl("billlistap");
			list.getView().setVisible(Boolean.FALSE, new String[] {"subbatchno"});
		}

	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Only three link columns are handled: oabillnum, allorderbase_ordernum and
		// allorderbase_reimbursenum; clicks on any other field keep the default behaviour.
		HyperLinkClickEvent hyperLinkClickEvent = args.getHyperLinkClickEvent();
		String fieldName = hyperLinkClickEvent.getFieldName();
		// 跳转申请编号
		if ("oabillnum".equals(fieldName)) {
			// The default link action is cancelled first, so every path below, including the error
			// paths, replaces it with its own lookup.
			args.setCancel(true);
			ListView listView = (ListView) this.getView();
			ListSelectedRow currentRow = listView.getCurrentSelectedRowInfo();
			// The clicked row's primary key is unboxed directly to long, so the list entity is
			// expected to use Long ids.
			long pk = (long) currentRow.getPrimaryKeyValue();
			ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
			String selectFields = "oabillnum,oabillformid";
			// Only vehicle settlement bills have vehicletype; it is queried so the fallback below
			// can choose between the travel request and the daily vehicle request.
			if ("er_vehiclecheckingbill".equals(listShowParameter.getBillFormId())) {
				selectFields += ",vehicletype";
			}
			DynamicObject settle = QueryServiceHelper.queryOne(listShowParameter.getBillFormId(), selectFields,
					new QFilter[] { new QFilter("id", QCP.equals, pk) });
			if (settle == null) {
				this.getView().showTipNotification(ResManager.loadKDString("结算单信息不存在。",
						"HotelAndPlaneCheckingBillList_17", "fi-er-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			String reqBillNo = settle.getString("oabillnum");
			if (StringUtils.isBlank(reqBillNo)) {
				this.getView().showTipNotification(ResManager.loadKDString("申请编号为空。",
						"HotelAndPlaneCheckingBillList_18", "fi-er-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			//存在申请编号，直接根据申请编号查找数据
			String oabillformid = settle.getString("oabillformid");
			// When the settlement stores the form id of its request, that form is searched by
			// billno and opened; if no bill is found there, control falls through to the
			// per-entity fallback below instead of reporting an error.
			if (StringUtils.isNotBlank(oabillformid)) {
				DynamicObject bill = QueryServiceHelper.queryOne(oabillformid, "id", new QFilter[] {
						new QFilter("billno", QCP.equals, reqBillNo)
				});
				if (bill != null) {
					this.openLinkedForm(bill.getLong("id"), oabillformid);
					return;
				}
			}
			// Fallback mapping by list entity: vehicle bills go to er_tripreqbill when vehicletype
			// equals CarTypeEnum.TRAVEL's code and to er_dailyvehiclebill otherwise, meal bills go
			// to er_mealapplication_bill, and every other entity goes to er_tripreqbill.
			if ("er_vehiclecheckingbill".equals(listShowParameter.getBillFormId())){
				if (CarTypeEnum.TRAVEL.getCode().equals(settle.getString("vehicletype"))){
					DynamicObject reqbill = QueryServiceHelper.queryOne("er_tripreqbill", "id",
							new QFilter[] { new QFilter("billno", QCP.equals, reqBillNo) });
					if (reqbill == null) {
						this.getView().showTipNotification(ResManager.loadKDString("出差申请单不存在。", "HotelAndPlaneCheckingBillList_19",
								"fi-er-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}
					this.openLinkedForm(reqbill.getLong("id"), "er_tripreqbill");
				}else{
					DynamicObject reqbill = QueryServiceHelper.queryOne("er_dailyvehiclebill", "id",
							new QFilter[] { new QFilter("billno", QCP.equals, reqBillNo) });
					if (reqbill == null) {
						this.getView().showTipNotification(ResManager.loadKDString("用车申请单不存在。", "HotelAndPlaneCheckingBillList_20",
								"fi-er-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}
					this.openLinkedForm(reqbill.getLong("id"), "er_dailyvehiclebill");
				}
			}else if("er_mealcheckingbill".equals(listShowParameter.getBillFormId())){
				DynamicObject reqbill = QueryServiceHelper.queryOne("er_mealapplication_bill", "id",
						new QFilter[] { new QFilter("billno", QCP.equals, reqBillNo) });
				if (reqbill == null) {
					this.getView().showTipNotification(ResManager.loadKDString("用餐申请单不存在。", "HotelAndPlaneCheckingBillList_21",
							"fi-er-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				this.openLinkedForm(reqbill.getLong("id"), "er_mealapplication_bill");
			}else {
				DynamicObject reqbill = QueryServiceHelper.queryOne("er_tripreqbill", "id",
						new QFilter[] { new QFilter("billno", QCP.equals, reqBillNo) });
				if (reqbill == null) {
					this.getView().showTipNotification(ResManager.loadKDString("出差申请单不存在。", "HotelAndPlaneCheckingBillList_19",
							"fi-er-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				this.openLinkedForm(reqbill.getLong("id"), "er_tripreqbill");
			}
			// 订单编号查看订单
		} else if ("allorderbase_ordernum".equals(fieldName)) {
			args.setCancel(true);
			ListView listView = (ListView) this.getView();
			ListSelectedRow currentRow = listView.getCurrentSelectedRowInfo();
			long pk = (long) currentRow.getPrimaryKeyValue();
			ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
			// Reads the order number through the allorderbase reference; the target order entity
			// is then chosen from the list's own entity.
			DynamicObject settle = QueryServiceHelper.queryOne(listShowParameter.getBillFormId(),
					"allorderbase.ordernum", new QFilter[] { new QFilter("id", QCP.equals, pk) });
			// 飞机，支持 酒店，火车票，专车，用餐订单查询
			String formId = "er_planebill";
			// Example: er_traincheckingbill maps to er_trainbill; any form id not listed,
			// er_planecheckingbill included, keeps the default er_planebill.
			if ((listShowParameter.getBillFormId()).equals("er_hotelcheckingbill")) {
				formId = "er_hotelbill";
			} else if ((listShowParameter.getBillFormId()).equals("er_vehiclecheckingbill")) {
				formId = "er_vehiclebill";
			} else if ((listShowParameter.getBillFormId()).equals("er_traincheckingbill")) {
				formId = "er_trainbill";
			} else if ((listShowParameter.getBillFormId()).equals("er_mealcheckingbill")) {
				formId = "er_mealbill";
			}
			// The order is matched by ordernum, not by id; when no order carries that number an
			// error notification is shown instead of opening anything.
			DynamicObject order = QueryServiceHelper.queryOne(formId, "id",
					new QFilter[] { new QFilter("ordernum", QCP.equals, settle.getString("allorderbase.ordernum")) });
			if (order != null) {
				this.openLinkedForm(order.getLong("id"), formId);
			} else {
				listView.showErrorNotification(ResManager.loadKDString("订单关联数据存在问题，请检查。",
						"HotelAndPlaneCheckingBillList_0", "fi-er-formplugin", new Object[0]));
			}
			// 跳转到报销单
		} else if ("allorderbase_reimbursenum".equals(fieldName)) {
			args.setCancel(true);
			ListView listView = (ListView) this.getView();
			ListSelectedRow currentRow = listView.getCurrentSelectedRowInfo();
			long pk = (long) currentRow.getPrimaryKeyValue();
			ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
			DynamicObject settle = QueryServiceHelper.queryOne(listShowParameter.getBillFormId(),
					"allorderbase.reimbursenum,allorderbase.reimbillformid", new QFilter[] { new QFilter("id", QCP.equals, pk) });
			// If the linked order records which reimbursement form it belongs to, that form is
			// searched by billno; otherwise er_tripreimbursebill is searched and the form to open
			// is chosen by billkind: 1 opens er_tripreimbill_grid, any other value opens
			// er_tripreimbursebill. A missing bill opens nothing and shows no message.
			String reimbillformid = settle.getString("allorderbase.reimbillformid");
			if(StringUtils.isNotBlank(reimbillformid)){
				DynamicObject reimbursebill = QueryServiceHelper.queryOne(reimbillformid, "id",
						new QFilter[] { new QFilter("billno", QCP.equals, settle.getString("allorderbase.reimbursenum")) });
				if (null != reimbursebill) {
					this.openLinkedForm(reimbursebill.getLong("id"),reimbillformid);
				}
			}else{
				DynamicObject reimbursebill = QueryServiceHelper.queryOne("er_tripreimbursebill", "id,billkind",
						new QFilter[] { new QFilter("billno", QCP.equals, settle.getString("allorderbase.reimbursenum")) });
				if (null != reimbursebill) {
					this.openLinkedForm(reimbursebill.getLong("id"),
							1 == reimbursebill.getInt("billkind") ? "er_tripreimbill_grid" : "er_tripreimbursebill");
				}
			}
		}
	}

	/**
	 * 查看关联单据
	 */
	private void openLinkedForm(Object pkValue, String formId) {
		// Opens the record read-only (VIEW status) in a new main tab and passes on this list's
		// parent form id, so every hyperlink jump above behaves the same way.
		IFormView view = this.getView();
		BaseShowParameter parameter = new BaseShowParameter();
		parameter.setPkId(pkValue);
		parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.setFormId(formId);
		parameter.setStatus(OperationStatus.VIEW);
		this.getView().showForm(parameter);
	}

	/**
	 * 处理结算单
	 * 
	 * @param flag 是否根据校验结果设置show参数
	 * @param title 弹出标题
	 * @param type 处理结算单的类型 3：废弃 4：对账置平
	 */
	private void handleBalance(boolean flag, String title, String type) {
		ListView listView = (ListView) this.getView();
		ListSelectedRowCollection selectedRowCollection = listView.getSelectedRows();
		// Nothing selected ends here with an error; no validation query runs.
		if (selectedRowCollection.isEmpty()) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择需要处理的数据。", "HotelAndPlaneCheckingBillList_3", "fi-er-formplugin", new Object[0]));
			return;
		}
		// Type "4" (manual set-equal) is limited to one row; type "3" (discard) accepts any number
		// of rows.
		if (StringUtils.equals("4", type) && selectedRowCollection.size() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("手工置平功能不支持批量操作，请仅选择一条数据进行置平。", "HotelAndPlaneCheckingBillList_4", "fi-er-formplugin", new Object[0]));
			return;
		}
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		Set<Long> orderIds = new HashSet<>();
		String formId = listShowParameter.getBillFormId();
		// Keys go through their string form into Long, so any numeric primary key type is
		// accepted.
		selectedRowCollection.forEach(order -> orderIds.add(Long.valueOf(order.getPrimaryKeyValue()+"")));
		// validate answers with three strings: [0] "true" or "false" for pass, [1] whether all
		// rows lack a linked order (set only on pass), [2] the message when it fails.
		String[] result = validate(orderIds,formId);
		if (Boolean.parseBoolean(result[0])) {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCaption(title);
			formShowParameter.setFormId("er_settlementdialog");
			// The dialog's close is routed back to closedCallBack under action id "settlement",
			// which shows any returned text and refreshes the list.
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "settlement"));
			formShowParameter.setParentPageId(this.getView().getPageId());

			Map<String, Object> rows = new HashMap<>();
			// show stays true only when the caller asked for it and validate found that all rows
			// have no linked order; e.g. set-equal on a row that has an order gives show=false,
			// and discard always passes false.
			flag = flag ? Boolean.parseBoolean(result[1]) : flag;
			rows.put("orders", orderIds);
			rows.put("show", flag);
			rows.put("formId", listShowParameter.getBillFormId());
			rows.put("type", type);
			formShowParameter.setCustomParams(rows);
			this.getView().showForm(formShowParameter);
		} else {
			this.getView().showTipNotification(result[2]);
		}
	}

	/**
	 * 校验
	 */
	private String[] validate(Set<Long> orderIds,String formId) {
		// Slot 1 is left null whenever validation fails, so callers read it only after checking
		// slot 0.
		String[] result = new String[3];

		IErDao dao = ErDaoFactory.getInstance(formId);
		DynamicObject[] settleOrders = dao.query("id, ordernum,allorderbase, isbalance",
				new QFilter("id", QCP.in, orderIds));
		// 判断订单是否存在 和 金额是否对平
		Set<String> valida = new HashSet<>(2);
		// 已选结算单的订单号
		Set<String> ordernums = new HashSet<>(8);
		boolean typeValidate = true;
		for (DynamicObject settleOrder : settleOrders) {
			DynamicObject orderDyn = settleOrder.getDynamicObject("allorderbase");
			String orderNum = null;
			if(orderDyn != null){
				orderNum = orderDyn.getString("ordernum");
			}
			String isBalance = settleOrder.getString("isbalance");
			if (kd.bos.util.StringUtils.isEmpty(orderNum)) {
				// 没有对应订单
				valida.add(Boolean.TRUE.toString());
			} else {
				// 有对应订单，金额不平
				valida.add(Boolean.FALSE.toString());
			}
			String ordernum = settleOrder.getString("ordernum");
			ordernums.add(ordernum);
			// 仅允许未对平(isbalance=2)的结算单
			if(!"2".equals(isBalance)) {
				typeValidate = false;
				// The loop stops at the first row whose isbalance is not "2"; the rows after it
				// are not read, and the result is a failure whatever they contain.
				break;
			}
		}
		// The balance-state check is reported before the mixed-type check, so a selection failing
		// both shows only the first message.
		if(!typeValidate) {
			// 只允许选择 未对平的结算单 进行调整
			result[0] = Boolean.FALSE.toString();
			result[2] = ResManager.loadKDString("只允许选择未对平的结算单进行调整。", "HotelAndPlaneCheckingBillList_5", "fi-er-formplugin", new Object[0]);
		}else if (valida.size() != 1) {
			result[0] = Boolean.FALSE.toString();
			result[2] = ResManager.loadKDString("置平只允许选择类型为没有对应订单或者金额不平。", "HotelAndPlaneCheckingBillList_6", "fi-er-formplugin", new Object[0]);
		} else {
			result[0] = Boolean.TRUE.toString();
			result[1] = valida.toArray(new String[1])[0];
		}
		// 已存在相同订单号且已对账的订单时不允许置平
		if (result[0].equals(Boolean.TRUE.toString())) {
			IErDao alldao = ErDaoFactory.getInstance("er_allorderbill");
			DataSet order = alldao.queryDataSet("kd.fi.er.formplugin.trip.checking.HotelAndPlaneCheckingBillList.validate","ordernum,orderformid,isreconciliation", new QFilter[]{
					new QFilter("ordernum",QCP.in,ordernums)
			});
			if(null != order){
				Iterator<Row> iterator = order.iterator();
				while(iterator.hasNext()){
					Row row = iterator.next();
					if(row.getBoolean("isreconciliation")){
						result[0] = Boolean.FALSE.toString();
						result[2] = ResManager.loadKDString("存在相同订单号的订单数据，并且已对账。请核查系统是否存在异常的订单或者结算单数据。", "EM-E-442124", "fi-er-formplugin", new Object[0]);
					}
				}
			}

		}
		return result;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String action = closedCallBackEvent.getActionId();
		// 调整结算单的回调函数
		if ("settlement".equals(action)) {
			BillList list = (BillList) this.getView().getControl("billlistap");
			// The dialog's return data is shown via toString as a plain message.
			if (closedCallBackEvent.getReturnData() != null) {
				this.getView().showMessage(closedCallBackEvent.getReturnData().toString());
			}
			// The list is refreshed even when the dialog returns nothing, so changes made inside
			// the dialog become visible either way.
			list.refresh();
		} else if ("er_batch_modify".equals(action)) {// 批量数据修改的回调函数
			// A null map means the batch-edit dialog closed without a value, and nothing is
			// changed; a non-null map is read by modifyData for the keys key, value, entityId and
			// relatedEntityId.
			Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
			if (returnData != null) {
				IListView listView = (IListView) getView();
				ListSelectedRowCollection selectedRows = listView.getSelectedRows();
				// Uses the selection as it stands when the dialog closes, not a copy taken when
				// batchedit was clicked.
				modifyData(selectedRows, returnData);
				this.getView().showSuccessNotification(ResManager.loadKDString("修改成功。", "HotelAndPlaneCheckingBillList_10", "fi-er-formplugin", new Object[0]));
				this.getView().invokeOperation("refresh");
			}
		}
	}

	private void createInvoiceOrderBill() {
		String finishedInvoiceApply  = "1";
		String doingInvoiceApply = "2";
		IListView listView = (IListView) this.getView();
		ListSelectedRowCollection selectRows = listView.getSelectedRows();
		Object[] settleId = selectRows.getPrimaryKeyValues();
		if(settleId == null || settleId.length == 0) {
			// 结算单界面未选中数据直接返回
			return;
		}
		// Splits the selection: ids with no row in er_invoicesettle_rel can be invoiced, the rest
		// already have an invoice request and only produce messages.
		Set<Long> settleBillIdsWithoutInvoiceApply = filterSettleBill(settleId);
		// Each key is cast from Object to long, which requires the list's primary keys to be Long
		// values.
		Set<Long> settleBillIdsWithInvoiceApply = Arrays.stream(settleId).map(id -> (long)id)
			.filter(id -> !settleBillIdsWithoutInvoiceApply.contains(id))
			.collect(Collectors.toSet());
		List<String> hasInvoceApplyMessages = Lists.newLinkedList();
		if(!settleBillIdsWithInvoiceApply.isEmpty()) {
			String entityName = listView.getListModel().getDataEntityType().getName();
			DynamicObjectCollection settleBillDOs = QueryServiceHelper.query(entityName, "id, hasinvoice, ordernum,server",
				new QFilter("id", QCP.in, settleBillIdsWithInvoiceApply)
					.toArray());
			// Groups the already-requested settlements by hasinvoice: "2" reports invoicing in
			// progress, "1" reports invoicing finished, and any other value adds no message.
			Map<String, List<DynamicObject>> settleBillDOSByHasInvoice = settleBillDOs.stream()
				.collect(Collectors.groupingBy(settleDO -> settleDO.getString("hasinvoice")));
			if(settleBillDOSByHasInvoice.get("2") != null) {
				String orderNums = settleBillDOSByHasInvoice.get("2").stream()
					.map(settleDO -> settleDO.getString("ordernum")).collect(Collectors.joining(","));
				hasInvoceApplyMessages.add(String.format(ResManager.loadKDString("结算单号%s：正在开票，请勿重复申请。","HotelAndPlaneCheckingBillList_13","fi-er-formplugin",new Object[0]),orderNums));
			}
			if(settleBillDOSByHasInvoice.get("1") != null) {
				String orderNums = settleBillDOSByHasInvoice.get("1").stream()
					.map(settleDO -> settleDO.getString("ordernum")).collect(Collectors.joining(","));
				hasInvoceApplyMessages.add(String.format(ResManager.loadKDString("结算单号“%s”已完成开票。","HotelAndPlaneCheckingBillList_14","fi-er-formplugin",new Object[0]),orderNums));
			}
		}
		// When every selected settlement already has a request, the collected messages are shown
		// in a failure dialog and no invoice is generated.
		if(settleBillIdsWithoutInvoiceApply.isEmpty()) {
			if(!hasInvoceApplyMessages.isEmpty()) {
				listView.showMessage(ResManager.loadKDString("开票失败","HotelAndPlaneCheckingBillList_7","fi-er-formplugin",new Object[0]),
					StringUtils.join(hasInvoceApplyMessages, " "), MessageTypes.Default);
			}
			return;
		}
		// The returned list may hold more than the selection: for some servers it becomes every
		// settlement of the same server and batch.
		List<DynamicObject> settleDynamicList = getTheSameBatchnoSettles(listView,settleBillIdsWithoutInvoiceApply);
		if(settleDynamicList == null || settleDynamicList.isEmpty()){
			return;
		}
		DynamicObject[] settleDynamics = new DynamicObject[settleDynamicList.size()];
		GenerateInvoiceAssistantNew generaeInvoice = GenerateInvoiceAssistantNew
			.getInstance(settleDynamicList.toArray(settleDynamics));
		generaeInvoice.doExecute();
		OperationResult operationResult = generaeInvoice.getOperationResult();
		// The earlier messages become a prefix that always ends in a space; e.g. with no messages
		// the prefix is just " ".
		String hasInvoceApplyMessage = (hasInvoceApplyMessages.isEmpty() ?
			"" : StringUtils.join(hasInvoceApplyMessages, " ")) + " ";
		// Three outcomes: generation failure shows a failure dialog with prefix plus message;
		// success with a message shows it and opens the invoice list; success with an empty
		// message shows the "bill discarded" tip built from the prefix.
		if (!operationResult.isSuccess()) {
			listView.showMessage(ResManager.loadKDString("开票失败","HotelAndPlaneCheckingBillList_7","fi-er-formplugin",new Object[0]),
				hasInvoceApplyMessage + operationResult.getMessage(), MessageTypes.Default);
		} else if (!StringUtils.isEmpty(operationResult.getMessage())) {
			listView.showMessage(hasInvoceApplyMessage + operationResult.getMessage());
			jumpInvoiceList(generaeInvoice.getJumpInvoiceFilter());
		} else {
			this.getView().showTipNotification(
				String.format(ResManager.loadKDString("%s单据已废弃，无法提交开票申请。","HotelAndPlaneCheckingBillList_8","fi-er-formplugin",new Object[0]),hasInvoceApplyMessage));
		}
	}

	private Set<Long> filterSettleBill(Object[] settleBillIds) {
		// Reads the invoice-settlement relation rows for the given ids and returns the ids that
		// have none; e.g. ids {1,2,3} with a relation only for 2 return {1,3}.
		DynamicObjectCollection relationsDOs = QueryServiceHelper.query("er_invoicesettle_rel", "id,settleid",
			new QFilter("settleid", QCP.in, settleBillIds)
				.toArray());
		// With no relation rows at all, every given id is returned unchanged.
		if(relationsDOs == null || relationsDOs.size() == 0 || settleBillIds.length == 0) {
			return Arrays.stream(settleBillIds).map(id -> (long) id).collect(Collectors.toSet());
		}
		Set<Long> hasInvoiceApplySettleBillIds = relationsDOs.stream()
			.map(rel -> rel.getLong("settleid")).collect(Collectors.toSet());
		return Arrays.stream(settleBillIds).map(id -> (long) id)
			.filter(settleBillId -> !hasInvoiceApplySettleBillIds.contains(settleBillId))
			.collect(Collectors.toSet());
	}

	protected void jumpInvoiceList(GenerateInvoiceAssistantNew.JumpInvoiceFilter jumpInvoiceFilter) {
		// Opens the er_invoiceorderbill list in a new main tab; the operation type, the date
		// formatted as yyyy-MM-dd HH:mm:ss and the company ids from the generator are passed as
		// custom parameters, plus invoice=true.
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		listShowParameter.setFormId("bos_list");
		listShowParameter.setBillFormId("er_invoiceorderbill");
		listShowParameter.setCustomParam("operationtype", jumpInvoiceFilter.getOpreateType());
		listShowParameter.setCustomParam("invoicedate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(jumpInvoiceFilter.getDate()));
		listShowParameter.setCustomParam("expcommitcomnum.name", jumpInvoiceFilter.getCompanyIds());
		listShowParameter.setCustomParam("invoice", true);
		this.getView().showForm(listShowParameter);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate)args.getSource();
		String operateKey = formOperate.getOperateKey();
		// Only the three push-pay operations are handled; every other operation key is passed
		// through unchanged.
		switch (operateKey) {
			case "push_payhotel":
			case "push_paycar":
			case "push_payairplane":
				IListView listView = (IListView) getView();
				ListSelectedRowCollection selectedIds = formOperate.getListSelectedData();
				// An empty selection cancels the operation before any record is loaded.
				if (null == selectedIds || selectedIds.isEmpty()) {
					args.setCancel(true);
					listView.showErrorNotification(ResManager.loadKDString("请选择需要处理的数据。",
							"HotelAndPlaneCheckingBillList_3", "fi-er-formplugin", new Object[0]));
					return;
				}
				Set<Long> settleIds = new HashSet<>();
				// Keys are cast straight to Long here, unlike handleBalance which parses their
				// string form.
				selectedIds.forEach(settleOrder -> settleIds.add((Long) settleOrder.getPrimaryKeyValue()));
				IErDao erDao = ErDaoFactory.getInstance(formOperate.getEntityId());
				QFilter filter = new QFilter("id", QCP.in, settleIds);
				// Full records are loaded through the DAO for the operation's entity so the
				// payment generator gets complete settlement data.
				DynamicObject[] selectedDatas = erDao.query(filter);
				// Payment generation runs here, before the operation itself; a failed result
				// cancels the operation and shows the generator's message, a successful one lets
				// it proceed.
				GeneratePayAssistant generatePayAssistant = GeneratePayAssistant.getInstance(selectedDatas);
				generatePayAssistant.doExecute();
				OperationResult operationResult = generatePayAssistant.getOperationResult();
				if (!operationResult.isSuccess()) {
					args.setCancel(true);
					listView.showMessage(ResManager.loadKDString("付款失败", "HotelAndPlaneCheckingBillList_9",
							"fi-er-formplugin", new Object[0]),
							operationResult.getMessage(), MessageTypes.Default);
				} else {
					args.setCancel(false);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		super.afterDoOperation(event);
		String operateKey = event.getOperateKey();
		// The follow-up work below starts only when the platform operation itself returned a
		// successful result.
		if (event.getOperationResult() != null && event.getOperationResult().isSuccess()) {
			switch (operateKey) {
				case "manualsetequal":
					// 4-对账置平
					handleBalance(true,
						ResManager.loadKDString("对账置平","HotelAndPlaneCheckingBillList_1","fi-er-formplugin",new Object[0]),
						"4");
					break;
				case "distory":
					// 3 废弃
					handleBalance(false, ResManager.loadKDString("废弃","HotelAndPlaneCheckingBillList_2","fi-er-formplugin",new Object[0]), "3");
					break;
				case "invoicapply":
					createInvoiceOrderBill();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Loads the full settlements, then insists that they share one server and one batch number,
	 * showing an error and returning null otherwise. For the two servers named by
	 * Supplier.CHAILVYIHAO and Supplier.DIDI, the batch's monthly checking bill must be confirmed
	 * and the result becomes every cached settlement of that server and batch; for other servers
	 * the loaded records are returned as they are.
	 */
	private List<DynamicObject> getTheSameBatchnoSettles(IListView listView, Set<Long> settleBillIds) {
		// 所有选中的数据
		DynamicObject[] allSelectdynamicObject = BusinessDataServiceHelper.load(settleBillIds.toArray(new Long[settleBillIds.size()]),listView.getListModel().getDataEntityType());
		// 按供应商分组
		Map<String, List<DynamicObject>> allSelectGroupByServer = Stream.of(allSelectdynamicObject).collect(Collectors.groupingBy(v ->  v.getString("server")));
		// Empty when nothing was loaded for the ids, in which case the caller stops without
		// invoicing.
		if(allSelectGroupByServer == null || allSelectGroupByServer.isEmpty()){
			return null;
		}
		// 选中的数据不在同一个服务商 则 直接返回
		if(allSelectGroupByServer.size() >1){
			listView.showErrorNotification(ResManager.loadKDString("请选择相同服务商的结算单数据。",
				"HotelAndPlaneCheckingBillList_11", "fi-er-formplugin", new Object[0]));
			return null;
		}
		List<DynamicObject> theSameBatchonDynamicObjects = new ArrayList<>();
		for(Map.Entry<String,List<DynamicObject>> serverSelect : allSelectGroupByServer.entrySet()){
			List<DynamicObject> selectData = serverSelect.getValue();
			// 按批次分组
			Map<String,List<DynamicObject>> selectDataGroupByBatchno = selectData.stream().collect(Collectors.groupingBy(v ->  v.getString("batchno")));
			// 选中的数据不在同一个批次 则 直接返回
			if(selectDataGroupByBatchno.size() >1){
				listView.showErrorNotification(ResManager.loadKDString("请选择相同批次的结算单数据。",
					"HotelAndPlaneCheckingBillList_15", "fi-er-formplugin", new Object[0]));
				return null;
			}
			for (Map.Entry<String,List<DynamicObject>> allSelectdynamicObjectEntry : selectDataGroupByBatchno.entrySet()){
				String batchno = allSelectdynamicObjectEntry.getKey();
				List<DynamicObject> allSelectdynamicObjectList = allSelectdynamicObjectEntry.getValue();
				if(allSelectdynamicObjectList == null || allSelectdynamicObjectList.isEmpty()){
					continue;
				}
				DynamicObject listSelectFirstDynamicObject = allSelectdynamicObjectList.get(0);
				String server = listSelectFirstDynamicObject.getString("server");
				// Server names are compared ignoring case against the Supplier constant names.
				if (!StringUtils.equalsIgnoreCase(Supplier.CHAILVYIHAO.name(),server) && !StringUtils.equalsIgnoreCase(Supplier.DIDI.name(),server)) {
					// For other servers the result is all loaded records; no batch expansion and
					// no monthly-bill check take place.
					theSameBatchonDynamicObjects = Arrays.asList(allSelectdynamicObject);
					continue;
				}
				// The tip starts as "confirm the monthly bill first"; isConfirmCheckingBill
				// replaces it only when no monthly bill exists.
				StringBuilder confirmTips = new StringBuilder();
				confirmTips.append(String.format(ResManager.loadKDString("结算批次号为:%s的结算单，需要先确认对应月结账单。",
					"HotelAndPlaneCheckingBillList_12", "fi-er-formplugin", new Object[0]),batchno));
				if(!isConfirmCheckingBill(batchno,confirmTips)){
					listView.showErrorNotification(confirmTips.toString());
					return null;
				}
				QFilter filter = new QFilter("server",QCP.equals,server).and(new QFilter("batchno",QCP.equals,batchno));
				// loadFromCache returns a map keyed by id; its values become the full batch,
				// replacing the user's partial selection.
				theSameBatchonDynamicObjects = BusinessDataServiceHelper.loadFromCache(listView.getBillFormId(), new QFilter[]{filter})
					.entrySet().stream()
					.map(t -> t.getValue())
					.collect(Collectors.toList());
			}
		}
		return theSameBatchonDynamicObjects;
	}

	/**
	 * Returns true only when the er_checkingbill whose billnum equals the batch number has
	 * billstatusname "3". A blank batch number or any other status returns false and leaves the
	 * tip as given; a missing bill returns false and rewrites the tip to say there is no monthly
	 * bill.
	 */
	private boolean isConfirmCheckingBill(String batchno, StringBuilder confirmTips) {
		if(StringUtils.isEmpty(batchno)){
			return false;
		}
		boolean isConfirm = false;
		DynamicObject checkingBill =  QueryServiceHelper.queryOne("er_checkingbill","id,billnum,billstatusname",new QFilter[]{new QFilter("billnum",QCP.equals,batchno)});
		if(checkingBill == null){
			confirmTips.delete(0,confirmTips.length());
			confirmTips.append(String.format(ResManager.loadKDString("结算批次号为:%s的结算单，无对应月结账单无法开票。",
				"HotelAndPlaneCheckingBillList_16", "fi-er-formplugin", new Object[0]),batchno));
			return false;
		}
		// String.valueOf turns a null status into "null", so the comparison below simply fails
		// instead of throwing.
		String billStatus = String.valueOf(checkingBill.getString("billstatusname"));
		if(StringUtils.equals("3",billStatus)){
			isConfirm = true;
		}
		return isConfirm;
	}


	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		IListView listView = (IListView) this.getView();
		ListSelectedRowCollection selectedRows = listView.getSelectedRows();
		int selectedSize = selectedRows.size();
		switch(itemKey) {
			case "batchedit":
				// batchedit with nothing selected does nothing and shows no message.
				if (selectedSize == 0) {
					return;
				}
				openBatchEditPage();
				break;
			case "invoiceidentity":
				long userId = RequestContext.get().getCurrUserId();
				long orgId = RequestContext.get().getOrgId();
				ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
				// 发票识别需校验结算单的审核权限
				String entityId = param.getBillFormId();
				// A result of 0 is treated as missing permission and stops the action; any other
				// value lets it continue.
				int i = PermissionServiceHelper.checkPermission(userId, orgId, "10MYBGBYHXDU", entityId, "47162f66000000ac");
				if (i == 0) {
					this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“%1$s”的“发票识别”权限(即结算单的“审核”权限)，请联系管理员。", "HotelAndPlaneCheckingBillList_28",
							"fi-er-formplugin", new Object[0]), param.getFormName()));
					return;
				}
				// 飞机/火车结算单才允许发票识别
				if(!StringUtils.equalsAny(entityId, "er_planecheckingbill","er_traincheckingbill")){
					return;
				}
				// Rows without a primary key are skipped; the set also removes duplicate keys.
				Set<Object> ids = selectedRows.stream().filter(obj -> obj.getPrimaryKeyValue() != null)
						.map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
				DynamicObject[] datas = BusinessDataServiceHelper.load(entityId, "id,ordernum,settlemain," +
								"kddownloadlink,downloadlink,serialno,invoiceidentityflag,identityerrormsg,allorderbase.ordernum,allorderbase.orderformid,formid,server",
						new QFilter[] { new QFilter("id", QCP.in, ids) });
				//只有差旅壹号的订单才进行发票识别
				boolean present = Arrays.stream(datas).anyMatch(dynamicObject -> StringUtils.isEmpty(dynamicObject.getString("server"))||
						StringUtils.isNotEmpty(dynamicObject.getString("server")) && !"CHAILVYIHAO".equals(dynamicObject.getString("server")));
				if (present) {
					String tips ;
					if (StringUtils.equals(entityId,"er_planecheckingbill")){
						tips = ResManager.loadKDString("仅支持将服务商为“差旅壹号”的机票结算单中的机票行程单上传至星瀚发票云或AWS进行发票识别。","HotelAndPlaneCheckingBillList_27",
								"fi-er-formplugin", new Object[0]);
					}else {
						tips  = ResManager.loadKDString("仅支持将服务商为“差旅壹号”的火车结算单中的火车票上传至星瀚发票云或AWS进行发票识别。","HotelAndPlaneCheckingBillList_29",
								"fi-er-formplugin", new Object[0]);
					}

					this.getView().showTipNotification(tips);
					return;
				}
				// Counts rows whose invoiceidentityflag is set and true; when every row is already
				// identified, e.g. 3 of 3, nothing is sent and a tip says so.
				long checkPassedCount = Arrays.stream(datas).filter(dynamicObject -> dynamicObject.get("invoiceidentityflag") != null
						&& dynamicObject.getBoolean("invoiceidentityflag")).count();
				if(checkPassedCount ==  datas.length) {
					this.getView().showTipNotification(
							ResManager.loadKDString("所选结算单发票均已识别成功。", "HotelAndPlaneCheckingBillList_24", "fi-er-formplugin", new Object[0]));
					return;
				}
				// All selected rows are sent on, including rows never identified (null flag).
				Set<DynamicObject> waitCheckDatas = Arrays.stream(datas).collect(Collectors.toSet());
				// Counts the rows identified before this run; it is used only in the failure
				// message below.
				long successCount = waitCheckDatas.stream().filter(dynamicObject -> dynamicObject.get("invoiceidentityflag") != null
						&& dynamicObject.getBoolean("invoiceidentityflag")).count();
				int size = waitCheckDatas.size();
				try {
					identifyInvoice(waitCheckDatas);
				} catch (Exception e) {
					logger.error("发票识别失败:", e);
					// Error text is cut to 2000 characters by TripInvoiceUtils.getSubStr before
					// being stored on each row.
					waitCheckDatas.forEach(dynamicObject -> dynamicObject.set("identityerrormsg", TripInvoiceUtils.getSubStr(e.getMessage(), 2000)));
					SaveServiceHelper.save( waitCheckDatas.toArray(new DynamicObject[waitCheckDatas.size()]));
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString("发票识别成功%1$s条；失败%2$s条。", "HotelAndPlaneCheckingBillList_26", "fi-er-formplugin", new Object[0]),successCount, size - successCount));
				}
				break;
			default:
				break;
		}
	}

	private void openBatchEditPage() {
		ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
		String entityId = param.getBillFormId();
		// Only the list's entity id is passed to the er_batch_modify dialog; the chosen field and
		// value come back through closedCallBack.
		Map<String, Object> customParamMap = new HashMap<>(16);
		customParamMap.put("entityId", entityId);
		FormModel formModel = new FormModel("er_batch_modify", ResManager.loadKDString("批量操作", "TravelExpenseBillPlugin_2",
				"fi-er-formplugin", new Object[0]), "1", true, customParamMap);
		formModel.setShowType(ShowType.Modal);
		ShowPageUtils.showPage(formModel, this);
	}

	private void modifyData(ListSelectedRowCollection selectedRows, Map<String, Object> returnData) {
		// The dialog returns the field key and value; getSpecialFieldMap turns the key into the
		// property name used on related entities, e.g. orderisrembureq becomes isreimburse, while
		// unmapped keys are used as they are.
		Object modifyProp = returnData.get("key");
		Object modifyValue = returnData.get("value");
		String modifyPropStr = getSpecialFieldMap().containsKey(modifyProp.toString()) ?
				getSpecialFieldMap().get(modifyProp.toString()) : modifyProp.toString();
		// These metadata checks run once for the whole batch and decide which related tables are
		// updated for every row.
		boolean allOrderFlag = checkPropIsExist(modifyPropStr, "er_allorderbill");
		boolean allCheckingFlag = checkPropIsExist(modifyPropStr, "er_allcheckingbill");
		boolean orderBillFlag = checkPropIsExist(modifyPropStr, returnData.get("relatedEntityId").toString());
		for (ListSelectedRow selectedRow : selectedRows) {
			// Each selected row is loaded and saved on its own; the settlement row is set with the
			// dialog's original key, not the mapped name.
			DynamicObject billRow = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), returnData.get("entityId").toString());
			BatchEditUtil.getOpAppLogInfo(returnData, modifyProp, modifyValue, billRow, getView());
			if (billRow != null) {
				billRow.set(modifyProp.toString(), modifyValue);
				SaveServiceHelper.save(new DynamicObject[]{billRow});
				//更新全费用单据的实体数据
				if (allOrderFlag && BatchEditUtil.checkIsModify(returnData.get("relatedEntityId").toString(), modifyPropStr,
						modifyValue.toString()) && billRow.getDynamicObject("allorderbase") != null) {
					DynamicObject allOrder = BusinessDataServiceHelper.loadSingle("er_allorderbill", "id," + modifyPropStr,
							new QFilter[]{new QFilter("id", QCP.equals, billRow.getDynamicObject("allorderbase").getPkValue())});
					updateOtherTableData(modifyPropStr, modifyValue, allOrder);
				}

				//更新差旅订单表 机票/火车订单表
				if (orderBillFlag && BatchEditUtil.checkIsModify(returnData.get("relatedEntityId").toString(), modifyPropStr,
						modifyValue.toString()) && billRow.getDynamicObject("allorderbase") != null) {
					DynamicObject orderBill = BusinessDataServiceHelper.loadSingle(returnData.get("relatedEntityId").toString(), "id,ordernum," + modifyPropStr,
							new QFilter[]{new QFilter("ordernum", QCP.equals, billRow.getDynamicObject("allorderbase").getString("ordernum"))});
					updateOtherTableData(modifyPropStr, modifyValue, orderBill);
				}

				//更新全费用汇总表的数据
				if (allCheckingFlag) {
					DynamicObject allChecking = BusinessDataServiceHelper.loadSingle("er_allcheckingbill", "id," + modifyPropStr,
							new QFilter[]{new QFilter("checkingid", QCP.equals, billRow.getPkValue().toString())});
					updateOtherTableData(modifyPropStr, modifyValue, allChecking);
				}
			}
		}
	}

	private Map<String, String> getSpecialFieldMap() {
		// A new map is built on each call; reimbursenum maps to itself, so it is treated as
		// special without changing its name.
		Map<String, String> specialFieldMap = new HashMap<>(5);
		specialFieldMap.put("orderisinvoicerep", "needbilling");
		specialFieldMap.put("orderisrembureq", "isreimburse");
		specialFieldMap.put("bookeddatereq", "bookeddate");
		specialFieldMap.put("orderisapproverep", "isapprove");
		specialFieldMap.put("reimbursenum", "reimbursenum");
		return specialFieldMap;
	}

	/**
	 * 判断属性是否存在
	 */
	private boolean checkPropIsExist(String prop, String entityId) {
		// True only when the entity's metadata declares a property with this name; modifyData uses
		// it to skip tables that lack the edited field.
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);
		DynamicProperty property = mainEntityType.getProperty(prop);
		if (property == null) {
			return false;
		}
		return true;
	}

	private void updateOtherTableData(Object modifyProp, Object modifyValue, DynamicObject dynamicObject) {
		// A missing related record, e.g. no order with that number, is skipped without saving
		// anything.
		if (dynamicObject == null) {
			return;
		}
		dynamicObject.set(modifyProp.toString(), modifyValue);
		SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		// Only the invoiceidentity item is checked here; all other items pass through uncancelled.
		if(!itemKey.equals("invoiceidentity")){
			return;
		}
		IListView listView = (IListView) this.getView();
		ListSelectedRowCollection selectedRows = listView.getSelectedRows();
		int selectedSize = selectedRows.size();
		// An empty selection shows a tip and cancels the click before itemClick's identification
		// branch can run.
		if (selectedSize == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要执行的数据(支持多选)。", "HotelAndPlaneCheckingBillList_23", "fi-er-formplugin", new Object[0]));
			evt.setCancel(true);
		}
	}

	/**
	 * Mutates the caller's set: already-identified rows are removed first, and the rest are
	 * identified either one by one through the invoice service (when isEnableXhInvoiceCloud is on)
	 * or through checkInvoiceIdentifyByAws with a single user key. Order bills for the successful
	 * and failed rows are built, then everything is saved in a new transaction and a count tip is
	 * shown.
	 */
	private void identifyInvoice(Set<DynamicObject> waitCheckDatas) {
		if(CollectionUtils.isEmpty(waitCheckDatas)) {
			return;
		}
		IFormView view = getView();
		// size is taken before the removal, so it still includes the rows identified earlier.
		int size = waitCheckDatas.size();
		Set<DynamicObject> originSuccessData = waitCheckDatas.stream().filter(dynamicObject -> dynamicObject.get("invoiceidentityflag") != null
				&& dynamicObject.getBoolean("invoiceidentityflag")).collect(Collectors.toSet());
		if(CollectionUtils.isNotEmpty(originSuccessData)){
			waitCheckDatas.removeAll(originSuccessData);
		}
		InvoiceService instanceService = InvoiceService.getInstanceService();
		Iterator<DynamicObject> iterator = waitCheckDatas.iterator();
		int successCount = 0;
		Set<DynamicObject> successDatas = Sets.newHashSetWithExpectedSize(16);
		Set<DynamicObject> failDatas = Sets.newHashSetWithExpectedSize(16);
		boolean enableXhInvoiceCloud = KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();
		long startTime = System.currentTimeMillis();
		if (enableXhInvoiceCloud) {
			while (iterator.hasNext()) {
				DynamicObject dynamicObject = iterator.next();
				if (TripInvoiceUtils.checkingInvoiceIdentify(dynamicObject, instanceService)) {
					successDatas.add(dynamicObject);
					successCount++;
				} else {
					failDatas.add(dynamicObject);
				}
			}
		}else {
			// aws方式：取第一条数据获取userkey，再循环执行发票识别
			DynamicObject dynamicObject =waitCheckDatas.stream().findFirst().get();
			String orderNum = dynamicObject.getString("ordernum");
			long costCompany = 0;
			Object settlemain = dynamicObject.get("settlemain");
			if(settlemain != null){
				costCompany = ErCommonUtils.getPk(settlemain);
			}
			Object pkValue = dynamicObject.get("id");
			String orderFormId = dynamicObject.getString("formid");
			String bxdKey = orderFormId + pkValue;
			// If fetching the user key throws, the error is logged and identification still runs
			// with an empty key.
			String userKey = "";
			try {
				userKey = APIHelper.getCommonUserKey(costCompany, bxdKey, orderNum);
			} catch (InvoiceCloudException e) {
				logger.error("aws invoicecloud 获取userkey error",e);
			}
			// One serial-number set is shared across all rows of this run and passed into each
			// identification call.
			Set<String> serialNos = Sets.newHashSetWithExpectedSize(16);
			while (iterator.hasNext()) {
				DynamicObject next = iterator.next();
				if(TripInvoiceUtils.checkInvoiceIdentifyByAws(next,userKey, serialNos)){
					successDatas.add(next);
					successCount++;
				}else {
					failDatas.add(next);
				}
			}

		}
		long endTime = System.currentTimeMillis();
		logger.info("identify usedtime{}", endTime-startTime);
		DynamicObject[] successOrderBills = null;
		if(CollectionUtils.isNotEmpty(successDatas)) {
			// setOrderBill builds the order-bill records for each result set; an empty set leaves
			// its array null and it is skipped when saving.
			successOrderBills = TripInvoiceUtils.setOrderBill(successDatas);
		}
		DynamicObject[] failOrderBills = null;
		if(CollectionUtils.isNotEmpty(failDatas)) {
			failOrderBills = TripInvoiceUtils.setOrderBill(failDatas);
		}
		// 事务保存数据
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				if(successOrderBills != null) {
					SaveServiceHelper.save(successOrderBills);
				}
				if(failOrderBills != null) {
					SaveServiceHelper.save(failOrderBills);
				}
				SaveServiceHelper.save( waitCheckDatas.toArray(new DynamicObject[waitCheckDatas.size()]));
			} catch (Exception e) {
				// 回滚事务
				txHandle.markRollback();
				throw new KDException(e, new ErrorCode("-1", e.getMessage()));
			}
		}catch (Exception e){
			throw new KDException(e, new ErrorCode("-1", e.getMessage()));
		}
		// failCount is size minus this run's successes, and size includes rows identified earlier;
		// when nothing succeeded it is reset to the number of pending rows, e.g. 5 rows with 2
		// identified before and 0 now gives failure 3.
		int failCount = size - successCount;
		if(successCount == 0) {
			failCount = waitCheckDatas.size();
		}
		// The all-succeeded tip appears only when this run identified every row counted in size,
		// which needs no earlier-identified rows; otherwise the success count shown adds the
		// earlier-identified rows back.
		if(size == successCount) {
			view.showTipNotification(
					ResManager.loadKDString("所选结算单的发票均已识别成功。", "HotelAndPlaneCheckingBillList_25", "fi-er-formplugin", new Object[0]));
		}else {
			successCount = Integer.sum(successCount, CollectionUtils.isEmpty(originSuccessData) ? 0: originSuccessData.size());
			view.showTipNotification(
					String.format(ResManager.loadKDString("发票识别成功%1$s条；失败%2$s条。", "HotelAndPlaneCheckingBillList_26", "fi-er-formplugin", new Object[0]),successCount, failCount));
		}
	}


	@Override
	public void packageData(PackageDataEvent e) {
		try {
			DynamicObject datum = e.getRowData();
			// Read for every row; only the allorderbase.totalamount column is reformatted.
			Object totalamount = datum.get("allorderbase.totalamount");
			if( totalamount != null ){
				String colKey = e.getColKey();
				BigDecimal bigDecimal = new BigDecimal(totalamount.toString());
				// compareTo ignores scale, so for example 0 and 0.00 compare as equal; a total
				// equal to ConvertUtil.getOrderAmountInit() is shown as "-" instead of the number.
				if ("allorderbase.totalamount".equalsIgnoreCase(colKey) && bigDecimal.compareTo(ConvertUtil.getOrderAmountInit()) == 0 ) {
					e.setFormatValue("-");
				}
			}
		} catch (Exception ex) {
			// Any failure, e.g. a total whose text is not a valid number, is logged and the cell
			// keeps its default formatting, so one bad row does not break list rendering.
			logger.error("packageData error",ex);
		}
	}
}
