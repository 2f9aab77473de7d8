/*
 * Shared bill plugin for settlement forms. After load, it embeds er_seinvoice_entryinfo in the
 * flex_invoice container, keyed by this settlement's primary key. It also copies order flags from
 * the allorderbase reference into header fields and, when the entity has vehicletype, rebuilds
 * that combo with enabled er_trip_vehicle_setting entries ahead of the combo's own items. The
 * queryimage item syncs itinerary images for the order through the TTripService trip service.
 * afterBindData hides subbatchno when Ctrip_Billing_method is 1 or 2.
 */
package kd.fi.er.formplugin.trip.checking;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

/**
 * 结算单表单插件共用构件
 */
public class ErSettlementBillCommonPlugin extends AbstractBillPlugIn implements ClickListener, RowClickEventListener {

	private static final Log logger = LogFactory.getLog(ErSettlementBillCommonPlugin.class);

	private static final String QUERY_IMAGE = "queryimage";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(QUERY_IMAGE);
	}

	@Override
	public void afterLoadData(EventObject e) {
		// 加载发票信息
		loadSettleInfo();
		// 选择框显示
		setChoiceBoxValue();
		// Forms whose entity lacks vehicletype skip the combo rebuild entirely.
		if (getModel().getDataEntity(true).containsProperty("vehicletype")) {
			ComboEdit comboEdit = this.getControl("vehicletype");
			// 新的集合
			List<ComboItem> comboItems = new ArrayList<>();
			// 系统设置的车型
			QFilter qA = new QFilter("enable", QCP.equals, "1");
			DynamicObjectCollection dynamices = QueryServiceHelper.query("er_trip_vehicle_setting",
					"number,name,vehicletype", new QFilter[] { qA });
			// With no enabled vehicle setting, the combo keeps its original items untouched.
			if (null != dynamices && !dynamices.isEmpty()) {
				for (DynamicObject dynamice : dynamices) {
					ComboItem comboItem = new ComboItem();
					comboItem.setCaption(new LocaleString(dynamice.getString("name")));
					comboItem.setValue(dynamice.getString("number"));
					comboItems.add(comboItem);
				}
				// 将原来的车型放到新的集合
				List<ValueMapItem> comboItems1 = ((ComboProp) comboEdit.getProperty()).getComboItems();
				// The original items are appended after the settings entries, with no
				// de-duplication. For example, two enabled settings and three built-in items give
				// five entries, with the settings first.
				for (ValueMapItem valueMapItem : comboItems1) {
					ComboItem comboItem = new ComboItem();
					comboItem.setCaption(valueMapItem.getName());
					comboItem.setValue(valueMapItem.getValue());
					comboItems.add(comboItem);
				}
				// 将新的值放入当前的车型中
				comboEdit.setComboItems(comboItems);
			}
		}
		// The setValue calls in setChoiceBoxValue mark the model as changed. Resetting the flag
		// here keeps a freshly loaded bill from appearing modified.
		getModel().setDataChanged(false);
	}

	/**
	 * 选择框头部内容
	 */
	private void setChoiceBoxValue() {
		IDataModel dataModel = this.getModel();
		DynamicObject allOrderBase = (DynamicObject) dataModel.getValue("allorderbase");
		// Without an allorderbase reference, the header fields are left as loaded.
		if (allOrderBase != null) {
			// 订单是否需要开票
			dataModel.setValue("orderisinvoicerep", allOrderBase.get("needbilling"));
			dataModel.setValue("orderisrembureq", allOrderBase.get("isreimburse"));
			dataModel.setValue("bookeddatereq", allOrderBase.get("bookeddate"));
			dataModel.setValue("orderisapproverep", allOrderBase.get("isapprove"));
			dataModel.setValue("reimbursenum",allOrderBase.get("reimbursenum"));
			// isconfirm exists only on some settlement forms, so it is copied only when the
			// property is present.
			if (null != dataModel.getProperty("isconfirm")) {
				// 订单确认
				dataModel.setValue("isconfirm", allOrderBase.get("isconfirm"));
			}
		}
	}

	private void loadSettleInfo() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("er_seinvoice_entryinfo");
		OpenStyle openStyle = formShowParameter.getOpenStyle();
		openStyle.setShowType(ShowType.InContainer);
		openStyle.setTargetKey("flex_invoice");
		// The settleid parameter gives the embedded form the primary key of the settlement whose
		// invoice rows it shows.
		formShowParameter.setCustomParam("settleid", getModel().getDataEntity().getPkValue());
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.click(evt);
		String key = evt.getItemKey();
		switch (key) {
		// 行程单影像查询按钮
		case QUERY_IMAGE:
			// The server field holds a supplier name, and only CHAILVYIHAO is accepted here.
			if(!Supplier.CHAILVYIHAO.name().equals(getModel().getValue("server"))){
				this.getView().showErrorNotification(ResManager.loadKDString("该功能暂时只支持差旅壹号。","ErSettlementBillCommonPlugin_01", "fi-er-formplugin", new Object[0]));
				return;
			}

			String ordernum = getModel().getDataEntity(true).getString("ordernum");
			ITripService tTripServiceImage = TripServiceFactory.getTripService("TTripService");
			Map<String, Object> params = new HashMap<>();
			List<String> orderIds = new ArrayList<>();
			// Only the part of ordernum before the first hyphen is sent. For example, "123-1"
			// becomes "123", and a number with no hyphen is sent whole.
			orderIds.add(ordernum.split("-")[0]);
			params.put("orderIds", orderIds);
			// A failure is logged and shown with its message, and the early return skips the
			// success notification.
			try {
				//同步行程单影像文件
				tTripServiceImage.synImageFromTrip(params);
			} catch (Exception e) {
				logger.info("行程单影像获取失败：{}", e);
				this.getView().showTipNotification(String.format(ResManager.loadKDString("获取行程单影像失败，%s","ErSettlementBillCommonPlugin_02", "fi-er-formplugin", new Object[0]), e.getMessage()));
				return;
			}
			this.getView().showSuccessNotification(String.format(ResManager.loadKDString("行程单影像获取成功。","ErSettlementBillCommonPlugin_03", "fi-er-formplugin", new Object[0])));
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// 结算方式参数为1或2时隐藏子批次号
		int paramValue = TripSyncConfigUtil.getIntValue("Ctrip_Billing_method", 1);
		// Any other parameter value leaves subbatchno visible.
		if (paramValue == 1 || paramValue == 2) {
			this.getView().setVisible(Boolean.FALSE, "subbatchno");
		}
	}
}
