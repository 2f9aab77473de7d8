/*
 * Mobile sub-form where the user picks the applier for a parent bill, along with the department,
 * company, position and phone. On creation it copies these values from the parent view's model.
 * The applier F7 either stays the platform selector, redirected to a switch form, or is cancelled
 * and replaced by a floating mobile list, depending on a company-level parameter. Both selectors
 * report back through closedCallBack. Saving runs validations and confirmation prompts, then
 * clickOk hands the values to the parent and closes. A "mscantype" flag travels from the parent's
 * show parameter through the page cache to the custom list.
 */
package kd.fi.er.formplugin.mobile;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.MobileListShowParameter;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.servicehelper.TrialOrgServiceHelper;
import kd.fi.er.business.utils.ChangeMainOrgUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripReimOpenTypeUtils;

import org.apache.commons.lang3.StringUtils;

public class ApplierInfoMobPlugin extends AbstractMobBillPlugIn implements RowClickEventListener, BeforeF7SelectListener{
    /**
     * Custom-parameter key for the bill type, used by both the redirected F7 and the custom list.
     */
    private static String BILLTYPE = "billtype";
    private static String APPLIER_ID = "applierId";
    /**
     * Confirm callback id for the main-organization switch prompt; confirmCallBack proceeds only
     * on a Yes result.
     */
    public static final String SWITCH_MAIN_ORG = "switchmainorg";
    /**
     * Confirm callback id for the trip reimbursement layout-change notice; it is shown with OK
     * only, so any result proceeds.
     */
    public static final String SWITCH_TRIP_TYPE = "switchtriptype";
    /**
     * Callback id compared case-insensitively in confirmCallBack; any result other than Yes closes
     * the parent and this view.
     */
    private static String CHANGEAPPLIER="changeapplier";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click() would never receive the save button events.
        this.addClickListeners("btn_save");
        // 支持自定义F7选择
        BasedataEdit userEdit = this.getView().getControl("applier");
        // Lets beforeF7Select decide which selector opens before the applier picker appears.
        userEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent paramBeforeF7SelectEvent) {
        Long curUserId = CommonServiceHelper.getCurrentUserID();
        Long curCompanyId = CommonServiceHelper.getCompanyIdByUserId(curUserId);
        // The selector receives the parent form id as the bill type; trip requests flagged as
        // loans are passed as er_loanbill instead.
        String billtype = (String) this.getModel().getValue("formid");
        if(billtype.equals("er_tripreqbill")) {
            boolean isloan = (Boolean) this.getModel().getValue("isloan");
            if(isloan) {
                billtype = "er_loanbill";
            }
        }
        // 判断系统参数租户/默认人员new范围
        if (CoreBaseBillServiceHelper.isDefaultApplierSelectRangeType(curCompanyId)) {
            // 参数设置：默认人员范围，直接使用原F7
            toDefaultUserSelectView(paramBeforeF7SelectEvent, billtype);
        } else {
            // 参数设置：租户可见范围。取消原F7，使用自定义list
            paramBeforeF7SelectEvent.setCancel(true);
            // The platform F7 is cancelled first, so only the custom list below is shown.
            toUserSelectList(billtype);
        }
    }

    /**
     * Keeps the platform F7 but points it at er_switchapplier_mb. The close-callback id equals the
     * form id, which closedCallBack matches.
     */
    private void toDefaultUserSelectView(BeforeF7SelectEvent paramBeforeF7SelectEvent, String billtype) {
        FormShowParameter userShow = paramBeforeF7SelectEvent.getFormShowParameter();
        userShow.setCloseCallBack(new CloseCallBack(this, "er_switchapplier_mb"));
        userShow.setCaption(ResManager.loadKDString("选择人员及部门", "ApplierInfoMobPlugin_0", "fi-er-formplugin"));
        userShow.setCustomParam(BILLTYPE, billtype);
        userShow.setFormId("er_switchapplier_mb");
    }

    /**
     * Opens er_applier_select_mb as a floating mobile list. It passes the current applier id, the
     * department id, the bill type and, when cached, the mscantype flag.
     */
    private void toUserSelectList(String billtype) {
        MobileListShowParameter showParameter = new MobileListShowParameter();
        showParameter.setFormId("bos_moblist");
        showParameter.setBillFormId("er_applier_select_mb");
        showParameter.setHasRight(true);
        showParameter.setF7Style(2);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCloseCallBack(new CloseCallBack(this, "er_applier_select_mb"));
        Object applier = this.getModel().getValue("applier");
        // 0 stands for "nothing selected". For example, an empty applier field sends applierId 0L.
        Long applierId = (applier == null) ? Long.valueOf(0L) : (Long) ((DynamicObject) applier).getPkValue();
        Map<String, Object> customParam = new HashMap<String, Object>();
        DynamicObject dept = this.getModel().getDataEntity(true).getDynamicObject("org");
        Long deptId = (dept == null) ? Long.valueOf(0L) : (Long) dept.getPkValue();
        customParam.put(APPLIER_ID, applierId);
        customParam.put(BILLTYPE, billtype);
        customParam.put("org", deptId);
        // The flag is cached by afterCreateNewData only when the parent's show parameter carried
        // it.
        if(!StringUtils.isEmpty(this.getPageCache().get("mscantype"))) {
            customParam.put("mscantype", "mscantype");
        }
        showParameter.setCustomParams(customParam);
        this.getView().showForm(showParameter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        // A parent view is required, because every initial value comes from it.
        IFormView pview = this.getView().getParentView();
        IDataModel pModel = pview.getModel();
        DynamicObject applier = (DynamicObject) pModel.getValue("applier");
        DynamicObject company = (DynamicObject) pModel.getValue("company");
        DynamicObject dept = (DynamicObject) pModel.getValue("org");
        // Basedata fields are set by primary key, and a null leaves the field empty.
        model.setValue("applier", applier == null ? null : applier.getPkValue());
        model.setValue("applierpositionstr", pModel.getValue("applierpositionstr"));
        model.setValue("org", dept == null ? null : dept.getPkValue());
        model.setValue("company", company == null ? null : company.getPkValue());
        model.setValue("tel", pModel.getValue("tel"));
        // The org is read back after setValue to get the loaded object, whose name fills the
        // label.
        DynamicObject org = (DynamicObject) model.getValue("org");
        String orgName = "";
        if (org != null) {
            orgName = org.getString("name");
        }
        Label orgLabel = this.getView().getControl("label_orgname");
        // The label may be absent from the layout, so it is only updated when found.
        if(orgLabel != null){
            orgLabel.setText(orgName);
        }
        //预控标识带过来
        String mscanType = (String) pview.getFormShowParameter().getCustomParam("mscantype");
        if(!StringUtils.isEmpty(mscanType)) {
            this.getPageCache().put("mscantype", "mscantype");
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Resets the dirty flag on every click, before the save button is handled.
        this.getModel().setDataChanged(false);
        switch (key) {
            case "btn_save":
                // With no applier, an error is shown and nothing is returned to the parent.
                if (this.getModel().getValue("applier") == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择申请人。", "ApplierInfoMobPlugin_4", "fi-er-formplugin"));
                    break;
                }
                final String billtype = (this.getView().getParentView()).getEntityId();
                // A non-blank main-org message is shown at once, and the method returns. On Yes,
                // confirmCallBack calls clickOk directly, so the currency and trip-type checks
                // below do not run on that path.
                String confirmMessage = ChangeMainOrgUtil.confirmMessage(this.getModel(), this.getView());
                MessageBoxOptions messageBoxOptions = MessageBoxOptions.OKCancel;
                String comfirmKey = SWITCH_MAIN_ORG;
                if (StringUtils.isNotBlank(confirmMessage)) {
                    this.getView().showConfirm(confirmMessage, messageBoxOptions, new ConfirmCallBackListener(comfirmKey, this));
                    return;
                }

                // Reimbursement-control apply bills skip the currency and trip-type checks.
                boolean isReimCtlApplyBill = ErEntityTypeUtils.isReimCtlApplyBill(billtype);
                if(isReimCtlApplyBill){
                    clickOk();
                    break;
                }

                IFormView pView = this.getView().getParentView();
                DynamicObject applier = (DynamicObject)this.getModel().getValue("applier");
                // Stays "0" when no company is set, which turns the currency check off.
                String isgetaccountcurrency = "0";
                if (this.getModel().getValue("company") != null) {
                    Long companyId = (Long) ((DynamicObject) this.getModel().getValue("company")).getPkValue();
                    isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency(companyId);
                }
                // The currency check applies only when the company parameter is "1" and the parent
                // is a daily loan, daily or trip reimbursement, trip request, or
                // er_tripreimbill_grid bill.
                boolean getaccountcurrency = pView != null
                        && "1".equals(isgetaccountcurrency)
                        && (ErEntityTypeUtils.isDailyLoanBill(pView.getEntityId())
                        || ErEntityTypeUtils.isDailyReimburseBill(pView.getEntityId())
                        || ErEntityTypeUtils.isTripReimburseBill(pView.getEntityId())
                        || ErEntityTypeUtils.isTripReqBill(pView.getEntityId())
                        || ("er_tripreimbill_grid".equals(pView.getEntityId())));
                if (getaccountcurrency) {
                    // The applier is non-null here because of the check at the top. A missing
                    // default account passes, but a default account without a currency stops the
                    // save.
                    DynamicObject payer = PayeeServiceHelper.getDefaultAccount((Long)applier.getPkValue());
                    if ((payer != null) && (payer.get("currency") == null)) {
                        throw new KDBizException(ResManager.loadKDString("请先维护申请人默认收款信息的币种。",
                                "ApplierInfoMobPlugin_3", "fi-er-formplugin"));
                    }
                }

                // Compares the trip reimbursement opening type for the parent's current company
                // and the newly chosen company. A difference turns the prompt into an OK-only
                // notice.
                if ((pView != null) && (ErEntityTypeUtils.isTripReimburseBill(pView.getEntityId()))) {
                    Long oldCompanyId = ErCommonUtils.getPk(pView.getModel().getValue("company"));
                    Long newCompanyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
                    Long userId = (Long) ((DynamicObject) this.getModel().getValue("applier")).getPkValue();
                    if (!TripReimOpenTypeUtils.isSameType(pView, userId, oldCompanyId, newCompanyId)) {
                        confirmMessage = ResManager.loadKDString("切换申请人后，申请人公司的差旅报销单填单界面与当前界面不同，系统将退出当前界面，打开新界面。",
                                "ApplierInfoMobPlugin_2", "fi-er-formplugin");
                        messageBoxOptions = MessageBoxOptions.OK;
                        comfirmKey = SWITCH_TRIP_TYPE;
                    }
                }
                // At this point confirmMessage can only be the trip-type notice, because a
                // main-org message returned earlier.
                if (StringUtils.isNotBlank(confirmMessage)) {
                    this.getView().showConfirm(confirmMessage, messageBoxOptions,
                            new ConfirmCallBackListener(comfirmKey, this));
                } else {
                    clickOk();
                }

                break;
        }
    }

    /**
     * 处理confirmCallBack监听弹出确认框回调事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event){
        if(SWITCH_MAIN_ORG.equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes){
            clickOk();
        }else if(ApplierInfoMobPlugin.SWITCH_TRIP_TYPE.equals(event.getCallBackId())){
            clickOk();
        }
        if (CHANGEAPPLIER.equalsIgnoreCase(event.getCallBackId())) {
            if (event.getResult() != MessageBoxResult.Yes) {
                IFormView pview = this.getView().getParentView();
                pview.getModel().setDataChanged(false);
                pview.close();
                this.getView().close();
            }
        }
    }

    private void clickOk(){
        // The company must be set, because its id is read without a null check. When trialControl
        // returns true, no data is returned and the view stays open.
        Boolean isTrialorg = TrialOrgServiceHelper.trialControl(TrialOrgServiceHelper.getFunction(this.getView().getParentView()),  null, this.getModel().getDataEntity(true).getDynamicObject("company").getLong("id"), this.getView());
        if(isTrialorg){
            return;
        }
        Map<String, Object> paramMap = new HashMap<>();
        IDataModel model = this.getModel();
        // Values are passed as the model holds them, so basedata fields go up as DynamicObjects.
        paramMap.put("applier", model.getValue("applier"));
        paramMap.put("applierpositionstr", model.getValue("applierpositionstr"));
        paramMap.put("tel", model.getValue("tel"));
        paramMap.put("company", model.getValue("company"));
        paramMap.put("org", model.getValue("org"));
        this.getView().returnDataToParent(paramMap);
        this.getView().close();

    }



    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Both selector paths share one handler. Null return data, for example when the selector
        // is closed without a choice, only refreshes the view.
        if ("er_switchapplier_mb".equals(actionId)
                || StringUtils.equals("er_applier_select_mb", actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                Object applier = returnData.get("applier");
                Object dept = returnData.get("dept");
                Object company = returnData.get("company");
                // A missing department or company throws before any field is written.
                if(dept == null || company == null) {
                    throw new KDBizException(ResManager.loadKDString("申请人公司为空，请联系管理员设置。","ApplierInfoMobPlugin_1","fi-er-formplugin"));
                }
                Object position = returnData.get("position");
                // The applier is set first, so the department, company and position returned by
                // the selector are written afterwards and win over values derived in the
                // applier-change handling.
                this.getModel().setValue("applier", applier);
                this.getModel().setValue("org", dept);
                this.getModel().setValue("company", company);
                this.getModel().setValue("applierpositionstr", position);
            }
            this.getView().updateView();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change in the set is read.
        Object propValue = valueSet[0].getNewValue();
        String propName = e.getProperty().getName();
        switch (propName) {
            case "applier":
                DynamicObject applier = (DynamicObject) propValue;
                // A cleared applier changes nothing else; btn_save refuses it.
                if (applier == null) {
                    break;
                }
                Long applierid=(Long) applier.getPkValue();
                // The user map supplies the department, position and phone for the new applier.
                Map<String, Object> userInfo = CommonServiceHelper.getUserMap(applierid);
                DynamicObject dpt=(DynamicObject) userInfo.get("org");
                // Without a department, the notification is shown and the org, company and other
                // fields keep their previous values.
                if(null == dpt) {
                    this.getView().showErrorNotification(ResManager.loadKDString("申请人公司为空，请联系管理员设置。","ApplierInfoMobPlugin_1","fi-er-formplugin"));
                    return;
                }
                Long deptId = dpt.getLong("id");
                model.setValue("org", deptId);
                // The company is derived from the department, and the cost department is set to
                // that same department.
                Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(deptId);
                model.setValue("company", companyId);
                model.setValue("costdept", deptId);
                String position=(String) userInfo.get("applierpositionstr");
                model.setValue("applierpositionstr", position);
                model.setValue("tel", userInfo.get("tel"));
                break;
        }
    }
}
