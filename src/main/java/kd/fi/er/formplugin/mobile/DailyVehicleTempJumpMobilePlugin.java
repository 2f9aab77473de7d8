/*
 * Mobile transit page that opens a travel supplier's car-hailing entry. afterBindData reads
 * jumpparam and, for each known supplier, checks the user's grant records. It opens the supplier
 * page, a binding or login page, or a reminder page when the user is disabled. closedCallBack
 * handles the temp_jump return: it closes the page when the user did not grant access. Otherwise
 * it waits two seconds and reopens the entry for the supplier named in the returned data.
 */
package kd.fi.er.formplugin.mobile;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.TripUserGrantUtils;

public class DailyVehicleTempJumpMobilePlugin extends AbstractMobBillPlugIn {

    private final static Log logger = LogFactory.getLog(DailyVehicleTempJumpMobilePlugin.class);

    @Override
    public void afterBindData(EventObject e) {
        // Logs the entry time in milliseconds, so the time spent on this page can be read from the
        // log.
        logger.info("中转页面进入开始====="+System.currentTimeMillis());
        IDataModel model = this.getModel();
        Object value = model.getValue("jumpparam");
        // A null jumpparam does nothing; a value matching none of the cases also does nothing,
        // since the switch has no default.
        if(value != null){
            String v = (String) value;
            switch (v) {
                case "DIDI" :
                    // The grant server records for the first supplier decide which page opens.
                    DynamicObjectCollection servers = TripUserGrantUtils.getServers(Supplier.DIDI.name());
                    // With no grant records, the supplier URL is opened directly with the current
                    // user's map.
                    if (CollectionUtils.isEmpty(servers)) {
                        // 用户未授权
                        Map<String, Object> paramMap = CommonServiceHelper.getUserMap(CommonServiceHelper.getCurrentUserID());
                        TripCommonUtil.openURL(Supplier.DIDI.name(), "car", paramMap, this.getView());
                    }  else {
                        // A true result means the user is disabled, so the reminder page opens
                        // instead of the supplier page; this plugin is passed in so the page can
                        // report back.
                        boolean isOpen = TripUserGrantUtils.judgeIsOpenPage(servers);
                        if (isOpen) {
                            // 用户被禁用了
                            TripUserGrantUtils.openRemindPage(Boolean.TRUE, this.getView(), Boolean.FALSE, Supplier.DIDI.name(), this, "false");
                        } else {
                            Map<String, Object> paramMap = CommonServiceHelper.getUserMap(CommonServiceHelper.getCurrentUserID());
                            TripCommonUtil.openURL(Supplier.DIDI.name(), "car", paramMap, this.getView());
                        }
                    }
                    break;

                case "GAODE" :
                    DynamicObjectCollection enableGrantServers = TripUserGrantUtils.getServers(Supplier.GAODE.name());
                    // For the second supplier, both the no-grant case and the enabled case open
                    // the field-mapping login with "gaode_car" and the same jump value; only a
                    // disabled user gets the reminder page.
                    if(CollectionUtils.isEmpty(enableGrantServers)){
                        // 用户未被授权，进行绑定
                        TripCommonUtil.openFieldMappingLogin(this.getView(), "gaode_car", v);
                    }else {
                        boolean isOpen = TripUserGrantUtils.judgeIsOpenPage(enableGrantServers);
                        if (isOpen) {
                            // 用户被禁用了
                            TripUserGrantUtils.openRemindPage(Boolean.TRUE, this.getView(), Boolean.FALSE, Supplier.GAODE.name(), this, "false");
                        } else {
                            TripCommonUtil.openFieldMappingLogin(this.getView(), "gaode_car", v);
                        }
                    }
                    break;

                case "CHAILVYIHAO":
                    Map<String, Object> travelnoCustomParam = new HashMap<>();
                    travelnoCustomParam.put("isPC", false);
                    // The employee number comes from the current user's info, looked up by the
                    // request context user id.
                    travelnoCustomParam.put("employeeNumber", UserServiceHelper.getUserInfoByID(Long.parseLong(RequestContext.get().getUserId())).get("number"));
                    // The view itself goes into the parameter map along with the plain values.
                    travelnoCustomParam.put("view", this.getView());
                    TripCommonUtil.openURL(Supplier.CHAILVYIHAO.name(), "car", travelnoCustomParam, this.getView());
                    break;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Only the temp_jump action is handled, and super is not called.
        if ("temp_jump".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Return data that is not a Map is ignored.
            if(returnData instanceof Map) {
                Map<String, Object> returnMap = (Map<String, Object>) returnData;
                Object result = returnMap.get("result");
                Object server = returnMap.get("server");
                // A "notGrant" result takes priority over the server value; the page closes and
                // nothing is reopened.
                if (result != null && "notGrant".equals(result.toString())) {
                    // 用户取消授权，关闭当前页面
                    this.getView().close();
                } else if (server != null && "DIDI".equals(server.toString())) {
                    // 用户绑定调用滴滴
                    try {
                        // 延时 2秒 再跳转
                        Thread.sleep(2000);
                    } catch (Exception e) {
                        logger.error("线程睡眠失败:", e);
                    } finally {
                        Map<String, Object> paramMap = CommonServiceHelper.getUserMap(CommonServiceHelper.getCurrentUserID());
                        TripCommonUtil.openURL(Supplier.DIDI.name(), "car", paramMap, this.getView());
                    }
                } else if (server != null && "GAODE".equals(server.toString())) {
                    try {
                        // 延时 2秒 再跳转
                        Thread.sleep(2000);
                    } catch (Exception e) {
                        logger.error("线程睡眠失败:", e);
                    } finally {
                        // The returned server string is used as the jump value, as jumpparam is in
                        // afterBindData.
                        TripCommonUtil.openFieldMappingLogin(this.getView(), "gaode_car", server.toString());
                    }
                }
            }
        }
    }
}
