/*
 * Drives the grant entry form. On new data it fills the granting user's name, number and id from
 * the request context, then loads the provider combo from the same enabled, resync-flagged
 * er_biz_info query the list uses. Picking a provider copies that provider's authorized content
 * tag into grantcontent_tag, and clicking bar_save on tbmain fires a refresh operation.
 */
package kd.fi.er.formplugin.trip.usergrant;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @description
 * 差旅云 批量授权
 *
 */
public class TripUserGrantPlugin extends AbstractFormPlugin {

	/**
	 * Only used to record failures while the new form's defaults are filled.
	 */
	private static final Log logger = LogFactory.getLog(TripUserGrantPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		addItemClickListeners("tbmain");
	}

   @Override
   public void afterCreateNewData(EventObject e) {
	   // Any failure here is logged and swallowed so the form still opens, but the steps after the
	   // failing one, such as loading the combo, are skipped.
	   try {
		   IDataModel model = this.getModel();
		   // 设置相关授权人相关信息 非必输无校验
		   RequestContext context = RequestContext.get();
		   model.setValue("grantusername",context.getUserName());
		   DynamicObject user = QueryServiceHelper.queryOne("bos_user", "number", new QFilter[]{
				   new QFilter("id", "=", context.getCurrUserId())
		   });
		   // grantusername is set first in any case, but the number and id only when a bos_user
		   // row exists for the current user id.
		   if (user != null){
			   model.setValue("grantuserno",user.getString("number"));
			   model.setValue("grantuser",context.getCurrUserId());
		   }
		   // 设置下拉列表项
		   setComboItems();
	   } catch (Exception exception) {
		   logger.error("页面 afterCreateNewData error",exception);
	   }
   }

	private void setComboItems() {
		DynamicObjectCollection enableServers = QueryServiceHelper.query("er_biz_info", "number,id,name", new QFilter[]{
				new QFilter("authorizresyncuser","=","1"),
				new QFilter("enable", "=", "1")
		});
		// With no qualifying provider, the combo is left as designed.
		if (CollectionUtils.isEmpty(enableServers)){
			return;
		}
		List<ComboItem> comboItems = Lists.newArrayListWithCapacity(enableServers.size());
		ComboEdit comboEdit = (ComboEdit) this.getView().getControl("grantservers");
		for (DynamicObject enableServer : enableServers) {
			ComboItem item = new ComboItem();
			// The provider number becomes the item value, which propertyChanged later matches
			// against the er_biz_info number.
			item.setValue(enableServer.getString("number"));
			LocaleString cn = new LocaleString();
			cn.setLocaleValue(String.valueOf(enableServer.get("name")));
			item.setCaption(cn);
			item.setItemVisible(true);
			comboItems.add(item);
		}
		comboEdit.setComboItems(comboItems);
	}

	@Override
	public void afterBindData(EventObject e) {
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		IDataModel model = this.getModel();
		switch (name){
			case "grantservers":{
				// 根据所选服务商设置授权内容
				Object newValue = changeSet[0].getNewValue();
				// queryOne yields a single row; when no provider matches, grantcontent_tag keeps
				// its previous value.
				DynamicObject dynamicObject = QueryServiceHelper.queryOne("er_biz_info", "authroziedcontent_tag", new QFilter[]{
						new QFilter("number", "in", newValue)
				});
				if (dynamicObject != null){
					model.setValue("grantcontent_tag",dynamicObject.getString("authroziedcontent_tag"));
				}
			}
			default:{}
		}
    }

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		// Of the tbmain items, only bar_save is acted on, by invoking the refresh operation.
		if (StringUtils.equals(itemKey, "bar_save")){
			// 工具栏新建下拉 保存
			this.getView().invokeOperation("refresh");
		}
	}
}
