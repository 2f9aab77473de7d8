/*
 * Drives the trip city list: the refresh button re-syncs administrative division IDs and city data
 * from each enabled supplier on the request thread, then reloads the grid. The two full-fetch
 * buttons run a region-specific city sync on a background thread instead. A distributed cache flag
 * guards those two buttons: beforeItemClick cancels the click if ON_EXECUTE_KEY is already set, or
 * sets it for 240 seconds, and the background task removes it in a finally block. afterBindData
 * hides both buttons unless the Ctrip_obtain_full_Interface config is true, and the removecachkey
 * item clears the flag by hand.
 */
package kd.fi.er.formplugin.trip.base;

import java.util.EventObject;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripCityChinaInvoke;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripCityInvoke;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripCityWorldInvoke;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripCityInvoke;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 商旅基础资料——商旅城市信息列表
 */
public class ErTripCityList extends AbstractListPlugin {
    //刷新商旅城市信息
    public static final String REFRESHTRIPINFO_BTN = "refreshtripinfobtn";

    //其他 - 更多菜单按钮1：企业渠道：通过接口获取携程国内城市列表
    public static final String GETCTRIPCITYBYCHINA = "getctripcitybychina";
    //其他 - 更多菜单按钮2：企业渠道：通过接口获取携程国外城市列表
    public static final String GETCTRIPCITYBYWORLD = "getctripcitybyworld";
    //是否正在执行的缓存key
    private static final String ON_EXECUTE_KEY = "onExecuteKey";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Both supplier syncs finish before the grid refresh and the success notification, so the
        // list shows the updated rows when the message appears.
        if (REFRESHTRIPINFO_BTN.equalsIgnoreCase(itemKey)) {
            TripCityUtil.updateAdmindivisionIDList();
            this.refreshCtripCityInfo();
            this.refreshDiDiCityInfo();
            BillList billList = getControl("billlistap");
            billList.refresh();
            this.getView().showSuccessNotification(ResManager.loadKDString("商旅城市信息已更新完成。", "ErTripCityList_0", "fi-er-formplugin", new Object[0]));
        } else if (GETCTRIPCITYBYCHINA.equals(itemKey) || GETCTRIPCITYBYWORLD.equals(itemKey)) {
            // 按钮受配置参数 Ctrip_obtain_full_Interface 控制显示，后台线程执行，结束后清除执行标记
            ThreadService.execute(new Runnable() {
                @Override
                public void run() {
                    // Division IDs are updated before the region sync, in the same order as the
                    // refresh button uses.
                    try {
                        TripCityUtil.updateAdmindivisionIDList();
                        // itemKey is captured from the enclosing method, so the worker knows which
                        // of the two region buttons was pressed.
                        refreshCtripCityInfo(itemKey);
                    } finally {
                        // Because the removal sits in finally, the flag set in beforeItemClick is
                        // cleared even when the sync throws; without it, only the 240-second
                        // expiry would release the buttons.
                        DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory()
                                .getDistributeSessionlessCache();
                        distributeSessionlessCache.remove(ON_EXECUTE_KEY);
                    }
                }
            }, TaskType.ER_LOWFREQUENCYTASK_TASK, RequestContext.get());
            // This message appears at once, before the background task finishes, so completion has
            // to be checked in the trip integration log.
            this.getView()
                    .showMessage(ResManager.loadKDString("执行中，请根据商旅集成日志确认是否执行完成。", "ErTripCityList_1", "fi-er-formplugin", new Object[0]));
        } else if ("removecachkey".equals(itemKey)) {
            // 清除缓存
            DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory()
                    .getDistributeSessionlessCache();
            // Removing the flag re-enables the full-fetch buttons at once instead of waiting out
            // the 240-second expiry.
            distributeSessionlessCache.remove(ON_EXECUTE_KEY);
        }
    }

    /**
     * 刷新携程的商旅城市信息
     */
    private void refreshCtripCityInfo() {
        //1.1 注册了携程的商旅提供者
        Boolean CTripishaveEnbleServer = TripCommonUtil.isEnbleServer(Supplier.XIECHENG.name());
        // When this supplier is not enabled, the method does nothing and shows no message.
        if (CTripishaveEnbleServer) {
            //1.2 调用携程同步城市信息的接口
            CTripCityInvoke diDiTripCityInvoke = new CTripCityInvoke();
            diDiTripCityInvoke.execute();
        }
    }

    /**
     * 刷新滴滴的商旅城市信息
     */
    private void refreshDiDiCityInfo() {
        //1.1 注册了滴滴的商旅提供者
        Boolean DiDiIshaveEnbleServer = TripCommonUtil.isEnbleServer(Supplier.DIDI.name());
        if (DiDiIshaveEnbleServer) {
            //1.2 调用滴滴同步城市信息的接口
            DiDiTripCityInvoke diDiTripCityInvoke = new DiDiTripCityInvoke();
            diDiTripCityInvoke.execute();
        }
    }

    /**
     * 刷新指定的商旅城市信息
     * @param itemKey 按钮标识
     */
    private void refreshCtripCityInfo(String itemKey) {
        //1.1 注册了携程的商旅提供者
        Boolean CTripishaveEnbleServer = TripCommonUtil.isEnbleServer(Supplier.XIECHENG.name());
        if (CTripishaveEnbleServer) {
            // Any key other than the two full-fetch keys matches no case and is ignored.
            switch (itemKey) {
                //从携程获取国内城市列表并同步到商旅数据中心
                case GETCTRIPCITYBYCHINA:
                    CTripCityChinaInvoke cTripCityChinaInvoke = new CTripCityChinaInvoke();
                    cTripCityChinaInvoke.execute();
                    break;
                //从携程获取国外城市列表并同步到商旅数据中心
                case GETCTRIPCITYBYWORLD:
                    CTripCityWorldInvoke cTripCityWorldInvoke = new CTripCityWorldInvoke();
                    cTripCityWorldInvoke.execute();
                    break;
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        boolean paramValue = TripSyncConfigUtil.getBoolean("Ctrip_obtain_full_Interface");
        if (!paramValue) {
            this.getView().setVisible(Boolean.FALSE, new String[]{ErTripCityList.GETCTRIPCITYBYCHINA});
            this.getView().setVisible(Boolean.FALSE, new String[]{ErTripCityList.GETCTRIPCITYBYWORLD});
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // 拦截
        if (!StringUtils.equalsAny(itemKey, "getctripcitybychina", "getctripcitybyworld")) {
            return;
        }
        // The class lock makes the get-then-put atomic within this JVM, so two clicks in one
        // process can't both see an empty flag and both start a task.
        synchronized (ErTripCityList.class) {
            DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory()
                    .getDistributeSessionlessCache();
            String redisValue = distributeSessionlessCache.get(ON_EXECUTE_KEY);
            // Any non-empty value counts as running. setCancel(true) stops itemClick from firing
            // for this click; otherwise the flag is stored here, before itemClick starts the
            // worker.
            if (StringUtils.isNotEmpty(redisValue)) {
                evt.setCancel(true);
                getView().showTipNotification(String.format(ResManager.loadKDString("任务仍在执行，请稍后操作。", "ErTripCityList_2", "fi-er-formplugin", new Object[0]), redisValue));
            } else {
                // 设置缓存
                distributeSessionlessCache.put(ON_EXECUTE_KEY, "ON_EXECUTE", 240, TimeUnit.SECONDS);
            }
        }
    }
}
