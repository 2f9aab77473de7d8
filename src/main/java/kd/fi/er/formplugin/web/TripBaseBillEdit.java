/*
 * Runs the edit form shared by travel request and travel reimbursement bills. It registers clicks
 * on the trip card entry, its labels and toolbar items, and opens a modal trip-entry editor. It
 * keeps currency, paying company, trip type and the settlement-rate lock in step with header
 * changes. After creating, loading or copying a bill, the lifecycle hooks refresh the
 * multi-destination and multi-traveler flags. beforeDoOperation and afterAddRow share the
 * page-cache key "istripentrycopy": the first sets it when selected expense rows are copied, the
 * second reads and clears it to re-apply the copied amounts. closedCallBack applies the
 * change-applier dialog result between two extension-plugin calls, either rewriting
 * applier-related data or handing a UserCurrentDeptInfo back to the parent and closing.
 */
package kd.fi.er.formplugin.web;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.CopyEntryRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.ext.helper.ErExtHelper;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.CreditLevelServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.BillRelateUtils;
import kd.fi.er.business.utils.CalculateTripSumUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripBillTravelerUtils;
import kd.fi.er.business.utils.TripReimOpenTypeUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.constant.ErTripReimburseBillConstant;
import kd.fi.er.common.model.UserCurrentDeptInfo;
import kd.fi.er.formplugin.daily.web.workflow.ErMobWorkFlowOtherViewEditUtils;
import kd.fi.er.model.FormModel;
import kd.sdk.fi.er.extpoint.dailyreimbursebill.ISuperClosedCallBack;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Extends the core bill edit plugin and also listens for row clicks on the trip card entry, so
 * both control clicks and card row clicks reach this class.
 */
public class TripBaseBillEdit extends CoreBaseBillEdit implements RowClickEventListener {

    private static final Log log = LogFactory.getLog(TripBaseBillEdit.class);

    /**
     * Control keys handled in click(): this label edits the current trip row, while the two add
     * labels and the third card panel start a new trip row.
     */
    public static final String UPDATE_TRIP_ENTRY = "updatetripentry";

    public static final String ADD_TRIP_LABEL1 = "addtriplabel1";

    public static final String ADD_TRIP_LABEL2 = "addtriplabel2";

    public static final String CARDENTRY_FLEXPANELAP3 = "cardentryflexpanelap3";

    public static final String BTN_RELATE = "bar_relate";

    /**
     * Form id of the modal order viewer that the view-order toolbar item opens, passing the
     * request bill numbers from getReqbillnos.
     */
    private static final String formId = "er_travel_up_order";

    private static final String BAR_VIEWORDER = "bar_vieworder";

    /**
     * The listed keys are the labels, card panels and toolbar items whose clicks click() and
     * itemClick() switch on; a key missing here never reaches those handlers.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[] { UPDATE_TRIP_ENTRY, ADD_TRIP_LABEL1, ADD_TRIP_LABEL2, BTN_RELATE, CARDENTRY_FLEXPANELAP3, BAR_VIEWORDER, "cardentryflexpanelap",
                "cardentrymulwayto", "cardentryflexpanelap128", "cardentryflexpanelap121", "cardentryflexpanelap4", "cardentryflexpanelap19", "cardentryflexpanelap1",
                "cardentryflexpanelap41", "cardentryflexpanelap6", "cardentryflexpanelap12", "cardentryflexpanelap13", "cardentryflexpanelap14" });
        // The row-click listener is added only when "tripentry" is a CardEntry, so layouts that
        // use another control type for trips skip it without a cast error.
        Control tripEntry = getControl("tripentry");
        if (tripEntry instanceof CardEntry) {
            ((CardEntry)tripEntry).addRowClickListener(this);
        }
    }

    /**
     * For a new bill the visibility flags are set first, then the paying company is derived from
     * whatever cost company the new bill starts with.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        CommonServiceHelper.setMulWayToVisible(this.getModel(), this.getView());
        CommonServiceHelper.setIsMulTravelers(this.getModel(), this.getView());

        // 设置支付公司
        setFundingOrg();

    }

    /**
     * Runs after data is bound, so it can repair values the bound bill lacks and adjust controls
     * that depend on the opening context.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();

        // When the bound bill has no currency, the base currency is looked up from the applier
        // company and cost company and written back; beforeDoOperation blocks save and submit if
        // it is still empty.
        Object currencyDO = model.getValue("currency");
        // 本位币为空时重新获取
        if (currencyDO == null) {
            Long companyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
            Long costCompanyId = ErCommonUtils.getPk(this.getModel().getValue("costcompany"));
            Long currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(companyId, costCompanyId);
            log.info("再次获取本位币，companyId={}, costCompanyId={}, currencyId={}", companyId, costCompanyId, currencyId);
            this.getModel().setValue("currency", currencyId);
        }

        /** S 设置支付公司 **/
        if (model.getDataEntity().getDataEntityState().isPushChanged() && isNeedToSetFundingOrg()) {
            Object paycompany = model.getValue("paycompany");
            if (paycompany == null) {
                setFundingOrg();
            }
        }
        /** E 设置支付公司 **/

        // 未启用差旅服务时隐藏查看订单按钮
        Boolean haveEnbleServer = TripCommonUtil.getEnbleServer();
        if (!haveEnbleServer) {
            getView().setVisible(false, new String[] { BAR_VIEWORDER });
        }
        // When the parent page is the "tra_apphome" home page and a close callback exists, the
        // callback class is redirected to the home-page plugin; cacheFormShowParameter stores the
        // changed parameter so the redirect survives.
        IFormView parentView = getView()
            .getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        if (parentView != null && "tra_apphome".equalsIgnoreCase(parentView.getEntityId())
                && getView().getFormShowParameter() != null) {
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            CloseCallBack closeCallBack = formShowParameter.getCloseCallBack();
            if (closeCallBack != null) {
                closeCallBack.setClassName("kd.fi.er.formplugin.web.TripAppHomeMainPagePlugin");
                getView().cacheFormShowParameter();
            }
        }
    }

    // 设置支付公司，取决于费用承担公司的账套的支付公司
    private void setFundingOrg() {
        IDataModel model = this.getModel();
        Object costCompany = model.getValue("costcompany");
        if (isNeedToSetFundingOrg() && costCompany != null) {
            log.info("开始设置支付公司");
            DynamicObject fundingCompany =
                    CoreBaseBillServiceHelper.getFundingOrg((DynamicObject)costCompany);
            this.getModel().setValue("paycompany", fundingCompany);
        }
    }

    // 是否需要设置支付公司
    protected boolean isNeedToSetFundingOrg() {
        log.info("需要设置支付公司");
        return true;
    }

    // 是否需要自己获取支付公司的逻辑
    protected DynamicObject customerGetFundingOrg() {
        return null;
    }

    /**
     * Loaded bills also get the payer name prepared for editing, which new and copied bills do
     * not.
     */
    @Override
    public void afterLoadData(final EventObject e) {
        super.afterLoadData(e);
        IDataModel model = this.getModel();

        CommonServiceHelper.setMulWayToVisible(model, this.getView());
        CommonServiceHelper.setPayerNameInEditStatus(model);

         CommonServiceHelper.setIsMulTravelers(this.getModel(), this.getView());
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        CommonServiceHelper.setMulWayToVisible(this.getModel(), this.getView());
        CommonServiceHelper.setIsMulTravelers(this.getModel(), this.getView());
    }

    /**
     * Only the "pushdown" item is checked; any other key passes through without cancelling.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.itemClick(evt);
        IFormView view = getView();
        String key = evt.getItemKey();
        switch (key) {
            case "pushdown":
            DynamicObject tripreqbillInfo = getModel().getDataEntity(true);
            // 校验申请单可被报销单引用的次数
            int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(
                ErCommonUtils.getPk(tripreqbillInfo.getDynamicObject("company")),
                "reqbilltoreimbursecount");
            if (reqbilltoreimbursecount == 0 && BillRelateUtils.existReimburse(tripreqbillInfo, getView())) {
                // 被关联过 并且引用次数已经为0次时 不允许再关联
                evt.setCancel(true);
                return;
            }
            // The order utility takes a list, so the single bill is wrapped; any non-blank warning
            // about unused orders cancels the push and is shown as a tip.
            List<Object> reqBillList = new ArrayList();
            reqBillList.add(tripreqbillInfo);
            String warningStr = TripNotReimbursedOrderUtil.getNotUsedOrderWarningStrByReq(reqBillList);
            if (StringUtils.isNotBlank(warningStr)) {
                evt.setCancel(true);
                view.showTipNotification(warningStr);
                return;
            }
            break;
            default:
            break;
        }
    }

    /**
     * The view-order item opens the order viewer modally in view mode, passing the bill numbers
     * from getReqbillnos under "billnos".
     */
    @Override
    public void itemClick (ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case BAR_VIEWORDER:
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId(formId);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                Map<String,Object> customParam = showParameter.getCustomParams();
                customParam.put("billnos", getReqbillnos(this.getView().getEntityId()));
                customParam.put("opttype", "view");
                this.getView().showForm(showParameter);
            break;
            default:
            break;
        }

    }

    /**
     * The clicked control's key picks the action: the update label edits the current trip row with
     * editing enabled, the add labels pass -1 so the editor starts a new row, and the card panels
     * open the current row read-only.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        String entityId = this.getView().getEntityId();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        String billStatus = dataEntity.getString("billstatus");
        switch (key) {
            case UPDATE_TRIP_ENTRY:
                int tripEntryIndex = model.getEntryCurrentRowIndex("tripentry");
                openTripExpenseEntry(tripEntryIndex, true);
                break;
                case ADD_TRIP_LABEL1:
                case ADD_TRIP_LABEL2:
                case CARDENTRY_FLEXPANELAP3:
                openTripExpenseEntry(-1, true);
                break;
            case "cardentryflexpanelap12":
            case "cardentryflexpanelap13":
            case "cardentryflexpanelap14":
            case "cardentryflexpanelap":
            case "cardentrymulwayto":
            case "cardentryflexpanelap128":
            case "cardentryflexpanelap121":
            case "cardentryflexpanelap4":
            case "cardentryflexpanelap19":
            case "cardentryflexpanelap1":
            case "cardentryflexpanelap41":
            case "cardentryflexpanelap6":
            // Shared-service request bills and bills in status A or D never open the editor from
            // the card panels.
            if (!"er_tripreqbill_ssc".equals(entityId)
                    && !"A".equals(billStatus)
                    && !"D".equals(billStatus)) { // 共享中心单据及A、D状态的单据不打开行程编辑
                int tripEntryIdx = model.getEntryCurrentRowIndex("tripentry");
                openTripExpenseEntry(tripEntryIdx, false);
            }
            // On reimbursement bills the trip sum label is refreshed for the current row after any
            // card panel click, whether or not the editor was opened.
            if(ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId())) {
                CalculateTripSumUtil.setTripSumLabel(getView(),getView().getModel().getEntryCurrentRowIndex("tripentry"));
            }
            break;
            default:
            break;
        }
    }

    /**
     * Collects the request bill numbers to show in the order viewer. A request entity yields its
     * own bill number; a reimbursement entity yields each distinct non-empty "applybillno" from
     * its write-off rows; any other entity, or a bill with no number, yields an empty set.
     * Example: write-off rows with numbers X, X and empty give {X}.
     */
    private Set<String> getReqbillnos(String entityId) {
        Set<String> billnos = new HashSet<>();
        String billno = getModel().getDataEntity(true).getString("billno");
        if(null == billno) {
            return billnos;
        }
        if(!ErEntityTypeUtils.isTripReimburseBill(entityId)
                && !"er_tripreimbill_grid".equals(entityId)
                && !"er_layout_tripreimburse".equals(entityId)) {
            if(ErEntityTypeUtils.isTripReqBill(entityId)
                    || "er_layout_tripreqbill".equals(entityId)
                    || "er_tripreqbill_ssc".equals(entityId)) {
                billnos.add(billno);
            }
        } else {
            DynamicObjectCollection writeOffApplyEntry = getModel().getDataEntity(true).getDynamicObjectCollection("writeoffapply");
            if(null == writeOffApplyEntry) {
                return billnos;
            }
            for (DynamicObject dynamicObject : writeOffApplyEntry) {
                String reqBillno = dynamicObject.getString("applybillno");
                if(null != reqBillno && !reqBillno.isEmpty()) {
                    billnos.add(reqBillno);
                }
            }
        }
        return billnos;
    }

    /**
     * Builds the parameters for the trip-entry editor and shows it modally. A row index of -1
     * tells the editor to add a row; isEnable false opens it read-only. An extension plugin can
     * veto the opening.
     */
    public void openTripExpenseEntry(int tripEntryRowIndex, boolean isEnable) {
        IDataModel model = this.getModel();
        String formName = model.getDataEntityType().getName();
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("tripEntryRowIndex", tripEntryRowIndex);
        // 放入工作流相关参数
        ErMobWorkFlowOtherViewEditUtils.setWorkFlowParams(customParam, getView());
        customParam.put("isEnable", isEnable);
        customParam.put("formId", formName);
        // The hook runs after the row index, workflow values, isEnable and formId are added but
        // before isSsc and the three header flags, so a subclass value under one of those later
        // keys is overwritten.
        preInitCustom(customParam, tripEntryRowIndex);
        // The entity id is lower-cased first, so shared-service request and reimbursement forms
        // are recognised whatever the case of their id.
        if ("er_tripreqbill_ssc".equals(this.getView().getEntityId().toLowerCase())
            || "er_tripreimbursebill_ssc".equals(this.getView().getEntityId().toLowerCase())) {
            customParam.put("isSsc", true);
        }
        customParam.put("isquerybudget", (Boolean)model.getValue("isquerybudget"));
        customParam.put("istravelers", model.getValue("istravelers"));
        customParam.put("ismulwayto", model.getValue("ismulwayto"));
        FormModel formModel =
            new FormModel(getTripEntryEditForm(), ResManager.loadKDString("行程信息", "TripBaseBillEdit_0", "fi-er-formplugin", new Object[0]),
                "1", true, customParam);
        formModel.setShowType(ShowType.Modal);

        Object[] parma = new Object[]{getView(), getModel(), customParam};
        Boolean boo = Boolean.TRUE;
        // Extension plugins registered for this case receive the view, the model and the parameter
        // map, so they can still change the map; only a non-null first result is used, and false
        // suppresses the form.
        List<Object> result = ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_SUPERBEFORESHOWFORM, new Object[]{
                TripBaseBillEdit.class, formName, Boolean.TRUE, parma});

        if (!result.isEmpty() && result.get(0) != null) {
            boo = (Boolean)result.get(0);
        }
        if (boo) {
            ShowPageUtils.showPage(formModel, this);
        }
    }

    /**
     * Subclasses can return a different editor form id; the default editor is used otherwise.
     */
    protected String getTripEntryEditForm() {
        return "er_tripentryedit";
    }

    /**
     * Empty hook for subclasses to add or change editor parameters for the given row before the
     * form opens.
     */
    protected void preInitCustom(Map<String, Object> customParam, int tripEntryRowIndex) {}

    @Deprecated
    protected BigDecimal refreshExchangeRate(DynamicObject entryCurrency, String exchangeRateProp) {
        IDataModel model = this.getModel();

        BigDecimal exchangeRate = BigDecimal.ONE;

        DynamicObject currency = (DynamicObject)model.getValue("currency");
        DynamicObject company = (DynamicObject)model.getValue("company");
        DynamicObject costCompany = (DynamicObject)model.getValue("costcompany");
        if (entryCurrency != null && currency != null && company != null) {
            Long srcCurrencyId = (Long)entryCurrency.getPkValue();
            Long targetCurrencyId = (Long)currency.getPkValue();

            Map<String, Object> exchangeRateFromSysParams = CommonServiceHelper
                .getExchangeRateFromSysParams(company, costCompany, srcCurrencyId, targetCurrencyId, model);
            // 汇率
            exchangeRate = ObjectUtils.defaultIfNull((BigDecimal)exchangeRateFromSysParams.get("exchangeRate"), BigDecimal.ONE);
        }

        return exchangeRate;
    }

    /**
     * Returns the whole result map of the system-parameter rate lookup from the entry currency to
     * the bill currency; when an input is missing it returns an empty map, so callers must cope
     * with absent keys.
     */
    protected Map<String, Object> refreshExchangeRate(String exchangeRateProp, DynamicObject entryCurrency) {
        IDataModel model = this.getModel();
        DynamicObject currency = (DynamicObject)model.getValue("currency");
        DynamicObject company = (DynamicObject)model.getValue("company");
        DynamicObject costCompany = (DynamicObject)model.getValue("costcompany");
        if (entryCurrency != null && currency != null && company != null) {
            Long srcCurrencyId = (Long)entryCurrency.getPkValue();
            Long targetCurrencyId = (Long)currency.getPkValue();
            return CommonServiceHelper.getExchangeRateFromSysParams(company, costCompany, srcCurrencyId, targetCurrencyId, model);
        }
        return new HashMap<>();
    }

    /**
     * Shows the amount to settle in the total label. On reimbursement bills the passed amount is
     * replaced: the sum of "entryappamount" over every expense row of every trip row, leaving out
     * monthly-settled rows, minus the sum of loan clear amounts. Example: expense rows 300, 200
     * and a monthly-settled 100, with loans cleared of 150, give 300 + 200 - 150 = 350.
     */
    public void refreshEncashamountlabel(BigDecimal amount) {
        IDataModel model = this.getModel();
        if (ErEntityTypeUtils.isTripReimburseBill(getView().getEntityId())
            || "er_tripreimbursebill_ssc".equalsIgnoreCase(getView().getEntityId())) {
            // 计算结算金额
            BigDecimal entryAmountWithoutMonthlySettlementTotal =
                model.getDataEntity(true).getDynamicObjectCollection("tripentry").stream()
                    .flatMap(tripEntry -> tripEntry.getDynamicObjectCollection("entryentity").stream())
                    .filter(entryEntity -> !StringUtils.equalsIgnoreCase(entryEntity.getString("settlementtype"),
                        ErTripReimburseBillConstant.SettlementType.MonthlySettlement.getValue()))
                    .map(entryEntity -> entryEntity.getBigDecimal("entryappamount")).reduce((a, b) -> a.add(b))
                    .orElse(BigDecimal.ZERO);

            BigDecimal loanClearAmountTotal = BigDecimal.ZERO;
            if (model.getEntryRowCount("clearloanentry") > 0) {
                loanClearAmountTotal = model.getDataEntity(true).getDynamicObjectCollection("clearloanentry").stream()
                    .map(clearLoanEntry -> clearLoanEntry.getBigDecimal("loanclearamount")).reduce((a, b) -> a.add(b))
                    .orElse(BigDecimal.ZERO);
            }
            BigDecimal encashAmount = entryAmountWithoutMonthlySettlementTotal.subtract(loanClearAmountTotal);

            // The computed value is written between beginInit and endInit, so it is set as
            // initialisation rather than as a user edit.
            model.beginInit();
            model.setValue("encashamount", encashAmount);
            model.endInit();
            amount = encashAmount;
        }

        Label encashamountlabel = (Label)this.getControl("totalencashamountlabel");
        // Without a currency the label has no sign, uses 4 decimal places, and the amount is not
        // rescaled.
        String currencySign = "";
        // 确保金额精度正确
        int amountPrecition = 4;
        DynamicObject currency = (DynamicObject)model.getValue("currency");
        if (currency != null) {
            currencySign = currency.getString("sign");
            amountPrecition = currency.getInt("amtprecision");
            // Rounding mode 4 is BigDecimal.ROUND_HALF_UP; with an amount precision of 2, 12.345
            // becomes 12.35.
            amount = amount.setScale(amountPrecition, 4);
        }

        String amountStr = AmountFormatsUtil.getLabelAmountAfterFormat(currencySign, amount, amountPrecition);
        encashamountlabel.setText(amountStr);
    }

    @Deprecated
    public void refreshTripEntryAmount(DynamicObject tripEntry,final String amountField, final String tripAmountField,final String oriTripAmountField) {
        IDataModel model = this.getModel();

        TripReimburseServiceHelper.updateTripEntryAmount(model);
    }

    /**
     * Locks the settlement rate cell in the given row when the settlement currency equals the bill
     * currency, and unlocks it otherwise. An empty settlement currency falls back to the bill
     * currency, so the cell is locked; when both are empty, both ids stay 0 and the cell is also
     * locked.
     */
    protected void isLockAccexchangeByAccCurrency(int rowIndex, DynamicObject accountCurrency) {
        IDataModel model = this.getModel();
        DynamicObject currencyObj = (DynamicObject)model.getValue("currency");
        Long currencyId = 0L;
        if (currencyObj != null) {
            currencyId = (Long)currencyObj.getPkValue();
        }
        if (accountCurrency == null) {
            accountCurrency = (DynamicObject)model.getValue("currency");
        }
        Long accountCurrencyId = 0L;
        if (accountCurrency != null) {
            accountCurrencyId = (Long)accountCurrency.getPkValue();
        }
        // 结算币种与本位币相同时锁定结算汇率
        if (currencyId.equals(accountCurrencyId)) {
            this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"accexchangerate"});
        } else {
            this.getView().setEnable(Boolean.valueOf(true), rowIndex, new String[]{"accexchangerate"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read, so the new value and row index come from
        // the first changed row.
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // 结算币种变化时锁定或解锁结算汇率
        if (StringUtils.equalsIgnoreCase(propName, "accountcurrency")) {
            isLockAccexchangeByAccCurrency(rowIndex, (DynamicObject)newValue);
        }
        // A new applier, or a switch of the travelers flag, reloads the default travelers.
        if(StringUtils.equalsIgnoreCase(propName,"applier")
                || StringUtils.equalsIgnoreCase(propName,"istravelers")){
            TripBillTravelerUtils.initGetTravelerDefaultValue(this.getModel());
        }

        // The trip type check runs only when the form has a "triptype" property; the type is kept
        // when the base-data filter for the new company still finds its id, and cleared when no
        // row matches.
        IDataEntityProperty tripTypeProp = this.getModel().getProperty("triptype");

        if (StringUtils.equals("company", propName) && newValue != null && tripTypeProp != null) {
            Long companyId = ErCommonUtils.getPk(newValue);
            DynamicObject tripType = (DynamicObject)this.getModel().getValue("triptype");
            if (tripType != null) {
                Long tripTypeId = ErCommonUtils.getPk(tripType);
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_triptype", companyId);
                QFilter tripyTypeIdFilter = new QFilter("id", "=", tripTypeId);
                DynamicObject tripTypeDym = QueryServiceHelper.queryOne("er_triptype", "id", new QFilter[] {baseDataFilter, tripyTypeIdFilter});
                if (tripTypeDym == null){
                    // 未查询到该公司下有该差旅申请类型，清空
                    this.getModel().setValue("triptype",null);
                }
            }
        }

        // 修改费用承担公司后，设置支付公司
        if (StringUtils.equals("costcompany", propName) && newValue != null) {
            setFundingOrg();
            InvoiceUtils.changeAutoInvoice(getModel(),getView(),(Long)((DynamicObject)newValue).getPkValue());
        }

        if(StringUtils.equals("payer",propName)){
            // 参数设置：结算信息获取币种是否关联收款方根据信息
            IDataModel model = getModel();
            // Without an applier company the parameter stays "0", so the settlement fields are
            // never cleared in that case.
            String isgetaccountcurrency = "0";
            if(getModel().getValue("company") !=null){
               isgetaccountcurrency =  SystemParamterUtil
                .isgetaccountcurrency((Long)((DynamicObject)model.getValue("company")).getPkValue());
            }
            DynamicObject payer = (DynamicObject)newValue;

            // 收款方未设置币种时，清空结算币种、汇率及金额
            if ("1".equals(isgetaccountcurrency)
                && payer != null && payer.getDynamicObject("CURRENCY") == null) {
                // Currency, quote type and rate are written inside the init block, while the two
                // amounts are set after it; updateView then redraws the three cells that were
                // written during initialisation.
                model.beginInit();
                model.setValue("accountcurrency", null, rowIndex);
                model.setValue("accquotetype", "0", rowIndex);
                model.setValue("accexchangerate", BigDecimal.ZERO, rowIndex);
                model.endInit();
                model.setValue("orireceiveamount", BigDecimal.ZERO, rowIndex);
                model.setValue("receiveamount", BigDecimal.ZERO, rowIndex);
                ErCommonUtils.updateView(getView(), rowIndex,
                    new String[] {"accexchangerate", "accountcurrency", "accquotetype"});
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // 保存提交前校验，本位币与申请人公司不能为空
        if (StringUtils.equalsIgnoreCase(operateKey, "save") || StringUtils.equalsIgnoreCase(operateKey, "submit")) {

            boolean cancel = false;

            IDataModel model = this.getModel();

            if (model.getValue("currency") == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请联系管理员设置本位币。", "TripBaseBillEdit_1", "fi-er-formplugin", new Object[0]));
                cancel = true;
            }

            // 申请人公司不能为空！
            if (model.getValue("company") == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("申请人公司不能为空。", "TripBaseBillEdit_2", "fi-er-formplugin", new Object[0]));
                cancel = true;
            }

            // The cancel flag is only set, never reset, so a cancellation made by the parent or
            // another plugin is kept.
            if (!args.isCancel() && cancel) {
                args.setCancel(cancel);
            }
        }

        /**
         * 复制行时做标记，供新增行后重新设置金额
         */
        if (StringUtils.equals(operateKey, "copyentryentityrow")) {
            // The entry to copy defaults to "entryentity" unless the operation parameters name
            // another; the copy marker is stored only when that grid has selected rows.
            String entryId = "entryentity";
            CopyEntryRow copyEntryRow = (CopyEntryRow)args.getSource();
            if (copyEntryRow.getParameter().containsKey("entryId")) {
                entryId = copyEntryRow.getParameter().get("entryId").toString();
            }
            EntryGrid grid = this.getView().getControl(entryId);

            int[] rowsIndex = grid.getSelectRows();
            if (rowsIndex.length > 0) {
                this.getPageCache().put("istripentrycopy", "true");
            }

        }

    }

    /**
     * Settlement rows get their default currency. For expense rows added by a copy, the amount is
     * reset and re-applied so that dependent amounts are recalculated.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        if ("accountentry".equalsIgnoreCase(entryName)) {
            PayeeServiceHelper.defualtCurrencySetting(e, getModel(), getView());
        }
        IDataModel model = getModel();
        /**
         * 复制的行先清零再重新设置金额，以触发金额联动
         */
        Boolean isCopy = Boolean.valueOf(this.getPageCache().get("istripentrycopy"));
        this.getPageCache().remove("istripentrycopy");

        isCopy = (isCopy == null) ? Boolean.FALSE : isCopy;

        if (StringUtils.equals(entryName, "entryentity")) {

            // Added expense rows belong to the currently selected trip row, so that row's index is
            // used as the parent index for every write.
            int parentIndex = getModel().getEntryCurrentRowIndex("tripentry");
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            if (rowDataEntities.length > 0) {

                for (RowDataEntity rowDataEntity : rowDataEntities) {
                    int rowIndex = rowDataEntity.getRowIndex();
                    if (isCopy.booleanValue()) {
                        BigDecimal amount = BigDecimal.ZERO;
                        // If the copied amount cannot be read it falls back to zero.
                        try {
                            amount = rowDataEntity.getDataEntity().getBigDecimal("orientryamount");
                        } catch (Exception msg) {
                            amount = BigDecimal.ZERO;
                        }
                        // Writing zero first and then the original amount makes the field actually
                        // change, so dependent amounts are recalculated; writing the same value
                        // once would not be a change.
                        model.setValue("orientryamount", BigDecimal.ZERO, rowIndex, parentIndex);
                        model.setValue("orientryamount", amount, rowIndex, parentIndex);

                    }
                }

            }

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        String actionId = event.getActionId();
        IDataModel model = getView().getModel();
        if ("er_changeapplier".equals(actionId)) {
            // Extension plugins are asked first; if beforeClosedCallBack returns false the
            // built-in handling is skipped, while afterClosedCallBack still runs at the end.
            PluginProxy<ISuperClosedCallBack> pluginProxy = PluginProxy.create(null, ISuperClosedCallBack.class, "FI_ER_SUPERCLOSEDCALLBACK", null);
            AtomicBoolean b = new AtomicBoolean(true);
            pluginProxy.callReplace(plugin -> {
                b.set(plugin.beforeClosedCallBack(TripBaseBillEdit.class, "er_changeapplier", Boolean.TRUE,
                        new Object[] {getView(), event.getReturnData()}));
                return null;

            });
            if (b.get() && event.getReturnData() != null) {
                Map<?, ?> map = (Map)event.getReturnData();
                long deptId = Long.parseLong(map.get("deptId").toString());
                String userId = map.get("consignorId").toString();
                String newtel = map.get("newtel").toString();
                // On reimbursement bills a change of open type for the new applier and company
                // cannot be handled in place: a UserCurrentDeptInfo goes back to the parent, the
                // parent is told to act, and this view closes. beforeClosed recognises that return
                // data and skips the unsaved-data prompt.
                if (ErEntityTypeUtils.isTripReimburseBill(model.getDataEntityType().getName())) {
                    // 判断申请人是否修改了公司，若修改了公司，关闭当前单据，重新打开一张新的单据，若只修改部门或公司不变，则走下方逻辑
                    Long oldCompanyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
                    if (!TripReimOpenTypeUtils.isSameType(getView(), Long.valueOf(userId), oldCompanyId,
                        Long.valueOf(map.get("newCompanyId").toString()))) {
                        // 不同类型，处理数据后关闭当前窗口
                        UserCurrentDeptInfo ucdi = new UserCurrentDeptInfo(Long.parseLong(userId), deptId,
                            Long.parseLong(map.get("newCompanyId").toString()), oldCompanyId);
                        getView().returnDataToParent(ucdi);
                        getView().setReturnData(ucdi);
                        getView().sendFormAction(getView().getParentView());
                        getView().close();
                        return;
                    }
                }

                // The current applier must be set, since its id is compared with the chosen user.
                DynamicObject applier = (DynamicObject)model.getValue("applier");
                String applierId = applier.getPkValue().toString();

                IPageCache pageCache = getView().getService(IPageCache.class);
                // Photo, phone and the cached consignor change only when a different user was
                // chosen; position, company, department and cost department below are rewritten
                // even when the applier stays the same.
                if (!applierId.equals(userId)) {

                    model.setValue("applier", Long.valueOf(userId));
                    DynamicObject newapplier = (DynamicObject)model.getValue("applier");
                    String applierPicUrl = ErCommonUtils.getUserImageFullPath(Long.valueOf(userId));
                    Image applierPic = (Image)getControl("applierpic");
                    applierPic.setUrl(applierPicUrl);
                    model.setValue("tel", newtel);
                    ((Label)getView().getControl("telv")).setText(newtel);
                    pageCache.put("consignorId", userId);
                }
                model.setValue("applierpositionstr", (String)map.get("newPositionStr"));
                ((Label)getView().getControl("applierpositionv")).setText((String)map.get("newPositionStr"));
                model.setValue("company", map.get("newCompanyId"));
                model.setValue("org", Long.valueOf(deptId));
                model.setValue("costdept", Long.valueOf(deptId));
                // Show type "3" recomputes the header cost company from the department's
                // accounting org; type "2" instead resets the cost department and company of the
                // first trip row, and only when at least one trip row exists.
                String shouwType = CommonServiceHelper.getBillCostOrgShowType(getView());// 费用承担公司显示方式

                // 按显示方式重设费用承担公司或首行行程的承担部门及公司
                if ("3".equals(shouwType)) {
                    Long costCompany = CoreBaseBillServiceHelper.getAccountOrgId(Long.valueOf(deptId));
                    model.setValue("costcompany", costCompany);
                }
                else if ("2".equals(shouwType) && this.getModel().getEntryRowCount("tripentry") > 0) {
                    model.setValue("entrycostdept", Long.valueOf(deptId), 0);
                    model.setValue("entrycostcompany", CoreBaseBillServiceHelper.getAccountOrgId(Long.valueOf(deptId)), 0);
                }
                pageCache.put("newtel", newtel);
                CommonServiceHelper.setMulWayToVisible(this.getModel(), this.getView());
                CommonServiceHelper.setIsMulTravelers(this.getModel(), this.getView());
                // When the new applier's setup does not allow several travelers, the travelers
                // flag is turned off.
                if (model.getValue("ismultravelers") != null && !(Boolean)model.getValue("ismultravelers")) {
                model.setValue("istravelers", Boolean.valueOf(false));
            }

                // 根据申请人公司 、费用公司 获取本位币
                Long currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(model.getValue("company"),
                    model.getValue("costcompany"));
                model.setValue("currency", currencyId);

                // 切换申请人需重新计算行程金额
                sumTirpEntryAmount();

                // 切换申请人需计算本币实付金额
                if (ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId())) {
                    AmountChangeUtil.refreshPayAmount(this.getView(), this.getModel(),
                        (String)this.getModel().getValue("loanchecktype"));
                }
                AmountChangeUtil.showPayAmountLable(model, (Label)this.getControl("totalencashamountlabel"), "encashamount");

                // 根据申请人切换信用等级
                String creditlevelStr = CreditLevelServiceHelper.getCreditLevelByUserAndView(userId, this.getView());
                if (StringUtils.isEmpty(creditlevelStr)) {
                    this.getView().setVisible(Boolean.FALSE, new String[] {"creditlevel"})
                    ;
                } else {
                    ((Label)this.getControl("creditlevel")).setText(creditlevelStr);
                }

                //更新申请人可用差旅申请，只有报销单切换申请人的时候才需要进行切换
                if(ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId()) && !applierId.equals(userId)) {
                    DynamicObjectCollection writeOffApply = model.getDataEntity(true).getDynamicObjectCollection("writeoffapply");
                    if(null != writeOffApply && !writeOffApply.isEmpty()) {
                        Set<String> applyBillNo = writeOffApply.stream().map(v -> v.getString("applybillno")).collect(Collectors.toSet());
                        QFilter qFilter = new QFilter("tripentry.travelers.fbasedataid_id","=",Long.valueOf(userId));
                        qFilter.or("applier.id","=",Long.valueOf(userId));
                        qFilter.and("billno","in",applyBillNo);
                        DynamicObjectCollection bills = QueryServiceHelper.query("er_tripreqbill", "billno", new QFilter[] {qFilter});
                        if(null == bills || bills.size() == 0) {
                            // 没有可用申请单时清空核销申请分录
                            model.deleteEntryData("writeoffapply");
                        }else {
                            // 返回结果中不在写前申请单号列表则删除写前行
                            Set<String> billno = bills.stream().map(v -> v.getString("billno")).collect(Collectors.toSet());
                            // Indexes to delete are collected in order and the array is trimmed to
                            // the count found. Example: 3 rows where rows 0 and 2 are not returned
                            // give deleteIndex {0, 2, 0}, trimmed to {0, 2}.
                            int index = 0;
                            int [] deleteIndex = new int[writeOffApply.size()];
                            for(int i = 0; i < writeOffApply.size(); i++) {
                                DynamicObject row = writeOffApply.get(i);
                                if(!billno.contains(row.getString("applybillno"))) {
                                    deleteIndex[index++] = i;
                                }
                            }
                            model.deleteEntryRows("writeoffapply", Arrays.copyOf(deleteIndex, index));
                        }
                    }
                }

                // 非出差申请单或需借款时，按新申请人同步收款信息
                String formId = (String)model.getValue("formid");
                boolean isLoan = (boolean)model.getValue("isloan");
                if (!ErEntityTypeUtils.isTripReqBill(formId) || isLoan) {
                    CoreBaseBillServiceHelper.changeAccountEntry(model, Long.valueOf(userId));
                }
            }

            // 切换申请人后
            pluginProxy.callReplace(plugin -> {
                plugin.afterClosedCallBack(TripBaseBillEdit.class, "er_changeapplier", Boolean.TRUE, new Object[] {getView(), event.getReturnData()});
                return null;
            });
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 防止关闭时弹出保存提示
        if (e.getSource() instanceof BillView)
            if (((BillView)e.getSource()).getReturnData() instanceof UserCurrentDeptInfo) {
                e.setCheckDataChange(false);
            }
    }

}
