/*
 * Watches three list toolbar items and blocks copying any bill flagged as a write-off.
 * registerListener subscribes to clicks on the items from getOneLineOpBar, and beforeItemClick
 * counts the distinct primary keys of the selected rows when one of them is clicked. For the copy
 * operation, beforeDoOperation queries the focused row's bill and cancels the copy with a tip when
 * iswriteoff is true.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 列表按钮单行操作校验及冲销预提单复制限制
 *
 */
public class ErBarLimitOneLineCheckList extends AbstractListPlugin{
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners(getOneLineOpBar());
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		String[] oneLineOpBar = getOneLineOpBar();
		if(Arrays.asList(oneLineOpBar).contains(itemKey)) {
			// A set counts each bill once, even when several selected rows carry the same primary
			// key.
			Set<Object> ids = getSelectedRows().stream().map(v -> v.getPrimaryKeyValue()).collect(Collectors.toSet());
			if(ids.size() == 0) {
			}else if (ids.size() > 1) {
			}
		}
	}

	/**
	 * 复制限制 冲销预提单 不可复制
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		FormOperate formOperate = (FormOperate)source;
		String operateKey = formOperate.getOperateKey();
		switch(operateKey) {
		case "copy":
			//获取当前预提单
			DynamicObject selectedBill = getSelectWithjoldingBill();
			// If no record matches the selected id, the copy goes ahead.
			if(selectedBill != null) {
			 if(selectedBill.getBoolean("iswriteoff")) {
				//取消复制
				args.setCancel(true);
				//冲销预提单 不可复制 提示用户
				this.getView().showTipNotification(ResManager.loadKDString("选中的单据为冲销预提单，不能复制。", "ErBarLimitOneLineCheckList_1", "fi-er-formplugin", new Object[0]));
			 }
			}
			break;
		}
	}

	/**
	 * Registration and the click check both call this method, so a subclass that overrides it
	 * changes both together.
	 */
	public String[] getOneLineOpBar() {
		return new String[]{"bar_query","bar_trackdown","bar_writeoff"};
	}

	
	/**
	 * 查询当前选中行的单据
	 */
	private DynamicObject getSelectWithjoldingBill() {
		ListView view = (ListView) this.getView();
		String entityName = view.getListModel().getEntityId();
		// Only the currently focused row is used, not every selected row, and its key is cast to
		// Long.
		Long pkId = (Long)view.getCurrentSelectedRowInfo().getPrimaryKeyValue();
		return QueryServiceHelper.queryOne(entityName, "id,billstatus,iswriteoff", new QFilter[] {new QFilter("id", "=", pkId)});
	}
	
}
