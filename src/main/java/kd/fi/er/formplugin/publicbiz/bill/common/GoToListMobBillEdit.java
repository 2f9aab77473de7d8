/*
 * Links a PC bill form to the mobile bill list it was opened from. On closing, if the parent
 * view's entity id contains "moblist", the form refreshes that parent and sends it the queued form
 * actions. After a successful submit, it closes the parent view. When the form was shown in
 * add-new, submit or edit status, it also reopens the mobile bill list through ShowPageUtils with
 * the form id, a list template for certain bill types and a need_refresh flag.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.ShowPageUtils;

/**
 * 单据 PC 跳转 移动
 *
 */
public class GoToListMobBillEdit extends AbstractBillPlugIn{
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// 关闭时刷新移动端列表父页面
		super.beforeClosed(e);
		IFormView parentView = getView().getParentView();
		if (parentView != null && parentView.getEntityId().contains("moblist")) {
			parentView.updateView();// 刷新父页面
			// updateView only queues the refresh on the parent, and sending the form action pushes
			// it to the client page.
			getView().sendFormAction(parentView);
		}
	}
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// 操作结束监听
		super.afterDoOperation(afterDoOperationEventArgs);
		IOperationResult result = afterDoOperationEventArgs.getOperationResult();
		// A missing or failed result returns early, so a failed submit leaves both views open.
		if (result == null || !result.isSuccess()) { // 若没有结果或者操作不成功,则退出
			return;
		}
		String key = afterDoOperationEventArgs.getOperateKey();
		switch(key) {
		case "submit"://在新增、提交或修改状态下提交成功时,跳转至移动端列表并刷新
			IFormView view = this.getView();
			// The parent view is read without a null check, so this branch assumes the form has a
			// parent.
			view.getParentView().close();//关闭父界面
			view.sendFormAction(this.getView().getParentView());
			
			//跳转
			String formID = view.getEntityId();
			BillShowParameter billShowParameter = (BillShowParameter) view.getFormShowParameter();
			// Statuses are compared by their numeric value, and any other status, such as view,
			// closes the parent without reopening the list.
			if(billShowParameter.getBillStatus().getValue() == BillOperationStatus.ADDNEW.getValue()
					|| billShowParameter.getBillStatus().getValue() ==BillOperationStatus.SUBMIT.getValue()
					|| billShowParameter.getBillStatus().getValue() ==BillOperationStatus.EDIT.getValue()) {
				Map<String, Object> paramMap = new HashMap<>(2);
				paramMap.put("formId", formID);
				// 部分单据类型使用移动列表模板
				if (ErEntityTypeUtils.isReimCtlApplyBill(formID) || ErEntityTypeUtils.isPrePayBill(formID)
						|| ErEntityTypeUtils.isApplyPayBill(formID)
						|| ErEntityTypeUtils.isApplyProjectBill(formID)) {
					// Only these four bill kinds get "bos_moblist", and the others carry no
					// templateId entry.
					String templateId = "bos_moblist";
					paramMap.put("templateId", templateId);
				}
				// 把need_refresh 状态透到移动端
				Map<String, Object> customParam = new HashMap<>(1);
				// need_refresh travels inside the customParam map, not as a top-level entry of
				// paramMap.
				customParam.put("need_refresh", "Y");
				paramMap.put("customParam", customParam);
				ShowPageUtils.showMobileBillList(paramMap, this);
			}
			break;
		}
	}
	
}
