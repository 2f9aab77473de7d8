/*
 * Lets a user act on one record in the exception list by publishing a message built from that
 * record. A click on "btn_doaction" needs exactly one selected row. It loads that row's business
 * id, type, operate, form id and other info, passes the record through execute to the static
 * dealExceptionInfo, and then refreshes the list. "btn_dontdeal" only shows a notice.
 * dealExceptionInfo chooses the topic and the message fields from the recorded operate and
 * business type, and passes them to ErMessagePublisher.publishMessageToMq.
 */
package kd.fi.er.formplugin.web;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.messagepublish.ErMessagePublisher;

public class ExceptionInfoListPlugin extends AbstractListPlugin {
	/**
	 * These toolbar item keys are matched in itemClick.
	 */
	private static final String BTN_DO_ACTION = "btn_doaction";
	private static final String BTN_DONT_DEAL = "btn_dontdeal";

	@Override
	public void initialize() {
		super.initialize();
		BillList list = (BillList) this.getControl("billlistap");
		// Newest records are listed first.
		list.setOrderBy("createtime desc");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		BillList billList = (BillList) getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		switch (itemKey) {
			case BTN_DO_ACTION:{
				// Exactly one row must be selected; with zero or several rows, a tip is shown and
				// nothing else happens.
				if (selectedRows.size() == 0) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
							"ExceptionInfoListPlugin_0", "fi-er-formplugin", new Object[0]));
					return;
				}
				if (selectedRows.size() > 1) {
					this.getView().showTipNotification(
							ResManager.loadKDString("不支持批量报销。", "ExceptionInfoListPlugin_1", "fi-er-formplugin", new Object[0]));
					return;
				}
				ListSelectedRow selectedRow = selectedRows.get(0);
				// The primary key is cast to Long, the type the query below is given.
				Long selectedRowId = (Long) selectedRow.getPrimaryKeyValue();
				IErDao erdao = ErDaoFactory.getInstance("er_exceptioninfo");
				// Only these fields are read from the record; the switch in dealExceptionInfo uses
				// businessid, businesstype, operate, formid and otherinfo.
				DynamicObject object = erdao.queryOne("businessid,businesstype,operate,status,formid,otherinfo,modifytime", selectedRowId);
				execute(object);
				// The list is reloaded after the message is published; this method does not change
				// the record itself.
				billList.refresh();
				break;
			}
			case BTN_DONT_DEAL:
				// This button only shows a notice and touches no data.
				this.getView().showTipNotification(
						ResManager.loadKDString("此功能暂停使用。", "ExceptionInfoListPlugin_2", "fi-er-formplugin", new Object[0]));
				break;
			default:
				break;
		}

	}

	private void execute(DynamicObject object) {
        dealExceptionInfo(object);
	}

    /**
     * Because the method is public and static, it can be called with any loaded record that
     * carries the same field names. It publishes messages and writes nothing back.
     */
    public static void dealExceptionInfo(DynamicObject object) {
        String businessId = object.getString("businessid");
        String formId = object.getString("formid");
        String businessType = object.getString("businesstype");
        String operate = object.getString("operate");
        String otherInfo = object.getString("otherinfo");
        // An operate value that matches no case publishes nothing.
        switch (operate) {
                case "save":
                case "submit":
                case "unsubmit":
                case "audit":
                case "checked": {
                    // All five operates share one message shape, and the business type alone picks
                    // the topic; a type outside the five listed sends nothing.
                    Map<String, String> msgMap = new HashMap<>();
                    msgMap.put("billId", businessId);
                    msgMap.put("operate", operate);
                    msgMap.put("businesstype", businessType);
                    if ("tripreqbill".equals(businessType)) {//差旅申请单
                        ErMessagePublisher.publishMessageToMq("fi", "fi.er.ext.tripReqBill.submit", msgMap);
                    }  else if ("tripreqbill(loan)".equals(businessType)) {//差旅申请单(借款)
                        ErMessagePublisher.publishMessageToMq("fi", "fi.er.ext.tripLoanBill.submit", msgMap);
                    }  else if ("tripreimbursebill".equals(businessType)) {//差旅报销单
                        ErMessagePublisher.publishMessageToMq("fi", "fi.er.ext.tripReimburseBill.submit", msgMap);
                    } else if ("dailyloanbill".equals(businessType)) {//日常费用申请单
                        ErMessagePublisher.publishMessageToMq("fi", "fi.er.ext.dailyLoanBill.approval", msgMap);
                    } else if ("dailyreimbursebill".equals(businessType)) {//日常费用报销单
                        ErMessagePublisher.publishMessageToMq("fi", "fi.er.ext.dailyReimburseBill.approval", msgMap);
                    }
                    break;
                }
                // 删除单据交互
                case "delete":{
                    // Delete messages carry the record's otherinfo as "easBillId" in place of
                    // operate and type, and only the three travel bill types are sent.
                    Map<String, String> deleteMsgMap = new HashMap<>();
                    deleteMsgMap.put("billId", businessId);
                    deleteMsgMap.put("easBillId", otherInfo);
                    if ("tripreqbill".equals(businessType)) {//差旅申请单
                        ErMessagePublisher.publishMessageToMq("fi", "fi.er.ext.tripReqBill.delete", deleteMsgMap);
                    }  else if ("tripreqbill(loan)".equals(businessType)) {//差旅申请单(借款)
                        ErMessagePublisher.publishMessageToMq("fi", "fi.er.ext.tripLoanBill.delete", deleteMsgMap);
                    }  else if ("tripreimbursebill".equals(businessType)) {//差旅报销单
                        ErMessagePublisher.publishMessageToMq("fi", "fi.er.ext.tripReimburseBill.delete", deleteMsgMap);
                    }
                    break;
                }
                // 上传附件交互
                case "fileUpload":{
                    // Upload messages go to a single topic whatever the type, so the type and form
                    // id travel inside the message.
                    Map<String, String> uploadMsgMap = new HashMap<>();
                    uploadMsgMap.put("billId", businessId);
                    uploadMsgMap.put("easBillId", otherInfo);
                    uploadMsgMap.put("formId", formId);
                    uploadMsgMap.put("businesstype", businessType);
                    ErMessagePublisher.publishMessageToMq("fi", "fi.er.ext.tripAttachment.upload", uploadMsgMap);
                    break;
                }

                case "updateApprover":{
                    // The record's businessid, businesstype and otherinfo are mapped to "ngId",
                    // "ngType" and "currentApprover". Unlike the other cases, this map is typed
                    // with Object values.
                    Map<String, Object> pushMap = new HashMap<>();
                    pushMap.put("ngId", businessId);
                    pushMap.put("ngType", businessType);
                    pushMap.put("currentApprover",otherInfo);
                    ErMessagePublisher.publishMessageToMq("fi", "fi.er.ext.tripLoanBill.delete", pushMap);
                }

                default:
                    break;
         }
	}

}
