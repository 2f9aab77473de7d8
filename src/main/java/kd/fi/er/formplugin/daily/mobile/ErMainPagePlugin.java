/*
 * Drives the expense-reimbursement mobile home page. Clicks on its tiles open floating bill lists,
 * recording forms or pages, mostly under the "exp" app id. When new data is created, and again
 * whenever a child form that was opened with a close callback is closed, the pending-reimbursement
 * summary is reloaded for the current user and its rows are shown or hidden. closedCallBack also
 * chains forms: the add-new dialog returns a FormModel whose show parameter is then opened, and
 * closing either expense-recording form opens the expense list card.
 */
package kd.fi.er.formplugin.daily.mobile;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.mobile.amount.query.AmountQueryAndReimburseForMobUtils;
import kd.fi.er.formplugin.pool.mobile.OpenFormUtil;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang.StringUtils;

public class ErMainPagePlugin extends AbstractMobFormPlugin {
    private static final Log logger = LogFactory.getLog(ErMainPagePlugin.class);
    private static final String CACHE_TAX_REG_NUM = "cacheTaxRegNum";
    /**
     * Default app id for forms opened from this page; preOpenForm also assigns it when no app id,
     * or "tra", is set.
     */
    private static final String IR_APP_ID = "exp";
    /**
     * App id used for the apply-pay, apply-project and contract lists, and for the prepay and
     * public-reimbursement lists when the license includes it.
     */
    private static final String PUB_APP_ID = "cexp";
    private static final String MBLOCK_PUBLICREIMBURSE = "mblock_publicreimburse";
    private static final String MBLOCK_REIMCTLAPPLY = "mblock_reimctlapply";


    private static final String MBLOCK_DAILYVEHICLEBIL = "mblock_dailyvehiclebil";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each key here needs a matching case in click, or clicking it falls to the default branch
        // and does nothing; the two constants keep the registration and the switch cases in sync.
        this.addClickListeners(new String[]{"mblock_reimburse", "mblock_loan", "floatbuttonap_new", "mcostrequest", "amt_query", "flex_dailylaon", "flex_receivable", "imag_help",
                "mblock_publicreimburse", "mblock_repay", "expense_record", "expense_jcl", "expense_wdfy", MBLOCK_REIMCTLAPPLY, "mblock_prepaybill", "mblock_applypaybill",
                "wf_mobile", MBLOCK_DAILYVEHICLEBIL, "mblock_applyproject", "mblock_mealbill", "mblock_contract"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ShowInvoiceCloudPageUtil.registCheckback(this);
        //额度查询
        this.getView().setVisible(AmountQueryAndReimburseForMobUtils.isCanShowAmtQuery(), "amt_query");
    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        // Fills the summary the first time the page is shown; closedCallBack repeats it later.
        initNotReimburse();
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter p = (FormShowParameter) e.getSource();
        // The null test comes first so equals is never called on a null id. Example: "tra" becomes
        // "exp", while "cexp" is left as it is.
        if (p.getAppId() == null || p.getAppId().equals("tra")) {
            p.setAppId(IR_APP_ID);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Created for every click but filled only by the "flex_dailylaon" case; the other list
        // cases pass null instead.
        Map<String, Object> paraMap = new HashMap<>();
        switch(key){
            case "mblock_reimburse":
                showMobList("er_dailyreimbursebill", "er_reimbursebill_moblist", null, null);
                break;
            case "mblock_publicreimburse":
                showMobList("er_publicreimbursebill", "er_reimbursebill_moblist", null, null);
                break;
            case "mblock_loan":
                showMobList("er_dailyloanbill", "er_dlbill_mobtemplate", null, null);
                break;
            case "mblock_repay":
                showMobList("er_repaymentbill", "er_repaybill__mobtemplate", null, null);
                break;
            case "floatbuttonap_new":
                // closedCallBack matches the action id "er_addNew_dialog_daily"
                // case-insensitively, and that id differs from this form id only in letter case.
                FormModel formModel = new FormModel("er_addnew_dialog_daily", ResManager.loadKDString("新增","ErMainPagePlugin_0", "fi-er-formplugin", new Object[0]), "5", true);
                ShowPageUtils.showPage(formModel, this);
                break;
            case "mcostrequest":
                showMobList("er_dailyapplybill", "er_dapplybill_mobtemplate", null, null);
                break;
            case "amt_query":
                MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
                formShowParameter.setAppId(IR_APP_ID);
                formShowParameter.setFormId("er_employee_amt_query_mb");
                formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                formShowParameter.setCaption(ResManager.loadKDString("额度查询", "ErMainPagePlugin_1", "fi-er-formplugin", new Object[0]));
                getView().showForm(formShowParameter);
                break;
            case "flex_dailylaon":
                // Opens the loan list on its not-yet-reimbursed tab, with a matching caption.
                paraMap.put("tabKey", "noReimburse");
                showMobList("er_dailyloanbill", "er_dlbill_mobtemplate", paraMap, ResManager
                        .loadKDString("待报销", "ErMainPagePlugin_3", "fi-er-formplugin", new Object[0]));
                break;
            case "flex_receivable":
                // Opens the same daily reimbursement list, with no filter, as the
                // "mblock_reimburse" tile.
                showMobList("er_dailyreimbursebill", "er_reimbursebill_moblist", null, null);
                break;
            case "imag_help":
                Map<String, Object> para = new HashMap<>();
                para.put("formId", "er_todotips");
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // No branch of closedCallBack handles "callBackName", but closing this modal still
                // triggers the summary refresh there.
                CloseCallBack closeCallBack = new CloseCallBack(this, "callBackName");
                showParameter.setCloseCallBack(closeCallBack);
                getView().showForm(showParameter);
                break;
            case "expense_record":
                MobileBillShowParameter mfsp = new MobileBillShowParameter();
                // The action id equals the click key so that closedCallBack can open the expense
                // list card once recording is done.
                mfsp.setCloseCallBack(new CloseCallBack(this,"expense_record"));
                mfsp.setAppId(IR_APP_ID);
                mfsp.setFormId("er_expense_recordbill_mob");
                mfsp.getOpenStyle().setShowType(ShowType.Floating);
                mfsp.setCaption(ResManager.loadKDString("记费用", "ErMainPagePlugin_8", "fi-er-formplugin", new Object[0]));
                getView().showForm(mfsp);
                break;
            case "expense_jcl":
                MobileBillShowParameter mfspJcl = new MobileBillShowParameter();
                mfspJcl.setCloseCallBack(new CloseCallBack(this,"expense_jcl"));
                mfspJcl.setAppId(IR_APP_ID);
                mfspJcl.setFormId("er_trip_recordbill_mob");
                mfspJcl.getOpenStyle().setShowType(ShowType.Floating);
                mfspJcl.setCaption(ResManager.loadKDString("记差旅", "ErMainPagePlugin_9", "fi-er-formplugin", new Object[0]));
                getView().showForm(mfspJcl);
                break;
            case "expense_wdfy":
                // Unlike the two recording forms, this one sets no close callback, so closing it
                // does not refresh the summary.
                MobileFormShowParameter mfspWdfy = new MobileFormShowParameter();
                mfspWdfy.setAppId(IR_APP_ID);
                mfspWdfy.setFormId("er_expense_list_card_mb");
                mfspWdfy.getOpenStyle().setShowType(ShowType.Floating);
                mfspWdfy.setCaption(ResManager.loadKDString("我的费用", "ErMainPagePlugin_10", "fi-er-formplugin", new Object[0]));
                getView().showForm(mfspWdfy);
                break;
            case MBLOCK_REIMCTLAPPLY:
                showMobList("er_reimctlapplybill", "bos_moblist", null, null);
                break;
            case "mblock_prepaybill":
                showMobList("er_prepaybill", "bos_moblist", null, null);
                break;
            case "mblock_applypaybill":
                // Built inline rather than through showMobList, so this list always opens under
                // "cexp" whatever the license holds; the apply-project and contract cases below do
                // the same.
                MobileListShowParameter parameterp = new MobileListShowParameter();
                parameterp.setBillFormId("er_applypaybill");
                parameterp.setFormId("bos_moblist");
                parameterp.getOpenStyle().setShowType(ShowType.Floating);
                parameterp.setAppId(PUB_APP_ID);
                parameterp.setHasRight(true);
                this.getView().showForm(parameterp);
                break;
            case "wf_mobile":
                // The client context path and the hash route together give the full mobile URL. It
                // is passed inside customParam under "url", and needCallBack is false.
                final String clientFullContextPath = RequestContext.get().getClientFullContextPath();
                final String suffixUrl = "mobile.html#/form/wf_mobilelist_mob";
                final String url = clientFullContextPath + suffixUrl;
                Map<String, Object> custom_param = new HashMap();
                custom_param.put("url", url);
                Map<String, Object> paramMap = new HashMap();
                paramMap.put("formType", "5");
                paramMap.put("formId", "er_wfmobilelist_mb");
                paramMap.put("customParam", custom_param);
                paramMap.put("needCallBack", Boolean.FALSE);
                paramMap.put("formName", ResManager.loadKDString("审批待办", "ErMainPagePlugin_7", "fi-er-formplugin", new Object[0]));
                ShowPageUtils.showPage(paramMap, this);
                break;
            case MBLOCK_DAILYVEHICLEBIL:
                showMobList("er_dailyvehiclebill", "bos_moblist", null, null);
                break;
            case "mblock_applyproject":
                MobileListShowParameter parameter = new MobileListShowParameter();
                parameter.setBillFormId("er_applyprojectbill");
                parameter.setFormId("bos_moblist");
                parameter.getOpenStyle().setShowType(ShowType.Floating);
                parameter.setAppId(PUB_APP_ID);
                parameter.setHasRight(true);
                this.getView().showForm(parameter);
                break;
            case "mblock_mealbill":
                showMobList("er_mealapplication_bill", "bos_moblist", null, null);
                break;
            case "mblock_contract":
                MobileListShowParameter parameterC = new MobileListShowParameter();
                parameterC.setBillFormId("er_contractbill");
                parameterC.setFormId("bos_moblist");
                parameterC.getOpenStyle().setShowType(ShowType.Floating);
                parameterC.setAppId(PUB_APP_ID);
                parameterC.setHasRight(true);
                this.getView().showForm(parameterC);
                break;
            default:
                break;
        }
    }

    /**
     * Opens a floating mobile list with the permission flag set. The app id defaults to "exp" and
     * can change only for the prepay and public-reimbursement bills.
     */
    private void showMobList(String billFormId, String formId, Map<String, Object> paraMap, String caption) {
        MobileListShowParameter showParameter = new MobileListShowParameter();
        showParameter.setBillFormId(billFormId);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        //- 预付款单、对公报销单在两个app都需要打开，app根据授权情况动态设置，
        // 默认为exp，授权了cexp时为cexp
        String appid = IR_APP_ID;
        // Example: licence modules {"EXP", "CEXP"} give "cexp", because the second test runs last;
        // {"exp"} gives "exp"; an empty or null set leaves the default "exp".
        if (billFormId.equals("er_prepaybill") || billFormId.equals("er_publicreimbursebill")) {
            Set<String> licenseModules = LicenseServiceHelper.getLicenseModules();
            if (CollectionUtils.isNotEmpty(licenseModules)) {
                // equalsIgnoreCase lets module codes match whatever their letter case.
                if (licenseModules.stream().anyMatch(module -> IR_APP_ID.equalsIgnoreCase(module))) {
                    appid = IR_APP_ID;
                }
                if (licenseModules.stream().anyMatch(module -> PUB_APP_ID.equalsIgnoreCase(module))) {
                    appid = PUB_APP_ID;
                }
            }
        }
        showParameter.setAppId(appid);

        // A null caption keeps the list's own caption, and a null map leaves the custom params
        // untouched.
        if (caption != null) {
            showParameter.setCaption(caption);
        }
        if (paraMap != null) {
            showParameter.setCustomParams(paraMap);
        }
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    /**
     * 跳转选择界面
     *
     * @param rawInvoiceLst
     */
    protected void jumpToSelectPage(List rawInvoiceLst) {
        Map<String, Object> customParam = new HashMap<>();
        // The invoice list is passed unchanged under "invoiceReimburse" to the reimbursement-type
        // selection page, which opens with an empty caption.
        customParam.put("invoiceReimburse", rawInvoiceLst);
        FormModel formModel = new FormModel("er_reimtype_select", "", "5", true, customParam);
        logger.info("打开“选择报销类型”界面");
        ShowPageUtils.showPage(formModel, this);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // 刷新待报销信息
        initNotReimburse();

        String actionId = e.getActionId();
        if ("er_addNew_dialog_daily".equalsIgnoreCase(actionId)) {
            if (e.getReturnData() != null) {
                // The return data must be a FormModel; any other type makes this cast throw a
                // ClassCastException.
                FormModel formModel = (FormModel) e.getReturnData();
                if (formModel == null) {
                    return;
                }
                String formId = formModel.getFormId();
                // An entry with an empty form id has no target page, so a message is shown instead
                // and nothing opens.
                if (StringUtils.isEmpty(formId)) {
                    this.getView().showMessage(ResManager.loadKDString("敬请期待", "ErMainPagePlugin_4", "fi-er-formplugin", new Object[0]));
                    return;
                }
                FormShowParameter formShowParameter = formModel.getFormShowParameter();
                Map<String, Object> params = formModel.getCustomParam();
                // An "appId" in the model's custom params overrides the app id already on the show
                // parameter.
                if (params != null && params.get("appId") != null) {
                    formShowParameter.setAppId((String) params.get("appId"));
                }
                if (formModel.getCallBack()) {
                    // The action id is the chosen form id, so closing that form re-enters this
                    // method and refreshes the summary even though no branch matches it.
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, formModel.getFormId()));
                }
                this.getView().showForm(formShowParameter);
            }
        }else if ("expense_record".equalsIgnoreCase(actionId) || "expense_jcl".equalsIgnoreCase(actionId)) {
            // Action id "er_expense_list_card_mb11" matches no branch, but closing the list card
            // still refreshes the summary.
            OpenFormUtil.openMobileFormPage(getView(), ResManager.loadKDString("我的费用", "ErMainPagePlugin_10", "fi-er-formplugin", new Object[0]), "er_expense_list_card_mb",
                    ShowType.Floating, null, new CloseCallBack(this, "er_expense_list_card_mb11"));
        }
    }

    /**
     * Reads the pending trip count, the outstanding trip amount and the receivable amount for the
     * current user. It writes the receivable amount into its label, formatted in the base
     * currency, and sets the visibility of each summary row.
     */
    public void initNotReimburse(){
        Long currentUserID = CommonServiceHelper.getCurrentUserID();
        Map<String, Object> countMap = CommonServiceHelper.getNotReimburseCountUsedByEmPage(CommonServiceHelper.getCurrentUserID());
        // The map must hold this key with an Integer value; a missing key makes the (int) unboxing
        // throw a NullPointerException.
        int tripNotReimburseCount = (int) countMap.get("tripNotReimburseCount");
        BigDecimal amount = CommonServiceHelper.getTripReimburseOutStandingAmount(currentUserID);
        Label labelap_receivablev = (Label) this.getView().getControl("labelap_receivablev");
        BigDecimal notArrivedBankAmount = CommonServiceHelper.getReceivableInDailyReimburse(currentUserID);
        // The base currency of the request context's org decides how the receivable amount is
        // formatted.
        DynamicObject currency = BaseCurrencyServiceHelper.getBaseCurrencyObject(RequestContext.get().getOrgId());
        AmountFormatsUtil.setAmountLabel(labelap_receivablev, currency, notArrivedBankAmount);

        // compareTo is used for the amounts so that scale is ignored: 0.00 counts as zero, which
        // BigDecimal.equals would not treat as equal to ZERO.
        getView().setVisible(tripNotReimburseCount != 0, "flex_waiting");
        getView().setVisible(amount.compareTo(BigDecimal.ZERO) != 0, "flex_oustangding");
        getView().setVisible(notArrivedBankAmount.compareTo(BigDecimal.ZERO) != 0, "flex_receivable");
        // The outer block is hidden only when all three figures are zero. When just some are zero,
        // only their own rows are hidden. Each refresh sets visibility both ways, so a row hidden
        // earlier shows again once its figure becomes non-zero.
        getView().setVisible(!(tripNotReimburseCount == 0 && amount.compareTo(BigDecimal.ZERO)== 0 && notArrivedBankAmount.compareTo(BigDecimal.ZERO)== 0), "flex_notreimburse");
    }
}
