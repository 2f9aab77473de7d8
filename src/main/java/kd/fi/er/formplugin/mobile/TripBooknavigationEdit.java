/*
 * Mobile booking entry that sends button taps to travel suppliers. registerListener attaches click
 * listeners to every button in the key groups below, plus gaode_car. beforeClick first runs
 * business validation, then checks the supplier's grant settings and may open a reminder page and
 * cancel the click. click then routes by key: five groups open the external system page with the
 * page's parameters, DiDi keys log in through the DiDi trip service, and gaode_car opens a
 * field-mapping login. afterCreateNewData hides panels through TripCommonUtil, and showPage opens
 * a given FormModel or shows a notice.
 */
package kd.fi.er.formplugin.mobile;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.TripUserGrantUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang.StringUtils;

/**
 * 预定入口-移动端
 *
 */
public class TripBooknavigationEdit extends AbstractMobBillPlugIn implements ClickListener, RowClickEventListener  {
	/**
	 * A class-wide logger; click logs each clicked key through it.
	 */
	private static Log logger = LogFactory.getLog(TripBooknavigationEdit.class);
    /**
     * Button keys grouped by supplier. Whether a key is in a group decides both the routing in
     * click and the supplier checked in beforeClick, and a button gets a listener only if its key
     * is listed here or added in registerListener.
     */
    protected static final String[] tripControlIds = {"bee_domair","bee_intair","bee_train","bee_car","flex_beecar","flex_beetrain","bee_hotel","corp_domair","corp_hotel","corp_car","corp_train","travelnoone_domair",
            "travelnoone_hotel","travelnoone_car","travelnoone_train"};//携程和差旅易控件标识
    protected static final String[] didiControlIds = {"didi_car","flexpanelapdidicar","flex_didicar","didi_home"};//滴滴
    protected static final String[] dtgControlIds = {"dtg_home","dtg_plane_in","dtg_plane_out","dtg_hotel_in","dtg_hotel_out","dtg_car","dtg_train"};// 同程商旅
    protected static final String[] aliControlIds = {"ali_home","ali_plane","ali_hotel","ali_car","ali_train","ali_list"};//阿里商旅
    protected static final String[] qControlIds = {"qicheng_home","qicheng_domair","qicheng_intair","qicheng_domhotel","qicheng_car","qicheng_train"};//启程商旅
    protected static final String[] meiyaControlIds = {"meiya_home","meiya_plane","meiya_hotel","meiya_train","meiya_list"};//美亚商旅

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(tripControlIds);
        addClickListeners(didiControlIds);
        addClickListeners(dtgControlIds);
        addClickListeners(aliControlIds);
        addClickListeners(qControlIds);
        addClickListeners(meiyaControlIds);
        // gaode_car is a single key, not a group, and is handled separately in both click and
        // beforeClick.
        addClickListeners("gaode_car");

    }


    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        logger.info("Click key is: " + key);

        // These five groups share one route, the external system page. Only the DiDi group and
        // gaode_car take other routes.
        if (Arrays.asList(tripControlIds).contains(key) || Arrays.asList(dtgControlIds).contains(key) || Arrays.asList(aliControlIds).contains(key)|| Arrays.asList(qControlIds).contains(key)|| Arrays.asList(meiyaControlIds).contains(key)) {

            FormShowParameter parameter=this.getView().getFormShowParameter();
            Map<String,Object> paraMap =  parameter.getCustomParams();
            // The page's own parameters are copied into a new map, so the keys added below do not
            // change the map returned by getCustomParams.
            Map<String,Object> tmpParamMap = new HashMap<>(paraMap.size());
            tmpParamMap.putAll(paraMap);
            // key tells the opened page which button was tapped, and isPC false marks the call as
            // coming from mobile.
            tmpParamMap.put("key",key);
            tmpParamMap.put("isPC",false);
            tmpParamMap.put("formId","er_externalsystem");
            tmpParamMap.put("formName", ResManager.loadKDString("商旅","TripBooknavigationEdit_0",
                    "fi-er-formplugin", new Object[0]));
            tmpParamMap.put("formType","5");

            TripCommonUtil.openTripPage(this.getView(),tmpParamMap);

        } else if(Arrays.asList(didiControlIds).contains(key)){
            // The DiDi login gets the current user's map, with the view and businessType "car"
            // added.
            Map<String,Object> paramMap = CommonServiceHelper.getUserMap(CommonServiceHelper.getCurrentUserID());
            paramMap.put("view",this.getView());
            paramMap.put("businessType", "car");
            ITripService tripService = TripServiceFactory.getTripService("DiDiTripService");
            tripService.login(paramMap);
        } else if("gaode_car".equals(key)){//高德叫车按钮 特殊处理
            TripCommonUtil.openFieldMappingLogin(this.getView(),key, Supplier.GAODE.name());
        }
    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // validateBizInfo returns true when the click should be cancelled; in that case no
        // supplier check is done.
        boolean isCancel = TripCommonUtil.validateBizInfo(key, this.getView());
        evt.setCancel(isCancel);
        if(isCancel){
            return;
        }
        String server = "";
        DynamicObjectCollection servers = null;
        // loginExternalPlat stays false for XIECHENG and CHAILVYIHAO and becomes true for every
        // later branch. It is passed to openRemindPage as the string "true" or "false".
        boolean loginExternalPlat = false; //是否登录第三方商旅服务商，默认false
        // The order matters: first the "corp" prefix, then substring checks for "travelnoone",
        // "didi" and "gaode", then group membership. For example, flex_didicar matches "didi" and
        // gives DIDI, while bee_car and flex_beetrain match no branch, leave servers null and skip
        // the grant check.
        if(key != null && key.startsWith("corp")){
            servers = TripUserGrantUtils.getServers(Supplier.XIECHENG.name());
            server = Supplier.XIECHENG.name();
        } else if (key != null && key.contains("travelnoone")){
            servers = TripUserGrantUtils.getServers(Supplier.CHAILVYIHAO.name());
            server = Supplier.CHAILVYIHAO.name();
        } else if(key != null && key.contains("didi")){
            servers = TripUserGrantUtils.getServers(Supplier.DIDI.name());
            server = Supplier.DIDI.name();
            loginExternalPlat = true;
        } else if(key != null && key.contains("gaode")) {
            servers = TripUserGrantUtils.getServers(Supplier.GAODE.name());
            server = Supplier.GAODE.name();
            loginExternalPlat = true;
        } else if (Arrays.asList(dtgControlIds).contains(key)){
            servers = TripUserGrantUtils.getServers(Supplier.TONGCHENG.name());
            server = Supplier.TONGCHENG.name();
            loginExternalPlat = true;
        } else if (Arrays.asList(aliControlIds).contains(key)){
            servers = TripUserGrantUtils.getServers(Supplier.ALI.name());
            server = Supplier.ALI.name();
            loginExternalPlat = true;
        } else if (Arrays.asList(qControlIds).contains(key)){
            servers = TripUserGrantUtils.getServers(Supplier.QICHENG.name());
            server = Supplier.QICHENG.name();
            loginExternalPlat = true;
        } else if (Arrays.asList(meiyaControlIds).contains(key)){
            servers = TripUserGrantUtils.getServers(Supplier.MEIYA.name());
            server = Supplier.MEIYA.name();
            loginExternalPlat = true;
        }
        // Only a non-empty server list is checked. If judgeIsOpenPage returns true, the reminder
        // page opens and the click is cancelled; if it returns false, the click goes ahead.
        if(CollectionUtils.isNotEmpty(servers)){
            boolean grant = TripUserGrantUtils.judgeIsOpenPage(servers);
            if(grant) {
                TripUserGrantUtils.openRemindPage(Boolean.FALSE, this.getView(), Boolean.FALSE, server, this , loginExternalPlat ? "true":"false");
            }
            evt.setCancel(grant);
        }
    }



    /**
     * 	创建数据之后 执行方法
     * @param arg0 {@link EventObject}
     */
    @Override
    public void afterCreateNewData(EventObject arg0) {
        super.afterCreateNewData(arg0);
        // Once the data is created, TripCommonUtil decides which business travel panels this view
        // hides.
        TripCommonUtil.controlBusinessTrealPanleHiding(this.getView());
    }


    /**
     * A null model does nothing. A model with an empty form id shows a localized notice instead of
     * opening a page, and any other model is opened through ShowPageUtils with this plugin.
     */
    public void showPage(FormModel formModel) {
        if (formModel == null) {
            return;
        }
        String formId = formModel.getFormId();
        if (StringUtils.isEmpty(formId)) {
            this.getView().showMessage(ResManager.loadKDString("敬请期待","TripBooknavigationEdit_1",
                    "fi-er-formplugin", new Object[0]));
            return;
        }
        ShowPageUtils.showPage(formModel, this);
    }
}
