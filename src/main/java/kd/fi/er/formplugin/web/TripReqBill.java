/*
 * Form plugin for the trip request bill that keeps the header, the trip entry and the account
 * entry consistent while the user edits. Property changes are routed through propertyChanged,
 * which recomputes exchange rates, original and base amounts, not-paid and balance amounts, and
 * the repayment date. Loan-related work only runs when isLoan() is true. beforeClick and
 * beforeDeleteRow share a page cache flag so that only deletes started from the delete-trip image
 * check for linked travel orders. beforeDoOperation and confirmCallBack share an option variable
 * so the trip change operation is cancelled once for a confirm prompt and then re-run without the
 * prompt.
 */
package kd.fi.er.formplugin.web;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.IFormController;
import kd.fi.er.business.messagepublish.ErMessagePublisher;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.AttachmentCountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.TripBillTravelerUtils;
import kd.fi.er.business.utils.TripReimburseTypeControlUtils;
import kd.fi.er.business.utils.UnRepaymentAmountUtil;
import kd.fi.er.formplugin.daily.web.util.TempEncashAmountUtils;
import kd.sdk.fi.er.extpoint.dailyreimbursebill.ISuperClosedCallBack;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * desc: 出差申请单
 */
public class TripReqBill extends TripBaseBillEdit implements UploadListener {

    /**
     * Used only for info traces: the loan flag, the expense show type, the trip date lists and
     * currencies without a rate.
     */
    private static final Log logger = LogFactory.getLog(TripReqBill.class);

    /**
     * Option variable key. confirmCallBack puts it on the operate option, and beforeDoOperation
     * only checks that it is present, not its value, before skipping the confirm prompt for the
     * trip change operation.
     */
    private static final String CONFIRM_AFTERTRIPCHANGE = "afterTripChangeConfirm";

    /**
     * 行程变更操作
     */
    private static final String TRIPCHANGE_OP = "tripchange";
    /**
     * 校验删除行程时的标识
     */
    private static final String DEL_TRIPENTRY_CHECK = "deltripentrycheck";

    /**
     * Registers the delete-trip image as a click source so beforeClick is raised for it.
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Without this registration beforeClick never sees the image click, so the page cache flag
        // is never set and beforeDeleteRow skips the linked-order check.
        this.addClickListeners(new String[] { "deltripentry" });
    }

    /**
     * New bills get isloan from isLoan(). The repayment date is only computed for loan bills, so
     * non-loan bills keep whatever default repaymentdate has.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Boolean isLoan = isLoan();
        this.getModel().setValue("isloan", isLoan);
        if (isLoan) {
            refreshRepaymentDate();
        }
        // 多出差人控制
        CommonServiceHelper.setIsMulTravelers(this.getModel(), this.getView());
    }

    /**
     * The funding org is only filled in when the bill carries a loan.
     */
    @Override
    protected boolean isNeedToSetFundingOrg() {
        Boolean loan = isLoan();
        logger.info("是否需要设置支付公司" + loan);
        return loan;
    }

    /**
     * Refreshes the trip labels and the company-based cost fields, then clears the dirty flag so
     * the values written while binding do not count as user edits.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        refreshTripInfoLabels();
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company != null) {
            // The show type is stored as a string. Only the value 1 makes cost department and cost
            // company mandatory; other values leave their must-input setting unchanged.
            int showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
            model.setValue("expensesassumeshowtypes", String.valueOf(showType));
            logger.info("出差借款单-共享审批>>>>费用承担单头显示" + showType);
            if (showType == 1) {
                BasedataEdit costdept = (BasedataEdit) getControl("costdept");
                costdept.setMustInput(true);
                BasedataEdit costcompany = (BasedataEdit) getControl("costcompany");
                costcompany.setMustInput(true);
            }
        }
        // Runs before setDataChanged(false) so that whatever it writes is also excluded from the
        // dirty state.
        CoreBaseBillServiceHelper.setValueVhc(model);
        model.setDataChanged(false);
    }

    /**
     * Only the item key bar_sncyyzj has an action here: it publishes a message with a null payload
     * to the fi queue. Every other key falls through to the parent handling.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "bar_sncyyzj":
                ErMessagePublisher.publishMessageToMq("fi",
                    "fi.er.ext.tripReqBill.delete", null);
                break;
            default:
                break;
        }
    }

    /**
     * Only the first ChangeData is read. When several rows change in one event, the new value and
     * row index of the first one drive every case below.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        int rowIndex = valueSet[0].getRowIndex();
        IDataModel model = this.getModel();
        switch (propName) {
            // The repayment date is derived from the model, and the business date is one of its
            // inputs.
            case "bizdate":
                refreshRepaymentDate();
                break;
            // Same show-type handling as in afterBindData, plus a repayment date refresh. A
            // cleared company does nothing.
            case "company":
                DynamicObject company = (DynamicObject) model.getValue("company");
                if (company != null) {
                    int showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
                    model.setValue("expensesassumeshowtypes", String.valueOf(showType));
                    if (showType == 1) {
                        BasedataEdit costdept = (BasedataEdit) getControl("costdept");
                        costdept.setMustInput(true);
                        BasedataEdit costcompany = (BasedataEdit) getControl("costcompany");
                        costcompany.setMustInput(true);
                    }
                    refreshRepaymentDate();
                }
                break;
            // Runs only for loan bills with exactly one account row whose currency is set. The
            // approved amount then becomes both the encash amount and row 0's base receive amount.
            case "approveamount":
                if (isLoan() && model.getEntryRowCount("accountentry") == 1
                    && model.getValue("accountcurrency", 0) != null) {
                    BigDecimal receiveAmount = (BigDecimal) propValue;
                    model.setValue("encashamount", receiveAmount);// 当前申请的预约金额 triploan
                    model.setValue("receiveamount", receiveAmount, 0);
                    BigDecimal oriReceiveAmount = BigDecimal.ZERO;
                    // With a single currency and a single section, the original amount is the sum
                    // of triporiaccappamount over the trip entry. Otherwise it is converted back
                    // from the base amount: for example, 700 at rate 7 with precision 2 gives
                    // 100.00.
                    if (isSingleSectionCurrency(model)) {
                        // 单币种单段的情况
                        oriReceiveAmount = refreshTotalAmount("tripentry", "triporiaccappamount", null);
                    } else {
                        // 原币金额 = 本位币金额 / 汇率
                        BigDecimal accexchangerate = (BigDecimal) model.getValue("accexchangerate", 0);// 汇率
                        DynamicObject currency = (DynamicObject) model.getValue("accountcurrency", 0);// 币别
                        oriReceiveAmount = AmountUtils.getOriAmount(receiveAmount, accexchangerate,
                            currency.getInt("amtprecision"), (String) model.getValue("accquotetype", 0));
                    }
                    // Init mode stops this write from raising the orireceiveamount case, which
                    // would recompute receiveamount through refreshReceiveAmount and overwrite the
                    // amount set above.
                    model.beginInit();
                    model.setValue("orireceiveamount", oriReceiveAmount, 0);
                    model.endInit();
                    model.setValue("oriaccnotpayamount", oriReceiveAmount, 0);
                    model.setValue("accnotpayamount", receiveAmount, 0);
                    getView().updateView("orireceiveamount", 0);// 赋值时屏蔽了联动，需刷新原币金额的显示
                }
                break;
            // Loads the rate and quote type for the new account currency first, then decides
            // whether the rate field on that row is locked.
            case "accountcurrency":
                accountCurrencyChange(rowIndex, (DynamicObject) propValue);
                isLockAccexchangeByAccCurrency(rowIndex, (DynamicObject) propValue);
                break;
            // Turning multi-currency off resets every trip row to the bill currency. Rate and
            // quote type fall back to 1 and "0", and the base amount is recomputed with the bill
            // currency's precision. Writing triporiaccappamount and tripaccappamount also fires
            // the balance cases below.
            case "iscurrency":
                Boolean isCurrency = (Boolean) propValue;
                if (!isCurrency) {// 关闭了多币种
                    // 需要刷新出差人和币别
                    DynamicObject currency = (DynamicObject) model.getValue("currency");
                    DynamicObjectCollection tripEntry = model.getEntryEntity("tripentry");
                    // 本位币金额累计
                    BigDecimal totalAmount = new BigDecimal(0);
                    for (int i = 0; i < tripEntry.size(); i++) {
                        model.setValue("tripcurrency", ErCommonUtils.getPk(currency), i);
                        BigDecimal tripOriamount = (BigDecimal) model.getValue("triporiamount", i);
                        // 汇率
                        Map<String, Object> exchangeMap = this.refreshExchangeRate("tripexchangerate", currency);
                        BigDecimal tripExchangerate =
                            ObjectUtils.defaultIfNull((BigDecimal) exchangeMap.get("exchangeRate"), BigDecimal.ONE);
                        String quoteType = ObjectUtils.defaultIfNull((String) exchangeMap.get("quoteType"), "0");
                        if (model.getProperty("tripquotetype") != null) {
                            model.setValue("tripquotetype", quoteType, i);
                        }
                        model.setValue("tripexchangerate", tripExchangerate, i);// 汇率
                        // 本位币金额
                        int currencyPrecision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(currency));
                        BigDecimal tripAmount =
                            AmountUtils.getCurrencyAmount(tripOriamount, tripExchangerate, currencyPrecision, quoteType);
                        model.setValue("tripamount", tripAmount, i);// 本位币金额
                        model.setValue("triporiaccappamount", tripOriamount, i);// 原币金额
                        model.setValue("tripaccappamount", tripAmount, i);// 本位币金额
                        totalAmount = totalAmount.add(tripAmount);
                    }
                    DynamicObjectCollection accEntry = model.getEntryEntity("accountentry");
                    for (int i = 0; i < accEntry.size(); i++) {
                        model.setValue("accountcurrency", ErCommonUtils.getPk(currency), i);// 币别
                    }
                    // 仅一段预借款核算，原币金额赋值
                    if (accEntry.size() == 1) {
                        model.setValue("orireceiveamount", totalAmount, 0);
                        refreshEncashamountlabel(totalAmount);
                    }
                    refreshTripInfo();
                }else{
                    // Multi-currency switched on: only the account row that is currently selected
                    // has its rate lock re-evaluated.
                    rowIndex = model.getEntryCurrentRowIndex("accountentry");
                    DynamicObject accountCurrency = (DynamicObject) model.getValue("accountcurrency", rowIndex);
                    isLockAccexchangeByAccCurrency(rowIndex, accountCurrency);
                }
                break;
            // For a loan with one account row and multi-currency on, the original amount is the
            // encash amount divided by the new rate. A null or zero rate counts as 1, and
            // precision falls back to 8 when there is no currency. Example: 1000 / 6.5 at
            // precision 2 with half-up rounding gives 153.85. In every other case the base amount
            // is derived from the original amount.
            case "accexchangerate":
                Boolean isCurrensyOpen = (Boolean) this.getModel().getValue("iscurrency");
                Boolean isLoan = (Boolean) this.getModel().getValue("isloan");
                int rowCount = this.getModel().getEntryRowCount("accountentry");
                // 预借款、仅一行核算且开启多币种时
                if (isLoan && rowCount == 1 && isCurrensyOpen) {
                    // 当前报销的预借款金额，也是本币币种
                    BigDecimal encashAMount = (BigDecimal) this.getModel().getValue("encashamount");
                    DynamicObject accCurrency = (DynamicObject) this.getModel().getValue("accountcurrency", rowIndex);

                    int amtprecision = 8;
                    if (accCurrency != null) {
                        amtprecision = accCurrency.getInt("amtprecision");
                    }
                    BigDecimal exchangeRate = (BigDecimal) propValue;
                    if (exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                        exchangeRate = BigDecimal.ONE;
                    }
                    BigDecimal amount = encashAMount.divide(exchangeRate, amtprecision, BigDecimal.ROUND_HALF_UP);
                    this.getModel().setValue("orireceiveamount", amount, rowIndex);
                    this.getModel().setValue("receiveamount", encashAMount, rowIndex);
                    this.getModel().setValue("oriaccnotpayamount", amount, rowIndex);
                } else {
                    refreshReceiveAmount(rowIndex, model);
                }
                // Called in both branches, after the amounts above are written.
                AmountChangeUtil.accExchangeRateChange(propValue, rowIndex, model, this.getView());
                break;
            // The base receive amount and both not-paid amounts follow the new original amount.
            case "orireceiveamount":
                refreshReceiveAmount(rowIndex, model);
                AmountChangeUtil.orireceiveamountChange(propValue, rowIndex, model);
                break;
            // The balance fields are copied in init mode so this copy does not raise further
            // change events.
            case "triporiaccappamount":
                model.beginInit();
                model.setValue("oriaccbalanceamount", propValue, rowIndex);
                model.endInit();
                break;
            case "tripaccappamount":
                model.beginInit();
                model.setValue("accbalanceamount", propValue, rowIndex);
                model.endInit();
                break;
            // A change of the bill's base currency changes how the trip summary is computed, so
            // the summary is rebuilt.
            case "currency":// 借款本位币发生改变时
                refreshTripInfo();
                break;
            case "vehicles":
                CoreBaseBillServiceHelper.setValueVhc(model);
                break;
            default:
                break;
        }
    }

    /**
     * The computed date is written to the header field. afterAddRow and
     * initAccountEntryDefaultData copy this header value into each account row's entryrepaydate.
     */
    private void refreshRepaymentDate() {
        this.getModel().setValue("repaymentdate", CoreBaseBillServiceHelper.computeRepaymentDate(getModel()));
    }

    /**
     * 根据原币计算本位币借款金额
     *
     */
    private void refreshReceiveAmount(int rowIndex, IDataModel model) {
        // base = original converted by the row's rate, with the precision of the bill currency.
        BigDecimal orireceiveamount = (BigDecimal) model.getValue("orireceiveamount", rowIndex);
        BigDecimal changeRate = (BigDecimal) model.getValue("accexchangerate", rowIndex);
        // A missing rate is treated as 1, so the base amount equals the original amount.
        if (changeRate == null) {
            changeRate = BigDecimal.ONE;
        }
        // The quote type is "0" when the form has no accquotetype field or the row's value is
        // empty.
        String accQuoteType = model.getProperty("accquotetype") == null ? "0"
            : ObjectUtils.defaultIfNull((String) model.getValue("accquotetype", rowIndex), "0");
        // 本位币金额
        BigDecimal receiveamount = AmountUtils.getCurrencyAmount(orireceiveamount, changeRate,
            AmountUtils.getCurrencyPrecision(model, "currency"), accQuoteType);
        model.setValue("receiveamount", receiveamount, rowIndex);
        // Reads the values back from the model, so the not-paid fields mirror exactly what was
        // just stored.
        model.setValue("oriaccnotpayamount", model.getValue("orireceiveamount", rowIndex), rowIndex);
        model.setValue("accnotpayamount", model.getValue("receiveamount", rowIndex), rowIndex);
    }

    /**
     * Each newly added account row takes the header repayment date at the moment it is added. Rows
     * in other entries are untouched.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryprop = e.getEntryProp();
        if (entryprop.getName().equals("accountentry")) {
            for (RowDataEntity rowDataEntity : e.getRowDataEntities()) {
                int rowIndex = rowDataEntity.getRowIndex();
                getModel().setValue("entryrepaydate", getModel().getValue("repaymentdate"), rowIndex);
            }
        }
    }

    /**
     * 删除行后，刷新预借款行程信息
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // The trip summary is rebuilt after a delete in any entry. Currency and difference
        // handling are limited to the trip and account entries.
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        refreshTripInfo();
        // 删除行程、核算行引起币别变化，会刷新核算
        if (Arrays.asList("tripentry", "accountentry").contains(entryName)) {
            refshAccCurrency(getModel());
        }

        // 删除核算行时，需要自己处理核算页签的差额
        if ("accountentry".equals(entryName)) {
            // Spreads the rounding difference between original and base amounts across the
            // remaining account rows, using the account rate and the bill currency.
            AmountChangeUtil.handleDiiff(getModel(), "accountentry", "receiveamount", "orireceiveamount", "accexchangerate",
                "currency");
        }
    }

    /**
     * Non-loan bills skip account entry initialisation entirely and report false.
     */
    @Override
    protected boolean initAccount() {
        if (!isLoan()) {
            return false;
        }
        return super.initAccount();
    }

    /**
     * 初始化也需要加上还款日
     */
    @Override
    protected int initAccountEntryDefaultData(IDataModel model) {
        int rowIndex = super.initAccountEntryDefaultData(model);
        // Rows created during initialisation need the repayment date just as rows added by the
        // user do.
        model.setValue("entryrepaydate", model.getValue("repaymentdate"), rowIndex);
        return rowIndex;
    }

    /**
     * Handles only the return from the trip entry edit form. Extension plugins get a hook before
     * the default handling and a hook after it.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        IDataModel model = this.getView().getModel();
        if (this.getTripEntryEditForm().equals(actionId)) {
            PluginProxy<ISuperClosedCallBack> pluginProxy = PluginProxy.create(null, ISuperClosedCallBack.class,
                "FI_ER_SUPERCLOSEDCALLBACK", null);
            // Starts as true, so the default handling runs unless a before hook returns false.
            AtomicBoolean execute = new AtomicBoolean(true);
            pluginProxy.callReplace(plugin -> {
                execute.set(plugin.beforeClosedCallBack(TripReqBill.class,this.getTripEntryEditForm(),Boolean.TRUE,new Object[]{this.getView(),event.getReturnData()}));
                return null;
            });
            if (execute.get()) {
                // Any non-null return rebuilds the trip summary and the account currencies.
                if (event.getReturnData() != null) {
                    refreshTripInfo();
                    TempEncashAmountUtils.triploan_refshAccCurrency(model, this.getView());
                }
                // 新增行程时设置创建时间
                if (event.getReturnData() instanceof Map) {
                    Map<String, Object> map = (Map)event.getReturnData();
                    if (!(Boolean)map.get("isUpdate")) {
                        int currentTripEntryIndex = (Integer) map.get("currentTripEntryIndex");
                        if (currentTripEntryIndex < this.getModel().getEntryRowCount("tripentry")) {
                            this.getModel().setValue("entrycreatetime", new Date(), currentTripEntryIndex);
                        }
                    }
                }
            }
            // The after hook is called even when the before hook suppressed the default handling.
            pluginProxy.callReplace(plugin -> {
                plugin.afterClosedCallBack(TripReqBill.class,this.getTripEntryEditForm(),Boolean.TRUE,new Object[]{this.getView(),event.getReturnData()});
                return null;
            });

        }
    }

    /**
     * Protected so that subclasses can replace how account currencies are refreshed after rows are
     * deleted.
     */
    protected void refshAccCurrency(IDataModel model) {
        TempEncashAmountUtils.triploan_refshAccCurrency(model, getView());
    }

    /**
     * Recalculates the summary fields in the model first, then redraws the labels from those new
     * values.
     */
    private void refreshTripInfo() {
        // 重新获取借款行程明细中的【出差人】去重数、最早出差日期、最晚出差日期、出差天数、申请金额合计、币种
        TempEncashAmountUtils.triploan_refreshTripInfo(this.getModel(), this.getView());
        this.refreshTripInfoLabels();
    }

    /**
     * The encash label is only shown for loan bills. The amount and plan-day labels are always
     * refreshed.
     */
    private void refreshTripInfoLabels() {
        IDataModel model = this.getModel();
        // 申请金额合计
        BigDecimal appAmount = (BigDecimal) model.getValue("approveamount");
        refreshTripAmountLabel(appAmount);
        refreshPlanDays(model);
        if (isLoan()) {
            // 预借款存在时，预约金额
            BigDecimal encashAmount = (BigDecimal) model.getValue("encashamount");
            refreshEncashamountlabel(encashAmount);
        }
    }

    /**
     * 计算行程信息中的计划出差天数
     * 
     * @param model
     */
    private void refreshPlanDays(IDataModel model) {
        // Reads each trip row's start and end dates.
        DynamicObjectCollection tripEntrys = model.getEntryEntity("tripentry");
        List<Date> startdateList =
            tripEntrys.stream().map(tripEntry -> tripEntry.getDate("startdate")).collect(Collectors.toList());
        List<Date> enddateList =
            tripEntrys.stream().map(tripEntry -> tripEntry.getDate("enddate")).collect(Collectors.toList());
        logger.info("startdateList:" + startdateList + "--enddateList:" + enddateList);
        // If any row lacks a date, both the plandays field and its label keep their previous
        // values.
        if (startdateList.contains(null) || enddateList.contains(null)) {
            return;
        }
        // An empty trip entry gives two empty lists, which pass the null check, so getPlayDays is
        // still called.
        int planDays = TripBillTravelerUtils.getPlayDays(startdateList, enddateList, tripEntrys);
        model.setValue("plandays", Integer.toString(planDays));
        Label planDaysLabel = (Label) this.getControl("labelplandays");
        planDaysLabel.setText(String.valueOf(planDays));
    }

    public Boolean isLoan() {
        // Evaluated on every call instead of being cached, so it follows the current model state.
        return TempEncashAmountUtils.isLoan(this.getModel(), this.getView());
    }

    private void accountCurrencyChange(int rowIndex, DynamicObject accountCurrency) {
        // 汇率
        Map<String, Object> exchangerateMap = this.refreshExchangeRate("accexchangerate", accountCurrency);
        BigDecimal accexchangerate =
            ObjectUtils.defaultIfNull((BigDecimal) exchangerateMap.get("exchangeRate"), BigDecimal.ONE);// 汇率
        String quoteType = ObjectUtils.defaultIfNull((String) exchangerateMap.get("quoteType"), "0");
        if (accexchangerate == null) {
            logger.info(String.format("币种id:%s 未设置汇率", accountCurrency.getPkValue()));
            accexchangerate = BigDecimal.ONE;
        }
        // Some forms have no accquotetype field, so it is only written when the property exists.
        if (this.getModel().getProperty("accquotetype") != null) {
            this.getModel().setValue("accquotetype", quoteType, rowIndex);
        }
        // Writing the rate outside init mode fires the accexchangerate case, which recomputes this
        // row's amounts.
        this.getModel().setValue("accexchangerate", accexchangerate, rowIndex);
    }

    protected boolean isSingleSectionCurrency(IDataModel model) {
        // Decides in the approveamount case whether the original amount is summed from the trip
        // rows or converted from the base amount.
        return TempEncashAmountUtils.isSingleSectionCurrency(model);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // For pushreimburse, the target reimbursement form is chosen from this bill's id, and the
        // bill's reimbursement type is updated before the push runs.
        if (source instanceof Push) {
            Push push = (Push) source;
            if (StringUtils.equals(push.getOperateKey(), "pushreimburse")) {
                // 设置下推目标报销单并更新出差申请单的报销类型
                Long billId = (Long) getModel().getDataEntity().getPkValue();
                String formId = TripReimburseTypeControlUtils.getTripReqBillReimType((Collections.singletonList(billId)), false);
                push.getOption().setVariableValue("botp_push_target_bill_formid", formId);
                TripReimburseTypeControlUtils.setTripReqBillReimType(Collections.singletonList(billId));
            }
        } else if (((FormOperate) source).getOperateKey().equals(TRIPCHANGE_OP)) {
            RefObject<String> afterConfirm = new RefObject<>();
            if (!((FormOperate) source).getOption().tryGetVariableValue(CONFIRM_AFTERTRIPCHANGE, afterConfirm)) {
                // 点行程变更之后，需要二次确认
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(TRIPCHANGE_OP, this);
                String confirmTip = ResManager.loadKDString("行程变更后，数据无法恢复到原行程。是否确认变更？", "TripReqBill_0", "fi-er-formplugin");
                this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                args.setCancel(true);
            }
        }
        // 插入附件数量
        FormOperate operate = (FormOperate) args.getSource();
        AttachmentCountUtils.setAttachmentCount(operate, getModel(), getView());
        // 设置字段值，业务关系是否存在未还款借款和是否存在对公付款金额
        UnRepaymentAmountUtil.setUnrepaymentAmountAndBillPayerAmount(this.getView(), operate);
    }

    /**
     * Acts only on the trip change callback with a Yes result. Any other result leaves the
     * operation cancelled.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        BillView formView = (BillView) messageBoxClosedEvent.getSource();
        if (StringUtils.equals(TRIPCHANGE_OP, messageBoxClosedEvent.getCallBackId())
            && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(CONFIRM_AFTERTRIPCHANGE, "true");
            // The re-invocation carries the confirm variable, so beforeDoOperation lets it through
            // without prompting again.
            this.getView().invokeOperation(TRIPCHANGE_OP, operateOption);
            // 刷新页面数据
            IFormController srv = this.getView().getService(IFormController.class);
            // Reloads the form so it shows the bill as it is after the trip change.
            srv.loadData();
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // maxchangedate must reflect the loaded change history, so it is set after each load.
        setMax();
    }

    /**
     * 设置字段最大变更时间
     */
    private void setMax() {
        // Takes the latest changetime in the change history entry. With no history, the current
        // time is used.
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripchangehistoryentry");
        Optional<DynamicObject> optional = collection.stream().max(Comparator.comparing(v -> (Date) v.get("changetime")));
        if (optional.isPresent()) {
            this.getModel().setValue("maxchangedate", optional.get().getDate("changetime"));
        } else {
            this.getModel().setValue("maxchangedate", new Date());
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IDataModel model = this.getModel();
        // 行程变更标记
        model.deleteEntryData("tripchangehistoryentry");
        model.setValue("ischange", Boolean.FALSE);
    }

    /**
     * 点击删除行程时，标记删除前需要校验关联的商旅订单
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // The flag is only set for clicks on the delete-trip image, so deletes from other controls
        // skip the order check.
        super.beforeClick(evt);
        if (evt.getSource() instanceof Image && "deltripentry".equals(((Image)evt.getSource()).getKey())) {
            this.getView().getPageCache().put(DEL_TRIPENTRY_CHECK, "true");
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // The flag is consumed only when it is set and the delete targets the trip entry. It is
        // removed before checking, so one click arms exactly one delete.
        String name = e.getEntryProp().getName();
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        if (Boolean.parseBoolean(this.getView().getPageCache().get(DEL_TRIPENTRY_CHECK))
            && "tripentry".equals(name)) {
            this.getView().getPageCache().remove(DEL_TRIPENTRY_CHECK);
            // Each selected row is checked by the bill id and the row's entry id. The first row
            // with a linked travel order cancels the whole delete and shows a tip, so no row is
            // removed.
            if (e.getRowIndexs().length > 0 && !collection.isEmpty()) {
                Long id = (Long) this.getModel().getDataEntity(true).getPkValue();
                for (int i = 0; i < e.getRowIndexs().length; i++) {
                    int index = e.getRowIndexs()[i];
                    Long entryid = (Long) collection.get(index).getPkValue();
                    if (TripCommonUtil.checkTripExistOrder(id, entryid)) {
                        e.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("当前行程存在关联的商旅订单，不可删除。",
                            "TripReqBill_1", "fi-er-formplugin"));
                        return;
                    }
                }
            }
        }
    }

}
