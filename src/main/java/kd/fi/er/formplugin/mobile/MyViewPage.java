/*
 * Drives the mobile "my" page. On creation it fills labels with the user's name, department,
 * avatar and yearly low-carbon score. On click it routes the pressed control to a form. Fixed keys
 * (payee list, er_entrustreimburse list, year-end report, settings, help) have explicit branches
 * in click. Every other key is looked up in one of two static key-to-form tables, chosen by
 * whether an ancestor view is the daily-expense main page. The tables are filled once in the
 * static initializer and registerListener registers their keys as click targets, so a key added to
 * controlMap becomes clickable and routable at once. The add-new dialog's result comes back
 * through closedCallBack, which opens the form it names.
 */
package kd.fi.er.formplugin.mobile;

import java.sql.SQLException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.IntegralServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;
import kd.fi.er.model.MainPageModel;

import org.apache.commons.lang.StringUtils;

/**
 *移动端 我的页面
 *
 */

public class MyViewPage extends AbstractMobBillPlugIn implements ClickListener {
    private final Log logger = LogFactory.getLog(MyViewPage.class);
    /**
     * Static and shared by every instance; maps a clickable control key to the page it opens. The
     * four invoicing keys all point to the same form, so clicking either the icon or the text
     * behaves the same.
     */
    protected static final Map<String, MainPageModel> controlMap = new HashMap<>();
    /**
     * Copy of controlMap with only the floatbuttonap entry replaced, used when this page sits
     * under the daily-expense main page.
     */
    protected static final Map<String, MainPageModel> dailyControlMap = new HashMap<>();
    private static final String ER_APP_ID = "18XD+/5EDN8X";
    static {
        controlMap.put("mbaritemap_homepage", new MainPageModel("er_mainpage" ,ResManager.loadKDString("首页", "MyViewPage_0", "fi-er-formplugin"), "11"));//首页
        controlMap.put("mbaritemap_report", new MainPageModel("er_trip_report" ,ResManager.loadKDString("足迹", "MyViewPage_1", "fi-er-formplugin"), "5"));
        controlMap.put("mbaritemap_trip", new MainPageModel("er_trip" ,ResManager.loadKDString("商旅", "MyViewPage_2", "fi-er-formplugin"), "5"));
        controlMap.put("mbaritemap_my", new MainPageModel("er_myviewpage_m" ,ResManager.loadKDString("我的", "MyViewPage_3", "fi-er-formplugin"), "5"));
        // The add-new entry is the only one built with the extra boolean argument. Its form id is
        // also one of the two action ids that closedCallBack reacts to.
        controlMap.put("floatbuttonap", new MainPageModel("er_addNew_dialog" ,ResManager.loadKDString("新增", "MyViewPage_4", "fi-er-formplugin"), "5", true));
        //开票信息
        controlMap.put("imageap_enterinvoicing", new MainPageModel("er_billinginform_m" ,ResManager.loadKDString("开票信息", "MyViewPage_5", "fi-er-formplugin"), "5"));
        controlMap.put("labelap_enterinvoicing", new MainPageModel("er_billinginform_m" ,ResManager.loadKDString("开票信息", "MyViewPage_5", "fi-er-formplugin"), "5"));
        controlMap.put("labelap_enterinvoicing1", new MainPageModel("er_billinginform_m" ,ResManager.loadKDString("开票信息", "MyViewPage_5", "fi-er-formplugin"), "5"));
        controlMap.put("imageap_invoicing", new MainPageModel("er_billinginform_m" ,ResManager.loadKDString("开票信息", "MyViewPage_5", "fi-er-formplugin"), "5"));
        //差旅标准
        controlMap.put("labelap_tripstd1", new MainPageModel("er_mytripstd_mb" ,ResManager.loadKDString("差旅标准查询", "MyViewPage_6", "fi-er-formplugin"), "5"));
        // The only entry built with a null form name.
        controlMap.put("labelap_feestd", new MainPageModel("er_myfeestandard_mb" , null, "5"));
        //低碳积分
        controlMap.put("labelap_sorce", new MainPageModel("er_integralboard_m" ,ResManager.loadKDString("低碳积分", "MyViewPage_7", "fi-er-formplugin"), "5"));

        // putAll must run after every controlMap entry is added, or later keys would be missing
        // from the daily table. The next put then overwrites only floatbuttonap, so the daily
        // variant of the add-new dialog opens there.
        dailyControlMap.putAll(controlMap);
        dailyControlMap.put("floatbuttonap",
                new MainPageModel("er_addNew_dialog_daily", ResManager.loadKDString("新增", "MyViewPage_4", "fi-er-formplugin"), "5", true));
    }
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // These keys are handled by the explicit branches of click. They are not in controlMap, so
        // they need their own registration.
        this.addClickListeners(new String[]{"labelap_bank", "imageap_enterbank", "imageap_bank","labelap_bank1",
                "flexpanelap",
                "labelap_personalsetting","labelap_personalsetting1", "imageap_personalsetting", "imageap_enpersonalsetting",//我的设置项
                "labelap_helpfeedbackq", "flexpanel_helpfeedback", "labelap_helpfeedback", "imageap_enhelpfeedback",//帮助与反馈
                "labelap_service1", "labelap_service", "imageap_service" , "imageap_enterservice"});

        // Registers every routing-table key so click receives them and falls through to the table
        // lookup. dailyControlMap has the same key set, so registering controlMap's keys covers
        // both tables.
        Set<String> controlIdSet = controlMap.keySet();
        String[] controlIds = controlIdSet.toArray(new String[controlIdSet.size()]);
        this.addClickListeners(controlIds);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A SQLException from ishaveMyId is only logged, so the rest of the page still fills in.
        try {
            IntegralServiceHelper.ishaveMyId(CommonServiceHelper.getCurrentUserID());
        } catch (SQLException e1) {
            logger.error("MyViewPage_afterCreateNewData", e1);
        }

        Label obj = (Label) this.getControl("labelap_name");
        obj.setText(CommonServiceHelper.getCurrentUserName());

        Map<String, Object> userInfoMap = CommonServiceHelper.getUserMap(CommonServiceHelper.getCurrentUserID());
        // The department label is left untouched when the user map is null, empty or has no org
        // entry. An org whose localized name is null shows as an empty string.
        if (userInfoMap != null && userInfoMap.size() > 0 && userInfoMap.get("org") != null) {
            DynamicObject dept = (DynamicObject) userInfoMap.get("org");
            String deptStr = "";
            if (dept.getLocaleString("name") != null) {
                deptStr = dept.getLocaleString("name").getLocaleValue();
            }
            Label deptObj = (Label) this.getControl("labelap_dept");
            deptObj.setText(deptStr);
        }
        //头像图片的URL
        Long userID = CommonServiceHelper.getCurrentUserID();
        // Stays null when there is no current user id, and that null is then passed to the avatar
        // image as its URL.
        String favatarUrl = null;
        if (userID != null) {
            favatarUrl = ErCommonUtils.getUserImageFullPath(userID);
        }
        Image avatarImage =  this.getView().getControl("image_avatar");
        avatarImage.setUrl(favatarUrl);
        DynamicObject scoreInfo =  IntegralServiceHelper.getNowScore(CommonServiceHelper.getCurrentUserID());
        // Defaults to 0 when no score record exists, so a user without a record sees the formatted
        // text with 0 substituted.
        int FYearScore = 0;
        if(scoreInfo != null) {
            FYearScore = scoreInfo.getInt("yearscore");
        }
        Label labelScore = (Label) this.getControl("labelap_sorce");
        labelScore.setText(String.format(ResManager.loadKDString("低碳积分  %s", "MyViewPage_8", "fi-er-formplugin"), FYearScore));

    }
    private DynamicObject getUserObj(Long userId) {
        // id,name,number,phone,picturefield
        String selectProperties = "id,name,number,phone,picturefield";
        return BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user", selectProperties);
    }

    @Override
    public void click(EventObject evt) {
        // Keys are compared case-insensitively. The shared parameter object is only filled by the
        // settings and help branches.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        // Payee branch: opens a floating mobile list of er_payeer bills on the er_payertemplate
        // list form, with the application id set and the rights flag on.
        if(key.equalsIgnoreCase("labelap_bank") || key.equalsIgnoreCase("imageap_bank") || key.equalsIgnoreCase("imageap_enterbank") || key.equalsIgnoreCase("labelap_bank1")){
            Long currentUserID = CommonServiceHelper.getCurrentUserID();
            CommonServiceHelper.getPayerCount(currentUserID, currentUserID);
            MobileListShowParameter MobileListShowParameter = new MobileListShowParameter();
            MobileListShowParameter.setBillFormId("er_payeer");
            MobileListShowParameter.setFormId("er_payertemplate");
            MobileListShowParameter.getOpenStyle().setShowType(ShowType.Floating);
            MobileListShowParameter.setAppId(ER_APP_ID);
            MobileListShowParameter.setHasRight(true);
            getView().showForm(MobileListShowParameter);
        }else if(key.equalsIgnoreCase("labelap_service1") || key.equalsIgnoreCase("labelap_service") || key.equalsIgnoreCase("imageap_service") || key.equalsIgnoreCase("imageap_enterservice")){
            MobileListShowParameter mobileListShowParameter = new MobileListShowParameter();
            mobileListShowParameter.setBillFormId("er_entrustreimburse");
            mobileListShowParameter.setAppId(ER_APP_ID);
            mobileListShowParameter.setHasRight(true);
            mobileListShowParameter.getOpenStyle().setShowType(ShowType.Floating);
            getView().showForm(mobileListShowParameter);
        }else if(key.equalsIgnoreCase("flexpanelap")){
            ShowPageUtils.showPage(new FormModel("er_my_yearendreport" ,ResManager.loadKDString("我的2017", "MyViewPage_9", "fi-er-formplugin"), "11"),this);
        }else if(key.equalsIgnoreCase("labelap_personalsetting")
                || key.equalsIgnoreCase("labelap_personalsetting1")
                || key.equalsIgnoreCase("imageap_personalsetting")
                || key.equalsIgnoreCase("imageap_enpersonalsetting")){
            parameter.setFormId("er_tripsettingdata_mob");
            parameter.getOpenStyle().setShowType(ShowType.Floating);
            parameter.setAppId(ER_APP_ID);
            parameter.setCaption(ResManager.loadKDString("设置", "MyViewPage_10", "fi-er-formplugin"));
            this.getView().showForm(parameter);
        }else if(key.equalsIgnoreCase("labelap_helpfeedbackq") || key.equalsIgnoreCase("imageap_enhelpfeedback") || key.equalsIgnoreCase("flexpanel_helpfeedback") || key.equalsIgnoreCase("labelap_helpfeedback")){
            parameter.setFormId("er_helpandfeedback_mb");
            parameter.getOpenStyle().setShowType(ShowType.Floating);
            parameter.setAppId(ER_APP_ID);
            parameter.setCaption(ResManager.loadKDString("帮助与反馈", "MyViewPage_11", "fi-er-formplugin"));
            this.getView().showForm(parameter);
        } else {
            // Picks the table by view ancestry. Under er_mainpage_daily, floatbuttonap opens
            // er_addNew_dialog_daily instead of er_addNew_dialog; every other key resolves the
            // same in both tables.
            boolean result = isDailyExpense(getView());
            FormModel formModel = null;
            MainPageModel mainPageModel = null;
            if(result){
                mainPageModel = dailyControlMap.get(key);
            } else {
                mainPageModel = controlMap.get(key);
            }
            if(mainPageModel != null){
				formModel = new FormModel(mainPageModel.getFormId(), mainPageModel.getFormName(), mainPageModel.getFormType(), mainPageModel.getCallBack(), mainPageModel.getCustomParam());
			}
            // A key found in neither table yields no formModel, so the click is ignored.
            if(formModel == null ){
                return ;
            }
            String formId = formModel.getFormId();
            // An entry with an empty form id shows the localized placeholder message instead of
            // opening a page. Every current table entry has a non-empty id.
            if(StringUtils.isEmpty(formId)){
            	this.getView().showMessage(ResManager.loadKDString("敬请期待", "MyViewPage_12", "fi-er-formplugin"));
            	return;
            }
            ShowPageUtils.showPage(formModel,this);
        }

    }

    /**
     * Walks up the parent chain recursively. It returns true at the first ancestor whose entity id
     * equals er_mainpage_daily, ignoring case, and false once a view has no parent. The starting
     * view itself is never checked. Example: a parent of er_mainpage_daily gives true after one
     * step; a parent of er_mainpage with no parent of its own gives false after two steps.
     */
    private boolean isDailyExpense(IFormView formView) {
        IFormView parentView = formView.getParentView();
        if(parentView == null){
            return false;
        } else if(StringUtils.equalsIgnoreCase(parentView.getEntityId(),"er_mainpage_daily")){
            return true;
        }

       return isDailyExpense(parentView);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Reacts only to the two add-new dialog variants, whose action ids match the dialog form
        // ids in the routing tables.
        if("er_addNew_dialog".equalsIgnoreCase(e.getActionId()) || "er_addNew_dialog_daily".equalsIgnoreCase(e.getActionId())){
            if( e.getReturnData() != null){
				FormModel formModel = (FormModel)e.getReturnData();
				if(formModel == null){
					return;
				}
				String formId = formModel.getFormId();
				// Same empty-form-id handling as the table lookup in click.
				if(StringUtils.isEmpty(formId)){
					this.getView().showMessage(ResManager.loadKDString("敬请期待", "MyViewPage_12", "fi-er-formplugin"));
					return;
				}
				// The application id is set on this view's own show parameter before showPage runs
				// with this plugin.
				FormShowParameter viewFormShowParameter = getView().getFormShowParameter();
				viewFormShowParameter.setAppId(ER_APP_ID);
				ShowPageUtils.showPage(formModel,this);
			}
        }
    }
}
