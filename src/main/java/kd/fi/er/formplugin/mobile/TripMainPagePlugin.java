/*
 * Runs a mobile travel home page. A static map links clickable control keys to the forms they
 * open, and click listeners are registered for every key in that map plus a fixed list of menu
 * keys. On page creation it awards first-visit points, fills the not-reimbursed count and the
 * outstanding amount, and ranks the user among the users of their main org and its sub-orgs one
 * level down, showing up to three top avatars. After binding it may raise an overdue-order
 * reminder and sets header and reimbursement-menu visibility. click routes each key to a form,
 * list or URL, and closedCallBack refreshes the counts and handles the add-new and reminder
 * returns.
 */
package kd.fi.er.formplugin.mobile;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ai.util.AIPlatformUtil;
import kd.bos.bill.MobileFormPosition;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.IntegralServiceHelper;
import kd.fi.er.business.trip.overtime.TripOrderBillOvertimeHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripUserGrantUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;
import kd.fi.er.model.MainPageModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 旅差主页
 */
public class TripMainPagePlugin extends AbstractFormPlugin {
    /**
     * Shared by every instance and filled once in the static block. Its keys do two jobs:
     * registerListener subscribes each of them to clicks, and click looks up the tapped key here
     * to build the form to open. Any new entry is therefore clickable with no other change.
     */
    protected static final Map<String, MainPageModel> controlMap = new HashMap<String, MainPageModel>();
    private static final Log logger = LogFactory.getLog(TripMainPagePlugin.class);
    /************ ER积分Service begin **************/
    public static final int INTEGRALSCORE = 10;
    /**
     * App id given to the lists opened by showMobList and to forms opened after the add-new dialog
     * closes.
     */
    private static final String ER_APP_ID = "18XD+/5EDN8X";

    /************ ER积分Service end **************/

    private static final String FLEX_HEADER = "flex_header";

    /**
     * This key is also in controlMap, but click builds its form separately, choosing team or
     * personal footprint from the leader check.
     */
    private static final String FLEX_TRIPIMG = "flex_tripimg";

    static {

        // Because click handles FLEX_TRIPIMG in its own branch first, this entry's form is never
        // opened; it only makes the control clickable.
        controlMap.put(FLEX_TRIPIMG, new MainPageModel("er_timeline", ResManager.loadKDString("个人足迹", "TripMainPagePlugin_0", "fi-er-formplugin", new Object[0]), "5"));
        // click later rebuilds this same form for mmutirptips, so the map entry mainly serves
        // click registration.
        controlMap.put("mmutirptips",
            new MainPageModel("er_triptiplist", ResManager.loadKDString("差旅贴士", "TripMainPagePlugin_1", "fi-er-formplugin", new Object[0]), "5"));
        // The four-argument model with true is the only entry here whose getCallBack() differs
        // from the default. The dialog's result comes back through closedCallBack under the action
        // id er_addNew_dialog.
        controlMap.put("floatbuttonap", new MainPageModel("er_addNew_dialog",
            ResManager.loadKDString("新增", "TripMainPagePlugin_2", "fi-er-formplugin", new Object[0]),
            "5", true));

        /************** 积分排行榜建模（for移动端） begin***************/
        controlMap.put("flexp_lowintegral2", new MainPageModel("er_integralboard_m",
            ResManager.loadKDString("低碳积分榜", "TripMainPagePlugin_3", "fi-er-formplugin", new Object[0]), "5"));
        // Every control in the ranking block (panels, labels and the three avatars) maps to the
        // same board, so a tap anywhere in that block opens it.
        controlMap.put("flex_lowcarbonintegre", new MainPageModel("er_integralboard_m",
            ResManager.loadKDString("低碳积分榜", "TripMainPagePlugin_3", "fi-er-formplugin", new Object[0]), "5"));
        controlMap.put("labelap_myintegrerankv", new MainPageModel("er_integralboard_m",
            ResManager.loadKDString("低碳积分榜", "TripMainPagePlugin_3", "fi-er-formplugin", new Object[0]), "5"));
        controlMap.put("flex_myintegrerank", new MainPageModel("er_integralboard_m",
            ResManager.loadKDString("低碳积分榜", "TripMainPagePlugin_3", "fi-er-formplugin", new Object[0]), "5"));
        controlMap.put("labelap_lowcarbonintegrv", new MainPageModel("er_integralboard_m",
            ResManager.loadKDString("低碳积分榜", "TripMainPagePlugin_3", "fi-er-formplugin", new Object[0]), "5"));
        controlMap.put("labelap_myintegrerank", new MainPageModel("er_integralboard_m",
            ResManager.loadKDString("低碳积分榜", "TripMainPagePlugin_3", "fi-er-formplugin", new Object[0]), "5"));
        controlMap.put("labelap_lowcarbonintegre", new MainPageModel("er_integralboard_m",
            ResManager.loadKDString("低碳积分榜", "TripMainPagePlugin_3", "fi-er-formplugin", new Object[0]), "5"));
        controlMap.put("image_avatarthrid", new MainPageModel("er_integralboard_m",
            ResManager.loadKDString("低碳积分榜", "TripMainPagePlugin_3", "fi-er-formplugin", new Object[0]), "5"));
        controlMap.put("image_avatartwo", new MainPageModel("er_integralboard_m",
            ResManager.loadKDString("低碳积分榜", "TripMainPagePlugin_3", "fi-er-formplugin", new Object[0]), "5"));
        controlMap.put("image_avatar", new MainPageModel("er_integralboard_m",
            ResManager.loadKDString("低碳积分榜", "TripMainPagePlugin_3", "fi-er-formplugin", new Object[0]), "5"));

        /******************* 积分排行榜建模（for移动端） end****************/
    }

    /**
     * 我的排名
     */
    private int myRank = 1;

    /**
     * Registers clicks for all controlMap keys, then for keys that have their own branches in
     * click and are not in the map.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Set<String> controlIdSet = controlMap.keySet();
        // Converts the key set to an array because addClickListeners takes varargs strings.
        String[] controlIds = controlIdSet.toArray(new String[controlIdSet.size()]);

        this.addClickListeners(controlIds);
        // FLEX_HEADER is listed here because it is not a controlMap key; click sends it to the AI
        // robot.
        this.addClickListeners(new String[] {"mnutriprequest", "mnutripreimbur", "flex_oustangding",
            "flex_waiting", "imag_help", FLEX_HEADER, "mnutripreimburgrid", "wf_mobile"});

    }

    /**
     * Fills in the app id "tra" only when the caller left it null, so an explicitly passed app id
     * is kept.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        FormShowParameter formParam = (FormShowParameter)args.getSource();
        // 判断是否指定了应用id，未指定则自动指定
        if (formParam.getAppId() == null) {
            formParam.setAppId("tra");
        }
    }

    /**
     * The overdue-order reminder is checked only when the server-side permission check returns
     * false. The header and reimbursement menu are set up in either case.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 服务侧权限校验
        boolean serverAuth = TripUserGrantUtils.checkServerAuth(this.getView(), "", false);
        if (!serverAuth) {
            checkOvertimeOrderBill();
        }
        this.setFlexHeader();
        this.setTripReimMenu();
    }

    /**
     * 判断需要显示 差旅报销 的形式
     */
    private void setTripReimMenu() {
        String tripReimType = SystemParamterUtil.getTripReimburseTypeByCurrentUser();
        if (StringUtils.equals(tripReimType, "card")) {
            this.getView().setVisible(Boolean.TRUE, "mnutripreimbur");
            this.getView().setVisible(Boolean.FALSE, "mnutripreimburgrid");
        } else if (StringUtils.equals(tripReimType, "grid")) {
            this.getView().setVisible(Boolean.FALSE, "mnutripreimbur");
            this.getView().setVisible(Boolean.TRUE, "mnutripreimburgrid");
        }
    }

    /**
     * The header is shown (and the trip image hidden) only when the header control exists, the
     * user's company is found, and that company has the setting turned on. In every other case the
     * header is hidden and the trip image keeps its default visibility.
     */
    private void setFlexHeader() {
        Long mainCompany =
            CommonServiceHelper.getCompanyIdByUserId(CommonServiceHelper.getCurrentUserID());
        Control header_banner = this.getControl(FLEX_HEADER);
        if (header_banner != null && mainCompany != null
            && SystemParamterUtil.isUseLittleKApp(mainCompany)) {
            this.getView().setVisible(false, FLEX_TRIPIMG);
        } else {
            this.getView().setVisible(false, FLEX_HEADER);
        }
    }

    /**
     * Looks up the orders that need a reminder for the current user. If there is at least one, it
     * opens er_overtime_remind as a modal bottom sheet and passes the order count as custom param
     * "count".
     */
    private void checkOvertimeOrderBill() {
        // The user id is held as a string in the request context and is parsed here. A non-numeric
        // value would throw NumberFormatException.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        TripOrderBillOvertimeHelper helper = new TripOrderBillOvertimeHelper();
        //是否提示用户延期提示窗
        List<DynamicObject> overtimeOrderBill = helper.getOrderToRemind(userId);
        if (!overtimeOrderBill.isEmpty()) {
            Map customParam = new HashMap();
            customParam.put("count", overtimeOrderBill.size());
            Map<String, Object> para = new HashMap<String, Object>();
            para.put("formId", "er_overtime_remind");
            MobileFormShowParameter showParameter =
                (MobileFormShowParameter)FormShowParameter.createFormShowParameter(para);
            // 将打开方式设置成模式对话框
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setPosition(MobileFormPosition.Bottom);
            showParameter.setCustomParams(customParam);

            // This action id must match the string tested in closedCallBack, which sends it to
            // overtimeRemindClosedCallBack.
            CloseCallBack closeCallBack = new CloseCallBack(this, "er_overtime_remind"); // （通过标识来区分是哪个关闭回调）
            showParameter.setCloseCallBack(closeCallBack);

            this.getView().showForm(showParameter);

        }
    }

    /**
     * Each branch either opens something directly (lists, the help dialog, the workflow page, the
     * AI robot) or sets formModel. At the end, a non-null formModel is opened, or a "coming soon"
     * message is shown when its form id is empty.
     */
    @Override
    public void click(EventObject evt) {

        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        FormModel formModel = null;
        Map<String, Object> customParamMap = new HashMap<String, Object>();

        MainPageModel mainPageModel = controlMap.get(key);
        // The leader check runs on every click, even though only the FLEX_TRIPIMG branch reads it.
        boolean flag =
            TripCommonUtil.isCurrentUserLeader(CommonServiceHelper.getCurrentUserID());
        // 个人足迹 人性化修改 如果是领导查看团队足迹
        if (FLEX_TRIPIMG.equals(key)) {
            if (flag) {
                formModel = new FormModel("er_trip_report",
                    ResManager.loadKDString("足迹", "TripMainPagePlugin_4",
                        "fi-er-formplugin", new Object[0]),
                    "5");
            } else {
                formModel = new FormModel("er_timeline",
                    ResManager.loadKDString("个人足迹", "TripMainPagePlugin_0",
                        "fi-er-formplugin", new Object[0]),
                    "5");
            }
        } else if (FLEX_HEADER.equalsIgnoreCase(key)) {
            // Nothing is assigned to formModel here, so after the robot call the method returns at
            // the null check below.
            AIPlatformUtil.invokeAIRobot(this.getView());
        } else if (mainPageModel != null) {
            formModel = new FormModel(mainPageModel.getFormId(), mainPageModel.getFormName(),
                mainPageModel.getFormType(), mainPageModel.getCallBack());
        }
        // 差旅贴士 特殊处理
        if ("mmutirptips".equals(key)) {
            formModel = new FormModel("er_triptiplist",
                ResManager.loadKDString("差旅贴士", "TripMainPagePlugin_1",
                    "fi-er-formplugin", new Object[0]),
                "5");
        }
        if ("mnutriprequest".equals(key)) {
            // Opens the trip-request list with an empty param map and the template's own caption.
            this.showMobList("er_tripreqbill", "er_tripreqlisttemplate", customParamMap, null);
        }
        if ("flex_waiting".equals(key)) {
            // 待报销
            customParamMap.put("tabKey", "noReimburse");
            this.showMobList("er_tripreqbill", "er_tripreqlisttemplate", customParamMap,
                ResManager.loadKDString("待报销", "TripMainPagePlugin_6",
                    "fi-er-formplugin", new Object[0]));
        }
        if ("mnutripreimbur".equals(key)) {
            this.showMobList("er_tripreimbursebill", "er_tripreimbilltemplate", null, null);
        }
        if ("flex_oustangding".equals(key)) {
            // The outstanding panel opens the grid-style or the standard reimbursement form,
            // depending on getTripReimburseMobFormId.
            this.showMobList(getTripReimburseMobFormId(), "er_tripreimbilltemplate", null, null);
        }
        if (StringUtils.equals(key, "mnutripreimburgrid")) {
            this.showMobList("er_tripreim_grid_mb",
                "er_tripreimbilltemplate", null, null);
        }
        if ("imag_help".equals(key)) {
            Map<String, Object> para = new HashMap<String, Object>();
            para.put("formId", "er_todotips");
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            // 将打开方式设置成模式对话框
            showParameter.getOpenStyle().setShowType(ShowType.Modal);

            // closedCallBack has no branch for this action id, but it still refreshes the
            // not-reimbursed figures when the dialog closes.
            CloseCallBack closeCallBack = new CloseCallBack(this, "callBackName"); // （通过标识来区分是哪个关闭回调）
            showParameter.setCloseCallBack(closeCallBack);

            this.getView().showForm(showParameter);
        }
        if ("wf_mobile".equals(key)) {
            // The workflow list address is the client's full context path followed by the mobile
            // hash route. It is passed to er_wfmobilelist_mb as custom param "url", with
            // needCallBack set to false.
            String clientFullContextPath = RequestContext.get().getClientFullContextPath();
            String suffixUrl = "mobile.html#/form/wf_mobilelist_mob";
            String url = clientFullContextPath + suffixUrl;
            // 打开url
            Map<String, Object> custom_param = new HashMap<>();
            custom_param.put("url", url);
            Map<String, Object> paramMap = new HashMap<String, Object>();
            paramMap.put("formType", "5");
            //移动端流程单据列表
            paramMap.put("formId", "er_wfmobilelist_mb");
            paramMap.put("customParam", custom_param);
            paramMap.put("needCallBack", Boolean.FALSE);
            paramMap.put("formName",
                ResManager.loadKDString("审批待办", "ErMainPagePlugin_7", "fi-er-formplugin", new Object[0]));

            ShowPageUtils.showPage(paramMap, this);
        }
        // The list, help, workflow and header branches leave formModel null, so they end here.
        if (formModel == null) {
            return;
        }
        String formId = formModel.getFormId();
        // A model whose form id is empty stands for a feature with no page yet, and the user gets
        // a "coming soon" message.
        if (StringUtils.isEmpty(formId)) {
            this.getView().showMessage(ResManager.loadKDString("敬请期待", "TripMainPagePlugin_8", "fi-er-formplugin", new Object[0]));
        } else {
            ShowPageUtils.showPage(formModel, this);
        }

    }

    /**
     * 打开列表
     * 
     * @param billFormId 单据form标识
     * @param formId 列表模板form标识
     * @param paraMap 自定义参数
     * @param Caption 显示标题
     */
    private void showMobList(String billFormId, String formId, Map<String, Object> paraMap,
        String Caption) {
        // Builds a floating mobile list under the ER app id, with the permission flag set. Caption
        // and custom params are applied only when they are non-null, so a null caption keeps the
        // template's title.
        MobileListShowParameter showParameter = new MobileListShowParameter();
        showParameter.setBillFormId(billFormId);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setAppId(ER_APP_ID);

        if (Caption != null) {
            showParameter.setCaption(Caption);
        }

        if (paraMap != null) {
            showParameter.setCustomParams(paraMap);
        }

        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    /**
     * initNotReimburse runs first for every action id, so the waiting count and outstanding amount
     * refresh whenever any child form closes.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        initNotReimburse();
        String actionId = e.getActionId();
        // 新增弹出框
        if ("er_addNew_dialog".equalsIgnoreCase(actionId)) {
            if (e.getReturnData() != null) {
                // The add-new dialog's return data is cast to FormModel; any other type would
                // throw ClassCastException.
                FormModel formModel = (FormModel)e.getReturnData();
                if (formModel == null) {
                    return;
                }
                String formId = formModel.getFormId();
                if (StringUtils.isEmpty(formId)) {
                    this.getView().showMessage(
                        ResManager.loadKDString("敬请期待", "TripMainPagePlugin_8",
                            "fi-er-formplugin", new Object[0]));
                } else {
                    FormShowParameter formShowParameter = formModel.getFormShowParameter();
                    // 判断是否指定了应用id，未指定则自动指定
                    if (formShowParameter.getAppId() == null) {
                        formShowParameter.setAppId(ER_APP_ID);
                    }
                    FormShowParameter viewFormShowParameter = this.getView().getFormShowParameter();
                    viewFormShowParameter.setAppId(ER_APP_ID);

                    ShowPageUtils.showPage(formModel, this);
                }
            }
        } else if ("er_overtime_remind".equalsIgnoreCase(actionId)) {
            overtimeRemindClosedCallBack(e);
        }
    }

    /**
     * Opens the order view only when the reminder returned exactly "go". Its custom params flag
     * the view as real-time and overdue.
     */
    private void overtimeRemindClosedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if (returnData != null && "go".equals(returnData.toString())) {
            Map customParam = new HashMap();
            customParam.put("isRealTime", true);
            customParam.put("isOverdue", true);
            FormModel formModel =
                new FormModel("er_vieworder",
                    ResManager.loadKDString("查看订单",
                        "TripMainPagePlugin_9", "fi-er-formplugin", new Object[0]),
                    "5", false, customParam);
            ShowPageUtils.showPage(formModel, this);
        }
    }

    /**
     * Steps run in this order: first-visit points, not-reimbursed figures, then ranking. A
     * SQLException stops only the ranking part.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 前提条件
        // 第一次访问移动端ER，记录10分
        Long userId0 = CommonServiceHelper.getCurrentUserID();
        // A zero count means no first-entry record yet. The user then gets INTEGRALSCORE (10)
        // points and a record is written, so later visits skip this branch.
        int count = IntegralServiceHelper.isFirstEnterApp(userId0);
        if (count == 0) {
            IntegralServiceHelper.insertUserScore(userId0, INTEGRALSCORE, false, false);
            IntegralServiceHelper.insertFirstEnterIntegralRescord(userId0);
        }

        initNotReimburse();

        List<String> avatarList = new ArrayList<>();
        Long curUserId = CommonServiceHelper.getCurrentUserID();
        long Orgid;
        try {
            Orgid = UserServiceHelper.getUserMainOrgId(curUserId);
            logger.info("TripMainPagePlugin afterCreateNewData Orgid:" + Orgid + "_curUserId:" + curUserId);
            List<Long> Orgids = new ArrayList<Long>();
            Orgids.add(Orgid);
            // Collects the user's main org and its sub-orgs one level down (true includes the org
            // itself); their users form the ranking pool.
            List subOrgIds = OrgUnitServiceHelper.getSubOrgLimitLevel(Orgids, 1, true);// true表示包含自己
            List<Long> allUserList0 = UserServiceHelper.getAllUsersOfOrg(subOrgIds, false);

            DynamicObjectCollection scoreDynamicObjects =
                IntegralServiceHelper.getPraiseUserDataSet(allUserList0, curUserId);
            // Zero means the user has no score record. They are ranked after everyone in the
            // scored list, and no avatars are collected.
            int loginCount = IntegralServiceHelper.ishaveMyId(CommonServiceHelper.getCurrentUserID());
            logger.info("TripMainPagePlugin afterCreateNewData loginCount:" + loginCount);
            String myYearScore = "0";
            if (loginCount == 0) {// 没有记录，显示在最后一位
                // For example, with 7 scored rows the user is shown as rank 8, while the year
                // score stays "0".
                myRank = scoreDynamicObjects.size() + 1;

            } else {
                // The year score is read only when a score record exists; otherwise the label
                // shows "0".
                DynamicObject myScore = IntegralServiceHelper.getMyScoreList(curUserId);
                myYearScore = myScore.getString("yearscore");

                if (scoreDynamicObjects != null && !scoreDynamicObjects.isEmpty()) {
                    logger.info(
                        "TripMainPagePlugin afterCreateNewData scoreDynamicObjects.size:" + scoreDynamicObjects.size());

                    // Row order is taken as ranking order. The first three rows supply the
                    // avatars, and the user's rank is their index plus one, so a match at index 4
                    // gives rank 5. If the user is not in the rows, myRank keeps its earlier value
                    // (1 on a new instance).
                    int i = 0;
                    for (DynamicObject scoreDynamicObject : scoreDynamicObjects) {
                        Long uid = scoreDynamicObject.getLong("user");
                        if (i < 3) {
                            String avatarStr = scoreDynamicObject.getString("avatar");
                            // A relative avatar path is turned into a full image URL. Values
                            // starting with http are kept, and blank values are added unchanged.
                            if (StringUtils.isNotBlank(avatarStr) && !avatarStr.startsWith("http")) {
                                avatarStr = UrlService.getImageFullUrl(avatarStr);
                            }
                            avatarList.add(avatarStr);
                        }
                        if (curUserId.equals(uid)) {
                            myRank = (i + 1);

                        }
                        i++;
                    }
                }

            }
            logger.info("TripMainPagePlugin afterCreateNewData avatarList.size:" + avatarList.size());
            ((Label)this.getControl("labelap_myintegrerankv")).setText(myRank + "");
            ((Label)this.getControl("labelap_lowcarbonintegrv")).setText(myYearScore);
            String avatarListOne;
            String avatarListTwo;
            String avatarListThird;
            // With three or more avatars all three images are set. With none, the images are left
            // untouched.
            if (avatarList.size() >= 3) {
                avatarListOne = avatarList.get(0);
                avatarListTwo = avatarList.get(1);
                avatarListThird = avatarList.get(2);
                ((Image)this.getControl("image_avatar")).setUrl(avatarListOne);
                ((Image)this.getControl("image_avatartwo")).setUrl(avatarListTwo);
                ((Image)this.getControl("image_avatarthrid")).setUrl(avatarListThird);

            } else if (avatarList.size() == 2) {
                avatarListOne = avatarList.get(0);
                avatarListTwo = avatarList.get(1);
                ((Image)this.getControl("image_avatar")).setUrl(avatarListOne);
                ((Image)this.getControl("image_avatartwo")).setUrl(avatarListTwo);
                // With two avatars, the third image and image_no3 are hidden.
                this.getView().setVisible(false, "image_avatarthrid", "image_no3");
            } else if (avatarList.size() == 1) {
                avatarListOne = avatarList.get(0);
                ((Image)this.getControl("image_avatar")).setUrl(avatarListOne);
                // With one avatar, the second and third images and image_no2 and image_no3 are
                // hidden.
                this.getView().setVisible(false, "image_avatarthrid", "image_avatartwo", "image_no3",
                    "image_no2");
            }

            // 设置天数
            if (StringUtils.equals(getView().getEntityId(), "er_mainpage")) {
                this.setRankAndDays();
            }
        } catch (SQLException e1) {
            // The error is only logged. Points and not-reimbursed figures are already set, and the
            // ranking labels keep whatever they held.
            logger.error("TripMainPagePlugin>>>", e1);
        }

    }

    /**
     * Fills the waiting-count label from tripNotReimburseCount. The outstanding amount is
     * formatted into its label only when the user map has an org whose base currency is found;
     * otherwise that label is left as it was.
     */
    protected void initNotReimburse() {
        Map<String, Object> countMap =
            CommonServiceHelper.getNotReimburseCountUsedByEmPage(CommonServiceHelper.getCurrentUserID());
        int tripNotReimburseCount = (int)countMap.get("tripNotReimburseCount");

        Long userId = CommonServiceHelper.getCurrentUserID();
        logger.info("er outstandingamount userId:" + userId);
        String amountStr = "0.00";
        BigDecimal amount = CommonServiceHelper.getTripReimburseOutStandingAmount(userId);
        Map<String, Object> userMap = CommonServiceHelper.getUserMap(userId);
        Label labelap_watingv = this.getView().getControl("labelap_watingv");
        Label labelap_outstandingv = this.getView().getControl("labelap_outstandingv");
        DynamicObject currency = null;
        labelap_watingv.setText(tripNotReimburseCount + "");
        if (userMap != null) {
            DynamicObject dept = (DynamicObject)userMap.get("org");
            if (dept != null) {
                // The base currency comes from the user's org primary key and decides how the
                // amount is formatted.
                currency = BaseCurrencyServiceHelper.getBaseCurrencyObject((Long)dept.getPkValue());
                if (currency != null) {
                    AmountFormatsUtil.setAmountLabel(labelap_outstandingv, currency, amount);
                }
            }
        }
    }

    /**
     * Hides flex_trip and shows labelap. afterCreateNewData calls it only for the er_mainpage
     * entity.
     */
    private void setRankAndDays() {
        IFormView view = this.getView();
        view.setVisible(false, "flex_trip");
        view.setVisible(true, "labelap");

    }
    
    /**
     * 获取差旅报销应打开的移动端单据的标识
     *
     * @return 单据标识
     */
    protected String getTripReimburseMobFormId() {
        // When the grid style is enabled in ER configuration, the grid mobile form opens instead
        // of the standard reimbursement bill.
        return ErStdConfig.isEnableGridStyleInTripReimMob() ? "er_tripreim_grid_mb"
            : "er_tripreimbursebill";
    }
}
