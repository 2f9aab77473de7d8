/*
 * Drives a mobile travel home page. When the page is created, it shows or hides each supplier's
 * booking tiles from per-supplier switch maps. Before binding, it fills the date, banner, slogan
 * and overdue-order labels. On click, each control key goes to a supplier login, a booking or
 * request-bill selection flow, or a page model from the static tables. beforeClick can cancel a
 * click by opening a grant reminder page, so click only runs for clicks that pass. Dialogs opened
 * with a callback return through closedCallBack, which may go on to open a new travel request or
 * vehicle request bill.
 */
package kd.fi.er.formplugin.mobile;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.overtime.TripOrderBillOvertimeHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TravelNoOneSync;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErTripMobPersonSettingUtil;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripUserGrantUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.trip.sso.util.TripSSOUtils;
import kd.fi.er.model.FormModel;
import kd.fi.er.model.MainPageModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 出差移动页面插件
 */
public class TripBusinessMobileEdit extends AbstractMobBillPlugIn implements ClickListener,
		RowClickEventListener {

	/**
	 * Shared by all instances; openTripPage logs each clicked key through it.
	 */
	private static Log logger = LogFactory.getLog(TripBusinessMobileEdit.class);
	
	/**
	 * Maps a control key to the page model opened by showPage(String). It is filled once in the
	 * static block, and its keys are also registered as click targets in registerListener.
	 */
	protected static final Map<String, MainPageModel> controlMap = new HashMap<>();

	/**
	 * Same entries as controlMap except floatbuttonap, which opens the daily add dialog.
	 * showPage(String) uses this map when isDailyExpense finds an er_mainpage_daily ancestor view.
	 */
	protected static final Map<String, MainPageModel> dailyControlMap = new HashMap<>();

	/**
	 * Banner images for backgroundflex; beforeBindData picks an index as nextDouble times the
	 * length, e.g. 0.99 * 8 = 7.92, truncated to 7, so the index stays in 0..7.
	 */
	protected static final String[] backgroundImageArray = {
			"/images/mobile/banner/banner1_2x.jpg",
			"/images/mobile/banner/banner2_2x.jpg",
			"/images/mobile/banner/banner3_2x.jpg",
			"/images/mobile/banner/banner4_2x.jpg",
			"/images/mobile/banner/banner5_2x.jpg",
			"/images/mobile/banner/banner6_2x.jpg",
			"/images/mobile/banner/banner7_2x.jpg",
			"/images/mobile/banner/banner8_2x.jpg"
	};

	/**
	 * Slogans for citylabel. As a static initializer, the getter results are taken once when the
	 * class loads and reused for every page after that.
	 */
	protected static final String[] wordArray = {
			ErTripMobPersonSettingUtil.getwordArray1(),
			ErTripMobPersonSettingUtil.getwordArray2(),
			"Life Writes the Best Stories",
			ErTripMobPersonSettingUtil.getwordArray3(),
			ErTripMobPersonSettingUtil.getwordArray4(),
			ErTripMobPersonSettingUtil.getwordArray5(),
			ErTripMobPersonSettingUtil.getwordArray6(),
			ErTripMobPersonSettingUtil.getwordArray7(),
			ErTripMobPersonSettingUtil.getwordArray8(),
			ErTripMobPersonSettingUtil.getwordArray9(),
			ErTripMobPersonSettingUtil.getwordArray10(),
			ErTripMobPersonSettingUtil.getwordArray11(),
			ErTripMobPersonSettingUtil.getwordArray12(),
			ErTripMobPersonSettingUtil.getwordArray13(),
			ErTripMobPersonSettingUtil.getwordArray14()};

	/**
	 * Keys that openTripPage hands to handleBookingBillEvent. travelnoone_car and travelnoone_home
	 * are here, so they never reach the travelnoone branch of openTripPage.
	 */
	protected static final String[] tripControlIds = new String[] { "bee_domair", "bee_intair", "bee_hotel", "bee_train", "bee_car",
			"flex_beetrain", "flex_beecar", "corp_domair", "corp_hotel", "corp_car", "corp_train", "corp_home",
			"travelnoone_domair", "travelnoone_hotel", "travelnoone_train", "travelnoone_car","travelnoone_home"};
	/**
	 * Keys of the travelnoone group. getNumber checks them first, and handleBookingBillEvent
	 * requires more than one request bill before it shows the selector for them.
	 */
	protected static final String[] travelnooneKeys = new String[] {"travelnoone_domair", "travelnoone_hotel", "travelnoone_train",
			"travelnoone_car", "travelnoone_meal","travelnoone_home"};
	/**
	 * Keys of the didi group; beforeClick runs the grant check for all of them except didi_list
	 * and didi_listabelap.
	 */
	protected static final String[] didiControlIds = new String[] {"didi_car","didi_carlabelap","didi_list","didi_listabelap","didi_home"};
		
	/**
	 * Keys that getNumber resolves to the bee_ supplier; bee_hotel is not among them, so getNumber
	 * returns null for it.
	 */
	protected static final String[] beeControlIds = new String[] {"bee_domair","bee_intair","bee_car","bee_train","bee_list"};
	/**
	 * Keys of the corp group; beforeClick skips the grant check only for corp_list.
	 */
	protected static final String[] corpControlIds = new String[] {"corp_home","corp_domair","corp_hotel","corp_car","corp_train","corp_list","corp_home"};
	
	/**
	 * Each of these group arrays is registered for clicks, tested in openTripPage and mapped by
	 * getNumber to one supplier name.
	 */
	protected static final String[] dtgControlIds = new String[] {"dtg_home","dtg_plane_in","dtg_plane_out","dtg_hotel_in","dtg_hotel_out", "dtg_car","dtg_train","dtg_list"};
	protected static final String[] aliControlIds = new String[] {"ali_home", "ali_plane","ali_hotel","ali_car","ali_train","ali_list"};
	protected static final String[] qControlIds = new String[] {"qicheng_home", "qicheng_domair","qicheng_intair","qicheng_domhotel","qicheng_train","qicheng_car", "qicheng_domairorder"};
	protected static final String[] meiyaControlIds = new String[] {"meiya_home", "meiya_plane","meiya_hotel","meiya_train","meiya_list"};

	// 点击后直接登录服务商、不判断是否需要行程申请单的按钮
	private static final Set<String> DIRECT_JUMP_CONTROLS;

	static {
		// The add dialog is opened with callback set to true, so closedCallBack receives the
		// chosen FormModel under the er_addNew_dialog action id.
		controlMap.put("floatbuttonap",
				new MainPageModel("er_addNew_dialog", ResManager.loadKDString("新增", "TripBusinessMobileEdit_15", "fi-er-formplugin", new Object[0])
				, "5", true));
		// 查看订单时，传递参数isOverdue为true
		Map<String, Object> customParam = new HashMap<>();
		customParam = new HashMap<>();
		customParam.put("isRealTime", true);
		customParam.put("isOverdue", true);
		// flex_overduecount and flex_overdueamount share the same map instance, which carries both
		// isRealTime and isOverdue.
		controlMap.put("flex_overduecount",
				new MainPageModel("er_vieworder", ResManager.loadKDString("查看订单", "TripBusinessMobileEdit_16", "fi-er-formplugin", new Object[0])
						, "5", false, customParam));
		controlMap.put("flex_overdueamount",
				new MainPageModel("er_vieworder", ResManager.loadKDString("查看订单", "TripBusinessMobileEdit_16", "fi-er-formplugin", new Object[0])
				, "5", false, customParam));

		// A fresh map, so flex_overdue_more gets only isRealTime and the isOverdue flag of the two
		// entries above is not changed.
		customParam = new HashMap<>();
		customParam.put("isRealTime", true);
		controlMap.put("flex_overdue_more",
				new MainPageModel("er_vieworder", ResManager.loadKDString("查看订单", "TripBusinessMobileEdit_16", "fi-er-formplugin", new Object[0])
				, "5", false, customParam));

		// Copies every entry first and then overwrites floatbuttonap, so the daily map differs
		// from controlMap in that one key.
		dailyControlMap.putAll(controlMap);
		dailyControlMap.put("floatbuttonap",
				new MainPageModel("er_addNew_dialog_daily", ResManager.loadKDString("新增", "TripBusinessMobileEdit_15", "fi-er-formplugin", new Object[0])
						, "5", true));

		// In handleBookingBillEvent, these keys log into the supplier directly, whatever
		// isNeedTripReqBill returns. The set is unmodifiable, so the shared static value cannot be
		// altered at run time.
		DIRECT_JUMP_CONTROLS = Collections.unmodifiableSet(
				Arrays.stream(new String[]{
						"travelnoone_home",// 差旅壹号 home
						"corp_home",       // 携程 home
						"didi_home",       // 滴滴 home
						"dtg_home",        // 同程 home
						"dtg_car", "dtg_list", // 同程订单
						"ali_home",        // 阿里 home
						"ali_car", "ali_list", // 阿里订单
						"qicheng_home",    // 启程 home
						"qicheng_domairorder", // 启程订单
						"meiya_list",      // 美亚 订单
						"meiya_home"       // 美亚 home
				}).collect(Collectors.toSet())
		);
	}
	
	/**
	 * Registers this plugin as click listener for every key table and a list of extra ids. Each
	 * tel button is fetched on its own and wired only when getControl returns it, so the form
	 * layout may leave any of them out.
	 */
	@Override
	public void registerListener(EventObject e) {
		Set<String> controlIdSet = controlMap.keySet();
		String[] controlIds = controlIdSet.toArray(new String[controlIdSet.size()]);
		this.addClickListeners(controlIds);
		this.addClickListeners(tripControlIds);
		this.addClickListeners(didiControlIds);
		this.addClickListeners(dtgControlIds);
		this.addClickListeners(aliControlIds);
		this.addClickListeners(qControlIds);
		this.addClickListeners(meiyaControlIds);

		this.addClickListeners(new String[] { "imag_help1", "imag_help2", "flex_overduecount", "flex_overdueamount",
				"labelap_myorder", "flex_overdue_more", "bee_list" ,"travelnoone_car",
				"travelnoone_list","corp_list", "meituan_dinner", "travelnoone_meal","corp_home","travelnoone_home",
				"travelnoone_guide","gaode_car","gaode_list"});
		Button xiecheng = this.getControl("xiecheng");
		if (null != xiecheng) {
			xiecheng.addClickListener(this);
		}
		Button zhongxing = this.getControl("zhongxing");
		if (null != zhongxing) {
			zhongxing.addClickListener(this);
		}

		Button no1 = this.getControl("no1");
		if (null != no1) {
			no1.addClickListener(this);
		}

		Button diditel = this.getControl("diditel");
		if (null != diditel) {
			diditel.addClickListener(this);
		}

		Button meituanTel = this.getControl("meituantel");
		if (null != meituanTel) {
			meituanTel.addClickListener(this);
		}

		Button gaodetel = this.getControl("gaodetel");
		if (null != gaodetel) {
			gaodetel.addClickListener(this);
		}

		Button dtgDel = this.getControl("dtgtel");
		if (null != dtgDel) {
			dtgDel.addClickListener(this);
		}
		
		Button aliDel = this.getControl("alitel");
		if (null != aliDel) {
			aliDel.addClickListener(this);
		}

		Button qichengtel = this.getControl("qichengtel");
		if (null != qichengtel) {
			qichengtel.addClickListener(this);
		}

		Button meiyatel = this.getControl("meiyatel");
		if (null != meiyatel) {
			meiyatel.addClickListener(this);
		}
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		// Cancels the click when validateBizInfo says the business info is invalid; otherwise it
		// checks whether a supplier grant page must be shown first.
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		boolean isCancel = TripCommonUtil.validateBizInfo(key,this.getView());
		evt.setCancel(isCancel);
		if (!isCancel){
			String server="";
			DynamicObjectCollection servers = null;
			boolean loginExternalPlat = false;
			// The key's group picks the supplier whose servers are checked. List and guide keys
			// are left out, so viewing orders never asks for a grant. loginExternalPlat is set
			// only for groups that sign in on an outside platform.
			if (Arrays.asList(travelnooneKeys).contains(key) && !StringUtils.equalsAny(key,new CharSequence[] {"travelnoone_list","travelnoone_guide"})) {
				servers = TripUserGrantUtils.getServers(Supplier.CHAILVYIHAO.name());
				server = Supplier.CHAILVYIHAO.name();
			}else if (Arrays.asList(didiControlIds).contains(key) && ! StringUtils.equalsAny(key, new CharSequence[] {"didi_list","didi_listabelap"})){
				// 滴滴授权
				servers = TripUserGrantUtils.getServers(Supplier.DIDI.name());
				server = Supplier.DIDI.name();
				loginExternalPlat = true;
			}else if(Arrays.asList(corpControlIds).contains(key) && !StringUtils.equalsAny(key, new CharSequence[] {"corp_list"})){
				//携程授权
				servers = TripUserGrantUtils.getServers(Supplier.XIECHENG.name());
				server = Supplier.XIECHENG.name();
			}else if(key.startsWith("gaode_")){
				// 高德授权
				servers = TripUserGrantUtils.getServers(Supplier.GAODE.name());
				server = Supplier.GAODE.name();
				loginExternalPlat = true;
			}else if (Arrays.asList(dtgControlIds).contains(key) && !StringUtils.equalsAny("dtg_home", new CharSequence[]{"dtg_list"})) {
				// 同程授权
				servers = TripUserGrantUtils.getServers(Supplier.TONGCHENG.name());
				server = Supplier.TONGCHENG.name();
				loginExternalPlat = true;
			}else if (Arrays.asList(aliControlIds).contains(key) && !StringUtils.equalsAny("ali_list")) {
				// 阿里授权
				servers = TripUserGrantUtils.getServers(Supplier.ALI.name());
				server = Supplier.ALI.name();
				loginExternalPlat = true;
			}else if (Arrays.asList(qControlIds).contains(key) && !StringUtils.equalsAny("qicheng_domairorder")) {
				// 启程授权
				servers = TripUserGrantUtils.getServers(Supplier.QICHENG.name());
				server = Supplier.QICHENG.name();
				loginExternalPlat = true;
			}else if (Arrays.asList(meiyaControlIds).contains(key) && !StringUtils.equalsAny("meiya_list")) {
				// 美亚授权
				servers = TripUserGrantUtils.getServers(Supplier.MEIYA.name());
				server = Supplier.MEIYA.name();
				loginExternalPlat = true;
			}
			// When no group matched, servers stays null and the click goes on to click().
			if(CollectionUtils.isNotEmpty(servers)){
				boolean grant = TripUserGrantUtils.judgeIsOpenPage(servers);
				if(grant){
					// The reminder page gets loginExternalPlat as the string "true" or "false".
					TripUserGrantUtils.openRemindPage(Boolean.FALSE,this.getView(),Boolean.FALSE,server,this,loginExternalPlat?"true":"false");
				}
				// Overrides the earlier false: when the grant page opens, the click is cancelled
				// and click() does not run for this key.
				evt.setCancel(grant);
			}

		}
	}

	@Override
	public void click(EventObject evt) {
		// Tel buttons open the customer-service dialog with their own service string; every other
		// key is routed by openTripPage.
		Control control = (Control) evt.getSource();
		String key = control.getKey();

		switch (key) {
			case "zhongxing":
				show("zhongxing");
				break;
			case "xiecheng":
				show("xiecheng");
				break;
			case "no1":
				show("no1");
				break;
			case "diditel":
				show("didi");
				break;
			case "meituantel":
				show("meituan");
				break;
			case "gaodetel":
				show("gaode");
				break;
			case "dtgtel":
				show("tongcheng");
				break;
			case "alitel":
				show("ali");
				break;
			case "qichengtel":
				show("qicheng");
				break;
			case "meiyatel":
				show("meiya");
				break;
			default: openTripPage(evt, key);
		}
	}

	/**
	 *	打开第三方预定页
	 */
	private void openTripPage(EventObject evt, String key) {
		// isPC false marks the mobile client; these params reach the supplier only in the bee_list
		// and travelnoone branches.
		Map<String, Object> customParam = new HashMap<>();
		// 差旅统一客户端标识
		customParam.put("isPC",false);
		logger.info("Click key is: " + key);
		// Order matters: booking key tables are tested first. For example, dtg_list and
		// travelnoone_home go to handleBookingBillEvent. Only travelnoone_list, travelnoone_meal
		// and travelnoone_guide reach the travelnoone branch below.
		if(Arrays.asList(tripControlIds).contains(key) || Arrays.asList(dtgControlIds).contains(key) || Arrays.asList(aliControlIds).contains(key)
				|| Arrays.asList(qControlIds).contains(key) || Arrays.asList(meiyaControlIds).contains(key)) {
			handleBookingBillEvent(evt, key);

		}else if("imag_help1".equalsIgnoreCase(key) || "imag_help2".equalsIgnoreCase(key)){
			showDialog("er_triptips");

		}
		else if("bee_list".equalsIgnoreCase(key)) {

			// Looks up the current user's number from the cached bos_user record;
			// er_externalsystem receives it with an invoke class name and a business type.
			QFilter[] qFilters1 = new QFilter[]{new QFilter("id", "=", CommonServiceHelper.getCurrentUserID())};
			DynamicObject userObject = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id,number", qFilters1);
			customParam.put("employeeNumber", userObject.getString("number"));
			customParam.put("externalInvokeClass", "kd.fi.er.business.externalsystem.BeeToCInvoke");
			customParam.put("businessType", "domairorder");
			showPage(new FormModel("er_externalsystem",
					ResManager.loadKDString("查看订单","TripBusinessMobileEdit_16",
							"fi-er-formplugin",new Object[0]),
					"5", false, customParam));
		}else if("corp_list".equalsIgnoreCase(key)){
				// corp_list logs in through the trip service from the factory with InitPage
				// MyOrder, the current user's number and the current view, landing on
				// logindetail.html.
				Map<String, Object> params = new HashMap<>();
				params.put("InitPage", "MyOrder");
				params.put("employeeNumber", UserServiceHelper.getUserInfoByID(Long.parseLong(RequestContext.get().getUserId())).get("number"));
				params.put("view",this.getView());
				params.put("isPC", false);
				params.put("tohtml", "logindetail.html");
				ITripService tripService = TripServiceFactory.getTripService("CTripService");
				tripService.login(params);
		}else if(key.contains("travelnoone")){
			Map<String,String> travelnooneMap = new HashMap<String,String>();
			travelnooneMap.put("travelnoone_list","orderlist");
			travelnooneMap.put("travelnoone_car","car");
			travelnooneMap.put("travelnoone_meal","meal");
			travelnooneMap.put("travelnoone_guide","guide");
			// For travelnoone_car with no request bill, the request-create form opens and the
			// supplier URL is not opened.
			List<Map<String, Object>> bills = TripReqSelectPlugin.getData(Supplier.CHAILVYIHAO.name());
			if ((bills == null || bills.isEmpty()) && "travelnoone_car".equals(key)) {
				Map<String, Object> paramMap = new HashMap<>();
				paramMap.put("showType", ShowType.Modal);
				paramMap.put("needCallBack", true);
				paramMap.put("formId", "er_tripreq_create");
				ShowPageUtils.showMobileForm(paramMap, this);
				return;
			}
			// Opens the URL only for the entry whose key equals the clicked key; a key without an
			// entry opens nothing here.
			for(Map.Entry<String,String> entry: travelnooneMap.entrySet()){
				String travelnooneKey = entry.getKey();
				String travelnooneValue = entry.getValue();
				if(travelnooneKey.equals(key)){
					customParam.put("employeeNumber", UserServiceHelper.getUserInfoByID(Long.parseLong(RequestContext.get().getUserId())).get("number"));
					TripCommonUtil.openURL(Supplier.CHAILVYIHAO.name(), travelnooneValue, customParam, this.getView());
				}
			}
		}else if(key.contains("didi")){
			// Any remaining key containing didi signs in through the SSO helper with the key
			// itself.
			TripSSOUtils.didiLogin(key,this.getView());
		}else if(key.startsWith("meituan_")){
			// Uses a fixed business type string and no extra params.
			TripCommonUtil.openURL(Supplier.MEITUAN.name(), "dinnner", new HashMap<>(), this.getView());
		}else if(key.startsWith("gaode_")){
			// 事前获取字段映射
			TripCommonUtil.openFieldMappingLogin(this.getView(), key, Supplier.GAODE.name());
		} else {
			// 打开控件对应的主页配置页面
			this.showPage(key);
		}
	}

	/**
	 * Opens the customer-service phone dialog modally. The service name goes in indexservice. No
	 * close callback is set, so closedCallBack is not called when it shuts.
	 */
	private void show(String service) {
		Map<String, Object> para = new HashMap<String, Object>();
		para.put("formId", "er_customer_service_tel");
		MobileFormShowParameter formshow = (MobileFormShowParameter) FormShowParameter.createFormShowParameter(para);
		formshow.setCustomParam("indexservice", service);
		formshow.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(formshow);

	}

	/**
	 * Opens a modal form with the action id callBackName. closedCallBack only acts on its return
	 * data if that data is a Map carrying isApply.
	 */
	private void showDialog(String fid){
		Map<String, Object> para = new HashMap<String, Object>();
		para.put("formId", fid);
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "callBackName");
		showParameter.setCloseCallBack(closeCallBack);

		this.getView().showForm(showParameter);
	}

	/**
	 *	预定单的控件事件
	 */
	private void handleBookingBillEvent(EventObject evt, String key) {
		// customParam is put into paramMap before number and bills are added. The same map object
		// is shared, so those later additions still reach the opened form.
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("showType", ShowType.Modal);
		Map<String, Object> customParam = new HashMap<>();
		customParam.put("key", key);
		paramMap.put("customParam", customParam);
		// Null for keys in no supplier table, e.g. bee_hotel, flex_beetrain and flex_beecar, since
		// getNumber finds none of them.
		String number = getNumber(key);
		// Car keys outside the dtg, ali, qicheng and meiya groups, such as corp_car, bee_car and
		// travelnoone_car, go through the vehicle-type check. dtg_car falls to the else branch.
		if((key.contains("_car")) && !key.contains("dtg") && !key.contains("ali") && !key.contains("qicheng_") && !key.contains("meiya")){
			QFilter qA = new QFilter("enable", "=", "1");
			QFilter qB = new QFilter("server", "=", number);
			// Loads enabled vehicle settings for this supplier, keyed by number. If any exist, the
			// user picks a car type in er_trip_cartype_sel, which calls back. Otherwise the
			// supplier's car URL opens directly with the user's number.
			Map<Object, DynamicObject> dynamices = BusinessDataServiceHelper.loadFromCache("er_trip_vehicle_setting", "id,number,name,vehicletype", new QFilter[] { qA, qB }, "number");
			if (null != dynamices && !dynamices.isEmpty()) {
				paramMap.put("needCallBack", true);
				paramMap.put("formId", "er_trip_cartype_sel");
				customParam.put("number", number);
				ShowPageUtils.showMobileForm(paramMap, this);
			} else {
				Map<String, Object> travelnoCustomParam = new HashMap<>();
				travelnoCustomParam.put("isPC",false);
				travelnoCustomParam.put("employeeNumber", UserServiceHelper.getUserInfoByID(Long.parseLong(RequestContext.get().getUserId())).get("number"));
				TripCommonUtil.openURL(number, "car", travelnoCustomParam, this.getView());
			}
		}else {

			// 直接跳转的按钮，或无需行程申请单的非用餐按钮，直接登录服务商
			if (DIRECT_JUMP_CONTROLS.contains(key)
					|| (key.startsWith("corp_") || key.startsWith("travelnoone_") || key.startsWith("dtg_") || key.startsWith("ali_")
					|| key.startsWith("qicheng_") || key.startsWith("meiya_"))
					&& !key.endsWith("_meal")
					&& !isNeedTripReqBill()){
				TripSSOUtils.commonLogin(key, this.getView());
				return;
			}

			// Request bills the user can book against for this supplier; null and empty are both
			// treated as none in the branches below.
			List<Map<String, Object>> bills = TripReqSelectPlugin.getData(number);
			// Non-travelnoone keys show the selector for one or more bills, while travelnoone keys
			// need two or more. For example, travelnoone_hotel with exactly one bill goes to the
			// next branch instead.
			if (bills != null && ((!Arrays.asList(travelnooneKeys).contains(key) && !bills.isEmpty()) || (Arrays.asList(travelnooneKeys).contains(key) && bills.size() >1))) {
				// 选择行程申请单
				paramMap.put("needCallBack", true);
				paramMap.put("formId", "er_tripreq_sel");
				customParam.put("bills", bills);
				ShowPageUtils.showMobileForm(paramMap, this);
			} else if(bills != null && Arrays.asList(travelnooneKeys).contains(key) && (bills.size() ==1)){
				// With a single bill, that bill's business-section info is added to the URL
				// params. The map below turns the key into the supplier's business type.
				Map<String,Object> paraMap = TripCommonUtil.getBusinessSectionInfo(Long.parseLong(bills.get(0).get("id").toString()));
				Map<String,String> travelnooneMap = new HashMap<String,String>();
				travelnooneMap.put("travelnoone_domair","domair");
				travelnooneMap.put("travelnoone_hotel","hotel");
				travelnooneMap.put("travelnoone_train","train");
				travelnooneMap.put("travelnoone_car","car");
				travelnooneMap.put("travelnoone_meal","meal");
				Map<String, Object> travelnoCustomParam = new HashMap<>();
				travelnoCustomParam.put("isPC",false);
				travelnoCustomParam.put("employeeNumber", UserServiceHelper.getUserInfoByID(Long.parseLong(RequestContext.get().getUserId())).get("number"));
				// putAll runs after isPC and employeeNumber, so section-info entries with the same
				// names replace them.
				travelnoCustomParam.putAll(paraMap);
				TripCommonUtil.openURL(Supplier.CHAILVYIHAO.name(), travelnooneMap.get(key), travelnoCustomParam, this.getView());
			} else if (bills == null || bills.isEmpty()) {
				//没有行程申请单
				paramMap.put("needCallBack", true);
				paramMap.put("formId", "er_tripreq_create");
				ShowPageUtils.showMobileForm(paramMap, this);
			}

		}
	}

	/**
	 * 根据key获取差旅服务商编码
	 * @param key 实际控件id
	 * @return 差旅服务商编码
	 */
	private String getNumber(String key) {
		// The first table that holds the key wins, with travelnooneKeys checked first. The result
		// is the Supplier constant's name, or null when no table holds the key.
		if(Arrays.asList(travelnooneKeys).contains(key)){
			return Supplier.CHAILVYIHAO.name();
		}else if(Arrays.asList(didiControlIds).contains(key)){
  		return Supplier.DIDI.name();
    }
		else if(Arrays.asList(beeControlIds).contains(key)){
  		return Supplier.ZHONGXING.name();
    }else if (Arrays.asList(corpControlIds).contains(key)){
			return Supplier.XIECHENG.name();
		}else if(Arrays.asList(dtgControlIds).contains(key)){
			return Supplier.TONGCHENG.name();
		}else if(Arrays.asList(aliControlIds).contains(key)){
			return Supplier.ALI.name();
		}else if(Arrays.asList(qControlIds).contains(key)){
			return Supplier.QICHENG.name();
		}else if(Arrays.asList(meiyaControlIds).contains(key)){
			return Supplier.MEIYA.name();
		} else {
			return null;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Sets the fixed app id on this view's show parameter on every callback, before the action
		// id is examined.
		super.closedCallBack(closedCallBackEvent);
		FormShowParameter viewFormShowParameter = getView().getFormShowParameter();
		viewFormShowParameter.setAppId("18XD+/5EDN8X");
		String actionId = closedCallBackEvent.getActionId();
		// Add-dialog path: the returned FormModel is opened, and an empty form id shows the
		// coming-soon message instead.
		if (("er_addNew_dialog".equalsIgnoreCase(actionId) || "er_addNew_dialog_daily".equalsIgnoreCase(actionId)) && closedCallBackEvent.getReturnData() != null) {
			FormModel formModel = (FormModel) closedCallBackEvent.getReturnData();
			if(formModel == null){
				return;
			}
			String formId =  formModel.getFormId();
			if(StringUtils.isEmpty(formId)){
				this.getView().showMessage(ResManager.loadKDString("敬请期待","TripBusinessMobileEdit_17",
						"fi-er-formplugin",new Object[0]));
				return;
			}
			ShowPageUtils.showPage(formModel, this);
		}
		// 处理控件事件
		if (closedCallBackEvent.getReturnData() != null && closedCallBackEvent.getReturnData() instanceof Map) {
			Map ret = (Map) closedCallBackEvent.getReturnData();
			if(ret.get("isApply") != null){
				boolean isApply = Boolean.parseBoolean(ret.get("isApply").toString());
				String formid = ret.get("formid").toString();
				if (isApply) {
					// Only a car-type selection that returns er_dailyvehicle_create opens a
					// vehicle bill; every other apply opens a travel request bill, and the return
					// skips any further handling.
					if ((actionId.equals("er_trip_cartype_sel")) && (formid.equals("er_dailyvehicle_create"))) {
						createDailyVehicleBill();
					} else {
						createTripReqBill();
					}
					return;
				}
			}
		}
	}

	/**
	 * Opens the mobile daily-vehicle bill with form type 6, no callback and empty custom params.
	 */
	private void createDailyVehicleBill() {
    Map<String, Object> customParam = new HashMap<>();
    showPage(new FormModel("er_dailyvehiclebill_mob",
				ResManager.loadKDString("新建用车申请","TripBusinessMobileEdit_19",
						"fi-er-formplugin",new Object[0]),
				"6", false, customParam));
  }

	/**
	 * Opens the mobile travel request bill with form type 6 and isloan false.
	 */
	private void createTripReqBill() {
		Map<String, Object> customParam = new HashMap<>();
		customParam.put("isloan", Boolean.FALSE);
		showPage(new FormModel("er_tripreqbill_mob",
				ResManager.loadKDString("新建出差申请","TripBusinessMobileEdit_18",
						"fi-er-formplugin",new Object[0]),
				"6", false, customParam));
	}

	/**
	 * Shared end point for page models. Null opens nothing, and an empty form id shows the
	 * coming-soon message instead of a page.
	 */
	private void showPage(FormModel formModel) {
		if(formModel == null){
			return;
		}
		String formId =  formModel.getFormId();
		if(StringUtils.isEmpty(formId)){
			this.getView().showMessage(ResManager.loadKDString("敬请期待","TripBusinessMobileEdit_17",
					"fi-er-formplugin",new Object[0]));
			return;
		}
		ShowPageUtils.showPage(formModel, this);
	}

	/**
	 * A key with no entry in the chosen map leaves formModel null, so nothing opens and no message
	 * appears.
	 */
	private void showPage(String key) {
		boolean result = isDailyExpense(getView());
		FormModel formModel = null;
		MainPageModel mainPageModel = null;
		if(result){
			mainPageModel = dailyControlMap.get(key);
		}else{
			mainPageModel = controlMap.get(key);
		}
		if(mainPageModel != null){
			formModel = new FormModel(mainPageModel.getFormId(), mainPageModel.getFormName(), mainPageModel.getFormType(), mainPageModel.getCallBack(), mainPageModel.getCustomParam());
		}
		showPage(formModel);

	}

	/**
	 * Walks up the parent chain and returns true at the first ancestor whose entity id is
	 * er_mainpage_daily. The view passed in is never tested itself, and a root view with no parent
	 * yields false.
	 */
	private boolean isDailyExpense(IFormView formView){
		IFormView parentView = formView.getParentView();
		if(parentView == null){
			return false;
		}
		if(org.apache.commons.lang.StringUtils.equalsIgnoreCase(parentView.getEntityId(), "er_mainpage_daily")){
			return true;
		}else {
			return isDailyExpense(parentView);
		}
	}

	/**
	 * 移动单据初始化事件
	 * 
	 * @param event
	 *            事件对象
	 */
	@Override
	public void afterCreateNewData(EventObject event) {
		// Sets tile visibility from per-supplier switch maps. The bee, corp, travelnoone, didi,
		// meituan and gaode blocks hide a tile when its flag is false or missing. The dtg, ali and
		// meiya blocks, and most qicheng tiles, hide one only when the flag is present and false.
		super.afterCreateNewData(event);
		
		IFormView view = this.getView();
		
		Map<String,String> supplierKeyMap = Supplier.getSupplierKeyMap();
		
		// One call returns switch maps for every supplier, keyed by Supplier name; each map holds
		// flags such as enablecar.
		Map<String, Map<String,Boolean>> map = TripCommonUtil.getTripBusinessServerTrialOrg(
				supplierKeyMap.values().stream().collect(Collectors.toList()));
		
		// When no maps come back, no panel is hidden here, but the overdue labels below are still
		// filled.
		if(null != map && map.size()>0) {
			Map<String,Boolean> beemap = map.get(Supplier.ZHONGXING.name());
			
			if(null != beemap) {
				if(null == beemap.get("enabledomestic") || !beemap.get("enabledomestic")) {
					view.setVisible(false,new String[] {"flex_beedomair"});
				}
				if(null == beemap.get("enableinternational") || !beemap.get("enableinternational")) {
					view.setVisible(false,new String[] {"flex_beeintair"});
				}
				if(null == beemap.get("enablehotel") || !beemap.get("enablehotel")) {
					view.setVisible(false,new String[] {"flex_beehotel"});
				}
				if(null == beemap.get("enabletrain") || !beemap.get("enabletrain")) {
					view.setVisible(false,new String[] {"flex_beetrain"});
				}
				if(null == beemap.get("enablecar") || !beemap.get("enablecar")) {
					view.setVisible(false,new String[] {"flex_beecar"});
				}
				
				TripCommonUtil.getServerMapValueSet(view, beemap, "beeflexpanel");
			}else {
				// No map for this supplier hides its whole panel.
				view.setVisible(false,new String[] {"beeflexpanel"});
			}
			
			Map<String,Boolean> corpmap = map.get(Supplier.XIECHENG.name());
			if(null != corpmap) {
				// The air tile stays visible when either flag is true, e.g. domestic false and
				// international true; it is hidden when either flag is missing.
				if(null == corpmap.get("enabledomestic") || null == corpmap.get("enableinternational") || 
						(!corpmap.get("enabledomestic") && !corpmap.get("enableinternational"))) {
					view.setVisible(false,new String[] {"flex_corpdomair"});
				}
				
				// Same rule for hotels: hidden only when a flag is missing or both the domestic
				// and international hotel flags are false.
				if(null == corpmap.get("enablehotel") || null == corpmap.get("enableinternationalhotel") || 
						(!corpmap.get("enablehotel") && !corpmap.get("enableinternationalhotel"))) {
					view.setVisible(false,new String[] {"flex_corphotel"});
				}
				
				if(null == corpmap.get("enablecar") || !corpmap.get("enablecar")) {
					view.setVisible(false,new String[] {"flex_corpcar"});
				}
				if(null == corpmap.get("enabletrain") || !corpmap.get("enabletrain")) {
					view.setVisible(false,new String[] {"flex_corptrain"});
				}
				
				TripCommonUtil.getServerMapValueSet(view, corpmap, "corpflexpanel");
			}else {
				view.setVisible(false,new String[] {"corpflexpanel"});
			}

			Map<String,Boolean> travelnoonemap = map.get(Supplier.CHAILVYIHAO.name());
			if(null != travelnoonemap) {
				if(null == travelnoonemap.get("enabledomestic") || !travelnoonemap.get("enabledomestic")) {
					view.setVisible(false,new String[] {"flex_travelnoonedomair"});
				}
				if(null == travelnoonemap.get("enablehotel") || !travelnoonemap.get("enablehotel")) {
					view.setVisible(false,new String[] {"flex_travelnoonehotel"});
				}
				if(null == travelnoonemap.get("enablecar") || !travelnoonemap.get("enablecar")) {
					view.setVisible(false,new String[] {"flex_travelnoonecar"});
				}
				if(null == travelnoonemap.get("enabletrain") || !travelnoonemap.get("enabletrain")) {
					view.setVisible(false,new String[] {"flex_travelnoonetrain"});
				}
				if(null == travelnoonemap.get("enablemeal") || !travelnoonemap.get("enablemeal")) {
					view.setVisible(false,new String[] {"flex_travelnoonemeal"});
				}
				// The guide tile is hidden when any of the domestic, hotel or train flags is
				// missing, or when all three are false.
				if(null == travelnoonemap.get("enabledomestic") || null == travelnoonemap.get("enablehotel") || null == travelnoonemap.get("enabletrain") ||
						(!travelnoonemap.get("enabledomestic") && !travelnoonemap.get("enablehotel") && !travelnoonemap.get("enabletrain"))) {
					view.setVisible(false,new String[] {"flex_travelnooneguide"});
				}
				TripCommonUtil.getServerMapValueSet(view, travelnoonemap, "travelnooneflexpanel");
			}else {
				view.setVisible(false,new String[] {"travelnooneflexpanel"});
			}

			Map<String, Boolean> didimap = map.get(Supplier.DIDI.name());
			// For didi, meituan and gaode, an empty map hides the panel just as a missing one
			// does.
			if(didimap != null && didimap.size()>0){
				if(null == didimap.get("enablecar") || !didimap.get("enablecar")) {
					view.setVisible(false,new String[] {"flex_didicar"});
				}
				if(null == didimap.get("enablehome") || !didimap.get("enablehome")) {
					view.setVisible(false,new String[] {"flex_didihome"});
				}
				TripCommonUtil.getServerMapValueSet(view, didimap, "didiflexpanel");
			}else {
				view.setVisible(false,new String[] {"didiflexpanel"});
			}

			Map<String, Boolean> meituanmap = map.get(Supplier.MEITUAN.name());
			if(null != meituanmap && meituanmap.size()>0){
				if(null == meituanmap.get("enabledinner") || !meituanmap.get("enabledinner")) {
					view.setVisible(false,new String[] {"flex_meituandinner"});
				}
				TripCommonUtil.getServerMapValueSet(view, meituanmap, "meituanflexpanel");
			}else {
				view.setVisible(false,new String[] {"meituanflexpanel"});
			}

			Map<String, Boolean> gaodemap = map.get(Supplier.GAODE.name());
			if(null != gaodemap && gaodemap.size()>0){
				if(null == gaodemap.get("enablecar") || !gaodemap.get("enablecar")) {
					view.setVisible(false,new String[] {"flex_gaodecar"});
				}
				TripCommonUtil.getServerMapValueSet(view, gaodemap, "gaodeflexpanel");
			}else {
				view.setVisible(false,new String[] {"gaodeflexpanel"});
			}

			/**
			 *	同程
			 */
			Map<String, Boolean> dtgMap = map.get(Supplier.TONGCHENG.name());
			// An empty map hides the whole panel.
			if (dtgMap.isEmpty()) {
				view.setVisible(false,new String[] {"dtgtripflexpanel"});
			} else {
				if (dtgMap.get("enabledomestic") != null && !dtgMap.get("enabledomestic")){
					view.setVisible(Boolean.FALSE,new String[] {"flex_dtg_plane_in"});
				}
				if (dtgMap.get("enableinternational") != null && !dtgMap.get("enableinternational")){
					view.setVisible(Boolean.FALSE,new String[] {"flex_dtg_plane_out"});
				}
				if (dtgMap.get("enablehotel") != null && !dtgMap.get("enablehotel")){
					view.setVisible(Boolean.FALSE,new String[] {"flex_dtg_hotel_in"});
				}
				if (dtgMap.get("enableinternationalhotel") != null && !dtgMap.get("enableinternationalhotel")){
					view.setVisible(Boolean.FALSE,new String[] {"flex_dtg_hotel_out"});
				}
				if (dtgMap.get("enablecar") != null && !dtgMap.get("enablecar")){
					view.setVisible(Boolean.FALSE,new String[] {"flex_dtg_car"});
				}
				if (dtgMap.get("enablehome") != null && !dtgMap.get("enablehome")){
					view.setVisible(Boolean.FALSE,new String[] {"flex_dtg_home"});
				}
				if (dtgMap.get("enabletrain") != null && !dtgMap.get("enabletrain")){
					view.setVisible(Boolean.FALSE,new String[] {"flex_dtg_train"});
				}
				TripCommonUtil.getServerMapValueSet(view, dtgMap, "dtgtripflexpanel");
			}
			/**
			 *	阿里
			 */
			Map<String, Boolean> aliMap = map.get(Supplier.ALI.name());
			if (aliMap.isEmpty()) {
				view.setVisible(false,new String[] {"alitripflexpanel"});
			} else {
				if (aliMap.get("enabledomestic") != null && !aliMap.get("enabledomestic")){
					view.setVisible(Boolean.FALSE,new String[] {"flex_ali_plane"});
				}
				if (aliMap.get("enablehotel") != null && !aliMap.get("enablehotel")){
					view.setVisible(Boolean.FALSE,new String[] {"flex_ali_hotel"});
				}
				if (aliMap.get("enablecar") != null && !aliMap.get("enablecar")){
					view.setVisible(Boolean.FALSE,new String[] {"flex_ali_car"});
				}
				if (aliMap.get("enablehome") != null && !aliMap.get("enablehome")){
					view.setVisible(Boolean.FALSE,new String[] {"flex_ali_home"});
				}
				if (aliMap.get("enabletrain") != null && !aliMap.get("enabletrain")){
					view.setVisible(Boolean.FALSE,new String[] {"flex_ali_train"});
				}
				TripCommonUtil.getServerMapValueSet(view, aliMap, "alitripflexpanel");
			}

			/**
			 *	启程
			 */
			Map<String, Boolean> qMap = map.get(Supplier.QICHENG.name());
			if (qMap.isEmpty()) {
				view.setVisible(false,new String[] {"qichengtripflexpanel"});
			} else {
				if (qMap.get("enabledomestic") != null && !qMap.get("enabledomestic")){
					view.setVisible(Boolean.FALSE,new String[] {"flex_qichengdomair"});
				}
				// Unlike the other qicheng tiles, international air is also hidden when its flag
				// is missing.
				if (null == qMap.get("enableinternational") || !qMap.get("enableinternational")){
					view.setVisible(false,new String[] {"flex_qichengintair"});
				}
				if (qMap.get("enablehotel") != null && !qMap.get("enablehotel")){
					view.setVisible(Boolean.FALSE,new String[] {"flex_qichengdomhotel"});
				}
				if (qMap.get("enablecar") != null && !qMap.get("enablecar")){
					view.setVisible(Boolean.FALSE,new String[] {"flex_qichengcar"});
				}
				if (qMap.get("enabletrain") != null && !qMap.get("enabletrain")){
					view.setVisible(Boolean.FALSE,new String[] {"flex_qichengtrain"});
				}
				if (qMap.get("enablehome") != null && !qMap.get("enablehome")){
					view.setVisible(Boolean.FALSE,new String[] {"flex_qichenghome"});
				}
				TripCommonUtil.getServerMapValueSet(view, qMap, "qichengtripflexpanel");
			}

			/**
			 *	美亚
			 */
			Map<String, Boolean> meiyaMap = map.get(Supplier.MEIYA.name());
			if (meiyaMap.isEmpty()) {
				view.setVisible(false,new String[] {"meiyatripflexpanel"});
			} else {
				if (meiyaMap.get("enabledomestic") != null && !meiyaMap.get("enabledomestic")){
					view.setVisible(Boolean.FALSE,new String[] {"flex_meiya_plane"});
				}
				if (meiyaMap.get("enablehotel") != null && !meiyaMap.get("enablehotel")){
					view.setVisible(Boolean.FALSE,new String[] {"flex_meiya_hotel"});
				}
				if (meiyaMap.get("enablehome") != null && !meiyaMap.get("enablehome")){
					view.setVisible(Boolean.FALSE,new String[] {"flex_meiya_home"});
				}
				if (meiyaMap.get("enabletrain") != null && !meiyaMap.get("enabletrain")){
					view.setVisible(Boolean.FALSE,new String[] {"flex_meiya_train"});
				}
				TripCommonUtil.getServerMapValueSet(view, meiyaMap, "meiyatripflexpanel");
			}
		}

		// Count and amount come from the current user's overdue orders to remind.
		Map<String,Object> amoutmap = this.getUnConfirmOrderCountAndAmount();
		
		Label labelap_overduecount = this.getControl("labelap_overduecount");
		labelap_overduecount.setText(String.valueOf(amoutmap.get("count")));
		
		RequestContext requestContext = RequestContext.get();
		Long orgId = requestContext.getOrgId();
		// The amount is formatted with the base currency of the current org.
		DynamicObject currency = BaseCurrencyServiceHelper.getBaseCurrencyObject(orgId);
		String amountStr = CommonServiceHelper.getCurUserAmountFormatValueByCurrency((BigDecimal) amoutmap.get("amount"), currency);
		
		Label labelap_overdueamount = this.getControl("labelap_overdueamount");
		labelap_overdueamount.setText(amountStr);

		// 调用差旅壹号获取报销单token
		if (TripCommonUtil.isEnbleServer(Supplier.CHAILVYIHAO.name())) {
			try {
				TravelNoOneSync.getCacheToken("");
			} catch (Exception exception) {
				logger.info("获取差旅报销单token异常：{}", exception.getMessage());
			}
		}
	}
	
	/**
	 * Count is the number of reminder orders, and amount sums their totalamount except orders
	 * equal to ConvertUtil's initial order amount. For example, three orders of 100, the initial
	 * amount and 50 give count 3 and amount 150. A null or empty list gives 0 and zero.
	 */
	private Map<String,Object> getUnConfirmOrderCountAndAmount(){
		long userId = Long.parseLong(RequestContext.get().getUserId());
		TripOrderBillOvertimeHelper helper = new TripOrderBillOvertimeHelper();
		List<DynamicObject> overtimeOrderBills = helper.getOrderToRemind(userId);
		BigDecimal totalAmout = BigDecimal.ZERO;
		int count = 0;
		if(null != overtimeOrderBills && !overtimeOrderBills.isEmpty()) {
			for(int i = 0;i<overtimeOrderBills.size();i++) {
				DynamicObject overtimeOrderBill = overtimeOrderBills.get(i);
				BigDecimal amount = (BigDecimal) overtimeOrderBill.get("totalamount");
				if(ConvertUtil.getOrderAmountInit().compareTo(amount) != 0) {
					totalAmout = totalAmout.add(amount);
				}
			}
			
			count = overtimeOrderBills.size();
		}
		
		Map<String,Object> map = new HashMap<String, Object>();
		
		map.put("count", count);
		map.put("amount", totalAmout);
		
		return map;
	}
	@Override
	public void beforeBindData(EventObject e){
		super.beforeBindData(e);
		// yearlabel shows month and year as MM/yyyy, and daylabel the two-digit day of month.
		DateFormat yearFm = new SimpleDateFormat("MM/yyyy");
		DateFormat dayFm = new SimpleDateFormat("dd");
		Date date = new Date();

		Label yearlabel = this.getControl("yearlabel");
		yearlabel.setText(yearFm.format(date));

		Label daylabel = this.getControl("daylabel");
		daylabel.setText(dayFm.format(date));

		Label weeklabel = this.getControl("weeklabel");
		String language = ResManager.getLanguage();
		// Chinese languages format the weekday with the JVM default locale; every other language
		// uses English weekday names.
		if("zh_CN".equals(language) || "zh_TW".equals(language)){
			SimpleDateFormat weekFm = new SimpleDateFormat("EEEE");
			weeklabel.setText(weekFm.format(date));
		} else {
			SimpleDateFormat weekFm = new SimpleDateFormat("EEEE", Locale.ENGLISH);
			weeklabel.setText(weekFm.format(date));
		}

		// Banner and slogan are drawn independently, so any banner can appear with any slogan.
		SecureRandom secRandom = new SecureRandom();
		int imageRandom = (int)(secRandom.nextDouble() * backgroundImageArray.length);
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);

		proxy.invokeControlMethod("backgroundflex", "setBackgroundImg", new Object[] { backgroundImageArray[imageRandom]});

		Label citylabel = this.getControl("citylabel");
		int random = (int)(secRandom.nextDouble() * wordArray.length);
		citylabel.setText(wordArray[random]);

	}

	/**
	 * 是否需要行程申请单
	 */
	private boolean isNeedTripReqBill() {
		// The user's main job is the first entryentity row that is not part-time, and its
		// department gives the company whose control type is read. With no main job, the type
		// stays 0.
		Long userId = RequestContext.get().getCurrUserId();
		DynamicObject userInfo = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
		Optional<DynamicObject> mainJobOp = userInfo.getDynamicObjectCollection("entryentity").stream()
				.filter(row -> !row.getBoolean("ispartjob"))
				.findFirst();
		String tripReverseControlType = "0";
		if (mainJobOp.isPresent()) {
			Long companyId = CoreBaseBillServiceHelper
					.initCompanyByDept(ErCommonUtils.getPk(mainJobOp.get().getDynamicObject("dpt")));
			tripReverseControlType = SystemParamterUtil.getTripReserveControlType(companyId);
		}

		// Type 0 never needs a request bill and type 2 always does. Any other value needs one
		// unless the user has an enabled whitelist entry; e.g. type 1 with an entry returns false,
		// allowing a direct login.
		if (StringUtils.equals(tripReverseControlType, "0")) {
			return false;
		} else if (StringUtils.equals(tripReverseControlType, "2")) {
			return true;
		} else {
			return !(QueryServiceHelper.exists("er_businesswhitelist",
					new QFilter[]{
							new QFilter("user","=", userId),
							new QFilter("enble", "=", Boolean.TRUE)
					}));
		}
	}
	
}
