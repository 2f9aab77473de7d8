/*
 * Lets a mobile user grant authorization to trip service providers and then continue into a
 * provider or booking login. Each provider occupies one numbered slot: panel flexpanelap i, card
 * entry entryentity i, and fields check i, servername i and content i, where i runs up to the
 * child count of flexpanelap. Before binding, the slots are filled with providers not yet granted;
 * after binding, the unused slots are hidden and confirm is disabled. Ticking a check field
 * re-enables confirm. Clicking confirm saves one er_trip_usergrant record per ticked slot, syncs
 * the records in the background, may open external logins, returns a result map to the parent, and
 * then closes the view or shows an overdue-order reminder.
 */
package kd.fi.er.formplugin.trip.home;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.MobileFormPosition;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.overtime.TripOrderBillOvertimeHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripUserGrantUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.trip.sso.util.TripSSOUtils;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @description: 移动端差旅服务商授权插件
 */
public class TripAuthMobPlugin extends AbstractFormPlugin implements RowClickEventListener {


    private static final Log logger = LogFactory.getLog(TripAuthMobPlugin.class);

    /**
     * Adds a row-click listener to each numbered card entry so that tapping a provider opens its
     * authorization text; the loop bound is the number of children of flexpanelap.
     */
    @Override
    public void registerListener(EventObject e) {
        IFormView view = this.getView();
        this.addClickListeners("confirm", "wait");

        Container flex = view.getControl("flexpanelap");
        List<Control> items = flex.getItems();
        int size = items.size();
        for (int i = 0; i < size; i++) {
            // A slot index with no matching grid returns nothing and is skipped, so the panel may
            // hold more children than there are entries.
            EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity" + i);
            if (ObjectUtils.isEmpty(entryGrid)) {
                continue;
            }

            entryGrid.addRowClickListener(this);
        }
    }

    /**
     * Handles both confirm and wait; any button other than confirm only reports notGrant, and both
     * paths share the closing logic at the end.
     */
    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        IDataModel model = this.getModel();

        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // Set whenever an external login or SSO page has been opened; the closing logic uses it to
        // keep the view open instead of closing it or showing the reminder.
        boolean ifLogin = false;

        // Holds result=notGrant when nothing was granted, or server=DIDI/GAODE when exactly one
        // provider was granted and it is one of those two; otherwise it stays empty.
        Map<String, Object> returnMap = Maps.newHashMapWithExpectedSize(8);

        try {
            // 点击确认按钮
            if (btn.getKey().equals("confirm")) {
                Container flex = view.getControl("flexpanelap");
                List<Control> items = flex.getItems();
                if (CollectionUtils.isEmpty(items)) {
                    return;
                }

                // The panel's child count is used as the number of slots, which matches how
                // registerListener and propertyChanged iterate.
                int tmpTotal = items.size();
                // 获取授权数据的实体类型
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType("er_trip_usergrant");
                // 获取需要新增的数据
                List<DynamicObject> needDatas = Lists.newArrayListWithCapacity(16);
                // 用户编号
                String currentUserNo = TripUserGrantUtils.getCurrentUserNo();
                for (int i = 0; i < tmpTotal; i++) {
                    DynamicObjectCollection entryentity = model.getEntryEntity("entryentity" + i);
                    if (CollectionUtils.isEmpty(entryentity)) {
                        continue;
                    }

                    // Each slot's entry carries a single row, so only row 0 is read.
                    DynamicObject dynamicObject = entryentity.get(0);
                    // 该服务商是否授权
                    boolean aBoolean = dynamicObject.getBoolean("check" + i);
                    // A slot counts only if it is ticked and has a provider name; slots left blank
                    // by showData are ignored even if ticked.
                    if (aBoolean && !StringUtils.isEmpty(dynamicObject.getString("servername" + i))) {
                        RequestContext context = RequestContext.get();

                        DynamicObject waitAddDynamicObject = new DynamicObject(entityType);
                        String  serverName = dynamicObject.getString("servername" + i);
                        DynamicObjectCollection orderServer = TripUserGrantUtils.getServers(serverName);
                        waitAddDynamicObject.set("grantusername", context.getUserName());
                        waitAddDynamicObject.set("grantservers", serverName);
                        waitAddDynamicObject.set("grant", "1");
                        waitAddDynamicObject.set("grantuserno", currentUserNo);
                        // Takes the content tag from the first record returned for this provider;
                        // if the lookup returns no record, the exception reaches the outer catch,
                        // nothing is saved, and the return map stays empty.
                        waitAddDynamicObject.set("grantcontent_tag", orderServer.get(0).getString("authroziedcontent_tag"));
                        waitAddDynamicObject.set("grantip", context.getLoginIP());
                        waitAddDynamicObject.set("granttime", new Date());
                        waitAddDynamicObject.set("grantmodel", context.getClient());
                        waitAddDynamicObject.set("grantuser", context.getCurrUserId());
                        needDatas.add(waitAddDynamicObject);
                    }
                }

                if (CollectionUtils.isNotEmpty(needDatas)) {
                    // Read before the background task starts so the task captures the value;
                    // applyBillId is read inside the task from the same show parameter.
                    Object loginExternalPlatforms = formShowParameter.getCustomParam("loginExternalPlatforms");
                    // The records are saved first, so the asynchronous sync always works on
                    // persisted grants; the current RequestContext is handed to the thread so the
                    // task runs as the same user.
                    SaveServiceHelper.save(needDatas.toArray(new DynamicObject[0]));
                    // 授权成功后异步同步数据
                    ThreadService.execute(new Runnable() {
                        @Override
                        public void run() {
                            TripUserGrantUtils.syncData(needDatas, loginExternalPlatforms, formShowParameter.getCustomParam("applyBillId"));
                        }
                    }, TaskType.ER_TRIP_TASK, RequestContext.get());
                    List<DynamicObject> didiServers = needDatas.stream().filter(dynamicObject1 -> Supplier.DIDI.name().equals(dynamicObject1.getString("grantservers")))
                            .collect(Collectors.toList());
                    List<DynamicObject> gaoDeServers = needDatas.stream().filter(dynamicObject1 -> Supplier.GAODE.name().equals(dynamicObject1.getString("grantservers")))
                            .collect(Collectors.toList());
                    // External logins are opened only when the caller passed
                    // loginExternalPlatforms with the text true.
                    if (loginExternalPlatforms != null && "true".equals(loginExternalPlatforms.toString())){
                        if (CollectionUtils.isNotEmpty(didiServers)){
                            ifLogin = true;
                            Map<String, Object> paramMap = CommonServiceHelper.getUserMap(CommonServiceHelper.getCurrentUserID());
                            // DIDI and GAODE are checked independently, so granting both opens
                            // both logins.
                            TripCommonUtil.openURL(Supplier.DIDI.name(),"car",paramMap,this.getView());
                        }
                        if (CollectionUtils.isNotEmpty(gaoDeServers)){
                            ifLogin = true;
                            TripCommonUtil.openFieldMappingLogin(this.getView(),"gaode_car", Supplier.GAODE.name());
                        }
                        // 授权后，根据主任职公司的差旅预订控制类型决定是否继续跳转
                        if(needDatas.size() == 1) {
                            try {
                                Object key = formShowParameter.getCustomParam("controlKey");
                                Long userId = RequestContext.get().getCurrUserId();
                                DynamicObject userInfo = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
                                // The main job is the first job row not flagged as part-time; its
                                // department determines the company whose reserve-control setting
                                // applies.
                                Optional<DynamicObject> mainJobOp = userInfo.getDynamicObjectCollection("entryentity").stream().filter(row -> !row.getBoolean("ispartjob")).findFirst();
                                // Defaults to 0 (no control) when the user has no main job, which
                                // allows the jump.
                                String tripReverseControlType = "0";
                                if(mainJobOp.isPresent()) {
                                    Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(ErCommonUtils.getPk(mainJobOp.get().getDynamicObject("dpt")));
                                    tripReverseControlType = SystemParamterUtil.getTripReserveControlType(companyId);
                                }
                                boolean continueJump = Boolean.FALSE;
                                //公务控制，校验是否在白名单中
                                if("1".equals(tripReverseControlType)){
                                    continueJump = QueryServiceHelper.exists("er_businesswhitelist", new QFilter[]{
                                            new QFilter("user", "=", userId),
                                            new QFilter("enble", "=", Boolean.TRUE)
                                    });
                                }
                                //免控，跳转。
                                else if("0".equals(tripReverseControlType)) {
                                    continueJump = Boolean.TRUE;
                                }

                                // The jump also needs a controlKey from the caller; that key is
                                // handed to the common SSO login.
                                if (key != null && continueJump){
                                    ifLogin = true;
                                    //继续执行公务登入逻辑
                                    TripSSOUtils.commonLogin(key.toString(), this.getView());
                                }
                            } catch (Exception e) {
                                // On any failure here ifLogin is reset to false, even if a DIDI or
                                // GAODE login was already opened above, so the view then takes the
                                // close or reminder path.
                                logger.error("授权后继续跳转服务商错误", e);
                                ifLogin = false;
                            }
                        }
                    }
                    // With a single grant at most one of these two checks can match, so server is
                    // written at most once.
                    if (needDatas.size() == 1 && CollectionUtils.isNotEmpty(didiServers)) {
                        returnMap.put("server", "DIDI");
                    }
                    if (needDatas.size() == 1 && CollectionUtils.isNotEmpty(gaoDeServers)) {
                        returnMap.put("server", "GAODE");
                    }
                } else {
                    returnMap.put("result", "notGrant");
                }
            } else {
                returnMap.put("result", "notGrant");
            }
        } catch (Exception e) {
            // Errors are only logged; the method still falls through and returns whatever was put
            // into returnMap.
            logger.error("数据授权失败:", e);
        }

        // A missing continue parameter behaves like true and leads to the overdue-order check; any
        // other value closes the view directly.
        Object aContinue = formShowParameter.getCustomParam("continue");
        // The map is stored as return data and also pushed to the parent before the view may be
        // closed.
        view.setReturnData(returnMap);
        view.returnDataToParent(returnMap);
        if(!ifLogin) {
            if (aContinue == null || "true".equals(aContinue.toString())) {
                checkOvertimeOrderBill();
            } else {
                view.close();
            }
        }else{
            if(formShowParameter.getCustomParam("error") != null && "true".equals(formShowParameter.getCustomParam("error").toString())){
                view.close();
            }
        }
    }

    /**
     * Fills the slots before the view binds, so afterBindData can hide what is left empty.
     */
    @Override
    public void beforeBindData(EventObject e) {
        this.showData();
    }

    /**
     * 展示数据
     */
    private void showData() {
        try {
            IDataModel model = this.getModel();
            IFormView view = this.getView();
            FormShowParameter formShowParameter = view.getFormShowParameter();
            // Lists providers named by the show parameter that the user has not granted yet, and
            // judgeTrial then keeps those that pass the trial-period check.
            String serverStr = TripUserGrantUtils.getViewParamServer(formShowParameter);
            DynamicObjectCollection enables = TripUserGrantUtils.getNotGrantServers(serverStr);
            // 判断是否在试用期内
            List<DynamicObject> newEnables = TripUserGrantUtils.judgeTrial(enables);
            int size = newEnables.size();

            int index = 0;

            // index always equals i, so providers fill slots 0 to size-1 in order; for example
            // three providers set servername0, servername1 and servername2 and leave higher slots
            // blank.
            for (int i = 0; i < size; i++) {
                DynamicObject dynamicObject = newEnables.get(i);
                model.setValue("content" + index, ResManager.loadKDString("查看授权说明", "TripAuthMobPlugin_01", "fi-er-formplugin", new Object[0]));
                model.setValue("servername" + index, dynamicObject.getString("number"));
                ++index;
            }
        } catch (Exception e) {
            logger.error("Mobile数据展示错误:", e);
        }
    }


    /**
     * 检查当前用户相关订单是否超期，超期则弹出超期提醒，否则关闭页面
     */
    private void checkOvertimeOrderBill() {
        // The user id is parsed from its string form; the helper returns the orders this user
        // should be reminded about.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        TripOrderBillOvertimeHelper helper = new TripOrderBillOvertimeHelper();
        List<DynamicObject> overtimeOrderBill = helper.getOrderToRemind(userId);

        // A non-empty result opens er_overtime_remind as a bottom modal with the order count and a
        // callback tied to the same action id; an empty result closes this view.
        if(!overtimeOrderBill.isEmpty()) {
            Map<String, Object> customParam = new HashMap<String, Object>();
            customParam.put("count", overtimeOrderBill.size()); // 需要提醒的订单数量
            // 参数
            Map<String, Object> para = new HashMap<String, Object>();
            para.put("formId", "er_overtime_remind");
            MobileFormShowParameter showParameter = (MobileFormShowParameter)FormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setPosition(MobileFormPosition.Bottom);
            showParameter.setCustomParams(customParam);

            // 设置关闭回调
            CloseCallBack closeCallBack = new CloseCallBack(this, "er_overtime_remind");
            showParameter.setCloseCallBack(closeCallBack);
            getView().showForm(showParameter);
        } else {
            getView().close();
        }
    }

    /**
     * Only the reminder callback is handled, matched without regard to case, and this view closes
     * after it whatever the user chose.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId= e.getActionId();
        if("er_overtime_remind".equalsIgnoreCase(actionId)) {
            overtimeRemindClosedCallBack(e);
            getView().close();
        }
    }

    /**
     * Only a return value of go refreshes the parent's counters and opens the order list with the
     * real-time and overdue flags set; any other value does nothing.
     */
    private void overtimeRemindClosedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if (returnData != null && "go".equals(returnData.toString())) {
            initNotReimburse();

            // 参数
            Map<String, Object> customParam = new HashMap<String, Object>();
            customParam.put("isRealTime", true);
            customParam.put("isOverdue", true);

            ShowPageUtils.showPage(new FormModel("er_vieworder", ResManager.loadKDString("查看订单", "TripMainPagePlugin_9", "fi-er-formplugin", new Object[0]), "5", false, customParam), this);

        }
    }

    /**
     * Updates two labels on the parent view, the pending trip reimbursement count and the
     * outstanding amount; the parent view must contain both label controls.
     */
    protected void initNotReimburse() {
        // 查询待报销的差旅单据数量
        Map<String, Object> countMap = CommonServiceHelper.getNotReimburseCountUsedByEmPage(CommonServiceHelper.getCurrentUserID());
        // The count map must contain tripNotReimburseCount as an Integer, or the unboxing cast
        // throws.
        int tripNotReimburseCount = (Integer) countMap.get("tripNotReimburseCount");
        String tripLoadCount = "";

        Long currentUserID = CommonServiceHelper.getCurrentUserID();
        // 查询未报销金额
        BigDecimal amount = CommonServiceHelper.getTripReimburseOutStandingAmount(currentUserID);

        Map<String, Object> userMap = CommonServiceHelper.getUserMap(currentUserID);

        Label labelap_watingv =   (Label) getView().getParentView().getControl("labelap_watingv");
        Label labelap_outstandingv =   (Label) getView().getParentView().getControl("labelap_outstandingv");

        DynamicObject currency = null;

        // The count label is always updated, while the amount label is set only when the user's
        // organization and its base currency are both found.
        tripLoadCount = tripNotReimburseCount + "";


        labelap_watingv.setText(tripLoadCount);

        // 根据当前用户所属组织获取本位币，用于格式化未报销金额
        if (userMap != null) {
            DynamicObject dept = (DynamicObject) userMap.get("org");
            if (dept != null) {
                // The organization's primary key is used to look up its base currency, which
                // supplies the format for the outstanding amount.
                currency = BaseCurrencyServiceHelper.getBaseCurrencyObject((Long) dept.getPkValue());
                if (currency != null) {
                    AmountFormatsUtil.setAmountLabel(labelap_outstandingv, currency, amount);
                }
            }
        }
    }



    /**
     * Recomputes the same provider list as showData and hides the panels after the last filled
     * slot; for example five panels and two providers hide flexpanelap2 to flexpanelap4.
     */
    @Override
    public void afterBindData(EventObject e) {
        try {
            String serverStr = TripUserGrantUtils.getViewParamServer(this.getView().getFormShowParameter());
            DynamicObjectCollection notGrantServers = TripUserGrantUtils.getNotGrantServers(serverStr);
            List<DynamicObject> newEnables = TripUserGrantUtils.judgeTrial(notGrantServers);
            int size = newEnables.size();
            IFormView view = this.getView();
            Container flex = view.getControl("flexpanelap");
            List<Control> items = flex.getItems();
            if(CollectionUtils.isEmpty(items)){
                return;
            }
            int tmpTotal = items.size();
            // If there are more providers than panels, the method returns early, so no panel is
            // hidden and confirm stays enabled.
            if (size > tmpTotal) {
                return;
            }

            for (int i = size; i < tmpTotal; i++) {
                view.setVisible(false, "flexpanelap" + i);
            }

            // Confirm starts disabled until a check field is ticked.
            view.setEnable(Boolean.FALSE, "confirm");
        } catch (Exception ex) {
            logger.error("初始化数据错误:", ex);
        }
    }

    /**
     * Keeps confirm enabled exactly while at least one slot is ticked; only properties whose names
     * start with check are considered.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        try {
            String name = e.getProperty().getName();
            IFormView view = this.getView();
            IDataModel model = this.getModel();

            ChangeData[] changeSet = e.getChangeSet();
            if (!name.startsWith("check")) {
                return;
            }

            if (changeSet == null || changeSet.length == 0) {
                return;
            }

            Object newValue = changeSet[0].getNewValue();
            if (newValue == null) {
                return;
            }
            String s = newValue.toString();
            // Ticking a box enables confirm right away without scanning the other slots.
            if ("true".equals(s)) {
                view.setEnable(Boolean.TRUE, "confirm");
                return;
            }

            // Unticking a box rescans every slot and disables confirm only if none is still
            // ticked.
            boolean okVisible = Boolean.FALSE;
            Container flex = view.getControl("flexpanelap");
            List<Control> items = flex.getItems();
            if(CollectionUtils.isEmpty(items)){
                return;
            }

            int size = items.size();

            for (int i = 0; i < size; i++) {
                DynamicObjectCollection entryentity = model.getEntryEntity("entryentity" + i);
                if(CollectionUtils.isEmpty(entryentity)){
                    continue;
                }
                DynamicObject dynamicObject = entryentity.get(0);
                // 该服务商是否授权
                boolean grant = dynamicObject.getBoolean("check" + i);
                if (grant) {
                    okVisible = Boolean.TRUE;
                    break;
                }
            }

            view.setEnable(okVisible, "confirm");
        } catch (Exception ex) {
            logger.error("属性改变错误:", ex);
        }

    }
    /**
     * Opens the authorization text for the provider in the tapped card entry.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof CardEntry) {
            CardEntry cardEntry = (CardEntry)source;
            String entryKey = cardEntry.getEntryKey();
            // The slot number is taken as the last character of the entry key, so the lookup
            // expects keys ending in a single digit, entryentity0 to entryentity9.
            String index = entryKey.substring(entryKey.length() - 1);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryKey);
            if (CollectionUtils.isNotEmpty(entryEntity)) {
                DynamicObject dynamicObject = entryEntity.get(0);
                Object server = dynamicObject.getString("servername" + index);
                // A slot without a provider name opens nothing.
                if (server == null) {
                    return;
                }

                Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(8);
                paramMap.put("formId", "er_trip_grantcontent_mb");
                // Shows er_trip_grantcontent_mb as a centered modal and passes it the provider
                // name as its server parameter.
                MobileFormShowParameter showParameter = (MobileFormShowParameter)MobileFormShowParameter.createFormShowParameter(paramMap);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("server", server);

                Map<String, String> m = new HashMap<>(1);
                m.put("position", "center");
                showParameter.getOpenStyle().setCustParam(m);
                this.getView().showForm(showParameter);
            }
        }

    }
}
