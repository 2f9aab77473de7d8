/*
 * Mobile plugin for the trip entry area of the main page. After data binding it hides the whole
 * er_trip block when no listed supplier is enabled; otherwise it lets TripSSOUtils.judgeTrialOrg
 * show or hide each supplier button. Clicks on the supplier buttons and on the two order buttons
 * first pass a license check. They then either open a floating mobile form, or go to a
 * supplier-specific login, found by mapping the control key back to its supplier through the
 * shared SERVER_AND_CONTROLKEY_MAP.
 */
package kd.fi.er.formplugin.trip.sso;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.formplugin.trip.sso.util.TripSSOUtils;

/**
 * 差旅首页跳转
 *
 */
public class ErMainPageSSOPlugin extends AbstractMobFormPlugin {
    /**
     * License perform group checked in click; without this license every registered trip button
     * only shows the license message.
     */
    public static final String TRIP_GROUP = "ESC_TRAIS";

    @Override
    public void afterBindData(EventObject e) {
        IFormView view = this.getView();
        // 差旅按钮判断是否启用
        Map<String, String> tmpMap = TripSSOUtils.SERVER_AND_CONTROLKEY_MAP;
        Set<String> tmpList = tmpMap.keySet();
        // Matches records whose number is one of the supplier names (the map's keys) and whose
        // enable flag is "1"; reqBtnIsVisible decides from these whether any trip button can
        // appear.
        QFilter[] qFilters = new QFilter[]{
                new QFilter("number", "in", tmpList)
                , new QFilter("enable", "=", "1")
        };
        Boolean isVisible = TripCommonUtil.reqBtnIsVisible(qFilters);
        if (!isVisible) {
            view.setVisible(Boolean.FALSE, "er_trip");
            // Returning here skips judgeTrialOrg, so the per-supplier buttons are left as they are
            // inside the hidden er_trip block.
            return;
        }

        TripSSOUtils.judgeTrialOrg(view, tmpList);
    }

    /**
     * 注册监听
     *
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listens on every supplier control key plus the two order buttons; collecting into a set
        // drops any repeated control key.
        String[] keys = TripSSOUtils.SERVER_AND_CONTROLKEY_MAP.values().toArray(new String[0]);
        Set<String> keySet = Arrays.stream(keys).collect(Collectors.toSet());
        keySet.add("pushapplybill");
        keySet.add("refreshorderbill");
        addClickListeners(keySet.toArray(new String[0]));
    }

    @Override
    public void click(EventObject evt) {
        // 获取控件key
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IFormView view = this.getView();
        List<String> collect = TripSSOUtils.SERVER_AND_CONTROLKEY_MAP.values().stream().collect(Collectors.toList());
        collect.add("pushapplybill");
        collect.add("refreshorderbill");
        // The license check covers all registered keys, so it runs before both the form-opening
        // branch and the supplier login branch.
        if (collect.contains(key)) {
            // 根据是否有差旅接口组的license来判断是否有权限
            LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup(TRIP_GROUP);
            if (!checkResult.getHasLicense()) {
                // 弹框提示是否有权限
                view.showTipNotification(checkResult.getMsg());
                return;
            }
        }
        if (Arrays.asList("pushapplybill", "refreshorderbill").contains(key)) {
            if ("refreshorderbill".equals(key)) {
                // 调用拉单动态表单
                FormShowParameter showParameter = new MobileFormShowParameter();
                showParameter.setFormId("er_trip_pull_order");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                view.showForm(showParameter);
            } else if ("pushapplybill".equals(key)) {
                // 调用推单动态表单
                FormShowParameter showParameter = new MobileFormShowParameter();
                showParameter.setFormId("er_trip_sync_applybill");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                view.showForm(showParameter);
            }
        } else {
            Map<String, String> tmpMap = TripSSOUtils.SERVER_AND_CONTROLKEY_MAP;
            if (!tmpMap.containsValue(key)) {
                return;
            }
            // 根据key值进行分组处理,打开不同url
            String server = tmpMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey)).getOrDefault(key, "");
            // The case labels are compared with the map's keys, which come from Supplier values; a
            // supplier name matching no case does nothing.
            switch (server) {
                case "CHAILVYIHAO":
                case "XIECHENG":
                case "TONGCHENG":
                case "ALI":
                case "QICHENG":
                case "MEIYA":
                    TripSSOUtils.commonLogin(key, view);
                    break;
                case "DIDI":
                    TripSSOUtils.didiLogin(key, view);
                    break;
                case "MEITUAN":
                    TripCommonUtil.openURL(server, "dinnner", new HashMap<>(), view);
                    break;
                case "GAODE":
                    TripCommonUtil.openFieldMappingLogin(view, key, server);
                    break;
                default:
                    break;
            }
        }
    }
}
