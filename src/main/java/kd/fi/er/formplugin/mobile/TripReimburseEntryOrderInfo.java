/*
 * Fills a mobile entry grid with the current user's hotel, flight and car orders, and opens
 * supplier pages to change or cancel a chosen order. When the form is opened from
 * er_unconfirmbillinfo, afterCreateNewData builds one filter set per order form and fetches
 * orders, either unreimbursed ones or those matching a passed bill number. It appends one
 * orderentry row per order and hands each row to initOrder, which copies that order's fields onto
 * it. The server and oriordernum values written by initOrder are what click later reads to choose
 * between the ZHONGXING external form, the CTrip login and the TTripService order list.
 */
package kd.fi.er.formplugin.mobile;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang.StringUtils;

public class TripReimburseEntryOrderInfo extends AbstractMobFormPlugin {

	@Override
	public void initialize() {
		super.initialize();
		// Without registering these two label keys, click would never be raised for the change and
		// cancel labels.
		addClickListeners(new String[] { "labelap_change","labelap_cancel" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		FormShowParameter showParameter = getView().getFormShowParameter();
		Map<String, Object> mapCustomParam = showParameter.getCustomParams();
		String billNo = (String) mapCustomParam.get("billNo");

		String parentFormId = getView().getFormShowParameter().getParentFormId();
		String orderformid = null;
		DynamicObjectCollection orderInfos = null;
		DynamicObject orderInfo = null;
		IDataModel model = this.getModel();
		// The entry is only populated when the form is opened from the unconfirmed-bill form; from
		// any other parent it stays empty.
		if ("er_unconfirmbillinfo".equalsIgnoreCase(parentFormId)) {

			List<String> orderformidList = new ArrayList<>(4);
			orderformidList.add("er_hotelbill");
			orderformidList.add("er_planebill");
			orderformidList.add("er_vehiclebill");
			long currUserId = RequestContext.get().getCurrUserId();
			// The opener must supply isReimburse and currencyId as custom params; isReimburse both
			// filters the orders and is stored on each row.
			boolean isReimburse = (Boolean) mapCustomParam.get("isReimburse");
			// Common filter: the reimbursed flag matches, and the total amount is neither zero nor
			// the initial order amount returned by ConvertUtil.
			QFilter filters = new QFilter("isreimburse", "=", isReimburse).and("totalamount", "!=", BigDecimal.ZERO)
					.and("totalamount", "!=", ConvertUtil.getOrderAmountInit());
			QFilter filterProducttype = new QFilter("producttype", "!=", "2");
			QFilter filterServicefeePaytype = new QFilter("servicefeepaytype", "!=", "2");
			Map<String, QFilter[]> orderFormIdAndQfilterMap = Maps.newHashMapWithExpectedSize(16);
			// Each order form gets its own filter array. The user must be the booker or, for hotel
			// and plane, the traveller, or, for vehicle, the passeger. Plane excludes producttype
			// 2, hotel and vehicle exclude servicefeepaytype 2, and vehicle also requires
			// vehicletype 2.
			orderformidList.forEach(formId -> {
				QFilter sourceBookedFilter = new QFilter("sourcebookedid", "=", currUserId);
				QFilter planeAndHotelFilter = new QFilter("sourcetravelerid", "=", currUserId);
				QFilter vehicleAndTrainFilter = new QFilter("passeger", "=", currUserId);
				QFilter[] qFilters = null;
				sourceBookedFilter.clearNests();
				switch (formId) {
				case "er_hotelbill":
					qFilters = new QFilter[] { sourceBookedFilter.or(planeAndHotelFilter), filterServicefeePaytype,filters };
					break;
				case "er_planebill":
					qFilters = new QFilter[] { sourceBookedFilter.or(planeAndHotelFilter), filterProducttype,  filters };
					break;
				case "er_vehiclebill":
					qFilters = new QFilter[] { sourceBookedFilter.or(vehicleAndTrainFilter), filterServicefeePaytype, filters,
							new QFilter("vehicletype", "=", "2") };
					break;
				default:
					break;
				}
				orderFormIdAndQfilterMap.put(formId, qFilters);
			});

			int currencyId = (Integer) mapCustomParam.get("currencyId");

			// Forms are processed in list order, so rows appear as hotel orders, then plane
			// orders, then vehicle orders.
			for (int i = 0; i < orderformidList.size(); i++) {
				orderformid = orderformidList.get(i);
				// With no bill number, the prebuilt filters select the matching orders. With a
				// bill number, orders are looked up by that number and the reimbursed flag
				// instead, and the prebuilt filters are not used.
				if(StringUtils.isBlank(billNo)) {
					orderInfos = CommonServiceHelper.getTripOrderNotReimburse(orderformid, orderFormIdAndQfilterMap.get(orderformid));
				} else {
					orderInfos = CommonServiceHelper.getTripOrderByNumber(orderformid, billNo, isReimburse);
				}
				// Rows are appended after those added for earlier forms. With 3 hotel rows already
				// present and 2 plane orders found, initIndex is 3 and initOrderCount is 5, so j
				// takes 3 and 4 while orderIndex reads orders 0 and 1.
				int initIndex = 0;
				initIndex += model.getEntryRowCount("orderentry");
				int initOrderCount = orderInfos.size();
				initOrderCount+= initIndex;
				if (initOrderCount > 0) {
					int orderIndex = 0;
					for(int j = initIndex; j < initOrderCount; j++) {
						orderInfo = orderInfos.get(orderIndex);
						orderIndex++;
						model.createNewEntryRow("orderentry");
						// currencyId arrives as an Integer and is turned into a long through its
						// string form before being set.
						model.setValue("currency",Long.parseLong(String.valueOf(currencyId)),j);
						model.setValue("isReimburse",isReimburse,j);
						initOrder(model, orderInfo, orderformid, j);
					}
				}
			}

		}
	}

	/**
	 * Writes one order onto entry row index; orderformid is always set, the other fields only when
	 * orderInfo is non-null. Each form id adds its own title and detail fields, then the shared
	 * amount, order number, status, server and parent order number are written.
	 */
	private void initOrder(IDataModel model, DynamicObject orderInfo, String orderformid, int index) {

		model.setValue("orderformid", orderformid, index);
		if (null != orderInfo) {
			Object totalamount = orderInfo.get("totalamount");
			String orderNum = orderInfo.getString("orderNum");
			String orderstatus = orderInfo.getString("orderstatus");
			if ("er_planebill".equalsIgnoreCase(orderformid)) {
				model.setValue("title", ResManager.loadKDString("机票订单编号", "TripReimburseEntryOrderInfo_0",
						"fi-er-formplugin", new Object[0]), index);
				Date takeofftime = orderInfo.getDate("takeofftime");
				Date landingtime = orderInfo.getDate("landingtime");
				String fromcityname = orderInfo.getString("fromcityname");
				String tocityname = orderInfo.getString("tocityname");
				String airlinename = orderInfo.getString("airlinename");
				String flightno = orderInfo.getString("flightno");
				model.setValue("takeofftime", takeofftime, index);
				model.setValue("landingtime", landingtime, index);
				model.setValue("fromcityname", fromcityname, index);
				model.setValue("tocityname", tocityname, index);
				model.setValue("airlinename", airlinename, index);
				model.setValue("flightno", flightno, index);
			}
			if ("er_hotelbill".equalsIgnoreCase(orderformid)) {
				model.setValue("title", ResManager.loadKDString("酒店订单编号", "TripReimburseEntryOrderInfo_1",
						"fi-er-formplugin", new Object[0]), index);
				String hotelname = orderInfo.getString("hotelname");
				hotelname = hotelname.length() > 15 ? hotelname.substring(0, 10) + "..." : hotelname;
				Object roomcount = orderInfo.get("roomcount");
				Date checkindate = orderInfo.getDate("checkindate");
				Date checkoutdate = orderInfo.getDate("checkoutdate");
				String hoteladdress = orderInfo.getString("hoteladdress");
				// Addresses longer than 15 characters are cut to their first 15 characters plus an
				// ellipsis for display.
				hoteladdress = hoteladdress.length() > 15 ? hoteladdress.substring(0, 15) + "..." : hoteladdress;
				model.setValue("startdate", checkindate, index);
				model.setValue("enddate", checkoutdate, index);
				model.setValue("hotelname", hotelname, index);
				model.setValue("hoteladdress", hoteladdress, index);
				// The night count comes from the helper using the check-in and check-out dates. It
				// is shown through a localized pattern, as is the room count below.
				Long nightcount = CommonServiceHelper.calcHotelNightDays(checkindate, checkoutdate);
				model.setValue("nightcount", String.format(
						ResManager.loadKDString("%1$s晚   /", "TripReimburseEntryOrderInfo_8", "fi-er-formplugin", new Object[0]), nightcount),
						index);
				model.setValue("roomcount", String.format(ResManager.loadKDString("%1$s间", "TripReimburseEntryOrderInfo_9",
						"fi-er-formplugin", new Object[0]), roomcount), index);
			}
			if ("er_vehiclebill".equalsIgnoreCase(orderformid)) {
				Date usetime0 = orderInfo.getDate("usetime");
				// usetime receives a formatted text copy and usetimel the raw date; both are left
				// unset when the order has no use time.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				if (null != usetime0) {
					String time = sdf.format(usetime0);
					model.setValue("usetime", time, index);
					model.setValue("usetimel", usetime0, index);
				}

				model.setValue("title", ResManager.loadKDString("用车订单编号", "TripReimburseEntryOrderInfo_4",
						"fi-er-formplugin", new Object[0]), index);
				model.setValue("departaddress", orderInfo.get("departaddress"), index);
				model.setValue("arriveaddress", orderInfo.get("arriveaddress"), index);
				model.setValue("cityname", orderInfo.get("cityname"), index);
			}
			model.setValue("totalamount", totalamount, index);
			model.setValue("orderNum", orderNum, index);
			model.setValue("orderstatus", orderstatus, index);

			// server decides which supplier page click opens, and oriordernum, taken from
			// parentordernum, is the order number that gotoCTripUI sends.
			model.setValue("server", orderInfo.getString("server"), index);

			model.setValue("oriordernum",orderInfo.getString("parentordernum"),index);
		}
	}

	/**
	 * Reads orderformid and server from the model and routes both labels by supplier. ZHONGXING
	 * opens er_externalsystem with a hotelorder or domairorder parameter set, XIECHENG goes
	 * through gotoCTripUI, and CHAILVYIHAO opens the supplier order list; any other server does
	 * nothing. The two labels differ only in the caption given to the external form.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		IDataModel model = this.getModel();
		String orderformid = (String)model.getValue("orderformid");
		switch (key) {
			case "labelap_change":
				if(Supplier.ZHONGXING.name().equals(model.getValue("server"))) {
					if("er_hotelbill".endsWith(orderformid)){
						showPage(new FormModel("er_externalsystem", ResManager.loadKDString("退改签", "TripReimburseEntryOrderInfo_5", "fi-er-formplugin", new Object[0]), "5", false, getZteSsoOrderParameter("hotelorder")));
					}else{
						showPage(new FormModel("er_externalsystem", ResManager.loadKDString("退改签", "TripReimburseEntryOrderInfo_5", "fi-er-formplugin", new Object[0]), "5", false, getZteSsoOrderParameter("domairorder")));
					}
				}else if(Supplier.XIECHENG.name().equals(model.getValue("server"))){
					gotoCTripUI(model,orderformid);
        		}else if(Supplier.CHAILVYIHAO.name().equals(model.getValue("server"))){
					gotoTravelNoOneTirpList();
				}
				break;
			case "labelap_cancel":
				if(Supplier.ZHONGXING.name().equals(model.getValue("server"))) {
					if ("er_hotelbill".endsWith(orderformid)) {
						showPage(new FormModel("er_externalsystem", ResManager.loadKDString("退订", "TripReimburseEntryOrderInfo_6", "fi-er-formplugin", new Object[0]), "5", false, getZteSsoOrderParameter("hotelorder")));
					} else {
						showPage(new FormModel("er_externalsystem", ResManager.loadKDString("退订", "TripReimburseEntryOrderInfo_6", "fi-er-formplugin", new Object[0]), "5", false, getZteSsoOrderParameter("domairorder")));
					}
				}else if(Supplier.XIECHENG.name().equals(model.getValue("server"))){
					gotoCTripUI(model,orderformid);
				}else if(Supplier.CHAILVYIHAO.name().equals(model.getValue("server"))){
					gotoTravelNoOneTirpList();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Builds login parameters for the CTripService trip service, including this view and a mobile
	 * flag. Business type and site follow the order form, the order number is the row's
	 * oriordernum, and the employee number is the logged-in user's number. An unmatched form id
	 * leaves business type and site out.
	 */
	private void gotoCTripUI(IDataModel model,String orderformid){
		Map<String,Object> params = new HashMap<>();
		if("er_hotelbill".endsWith(orderformid)){
			params.put("businessType","hotel");
			params.put("site","Hotel");
		}else if("er_planebill".endsWith(orderformid)){
			params.put("businessType","domair");
			params.put("site","Flight");//默认是国内机票
		}else if("er_vehiclebill".endsWith(orderformid)){
			params.put("businessType","car");
			params.put("site", "CarSD");
		}else if("er_trainbill".endsWith(orderformid)){
			params.put("businessType","train");
			params.put("site","Train");
		}
		params.put("orderNumber",model.getValue("oriordernum"));
		params.put("employeeNumber", UserServiceHelper.getUserInfoByID(Long.parseLong(RequestContext.get().getUserId())).get("number"));
		params.put("view",this.getView());
		params.put("isPC",false);
		params.put("tohtml","logindetail.html");
		ITripService tripService = TripServiceFactory.getTripService("CTripService");

		tripService.login(params);
	}

	/**
	 * A null model is ignored, and a model without a form id shows a localized notice instead of
	 * opening a page.
	 */
	private void showPage(FormModel formModel){
		if(formModel == null)
			return;
		String formId = formModel.getFormId();
		if(StringUtils.isEmpty(formId)) {
			getView().showMessage(ResManager.loadKDString("敬请期待", "TripReimburseEntryOrderInfo_7", "fi-er-formplugin", new Object[0]));
			return;
		}
		ShowPageUtils.showPage(formModel,this);
	}

	/**
	 * 商旅接口调用改签退票
	 * @param businessType 业务类型，如 hotelorder、domairorder
	 */
	private static Map<String, Object> getZteSsoOrderParameter(String businessType) {
		Map<String, Object> customParam = new HashMap<>();
		customParam.put("externalInvokeClass", "kd.fi.er.business.externalsystem.BeeToCInvoke");
		customParam.put("businessType", businessType);

		// The employee number is read from the bos_user record whose id is the current user's;
		// externalInvokeClass carries a class name for the external system form.
		ORM orm=ORM.create();
		QFilter qFilter1=new QFilter("id","=",CommonServiceHelper.getCurrentUserID());
		QFilter[] qFilters1={qFilter1};
		DynamicObject userObject=orm.queryOne("bos_user",qFilters1);
		customParam.put("employeeNumber", userObject.get("number").toString());
		customParam.put("isPC", false);
		return customParam;
	}

	/**
	 * Opens the supplier's order list by calling the TTripService login with businessType
	 * orderlist, the current user's number and this view; no order number is passed.
	 */
	private void gotoTravelNoOneTirpList(){
		Map<String,Object> params = new HashMap<>();
		params.put("employeeNumber",UserServiceHelper.getUserInfoByID(Long.parseLong(RequestContext.get().getUserId())).get("number"));
		params.put("view",this.getView());
		params.put("isPC",false);
		params.put("businessType","orderlist");

		ITripService tripService = TripServiceFactory.getTripService("TTripService");
		tripService.login(params);
	}

	/**
	 * Compares the order's server text with the setting's isp text by exact, case-sensitive
	 * equality.
	 */
	public boolean match(DynamicObject orderBill, DynamicObject setting) {
		return orderBill.getString("server").equals(setting.getString("isp"));
	}
}
