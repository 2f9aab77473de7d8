/*
 * Blocks adding from the trip user grant list when there is nothing to grant. Before an item
 * click, it checks for enabled service providers that require user resync; if it finds none, it
 * shows a tip and cancels the click.
 */
package kd.fi.er.formplugin.trip.usergrant;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @description
 * 差旅云 批量授权
 *
 */
public class TripUserGrantListPlugin extends AbstractListPlugin {

	@Override
	public void registerListener(EventObject e) {
		addItemClickListeners("new");
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		// Any item key other than add passes through without the provider query.
		if (!StringUtils.equals("add",itemKey)){
			return;
		}
		// 是否需要 判断当前启用的服务商 中是否需要重新同步用户
		DynamicObjectCollection enableServers = QueryServiceHelper.query("er_biz_info", "number,id,name", new QFilter[]{
				new QFilter("authorizresyncuser","=","1"),
				new QFilter("enable", "=", "1")
		});
		// The click is cancelled only when no er_biz_info row has both enable and
		// authorizresyncuser equal to 1.
		if (CollectionUtils.isEmpty(enableServers)){
			getView().showTipNotification(
					ResManager.loadKDString("当前启用的服务商暂不需要授权。",  "TripUserGrantList_1", "fi-er-formplugin", new Object[0]));
			evt.setCancel(true);
		}
	}
}
