/*
 * Runs the mobile edit form of a trip request bill. It opens a section sub-form to add or edit
 * trip rows, applies what that sub-form returns when it closes, and keeps the loan amount and
 * receipt-currency figures in line with the trip rows. When the bill is a loan (isloan), the
 * header fields raccountcurrency, raccexchangerate and rorireceiveamount mirror row 0 of the
 * account entry, and propertyChanged recalculates them against loanamount; the flag field silences
 * one branch while another branch writes. On a new bill, save and submit stay hidden until the
 * first section returns. A page-cache marker set in beforeClick is read and cleared in
 * beforeDeleteRow, so the travel-order check runs only for deletions started from the delete
 * image.
 */
package kd.fi.er.formplugin.mobile;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.ext.helper.ErExtHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.BillRelateUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripBillTravelerUtils;
import kd.fi.er.business.utils.TripReimburseTypeControlUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.mobile.common.ExpenseBaseMobPlugin;
import kd.fi.er.formplugin.daily.web.util.TempEncashAmountUtils;
import kd.sdk.fi.er.extpoint.dailyreimbursebill.ISuperClosedCallBack;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 商务申请单编辑插件
 *
 */
public class TripReqBillEdit extends CoreBaseBillEdit implements ClickListener, RowClickEventListener {

    /**
     * Used only to log the funding-org decision and the date lists in refreshPlanDays.
     */
    private static Log logger = LogFactory.getLog(TripReqBillEdit.class);
    /**
     * Header-level receipt currency. afterLoadData and the unsubmit handler fill it from row 0 of
     * accountentry, and changing it recomputes the rate and loanamount.
     */
    private static final String R_ACCCURRENCY = "raccountcurrency";
    /**
     * Header-level receipt exchange rate, filled from row 0 of accountentry. A change triggers the
     * rorireceiveamount recalculation in propertyChanged.
     */
    private static final String R_ACCEXCHANGERATE = "raccexchangerate";
    /**
     * Header-level original-currency receipt amount. When flag is true, a change is multiplied by
     * the receipt rate to give loanamount.
     */
    private static final String R_ORI_RECEIVEAMOUNT = "rorireceiveamount";
    /**
     * Guard for the rorireceiveamount branch of propertyChanged: it is set false around writes
     * that already carry a derived value, so that branch does not recompute loanamount from it
     * again.
     */
    private Boolean flag = Boolean.TRUE;
    /**
     * Page-cache key set by beforeClick when the delete image is pressed and removed by
     * beforeDeleteRow, so the linked-order check applies only to that delete path.
     */
    private static final String DEL_TRIPENTRY_CHECK = "deltripentrycheck";

    @Override
    public void initialize() {
        //将当前页面ID存入父页面缓存
        IFormView view = this.getView();
        // A form opened without a parent, for example directly, skips this, so the parent cache
        // holds the key only for child forms.
        if (view.getParentView() != null) {
            String billPageId = view.getPageId();
            IPageCache parentPageCache = view.getParentView().getService(IPageCache.class);
            // Stores this bill's page id under "billPageId" in the parent page's cache.
            parentPageCache.put("billPageId", billPageId);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys are the ones the switch in click handles once they are lowercased, plus
        // others that super.click or the platform deal with.
        this.addClickListeners(new String[]{"btn_next","btn_change","btn_addsection","labelap_addpayer","labelap_edit","labelap_done","next", "toreimburse","imageap_delete"});

        AbstractGrid grid = this.getControl("tripentry");
        // A row click on a trip card reopens the section sub-form for that row; see
        // ChoooseEntryRow.
        grid.addRowClickListener(this);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] valueSet =  e.getChangeSet();
        // Only the first entry of the change set is read, so the new value here is that of row 0
        // or of the header field.
        Object propValue = valueSet[0].getNewValue();
        String propName = e.getProperty().getName();
        IDataModel model = this.getModel();
        // Unboxed without a null check in the amount branch, so the isloan field is expected to
        // hold a value whenever amount changes.
        Boolean isLoan = (Boolean) model.getValue("isloan");

        switch (propName){
            case "amount":
                BigDecimal amount = (BigDecimal)propValue;
                // Non-loan bills only take the amount; loanamount and the account row are left
                // alone.
                if (isLoan) {
                    model.setValue("loanamount", amount);
                    //单分录金额才需要在这里实时带出币别、汇率、金额
                    int accountEntryCount = model.getEntryRowCount("accountentry");
                    BigDecimal oriReceiveAmount = null;
                    // Amounts are carried over automatically only when there is exactly one
                    // receipt row; with two or more rows the user splits the amount by hand.
                    if (1 == accountEntryCount) {
                        // 根据公司参数判断收款币别的取值方式
                        String isgetaccountcurrency = "0";
                        if (getModel().getValue("company") != null) {
                            isgetaccountcurrency = SystemParamterUtil
                                .isgetaccountcurrency((Long) ((DynamicObject)model.getValue("company")).getPkValue());
                        }
                        // With parameter "0" the amounts are always written. With "1" they are
                        // written only once row 0 already has a receipt currency; otherwise this
                        // branch writes nothing.
                        if ("0".equals(isgetaccountcurrency)
                            || ("1".equals(isgetaccountcurrency) && getModel().getValue("accountcurrency", 0) != null)) {
                            model.setValue("receiveamount", amount, 0);
                            // If all trip sections share one currency, the original amount is the
                            // sum of the triporiamount column and the account currency and trip
                            // info are refreshed. Otherwise the local amount doubles as the
                            // original amount.
                            if (isSingleSectionCurrency(model)) {
                                oriReceiveAmount =
                                    refreshTotalAmount("tripentry", "triporiamount", null);
                                // 更新收款币别汇率
                                TempEncashAmountUtils.triploan_refshAccCurrency(model, this.getView());
                                TempEncashAmountUtils.triploan_refreshTripInfo(model, this.getView());
                            } else {
                                oriReceiveAmount = amount;
                            }
                            // 根据收款币别汇率和收款金额，算出原币金额
                            if ("1".equals(isgetaccountcurrency) && model.getValue("accountcurrency") != null) {
                                BigDecimal accexchangerate = (BigDecimal) model.getValue("accexchangerate", 0);
                                DynamicObject currency = (DynamicObject) model.getValue("accountcurrency", 0);
                                oriReceiveAmount = AmountUtils.getOriAmount(amount, accexchangerate, currency.getInt("amtprecision"), (String) model.getValue("accquotetype" , 0));
                            }
                            model.setValue("orireceiveamount", oriReceiveAmount, 0);
                            model.setValue("oriaccnotpayamount", oriReceiveAmount, 0);
                            model.setValue("accnotpayamount", amount, 0);
                            // 更新收款账户原币金额 需要不触发汇率的计算
                            flag = false;
                            model.setValue("rorireceiveamount", oriReceiveAmount);
                            flag = true;
                        }
                    }
                }
                break;
            case "applier":
            case "istravelers":
                // Both the applier and the travellers switch reset the default travellers of the
                // bill.
                TripBillTravelerUtils.initGetTravelerDefaultValue(model);
                break;
            case "bizdate":
            case "company":
                // The repayment date depends on both the business date and the company, so either
                // change recomputes it.
                refreshRepaymentDate();
                break;
            case "costcompany":
                DailyBillServiceHelper.refreshCurrency(getView(), valueSet);
                break;
            case R_ACCCURRENCY: //收款币别变化后更新收款币别汇率
                DynamicObject raccCurrency = (DynamicObject)propValue;
                DynamicObject currency = (DynamicObject)model.getValue("currency");
                BigDecimal exchangeRate = BigDecimal.ONE;
                // If either currency is missing, the rate stays at its default of 1 and nothing is
                // written.
                if(raccCurrency!= null && currency != null){
                    long sourceCurrencyId = raccCurrency.getLong("id");
                    long targetCurrencyId = currency.getLong("id");
                    long companyId = (Long)model.getValue("company_Id");
                    Object costCompany = model.getValue("costcompany");
                    Map<String, Object> exchangeRateFromSysParams = CommonServiceHelper
                            .getExchangeRateFromSysParams(companyId, costCompany,sourceCurrencyId, targetCurrencyId , model);
                    // A missing rate from the system parameters falls back to 1, so the currencies
                    // are treated as equal.
                    exchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(exchangeRateFromSysParams.get("exchangeRate"), BigDecimal.ONE);
                    //更新收款币别汇率
                    this.getModel().setValue(R_ACCEXCHANGERATE,exchangeRate);
                    BigDecimal oriloanAmount = (BigDecimal)this.getModel().getValue(R_ORI_RECEIVEAMOUNT);
                    oriloanAmount = oriloanAmount == null ? BigDecimal.ZERO : oriloanAmount;
                    // loanamount = original amount × rate, rounded HALF_DOWN to the bill
                    // currency's precision. Example: 100 × 6.5 at precision 2 gives 650.00, and an
                    // exact half such as 1.005 rounds to 1.00.
                    BigDecimal receiveamount = oriloanAmount.multiply(exchangeRate).setScale(AmountUtils.getCurrencyPrecision(model,"currency"), BigDecimal.ROUND_HALF_DOWN);
                    model.setValue("loanamount",receiveamount);
                }
                break;
            case  R_ORI_RECEIVEAMOUNT:
                // Skipped while flag is false, that is, while another branch writes
                // rorireceiveamount with a value it has already worked out.
                if(flag) {
                    BigDecimal oriloanAmount = (BigDecimal) propValue;
                    BigDecimal raccexchangeRate = (BigDecimal) model.getValue(R_ACCEXCHANGERATE);
                    if (raccexchangeRate == null) {
                        raccexchangeRate = BigDecimal.ONE;
                    }
                    // oriloanAmount comes straight from the change set and has no null fallback,
                    // unlike the receipt-currency branch above.
                    BigDecimal receiveamount = oriloanAmount.multiply(raccexchangeRate).setScale(AmountUtils.getCurrencyPrecision(model,"currency"), BigDecimal.ROUND_HALF_DOWN);
                    model.setValue("loanamount", receiveamount);
                }
                break;
            case R_ACCEXCHANGERATE:
                 boolean isloan = (boolean) model.getValue("isloan");
                // editentry is reset to "0" before the loan check, so even non-loan bills leave
                // edit mode on a rate change.
                getModel().setValue("editentry", "0");
                if (!isloan) {
                    return;
                }
                BigDecimal exchangeRate1 = (BigDecimal) propValue;
                // A null, zero or negative rate is replaced by 1, which keeps the division below
                // defined.
                exchangeRate1 = ((exchangeRate1 == null) || BigDecimal.ZERO.compareTo(exchangeRate1) >=0) ? BigDecimal.ONE : exchangeRate1;
                BigDecimal loanAmount = (BigDecimal) model.getValue("loanamount");
                // 转化成原币金额
                DynamicObject racCountCurrency = (DynamicObject) model.getValue("accountcurrency", 0);
                String currencyTemp = "";
                if (racCountCurrency != null){
                    currencyTemp = String.valueOf(racCountCurrency.getPkValue());
                }
                // Compares each trip row's currency with the receipt currency of account row 0. If
                // every row matches, their triporiamount values are summed; at the first mismatch
                // the loop stops.
                DynamicObjectCollection tripCollection = model.getEntryEntity("tripentry");
                BigDecimal orireceiveAmount = BigDecimal.ZERO;
                boolean isSameCurrency = true;
                for (DynamicObject tripRow : tripCollection){
                    DynamicObject tripCurrency = tripRow.getDynamicObject("tripcurrency");
                    String currencyPk = String.valueOf(tripCurrency.getPkValue());
                    // With no receipt currency, currencyTemp is empty and matches no row, so the
                    // division path is taken.
                    if (!currencyTemp.equalsIgnoreCase(currencyPk)) {
                        isSameCurrency = false;
                        break;
                    }
                    orireceiveAmount = orireceiveAmount.add(tripRow.getBigDecimal("triporiamount"));
                }
                // flag blocks the rorireceiveamount branch from writing loanamount back while the
                // original amount is set here.
                flag = Boolean.FALSE;
                if (isSameCurrency) {
                    model.setValue(R_ORI_RECEIVEAMOUNT, orireceiveAmount);
                } else {
                    // Mixed currencies: original = loanamount ÷ rate at two decimals, HALF_DOWN.
                    // Example: loanamount 700 with rate 7 gives 100.00.
                    orireceiveAmount = loanAmount.divide(exchangeRate1, 2, BigDecimal.ROUND_HALF_DOWN);
                    model.setValue(R_ORI_RECEIVEAMOUNT, orireceiveAmount);
                }
                flag = Boolean.TRUE;
                break;
            default:
                break;
        }
    }

    /**
     * Overridable hook that asks the shared helper whether the bill's trip sections use one
     * currency; it steers the amount and closed-callback logic.
     */
    protected boolean isSingleSectionCurrency(IDataModel model) {
        return TempEncashAmountUtils.isSingleSectionCurrency(model);
    }

    private void addSection() {
        Map<Object, Object> customMap = new HashMap<>();
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("tripentry");
        //新增行程区间上一个行程区间
        if (null != entryEntity && entryEntity.size() > 0) {
            DynamicObject dynamicObject = entryEntity.get(entryEntity.size() - 1);
            Long to = dynamicObject.getLong("to_id");
            Object enddate = dynamicObject.get("enddate");

            customMap.put("to", to);
            customMap.put("enddate", enddate);
        }
        // Re-applies the vehicle-field visibility on the current cards before the sub-form opens.
        this.setVehicleVisible();

        Long companyId = (Long)model.getValue("company_id");
        Long currencyId = (Long)model.getValue("currency_id");
        customMap.put("companyId", companyId);
        customMap.put("currencyId", currencyId);
        customMap.put("isquerybudget", (Boolean) model.getValue("isquerybudget"));
        // The sub-form returns through closedCallBack, which reacts to the action id of the same
        // name.
        this.showForm("er_tripreqsection_mb", customMap);
    }

    /**
     * Hides one of the two vehicle fields on every trip card. When the standard config sets
     * notMultiVehicles to "true", "vehicles" is hidden and "vehicle" stays visible; otherwise
     * "vehicle" is hidden.
     */
    private void setVehicleVisible(){
        String vihicleKey = null;
        if(this.getVihicleFromStdConfig()){
            vihicleKey = "vehicles";
        }else{
            vihicleKey = "vehicle";
        }

        CardEntry tripentry = (CardEntry)this.getControl("tripentry");
        int tripentryLen = this.getModel().getEntryRowCount("tripentry");
        for(int i = 0; i < tripentryLen; i++){
            tripentry.setChildVisible(false,i, new String[]{vihicleKey});
        }
    }

    protected boolean getVihicleFromStdConfig(){
        // Only the exact string "true" counts; a missing or different config value means multiple
        // vehicles.
        return StringUtils.equals(ErStdConfig.get("notMultiVehicles"), "true");
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel model = this.getModel();
        // editentry "0" is the non-edit state. Other values are set by the edit, delete and done
        // labels in click.
        model.setValue("editentry", "0");
        IFormView view = this.getView();

        Boolean isloan = (Boolean)model.getValue("isloan");
        // For loans, the header receipt fields are loaded from account row 0; with no account rows
        // they keep their current values.
        if(isloan) {

            ishaveAccountEntry(model, view);
            DynamicObjectCollection accEntry = model.getEntryEntity("accountentry");
            if(accEntry.size() > 0){
                // Currency, rate and original amount are set in this order, the same order the
                // unsubmit handler uses.
                model.setValue(R_ACCCURRENCY, ErCommonUtils.getPk(accEntry.get(0).get("accountcurrency")));
                model.setValue(R_ACCEXCHANGERATE, accEntry.get(0).get("accexchangerate"));
                model.setValue(R_ORI_RECEIVEAMOUNT, accEntry.get(0).get("orireceiveamount"));

            }


        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        // Keys are lowercased before matching, so the case labels must be written in lowercase.
        String key = source.getKey().toLowerCase();
        Boolean isloan;
        switch (key){
            case "next":
            case "btn_addsection":
                this.addSection();
                break;
            case "labelap_addpayer":
            case "btn_change":
                FormShowParameter param = this.getView().getFormShowParameter();
                param.setAppId("18XD+/5EDN8X");
                param.setHasRight(true);
                Map<String, Object> map = param.getCustomParams();
                // Custom params passed at open take precedence over the model's isloan. The model
                // is read only when no params were passed at all.
                if (map.size() > 0) {
                    isloan = (Boolean)map.get("isloan");
                } else {
                    isloan = (Boolean)this.getModel().getValue("isloan");
                }
                Map<String, Object> pra = new HashMap<String,Object>();
                pra.put("isloan", isloan);
                pra.put("billtype", this.getModel().getDataEntity().getDataEntityType().getName());
                this.showForm("er_tripreimappilerinfo", pra);
                break;
            // editentry states set here: "1" for edit, "2" when the delete image is pressed, "3"
            // for done. Edit and done also refresh the view so the cards redraw.
            case "labelap_edit":
                getModel().setValue("editentry", "1");
                this.getView().updateView();
                break;
            case "imageap_delete":
                getModel().setValue("editentry", "2");
                break;
            case "labelap_done":
                getModel().setValue("editentry", "3");
                this.getView().updateView();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject arg0) {
        super.afterCreateNewData(arg0);
        this.getModel().setValue("editentry", "0");
        FormShowParameter param = this.getView().getFormShowParameter();
        Map<String, Object> map = param.getCustomParams();
        // The opener decides whether the new bill is a loan; a missing parameter means false.
        Boolean isloan = (Boolean)map.get("isloan");
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        isloan = BooleanUtils.toBooleanDefaultIfNull(isloan, false);
        model.setValue("isloan", isloan);
        Boolean isCurrency = refreshIsCurrency(model);
        model.setValue("iscurrency", isCurrency);

        // Save, submit and the trip, loan and payer panels stay hidden until the first section
        // sub-form returns, at which point closedCallBack shows them.
        view.setVisible(false,new String[]{"save","submit","mytripflex","flexpanelap2", "loanflex"});
    }

    /**
     * Recomputed from the whole model by the shared helper, so it follows both the business date
     * and the company.
     */
    private void refreshRepaymentDate() {
        this.getModel().setValue("repaymentdate",
                CoreBaseBillServiceHelper.computeRepaymentDate(this.getModel()));
    }


    /**
     * Gives the base class the loan flag from the shared helper: only loan bills need a funding
     * company.
     */
    @Override
    protected boolean isNeedToSetFundingOrg()
    {
        Boolean loan = TempEncashAmountUtils.isLoan(this.getModel(), this.getView());
        logger.info("是否需要设置支付公司" + loan);
        return loan;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        Boolean isloan = (Boolean)model.getValue("isloan");
        // The default account row is created only for loans and only when the inherited
        // initAccount allows it. The repayment date is then recomputed.
        if(isloan && initAccount()) {

           CoreBaseBillServiceHelper.initDefaultAccountEntry(model);


           ishaveAccountEntry(model, view);
            refreshRepaymentDate();
        }

        // 无行程时隐藏编辑按钮和附件面板，有行程时显示
        int count = model.getEntryRowCount("tripentry");

        // With no trip rows there is nothing to edit or attach to, so the edit and done labels and
        // the attachment panel are hidden.
        if(count == 0){
            this.getView().setVisible(Boolean.FALSE,new String[]{"labelap_edit","labelap_done","flex_attachment"});
        }else{
            this.getView().setVisible(Boolean.TRUE,new String[]{"labelap_edit","labelap_done","flex_attachment"});
        }

        Boolean isDrawPreViewBill = (Boolean) this.getView().getFormShowParameter().getCustomParams().get("isDrawPreViewBill");
        // In preview mode the reimburse button and toolbar are hidden and the method returns
        // early, so the unsubmit button, vehicle values and vehicle visibility below are not set
        // up.
        if (isDrawPreViewBill != null && isDrawPreViewBill){
            getView().setVisible(false, "toreimburse", "mtoolbarap");
            return;
        }
        //撤回按钮处理
        CommonServiceHelper.setUnsubmitToVisible(model, view, "unsubmit");
        CoreBaseBillServiceHelper.setValueVhc(this.getModel());
        setVehicleVisible();
    }

    /**
     * Writes plandays as a string from the helper's result. With no trip rows both lists are empty
     * and the helper is still called.
     */
    private void refreshPlanDays() {
        IDataModel model = this.getModel();
        DynamicObjectCollection tripEntrys = model.getEntryEntity("tripentry");
        List<Date> startdateList = (List)tripEntrys.stream().map(tripEntry -> tripEntry.getDate("startdate")).collect(Collectors.toList());
        List<Date> enddateList = (List)tripEntrys.stream().map(tripEntry -> tripEntry.getDate("enddate")).collect(Collectors.toList());
        logger.info("startdateList:" + startdateList + "--enddateList:" + enddateList);
        // A single row missing a start or end date leaves plandays unchanged.
        if (!startdateList.contains(null) && !enddateList.contains(null)) {
            int planDays = TripBillTravelerUtils.getPlayDays(startdateList, enddateList,tripEntrys);
            model.setValue("plandays", Integer.toString(planDays));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        IDataModel model = this.getModel();
        Boolean isloan = (Boolean)model.getValue("isloan");
        //首先执行前置插件
        Object[] parma = new Object[]{this.getView(), closedCallBackEvent.getReturnData()};
        Boolean boo = Boolean.TRUE;
        // A before-callback extension can return false as its first result to skip the section
        // handling below. A null or empty result keeps the default of true.
        List<Object> result = ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_BEFORECLOSEDCALLBACK,
                new Object[]{TripReqBillEdit.class,closedCallBackEvent.getActionId(),Boolean.FALSE,parma});
        if(!result.isEmpty() && result.get(0) != null){
            boo = (Boolean) result.get(0);
        }

        // Section sub-form closed: recompute totals from the trip rows, then sync the loan or
        // currency fields and show the save controls.
        if ("er_tripreqsection_mb".equalsIgnoreCase(closedCallBackEvent.getActionId()) && boo){

            tripAmountChange(model);
            BigDecimal totalAmount = (BigDecimal)model.getValue("amount");

            //金额变化时，单分录时金额要同步,币别带出行程币别中第一行的费用币别
            if (isloan) {
                // For loans the loan amount follows the new total. The receipt currency becomes
                // the first trip row's currency when all sections share one currency, and
                // otherwise the bill currency.
                model.setValue("loanamount", totalAmount);
                //金额做了变更
                DynamicObjectCollection tripentry = model.getEntryEntity("tripentry");
                if (tripentry.size() > 0) {
                    DynamicObject currencytemp = tripentry.get(0).getDynamicObject("tripcurrency");
                    if (!isSingleSectionCurrency(model)) {
                        currencytemp = (DynamicObject) model.getValue("currency");
                    }
                    model.setValue(R_ACCCURRENCY, ErCommonUtils.getPk(currencytemp));
                }
            } else {
                Boolean isCurrency = (Boolean)model.getValue("iscurrency");

                // For non-loan bills the receipt currency field is hidden unless iscurrency, which
                // was set when the bill was created, is true.
                if(!isCurrency){
                    this.getView().setVisible(Boolean.FALSE, new String[]{R_ACCCURRENCY});
                }
            }

            IFormView thisView = this.getView();
            // Shows what afterCreateNewData hid and hides "next", because at least one section now
            // exists.
            thisView.setVisible(Boolean.TRUE, new String[]{"save","submit"});
            thisView.setVisible(Boolean.FALSE, new String[]{"next"});
            thisView.setVisible(Boolean.TRUE, new String[]{"mytripflex","flexpanelap2" , "btn_addsection","loanflex"});
            setTripEntryCompanyAndDept();
            refreshPlanDays();
            //更新收款币别汇率
            TempEncashAmountUtils.triploan_refshAccCurrency(model, this.getView());
            TempEncashAmountUtils.triploan_refreshTripInfo(this.getModel(), this.getView());

        }else if ("er_tripreimappilerinfo".equalsIgnoreCase(closedCallBackEvent.getActionId())){
            // 扩展插件可在处理申请人变更前拦截，并在处理后执行后续逻辑
            PluginProxy<ISuperClosedCallBack> pluginProxy = PluginProxy.create(null,
                    ISuperClosedCallBack.class, "FI_ER_SUPERCLOSEDCALLBACK", null);
            AtomicBoolean b = new AtomicBoolean(true);
            // Any extension's beforeClosedCallBack result is stored in b; false skips the applier
            // update but not the after-hook below.
            pluginProxy.callReplace(p -> {
                b.set(p.beforeClosedCallBack(TripReqBillEdit.class,"er_changeapplier",Boolean.TRUE,
                        new Object[] { this.getView(),closedCallBackEvent.getReturnData()}));
                return null;
            });
            if (b.get() && closedCallBackEvent.getReturnData() != null) {
                Map<String, Object> paraMap = (Map<String, Object>)closedCallBackEvent.getReturnData();
                IPageCache pageCache = this.getView().getService(IPageCache.class);
                DynamicObject applier = (DynamicObject)paraMap.get("applier");
                if (applier != null) {
                    // The chosen applier's id is cached as consignorId for later use by this page.
                    pageCache.put("consignorId",applier.getPkValue().toString());
                }
                // Order matters: applier fields first, then the organisation change, then user
                // info based on both. Loans then also refresh the account rows and payer details.
                this.setChangeAppilerInfo(model, paraMap);

                this.orgChanged(model, paraMap);
                this.initUserInfo(this.getModel());
                if (isloan) {
                    ishaveAccountEntry(this.getModel(), this.getView());
                    ExpenseBaseMobPlugin.changeAppilerinfoAndAccInfo(this.getModel(), this.getView());
                }

                this.getView().updateView();
            }
            // The after-hook runs even when the update was skipped or no data came back.
            pluginProxy.callReplace(p -> {
                p.afterClosedCallBack(TripReqBillEdit.class,"er_changeapplier",Boolean.TRUE,new Object[] { this.getView(),closedCallBackEvent.getReturnData()});
                return null;
            });
        }
        //回调结束插后置
        ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_AFTERCLOSEDCALLBACK,
                new Object[]{TripReqBillEdit.class,closedCallBackEvent.getActionId(),Boolean.FALSE,parma});
    }

    private void setTripEntryCompanyAndDept() {
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        IDataModel model  = this.getModel();
        switch (entryName){
            case "tripentry":
                // Deleting trip rows recomputes the header amount and encash totals. A loan's
                // loanamount takes the new amount, read before the encash refresh.
                this.tripAmountChange(model);
                BigDecimal totalAmount = (BigDecimal)model.getValue("amount");
                this.refreshTotalAmount("tripentry", "tripaccappamount", "encashamount");
                Boolean isloan = (Boolean)model.getValue("isloan");
                if (isloan) {
                    model.setValue("loanamount", totalAmount);
                }

                this.getView().updateView();
                break;
            case "accountentry":
                // Removing a receipt row re-derives the account currency and rate from the
                // remaining rows. The default label that follows only breaks.
                this.refshAccCurrency(this.getModel());
            default:
                break;
        }
    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button ctl = (Button)source;
            String opKey = ctl.getOperationKey();
            Boolean isDrawPreViewBill = (Boolean) this.getView().getFormShowParameter().getCustomParams().get("isDrawPreViewBill");
            // In preview mode unsubmit and toreimburse are cancelled; outside it they go on
            // unchecked.
            if (StringUtils.equals(opKey,"unsubmit") || StringUtils.equals(opKey,"toreimburse")) {
                if (isDrawPreViewBill != null && isDrawPreViewBill){
                    evt.setCancel(true);
                }
                return;
            }else if (StringUtils.equals(opKey,"reimburse")){
                DynamicObject tripreqbillInfo = this.getModel().getDataEntity();
                // Company parameter for how many reimbursements a request may push. At 0, an
                // existing reimbursement blocks the action with no message shown here.
                int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(ErCommonUtils.getPk(tripreqbillInfo.getDynamicObject("company")), "reqbilltoreimbursecount"); // 申请单下推报销单数量参数
                if (reqbilltoreimbursecount == 0) {
                    boolean existReimburse = BillRelateUtils.existReimburse(tripreqbillInfo, this.getView());
                    if (existReimburse) {
                        evt.setCancel(true);
                        return;
                    }
                }

                List<Object> reqBillList = new ArrayList<>();
                reqBillList.add(tripreqbillInfo);
                // 校验未使用的订单
                String warningStr = TripNotReimbursedOrderUtil.getNotUsedOrderWarningStrByReq(reqBillList);
                if (org.apache.commons.lang.StringUtils.isNotBlank(warningStr)) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(warningStr);
                    return;
                }
            }
        }
        //添加标记判断删除分录是图片删除按钮触发的，才执行删除分录事件
        if (evt.getSource() instanceof Image && "imageap_delete".equals(((Image) evt.getSource()).getKey())){
            this.getView().getPageCache().put(DEL_TRIPENTRY_CHECK,"true");
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate)args.getSource()).getOperateKey();
        IDataModel model = this.getModel();

        switch (operateKey) {
            case "save":
            case "submit":
                // Save and submit share these checks; the submit-only receipt checks follow below.
                Boolean isloan = (Boolean)model.getValue("isloan");
                // 收款人
                Object value = model.getValue("payer");
                Object payerName = this.getModel().getValue("payername");
                // A loan needs either a payer reference or a payer name on the header.
                if (isloan && (value == null && payerName == null)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写收款信息。","TripReqBillEdit_0","fi-er-formplugin",new Object[0]));
                    args.cancel = true;
                }
                // 校验行程金额是否填写
                DynamicObjectCollection tripEntrys = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
                Iterator<DynamicObject> tripEntryIterator = tripEntrys.iterator();
                while (tripEntryIterator.hasNext()){
                    DynamicObject tripentry = tripEntryIterator.next();
                    BigDecimal tripamount = tripentry.getBigDecimal("tripamount");
                    BigDecimal triporiamount = tripentry.getBigDecimal("triporiamount");
                    // A loan cannot have a trip row whose local amount is exactly 0 and whose
                    // original amount is below 0.00001. Only the first such row is reported.
                    if(isloan && tripamount !=null && tripamount.compareTo(BigDecimal.ZERO)==0 && triporiamount!=null && triporiamount.compareTo(BigDecimal.valueOf(0.00001))<0){
                        this.getView().showTipNotification(ResManager.loadKDString("请填写行程金额。","TripReqBillEdit_1","fi-er-formplugin",new Object[0]));
                        args.setCancel(true);
                        break;
                    }
                }
                // 更新计划天数
                refreshPlanDays();
                DynamicObjectCollection accountentry = model.getEntryEntity("accountentry");
                if (accountentry.size() != 0) {

                    DynamicObject payObject = accountentry.get(0).getDynamicObject("payer");
                    // On submit the first receipt row must have a payer and the header a payer
                    // name. A loan with no receipt rows at all is also blocked.
                    if ((payObject == null || payerName == null) && isloan && operateKey.equals("submit")) {
                        this.getView().showTipNotification(ResManager.loadKDString("请填写收款信息。","TripReqBillEdit_2","fi-er-formplugin",new Object[0]));
                        args.cancel = true;
                    }
                }else if(isloan && operateKey.equals("submit")){
                    this.getView().showTipNotification(ResManager.loadKDString("请填写收款信息。","TripReqBillEdit_2","fi-er-formplugin",new Object[0]));
                    args.cancel = true;
                }
                break;
            case "reimburse":
                Push push = (Push)args.getSource();
                // The reimbursement type of this request decides which mobile form the push
                // targets; it is passed through the botp option variable.
                String formId = TripReimburseTypeControlUtils.getTripReqBillReimType(Lists.newArrayList((Long)this.getModel().getDataEntity().getPkValue()), true);
                push.getOption().setVariableValue("botp_push_target_bill_mobformid", formId);
                TripReimburseTypeControlUtils.setTripReqBillReimType(Lists.newArrayList((Long)this.getModel().getDataEntity().getPkValue()));
                break;
        }

    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);


        IDataModel model = this.getModel();
        // A copy starts without change history and is not marked as a changed bill.
        model.deleteEntryData("tripchangehistoryentry");
        model.setValue("ischange",Boolean.FALSE);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        IOperationResult result = afterDoOperationEventArgs.getOperationResult();
        switch (key){
            case "submit":
                if (result.isSuccess()) {
                    IFormView view = this.getView();
                    // After a successful submit, the parent page is closed and its action is sent,
                    // and the mobile bill list is then opened with need_refresh "Y".
                    if (view.getParentView() != null) {
                        view.getParentView().close();
                        view.sendFormAction(this.getView().getParentView());
                    }
                    Map<String,Object> paramMap = new HashMap<String,Object>(1);
                    paramMap.put("formId",view.getEntityId());
                    paramMap.put("appId","18XD+/5EDN8X");
                    Map<String,Object> customParam = new HashMap<String,Object>(1);
                    customParam.put("need_refresh","Y");
                    paramMap.put("customParam",customParam);
                    ShowPageUtils.showMobileBillList(paramMap,this);
                }
                break;
            case "unsubmit":
                IDataModel model = this.getModel();
                Boolean isloan = (Boolean)model.getValue("isloan");
                if(isloan) {
                    // Unsubmit restores the header receipt fields from account row 0, the same way
                    // afterLoadData does, and then puts the cards in the done state ("3").
                    DynamicObjectCollection accEntry = model.getEntryEntity("accountentry");
                    if(accEntry.size() > 0){
                        model.setValue(R_ACCCURRENCY, ErCommonUtils.getPk(accEntry.get(0).get("accountcurrency")));
                        model.setValue(R_ACCEXCHANGERATE, accEntry.get(0).get("accexchangerate"));
                        model.setValue(R_ORI_RECEIVEAMOUNT, accEntry.get(0).get("orireceiveamount"));

                    }

                }
                getModel().setValue("editentry", "3");
                this.getView().updateView();
                break;
            default:
                break;
        }
    }

    /**
     * Every sub-form opened from this page goes through here with needCallBack true, so
     * closedCallBack sees its result. A before-show extension can return false to stop the form
     * from opening.
     */
    private void showForm(String fid, Map<?, ?> CustomParam) {
        Map<String,Object> paramMap = new HashMap<String,Object>();
        paramMap.put("formId", fid);
        paramMap.put("customParam", CustomParam);
        paramMap.put("needCallBack", Boolean.TRUE);
        Object[] parma = new Object[]{this.getView(), this.getModel(), paramMap};
        Boolean boo = Boolean.TRUE;
        List<Object> result = ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_SUPERBEFORESHOWFORM,
                new Object[]{TripReqBillEdit.class,fid,Boolean.FALSE,parma});
        if(!result.isEmpty() && result.get(0) != null){
            boo = (Boolean) result.get(0);
        }
        if(boo){
            ShowPageUtils.showMobileBill(paramMap, this);
        }

    }


    @Override
    public void entryRowClick(RowClickEvent arg0) {
        this.ChoooseEntryRow();
    }

    private void ChoooseEntryRow() {
        AbstractGrid grid = this.getView().getControl("tripentry");
        // The focused row index is sent so the section sub-form edits that row; "entryedit" marks
        // edit mode rather than adding a row.
        int index = grid.getEntryState().getFocusRow();
        Map<String,Object> CustomParam = new HashMap<String,Object>();
        CustomParam.put("entryedit", "entryedit");
        CustomParam.put("index", index);
        CustomParam.put("isquerybudget",(Boolean) this.getModel().getValue("isquerybudget"));
        // The bill's form status is added to the params so the sub-form opens in a matching state.
        ShowPageUtils.setFormStatusToCustomParam(CustomParam, this.getView());
        this.showForm("er_tripreqsection_mb", CustomParam);
    }


    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        String name = e.getEntryProp().getName();
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        // Checks only trip-row deletions started by the delete image. The marker is removed here,
        // so each image press covers one delete.
        if("tripentry".equals(name) && Boolean.parseBoolean(this.getView().getPageCache().get(DEL_TRIPENTRY_CHECK))){
            this.getView().getPageCache().remove(DEL_TRIPENTRY_CHECK);
            if(e.getRowIndexs().length > 0 && !collection.isEmpty() ){
                Long id =( Long)this.getModel().getDataEntity(true).getPkValue();
                for(int i = 0; i < e.getRowIndexs().length; i++){
                    int index = e.getRowIndexs()[i];
                    Long entryid =(Long)collection.get(index).getPkValue();
                    // Each deleted row is checked for a linked travel order by bill id and row id.
                    // The first match cancels the whole deletion and shows a notice.
                    boolean isOrder = TripCommonUtil.checkTripExistOrder(id,entryid);
                    if(isOrder){
                        e.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("当前行程存在关联的商旅订单，不可删除。", "TripReqBillEdit_3", "fi-er-formplugin", new Object[0]));
                        return;
                    }
                }
            }
        }

    }

    /**
     * Overridable hook used after receipt rows are deleted to refresh the account currency and
     * rate through the shared trip-loan helper.
     */
    protected void refshAccCurrency(IDataModel model){
        TempEncashAmountUtils.triploan_refshAccCurrency(model, this.getView());
    }

}
