/*
 * Controls which toolbar buttons and information panels an expense bill form shows, based on the
 * bill's status letter, its entity type and the app it runs in. After load, bills in the bill-lock
 * apps that are opened for editing in status "A" or "D" are switched to view mode. After binding
 * and after each listed operation succeeds, initToolBar picks a show list and a hide list for the
 * status and entity and applies them through setBtnStatus. The applier's outstanding loan balance
 * panel is refreshed on bind, after every operation and when applier or currency changes. For
 * public reimbursement bills, setBillingPoolBtn turns invoice import and manual-add on or off from
 * the cost company's billing pool config. All state lives in the form's model and view; the class
 * holds only control-key constants.
 */
package kd.fi.er.formplugin.web;

import com.google.common.base.Objects;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.report.ReportShowParameter;
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;
import kd.fi.er.business.billingpool.util.BillingPoolConfigUtils;
import kd.fi.er.business.externalsystem.SyncReqBillToYzj;
import kd.fi.er.business.servicehelper.LoanBalanceServiceHelper;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang.StringUtils;



/**
 * Bill plug-in with no instance state; every handler reads the current values from getModel() and
 * getView(), so the handlers can run in any order.
 */
public class BtnSettingPlugin extends AbstractBillPlugIn {

    /**
     * Key of the invoice import button, which is visible only when the cost company's pool config
     * allows import.
     */
    private static final String IMPORT_BTN = "importbilling";
    /**
     * Key of the collapsible invoice container, which is expanded when import or manual add is
     * allowed.
     */
    private static final String INVOICE_FLEX = "invoice_entry_container";
    /**
     * Key of the manual add-invoice-row button, which is visible only when the pool config allows
     * manual add.
     */
    private static final String ADD_INVOICE = "addinvoicerow";

    /**
     * Runs once the bill data is loaded. A bill opened in EDIT mode with status "A" or "D" is
     * forced into VIEW status, but only when the app id is in ErStdConfig's bill-lock list and the
     * entity has a billstatus field. Example: a bill in a listed app, opened for edit with
     * billstatus "D", becomes read-only unless it is a repayment bill.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        String appid = getView().getFormShowParameter().getAppId();
        // The cast assumes the form was opened through a BillShowParameter, which a bill plug-in's
        // view normally is.
        BillShowParameter billShowParam = (BillShowParameter) getView().getFormShowParameter();

        IDataEntityProperty property = getModel().getProperty("billstatus");
        // The null property check lets entities that have no billstatus field skip the lock
        // entirely.
        if (ErStdConfig.getBillLockAppId().contains(appid) && property != null) {
            String billstatus = (String)getModel().getValue("billstatus");
            BillOperationStatus billOperationStatus = billShowParam.getBillStatus();
            if (billOperationStatus == BillOperationStatus.EDIT
                    && (StringUtils.equals("A", billstatus) || StringUtils.equals("D", billstatus))) {
                String entityId = getModel().getDataEntity(true).getDataEntityType().getName();
                // Repayment bills are exempt, so they stay editable in these statuses.
                if (!ErEntityTypeUtils.isRepaymentBill(entityId)) {
                    getView().setStatus(OperationStatus.VIEW);

                    // Besides the view-mode switch, trip reimbursements also have their addexpense
                    // control disabled.
                    if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
                        getView().setEnable(Boolean.FALSE, "addexpense");
                    }

                }

            }
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("bar_reim","bar_sncyyzj");
    }

    /**
     * After the data is bound to the controls, refreshes button visibility and the loan balance
     * panel. It then hides the main toolbar when the custom parameter hiddenTbmain is the string
     * "true". Boolean.parseBoolean returns false for null, so a missing parameter leaves tbmain
     * visible.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initToolBar();

        this.initaccbalamount();

        Map<String,Object> map = this.getView().getFormShowParameter().getCustomParams();
        // The value is cast to String, so the caller must pass hiddenTbmain as text rather than as
        // a Boolean.
        if(Boolean.parseBoolean((String)map.get("hiddenTbmain"))){
            this.getView().setVisible(false, new String[]{"tbmain"});
        }
    }

    /**
     * Refreshes the toolbar only after the listed operations, and only when they succeed. The
     * balance panel is recomputed after every operation, whether it is listed or not.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Keys are wrapped in commas so that a lookup matches whole keys only. Example: "save"
        // becomes ",save," and is found, while "sav" becomes ",sav," and is not, even though "sav"
        // is a substring of the list.
        String operateKeys = ",copy,save,submit,unsubmit,invalid,unassign,assign,audit,unaudit,statusconvert,valid,submitandnew,tripchange,";
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (operateKeys.contains("," + operateKey + ",")) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            // A missing OperationResult is treated as success, so the toolbar still refreshes.
            if (operationResult == null || operationResult.isSuccess()) {
                this.initToolBar();
            }
        }
        // Runs even when the operation failed or its key is not in the list.
        this.initaccbalamount();
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The cast assumes the operation event's source is a FormOperate.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.equals(operateKey, "printpreview")) {
            OperateOption printOp = operate.getOption();
            printOp.setVariableValue("BOS_AUDIT_CUSTOMAUDITVALUE", "E,F,G,H,I");
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        if ("bar_save".equals(key)) {
            // Objects.equal(null, x) is true only when x is null, so any selected company lets the
            // save continue. Entities without the field never block.
            if(getModel().getProperty("costcompany")!=null && Objects.equal(null,getModel().getValue("costcompany"))){
                this.getView().showTipNotification(ResManager.loadKDString("费用承担公司为空。","BtnSettingPlugin_0","fi-er-formplugin",new Object[0]));
                evt.setCancel(true);
            }

        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("bar_viewloan".equals(key)) {
            String appid = this.getView().getFormShowParameter().getAppId();
            DynamicObject userinfo = (DynamicObject) this.getModel().getValue("applier");
            // Without an applier the report cannot be filtered, so the handler stops after the
            // tip.
            if (userinfo == null) {
                this.getView().showTipNotification(ResManager.loadKDString("申请人信息获取失败。","BtnSettingPlugin_1","fi-er-formplugin",new Object[0]));
                return;
            }
            Long userid = userinfo.getLong("id");
            FilterInfo filterinfo = new FilterInfo();
            String formId = "";
            // appid must not be null here, because switching on a null String throws
            // NullPointerException.
            switch (appid){
                // These four app ids use the er_employee_loan_repay report and filter on an
                // applier equal to the user id.
                case "tra":
                case "exp":
                case "18XD+/5EDN8X":
                case "18X6P1ZSXS44":
                    formId = "er_employee_loan_repay";
                    filterinfo.getFilterItems().clear();
                    filterinfo.addFilterItem("applier",userid,"=");
                    break;
                // These four app ids use the er_employee_loan_repay_fi report and filter on
                // loanpayer IN a one-element array holding the user id.
                case "kdem":
                case "em":
                case "/J5TH+OKHVUA":
                case "10MYBGBYHXDU":
                    formId = "er_employee_loan_repay_fi";
                    filterinfo.getFilterItems().clear();
                    filterinfo.addFilterItem("loanpayer",new Long[]{userid},"IN");
                    break;
                // Any other app falls back to the same form and applier filter as the first group.
                default:
                    formId = "er_employee_loan_repay";
                    filterinfo.getFilterItems().clear();
                    filterinfo.addFilterItem("applier",userid,"=");
                    break;
            }
            // showReportList adds the paramstatus condition to this filter before opening the
            // report.
            this.showReportList(formId, filterinfo);
        }
        else if("bar_sncyyzj".equals(key)){
            // The dates are passed on exactly as read from the model, so null dates also reach the
            // sync call.
            Date startDate = (Date)this.getModel().getValue("startdate");
            Date endDate = (Date)this.getModel().getValue("enddate");

            SyncReqBillToYzj.SyncBatchReqBillToYzjOneTime(startDate,endDate);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        if ("applier".equals(property.getName()) ||
                "currency".equals(property.getName())) {
            this.initaccbalamount();
        }
        if("costcompany".equals(property.getName())){
            this.setBillingPoolBtn();
        }
    }

    /**
     * Opens a report form in a new main tab. A non-null filter gets the extra condition
     * paramstatus = 0 and is then wrapped in a ReportQueryParam. A null filter opens the report
     * with no query parameter.
     */
    private void showReportList(String formid, FilterInfo filterinfo) {
        ReportShowParameter showForm = new ReportShowParameter();
        if (filterinfo != null) {
            // This adds to the caller's FilterInfo object itself, so the caller's filter now holds
            // the paramstatus item as well.
            filterinfo.addFilterItem("paramstatus", 0, "=");
            ReportQueryParam queryParam = new ReportQueryParam();
            queryParam.setFilter(filterinfo);
            showForm.setQueryParam(queryParam);
        }
        showForm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showForm.setFormId(formid);
        this.getView().showForm(showForm);
    }

    /**
     * Decision table for toolbar visibility. The outer switch picks the bill status letter A to I,
     * and the if-chain inside compares the entity type's string form with known entity names to
     * choose a show list and a hide list. An entity with no matching branch keeps both arrays
     * empty, so no button changes. Any other status letter reaches the default branch and changes
     * nothing.
     */
    private void initToolBar() {
        String appid = this.getView().getFormShowParameter().getAppId();
        IDataModel model = this.getModel();
        MainEntityType dataEntityType = model.getDataEntityType();
        // The billstatus value must be non-null, since toString is called on it directly.
        String billStatus = model.getValue("billstatus").toString();
        // Empty arrays are the defaults, so setBtnStatus does nothing for an unmatched entity.
        String[] showBtns = new String[0];
        String[] unShowBtns = new String[0];
        IFormView view = this.getView();
        if (null == dataEntityType) {
            return;
        }
        switch (billStatus) {
            case "A":
                // In status A a trip requisition is split on ischange. A change bill keeps delete
                // hidden, and an ordinary draft shows delete. The ischange value is unboxed, so it
                // must be non-null.
                if ("er_tripreqbill".equals(dataEntityType.toString())) {
                    Boolean isChange = (Boolean) model.getValue("ischange");
                    if (isChange) {
                        showBtns = new String[]{"copy","bar_save", "bar_submit1","print","bar_print","bar_close"};
                        unShowBtns = new String[]{"bar_image","delete","bar_viewflow","bar_unsubmit","bar_waste","pushdown","pushrepay","bar_cloasebill"};
                    } else {
                        showBtns = new String[]{"copy","delete","bar_save", "bar_submit1", "print","bar_print","bar_close"};
                        unShowBtns = new String[]{"bar_image","bar_viewflow","bar_unsubmit","bar_waste","pushdown","pushrepay","bar_cloasebill"};
                    }
                }
                if ("er_dailyapplybill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"bar_copy","bar_del", "bar_save", "bar_submit","bar_print","bar_close"};
                    unShowBtns = new String[]{"bar_unsubmitp","bar_viewflow","bar_wastep","loan","reimburse","bar_close_bill"};
                }
                if ("er_dailyloanbill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"bar_copy","bar_del", "bar_save","bar_submit","bar_image","bar_print","bar_close"};
                    unShowBtns = new String[]{"bar_unsubmit","bar_waste","bar_viewflow","bar_reimburse","bar_repayment","bar_closebill"};
                }
                // The daily, trip and public reimbursement bills share one pair of button lists in
                // every status where they appear.
                if ("er_dailyreimbursebill".equals(dataEntityType.toString()) || "er_tripreimbursebill".equals(dataEntityType.toString()) || "er_publicreimbursebill".equals(dataEntityType.toString())  ){
                    showBtns = new String[]{"addtriplabel1","bar_copy","bar_del", "bar_save","bar_submit","bar_submit1","bar_image","bar_print","bar_close","copy"};
                    unShowBtns = new String[]{"bar_unsubmitp","bar_unsubmit","bar_viewflow","bar_wastep","bar_waste","bar_payp","bar_closebill"};
                }
                if ("er_repaymentbill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"delete", "bar_save","bar_submit","bar_print","bar_close"};
                    unShowBtns = new String[]{"bar_cancel","bar_ivalid","bar_audit","bar_viewflow","bar_repayment"};
                }
                if ("er_dailyvehiclebill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"bar_del", "bar_save", "bar_submit","bar_close"};
                    unShowBtns = new String[]{"bar_unsubmitp","bar_viewflow"};
                }
                if("er_checking_exp_list".equals(dataEntityType.toString())) {
                    showBtns = new String[]{"bar_save", "bar_submit", "bar_close"};
                    unShowBtns = new String[]{"unsubmit"};
                }
                if("er_accountchangebill".equals(dataEntityType.toString())) {
                    showBtns = new String[]{"bar_save", "bar_submit", "bar_del","bar_close","bar_trackup"};
                    unShowBtns = new String[]{"bar_new","bar_viewflow","bar_unsubmit","bar_waste"};
                }
                // Showing is applied before hiding, so a key that is in both lists ends up hidden.
                this.setBtnStatus(true, showBtns, view);
                this.setBtnStatus(false, unShowBtns, view);
                // Status A is the only case in this switch that re-applies billing-pool button
                // visibility. propertyChanged also does this when costcompany changes.
                this.setBillingPoolBtn();
                break;
            // Status B branches: each recognised entity gets its own show and hide lists.
            case "B":
                if ("er_tripreqbill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"copy","bar_unsubmit","bar_waste","print","bar_print","bar_viewflow","bar_close"};
                    unShowBtns = new String[]{"delete","bar_save", "bar_submit1","bar_image","pushdown","pushrepay","bar_cloasebill"};
                }
                if ("er_dailyapplybill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"bar_copy","bar_unsubmitp","bar_wastep","bar_print","bar_viewflow","bar_close"};
                    unShowBtns = new String[]{"bar_del", "bar_save","bar_submit","loan","reimburse","bar_close_bill"};
                }
                if ("er_dailyloanbill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"bar_copy","bar_unsubmit","bar_waste","bar_image","bar_viewflow","bar_viewflow","bar_print","bar_close"};
                    unShowBtns = new String[]{"bar_del","bar_save","bar_submit","bar_reimburse","bar_repayment","bar_closebill"};
                }
                if ("er_dailyreimbursebill".equals(dataEntityType.toString()) || "er_tripreimbursebill".equals(dataEntityType.toString()) || "er_publicreimbursebill".equals(dataEntityType.toString())  ){
                    showBtns = new String[]{"bar_copy","bar_unsubmitp","bar_wastep","bar_unsubmit","bar_viewflow","bar_waste","bar_image","bar_print","bar_close"};
                    unShowBtns = new String[]{"bar_del","bar_save","bar_submit","bar_submit1","bar_payp","bar_closebill"};
                }
                if ("er_repaymentbill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"bar_cancel","bar_ivalid","bar_print","bar_close","bar_viewflow"};
                    unShowBtns = new String[]{"delete","bar_save", "bar_submit","bar_audit","bar_repayment"};
                }
                if ("er_dailyvehiclebill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"bar_unsubmitp","bar_viewflow","bar_close"};
                    unShowBtns = new String[]{"bar_del", "bar_save", "bar_submit"};
                }
                if("er_checking_exp_list".equals(dataEntityType.toString())) {
                    showBtns = new String[]{"unsubmit", "bar_close"};
                    unShowBtns = new String[]{"bar_save", "bar_submit"};
                }
                if("er_accountchangebill".equals(dataEntityType.toString())) {
                    showBtns = new String[]{"bar_unsubmit","bar_waste","bar_viewflow","bar_trackup","bar_close"};
                    unShowBtns = new String[]{"bar_save", "bar_submit","bar_new","bar_del"};
                }
                this.setBtnStatus(true, showBtns, view);
                this.setBtnStatus(false, unShowBtns, view);
                break;
            // Status C branches: each recognised entity gets its own show and hide lists.
            case "C":
                if ("er_tripreqbill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"copy","print","bar_print","bar_viewflow","bar_close"};
                    unShowBtns = new String[]{"delete","bar_save", "bar_submit1","bar_image","bar_unsubmit","bar_waste","pushdown","pushrepay","bar_cloasebill"};
                }
                if ("er_dailyapplybill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"bar_copy","bar_print","bar_viewflow","bar_close"};
                    unShowBtns = new String[]{"bar_del", "bar_save", "bar_submit", "bar_unsubmitp", "bar_wastep", "loan", "reimburse","bar_close_bill"};
                }
                if ("er_dailyloanbill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"bar_copy","bar_image","bar_viewflow","bar_print","bar_close"};
                    unShowBtns = new String[]{"bar_del","bar_save","bar_submit","bar_unsubmit","bar_waste","bar_reimburse","bar_repayment","bar_closebill"};
                }
                if ("er_dailyreimbursebill".equals(dataEntityType.toString()) || "er_tripreimbursebill".equals(dataEntityType.toString()) || "er_publicreimbursebill".equals(dataEntityType.toString())  ){
                    showBtns = new String[]{"bar_copy","bar_image","bar_viewflow","bar_print","bar_close"};
                    unShowBtns = new String[]{"bar_del","bar_save","bar_submit", "bar_submit1","bar_unsubmitp", "bar_unsubmit","bar_wastep","bar_waste","bar_payp","bar_closebill"};
                }
                if ("er_repaymentbill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"bar_print","bar_viewflow","bar_close"};
                    unShowBtns = new String[]{"delete", "bar_save", "bar_submit","bar_audit","bar_repayment","bar_cancel","bar_ivalid"};
                }
                if ("er_dailyvehiclebill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"bar_copy","bar_viewflow","bar_close"};
                    unShowBtns = new String[]{"bar_del", "bar_save", "bar_submit", "bar_unsubmitp"};
                }
                if("er_checking_exp_list".equals(dataEntityType.toString())) {
                    showBtns = new String[]{"bar_close"};
                    unShowBtns = new String[]{"bar_save",  "bar_submit", "unsubmit"};
                }
                if("er_accountchangebill".equals(dataEntityType.toString())) {
                    showBtns = new String[]{"bar_viewflow","bar_trackup","bar_close"};
                    unShowBtns = new String[]{"bar_save",  "bar_submit", "bar_new", "bar_unsubmit","bar_waste","bar_del"};
                }
                this.setBtnStatus(true, showBtns, view);
                this.setBtnStatus(false, unShowBtns, view);
                break;
            // Status D branches. Reimbursements show bar_save and the submit buttons again, and
            // bar_del stays hidden.
            case "D":
                if ("er_tripreqbill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"bar_submit1","print","bar_viewflow","bar_print","bar_close"};
                    unShowBtns = new String[]{"delete","bar_save", "copy","bar_image","bar_unsubmit","bar_waste","pushdown","pushrepay","bar_cloasebill"};
                }
                if ("er_dailyapplybill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"bar_submit","bar_print","bar_viewflow","bar_close"};
                    unShowBtns = new String[]{"bar_copy","bar_del","bar_save","bar_unsubmitp","bar_wastep","loan","reimburse","bar_close_bill"};
                }
                if ("er_dailyloanbill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"bar_submit","bar_image","bar_viewflow","bar_print","bar_close"};
                    unShowBtns = new String[]{"bar_del","bar_save","bar_copy","bar_unsubmit","bar_waste","bar_reimburse","bar_repayment","bar_closebill"};
                }
                if ("er_dailyreimbursebill".equals(dataEntityType.toString()) || "er_tripreimbursebill".equals(dataEntityType.toString()) || "er_publicreimbursebill".equals(dataEntityType.toString())  ){
                    showBtns = new String[]{"bar_copy","bar_save","bar_image","bar_viewflow","bar_print","bar_close","bar_submit","bar_submit1"};
                    unShowBtns = new String[]{"bar_del","bar_unsubmitp","bar_wastep","bar_unsubmit","bar_waste","bar_payp","bar_closebill"};
                }
                if ("er_repaymentbill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"bar_submit","bar_print","bar_viewflow","bar_close"};
                    unShowBtns = new String[]{"delete","bar_save","bar_audit","bar_repayment","bar_cancel","bar_ivalid"};
                }
                if ("er_dailyvehiclebill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"bar_submit","bar_viewflow","bar_close"};
                    unShowBtns = new String[]{"bar_copy","bar_del","bar_save","bar_unsubmitp"};
                }
                if("er_checking_exp_list".equals(dataEntityType.toString())) {
                    showBtns = new String[]{"bar_submit", "bar_close"};
                    unShowBtns = new String[]{"bar_save", "unsubmit"};
                }
                if("er_accountchangebill".equals(dataEntityType.toString())) {
                    showBtns = new String[]{"bar_save", "bar_submit", "bar_del","bar_close","bar_trackup"};
                    unShowBtns = new String[]{"bar_new","bar_viewflow","bar_unsubmit","bar_waste"};
                }
                this.setBtnStatus(true, showBtns, view);
                this.setBtnStatus(false, unShowBtns, view);
                break;
            // Status E branches. For er_accountchangebill the bill view is also switched to AUDIT
            // operation status, which requires the view to be an IBillView.
            case "E":
                if ("er_tripreqbill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"copy","pushdown","print","bar_viewflow","bar_print","bar_cloasebill","bar_close"};
                    unShowBtns = new String[]{"delete","bar_save","bar_submit1","bar_image","bar_unsubmit","bar_waste","pushrepay"};
                }
                if ("er_dailyapplybill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"bar_copy","loan","reimburse","bar_viewflow","bar_print","bar_close_bill","bar_close"};
                    unShowBtns = new String[]{"bar_del","bar_save","bar_unsubmitp","bar_submit","bar_wastep"};
                }
                if ("er_dailyloanbill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"bar_copy","bar_image","bar_viewflow","bar_print","bar_close"};
                    unShowBtns = new String[]{"bar_del","bar_save","bar_submit","bar_unsubmit","bar_waste","bar_reimburse","bar_repayment","bar_closebill"};
                }
                if ("er_dailyreimbursebill".equals(dataEntityType.toString()) || "er_tripreimbursebill".equals(dataEntityType.toString()) || "er_publicreimbursebill".equals(dataEntityType.toString())  ){
                    showBtns = new String[]{"bar_copy","bar_image","bar_viewflow","bar_print","bar_close"};
                    unShowBtns = new String[]{"bar_del","bar_payp","bar_save","bar_submit","bar_submit1","bar_unsubmitp","bar_wastep","bar_unsubmit","bar_waste","bar_closebill"};
                }
                if ("er_repaymentbill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"bar_viewflow","bar_print","bar_close"};
                    unShowBtns = new String[]{"bar_copy","bar_image","delete","bar_save","bar_submit","bar_cancel","bar_ivalid","bar_audit","bar_reimburse","bar_repayment","bar_closebill"};
                }
                if ("er_dailyvehiclebill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"bar_viewflow","bar_close_bill","bar_close"};
                    unShowBtns = new String[]{"bar_del","bar_save","bar_unsubmitp","bar_submit"};
                }
                if("er_checking_exp_list".equals(dataEntityType.toString())) {
                    showBtns = new String[]{"bar_close"};
                    unShowBtns = new String[]{"bar_save", "unsubmit", "bar_submit"};
                }
                // The setBillStatus call in this branch changes the view's operation status, not
                // only button visibility.
                if("er_accountchangebill".equals(dataEntityType.toString())) {
                    showBtns = new String[]{"bar_viewflow","bar_trackup","bar_close"};
                    unShowBtns = new String[]{"bar_save", "bar_submit","bar_new" ,"bar_unsubmit","bar_waste","bar_del"};
                    ((IBillView) view).setBillStatus(BillOperationStatus.AUDIT);
                }
                this.setBtnStatus(true, showBtns, view);
                this.setBtnStatus(false, unShowBtns, view);
                break;
            // Status F has no branch for the daily apply or daily vehicle bill, so those entities
            // keep their current buttons.
            case "F":
                if ("er_tripreqbill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"copy","print","bar_print","bar_viewflow","bar_close"};
                    unShowBtns = new String[]{"delete","bar_save", "bar_submit1","bar_image","bar_unsubmit","bar_waste","pushdown","pushrepay","bar_cloasebill"};
                }
                if ("er_dailyloanbill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"bar_copy","bar_image","bar_viewflow","bar_print","bar_close"};
                    unShowBtns = new String[]{"bar_del","bar_save","bar_submit","bar_unsubmit","bar_waste","bar_reimburse","bar_repayment","bar_closebill"};
                }
                if ("er_dailyreimbursebill".equals(dataEntityType.toString()) || "er_tripreimbursebill".equals(dataEntityType.toString()) || "er_publicreimbursebill".equals(dataEntityType.toString())  ){
                    showBtns = new String[]{"bar_copy","bar_image","bar_viewflow","bar_print","bar_close"};
                    unShowBtns = new String[]{"bar_del","bar_save","bar_submit","bar_unsubmitp","bar_wastep","bar_submit1","bar_unsubmit","bar_waste","bar_payp","bar_closebill"};
                }
                if ("er_repaymentbill".equals(dataEntityType.toString())){
                    // Repayment bills in status F show bar_repayment in every app except "exp".
                    // Example: app "kdem" shows it, while app "exp" hides it.
                    if("exp".equals(appid)) {
                        showBtns = new String[]{"bar_viewflow","bar_print","bar_close"};
                        unShowBtns = new String[]{"bar_copy","bar_image","delete","bar_save","bar_submit","bar_cancel","bar_ivalid","bar_audit","bar_reimburse","bar_repayment","bar_closebill"};
                    }else {
                        showBtns = new String[]{"bar_viewflow","bar_print","bar_close","bar_repayment"};
                        unShowBtns = new String[]{"bar_copy","bar_image","delete","bar_save","bar_submit","bar_cancel","bar_ivalid","bar_audit","bar_reimburse","bar_closebill"};
                    }
                }
                if("er_checking_exp_list".equals(dataEntityType.toString())) {
                    showBtns = new String[]{"bar_close"};
                    unShowBtns = new String[]{"bar_save", "unsubmit", "bar_submit"};
                }
                if("er_accountchangebill".equals(dataEntityType.toString())) {
                    showBtns = new String[]{"bar_save", "bar_submit", "bar_del","bar_close","bar_trackup"};
                    unShowBtns = new String[]{"bar_new","bar_viewflow","bar_unsubmit","bar_waste"};
                }
                this.setBtnStatus(true, showBtns, view);
                this.setBtnStatus(false, unShowBtns, view);
                break;
            // Status G has no branch for the daily apply, daily vehicle or account change bill.
            // The daily loan bill shows bar_reimburse and bar_repayment here.
            case "G":
                if ("er_tripreqbill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"copy","pushdown","bar_viewflow","pushrepay","print","bar_print","bar_close"};
                    unShowBtns = new String[]{"delete","bar_save", "bar_submit1","bar_image","bar_unsubmit","bar_waste","bar_cloasebill"};
                }
                if ("er_dailyloanbill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"bar_copy","bar_reimburse","bar_viewflow","bar_repayment","bar_image","bar_print","bar_close"};
                    unShowBtns = new String[]{"bar_del","bar_save","bar_submit","bar_unsubmit","bar_waste","bar_closebill"};
                }
                if ("er_dailyreimbursebill".equals(dataEntityType.toString()) || "er_tripreimbursebill".equals(dataEntityType.toString()) || "er_publicreimbursebill".equals(dataEntityType.toString())  ){
                    showBtns = new String[]{"bar_copy","bar_image","bar_viewflow","bar_print","bar_close"};
                    unShowBtns = new String[]{"bar_del","bar_save","bar_submit","bar_unsubmitp","bar_wastep","bar_submit1","bar_unsubmit","bar_waste","bar_payp","bar_closebill"};
                }
                if ("er_repaymentbill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"bar_print","bar_viewflow","bar_close"};
                    unShowBtns = new String[]{"delete","bar_save","bar_audit","bar_repayment","bar_submit","bar_cancel","bar_ivalid"};
                }
                if("er_checking_exp_list".equals(dataEntityType.toString())) {
                    showBtns = new String[]{"bar_close"};
                    unShowBtns = new String[]{"bar_save", "unsubmit", "bar_submit"};
                }
                this.setBtnStatus(true, showBtns, view);
                this.setBtnStatus(false, unShowBtns, view);
                break;
            // Status H branches: each recognised entity gets its own show and hide lists.
            case "H":
                if ("er_tripreqbill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"copy","print","bar_print","bar_viewflow","bar_close"};
                    unShowBtns = new String[]{"delete","bar_save", "bar_submit1","bar_image","bar_unsubmit","bar_waste","pushdown","pushrepay","bar_cloasebill"};

                }
                if ("er_dailyapplybill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"bar_copy","bar_print","bar_viewflow","bar_close"};
                    unShowBtns = new String[]{"bar_del","bar_save","bar_submit","bar_unsubmitp","bar_wastep","loan","reimburse","bar_close_bill"};
                }
                if ("er_dailyloanbill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"bar_copy","bar_image","bar_viewflow","bar_print","bar_close"};
                    unShowBtns = new String[]{"bar_del","bar_save","bar_submit","bar_unsubmit","bar_waste","bar_reimburse","bar_repayment","bar_closebill"};
                }
                if ("er_dailyreimbursebill".equals(dataEntityType.toString()) || "er_tripreimbursebill".equals(dataEntityType.toString()) || "er_publicreimbursebill".equals(dataEntityType.toString())  ){
                    showBtns = new String[]{"bar_copy","bar_image","bar_viewflow","bar_print","bar_close"};
                    unShowBtns = new String[]{"bar_del","bar_save","bar_submit","bar_unsubmitp","bar_wastep","bar_submit1","bar_unsubmit","bar_waste","bar_payp","bar_closebill"};
                }
                if ("er_repaymentbill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"bar_viewflow","bar_print","bar_close"};
                    unShowBtns = new String[]{"bar_copy","bar_image","delete","bar_save","bar_submit","bar_cancel","bar_ivalid","bar_audit","bar_reimburse","bar_repayment","bar_closebill"};
                }
                if("er_checking_exp_list".equals(dataEntityType.toString())) {
                    showBtns = new String[]{"bar_close"};
                    unShowBtns = new String[]{"bar_save", "unsubmit", "bar_submit"};
                }
                if("er_accountchangebill".equals(dataEntityType.toString())) {
                    showBtns = new String[]{"bar_viewflow","bar_trackup","bar_close"};
                    unShowBtns = new String[]{"bar_save", "bar_submit", "bar_new" ,"bar_unsubmit","bar_waste","bar_del"};
                }
                this.setBtnStatus(true, showBtns, view);
                this.setBtnStatus(false, unShowBtns, view);
                break;
            case "I":
                if ("er_tripreqbill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"copy","print","bar_print","bar_viewflow","bar_close","bar_close"};
                    unShowBtns = new String[]{"delete","bar_save","bar_submit1","bar_image","bar_waste","pushdown","pushrepay","bar_cloasebill","bar_unsubmit"};
                }
                if ("er_dailyapplybill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"bar_copy","bar_viewflow","bar_print","bar_close"};
                    unShowBtns = new String[]{"bar_del","bar_save","bar_submit","bar_unsubmitp","bar_wastep","loan","reimburse","bar_close_bill"};
                }
                if ("er_dailyloanbill".equals(dataEntityType.toString())){
                    showBtns = new String[]{"bar_copy","bar_image","bar_viewflow","bar_print","bar_close"};
                    unShowBtns = new String[]{"bar_del","bar_save","bar_submit","bar_unsubmit","bar_waste","bar_reimburse","bar_repayment","bar_closebill"};
                }
                if ("er_dailyreimbursebill".equals(dataEntityType.toString()) || "er_tripreimbursebill".equals(dataEntityType.toString()) || "er_publicreimbursebill".equals(dataEntityType.toString())  ){
                    showBtns = new String[]{"bar_copy","bar_image","bar_viewflow","bar_print","bar_close"};
                    unShowBtns = new String[]{"bar_del","bar_save","bar_submit","bar_unsubmitp","bar_wastep","bar_submit1","bar_unsubmit","bar_waste","bar_payp","bar_closebill"};
                }
                if("er_checking_exp_list".equals(dataEntityType.toString())) {
                    showBtns = new String[]{"bar_close"};
                    unShowBtns = new String[]{"bar_save", "unsubmit", "bar_submit"};
                }
                this.setBtnStatus(true, showBtns, view);
                this.setBtnStatus(false, unShowBtns, view);
                break;
            default:
                break;
        }
    }

    /**
     * Sets the same visibility on each key in turn. A null array is ignored, and an empty array
     * makes no calls.
     */
    private void setBtnStatus(Boolean isShow, String[] btns, IFormView view){
        if(null != btns){
            int len = btns.length;
            for(int i = 0;i<len;i++){
                view.setVisible(isShow, btns[i]);
            }
        }
    }

    /**
     * Fills and shows the applier's outstanding loan balance labels, or hides them. It returns
     * early when the form has no flex_norepay control. The panel is hidden when the applier, app
     * id, entity id, status or currency is missing, when a trip requisition is not a loan, or when
     * the balance is zero.
     */
    private void initaccbalamount(){

        if(this.getControl("flex_norepay")==null){
            return;
        }

        DynamicObject user = (DynamicObject)getModel().getValue("applier");
        String appid = this.getView().getFormShowParameter().getAppId();
        String entityId = this.getView().getEntityId();
        // The billstatus value must be non-null, since toString is called before the null checks
        // below.
        String billStatus = getModel().getValue("billstatus").toString();
        DynamicObject currency = (DynamicObject)getModel().getValue("currency");

        if(user == null || appid == null || entityId == null || billStatus == null || currency == null){
            hideNoRepayPanel();
            return ;
        }

        // For trip requisitions only, the balance is shown only when isloan is true. The isloan
        // value is unboxed, so it must be non-null.
        if(ErEntityTypeUtils.isTripReqBill(entityId)){
            boolean isloan = (boolean)this.getModel().getValue("isloan");
            if(!isloan){
                hideNoRepayPanel();
                return ;
            }
        }

        Label labUser = this.getControl("lab_user");
        // The applier's name gets a trailing separator. Example: the name "ABC" becomes "ABC  | ".
        labUser.setText(user.getString("name") + "  | ");

        Label labCurrencySign = this.getControl("lab_moneytype");
        // The currency sign label is cleared. The sign and number formatting of the amount are
        // left to AmountFormatsUtil.setAmountLabel.
        labCurrencySign.setText("");
        Label labAmount = this.getControl("lab_totalencashamount");

        // The balance is looked up by the applier's id and the bill currency's id.
        BigDecimal amount =LoanBalanceServiceHelper.getPersonalLoanBalance(user.getLong("id"), currency.getLong("id"));

        AmountFormatsUtil.setAmountLabel(labAmount, currency, amount);

        // doubleValue compares the number itself rather than its scale. Example: a balance of 0.00
        // gives 0.0 and hides the panel, while BigDecimal.equals(ZERO) would be false for it. Any
        // non-zero amount, including a negative one, shows the panel.
        if(amount.doubleValue() == 0){
            hideNoRepayPanel();
        }else{
            getView().setVisible(true, "lab_user", "lab_norepay", "lab_moneytype", "lab_totalencashamount", "labelap2");
        }
    }

    /**
     * Hides the five balance labels. The flex_norepay container itself keeps its visibility.
     */
    private void hideNoRepayPanel(){
        getView().setVisible(false, "lab_user", "lab_norepay", "lab_moneytype", "lab_totalencashamount", "labelap2");
    }

    /**
     * Applies to public reimbursement bills only. It finds the billing pool configs for the cost
     * company's primary key and lets the first one decide whether import and manual add are
     * allowed. It then sets the visibility of the two invoice buttons, the automapinvoice field
     * and the canmanualadd field.
     */
    private void setBillingPoolBtn(){
        IDataModel model = getModel();
        IFormView view = getView();

        if(!ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())){
            return;
        }
        Object company = model.getValue("costcompany");
        // Both flags start false, so with no cost company or no config both invoice buttons are
        // hidden.
        Boolean canImport = false;
        Boolean canManualAdd = false;
        if(null!=company){
            BillingPoolConfigModel config = null;
            List<BillingPoolConfigModel> poolConfigs = BillingPoolConfigUtils.queryPoolConfigs(ErCommonUtils.getPk(company));
            if (!poolConfigs.isEmpty()) {
                // Only the first config in the list counts; any others are ignored.
                config = poolConfigs.get(0);
            }
            if(null != config){
                canImport = config.canImport();
                canManualAdd = config.canManualAdd();
            }
        }


        // When both import and manual add are allowed and the field exists, automapinvoice is set
        // to false and its control is hidden. It is never shown again here.
        if(model.getProperty("automapinvoice")!=null  && canImport && canManualAdd){
            model.setValue("automapinvoice",Boolean.FALSE);
            view.setVisible(false,"automapinvoice");
        }
        view.setVisible(canImport,IMPORT_BTN);
        view.setVisible(canManualAdd,ADD_INVOICE);
        // The invoice container is expanded when either feature is allowed. This method never
        // collapses it.
        if(canImport || canManualAdd){
            // This assumes the form contains the invoice container control.
            AdvContainer invoiceAdvContainer = this.getControl(INVOICE_FLEX);
            invoiceAdvContainer.setCollapse(false);
        }

        // Copies the manual-add permission into the canmanualadd field, when the entity has one,
        // so other logic can read it from the model.
        String proName = "canmanualadd";
        boolean hasProperty = model.getProperty(proName) != null;
        if(hasProperty){
            model.setValue(proName,canManualAdd);
        }

    }
}
