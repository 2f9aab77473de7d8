/*
 * A list plugin for repayment bills that drives two toolbar actions through modal dialogs and
 * their close callbacks. "create" opens a picker; its result maps each source entity number to
 * chosen rows, and each group is pushed by BOTP conversion into repayment bills. "bar_selrec"
 * checks that exactly one bill is selected, that the user has permission and that the bill has no
 * BOTP link yet, then opens an association dialog. The receipts returned from it are compared with
 * the bill's "recentry" rows; the bill is saved and its BOTP links are updated. afterBindData
 * hides buttons according to configuration and the "fromReport" parameter.
 */
package kd.fi.er.formplugin.daily.web;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.botp.Push;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.RepaymentAssociateUtil;
import kd.fi.er.common.ErBillStatusEnum;

import org.apache.commons.lang3.StringUtils;

//归还单单据
public class RepaymentBillListPlugin extends AbstractListPlugin{

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering the "toolbarap" toolbar routes its button clicks to itemClick.
		this.addItemClickListeners(new String[] { "toolbarap" });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if(StringUtils.equals("create", evt.getItemKey())) {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("er_botp_repaybilllist");
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "er_botp_repaybilllist"));
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			getView().showForm(formShowParameter);
			
		}else if("bar_selrec".equals(evt.getItemKey())) {
			ListView list = (ListView) this.getView();
			ListSelectedRowCollection selectedRows = list.getSelectedRows();
			if(selectedRows.size() == 0) {
				getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "RepaymentBillListPlugin_0", "fi-er-formplugin", new Object[0]));
				return;
			}
			// Keys go into a set, so repeated rows of one bill count once, and only two or more
			// distinct bills are refused.
			Set<Object> selectrowMap = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
			if(selectrowMap.size()>1) {
				getView().showTipNotification(ResManager.loadKDString("不支持批量关联收款单。", "RepaymentBillListPlugin_1", "fi-er-formplugin", new Object[0]));
				return;
			}
			
			if (!RepaymentAssociateUtil.hasPermissionForAssoiate(getView())) {
				getView().showTipNotification(ResManager.loadKDString("您没有关联收款的权限，请联络管理员。", "RepaymentBillListPlugin_2",
						"fi-er-formplugin", new Object[0]));
				return;
			}
			// Only "buildrelationway" is read, which is what hasBOTPRelation is given to decide
			// whether the bill is already linked by a push.
			QFilter qFilter = new QFilter("id","=",selectedRows.get(0).getPrimaryKeyValue());
			DynamicObject repaymentBill = QueryServiceHelper.queryOne("er_repaymentbill", "buildrelationway", new QFilter[] {qFilter});
			if(RepaymentAssociateUtil.hasBOTPRelation(repaymentBill)) {
				getView().showTipNotification(ResManager.loadKDString("单据已下推收款单，无法关联收款。", "RepaymentBillListPlugin_3", "fi-er-formplugin", new Object[0]));
				return;
			}
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("er_botp_repay_rec");
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "er_botp_repay_rec"));
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The dialog gets the bill id and selType "list"; on close, the "er_botp_repay_rec"
			// callback id brings the chosen receipts back to closedCallBack.
			formShowParameter.setCustomParam("repaymentbillId", selectedRows.get(0).getPrimaryKeyValue());
			formShowParameter.setCustomParam("selType", "list");
			getView().showForm(formShowParameter);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// The action id is the one given to CloseCallBack in itemClick, and it selects how the
		// return data is cast.
		String actionId = closedCallBackEvent.getActionId();
		if (actionId.equals("er_botp_repay_rec") ) {
			List<Object> returnData = (List<Object>) closedCallBackEvent.getReturnData();
			if (returnData != null) {
				ListView list = (ListView) this.getView();
				ListSelectedRowCollection selectedRows = list.getSelectedRows();
				// The first currently selected row is taken as the bill being associated, matching
				// the single bill itemClick allowed.
				surRepayment(selectedRows.get(0).getPrimaryKeyValue(),returnData);
				
			}
		} else if(StringUtils.equals("er_botp_repaybilllist", actionId)) {
			// Each key is a source entity number and its value the rows chosen from it; a null
			// return ends here without pushing.
			Map<String,List<ListSelectedRow>> returnData = (Map<String,List<ListSelectedRow>> )closedCallBackEvent.getReturnData();
			if(returnData == null) {
				return;
			}
			for(Map.Entry<String,List<ListSelectedRow>> entry:returnData.entrySet()) {
				
				doPush(entry.getKey(),entry.getValue());
			}
		}
	}

	private void surRepayment(Object pk,List<Object> returnData) {
		DynamicObject repaymentBill = BusinessDataServiceHelper.loadSingle(pk, "er_repaymentbill");
		DynamicObjectCollection recCollection = repaymentBill.getDynamicObjectCollection("recentry");
		// Old and new receipt ids are compared as lists: with old [1, 2] and new [2, 3], del
		// becomes [1] and add becomes [3].
		List<Long> oldEntry = recCollection.stream().map(v -> v.getLong("recbillid")).collect(Collectors.toList());
		List<Long> newEntry = returnData.stream().map(v -> ((DynamicObject)v).getLong("id")).collect(Collectors.toList());
		List<Long> del = oldEntry.stream().filter(v -> (!newEntry.contains(v))).collect(Collectors.toList());
		List<Long> add = newEntry.stream().filter(v -> (!oldEntry.contains(v))).collect(Collectors.toList());
		// A single | rather than || makes both the delete and the fill run every time; needUpdate
		// is true if either reports a change.
		boolean needUpdate = RepaymentAssociateUtil.delRecEntry(recCollection,del)| RepaymentAssociateUtil.fillRecEntry(recCollection, returnData,add);
		
		if(needUpdate) {
			// The status moves only when the entry count crosses zero: E becomes G when receipts
			// are linked, and G goes back to E when none remain; any other status is kept.
			if(recCollection.size()>0 && ErBillStatusEnum.E.toString().equals(repaymentBill.getString("billstatus") )) {
				repaymentBill.set("billstatus", ErBillStatusEnum.G.toString());
				
			}
			else if(recCollection.size() == 0 && ErBillStatusEnum.G.toString().equals(repaymentBill.getString("billstatus") )) {
				repaymentBill.set("billstatus", ErBillStatusEnum.E.toString());
			}
			// buildrelationway is "2" while receipt entries exist and a single space once they are
			// all gone.
			if(recCollection.size() >0 ) {
				repaymentBill.set("buildrelationway", "2");
			}
			else {
				repaymentBill.set("buildrelationway", " ");
			}
			SaveServiceHelper.save(new DynamicObject[] {repaymentBill});
			getView().invokeOperation("refresh");
			
		}
		
		// Link removal and building run after the save and outside the needUpdate check, using the
		// bill id and the dropped receipt ids.
		if(del.size() > 0) {
			
			RepaymentAssociateUtil.removeBOTPRelation((Long)repaymentBill.getPkValue(),del.toArray(new Long[] {}));
		}
		if(add.size() > 0) {
			// The whole entry collection is passed, not just the added ids.
			RepaymentAssociateUtil.buildBOTPRelation(recCollection);
		}
	}
	
	
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		e.getParameter();
	}
	
	private void doPush(String source,List<ListSelectedRow> rows) {
		if(rows.size() == 0) {
			return;
		}
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber(source);
        pushArgs.setTargetEntityNumber("er_repaymentbill");
        pushArgs.setSelectedRows(rows);
        ConvertOperationResult convertResult = ConvertServiceHelper.push(pushArgs);
        // A successful push with one cached page opens that bill, and one with several pages opens
        // the multi-bill view; a failure or a result with no pages shows the push report instead.
        if (convertResult.isSuccess() && convertResult.getCachePageIds().size() != 0) {
            if (convertResult.getCachePageIds().size() == 1) {
                Push.showTargetBill(getView(), pushArgs, convertResult, false);
            } else {
                Push.showMultiTargetBills(getView(), pushArgs, convertResult, false);
            }
        } else {
            Push.showReport(getView(), pushArgs, convertResult);
        }
		
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
		// When this configuration flag is true, the association button is hidden.
		if(ErStdConfig.getBoolean("repaymentbill_relate_casrecbill")){
			getView().setVisible(Boolean.FALSE, new String[] { "bar_selrec" });
		}
		
		Object fromReport = map.get("fromReport");
		if(!(map == null || null == fromReport)) {
			// When opened from a report, the filter and the whole toolbar are hidden, so neither
			// create nor association can be started.
			if((Boolean) fromReport) {
				this.getView().setVisible(false, new String[] { "filtercontainerap" });
				this.getView().setVisible(false, new String[] { "toolbarap" });
			}
		}
	}
}
