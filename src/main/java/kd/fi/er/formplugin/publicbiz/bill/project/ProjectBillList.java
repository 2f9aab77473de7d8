/*
 * Guards the change, turn-up and turn-down toolbar buttons of a bill list, and all three run the
 * same check. A click is cancelled with a tip when a change bill already built from any selected
 * bill is still in status A, B or C. It is also cancelled when the selected bills span more than
 * one cost company or applicant company. The operation type is then cached under "changeoOpType",
 * where the edit form opened from this list reads it from its parent page.
 */
package kd.fi.er.formplugin.publicbiz.bill.project;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProjectBillList extends AbstractListPlugin{
	private static final String BAR_CHANGE = "bar_change";
	private static final String EXPENSEENTRYENTITY_SOURCEBILLNO = "expenseentryentity.wbsrcbillno";
	private static final String TURNUP = "turnup";
	private static final String TURNDOWN = "turndown";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners(new String[]{BAR_CHANGE, TURNUP, TURNDOWN});
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			case BAR_CHANGE:
				checkChangePush(evt,"pushchange");
				break;
			case TURNUP:
				checkChangePush(evt,"turnup");
				break;
			case TURNDOWN:
				checkChangePush(evt,"turndown");
				break;
		}
	}

	private void checkChangePush(BeforeItemClickEvent evt,String changeoOpType) {
		IListView listView = (IListView) getView();
		String entityName = listView.getListModel().getEntityId();
		ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
		// Selected bill numbers are matched against the wbsrcbillno of existing change bills'
		// expense rows.
		List<String> sourcebillnos = selectedRows.stream().map(ListSelectedRow::getBillNo).collect(Collectors.toList());
		DynamicObjectCollection objs = QueryServiceHelper.query(entityName, "billstatus",
				new QFilter[]{new QFilter(EXPENSEENTRYENTITY_SOURCEBILLNO, "in", sourcebillnos).and("detailtype","=","biztype_changebill")});
		Set<String> status = objs.stream().map(o -> o.getString("billstatus")).collect(Collectors.toSet());
		// Only change bills in status A, B or C block a new change; bills in other statuses are
		// ignored.
		if(status.contains("A") || status.contains("B") || status.contains("C")){
			getView().showTipNotification(ResManager.loadKDString("存在未完成的变更单，请先完成变更后，再发起新变更。", "ProjectBillList_0", "fi-er-formplugin"));
            evt.setCancel(true);
			return;
		}
		//申请人公司或费用承担公司不能为多种情况
		objs = QueryServiceHelper.query(entityName, "costcompany.id,company.id",
				new QFilter[]{new QFilter("billno", "in", sourcebillnos)});
		// Counts distinct company ids over the selected bills; two bills with different cost
		// companies give 2, which cancels the click.
		long costdeptcount = objs.stream().map(o -> o.getLong("costcompany.id")).distinct().count();
		long companycount = objs.stream().map(o -> o.getLong("company.id")).distinct().count();

		if(costdeptcount >1  || companycount > 1){
			getView().showTipNotification(ResManager.loadKDString("申请人公司或费用承担公司不同，请重新选择。", "ProjectBillList_1", "fi-er-formplugin"));
			evt.setCancel(true);
        }
		// Stored in this list's page cache under the same key the edit form reads from its parent
		// page to choose changetype A, B or C.
		getView().getPageCache().put("changeoOpType", changeoOpType);
	}
}
