/*
 * Drives the list of checking expense bills. Filter columns are limited to certain orgpattern
 * values, and the cost company and department filter fields are handed to ShowCompanyListHelper.
 * For the send-message operation, beforeDoOperation queries the selected bills and cancels if any
 * is audited ("C") or not flagged needsend. afterDoOperation loads the same selection and passes
 * it to the message helper, reporting success or failure.
 */
package kd.fi.er.formplugin.trip.dailybiz;

import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.message.ErMessageServiceHelper;
import kd.fi.er.formplugin.daily.ShowCompanyListHelper;

public class ErCheckingExpListBillList extends AbstractListPlugin {
	// 承担公司
	private static final String SHARE_COMPANY = "costcompany";
	// 承担部门
	private static final String SHARE_DETP = "costdetp";
	// 发送消息
	private static final String SEND_MSG = "sendmsg";

	/**
	 * Holds only the helper most recently made by getShowCompanyListHelper.
	 */
	private ShowCompanyListHelper showCompanyListHelper;

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// The company helper acts before the department helper on the same args.
		this.getShowCompanyListHelper(SHARE_COMPANY).filterContainerInit(args);
		this.getShowCompanyListHelper(SHARE_DETP).filterContainerInit(args);
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		this.getShowCompanyListHelper(SHARE_COMPANY).filterContainerBeforeF7Select(args);
		this.getShowCompanyListHelper(SHARE_DETP).filterContainerBeforeF7Select(args);
	}

	/**
	 * Builds a new helper on every call and overwrites the field.
	 */
	private ShowCompanyListHelper getShowCompanyListHelper(String type) {
		this.showCompanyListHelper = new ShowCompanyListHelper(type, this);
		return this.showCompanyListHelper;
	}

	@Override
	public void filterColumnSetFilter(SetFilterEvent args) {
		super.filterColumnSetFilter(args);
		// Keeps only rows whose orgpattern is one of the three listed values.
		args.getQFilters().add(new QFilter("orgpattern", "in", new Object[] { 1, 2, 5 }));
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		String key = ((FormOperate) args.getSource()).getOperateKey();
		// The list's bill form id names the entity queried below.
		String billFormId = ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
		switch (key) {
		case SEND_MSG:
			// 消息推送只能推送未审核的
			ListSelectedRowCollection selectedRows = this.getSelectedRows();
			Object[] primaryKeyValue = selectedRows.getPrimaryKeyValues();
			// 未选择数据时提示
			if (null == primaryKeyValue || primaryKeyValue.length == 0) {
				getView().showTipNotification(ResManager.loadKDString("请选择至少一条单据进行消息推送。",
						"ErCheckingExpListBillList_01", "fi-er-formplugin", new Object[0]));
			}

			// Reads only the fields the checks and message need, for the selected primary keys.
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(billFormId,
					"id,msgcount,user,period,costdept,formid,needsend,billstatus",
					new QFilter[] { new QFilter("id", "in", primaryKeyValue) });

			// If no rows match, the method returns without cancelling the operation.
			if (null == dynamicObjects || dynamicObjects.size() == 0) {
				return;
			}

			for (DynamicObject dynamicObject : dynamicObjects) {
				// The loop stops at the first bad row. Within a row, the audited check runs before
				// the needsend check.
				if ("C".equals(dynamicObject.getString("billstatus"))) {
					getView().showTipNotification(ResManager.loadKDString("存在已审核的单据，已审核的单据无需消息推送。",
							"ErCheckingExpListBillList_05", "fi-er-formplugin", new Object[0]));
					args.setCancel(true);
					break;
				}
				if (!dynamicObject.getBoolean("needsend")) {
					getView().showTipNotification(ResManager.loadKDString("选择的单据中存在不需要推送的单据。",
							"ErCheckingExpListBillList_04", "fi-er-formplugin", new Object[0]));
					args.setCancel(true);
					break;
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key = args.getOperateKey();
		// Passed on to the message helper as the form the messages refer to.
		String billFormId = ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
		switch (key) {
		case SEND_MSG:
			ListSelectedRowCollection selectedRows = this.getSelectedRows();
			Object[] primaryKeyValue = selectedRows.getPrimaryKeyValues();
			// Loads full objects of the fixed er_checking_exp_list type, whatever billFormId is.
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(primaryKeyValue,
					EntityMetadataCache.getDataEntityType("er_checking_exp_list"));
			if (null == dynamicObjects || dynamicObjects.length == 0) {
				return;
			}
			// Any exception from sending shows the failure tip and skips the success notice.
			try {
				ErMessageServiceHelper.sendMsgOfcheckingExpList(dynamicObjects, billFormId);
			} catch (Exception e) {
				getView().showTipNotification(ResManager.loadKDString("消息推送失败。", "ErCheckingExpListBillList_02",
						"fi-er-formplugin", new Object[0]));
				return;
			}
			getView().showSuccessNotification(ResManager.loadKDString("消息推送成功。", "ErCheckingExpListBillList_03",
					"fi-er-formplugin", new Object[0]));
			break;
		default:
			break;
		}
	}
}
