/*
 * Serves as a list-page plugin for trip-service suppliers, turning toolbar clicks on the single
 * selected supplier row into manual sync jobs for people, organisations or orders. beforeItemClick
 * validates the selection through getRowNumber, and itemClick then routes by the row's number and
 * the item key to the matching supplier service or to the shared syncCommonPeople and
 * syncCommonOrg helpers. Most people syncs, and some org syncs, are handed to ThreadService as
 * background tasks, and a success notice is shown as soon as they are queued. The other syncs run
 * on the request thread. After a successful "enable" operation, afterDoOperation sets fixed
 * scheduling rows in the "sys" database to enabled inside its own transaction.
 */
package kd.fi.er.formplugin.trip.base;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.server.gtrip.GtripFieldMappingInvoke;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.utils.ThrowableHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 商旅服务平台系统功能
 */
public class ErBizInfoList extends AbstractListPlugin {

    private static Log logger = LogFactory.getLog(ErBizInfoList.class);

    /**
     * Refresh, close, disable and enable act on the list as a whole, so they skip the selection
     * check. Every other item is cancelled unless getRowNumber returns a number, which needs
     * exactly one selected row whose number is not blank.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (itemKey.equals("tblrefresh") || itemKey.equals("tblclose")
                || itemKey.equals("tbldisable") || itemKey.equals("tblenable")) {
            return;
        }
        // getRowNumber has already shown the tip that explains a blank result, so cancelling here
        // shows no second message.
        String number = getRowNumber();
        if (StringUtils.isBlank(number)) {
            evt.setCancel(Boolean.TRUE);
        }
    }



    /**
     * The super call runs first so the base list handling finishes before the extra database
     * updates.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Runs only for the "enable" key, and only when the operation reported success. A failed
        // enable leaves the scheduling rows untouched.
        if ("enable".equals(afterDoOperationEventArgs.getOperateKey()) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // Each batch holds one parameter row, so each UPDATE below is run once with the value
            // "1" and one fixed id. The first two updates match numeric ids and the last two match
            // string ids.
            List<Object[]> paramsList1 = new ArrayList<>(1);
            paramsList1.add(new Object[]{"1", 1691442417959478272L});
            List<Object[]> paramsList2 = new ArrayList<>(1);
            paramsList2.add(new Object[]{"1", 1691442280419862528L});
            List<Object[]> paramsList3 = new ArrayList<>(1);
            paramsList3.add(new Object[]{"1", "3=RIX53EGM8C"});
            List<Object[]> paramsList4 = new ArrayList<>(1);
            paramsList4.add(new Object[]{"1", "3=RIX59G5MEZ"});
            String sql1 = "UPDATE T_CBS_ARCHI_SCHEMA SET FENABLE=?  WHERE FID = ?";
            String sql2 = "UPDATE T_CBS_ARCHI_CONFIG SET FENABLE=?  WHERE FID = ?";
            String sql3 = "UPDATE T_SCH_JOB SET FSTATUS=?  WHERE FID = ?";
            String sql4 = "UPDATE T_SCH_SCHEDULE SET FSTATUS=?  WHERE FID = ?";
            try {
                // requiresNew gives these four updates their own transaction, separate from any
                // transaction around the caller. They commit together when the handle closes, or
                // they all roll back.
                try (TXHandle txHandle = TX.requiresNew()) {
                    try {
                        DB.executeBatch(DBRoute.of("sys"), sql1, paramsList1);
                        DB.executeBatch(DBRoute.of("sys"), sql2, paramsList2);
                        DB.executeBatch(DBRoute.of("sys"), sql3, paramsList3);
                        DB.executeBatch(DBRoute.of("sys"), sql4, paramsList4);

                    } catch (Exception e) {
                        // The rollback mark must be set before rethrowing, so that closing the
                        // handle in the try-with-resources undoes any update that already ran.
                        txHandle.markRollback();
                        throw new RuntimeException(e);
                    }
                }
            } catch (Exception e) {
                // The failure is logged and then rethrown, so the error reaches the framework and
                // is not swallowed after the rollback.
                logger.info("服务商启用异常，开启调度计划失败：{}", ThrowableHelper.toString(e));
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The skipped keys are the same as in beforeItemClick. For any other key, this code reads the
     * selection again, which the cancel in beforeItemClick has already limited to one row with a
     * number.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (itemKey.equals("tblrefresh") || itemKey.equals("tblclose")
                || itemKey.equals("tbldisable") || itemKey.equals("tblenable")) {
            return;
        }

        String number = "";
        BillList loanList = (BillList) getView().getControl("billlistap");
        ListSelectedRowCollection listSelectedRowCollection = loanList.getSelectedRows();
        // Index 0 is the only row, because beforeItemClick cancels the click when zero rows or
        // several rows are selected.
        ListSelectedRow lastSelectedRow = listSelectedRowCollection.get(0);
        number = (String) lastSelectedRow.getNumber();
        if (StringUtils.isBlank(number)) {
            return;
        }
        // Every action below, plugin setup included, needs the supplier to be enabled. A disabled
        // supplier gets a tip and nothing runs.
        if (!TripCommonUtil.isEnbleServer(number)) {
            getView().showTipNotification(ResManager.loadKDString("服务商未启用。", "ErBizInfoList_0", "fi-er-formplugin"));
            return;
        }
        // Plugin setup opens a form and does no sync, so it returns before the lock check and the
        // supplier dispatch.
        if ("setplugin".equals(itemKey)) {
            setPlugin(number);
            return;
        }
        // A people sync already running for this supplier holds a distributed lock under this key.
        // Any lock info at all blocks a second manual run, so two full user syncs never overlap
        // from this button.
        if ("diffsyncpeople".equals(itemKey)) {
            for (Supplier supplier : Supplier.values()) {
                if (supplier.name().equals(number)) {
                    String lockKey = TripCommonUtil.getUserSyncLockKey(supplier.name());
                    if (DLock.getLockInfo(lockKey) != null) {
                        getView().showTipNotification(ResManager.loadKDString("同步任务正在执行，请稍后再试。", "ErBizInfoList_10", "fi-er-formplugin"));
                        return;
                    }
                }
            }
        }
        // Enum names are unique, so at most one of the supplier blocks below matches the number.
        // The catch covers only work done on this thread: synchronous syncs and task submission.
        // Errors inside background tasks never reach it.
        try {
            if (Supplier.XIECHENG.name().equals(number)) {
                switch (itemKey) {
                    case "diffsyncpeople":
                        // This people sync is not started here. It waits for the user to answer
                        // the Yes/No box, which comes back through confirmCallBack with the
                        // callback id "Confirm".
                        getView().showConfirm(ResManager.loadKDString("此同步将全量同步人员至携程生产环境，请谨慎操作，是否确认同步？", "ErBizInfoList_1", "fi-er-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("Confirm"));
                        break;
                    case "diffsyncorg":
                        getView().showTipNotification(ResManager.loadKDString("该服务商暂不支持组织同步。", "ErBizInfoList_2", "fi-er-formplugin"));
                        break;
                    default:
                        break;
                }
            }
            if (Supplier.ZHONGXING.name().equals(number)) {
                switch (itemKey) {
                    case "diffsyncpeople":
                        ITripService etripService = TripServiceFactory.getTripService("ETripService");
                        // The user sync runs in the background, so the log line and the success
                        // notice below only mean the task was queued, not that it finished.
                        ThreadService.execute(() -> etripService.synUserToTrip(), TaskType.ER_LOWFREQUENCYTASK_TASK, RequestContext.get());
                        logger.info("中兴同步人员完成");
                        getView().showSuccessNotification(ResManager.loadKDString("同步成功。请在“商旅集成日志”中查看结果。", "ErBizInfoList_8", "fi-er-formplugin"));
                        break;
                    case "diffsyncorg":
                        // The org sync runs synchronously. A thrown error falls to the outer catch
                        // and shows the failure tip, not the success notice.
                        ITripService etripOrgService = TripServiceFactory.getTripService("ETripService");
                        etripOrgService.synOrgToTrip();

                        getView().showSuccessNotification(ResManager.loadKDString("同步完成。", "ErBizInfoList_7", "fi-er-formplugin"));
                        break;
                    default:
                        break;
                }
            }
            if (Supplier.CHAILVYIHAO.name().equals(number)) {
                switch (itemKey) {
                    case "diffsyncpeople":
                        ITripService ttripService = TripServiceFactory.getTripService("TTripService");
                        // For this supplier only the people sync is queued. The org and order
                        // syncs in the cases below run on the request thread before their notice
                        // is shown.
                        ThreadService.execute(() -> {
                            ttripService.synUserToTrip();
                        }, TaskType.ER_LOWFREQUENCYTASK_TASK, RequestContext.get());
                        getView().showSuccessNotification(ResManager.loadKDString("同步成功。请在“商旅集成日志”中查看结果。", "ErBizInfoList_8", "fi-er-formplugin"));
                        break;
                    case "diffsyncorg":
                        ITripService ttripService2 = TripServiceFactory.getTripService("TTripService");
                        ttripService2.synOrgToTrip();
                        getView().showSuccessNotification(ResManager.loadKDString("同步完成。", "ErBizInfoList_7", "fi-er-formplugin"));
                        break;
                    case "diffsyncorderbill":
                        ITripService ttripService3 = TripServiceFactory.getTripService("TTripService");
                        // A null argument is passed to the order sync. What null selects is
                        // decided inside the service.
                        ttripService3.synOrderFromTrip(null);
                        getView().showSuccessNotification(ResManager.loadKDString("同步完成。", "ErBizInfoList_7", "fi-er-formplugin"));
                        break;
                    default:
                        break;
                }

            }
            if (Supplier.DIDI.name().equals(number)) {
                switch (itemKey) {
                    case "diffsyncorg":
                        ITripService didiOrgTripService = TripServiceFactory.getTripService("DiDiTripService");
                        didiOrgTripService.synOrgToTrip();
                        getView().showSuccessNotification(ResManager.loadKDString("同步完成。", "ErBizInfoList_7", "fi-er-formplugin"));
                        break;
                    case "diffsyncpeople":
                        ITripService didiUserTripService = TripServiceFactory.getTripService("DiDiTripService");
                        ThreadService.execute(() -> {
                            didiUserTripService.synUserToTrip();
                        }, TaskType.ER_LOWFREQUENCYTASK_TASK, RequestContext.get());
                        getView().showSuccessNotification(ResManager.loadKDString("同步成功。请在“商旅集成日志”中查看结果。", "ErBizInfoList_8", "fi-er-formplugin"));
                        break;
                    default:
                        break;
                }
            }
            // This supplier's org and people syncs are split out into syncOrgOrPeople. The
            // supplier below uses gaoDeSyncOrgOrUser.
            if (Supplier.MEITUAN.name().equals(number)) {
                syncOrgOrPeople(itemKey);
            }
            if (Supplier.GAODE.name().equals(number)) {
                gaoDeSyncOrgOrUser(itemKey);
            }
            // These suppliers share syncCommonPeople and differ only in the mapping codes passed
            // for a full user sync and for a sync by organisation.
            if (Supplier.TONGCHENG.name().equals(number)) {
                switch (itemKey) {
                    case "diffsyncpeople":
                        // The first code is used for a scheduled-style full sync and the second
                        // for a sync by organisation. The supplier record's syncusertype chooses
                        // between them.
                        syncCommonPeople(number, TripMappingNumber.DTG_SYNC_USER.getCode(), TripMappingNumber.DTG_SYNC_USER_BY_ORG.getCode());
                        break;
                    case "diffsyncorg":
                        getView().showTipNotification(ResManager.loadKDString("该服务商暂不支持组织同步。", "ErBizInfoList_2", "fi-er-formplugin"));
                        break;
                    default:
                        break;
                }
            }
            if (Supplier.ALI.name().equals(number)) {
                switch (itemKey) {
                    case "diffsyncpeople":
                        syncCommonPeople(number, TripMappingNumber.ALI_SYNC_USER.getCode(), TripMappingNumber.ALI_SYNC_USER_BY_ORG.getCode());
                        break;
                    case "diffsyncorg":
                        syncCommonOrg(number);
                        break;
                    default:
                        break;
                }
            }
            // 启程
            if (Supplier.QICHENG.name().equals(number)) {
                switch (itemKey) {
                    case "diffsyncpeople":
                        syncCommonPeople(number, TripMappingNumber.Q_SYNC_USER.getCode(), TripMappingNumber.Q_SYNC_USER_BY_ORG.getCode());
                        break;
                    case "diffsyncorg":
                        syncCommonOrg(number);
                        break;
                    default:
                        break;
                }
            }

            //美呀
            if (Supplier.MEIYA.name().equals(number)) {
                switch (itemKey) {
                    case "diffsyncpeople":
                        syncCommonPeople(number, TripMappingNumber.M_SYNC_USER.getCode(), TripMappingNumber.M_SYNC_USER_BY_ORG.getCode());
                        break;
                    case "diffsyncorg":
                        getView().showTipNotification(ResManager.loadKDString("该服务商暂不支持组织同步。", "ErBizInfoList_2", "fi-er-formplugin"));
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // A single log and tip covers any supplier, so the log holds the stack trace that
            // names the failing call.
            logger.error("商旅集成,按钮同步功能失败", e);
            getView().showTipNotification(ResManager.loadKDString("同步失败，请查看日志。", "ErBizInfoList_4", "fi-er-formplugin"));
        }
    }

    /**
     * Opens the supplier plugin form in a new main tab. If a plugin record already exists for the
     * number, its primary key makes the form load that record. Otherwise the form opens without a
     * key.
     */
    private void setPlugin(String number) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("er_biz_info_plugin");
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        DynamicObject dynamicObject = TripCommonUtil.getTripServicePluginInfo(number);
        if (dynamicObject != null) {
            billShowParameter.setPkId(dynamicObject.getPkValue());
        }
        // The supplier number is always passed in the custom params, whether or not a record was
        // found, so the opened form can tell which supplier it belongs to.
        Map<String, Object> params = new HashMap<>();
        params.put("number", number);
        billShowParameter.getCustomParams().putAll(params);
        getView().showForm(billShowParameter);
    }


    /**
     * The callback id is compared without case. Only a Yes answer queues the full user sync, and
     * closing the box or answering No does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if ("Confirm".equalsIgnoreCase(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // 此处是用户点击 “是” 按钮的处理逻辑
                ITripService ctripService = TripServiceFactory.getTripService("CTripService");
                ThreadService.execute(() -> ctripService.synUserToTrip(), TaskType.ER_LOWFREQUENCYTASK_TASK, RequestContext.get());
                getView().showSuccessNotification(ResManager.loadKDString("同步成功。请在“商旅集成日志”中查看结果。", "ErBizInfoList_8", "fi-er-formplugin"));
                logger.info("携程同步人员完成");
            }
        }
    }

    /**
     * Returns the number of the single selected row, or "" after showing a tip when no row or
     * several rows are selected. A selected row whose number is null or blank also leads callers
     * to treat it as blank.
     */
    private String getRowNumber() {
        String number = "";
        BillList loanList = (BillList) getView().getControl("billlistap");
        ListSelectedRowCollection listSelectedRowCollection = loanList.getSelectedRows();

        if (listSelectedRowCollection.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ErBizInfoList_5", "fi-er-formplugin"));
            return number;
        }
        if (listSelectedRowCollection.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。", "ErBizInfoList_6", "fi-er-formplugin"));
            return number;
        }
        // After the two earlier returns the collection holds exactly one row, so this check is
        // always true at this point.
        if (!listSelectedRowCollection.isEmpty()) {
            ListSelectedRow listSelectedRow = listSelectedRowCollection.get(0);
            number = (String) listSelectedRow.getNumber();
        }
        return number;

    }

    /**
     * Org sync runs synchronously and people sync is queued in the background, so only the org
     * notice follows a finished job.
     */
    private void syncOrgOrPeople(String itemKey) {
        switch (itemKey) {
            case "diffsyncorg":
                ITripService meiTuanOrgTripService = TripServiceFactory.getTripService("MeiTuanTripService");
                meiTuanOrgTripService.synOrgToTrip();
                getView().showSuccessNotification(ResManager.loadKDString("同步完成！", "ErBizInfoList_3", "fi-er-formplugin"));
                break;
            case "diffsyncpeople":
                ITripService tripService = TripServiceFactory.getTripService("MeiTuanTripService");
                // The service is fetched on the request thread and captured by the task, and the
                // current RequestContext is passed so the task runs as the same user and tenant.
                ThreadService.execute(() -> tripService.synUserToTrip(), TaskType.ER_LOWFREQUENCYTASK_TASK, RequestContext.get());
                getView().showSuccessNotification(ResManager.loadKDString("同步成功。请在“商旅集成日志”中查看结果。", "ErBizInfoList_8", "fi-er-formplugin"));
                break;
            default:
                break;
        }
    }

    /**
     * Org sync is always queued as a scheduled-style task. For people sync, the syncusertype field
     * on the supplier's er_biz_info record chooses a per-organisation sync or a batch upsert, and
     * either one runs on the request thread.
     */
    private void gaoDeSyncOrgOrUser(String itemKey) {
        switch (itemKey) {
            case "diffsyncorg":
                // The "isScheduledTask" flag is sent here too, so a manual click runs the same org
                // mapping as the scheduled job.
                ThreadService.execute(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, Object> params = new HashMap<>();
                        params.put("isScheduledTask", true);
                        GtripFieldMappingInvoke.syncOrg("G_SyncOrg_New", params);
                    }
                }, TaskType.ER_LOWFREQUENCYTASK_TASK, RequestContext.get());
                getView().showSuccessNotification(ResManager.loadKDString("同步成功。请在“商旅集成日志”中查看结果。", "ErBizInfoList_8", "fi-er-formplugin"));
                break;
            case "diffsyncpeople":
                // Only the fields that getOrgLastSyncDateList and the sync-type check read are
                // loaded, for the record whose number equals the supplier's enum name.
                DynamicObject bizInfo = BusinessDataServiceHelper.loadSingle("er_biz_info", "syncusertype, entryentity.org, entryentity.lastsyncstamp,entryentity.entrystatus",
                        new QFilter[]{new QFilter("number", "=", Supplier.GAODE.name())});
                String syncusertype = bizInfo.getString("syncusertype");
                Map<String, Object> params = new HashMap<>();
                // 根据所属组织同步标识 2：是
                if ("2".equals(syncusertype)) {
                    // The value "2" means the sync is done per organisation. In that case one
                    // syncUser call is made for each enabled entry organisation, and each call
                    // carries its own start time.
                    Map<Long, Date> orgMap = getOrgLastSyncDateList(bizInfo);
                    for (Map.Entry<Long, Date> entry : orgMap.entrySet()) {
                        Long orgId = entry.getKey();
                        Date modifyTime = entry.getValue();
                        // The same params map is reused on each pass, and both keys are
                        // overwritten every time. A null date from an entry with no stamp is
                        // passed through as null.
                        params.put("modifytime", modifyTime);
                        params.put("entryentity.dpt.id", orgId);
                        GtripFieldMappingInvoke.syncUser("G_SyncUser_ByOrg", params);
                    }
                } else {
                    // 定时同步
                    params.put("isScheduledTask", true);
                    // Any syncusertype other than "2", null included, falls back to one batch
                    // upsert of all users.
                    GtripFieldMappingInvoke.syncUser("G_SyncUser_BatchUpsert", params);
                }
                getView().showSuccessNotification(ResManager.loadKDString("同步成功。请在“商旅集成日志”中查看结果。", "ErBizInfoList_8", "fi-er-formplugin"));
                break;
            default:
                break;
        }

    }

    /**
     * 获取各组织最晚同步时间（前移一天）
     */
    private Map<Long, Date> getOrgLastSyncDateList(DynamicObject bizInfo) {
        // Builds a map from organisation id to a sync start time one day before the entry's last
        // sync stamp. The earlier start means that changes near the previous run are fetched
        // again.
        DynamicObjectCollection collection = bizInfo.getDynamicObjectCollection("entryentity");
        Map<Long, Date> orgMap = new HashMap<>(collection.size());
        // 取时间-1天
        Calendar cal = Calendar.getInstance();
        // A single Calendar is reused for every entry. This works because setTime resets it each
        // time before the one-day shift.
        for (DynamicObject d : collection) {
            // 状态不启用 和 为空则不同步
            if (!"0".equals(d.getString("entrystatus")) && d.get("org") != null) {
                Date lastSyncStamp = d.getDate("lastsyncstamp");
                Date syncDate = null;
                // For example, a stamp of day N at 08:00 becomes day N−1 at 08:00. With no stamp
                // the organisation is still added, with a null date.
                if (lastSyncStamp != null) {
                    cal.setTime(lastSyncStamp);
                    cal.add(Calendar.DATE, -1);
                    syncDate = cal.getTime();
                }
                // If two entries share an organisation, the later entry's date replaces the
                // earlier one. HashMap gives no fixed order for the later per-organisation calls.
                orgMap.put(ErCommonUtils.getPk(d.get("org")), syncDate);
            }
        }
        return orgMap;
    }


    /**
     * 公共人员同步
     *
     * @param number        服务商编码
     * @param syncuser      同步人员
     * @param syncuserbyorg 根据组织同步人员
     */
    private void syncCommonPeople(String number, String syncuser, String syncuserbyorg) {
        // Loading the record, building the params and all the invoke calls happen inside the
        // background task, so loading errors and sync errors never reach itemClick's catch.
        ThreadService.execute(new Runnable() {
            @Override
            public void run() {
                // The supplier is looked up by the number passed in, so one helper serves every
                // supplier wired to it in itemClick.
                DynamicObject server = BusinessDataServiceHelper.loadSingle("er_biz_info",
                        "syncusertype, entryentity.org, entryentity.lastsyncstamp,entryentity.entrystatus",
                        new QFilter[]{new QFilter("number", "=", number)});
                String syncUserType = server.getString("syncusertype");
                // As in the per-organisation branch above, one map is shared across loop passes,
                // and each pass replaces modifytime and the department id before calling invoke.
                Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
                // 根据所属组织同步标识 2：是
                if ("2".equals(syncUserType)) {
                    Map<Long, Date> orgMap = getOrgLastSyncDateList(server);
                    Set<Map.Entry<Long, Date>> entries = orgMap.entrySet();
                    for (Map.Entry<Long, Date> entry : entries) {
                        Long orgId = entry.getKey();
                        Date modifyTime = entry.getValue();
                        params.put("modifytime", modifyTime);
                        params.put("entryentity.dpt.id", orgId);
                        TripCommonUtil.invoke(number, "bos_user", null, syncuserbyorg, params);
                    }
                } else {
                    // 定时同步
                    params.put("isScheduledTask", true);
                    // The full sync passes only the "isScheduledTask" flag, so no organisation or
                    // time filter narrows the user set.
                    TripCommonUtil.invoke(number, "bos_user", null, syncuser, params);
                }

            }
        }, TaskType.ER_LOWFREQUENCYTASK_TASK, RequestContext.get());

        // The notice appears once the task is queued. Results, and any failure, show up only in
        // the integration log.
        getView().showSuccessNotification(ResManager.loadKDString("同步成功。请在“商旅集成日志”中查看结果。", "ErBizInfoList_8", "fi-er-formplugin"));
    }

    /**
     * 公共组织同步
     *
     * @param number 服务商编码
     */
    private void syncCommonOrg(String number) {
        // Organisation sync for the shared suppliers always uses the "bos_org_structure" entity
        // with a null mapping code. The mapping is chosen inside TripCommonUtil.invoke from the
        // supplier number.
        ThreadService.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<>();
                params.put("isScheduledTask", true);
                TripCommonUtil.invoke(number, "bos_org_structure", null, null, params);
            }
        }, TaskType.ER_LOWFREQUENCYTASK_TASK, RequestContext.get());
        // As with people sync, success here means only that the task was queued.
        getView().showSuccessNotification(ResManager.loadKDString("同步成功。请在“商旅集成日志”中查看结果。", "ErBizInfoList_8", "fi-er-formplugin"));
    }


}
