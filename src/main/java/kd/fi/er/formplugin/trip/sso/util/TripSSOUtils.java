/*
 * Holds the supplier-to-button map shared by the trip mobile plugins, and the helpers those
 * plugins call. judgeTrialOrg turns per-supplier enable flags into button visibility. commonLogin
 * and didiLogin build a parameter map for the current user and hand it to TripCommonUtil or the
 * DiDi trip service, and setBillDatas refills an entry grid from queried bills. Callers read the
 * map both forward (supplier to control key) and inverted (control key to supplier), so its
 * control keys act as a one-to-one index.
 */
package kd.fi.er.formplugin.trip.sso.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 差旅单点登录工具类
 */
public class TripSSOUtils {

    /**
     * Keyed by Supplier value, valued by the control key of that supplier's button; it is a
     * public, unwrapped HashMap, so callers iterate it in no fixed order.
     */
    public static final Map<String, String> SERVER_AND_CONTROLKEY_MAP;

    static {
        SERVER_AND_CONTROLKEY_MAP = Maps.newHashMapWithExpectedSize(8);
        SERVER_AND_CONTROLKEY_MAP.put(Supplier.CHAILVYIHAO.getValue(), "travelnoone_home");
        SERVER_AND_CONTROLKEY_MAP.put(Supplier.XIECHENG.getValue(), "corp_home");
        SERVER_AND_CONTROLKEY_MAP.put(Supplier.DIDI.getValue(), "didi_home");
        SERVER_AND_CONTROLKEY_MAP.put(Supplier.MEITUAN.getValue(), "meituan_dinner");
        SERVER_AND_CONTROLKEY_MAP.put(Supplier.GAODE.getValue(), "gaode_car");
        SERVER_AND_CONTROLKEY_MAP.put(Supplier.TONGCHENG.getValue(), "dtg_home");
        SERVER_AND_CONTROLKEY_MAP.put(Supplier.ALI.getValue(), "ali_home");
        SERVER_AND_CONTROLKEY_MAP.put(Supplier.QICHENG.getValue(), "qicheng_home");
        SERVER_AND_CONTROLKEY_MAP.put(Supplier.MEIYA.getValue(), "meiya_home");
    }

    public static void didiLogin(String key, IFormView view) {
        Map<String, Object> paramMap = CommonServiceHelper.getUserMap(CommonServiceHelper.getCurrentUserID());
        paramMap.put("view", view);
        // businessType picks the DiDi landing page: car for the map and home keys, orderlist for
        // the list keys; any other key leaves businessType unset before login.
        if (StringUtils.equalsIgnoreCase("didi_car", key) || StringUtils.equalsIgnoreCase("didi_carlabelap", key)) {
            // 地图页-可以呼车
            paramMap.put("businessType", "car");
        } else if (StringUtils.equalsIgnoreCase("didi_list", key) || StringUtils.equalsIgnoreCase("didi_listabelap", key)) {
            // 订单列表页,所有的行程信息
            paramMap.put("businessType", "orderlist");
        } else if (StringUtils.equalsIgnoreCase("didi_home", key) || StringUtils.equalsIgnoreCase("didi_homeabelap", key)) {
            paramMap.put("businessType", "car");
        }
        ITripService tripService = TripServiceFactory.getTripService("DiDiTripService");
        tripService.login(paramMap);
    }

    public static void commonLogin(String key, IFormView view) {
        Map<String, Object> paraMap = new HashMap<>(3);
        paraMap.put("dotneedreqbill", true);
        paraMap.put("isPC", false);
        // The employee number of the current user, read from the cached bos_user record, is the
        // only user detail passed to openTripPage besides the fixed flags and the clicked key.
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "=", RequestContext.get().getCurrUserId())};
        DynamicObject userObject = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id,number,name", qFilters);
        paraMap.put("employeeNumber", userObject.get("number"));
        paraMap.put("key", key);
        // 调用统一跳转
        TripCommonUtil.openTripPage(view, paraMap);
    }

    public static void judgeTrialOrg(IFormView view, Set<String> tmpList) {
        // Expects an entry for every supplier in tmpList; a null from map.get for a supplier would
        // fail at getOrDefault below.
        Map<String, Map<String, Boolean>> map = TripCommonUtil.getTripBusinessServerTrialOrg(Lists.newArrayList(tmpList));
        // 是否有审批单/行程
        boolean enableRefreshOrder = Boolean.FALSE;
        // 是否有申请单
        boolean enableSyncApplyBill = Boolean.FALSE;
        // 是否只改造的美团
        boolean onlyMeiTuan = Boolean.FALSE;
        // 除了美团是否改造其他服务商
        boolean otherServer = Boolean.FALSE;

        for (String server : tmpList) {
            Map<String, Boolean> enableMap = map.get(server);
            boolean enableHome = Boolean.FALSE;
            switch (server) {
                case "CHAILVYIHAO":
                case "XIECHENG":
                    // No break here: CHAILVYIHAO and XIECHENG also feed the refresh-order flag,
                    // then fall through to read enablehome like the other home-page suppliers.
                    enableRefreshOrder = enableRefreshOrder || enableMap.getOrDefault("enablehome", Boolean.FALSE);
                case "TONGCHENG":
                case "ALI":
                case "QICHENG":
                case "MEIYA":
                    enableHome = enableMap.getOrDefault("enablehome", Boolean.FALSE);
                    otherServer = otherServer ? otherServer : enableHome;
                    break;
                case "GAODE":
                case "DIDI":
                    enableHome = enableMap.getOrDefault("enablecar", Boolean.FALSE);
                    otherServer = otherServer ? otherServer : enableHome;
                    break;
                case "MEITUAN":
                    enableHome = enableMap.getOrDefault("enabledinner", Boolean.FALSE);
                    // Only MEITUAN writes onlyMeiTuan, so the map's iteration order does not
                    // affect it.
                    onlyMeiTuan = enableHome;
                    break;
                default:
            }
            // Becomes true once any supplier's flag is true and then stays true; it drives
            // visibility of the whole er_trip block below.
            enableSyncApplyBill = enableSyncApplyBill ? enableSyncApplyBill : enableHome;
            view.setVisible(enableHome, SERVER_AND_CONTROLKEY_MAP.get(server));
        }
        // 判断美团是否改造，推单条件多一个[除美团外，其他配置了对接方式]
        // 只要有美团在就还是false， false与false 还是false
        if (onlyMeiTuan && !otherServer) {
            // Reached only when MEITUAN is the sole enabled supplier, e.g. MEITUAN enabledinner
            // true and all others false: pushapplybill is hidden while er_trip stays shown; this
            // method never sets pushapplybill visible.
            view.setVisible(otherServer, "pushapplybill");
        }
        view.setVisible(enableRefreshOrder, "refreshorderbill");
        view.setVisible(enableSyncApplyBill, "er_trip");
    }

    public static void setBillDatas(DynamicObjectCollection datas, IDataModel model, String preFix, String entryName) {
        // Null or empty input returns before the grid is touched, so existing entry rows stay in
        // place.
        if (CollectionUtils.isEmpty(datas)) {
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObjectCollection entryEntity = model.getDataEntity().getDynamicObjectCollection(entryName);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            // Existing rows are cleared so that the grid shows only the rows built from datas.
            entryEntity.clear();
        }
        // 显示分录数据
        for (DynamicObject reqBill : datas) {
            DynamicObject dynamicObject = entryEntity.addNew();
            dynamicObject.set(preFix + "billno", reqBill.getString("billno"));
            // The date field gets bizdate as yyyy-MM-dd text, not as a date value.
            dynamicObject.set(preFix + "date", format.format(reqBill.getDate("bizdate")));
            dynamicObject.set(preFix + "reason", reqBill.getString("description"));
        }

    }
}
