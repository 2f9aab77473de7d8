/*
 * Handles the trip request bill list page: toolbar clicks, opening bill forms, list operations and
 * the list filter. When the new button is clicked, a modal chooser opens first. The chooser's
 * returned isloan flag is put in the page cache, "new" is invoked, beforeShowBill reads the cached
 * flag to mark the new bill as a loan type, and the cache entry is then removed. Trip change and
 * trip revoke run in two passes: the first pass is cancelled in beforeDoOperation and shows a
 * confirm box, and confirmCallBack invokes the operation again with a marker variable so the
 * second pass skips the prompt.
 */
package kd.fi.er.formplugin.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.metadata.form.ControlAp;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.BillRelateUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripReimburseTypeControlUtils;
import kd.fi.er.business.utils.TripReqBillUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.BooleanUtils;

public class TripReqBillList extends CoreBaseBillList {

	/**
	 * Operation option variable names. beforeDoOperation checks for them to tell an operation
	 * re-invoked after confirmation from the user's first click.
	 */
	private static final String CONFIRM_AFTERTRIPCHANGE = "confrimtripchange";// 行程变更已确认标记
	private static final String CONFIRM_AFTERTRIPREVOKE = "confrimtriprevoke";// 行程撤销已确认标记

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();

		// Once a type is cached, the click is not cancelled, so the default add logic runs instead
		// of reopening the chooser.
		if ("baritemap".equals(itemKey)) {
			//区分标准出差申请单和借款标准
			if(getPageCache().get("isloan") != null){
				return;//已经选择过了，直接走原来逻辑
			}
			
			FormModel formModel = new FormModel("er_tripreqadd",
					ResManager.loadKDString("出差申请单", "TripReqBillList_0", "fi-er-formplugin"), "1", true);
			formModel.setShowType(ShowType.Modal);
			// The chooser's result comes back through closedCallBack under the action id
			// er_tripreqadd, so the click itself is cancelled here.
			ShowPageUtils.showPage(formModel, this);
			//有单据在打开，不要走到新增逻辑
			evt.setCancel(true);
		}

		if ("bar_pushpay".equals(itemKey)){

			//关联了报账单的标准出差申请单不能重复生成下游单据
			BillList billList = this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			if (selectedRows.size() == 0) {
				return;//未选中数据，直接走原来逻辑
			}
			// The selected primary keys drive a single load of only the fields the checks below
			// read.
			Object[] billsId = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
			String tripreqbillProperties = String.join(",", "isloan", "tripentry.id", "billno","istravelers","company");
			DynamicObject[] tripreqbillsInfo = BusinessDataServiceHelper.load("er_tripreqbill", tripreqbillProperties,
					new QFilter[]{new QFilter("id", "in", billsId)});

			// Maps each bill's primary key to its company's reqbilltoreimbursecount parameter. A
			// bill with no company key is looked up with 0L. On a duplicate key the first value is
			// kept.
			Map<Object, Integer> reqToReimburseMap = Arrays.stream(tripreqbillsInfo).collect(Collectors.toMap(DataEntityBase::getPkValue,
					key -> SystemParamterUtil.getloancheckparam(Optional.ofNullable(ErCommonUtils.getPk(key.getDynamicObject("company"))).orElseGet(() -> 0L), "reqbilltoreimbursecount"), (a, b) -> a));

			// With exactly one selected bill and a count of 0, an existing reimbursement cancels
			// the click and returns, so the later checks and messages are skipped.
			if(tripreqbillsInfo.length == 1) {
				int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(Optional.ofNullable(ErCommonUtils.getPk(tripreqbillsInfo[0].getDynamicObject("company"))).orElseGet(() -> 0L),
						"reqbilltoreimbursecount");
				if(reqbilltoreimbursecount == 0 && BillRelateUtils.existReimburse(tripreqbillsInfo[0], this.getView())){
					evt.setCancel(true);
					return;
				}
			}

			// Keeps non-loan bills whose company count is 0 and that have at least one linked
			// reimbursement in status A or D. Example: bill X has count 0 and one linked
			// reimbursement in status A, and bill Y has count 0 and one in status C; only X is
			// kept.
			List<DynamicObject> reqExistReimburseBills = Arrays.stream(tripreqbillsInfo)
					.filter(bill -> !bill.getBoolean("isloan") && reqToReimburseMap.entrySet().stream()
							.filter(entryset -> 0 == entryset.getValue() &&
									BillRelateUtils.getExistReimburseBills(entryset.getKey()).stream().
											filter(key -> "A".equals(key.getString("billstatus")) || "D".equals(key.getString("billstatus"))).count()>=1L).
							map(Map.Entry::getKey).collect(Collectors.toList()).contains(bill.getPkValue())).collect(Collectors.toList());

			// Bill numbers are joined with trailing commas, and the last comma is cut off, so
			// "TR1,TR2," becomes "TR1,TR2". There is no return after the cancel, so the
			// unused-order warning below can still show a second notification.
			if(reqExistReimburseBills.size()>=1) {
				StringBuilder sb = new StringBuilder();
				for(DynamicObject row : reqExistReimburseBills){
					sb.append(row.getString("billno"));
					sb.append(",");
				}
				evt.setCancel(true);
				getView().showErrorNotification(String.format(ResManager.loadKDString("单据编号为：%s出差申请单已经生成了下游单据，不能再次生成。", "TripReqBillList_18", "fi-er-formplugin"),
						sb.substring(0, sb.lastIndexOf(","))));
			}

			// All selected bills, not just the blocked ones, are checked for not-yet-reimbursed
			// orders. Any non-blank warning cancels the click.
			List<Object> reqBillList = Arrays.stream(tripreqbillsInfo).collect(Collectors.toList());
			String warningStr = TripNotReimbursedOrderUtil.getNotUsedOrderWarningStrByReq(reqBillList);
			if (StringUtils.isNotBlank(warningStr)) {
				evt.setCancel(true);
				getView().showTipNotification(warningStr);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);

		String actionId = e.getActionId();
		// The cache must be set before invoking "new", because beforeShowBill reads it while the
		// form opens. It is removed afterwards so that later opens are not treated as loan bills.
		if ("er_tripreqadd".equals(actionId) && e.getReturnData() != null) {
			Map returnData = (Map) e.getReturnData();
			Boolean isLoan = (Boolean) returnData.get("isloan");
			getPageCache().put("isloan", isLoan.toString());
			//按选择的申请单类型执行新增
			getView().invokeOperation("new");
			//走完新增方法后，清除缓存
			getPageCache().remove("isloan");
		} 

	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Each case runs only when the user answered Yes in the box shown from beforeDoOperation.
		switch (callBackId) {
			case "tripchange":
				// 真正执行行程变更操作
				if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
					// The first selected row is used; checkBeforeTripChange has already rejected
					// multiple selections for this operation.
					ListSelectedRowCollection selectedRows = this.getSelectedRows();
					Object selectId = selectedRows.get(0).getPrimaryKeyValue();
					OperateOption operateOption = OperateOption.create();
					operateOption.setVariableValue(CONFIRM_AFTERTRIPCHANGE, "true");
					// Setting the marker variable lets beforeDoOperation skip the confirm box on
					// this second call. On success, the same bill opens in edit mode in a new main
					// tab, using the list's bill form id.
					OperationResult operationResult = this.getView().invokeOperation("tripchange", operateOption);
					if (operationResult.isSuccess()) {
						// 行程变更成功后，默认打开行程变更申请单
						BillShowParameter formShowParameter = new BillShowParameter();
						formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
						formShowParameter.setFormId(((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId());
						formShowParameter.setBillStatus(BillOperationStatus.EDIT);
						formShowParameter.setPkId(selectId);
						this.getView().showForm(formShowParameter);
					}
				}
				break;
			case "triprevoke":
				// 行程撤销
				if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
					ListSelectedRowCollection selectedRows = this.getSelectedRows();
					Object selectId = selectedRows.get(0).getPrimaryKeyValue();
					selectedRows.get(0).getRowKey();

					// 先检查是否有流程中的单据, 如果有，先废弃流程再撤销
					Long workId = WorkflowServiceHelper.getProcessInstanceIdByBusinessKey(String.valueOf(selectId));
					List<Long> approveres = WorkflowServiceHelper.getApproverByBusinessKey(String.valueOf(selectId));
					if (workId != null && !workId.equals(0L) && !approveres.isEmpty()) {
						WorkflowServiceHelper.abandon(workId);
						BillList list = this.getControl("billlistap");
						list.refresh();
					}
					OperateOption operateOption = OperateOption.create();
					operateOption.setVariableValue(CONFIRM_AFTERTRIPREVOKE, "true");
					// A KDException from the revoke is shown as a tip rather than propagated.
					try {
						this.getView().invokeOperation("triprevoke", operateOption);
					} catch (KDException ex) {
						this.getView().showTipNotification(ex.getMessage());
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		 
		// The cached value exists only during the "new" invoked from closedCallBack. parseBoolean
		// yields true only for the text "true" and false for null.
		String isLoanStr = getPageCache().get("isloan");
		BillShowParameter billShowParameter = e.getParameter();
		Object billId = billShowParameter.getPkId();
		// A null primary key means a new bill. Only a loan choice sets the isloan custom parameter
		// and the loan caption; otherwise the parameter is left untouched.
		if(billId == null){
			//新增
			boolean isLoan = Boolean.parseBoolean(isLoanStr);
			
			if (BooleanUtils.toBooleanDefaultIfNull(isLoan, false)){
				//从列表上点击了按钮
				Map<String, Object> customParams = new HashMap<String,Object>();
				customParams.put("isloan", true);
				billShowParameter.setCustomParams(customParams);
				billShowParameter.setCaption(ResManager.loadKDString("出差申请单(借)", "TripReqBillList_2", "fi-er-formplugin"));//区分借款单
			}
		}else{
			//打开已有单据，借款类型的单据重新设置标题
			DynamicObject reqbill = QueryServiceHelper.queryOne("er_tripreqbill", "isloan",
					new QFilter[]{new QFilter("id", "=", billId)});
			if (reqbill != null && reqbill.getBoolean("isloan")) {
				billShowParameter.setCustomParam("isloan", true);
				billShowParameter.setCaption(ResManager.loadKDString("出差申请单(借)", "TripReqBillList_2", "fi-er-formplugin"));//区分借款单
			}
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		Object source = args.getSource();
		//下推单独处理
		if(source instanceof Push) {
			Push push = (Push) source;
			if (StringUtils.equals(push.getOperateKey(), "pushreimburse")) {
				List<Long> selectedIds = args.getListSelectedData().stream().map(data -> (Long) data.getPrimaryKeyValue()).collect(Collectors.toList());
				//判断是否同一公司
				if (TripReimburseTypeControlUtils.companyIsSame(selectedIds)) {
					this.getView().showMessage(ResManager.loadKDString("当前选择的出差申请单的申请人公司不一致，请重新选择。", "TripReqBillList_5", "fi-er-formplugin"));
					args.setCancel(true);
					return;
				}
				//根据所选申请单确定下推的目标报销单
				String formId = TripReimburseTypeControlUtils.getTripReqBillReimType(selectedIds, false);
				push.getOption().setVariableValue("botp_push_target_bill_formid", formId);

				TripReimburseTypeControlUtils.setTripReqBillReimType(selectedIds);
			}
		}

		// The selected keys are collected into a set, so duplicate rows count once in the size
		// checks below.
		AbstractOperate abstractOperate = (AbstractOperate)source;
		String opKey = abstractOperate.getOperateKey();
		Set<Long> selectedDatas = args.getListSelectedData().stream().map(data -> (Long)data.getPrimaryKeyValue()).collect(Collectors.toSet());

		switch (opKey) {
			case "tripchange":
				// The first pass has no marker: it validates, shows the confirm box and cancels.
				// The pass from confirmCallBack carries the marker and proceeds unchanged.
				boolean confirmTripChange =
						((FormOperate) source).getOption().tryGetVariableValue(CONFIRM_AFTERTRIPCHANGE, new RefObject());
				if (!confirmTripChange) {
					if (!checkBeforeTripChange(selectedDatas)) {
						args.setCancel(true);
						return;
					}

					// 弹框确认是否变更行程
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("tripchange", this);
					String confirmTip =
							ResManager.loadKDString("行程变更后，数据无法恢复到原行程。是否确认变更？", "TripReqBillList_6", "fi-er-formplugin");
					getView()
							.showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);

					args.setCancel(true);
				}
				break;
			case "triprevoke":
				// 仅支持单条记录操作
				if (selectedDatas.size() > 1) {
					getView().showTipNotification(
							ResManager.loadKDString("不支持多条记录批量操作，请确认只选择一条记录。", "TripReqBillList_7", "fi-er-formplugin"));
					args.setCancel(true);
					return;
				}
				// 检查是否进行过变更及单据状态
				if (selectedDatas.size() == 1) {
					ListSelectedRow row = args.getListSelectedData().get(0);
					String entityName = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
					DynamicObject item = QueryServiceHelper.queryOne(entityName, "ischange,billstatus",
							new QFilter[]{new QFilter("id", "=", row.getPrimaryKeyValue())});
					if (!item.getBoolean("ischange")) {
						getView().showTipNotification(ResManager.loadKDString(
								"不满足操作条件：只有进行过变更的单据才允许撤销变更。", "TripReqBillList_11", "fi-er-formplugin"));
						args.setCancel(true);
						return;
					}
					// Only statuses A and D pass. For example, a changed bill in status E is
					// rejected here.
					if (!item.getString("billstatus").equals("A") && !item.getString("billstatus").equals("D")) {
						getView().showTipNotification(ResManager.loadKDString(
								"操作条件不满足：只有单据状态为“暂存”或“审核不通过”的单据才可撤销变更。", "TripReqBillList_12", "fi-er-formplugin"));
						args.setCancel(true);
						return;
					}
				}
				// 弹框确认是否撤销行程
				boolean confirmTripRevoke =
						((FormOperate) source).getOption().tryGetVariableValue(CONFIRM_AFTERTRIPREVOKE, new RefObject());
				if (!confirmTripRevoke) {
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("triprevoke", this);
					String confirmTip =
							ResManager.loadKDString("撤销变更会将数据恢复到原行程，此过程不可逆，是否确认撤销？", "TripReqBillList_8", "fi-er-formplugin");
					getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);

					args.setCancel(true);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);

		String opKey = e.getOperateKey();
		// Success and failure each get their own notice, and the list is refreshed in both cases
		// to show the restored data.
		if ("triprevoke".equalsIgnoreCase(opKey)) {
			OperationResult result = e.getOperationResult();
			if (result.isSuccess()) {
				this.getView()
						.showSuccessNotification(ResManager.loadKDString("行程已成功撤销。", "TripReqBillList_9", "fi-er-formplugin"));
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("行程撤销失败。", "TripReqBillList_10", "fi-er-formplugin"));
			}
			BillList list = this.getControl("billlistap");
			list.refresh();
		}
	}

	@Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        
        // The current user id feeds the extra condition below. The configuration key is read
        // exactly as written.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        boolean emParameter = TripSyncConfigUtil.getBoolean("Reservation_ personnel_range");
        // 出差人多选字段新增数据控制包含当前人的filter
        if (emParameter) {
            List<ControlAp<?>> metaItems = new ArrayList<>();
            IFormView view = getView();
            if (view instanceof ListView) {
                ListView listView = (ListView) view;
                String billFormId = listView.getBillFormId();
                // Any failure reading the bill form's metadata falls back to an empty list, so the
                // multitravelers check sees no fields.
                try {
                    metaItems = TripReqBillUtil.getMetaItems(billFormId);
                } catch (Exception ex) {
                    metaItems = new ArrayList<>();
                }
            }
            Boolean existProp = TripReqBillUtil.judgeIsExistProp(metaItems, "multitravelers");
            // The data-permission filter is only widened, never created. ORing in the traveler
            // condition also shows bills where the current user is among multitravelers.
            if (e.getSpecialDataPermQFilter() != null && existProp) {
                QFilter qf = new QFilter("multitravelers.fbasedataid_id", "=", userId);
                e.getSpecialDataPermQFilter().or(qf);
            }
        }
    }

    /**
     * 检查选择的的出差申请单是否符合变更行程的要求
     */
    private boolean checkBeforeTripChange(Set<Long> selectedDatas) {
        // Returns false after showing a message when more than one bill is selected, when the bill
        // is missing, or when a non-loan bill's status is not E. It also returns false when a
        // linked travel reimbursement bill exists.
        if (selectedDatas.size() > 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("仅支持单选出差申请单进行行程变更。", "TripReqBillList_13", "fi-er-formplugin"));
            return false;
        }
        Long selectReqBillId = selectedDatas.stream().findFirst().get();
        DynamicObject reqBill = QueryServiceHelper.queryOne("er_tripreqbill", "billno,billstatus,isloan",
                new QFilter[]{new QFilter("id", "=", selectReqBillId)});
        if (reqBill == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据库无法查询到数据，请刷新页面后尝试。",
                    "TripAutoOpenedListPlugin_2", "fi-er-formplugin"));
            return false;
        }

        // 借款类的出差申请单不要求审核通过
        if (!"E".equals(reqBill.get("billstatus")) && !reqBill.getBoolean("isloan")) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("只有“审核通过”的出差申请单才能进行行程变更。", "TripReqBillList_14", "fi-er-formplugin"));
            return false;
        }

        // Only downstream bills of type er_tripreimbursebill block the change; other target types,
        // or no targets at all, return true.
        Map<String, HashSet<Long>> targetBills =
                BFTrackerServiceHelper.findTargetBills("er_tripreqbill", Collections.singleton(selectReqBillId).toArray(new Long[0]));
        if (targetBills.isEmpty()) {
            // 没有下游单据
            return true;
        } else {
            // 判断是否存在下游差旅报销单
            HashSet<Long> targetBillIds = targetBills.get("er_tripreimbursebill");
            if (targetBillIds != null && !targetBillIds.isEmpty()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("所选的出差申请单存在已关联的差旅报销单，不允许变更行程。", "TripReqBillList_15", "fi-er-formplugin"));
                return false;
            }
            return true;
        }
    }
}
