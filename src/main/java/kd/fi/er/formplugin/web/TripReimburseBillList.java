/*
 * Controls how trip reimbursement bills are opened, copied, printed and refreshed from their list,
 * and sets toolbar visibility from a per-user parameter. The open path is a loop: beforeShowBill
 * attaches a close callback under CLOSE_CLOSE_KEY. When that form closes and returns user info,
 * closedCallBack caches it as JSON under "userInfo" in the page cache and invokes "new". The next
 * beforeShowBill reads that entry to choose the form id, then removes it. The page cache is the
 * only state shared between the two handlers.
 */
package kd.fi.er.formplugin.web;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CloseCallBackWraper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.Copy;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.form.IFormController;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripReimOpenTypeUtils;
import kd.fi.er.common.model.UserCurrentDeptInfo;
import kd.fi.er.common.model.trip.TripReimburseOpenType;

import org.apache.commons.lang3.StringUtils;

public class TripReimburseBillList extends CoreBaseBillList {

	/**
	 * Action id that links the close callback set in beforeShowBill to the branch in
	 * closedCallBack.
	 */
	private static final String CLOSE_CLOSE_KEY = "listNewOperationCreateBill";

	// 查看/编辑报销单，设置参数区分是通过单据列表还是卡片页面打开的
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		BillShowParameter billShowParameter = e.getParameter();
		Object billId = billShowParameter.getPkId();
		// A bill with a primary key is an existing one. Only that case gets the edit-from-list
		// flag and the parent handling; a new bill skips both.
		if (billId != null) {
			billShowParameter.setCustomParam("edit-from-list", Boolean.valueOf(true));
			super.beforeShowBill(e);
		}

		// This entry exists only right after closedCallBack stored it. It is removed below so that
		// a later open does not reuse stale user info.
		String parameterStr = this.getView().getPageCache().get("userInfo");
		if (parameterStr != null) {
			UserCurrentDeptInfo userInfo = JSON.parseObject(parameterStr, UserCurrentDeptInfo.class);
			// The open type is resolved from the old company, current company and user. It is
			// mapped to that type's form id, and ErStdConfig may then swap in an extension form
			// id.
			String tripOpenType = TripReimOpenTypeUtils.getTripReimburseOpenType(userInfo.getOldCompanyId(),
					userInfo.getCompanyId(), userInfo.getUserId());
			String formId = ErStdConfig
					.getExtTripReimFormId(TripReimburseOpenType.getTripReimburseOpenType(tripOpenType).getFormId());
			billShowParameter.setFormId(formId);
			billShowParameter.setCustomParam("userInfo", parameterStr);
			this.getView().getPageCache().remove("userInfo");
		}
		// Set on every shown bill, new or existing, so each close comes back through
		// closedCallBack.
		billShowParameter
				.setCloseCallBack(new CloseCallBack(this.getClass().getName(), CLOSE_CLOSE_KEY));
	}

	@Override
	public void afterBindData(EventObject e) {
		String tripReimType = SystemParamterUtil.getTripReimburseTypeByCurrentUser();
		// "card" shows baritemap and hides bar_newtripreim, and "grid" does the reverse. Any other
		// value leaves both buttons unchanged.
		if (StringUtils.equals(tripReimType, "card")) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "baritemap" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "bar_newtripreim" });
		} else if (StringUtils.equals(tripReimType, "grid")) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "baritemap" });
			this.getView().setVisible(Boolean.TRUE, new String[] { "bar_newtripreim" });
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate source = (FormOperate) e.getSource();
		ListSelectedRowCollection listSelectedData = e.getListSelectedData();
		// The copy redirect applies only when exactly one row is selected and the operate key is
		// "copy".
		if ((source instanceof Copy) && listSelectedData != null && listSelectedData.size() == 1) {
			Copy copy = (Copy) source;
			if (!StringUtils.equals(copy.getOperateKey(), "copy")) {
				return;
			}
			Long billTypeID = listSelectedData.get(0).getBillTypeID();
			if (billTypeID == null)
				return;
			// A null or zero bill type means there is no layout to follow, so the copy keeps its
			// default form.
			if (Objects.equals(billTypeID, Long.valueOf(0L))) {
				return;
			}
			// The bill type's layoutsolution holds a form metadata id. getNumberByMetadataId turns
			// it into a form number, which the copy then opens.
			DynamicObject billTypeDO = BusinessDataServiceHelper.loadSingleFromCache(billTypeID, "bos_billtype",
					"id,layoutsolution");
			String layoutMetadatFormId = null;
			if (billTypeDO == null
					|| StringUtils.isBlank((layoutMetadatFormId = billTypeDO.getString("layoutsolution"))))
				return;
			String formId = getNumberByMetadataId(layoutMetadatFormId);
			if (formId != null) {
				copy.setViewBillFormId(formId);
			}
		} else if (StringUtils.equals(source.getOperateKey(), "printpreview")) {
			OperateOption printOp = source.getOption();
			printOp.setVariableValue("BOS_AUDIT_CUSTOMAUDITVALUE", "E,F,G,H,I");
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// The key comparison ignores case, so "GenBeforeShare" also triggers the refresh.
		if ("genbeforeshare".equalsIgnoreCase(args.getOperateKey())) {
			refreshList();
		}
	}

	private void refreshList() {
		BillList billList = this.getControl("billlistap");
		billList.refresh();
	}

	private static String getNumberByMetadataId(String metadataId) {
		DynamicObject metadata = BusinessDataServiceHelper.loadSingleFromCache(metadataId, "bos_formmeta", "id,number");
		// Returns null when no metadata is found, and the caller then leaves the copy form
		// unchanged.
		return (metadata == null) ? null : metadata.getString("number");
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if (CLOSE_CLOSE_KEY.equals(actionId)) {
			// First passes the close to the platform New operation's "listoperation" callback with
			// this page's primary key, before any new bill is started.
			CloseCallBack closeCallBack = new CloseCallBack("kd.bos.form.operate.New", "listoperation");
			CloseCallBackWraper closeCallBackWraper = new CloseCallBackWraper(this.getView().getPageId(), closeCallBack,
					this.getModel().getDataEntity().getPkValue(), true);
			IFormController srv = this.getView().getService(IFormController.class);
			srv.formClosedCallBack(closeCallBackWraper);

			// Only a non-null return triggers another "new". A plain close ends the loop.
			UserCurrentDeptInfo userInfo = (UserCurrentDeptInfo) closedCallBackEvent.getReturnData();
			if (userInfo != null) {
				this.getView().getPageCache().put("userInfo", JSON.toJSONString(userInfo));
				this.getView().invokeOperation("new");
			}

		}
	}

}
