/*
 * Handles the "view receipt" list button before its click goes on: fewer or more than one distinct
 * selected bill shows a tip and cancels the event. Otherwise the bill id, the list's entity id and
 * the event go to ViewReceiptUtils.viewReceipt.
 */
package kd.fi.er.formplugin.daily.web;

import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.er.business.utils.ViewReceiptUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 查看回单
 */
@Deprecated
public class ViewReceiptBillListCommonPlugin extends AbstractListPlugin {

	/**
	 * 查看回单
	 */
    private static final String BAR_VIEWRECEIPT = "bar_viewreceipt";
	
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[]{BAR_VIEWRECEIPT});
	}

	@Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if(StringUtils.equals(itemKey, BAR_VIEWRECEIPT)){
            // A set of primary keys, so several rows of the same bill still count as one.
            Set<Object> ids = getSelectedRows().stream().map(v->v.getPrimaryKeyValue()).collect(Collectors.toSet());
            if (ids.size() == 0  || ids.size() > 1 ) {
                getView().showTipNotification(ResManager.loadKDString("请仅选择一条数据进行查看。", "ViewReceiptBillListCommonPlugin_1", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ViewReceiptUtils.viewReceipt(this.getView(),(Long) getSelectedRows().get(0).getPrimaryKeyValue(), ((IListView)this.getView()).getListModel().getEntityId(),evt);
            
        }
    }
    

}
