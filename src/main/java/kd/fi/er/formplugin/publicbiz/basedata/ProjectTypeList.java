/*
 * Guards and runs the "barrelbill" toolbar action on the project type list. Before the click it
 * checks three things: that rows are selected, that every selected row was created by the
 * organization stored in the page cache under "createOrg", and that the user has edit permission
 * on "er_projecttype" for at least one organization. Each failed check shows its own tip and
 * cancels the event. On the click itself, the selected primary keys are handed to the
 * "er_projecttype_setting" page in a new tab, and when that page closes the "billlistap" list is
 * reloaded.
 */
package kd.fi.er.formplugin.publicbiz.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.er.common.ShowPageUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 项目类型列表
 *
 */
public class ProjectTypeList extends AbstractListPlugin {

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);

		String itemKey = evt.getItemKey();
		if ("barrelbill".equals(itemKey)) {

			// The three checks run one after another without returning early, so a single click
			// can show more than one tip. Each failing check cancels the event on its own.
			if (this.getSelectedRows().isEmpty()) {

				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ProjectTypeList_2",
						"fi-er-formplugin", new Object[] {}));
				evt.setCancel(true);

			}

			// Example: the selected rows were created by orgs 100 and 200, and the page cache
			// holds 100; since 200 differs, the action is refused. "createOrg" must hold a numeric
			// string, or Long.parseLong throws.
			Set<Long> createOrgs = this.getSelectDataCreateOrg(this.getSelectedRows());
			long useOrgId = Long.parseLong(this.getPageCache().get("createOrg"));
			if (createOrgs.stream().filter(v -> !v.equals(useOrgId)).findAny().isPresent()) {
				this.getView().showTipNotification(ResManager.loadKDString("无法修改非本组织创建的数据。",
						"ProjectTypeList_0", "fi-er-formplugin", new Object[]{}));
				evt.setCancel(true);

			}

			if (!this.checkHasEditRight()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("无数据修改权限。", "ProjectTypeList_1", "fi-er-formplugin", new Object[] {}));
				evt.setCancel(true);
			}

		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		String itemKey = evt.getItemKey();
		if ("barrelbill".equals(itemKey)) {

			ListSelectedRowCollection selectedRows = this.getSelectedRows();
			// Sized to the selection, since there is exactly one primary key per selected row.
			List<Object> pkIds = new ArrayList<>(selectedRows.size());
			for (ListSelectedRow selectedRow : selectedRows) {
				pkIds.add(selectedRow.getPrimaryKeyValue());
			}

			Map<String, Object> params = new HashMap<>(2);
			params.put("pkIds", pkIds);

			// The keys travel under "pkIds". The callback action id must match the one tested in
			// closedCallBack, or the list is not reloaded.
			ShowPageUtils.openDynamicPage(this.getView(), StringUtils.EMPTY, "er_projecttype_setting", ShowType.MainNewTabPage,
					params, new CloseCallBack(this, "actionIdErProjectType"));

		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);

		// 弹窗回调
		String actionId = closedCallBackEvent.getActionId();
		// Other popups closing on this list reach this method too, so only the settings page's
		// action id triggers the reload.
		if ("actionIdErProjectType".equals(actionId)) {
			BillList billList = this.getView().getControl("billlistap");
			billList.refresh();

		}

	}

	/**
	 * 获取选中的数据的组织
	 *
	 * @param selectedRowCollection 选中数据
	 * @return 返回组织id集合
	 */
	private Set<Long> getSelectDataCreateOrg(ListSelectedRowCollection selectedRowCollection) {
		// Loads only the createorg field for the selected keys through the cache-backed load. The
		// result is a set, so rows created by the same org collapse into one entry.
		List<Object> pks = selectedRowCollection.stream().map(ListSelectedRow::getPrimaryKeyValue)
				.collect(Collectors.toList());
		Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("er_projecttype",
				"createorg", new QFilter[] {new QFilter("id", "in", pks)});

		return loadFromCache.values().stream().map(v -> v.getLong("createorg.id")).collect(Collectors.toSet());
	}

	/**
	 * 校验用户是否具有权限控制策略当前组织的数据修改权限
	 *
	 * @return 当前用户返回修改权限
	 */
	private boolean checkHasEditRight() {
		// A missing user id fails at once. Otherwise the user passes when the permission result is
		// non-null and either grants all organizations or lists at least one permitted
		// organization.
		boolean flag = true;
		String userId = RequestContext.get().getUserId();
		if (StringUtils.isEmpty(userId)) {
			return false;
		}

		String appId = this.getView().getFormShowParameter().getAppId();
		HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(userId), appId,
				"er_projecttype", "4715a0df000000ac");
		flag = allPermOrgs != null && (allPermOrgs.hasAllOrgPerm() || !allPermOrgs.getHasPermOrgs().isEmpty());

		return flag;
	}

}
