/*
 * Drives the mobile form for several expense bill types: it reacts to form events to fill
 * defaults, show or hide controls, and keep related fields in step. New and loaded bills get their
 * paying company, currency and outstanding loan balance set up, and controls are hidden by bill
 * status or when withholding rows exist. Field edits go through propertyChanged, which dispatches
 * on the field key to cascade updates such as currency, repayment date, supplier and
 * expense-bearing department. Picking a new applier comes back through closedCallBack, which
 * extension plugins can veto. That callback rewrites applier, department and company, then prunes
 * linked apply rows and refreshes the account currency and received amount. The page cache key
 * "consignorId" holds the chosen applier id.
 */
package kd.fi.er.formplugin.daily.mobile.common;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.bean.CostDeptF7ChangePram;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.servicehelper.LoanBalanceServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCenterF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.util.CommonModelControlUtil;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.util.DataCopyUtils;
import kd.fi.er.formplugin.util.FormOperateUtil;
import kd.fi.er.formplugin.web.ErTripReimAutoWriteDescription;
import kd.sdk.fi.er.extpoint.dailyreimbursebill.ISuperClosedCallBack;

import org.apache.commons.lang3.StringUtils;

public class ExpenseBaseMobPlugin extends AbstractMobBillPlugIn implements ClickListener, RowClickEventListener {
    /**
     * Key of the change-applier label; afterLoadData hides it for bills not in status A or D, and
     * a successful unsubmit shows it again.
     */
    private static final String LB_CHANGE = "lb_change";

    private static final Log logger = LogFactory.getLog(ExpenseBaseMobPlugin.class);

    /**
     * closedCallBack only acts when the closed child form's action id equals this value (compared
     * ignoring case).
     */
    private static final String ER_DAILY_APPLIER_MOB = "er_daily_applier_mb";

    @Override
    public void registerListener(EventObject eventObject) {
        // Both labels are wired to click here, and the cost center F7 listener must be attached
        // before the user can open either F7.
        super.registerListener(eventObject);
        this.addClickListeners(new String[] {LB_CHANGE, "labelap_addpayer"});
        costCenterF7Filter();
    }

    /**
     * One listener instance serves both the head and the entry cost center F7; each field is
     * checked for null because a given bill form may lack either control.
     */
    private void costCenterF7Filter(){
        BasedataEdit costCenterF7=(BasedataEdit)this.getControl("std_costcenter");
        BasedataEdit entryCostCenterF7=(BasedataEdit)this.getControl("std_entrycostcenter");
        BeforeCostCenterF7SelectListener beforeCostCenterF7SelectListener=new BeforeCostCenterF7SelectListener(this.getView());
        if (costCenterF7!=null) {
            costCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }
        if (entryCostCenterF7!=null) {
            entryCostCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        String entityName = this.getModel().getDataEntity().getDataEntityType().getName();
        // Both labels start the same applier change; the entity type name goes along with this
        // plugin and view.
        if (StringUtils.equals(key, LB_CHANGE) ||StringUtils.equals(key, "labelap_addpayer")) {
            CommonViewControlUtil.changeApplier(entityName, this, this.getView());
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // setFundingOrg runs last so it reads the cost company as left by initPage.
        super.afterCreateNewData(e);
        CommonModelControlUtil.initPage(this.getModel(), this.getView());
        // When the cost org check fails, both toolbars are hidden so the new bill cannot be
        // operated from them.
        if (!ErCostCenterUtil.checkCostOrg(this, "6")) {
            getView().setVisible(false, new String[]{"tbmain","mtoolbarap"});
        }
        setFundingOrg();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // On "ok" the model is first marked unchanged, so closing the view is not treated as
        // leaving unsaved edits; list views skip that step.
        if ("ok".equalsIgnoreCase(messageBoxClosedEvent.getCallBackId())) {
            if (!(this.getView() instanceof ListView)) {
                this.getModel().setDataChanged(false);
            }
            getView().close();
        }
    }

    /**
     * Applies only to the bill types of isNeedToSetPayCompany and only when a cost company is set;
     * the paying company is derived from the cost company and overwrites any value already there.
     */
    private void setFundingOrg() {
        IDataModel model = this.getModel();
        Object costCompany = model.getValue("costcompany");
        if (isNeedToSetPayCompany() && costCompany != null) {
            logger.info("开始设置支付公司");
            DynamicObject fundingCompany = CoreBaseBillServiceHelper.getFundingOrg((DynamicObject) costCompany);
            model.setValue("paycompany", fundingCompany);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel model = this.getModel();
        String billStatus = (String) model.getValue("billstatus");
        // Anything other than status A or D, including a null status, hides delete, change-applier
        // and add-expense, so saved or submitted bills cannot be edited here.
        if (!StringUtils.equalsAnyIgnoreCase(billStatus, new CharSequence[] {"A", "D"})) {
            this.getView().setVisible(false, new String[] {"label_expense_delete"});
            this.getView().setVisible(false, new String[] {"lb_change"});
            this.getView().setVisible(false, new String[] {"btn_expense_add"});
        }
        // Visibility of the unsubmit bar is delegated to the shared helper on every load.
        CommonServiceHelper.setUnsubmitToVisible(getModel(), getView(), "bar_unsubmit");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The applier header is hidden on this view both for its own scene and for the scene of
        // the parent page (detail or list) that opened it.
        this.hideBillHead(this.getView());

        //父亲页面：明细/列表
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentView != null) {
            logger.info("父亲页面是:" + parentView.getEntityId());
            this.hideBillHead(parentView);
        }
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String entityId = this.getView().getEntityId();
        if (ErEntityTypeUtils.isDailyLoanBill(entityId) || ErEntityTypeUtils.isDailyReimburseBill(entityId)
                || ErEntityTypeUtils.isDailyApplyBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)
                || ErEntityTypeUtils.isReimCtlApplyBill(entityId)) {
            // Copy handling runs only for loan, daily reimburse, daily apply, public reimburse and
            // control-apply bills, and only when the bind comes from a copy.
            if (FormOperateUtil.isCopyOperate(e)) {
                DataCopyUtils.handleData(model, view);
            }
        }
        // The loan balance panel is refreshed before the currency fallback below, so with no
        // currency yet it stays hidden until applier or currency change again.
        this.initaccbalamount();
        Object currencyDO = model.getValue("currency");
        // With no currency on the bill, the base currency is looked up from company and cost
        // company; setting it fires propertyChanged, which again refreshes the balance panel.
        if (currencyDO == null) {
            Long companyId = ErCommonUtils.getPk(model.getValue("company"));
            Long costCompanyId = ErCommonUtils.getPk(model.getValue("costcompany"));
            Long currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(companyId, costCompanyId);
            logger.info("再次获取本位币，companyId={}, costCompanyId={}, currencyId={}", companyId, costCompanyId, currencyId);
            model.setValue("currency", currencyId);
        }
        // 下推单据，根据支付公司显示参数设置数据
        if (model.getDataEntity().getDataEntityState().isPushChanged() && this.isNeedToSetPayCompany()) {
            Object payCompany = model.getValue("paycompany");
            // On pushed bills an existing paying company is kept; only an empty one is filled from
            // the cost company.
            if (payCompany == null) {
                this.setFundingOrg();
            }
        }

        String formId = this.getView().getEntityId();
        // This if has no braces and governs only the inner if, so setBillCostOrgUseMode below runs
        // for every bill type.
        if (ErEntityTypeUtils.isPublicReimburseBill(formId) || ErEntityTypeUtils.isDailyReimburseBill(formId))
            if(model.getEntryRowCount("withholdingentry")>0){//冲预提的报销单
                this.getView().showTipNotification(ResManager.loadKDString("暂不支持在移动端修改冲预提的报销单。", "ExpenseBaseMobPlugin_3", "fi-er-formplugin", new Object[0]));
                ((IBillView)this.getView()).setBillStatus(BillOperationStatus.AUDIT);
                this.getView().setVisible(Boolean.FALSE, new String[] {"lb_change", "btn_expense_add", "btn_add_invoice", "btn_next_add_expense", "label_expense_delete", "flex_add_apply","lab_delete_offapply"});
                this.getView().setVisible(Boolean.FALSE, new String[] {"btn_add_invoice", "btn_next_add_expense", "importinvoiceonebyone", "recordpooldraw","flex_add_apply"});
            }
        CoreBaseBillServiceHelper.setBillCostOrgUseMode(model);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // Records in the page cache that this page holds copied data, for any code that reads the
        // "pageCopyData" key.
        this.getPageCache().put("pageCopyData", "true");
        DataCopyUtils.afterCopyBill(this.getModel(), this.getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set supplies the new value; for a head field this is
        // the single change.
        Object propValue = valueSet[0].getNewValue();
        Long companyId;
        switch (propName) {
            case "costdept":
                this.costDeptChange((DynamicObject) propValue);
                break;
            case "bizdate":
                refreshRepaymentDate();
                break;
            // Both company fields refresh currency, repayment date, paying company, auto-invoice
            // setting and cost org use mode before the supplier refresh.
            case "company":
            case "costcompany":
                // 都用来刷币别
                DailyBillServiceHelper.refreshCurrency(getView(), valueSet);
                refreshRepaymentDate();
                this.setFundingOrg();
                // The auto-invoice setting uses the id of the changed company, so it is skipped
                // when the field was cleared.
                if (propValue != null) {
                    InvoiceUtils.changeAutoInvoice(getModel(), getView(), (Long) ((DynamicObject) propValue).getPkValue());
                }
                CoreBaseBillServiceHelper.setBillCostOrgUseMode(this.getModel());
                DynamicObject company = null;
                // The supplier refresh always takes the head company: for a costcompany change it
                // is read from the model, for a company change it is the new value; with none, the
                // id is 0.
                if ("costcompany".equals(propName)){
                     company = (DynamicObject)this.getModel().getValue("company");
                }else {
                    company =(DynamicObject) valueSet[0].getNewValue();
                }
                companyId=0L;
                if (company != null){
                    companyId = (Long) company.getPkValue();
                }
                PublicBillUtil.refreshSuplier(this.getModel(), propName, companyId);
                break;
            case "org":
                // There is no break here, so an org change also runs the description fill of the
                // expenseitem case.
                deptChange((DynamicObject)propValue);
            case "expenseitem":
                Object description = this.getModel().getValue("description");
                // The description is generated only while it is null or empty, so a typed
                // description is never overwritten.
                if (description == null || ((String) description).isEmpty()) {
                    logger.info("come in there one , description : " + description);
                    ErTripReimAutoWriteDescription.setDiscription(this.getView());
                }
                break;
            case "applier":
            case "currency":
                // A new applier or currency changes whose loan balance is shown, so the panel is
                // rebuilt.
                this.initaccbalamount();
                break;
            case "std_costcenter": // 费用承担部门+费用承担成本中心 修改成本中心成员
                // Selecting a non-leaf cost center leaves the cost center members unchanged.
                if(!ErCostCenterUtil.isLeafCostCenter(propValue)){
                    break;
                }
                ErCostCenterUtil.headCostCenterChange(getView(), propValue, true);
                break;
        }


    }

    private void refreshRepaymentDate() {
        // 单据有还款日期字段时才重新计算
        if (getModel().getProperty("repaymentdate") != null) {
            getModel().setValue("repaymentdate", CoreBaseBillServiceHelper.computeRepaymentDate(getModel()));
        }
    }

    /**
     * The currency is captured before the applier change so a change of base currency can be
     * detected afterwards.
     */
    public void closedCallBack(ClosedCallBackEvent event) {
        IDataModel model = this.getModel();
        Long oldCurrencyId = ErCommonUtils.getPk(model.getValue("currency"));
        if (ER_DAILY_APPLIER_MOB.equalsIgnoreCase(event.getActionId())) {
            PluginProxy<ISuperClosedCallBack> pluginProxy =
                    PluginProxy.create(null, ISuperClosedCallBack.class, "FI_ER_SUPERCLOSEDCALLBACK", null);
            // The flag starts true, so with no extension registered the change goes ahead; any
            // extension returning false from beforeClosedCallBack stops the updates below.
            AtomicBoolean b = new AtomicBoolean(true);
            pluginProxy.callReplace(superCallBack -> {
                b.set(superCallBack.beforeClosedCallBack(ExpenseBaseMobPlugin.class, "er_changeapplier", Boolean.TRUE,
                        new Object[] {this.getView(), event.getReturnData()}));
                return null;
            });
            if (b.get() && event.getReturnData() != null) {
                Map<String, Object> map = (Map)event.getReturnData();
                DynamicObject applier = (DynamicObject) map.get("applier");
                String userId = applier.getString("id");
                IPageCache pageCache = this.getView().getService(IPageCache.class);
                // setApplierInfo and setDeptInfo run first because the write-off check below reads
                // the company and cost company they set.
                setApplierInfo(model, map);
                setDeptInfo(model, map);
                pageCache.put("consignorId", userId);
                // Only bills whose entity has a writeoffapply entry check their linked apply
                // bills.
                if (model.getDataEntity().getDataEntityType().getProperties().containsKey("writeoffapply")) {
                    Long newCompanyID = (Long) ((DynamicObject) model.getValue("company")).getPkValue();
                    Long newCostCompanyID = (Long) ((DynamicObject) model.getValue("costcompany")).getPkValue();
                    String filterType = ErCommonUtils.getEMParameter(newCompanyID, "relatapplybillfilterrange").toString();
                    Long newCurrencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(newCompanyID, newCostCompanyID);
                    // Example: if the old base currency id is 1 and the new company pair yields 2,
                    // every writeoffapply row is deleted and the check below finds none.
                    if (!newCurrencyId.equals(oldCurrencyId)) {
                        // 修改申请人致使本位币发生变化，清除所有关联申请单
                        model.deleteEntryData("writeoffapply");
                    }
                    // 刷新关联申请单信息
                    DynamicObjectCollection writeOffApplyEntry = model.getDataEntity(true).getDynamicObjectCollection("writeoffapply");
                    if (writeOffApplyEntry.size() > 0) {
                        // 获取公司参数指定的所有申请单，如果没有则将申请单行清除
                        List<Integer> noExistRow = new LinkedList<>();
                        Set<String> allBiiIdSet = this.getAllBillIdSet(filterType);
                        // Rows are matched by applybillno against bill numbers allowed under the
                        // company parameter; with rows 0, 1 and 2 and only row 1 missing, index 1
                        // alone is deleted.
                        for (int i = 0; i < writeOffApplyEntry.size(); i++) {
                            if (!allBiiIdSet.contains(writeOffApplyEntry.get(i).getString("applybillno"))) {
                                noExistRow.add(i);
                            }
                        }
                        int[] noExistIndexs = noExistRow.stream().mapToInt(Integer::intValue).toArray();
                        if (noExistIndexs.length > 0) {
                            model.deleteEntryRows("writeoffapply", noExistIndexs);
                            // The tip tells the user that linked apply bills were removed because
                            // of the filter-range parameter.
                            getView().showTipNotification(ResManager.loadKDString("因“关联申请单过滤范围”公司参数设置，申请人等信息变更导致上游费用申请单关联清除，金额不能正常反写。请联系管理员调整参数设置。", "ExpenseBaseMobPlugin_2", "fi-er-formplugin", new Object[0]), 80000);
                        }
                    }
                }
                //切换申请人后更新录单人信息和银行账户信息
                if(!ErEntityTypeUtils.isContractBill(this.getView().getEntityId())){
                    changeAppilerinfoAndAccInfo(model, this.getView());
                }
                //修改关联对公合同的申请人
                if(ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId()) || ErEntityTypeUtils.isPrePayBill(this.getView().getEntityId())) {
                    // Public reimburse and prepay bills reload the relation-contract setting from
                    // the new company, falling back to "0" with no company.
                    String relationcontract = "0";
                    if (model.getValue("company") != null){
                        relationcontract = SystemParamterUtil.getRelationContract((Long) ((DynamicObject) this.getModel().getValue("company")).getPkValue());
                    }
                    model.setValue("relationcontract",relationcontract);
                }
            }
            // The after hook runs for every matching action id, even when the change was vetoed or
            // nothing was returned.
            pluginProxy.callReplace(superCallBack -> {
                superCallBack.afterClosedCallBack(ExpenseBaseMobPlugin.class, "er_changeapplier", Boolean.TRUE,
                        new Object[] {this.getView(), event.getReturnData()});
                return null;
            });
        }
    }

    /**
     * Static so other plugins can reuse it. It refreshes the account entry after an applier
     * change; its behavior depends on the company's "get account currency" setting, which is "0"
     * with no company.
     */
    public static void changeAppilerinfoAndAccInfo(IDataModel model,IFormView view){
        String entityid = view.getEntityId();
        //日常申请单暂不处理币别和收款金额；
        if(ErEntityTypeUtils.isDailyApplyBill(entityid)||ErEntityTypeUtils.isReimCtlApplyBill(entityid)|| ErEntityTypeUtils.isApplyProjectBill(entityid)){
            return;
        }
        String isgetaccountcurrency = "0";
        if (model.getValue("company") != null){
            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company")).getPkValue());
        }
        // With setting "1" the currency becomes editable; a bill with no account rows stops here.
        if ("1".equals(isgetaccountcurrency)) {
            //币别设置成可编辑
            model.setValue("iscurrency", Boolean.TRUE);
            if (model.getEntryRowCount("accountentry") == 0) {
                return;
            }
            // Only account row 0 is looked at; its payer is reset to the applier's default account
            // when the payer type is er_payeer.
            String payertype = (String) model.getValue("payertype", 0);
            if ("er_payeer".equals(payertype)) {
                Object currentUser = model.getValue("applier");
                DynamicObject payer = PayeeServiceHelper.getDefaultAccount(Long.valueOf(((DynamicObject)currentUser).getPkValue().toString()));
                model.setValue("payer", payer == null ? null : payer.getPkValue(), 0);
                // 需要根据默认收款人来获取币别和汇率，因为如果收款人没有发生改变，那么不会走币别和汇率的修改事件；
                Map<String, Object> exchangeMap = AmountChangeUtil.getCurrencyByParamentForInit(view, model, isgetaccountcurrency);
                // Values set between beginInit and endInit raise no change events, so the view is
                // refreshed explicitly and the rate change is applied by the two calls after.
                model.beginInit();
                model.setValue("accountcurrency", exchangeMap.get("currencyId"), 0);
                model.setValue("accexchangerate", exchangeMap.get("exchangeRate"), 0);
                model.setValue("accquotetype", (String)exchangeMap.get("quoteType"), 0);
                model.endInit();
                ErCommonUtils.updateView(view, 0, new String[]{"accexchangerate", "accountcurrency", "accquotetype"});
                AmountChangeUtil.accExchangeRateChange((BigDecimal)exchangeMap.get("exchangeRate"), 0, model, view);
            }
            //反写金额校验;
            String billType = model.getDataEntity().getDynamicObjectType().getName();
            // The amount and loan-check type come from different fields per bill type; other bill
            // types keep 0 and "1", so no received amount is computed for them.
            BigDecimal payAmount = BigDecimal.ZERO;
            String loanType = "1";
            if (ErEntityTypeUtils.isDailyReimburseBill(billType) || ErEntityTypeUtils.isPublicReimburseBill(billType)) {
                payAmount = (BigDecimal)model.getValue("payamount");
                loanType = (String)model.getValue("writeofftype");
            } else if (ErEntityTypeUtils.isDailyLoanBill(billType)) {
                payAmount = (BigDecimal)model.getValue("approveamount");
            } else if (ErEntityTypeUtils.isTripReimburseBill(billType)) {
                payAmount = (BigDecimal)model.getValue("encashamount");
                loanType = (String)model.getValue("loanchecktype");
            } else if (ErEntityTypeUtils.isTripReqBill(billType)) {
                payAmount = (BigDecimal)model.getValue("encashamount");
            }
            // The received amount is recomputed only for a positive amount with a currency on
            // account row 0; a null or zero amount leaves it untouched.
            if (payAmount != null && payAmount.compareTo(BigDecimal.ZERO) > 0 && model.getValue("accountcurrency", 0) != null) {
                AmountChangeUtil.setReciveAmount(view, model, payAmount, loanType);
            }
        } else if ("0".equals(isgetaccountcurrency)&&model.getEntryRowCount("accountentry")==1) {
            model.setValue("accexchangerate", BigDecimal.ONE, 0);
            model.setValue("accquotetype", "0", 0);
            model.setValue("accountcurrency", model.getValue("currency"), 0);
            AmountChangeUtil.accExchangeRateChange(BigDecimal.ONE, 0, model, view);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        // Only a parent whose entity id contains "moblist" is refreshed, and the action is sent so
        // the list shows the bill's changes when this page closes.
        if (parentView != null && parentView.getEntityId().contains("moblist")) {
            parentView.updateView();
            this.getView().sendFormAction(parentView);
        }
    }

    // 下推单据，需要设置支付公司默认值，根据单据的费用实体
    private boolean isNeedToSetPayCompany() {
        // True for prepay, loan, apply-pay, daily reimburse and public reimburse bills.
        String formId = this.getView().getEntityId();
        return ErEntityTypeUtils.isPrePayBill(formId) || ErEntityTypeUtils.isDailyLoanBill(formId)
                || ErEntityTypeUtils.isApplyPayBill(formId) || ErEntityTypeUtils.isDailyReimburseBill(formId)
                || ErEntityTypeUtils.isPublicReimburseBill(formId);
    }

    private void setApplierInfo(IDataModel model, Map paraMap) {
        DynamicObject applier = (DynamicObject) paraMap.get("applier");
        // The applier is set by primary key and read back from the model, so the label and photo
        // use the loaded user record.
        model.setValue("applier", applier == null ? null : applier.getPkValue());
        DynamicObject applierobj = (DynamicObject) model.getValue("applier");
        // 申请人姓名
        String applierStr = applierobj.getLocaleString("name").getLocaleValue();
        Label applierName = (Label) this.getControl("lb_name");
        applierName.setText(applierStr);
        // 申请人照片
        String applierPicUrl = ErCommonUtils.getUserImageFullPath((Long) applierobj.getPkValue());
        Image imageap_photo = (Image) this.getControl("imageap_photo");
        imageap_photo.setUrl(applierPicUrl);
        // Position and phone are copied as returned by the applier dialog, including null.
        model.setValue("applierpositionstr", paraMap.get("applierpositionstr"));
        // 手机
        model.setValue("tel", paraMap.get("tel"));
        if (applier != null) {
            IPageCache pageCache = this.getView().getService(IPageCache.class);
            pageCache.put("consignorId", applier.getString("id"));
        }
    }

    /**
     * A missing org or company becomes id 0. Each setValue fires propertyChanged. The org change
     * runs deptChange, whose derived company is then replaced by the one from the map, and setting
     * costdept last lets costDeptChange read that company.
     */
    protected void setDeptInfo(IDataModel model, Map<String, Object> map) {
        DynamicObject org = (DynamicObject) map.get("org");
        DynamicObject company = (DynamicObject) map.get("company");
        Long orgId;
        Long companyId;
        orgId = 0L;
        if (org != null) {
            orgId = (Long) org.getPkValue();
        }
        companyId = 0L;
        if (company != null) {
            companyId = (Long) company.getPkValue();
        }
        model.setValue("org", orgId);
        model.setValue("costcompany", CoreBaseBillServiceHelper.getAccountOrgId(orgId));
        model.setValue("company", companyId);
        // 报销人-费用承担部门
        model.setValue("costdept", orgId);
    }

    protected void hideBillHead(IFormView view) {
        // The scene is tested on the given view, but the applier section hidden is always the one
        // on this plugin's own view.
        if (CommonServiceHelper.isSCENE(view)) {
            this.getView().setVisible(false, new String[] {"flex_applierinfo"});
        }
    }

    /**
     * The panel is hidden when applier or currency is missing, the balance is zero, or any
     * exception is raised; otherwise it shows the formatted balance.
     */
    private void initaccbalamount() {
        try {
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            DynamicObject applier = (DynamicObject) this.getModel().getValue("applier");
            if (applier == null || currency == null) {
                this.getView().setVisible(false, new String[] {"flex_norepay"});
                return;
            }
            this.getView().setVisible(true, new String[] {"flex_norepay"});
            // 根据本位币获取符号
            String sign = currency.getString("sign");
            // A null currency sign falls back to "¥", and a precision of 0 is treated as 2.
            sign = sign == null ? "¥" : sign;
            // 精度：未配置时默认2位
            int amtprecision = currency.getInt("amtprecision");
            amtprecision = amtprecision == 0 ? 2 : amtprecision;
            // 金额
            BigDecimal loanBalance = LoanBalanceServiceHelper.getPersonalLoanBalance((Long) applier.getPkValue(), currency.getLong("id"));
            if (loanBalance.compareTo(BigDecimal.ZERO) == 0) {
                this.getView().setVisible(false, new String[] {"flex_norepay"});
                return;
            }
            // 保留配置精度
            loanBalance = loanBalance.setScale(amtprecision, 4);
            Label loanBalanceLabel = (Label) this.getControl("lab_norepayamount");
            loanBalanceLabel.setText(sign + AmountUtils.getThousandthFormat(ErCommonUtils.getPk(applier), amtprecision, loanBalance));
        } catch (Exception e) {
            logger.info(e.getMessage());
            this.getView().setVisible(false, new String[] {"flex_norepay"});
        }
    }

    /**
     * Needs both a department and a company. isNotRelated holds when the "Costcompany Unbinding"
     * config is "2" and the show type is 1. isModeOne holds when the company's cost org use mode
     * is "0".
     */
    private void costDeptChange(DynamicObject costDept) {
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        if (costDept != null && company != null) {
            int showType = ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(company));
            boolean isNotRelated = "2".equals(ErStdConfig.get("Costcompany Unbinding")) && showType == 1;
            boolean isModeOne = "0".equals(ErCommonUtils.getCostOrgUseMode((Long) company.getPkValue()));
            IDataModel dataModel = this.getModel();
            if (!isNotRelated && isModeOne) {
                // Show type 3 copies the department to expense row 0 only and returns without
                // touching the cost company.
                if (showType == 3) {
                    if (this.getModel().getEntryRowCount("expenseentryentity") > 0) {
                        dataModel.setValue("entrycostdept", costDept, 0);
                    }
                    return;
                }
                DynamicObject costCompany = (DynamicObject) dataModel.getValue("costcompany");
                CostDeptF7ChangePram costDeptF7ChangePram = new CostDeptF7ChangePram(Boolean.TRUE, costDept, costCompany, company);
                // The cost company is recomputed from the new department together with the current
                // cost company and company.
                Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(costDeptF7ChangePram);
                dataModel.setValue("costcompany", costCompanyId);
            } else {
                // Example: with unbinding "2", show type 1 and mode "0", this branch runs and
                // every expense row gets the department and the head cost company.
                DynamicObject costCompany = (DynamicObject) dataModel.getValue("costcompany");
                int entryRowCount = dataModel.getEntryRowCount("expenseentryentity");
                for (int i = 0; i < entryRowCount; ++i) {
                    dataModel.setValue("entrycostdept", costDept, i);
                    if (isModeOne) {
                        dataModel.setValue("entrycostcompany", costCompany, i);
                    }
                }
            }
            // Outside mode "0" the head cost center is rebuilt after the department changes.
            if (!isModeOne) {
                ErCostCenterUtil.initHeadCostCenter(getView(), true);
            }
        }

    }

    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        IOperationResult result = afterDoOperationEventArgs.getOperationResult();
        // Only a successful unsubmit shows the change-applier label again, undoing the hiding done
        // by afterLoadData.
        if (result != null && result.isSuccess()) {
            String key = afterDoOperationEventArgs.getOperateKey();
            switch (key) {
                case "unsubmit":
                    this.getView().setVisible(true, new String[] { "lb_change" });
                    break;
                default:
                    break;
            }
        }
    }

    private Set<String> getAllBillIdSet(String filterType) {
        // 获取可选返回的申请单
        String selectFieds = "id as billid,billno,applier,org,company";
        // Candidates are daily apply bills in status E with a positive balance on at least one
        // expense row.
        QFilter qFilter = new QFilter("billstatus", "=", "E");
        qFilter.and(new QFilter("expenseentryentity.orgiexpebalanceamount", ">", BigDecimal.ZERO));
        // 按照申请单存在时的条件添加数据
        switch(filterType) {
            case "0":
                qFilter.and(new QFilter("applier", "=", this.getFilterTypeId("applier")));
            case "1":
                if ("0".equals(filterType)) {
                    qFilter.and(new QFilter("company", "=", this.getFilterTypeId("company")));
                } else {
                    qFilter.and(new QFilter("org", "=", this.getFilterTypeId("org")));
                }
                break;
            case "2":
                qFilter.and(new QFilter("company", "=", this.getFilterTypeId("company")));
        }

        Map<Object, DynamicObject> allBillMap = BusinessDataServiceHelper.loadFromCache("er_dailyapplybill", selectFieds, new QFilter[]{qFilter});
        // Only bill numbers are returned, since the write-off rows are matched by applybillno.
        return allBillMap.entrySet().stream()
                .map((v) -> v.getValue())
                .collect(Collectors.toSet())
                .stream().map(v -> v.getString("billno"))
                .collect(Collectors.toSet());
    }

    //部门F7选择事件更新
    protected void deptChange(DynamicObject dept) {
        if (dept != null) {
            //选中申请人、部门获取对应的公司
            IDataModel model = this.getModel();
            // The company comes from the department, and setting it fires the company branch of
            // propertyChanged.
            Long deptId = (Long) dept.getPkValue();
            Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(deptId);
            model.setValue("company", companyId);
            // Show type stays 1 for vehicle bills, identified by the model's formid value, so they
            // never sync the row department.
            int showType = 1;
            String billtype = (String)this.getModel().getValue("formid");
            if (!ErEntityTypeUtils.isDailyVehicleBill(billtype)) {
                showType = ErCommonUtils.getExpenseAssumeShowTypes(companyId);
            }
            if (showType == 2) {//单据级
                DynamicObjectCollection expItems = this.getModel().getEntryEntity("expenseentryentity");
                // Only expense row 0 receives the department.
                if (expItems.size() > 0) {//明细级和单据级更换申请人或部门需要同步明细的费用承担部门
                    this.getModel().setValue("entrycostdept", dept, 0);
                }
            }
        }
    }

    /**
     * For company and org the id is read with getLong("id"), for applier from the primary key; an
     * unset field or any other type gives 0, so the filter then matches id 0.
     */
    private Long getFilterTypeId(String type) {
        if (!org.apache.commons.lang.StringUtils.equals("company", type) && !org.apache.commons.lang.StringUtils.equals("org", type)) {
            if (org.apache.commons.lang.StringUtils.equals("applier", type)) {
                DynamicObject typeObject = (DynamicObject)this.getModel().getValue(type);
                return typeObject == null ? 0L : (Long)typeObject.getPkValue();
            } else {
                return 0L;
            }
        } else {
            DynamicObject typeObject = (DynamicObject)this.getModel().getValue(type);
            return typeObject == null ? 0L : typeObject.getLong("id");
        }
    }

}
