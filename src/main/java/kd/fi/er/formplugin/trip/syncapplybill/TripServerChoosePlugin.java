/*
 * Mobile picker that lists only the trip suppliers that judgeTrialOrg leaves visible. When the
 * user taps one, it returns that supplier's number and name to the parent form and closes. Click
 * handling inverts the shared supplier-to-control map to get the supplier number, then reads the
 * display name from er_biz_info.
 */
package kd.fi.er.formplugin.trip.syncapplybill;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.formplugin.trip.sso.util.TripSSOUtils;

/**
 * 用户选择服务商界面，返回选择结果
 */
public class TripServerChoosePlugin extends AbstractMobBillPlugIn {

    private final Log logger = LogFactory.getLog(TripServerChoosePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        String[] keys = TripSSOUtils.SERVER_AND_CONTROLKEY_MAP.values().toArray(new String[0]);
        // Registers a click listener on each supplier control key once.
        this.addClickListeners(Arrays.stream(keys).distinct().toArray(String[]::new));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 只展示开通授权的商家
        Map<String, String> tmpMap = TripSSOUtils.SERVER_AND_CONTROLKEY_MAP;
        Set<String> tmpList = tmpMap.keySet();
        IFormView view = this.getView();
        TripSSOUtils.judgeTrialOrg(view, tmpList);
    }

    @Override
    public void click(EventObject evt) {
        try {
            Control control = (Control) evt.getSource();
            String key = control.getKey();
            Map<String, String> tmpMap = TripSSOUtils.SERVER_AND_CONTROLKEY_MAP;
            // A key not in the map yields an empty supplier number, which is still returned to the
            // parent.
            String server = tmpMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey)).getOrDefault(key, "");
            Map<String, String> paramMap = Maps.newHashMapWithExpectedSize(2);
            paramMap.put("number", server);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("er_biz_info", "name", new QFilter[]{new QFilter("number", "=", server)});
            // A missing er_biz_info record gives an empty name instead of failing.
            paramMap.put("name", dynamicObject == null ? "" : dynamicObject.getString("name"));
            IFormView view = this.getView();
            view.returnDataToParent(paramMap);
            view.close();
        } catch (Exception ex) {
            logger.error("kd.fi.er.formplugin.trip.syncapplybill.TripServerChoosePlugin.click 点击事件错误", ex);
            this.getView().showErrorNotification(ResManager.loadKDString("发生未知错误，请联系管理员。", "TripServerChoosePlugin_01", "fi-er-formplugin"));
        }
    }
}
