/*
 * Drives the toolbar of a trip request list. It hides the booking, order-refresh and request-push
 * buttons when no matching supplier or service is enabled, and it checks the selection before a
 * booking starts. Booking runs in three steps: beforeItemClick checks the reserve-control type and
 * the selected bill, itemClick opens the er_bookchoose modal, and closedCallBack passes the chosen
 * key and trip data to handleBookingBill. The page cache carries state between these calls: the
 * dotneedreqbill flag and employee number for booking, and the traceId for pushes. pushApplyBill
 * shows a progress form and, on a background task, pushes one trip or vehicle bill to each enabled
 * supplier; closedCallBack then sums up the log rows that run wrote.
 */
package kd.fi.er.formplugin.trip.dailybiz;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 出差申请单
 *
 */
public class TripReqBillBookList extends AbstractListPlugin {
    /**
     * Records failures from the order refresh, the push task and the push callback, which the user
     * otherwise sees only as a notification or not at all.
     */
    private static final Log logger = LogFactory.getLog(TripReqBillBookList.class);

    /**
     * Runs after each data bind, so button visibility is worked out again every time. This method
     * only ever hides buttons and never makes one visible.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The book item is hidden when reqBookIsEnableServer(true) reports no usable booking
        // service. The two checks below query enabled supplier numbers the same way, with
        // different supplier lists.
        boolean haveEnbleServer = TripCommonUtil.reqBookIsEnableServer(true);
        if (!haveEnbleServer) {
            this.getView().setVisible(false, "book");
        }

        //获取更新商旅订单按钮是否可见
        Boolean btnIsVisible = TripCommonUtil.reqBtnIsVisible(new QFilter[]{
                new QFilter("number", QCP.in, Arrays.asList("CHAILVYIHAO", "XIECHENG")),
                new QFilter("enable",QCP.equals,"1")});
        //未启用对应服务商时按钮不可见
        if (!btnIsVisible) {
            this.getView().setVisible(false, "refreshorderbill");
        }

        //获取申请单同步推送按钮视图
        Boolean reqPushBtnIsVisible = TripCommonUtil.reqBtnIsVisible(new QFilter[]{
                new QFilter("number", QCP.in, Arrays.asList(Supplier.CHAILVYIHAO.getValue(), Supplier.XIECHENG.getValue(),
                        Supplier.DIDI.getValue(), Supplier.TONGCHENG.getValue(),
                        Supplier.ALI.getValue(), Supplier.QICHENG.getValue(),Supplier.GAODE.getValue(),Supplier.MEIYA.getValue())),
                new QFilter("enable",QCP.equals,"1")});
        //用户没有申请单推送适配器按钮不可见
        if (!reqPushBtnIsVisible) {
            this.getView().setVisible(false, "pushapplybill");
        }
    }

    /**
     * Guards only the book item before itemClick runs. Cancelling evt stops the click, while
     * returning without cancelling lets itemClick open the booking chooser. Every other item
     * passes through untouched.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("book".equals(itemKey)) {
            final BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();

            // 判断商旅预订管控类型
            Long userId = RequestContext.get().getCurrUserId();
            // The first entryentity row whose ispartjob is false supplies the department. That
            // department gives the company, whose system parameter sets the control type.
            DynamicObject userInfo = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
            Optional<DynamicObject> mainJobOp = userInfo.getDynamicObjectCollection("entryentity").stream().filter(row -> !row.getBoolean("ispartjob")).findFirst();
            // Defaults to 0, so a user with no such row is treated like control type 0 and skips
            // every bill check below.
            String tripReverseControlType = "0";
            if (mainJobOp.isPresent()) {
                Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(ErCommonUtils.getPk(mainJobOp.get().getDynamicObject("dpt")));
                tripReverseControlType = SystemParamterUtil.getTripReserveControlType(companyId);
            }
            // Type 0, or type 1 for a user with an enabled er_businesswhitelist row, books without
            // a request bill. The flag and employee number go into the page cache for itemClick
            // and closedCallBack, and the event is not cancelled, so even an empty selection is
            // allowed. Any other type falls through to the single-bill checks; for example, type 1
            // with no whitelist row goes on to the checks.
            if (StringUtils.equals(tripReverseControlType, "0") ||
                    (StringUtils.equals(tripReverseControlType, "1")
                            && QueryServiceHelper.exists("er_businesswhitelist", new QFilter[]{new QFilter("user", QCP.equals, userId), new QFilter("enble", QCP.equals, true)}))) {
                this.getView().getPageCache().put("dotneedreqbill",
                        "true");
                this.getView().getPageCache().put("employeeNumber",
                        userInfo.getString("number"));
                return;
            }

            // With nothing selected there is no bill to check, so the click is cancelled and a tip
            // is shown.
            if (selectedRows.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "TripReqBillBookList_0", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Counts the bill-level collection. More than one entry cancels, so on this path
            // booking works on exactly one request bill.
            int size = selectedRows.getBillListSelectedRowCollection().size();
            if (size > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条出差申请单进行预订。",
                        "TripReqBillBookList_1", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Only the loan flag, status and applier are read. The applier, not the current user,
            // is checked against the no-approval whitelist.
            Long pkId = (Long) selectedRows.get(0).getPrimaryKeyValue();
            DynamicObject reqObject = QueryServiceHelper.queryOne("er_tripreqbill",
                    "isloan,billstatus,applier.id",
                    new QFilter[]{new QFilter("id", QCP.equals,
                            pkId)});
            Boolean isNoApprovabook = CommonServiceHelper.noApprovaWhiteList(reqObject.getLong("applier.id"), "1");
            String status = reqObject.getString("billstatus");
            boolean isloan = reqObject.getBoolean("isloan");
            // Rules for a non-loan bill: an applier outside the whitelist needs status E, and a
            // whitelisted applier needs B, C or E. For example, status C passes for a whitelisted
            // applier but is cancelled for anyone else. Loan bills are always cancelled.
            if (!isloan) {
                if (!isNoApprovabook && !"E".equals(status)) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("出差申请单审批通过才可以预订。",
                            "TripReqBillBookList_2", "fi-er-formplugin", new Object[0]));
                } else if (isNoApprovabook && !"B".equals(status) && !"C".equals(status) && !"E".equals(status)) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("出差申请单只有已提交、审核中或者审批通过才可预订。", "TripReqBillBookList_3",
                                    "fi-er-formplugin", new Object[0]));
                }
            } else {
                evt.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("出差借款单不允许预订，请填写出差申请单进行预订。", "TripReqBillBookList_4",
                                "fi-er-formplugin", new Object[0]));
            }

        }
    }

    /**
     * Handles the three toolbar items once beforeItemClick has let the click through. Each branch
     * reads the list selection again instead of reusing anything from beforeItemClick.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (itemKey.equals("book")) {
            Set<Boolean> trialTripBusniessOrgSet = TripCommonUtil.getTrialTripBusniessOrgSet();
            //判断是否开通商旅试点
            if (trialTripBusniessOrgSet != null && trialTripBusniessOrgSet.size() == 1 && trialTripBusniessOrgSet.contains(false)) {
                this.getView().showMessage(ResManager.loadKDString("暂未开通商旅预订试点功能，敬请期待。",
                        "TripReqBillBookList_5", "fi-er-formplugin", new Object[0]));
                return;
            }
            Map<String, Object> paraMap = new HashMap();
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // billId stays null when nothing is selected. That can reach this point only on the
            // no-request-bill path, because beforeItemClick cancels empty selections otherwise.
            Long billId = null;
            if (CollectionUtils.isNotEmpty(selectedRows)) {
                ListSelectedRow selectedRow = selectedRows.get(0);
                billId = (Long) selectedRow.getPrimaryKeyValue();
            }
            // Without the dotneedreqbill flag the bill is required and goes in as billId. With the
            // flag it is optional and, if present, goes in as applyBillId. The chooser's result
            // comes back to closedCallBack under the er_bookchoose action id.
            if (this.getPageCache().get("dotneedreqbill") == null) {
                paraMap.put("billId", billId);
            } else if (billId != null) {
                paraMap.put("applyBillId", billId);
            }

            FormModel formModel = new FormModel("er_bookchoose",
                    ResManager.loadKDString("商旅选择", "TripReqBillBookList_6",
                            "fi-er-formplugin", new Object[0]),
                    "1", true);
            formModel.setShowType(ShowType.Modal);
            formModel.setCustomParam(paraMap);
            ShowPageUtils.showPage(formModel, this);
        }else if("refreshorderbill".equals(itemKey)){
            //获取单据信息
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // The refresh branch applies the single-selection rule itself, because beforeItemClick
            // only checks the book item.
            if (selectedRows.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要更新商旅订单信息的出差申请单。", "TripReqBillBookList_8",
                        "fi-er-formplugin", new Object[0]));
                return;
            }
            int size = selectedRows.getBillListSelectedRowCollection().size();
            if (size > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持单选出差申请单更新订单信息，请重新选择。", "TripReqBillBookList_9",
                        "fi-er-formplugin", new Object[0]));
                return;
            }
            Long pkId = (Long) selectedRows.get(0).getPrimaryKeyValue();
            DynamicObject reqObject = QueryServiceHelper.queryOne("er_tripreqbill", "isloan,billstatus,applier.id,billno",
                    new QFilter[]{new QFilter("id", QCP.equals, pkId)});
            // Loan bills are rejected. For the rest, the order update works by bill number rather
            // than id, which is why billno is in the query.
            boolean isloan = reqObject.getBoolean("isloan");
            if (isloan) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持选择【出差申请单（借）】更新订单信息，请重新选择。", "TripReqBillBookList_10",
                        "fi-er-formplugin", new Object[0]));
            } else {
                String billno = reqObject.getString("billno");
                // A failed update is shown to the user and logged but not rethrown, so the list
                // stays usable.
                try {
                    TripNotReimbursedOrderUtil.updateOrderBillByReq(Collections.singletonList(billno));
                    this.getView().showSuccessNotification(ResManager.loadKDString("已更新商旅订单信息。", "TripReqBillBookList_11",
                            "fi-er-formplugin", new Object[0]));
                } catch (Exception ex) {
                    this.getView().showErrorNotification(ResManager.loadKDString("更新商旅订单信息失败。", "TripReqBillBookList_12",
                            "fi-er-formplugin", new Object[0]));
                    logger.error("更新商旅订单信息失败:", ex);
                }
            }
        }else if("pushapplybill".equals(itemKey)){
            // Exceptions from pushApplyBill are only logged, and no notification is shown for
            // them.
            try {
                pushApplyBill();
            } catch (Exception e) {
                logger.error("申请单同步推送错误:", e);
            }

        }
    }

    //申请单手动同步
    private void pushApplyBill() {
        //获取单据信息
        BillList billList = (BillList) this.getControl("billlistap");
        // Pushes one selected bill to every enabled supplier that accepts it. It applies the same
        // one-bill rule as refreshorderbill, checks the bill by the list's form, opens a progress
        // form and hands the pushes to a background task.
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要手动同步的申请单（仅支持单选）。", "TripReqBillBookList_13",
                    "fi-er-formplugin", new Object[0]));
            return;
        }
        int size = selectedRows.getBillListSelectedRowCollection().size();
        if (size > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("仅支持手动同步单张申请单，请重新选择。", "TripReqBillBookList_14",
                    "fi-er-formplugin", new Object[0]));
            return;
        }
        //出差申请单和用车申请单判断
        ListView view = (ListView) this.getView();
        // The list's bill form decides which bill is loaded and pushed. Only er_tripreqbill and
        // er_dailyvehiclebill are accepted; any other form stops with a tip.
        String billFormId = view.getBillFormId();
        DynamicObject dynamicObject = null;
        // Becomes true only for a vehicle bill whose company parameter syncvehiclebilltotrip is 1.
        // In that case a plain B, C or E status check replaces the whitelist-based rule further
        // down.
        boolean vehicleExtJudge = Boolean.FALSE;
        if ("er_tripreqbill".equals(billFormId)) {
            dynamicObject = getReqBill(selectedRows);
            // queryOne gives null when no row matches the selected id, hence the hint to refresh.
            if (dynamicObject == null) {
                this.getView().showTipNotification(ResManager.loadKDString("数据库无法查询到数据，请刷新页面后尝试。", "TripAutoOpenedListPlugin_2",
                        "fi-er-formplugin", new Object[0]));
                return;
            }
            boolean isloan = dynamicObject.getBoolean("isloan");
            if (isloan) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持同步【出差申请单（借）】，请重新选择。", "TripReqBillBookList_15",
                        "fi-er-formplugin", new Object[0]));
                return;
            }
        } else if ("er_dailyvehiclebill".equals(billFormId)) {
            dynamicObject = getVehicleBill(selectedRows);
            if (dynamicObject == null) {
                this.getView().showTipNotification(ResManager.loadKDString("数据库无法查询到数据，请刷新页面后尝试。", "TripAutoOpenedListPlugin_2",
                        "fi-er-formplugin", new Object[0]));
                return;
            }
            //用车推送参数设置
            Object paramValue = ErCommonUtils.getEMParameter(dynamicObject.getLong("company"), "syncvehiclebilltotrip");
            if ("1".equals(paramValue)) {
                vehicleExtJudge = Boolean.TRUE;
                if (!Arrays.asList("B", "C", "E").contains(dynamicObject.getString("billstatus"))){
                    this.getView().showTipNotification(ResManager.loadKDString("不可同步该单据状态的申请单，请重新选择。", "TripReqBillBookList_16",
                            "fi-er-formplugin", new Object[0]));
                    return;
                }
            }
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("暂只支持出差申请单和用车申请单的同步。", "TripReqBillBookList_20",
                            "fi-er-formplugin", new Object[0]));
            return;
        }

        //是否在免审批白名单中
        Long applierId = dynamicObject.getLong("applier.id");
        boolean whiteUser = CommonServiceHelper.noApprovaWhiteList(applierId, "1");

        //去除用车申请单配置后的单据状态判断
        if (!vehicleExtJudge){
            if (!whiteUser){
                String billstatus = dynamicObject.getString("billstatus");
                if (!"E".equals(billstatus)) {
                    this.getView().showTipNotification(ResManager.loadKDString("不可同步该单据状态的申请单，请重新选择。", "TripReqBillBookList_16",
                            "fi-er-formplugin", new Object[0]));
                    return;
                }
            }else if (!Arrays.asList("B", "C", "E").contains(dynamicObject.getString("billstatus"))){
                this.getView().showTipNotification(ResManager.loadKDString("不可同步该单据状态的申请单，请重新选择。", "TripReqBillBookList_16",
                        "fi-er-formplugin", new Object[0]));
                return;
            }
        }

        //进度条
        Map<String, Object> paramMap = new HashMap<>();
        // Because needCallBack is set, closing this form reaches closedCallBack under
        // er_progressbar_trip, where the push outcome is read back from the log.
        paramMap.put("formId", "er_progressbar_trip");//动态表单的标识
        paramMap.put("showType", ShowType.Modal);//弹出方式
        paramMap.put("needCallBack", true);//回调
        ShowPageUtils.showWebForm(paramMap, this);

        //多线程隔开实现动态进度条
        DynamicObject finalDynamicObject = dynamicObject;
        IPageCache pageCache = this.getPageCache();
        // The pushes run as a low-frequency task that is given the current request context.
        // Progress is written to the page cache under serverName and task_percent.
        ThreadService.execute(new Runnable() {
            @Override
            public void run() {
                // The traceId is saved first; closedCallBack later uses it to find the er_trip_log
                // rows these pushes wrote.
                String traceId = RequestContext.get().getTraceId();
                pageCache.put("traceId", traceId);
                try {
                    // The bill's org and company go to checkIsNeedBill, so each supplier's
                    // decision on this bill form can depend on them.
                    Map<String, Long> orgIdAndCompanyIdMap = Maps.newHashMapWithExpectedSize(2);
                    orgIdAndCompanyIdMap.put("orgId", finalDynamicObject.getLong("org"));
                    orgIdAndCompanyIdMap.put("companyId", finalDynamicObject.getLong("company"));
                    List<String> serverList = Arrays.asList(Supplier.CHAILVYIHAO.getValue(), Supplier.XIECHENG.getValue(),
                            Supplier.DIDI.getValue(), Supplier.TONGCHENG.getValue(),
                            Supplier.ALI.getValue(),Supplier.GAODE.getValue(),Supplier.QICHENG.getValue(),Supplier.MEIYA.getValue());//组装服务商
                    DynamicObjectCollection servers = QueryServiceHelper.query("er_biz_info",
                            "name,number",
                            new QFilter[]{new QFilter("number", QCP.in, serverList),
                                    new QFilter("enable",QCP.equals,"1")});
                    // With no enabled supplier nothing is pushed, yet the finally block still sets
                    // task_percent to 100.
                    if (CollectionUtils.isEmpty(servers)){
                        return;
                    }
                    // The step is 99 divided by the supplier count, using integer division, so the
                    // reported value stays below 100 until finally sets it. For example, 3
                    // suppliers give i = 33 and steps of 33, 66 and 99; 7 suppliers give i = 14
                    // and steps up to 98.
                    int size = 1;
                    int i = 99 / servers.size();
                    for (DynamicObject server : servers) {
                        pageCache.put("serverName", server.getString("name"));
                        // The percent is written before the supplier is handled. size grows only
                        // at the end of the loop body, so a supplier skipped by continue leaves it
                        // unchanged and the next supplier reports the same percent.
                        pageCache.put("task_percent", String.valueOf(size * i));
                        // Each supplier is tried on its own. An exception is logged and the loop
                        // goes on, so one supplier's failure does not stop the others.
                        try {
                            //判断服务商是否需要同步该类单据
                            boolean needBillOrNot = TripCommonUtil.checkIsNeedBill(server.getString("number"), orgIdAndCompanyIdMap,
                                    billFormId);
                            if (!needBillOrNot){
                                logger.info("当前申请单{},服务商{},申请单同步类型不符合要求",finalDynamicObject.getString("billno"),server);
                                continue;
                            }
                            // The bill form picks the push call. Both calls take the bill number,
                            // id, supplier number and the same literal 1, and the vehicle push
                            // also takes the applier id.
                            if ("er_tripreqbill".equals(billFormId)) {
                                TripCommonUtil.reqPush(finalDynamicObject.getString("billno"),
                                        finalDynamicObject.getString("id"), server.getString("number"), "1");
                            }
                            if ("er_dailyvehiclebill".equals(billFormId)){
                                CommonServiceHelper.dailyVehicleBillPush(finalDynamicObject.getLong("applier.id"),
                                        finalDynamicObject.getString("billno"), finalDynamicObject.getString("id"), server.getString("number"), "1");
                            }
                        } catch (Exception ex) {
                            logger.error("申请单同步error:", ex);
                        }
                        size++;
                    }
                } finally {
                    // Runs on every exit of the task, including the early return, so task_percent
                    // ends at 100.
                    pageCache.put("task_percent", "100");
                }
            }
        }, TaskType.ER_LOWFREQUENCYTASK_TASK, RequestContext.get());
    }

    /**
     * Reads only the first selected row, which pushApplyBill has already limited to one bill. The
     * fields company, org, billno, id and applier.id are the ones the background task and status
     * checks read.
     */
    private DynamicObject getVehicleBill(ListSelectedRowCollection selectedRows) {
        Long pkId = (Long) selectedRows.get(0).getPrimaryKeyValue();
        return QueryServiceHelper.queryOne("er_dailyvehiclebill",
                "id,billstatus,applier.id,billno,company,org", new QFilter[]{new QFilter("id", QCP.equals, pkId)});
    }

    /**
     * Same lookup as the vehicle bill, plus isloan, which pushApplyBill checks before any push.
     */
    private DynamicObject getReqBill(ListSelectedRowCollection selectedRows) {
        Long pkId = (Long) selectedRows.get(0).getPrimaryKeyValue();
        return QueryServiceHelper.queryOne("er_tripreqbill",
                "id,isloan,billstatus,applier.id,billno,company,org", new QFilter[]{new QFilter("id", QCP.equals, pkId)});
    }

    /**
     * Handles the return of the two modals this plugin opens. Any other action id matches no case
     * and does nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            case "er_bookchoose":
                // A null return means the chooser closed without a choice, so nothing is opened.
                if (e.getReturnData() != null) {
                    Map<String, Object> returnData = (Map) e.getReturnData();
                    String key = (String) returnData.get("key");
                    Map<String, Object> custParaMap = null;
                    // On the no-request-bill path, the cached flag and employee number are passed
                    // on and then removed, so a later booking with a bill is not mistaken for one
                    // without. Otherwise the returned billId is turned into trip data by
                    // getBusinessSectionInfo, and a null result stops with an error.
                    if (this.getPageCache().get("dotneedreqbill") != null) {
                        custParaMap = new HashMap<>();
                        custParaMap.put("dotneedreqbill", true);
                        custParaMap.put("employeeNumber", this.getView().getPageCache().get("employeeNumber"));
                        this.getView().getPageCache().remove("dotneedreqbill");
                        this.getView().getPageCache().remove("employeeNumber");
                    } else {
                        Long billId = (Long) returnData.get("billId");
                        custParaMap = TripCommonUtil.getBusinessSectionInfo(billId);
                        if (custParaMap == null) {
                            this.getView().showErrorNotification(ResManager.loadKDString("出差申请单行程信息错误。",
                                    "TripReqBillBookList_7", "fi-er-formplugin", new Object[0]));
                            return;
                        }
                        custParaMap.put("applyBillNumber", custParaMap.get("applyBillNumber"));
                    }
                    handleBookingBill(key, custParaMap);
                }
                break;
            case "er_progressbar_trip":
                //调用进度条完成之后的回调事件
                try {
                    // The function label is built from the same localized bill names used as the
                    // log's function value, so it selects this push's rows. Any other bill form
                    // leaves the label empty.
                    ListView listView = (ListView) this.getView();
                    String billFormId = listView.getBillFormId();
                    String function = "";//业务功能
                    if ("er_tripreqbill".equals(billFormId)) {
                        function = ResManager.loadKDString("出差申请单", "ErAccountChangeBillPlugin_04",
                                "fi-er-formplugin", new Object[0]);
                    } else if ("er_dailyvehiclebill".equals(billFormId)) {
                        function = ResManager.loadKDString("用车申请单", "ErHomeAddNewDialogPlugin_6",
                                "fi-er-formplugin", new Object[0]);
                    }
                    // The background task stored this traceId; together with the function label it
                    // limits the query to this push's log rows.
                    String traceId = this.getPageCache().get("traceId");
                    DynamicObjectCollection logs = QueryServiceHelper.query("er_trip_log",
                            "server,status",
                            new QFilter[]{
                                    new QFilter("traceid", QCP.equals, traceId),
                                    new QFilter("function", QCP.equals, function)
                            });

                    //获取成功和失败的服务商集合
                    Set<String> successSet = logs.stream().filter(obj -> obj.getString("status").equals("A")).map(obj -> obj.getString("server")).collect(Collectors.toSet());
                    Set<String> failSet = logs.stream().filter(obj -> obj.getString("status").equals("B")).map(obj -> obj.getString("server")).collect(Collectors.toSet());
                    //存在部分失败的情况下，存在一个服务商统计结果既有A也有B
                    failSet.removeAll(successSet);
                    // Rows with status A give the success set and rows with B give the fail set. A
                    // supplier with both is removed from the fail set, so it counts as a success.
                    // For example, logs S1:A, S1:B and S2:B give success {S1} and fail {S2}, which
                    // shows the mixed message. An empty fail set, including when there are no logs
                    // at all, shows the plain success message.
                    if (CollectionUtils.isEmpty(failSet)) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("申请单同步完成。", "TripReqBillBookList_17",
                                "fi-er-formplugin", new Object[0]));
                    } else if (CollectionUtils.isEmpty(successSet)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("申请单同步失败。", "TripReqBillBookList_18",
                                "fi-er-formplugin", new Object[0]));
                    }else {
                        // Supplier names are joined with a full-width comma to fill the two
                        // placeholders of the localized message.
                        String successStr = String.join("，", successSet);
                        String failStr = String.join("，", failSet);
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("申请单同步完成，%1s同步成功，%2s同步失败。", "TripReqBillBookList_19",
                                "fi-er-formplugin", new Object[0]),successStr,failStr));
                    }
                } catch (Exception ex) {
                    // Errors while building the summary are only logged, and no notification is
                    // shown.
                    logger.error("申请单同步提示报错:", ex);
                }
                break;
        }

    }


    /**
     * Adds isPC and the chosen key to the map built in closedCallBack, changing that map in place,
     * and opens the trip page with it.
     */
    private void handleBookingBill(String key, Map<String, Object> paraMap) {
        IFormView view = this.getView();
        paraMap.put("isPC", true);
        paraMap.put("key", key);
        TripCommonUtil.openTripPage(view, paraMap);
    }


}
