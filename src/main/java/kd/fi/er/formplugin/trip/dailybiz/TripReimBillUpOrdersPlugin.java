/*
 * Adds an order-import flow to a travel reimbursement bill form. The "chooseorder" button or
 * toolbar item opens a modal list form, passing the order numbers already on the bill, the
 * applier, creator, travelers and company, plus the linked request bill ids when the company
 * parameter asks for them. When that modal returns selected rows, closedCallBack re-queries those
 * orders and builds entries under the current trip row from them. It then sorts and renumbers
 * those entries, re-fires the traveler change on imported rows and refreshes amounts and views.
 * afterBindData and afterDoOperation decide whether the import button is visible, from company
 * parameters, the parent page and the bill status.
 */
package kd.fi.er.formplugin.trip.dailybiz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripBusinessRelatDailyBusinessUtil;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.dailybiz.TripReimCreateOrderEntrysUtil;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/*
 * 
 * 差旅报销单页面插件
 *
 */
public class TripReimBillUpOrdersPlugin extends AbstractBillPlugIn {

	private static Log logger = LogFactory.getLog(TripReimBillUpOrdersPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		addItemClickListeners("trip2advtoolbar");
		addClickListeners("chooseorder");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if ("chooseorder".equals(key)) {
			openChooseOrder();
		}
	}

	@Override
	public void click(EventObject evt) {

		super.click(evt);

		Control control = (Control) evt.getSource();
		String key = control.getKey();

		if ("chooseorder".equals(key)) {
			openChooseOrder();
		}
	}

	/**
	 * 打开选择订单界面
	 */
	protected void openChooseOrder() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(getFormId());
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The callback's action id is the list form id, which closedCallBack compares against to
		// recognise the return from this modal.
		showParameter.setCloseCallBack(new CloseCallBack(this, showParameter.getFormId()));
		Map<String, Object> customParam = showParameter.getCustomParams();
		customParam.put("existOrderNums", getExistOrderNums());
		customParam.put("applier", ErCommonUtils.getPk(this.getModel().getValue("applier")));
		customParam.put("creator", ErCommonUtils.getPk(this.getModel().getValue("creator")));
		customParam.put("tripUsers", getTripUsers());
		// 单据关联格式，单据勾选控制引入行程单
		Object value = ErCommonUtils.getEMParameter(ErCommonUtils.getPk(this.getModel().getValue("company")), "onlychoosetriporder");
		// The set is filled only when the parameter value equals the string "1"; otherwise an
		// empty set is sent.
		customParam.put("reqbillIds", this.getReqbillIds(value));
		customParam.put("onlychoosetriporder", value);
		customParam.put("companyId", ErCommonUtils.getPk(this.getModel().getValue("company")));
		logger.info("Line 99 customParam{}", customParam);

		getView().showForm(showParameter);
	}

	/**
	 * 订单列表界面
	 */
	protected String getFormId() {
		// Both the opened form and the callback match use this value, so an override changes both
		// together.
		return "er_travel_up_order";
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

		super.closedCallBack(closedCallBackEvent);
		if (getFormId().equals(closedCallBackEvent.getActionId())) {
			Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();

			// A null or empty return map leaves the bill unchanged.
			if (map == null || map.size() == 0) {
				return;
			}
			//勾选生成路程订单的entryentity
			List<DynamicObject> list = (List<DynamicObject>) map.get("entryentity");
			// A missing company becomes 0, so the order query and the invoice-parameter lookup get
			// a non-null id.
			Long companyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
			companyId = companyId == null ? 0L : companyId;
			//解析勾选的单子的id
			Set<Long> ordernums = list.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
			//查询勾选的单子
			List<DynamicObject> orders = TripNotReimbursedOrderUtil.queryNotReimbursedOrdersByOrderId(ordernums, companyId, true);

			// If none of the selected ids comes back from the not-reimbursed query, nothing is
			// added.
			if (orders.size() == 0) {
				return;
			}
			//利用公式计算是否显示发票行
			boolean isShowInvoiceEntry = SystemParamterUtil.getIsShowInvoiceEntry(companyId);
			// Being a set, it merges travelers shared by several orders into one id.
			Set<Long> travelerIdSet = new HashSet(4);
			//获取所有订单的出行人
			orders.stream().forEach(tripOrder -> {
				Long sourcetravelerId = TripBusinessRelatDailyBusinessUtil.getOrderTravelerId(tripOrder);
				travelerIdSet.add(sourcetravelerId);
			});
			//获取单据数据
			DynamicObject dynamicObject = this.getModel().getDataEntity(true);
			//获取当前选择的差旅行序号
			int tripIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
			//获取当前entryentity的行序号
			int entryIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
			//获取对应行申请分录，差旅行
			DynamicObject tripentry = dynamicObject.getDynamicObjectCollection("tripentry").get(tripIndex);
			//获取当前表单标识
			String formId = this.getView().getFormShowParameter().getFormId();
			//根据勾选的订单生成分录
			TripReimCreateOrderEntrysUtil.initOrderEntrys(dynamicObject, tripentry, travelerIdSet, orders, isShowInvoiceEntry, true, null, null, formId, null);
			//更新缓存
			this.getModel().updateCache();
			//当前差旅行的entryentity
			DynamicObjectCollection collection = tripentry.getDynamicObjectCollection("entryentity");
			//对分录排序 
			sortEntryEntity(orders, entryIndex, collection);
			//刷新序号
			CoreBaseBillServiceHelper.refreshEntryRowSeq(this.getModel(), false, tripIndex);
			//引入订单的行重新设置出行人，触发值变化
			for (int i = 0; i < collection.size(); i++) {
				// Only rows flagged as pulled from a travel order are touched; other rows keep
				// their travelers untouched.
				if (collection.get(i).getBoolean("pulltravelorder")) {
					Object val = this.getModel().getValue("trip2travelers",i, tripIndex);
					if (val != null && ((DynamicObjectCollection)val).size() != 0) {
						// olds keeps the row's current traveler ids so they can be written back
						// after the placeholder.
						Object[] olds = ((DynamicObjectCollection)val).stream().map(e -> e.get("fbasedataid_id")).collect(Collectors.toList()).toArray(new Object[] {});
						Object[] objects =  {1};
						try {
							// The placeholder {1} is written between beginInit and endInit.
							// Writing olds afterwards, outside init, is then seen as a real
							// change, so the traveler value-change handling runs for the imported
							// row.
							this.getModel().beginInit();
							this.getModel().setValue("trip2travelers", objects, i, tripIndex);
							this.getModel().endInit();
						} catch (Exception ex) {
							// A failure while writing the placeholder is only logged; the restore
							// on the next line still runs.
							logger.error(ex.getMessage(), ex);
						}
						this.getModel().setValue("trip2travelers", olds, i, tripIndex);
					}
				}
			}
			//更新差旅信息本位币合计标题
			AmountChangeUtil.updateTripEntryTitleAmountLabel(this.getView(), this.getModel());
			//更新相关汇总金额
			AmountChangeUtil.updateTripEntryAndHeadAmount(this.getView(), this.getModel(), tripIndex);
			//刷新字段
			this.getView().updateView("entryentity");
			this.getView().updateView("invoiceentry");
			this.getView().updateView("invoiceoffsetamount");

		}
	}

	/**
	 * 对分录进行排序
	 */
	private void sortEntryEntity(List<DynamicObject> orders, int entryIndex, DynamicObjectCollection collection) {
		//利用匿名函数进行分录排序，lamda表达式
		collection.sort((a, b) -> {
			//结算类型为空时按1处理
			String aSettlement = StringUtils.defaultIfBlank(a.getString("settlementtype"), "1");
			// Blank settlement types count as "1". Example: types "3", "2", blank sort as "2",
			// blank, "3". Type "2" rows are ordered among themselves by orderformid. Other types
			// compare as strings, so "10" comes before "9".
			String bSettlement = StringUtils.defaultIfBlank(b.getString("settlementtype"), "1");
			//结算类型都是2，比较orderformid
			if (StringUtils.equalsIgnoreCase(aSettlement, bSettlement) && StringUtils.equalsIgnoreCase(aSettlement, "2")) {
				String aOrderFormId = StringUtils.defaultIfBlank(a.getString("orderformid"), "");
				String bOrderFormId = StringUtils.defaultIfBlank(b.getString("orderformid"), "");
				return aOrderFormId.compareTo(bOrderFormId);
			} else if (aSettlement.equalsIgnoreCase("2")) { //结算类型为2的排在前面
				return -1;
			} else if (bSettlement.equalsIgnoreCase("2")) {
				return 1;
			} else { //都不是2，比较两者的结算类型
				return aSettlement.compareTo(bSettlement);
			}
		});

		// seq is rewritten as 1..n after sorting, so row numbers follow the new order.
		for (int i = 0; i < collection.size(); i++) {
			DynamicObject entry = collection.get(i);
			entry.set("seq", i + 1);
		}
	}

	/**
	 * 获得已经存在的订单号集合
	 */
	protected Set<String> getExistOrderNums() {
		// Filled with the non-blank order numbers from every trip row's entries, not just the
		// current trip row.
		Set<String> ordernums = new HashSet(12);
		//返回订单号集合
		getEntryOrderNums(this.getView(), ordernums);
		return ordernums;
	}

	/**
	 * 获取差旅人员
	 * 
	 * @return 差旅人员集合
	 */
	private List<Long> getTripUsers() {
		DynamicObjectCollection tripEntryCollction = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
		// With no trip rows there are no travelers to send, so an empty list is returned.
		if (tripEntryCollction == null || tripEntryCollction.size() == 0)
			return new ArrayList<>();

		// Bill kind "1" sends only the applier (or nothing if the applier is empty). Other kinds
		// send the travelers of the currently selected trip row.
		if ("1".equals(this.getModel().getValue("billkind"))) {
			List<Long> list = new ArrayList<>(1);
			Long applierId = ErCommonUtils.getPk(this.getModel().getValue("applier"));
			if (applierId != null) {
				list.add(applierId);
			}
			return list;
		} else {
			DynamicObject tripEntry = tripEntryCollction.get(this.getModel().getEntryCurrentRowIndex("tripentry"));
			DynamicObjectCollection travels = tripEntry.getDynamicObjectCollection("travelers");
			if (travels != null) {
				return travels.stream().map(e -> ErCommonUtils.getPk(e.get("fbasedataid_id"))).collect(Collectors.toList());
			}
			return new ArrayList<>();
		}
	}
	
	/**
	 * 获取申请单Id集合
	 * @return 申请单集合
	 */
	protected Set<Long> getReqbillIds(Object value) {
		Set<Long> reqbillIds = new HashSet(2);
		// Gathers the source bill id of each writeoffapply_lk sub-row under every writeoffapply
		// row; repeated ids collapse in the set.
		if ("1".equals(value)) {
			this.getModel().getEntryEntity("writeoffapply").forEach(e -> {
				e.getDynamicObjectCollection("writeoffapply_lk").forEach(m -> {
					reqbillIds.add(m.getLong("writeoffapply_lk_sbillid"));
				});
			});
		}
		return reqbillIds;
	}

	/**
	 * 获取当前已经存在的订单号集合
	 */
	protected void getEntryOrderNums(IFormView view, Set<String> ordernums) {

		DynamicObjectCollection tripEntryCollction = view.getModel().getDataEntity(true)
				.getDynamicObjectCollection("tripentry");

		tripEntryCollction.stream().forEach(m -> {

			m.getDynamicObjectCollection("entryentity").stream().forEach(n -> {

				// Rows without an order number are skipped, so only order-backed entries count as
				// existing.
				if (org.apache.commons.lang.StringUtils.isNotBlank(n.getString("ordernum"))) {

					ordernums.add(n.getString("ordernum"));
				}
			});
		});
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The three company parameters are each compared with 1 below.
		int ordertripreimburse=SystemParamterUtil.getcheckparamDefaute(ErCommonUtils.getPk(getModel().getValue("company")), "ordertripreimburse");
		int carordertripreimburse = SystemParamterUtil.getcheckparamDefaute(ErCommonUtils.getPk(getModel().getValue("company")), "carordertripreimburse");
		int mealOrderTripReimburse = SystemParamterUtil.getcheckparamDefaute(ErCommonUtils.getPk(getModel().getValue("company")), "mealordertripreimburse");
		String appId = this.getView().getFormShowParameter().getAppId();
		int showpullorder=0;
		//审批页面中禁用“引入差旅订票订单”
		if((ordertripreimburse==1||carordertripreimburse==1)&&(("ssc".equals(appId)&&"task_approve".equals(this.getView().getFormShowParameter().getParentFormId())) || "wf_approvalpage_bac".equals(this.getView().getFormShowParameter().getParentFormId()))){
			// 2 is chosen when the flight/hotel or car parameter is 1 and the form sits inside an
			// approval page. The meal parameter is not checked in this branch.
			ErCommonUtils.setValueWithoutDBField(getModel(), "showpullorder", 2);
			showpullorder=2;
		} else if (ordertripreimburse == 1 || carordertripreimburse == 1
				|| mealOrderTripReimburse == 1) {
			// Reached when no approval-page case applies, or when only the meal parameter is 1.
			// Example: order 0, car 0, meal 1 on an approval page gives 1, not 2.
			ErCommonUtils.setValueWithoutDBField(getModel(), "showpullorder", 1);
			showpullorder = 1;
		}

		// 非暂存、已驳回状态时隐藏引入订单按钮
		if((showpullorder == 1 && !Arrays.asList("A", "D").contains(getModel().getValue("billstatus")))|| showpullorder==0){
			// Hidden when showpullorder is 0, or when it is 1 and the status is neither A nor D.
			// With 2 the visibility is not changed here.
			this.getView().setVisible(false, "chooseorder","btn_chooseorder");
		}
	}

	/**
	 * 操作之后的事件
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		OperationResult or = afterDoOperationEventArgs.getOperationResult();
		// A null result is treated like a success and falls through to the visibility checks.
		if (or != null) {
			if (!or.isSuccess()) {
				return;
			}
		}
		// 判断操作是否在暂存、已驳回状态下操作
		if (Arrays.asList("A", "D").contains(getModel().getValue("billstatus"))) {
			// Shown in status A or D after any successful operation, whatever the parameters set
			// in afterBindData.
			this.getView().setVisible(true, "chooseorder", "btn_chooseorder");
		}
		// 提交之后不再显示
		else if ("submit".equals(afterDoOperationEventArgs.getOperateKey())) {
			// In other statuses only a successful submit hides the button; other operations leave
			// it as it was.
			this.getView().setVisible(false, "chooseorder", "btn_chooseorder");
		}
	}


}
