/*
 * Keeps trip-standard data on travel bills in step with the bill's contents, and marks detail rows
 * that exceed the standard. The lifecycle hooks (copy, new, load, bind) first copy the company's
 * control parameters onto header flags through setStdControlFieldOnBillHead, then run
 * updateAllStd. updateAllStd fills per-action caches, builds a shared StdPreCalContext and walks
 * every trip card (tripentry) and its detail rows (entryentity). propertyChanged recomputes only
 * the rows an edit affects. beforeDoOperation rechecks on submit and may cancel it behind a
 * confirmation that confirmCallBack later replays.
 */
package kd.fi.er.formplugin.web.tripstandard;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.tripstd.context.StdPreCalContext;
import kd.fi.er.business.tripstd.context.data.DepCompanyObj;
import kd.fi.er.business.tripstd.context.data.IncludeEmployeeObj;
import kd.fi.er.business.tripstd.context.data.UserComReimLevelObj;
import kd.fi.er.business.tripstd.context.data.UserDynamicObj;
import kd.fi.er.business.tripstd.model.TripStandardDetail;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceProxy;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.CalculateTripSumUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripHighSeasonStandardUtil;
import kd.fi.er.business.utils.TripStandardCheckUtil;
import kd.fi.er.common.ControlMethodEnum;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.SettlementTypeEnum;
import kd.fi.er.common.constant.ErTripExpenseItemConstant;
import kd.fi.er.common.constant.formproperties.mainbill.trip.TripReimburseBill;
import kd.fi.er.common.type.SubsidiesDayParamEnum;
import kd.fi.er.formplugin.web.tripstandard.util.TripStandardUtils;
import kd.fi.er.formplugin.web.tripstandard.util.TripVehicleStandardUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 差旅单据差旅标准控制抽象插件
 */
public abstract class AbstractTripStdCtrlPlugin extends AbstractBillPlugIn {
    private  static Log logger = LogFactory.getLog(AbstractTripStdCtrlPlugin.class);
    private static final String OP_SUBMIT = "submit";//操作标识-提交
    private static final String OP_SAVE = "save"; //操作标识-保存
    /**
     * Operation variable that confirmCallBack puts on the replayed operation after the user
     * accepts the over-standard prompt. When confirmValidateStdBeforeOp finds it, the prompt is
     * skipped and the operation proceeds.
     */
    private static final String CONFIRM_AFTERSTDVALIDATE = "afterStdVdConfirm"; //操作变量：超标确认后
    /**
     * Expense item property holding the control type. updateAccdAndAllowanceStd and
     * calculateAllowanceAndSet read the same property name, "ctrltype", directly as a literal.
     */
    private static final String TRIPEXP_CTRLTYPE = "ctrltype";//差旅费用项目属性-控制方式
    protected static final String TRIPEXP_ATTRIBUTE = "attribute"; // 费用项目属性
    /**
     * Attribute value of subsidy items. Only rows with this attribute get delay days added to
     * caldaycount and have their original amount filled from the standard.
     */
    protected static String EXPENSE_ITEM_SUBSIDY = "1";//补助
    protected static final String EXPENSE_ITEM_ACCOMMODATION = "5";//住宿费
    /**
     * Arrays.asList(...).toString() of this array is the map key in both
     * groupDetailEntryByAttribute and getConfirmMessageForStd, so the two must keep building the
     * key the same way or the lookup returns null.
     */
    protected static final String[] ACCD_ALLOWANCE_ATTRIBUTE = {"5", "1"}; // 住宿费、补助差旅标准属性
    /**
     * Vehicle attributes. Their string form is the second grouping key, and rows with these
     * attributes are checked by seat grade rather than by amount.
     */
    protected static final String[] VEHIC_ATTRIBUTE = {"2", "4", "7"};// 交通工具差旅标准属性
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit mulSeatGrade = this.getView().getControl("mulseatgrade");
        if (mulSeatGrade != null) {
            mulSeatGrade.addBeforeF7SelectListener(new BeforeMulSeatgradeF7SelectListener("entryentity", "expenseitem"));
        }
    }

    /**
     * A copied bill gets fresh header flags first, because every later step reads them. Day counts
     * are then recomputed for every row. Last comes a full standard pass with both flags true, so
     * high-season days are reset and subsidy amounts are rewritten from the standard.
     */
    @Override
    public void afterCopyData(EventObject e) {
        setStdControlFieldOnBillHead();
        refreshAllCalDayCount();
        updateAllStd(true, true);
    }

    /**
     * New bills refresh the flags and run the standard pass with both flags false. High-season
     * days are then only lowered when they exceed the computed value, and subsidy amounts are not
     * rewritten from the standard.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        setStdControlFieldOnBillHead();
        updateAllStd(false, false);
    }

    /**
     * Loaded bills are handled like new ones: flags first, then a standard pass that neither
     * resets high-season days nor rewrites amounts.
     */
    @Override
    public void afterLoadData(EventObject e) {
        setStdControlFieldOnBillHead();
        updateAllStd(false, false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs only for bills produced by a push. For these the flags, day counts, high-season
        // days and standards are all rebuilt, so values carried over from the source bill are
        // replaced by the target company's rules.
        if (this.getModel().getDataEntity().getDataEntityState().isPushChanged()) {
            //差旅推送时标识
            IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            // When the parent page's cache has viewTripIndex, the per-action isDeleteEntryEntity
            // flag is set. While it is set, updateAccdAndAllowanceStd stops rewriting amounts for
            // items of control type "3".
            if(parentView != null && parentView.getPageCache().get("viewTripIndex") != null){
                ActionLocalCache.get().put("isDeleteEntryEntity", true);
            }
            this.setStdControlFieldOnBillHead();
            this.getModel().updateCache();
            // firstCalDayCount defaults to true, and it is stored as "false" once this block has
            // run. The day-count refresh therefore happens only on the first pushed bind of this
            // page, and later binds keep any day counts the user edited.
            boolean firstCalDayCount = Boolean.TRUE;
            if (getPageCache().get("firstCalDayCount") != null) {
                firstCalDayCount = Boolean.parseBoolean(getPageCache().get("firstCalDayCount"));
            }
            if (parentView != null && parentView.getPageCache().get("firstCalDayCount") != null) {
                firstCalDayCount = Boolean.parseBoolean(getPageCache().get("firstCalDayCount"));
            }

            if (firstCalDayCount) {
                this.refreshAllCalDayCount();
            }
            getPageCache().put("firstCalDayCount", "false");

            // High-season days are refreshed before the standard pass so that updateAllStd
            // compares amounts against current highseasondaycount values. The standard pass also
            // shows the price-standard hint text.
            this.refreshAllHighSeasonDay();
            this.updateAllStd(true, true); // 为了更新差旅标准，显示差旅价标信息
        }

        //绑定数据后 计算历史单据是否超标
        String billstatus = (String) getModel().getValue("billstatus");
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        // Bills in status "A" opened for edit have every row's subsidy amount recomputed. The
        // isafterbinddata page-cache flag is set around the loop so that calculateAllowanceAndSet
        // leaves control type "3" items alone here. The flag is removed afterwards, so later edits
        // are not affected.
        if ("A".equalsIgnoreCase(billstatus) && null != billShowParameter.getBillStatus() &&
                billShowParameter.getBillStatus().equals(BillOperationStatus.EDIT)) {
            DynamicObjectCollection tripEntryCollction = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
            getPageCache().put("isafterbinddata", "true");
            for (int tripEntryIndex = 0; tripEntryIndex < tripEntryCollction.size(); tripEntryIndex++) {
                DynamicObject tripEntry = tripEntryCollction.get(tripEntryIndex);
                DynamicObjectCollection detailEntryCollction = tripEntry.getDynamicObjectCollection("entryentity");
                for (int detailEntryIndex = 0; detailEntryIndex < detailEntryCollction.size(); detailEntryIndex++) {
                    // 重新计算补助金额
                    this.calculateAllowanceAndSet(detailEntryIndex, tripEntryIndex);
                }
            }
            getPageCache().remove("isafterbinddata");
        }
        String formId = this.getView().getFormShowParameter().getFormId();
        // The mobile detail page er_tripreimconsumer_mb skips the currency lock check. Every other
        // form runs it on each bind.
        if (!StringUtils.equals(formId, "er_tripreimconsumer_mb")) {
            checkIsTravelers();
        }
    }

    /**
     * 存在月结且明细币别与单据币别不同的明细时，勾选并锁定 iscurrency。
     */
    protected void checkIsTravelers() {
        // Only status "A" bills are changed. For any other status both the value and the enabled
        // state of iscurrency stay as they were.
        if (!"A".equals(this.getModel().getValue("billstatus"))) {
            return;
        }
        DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        DynamicObjectCollection tripEntryCollction = this.getModel().getEntryEntity("tripentry");
        // Scans every row of every trip card. The result is present only when some card has a row
        // that is month-settled, has a row currency, and whose currency pk differs from the header
        // currency's. Example: header currency X plus one month-settled row in currency Y gives
        // true, and iscurrency is ticked and locked.
        Optional<Boolean> ite = tripEntryCollction.stream().map(it -> it.getDynamicObjectCollection("entryentity")
                .stream().anyMatch(dynamicObject ->
                        SettlementTypeEnum.MONTH_SETTLEMENT.getCode().equals(dynamicObject.get("settlementtype")) && dynamicObject.get("entrycurrency")!=null && !dynamicObject.getDynamicObject("entrycurrency").getPkValue().equals(currency.getPkValue()))).filter(b -> b.equals(Boolean.TRUE)).findFirst();
        if (ite.isPresent()&& ite.get().booleanValue()) {
            // A page-cache marker records that iscurrency was forced on. The value is set between
            // beginInit and endInit so it is applied as initialization rather than as a user edit,
            // and updateView then pushes it to the client.
            this.getPageCache().put("AbstractTripStdCtrlPlugin-iscurrency-settlementtype","true");
            this.getModel().beginInit();
            this.getModel().setValue("iscurrency", true);
            this.getModel().endInit();
            this.getView().updateView("iscurrency");
            this.getView().setEnable(false, "iscurrency");
        }else{
            // With no such row the field is unlocked again, but its value is not reset. A tick
            // forced earlier remains until the user clears it.
            this.getView().setEnable(true, "iscurrency");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (OP_SUBMIT.equals(operateKey)) {
            // For submit only, the standards are recomputed with no high-season reset and no
            // amount rewrite. During that pass a thread-local marker keyed by bill number is set,
            // together with the action-level isDeleteEntryEntity flag. The thread-local is removed
            // right after, so later work on the same thread does not see it.
            TripStandardUtils.threadLocal.set("AbstractTripStdCtrlPlugin-submit-" + this.getModel().getValue("billno"));
            ActionLocalCache.get().put("isDeleteEntryEntity", true);
            this.updateAllStd(false, false);
            this.getView().updateView("tripentry");
            TripStandardUtils.threadLocal.remove();
        }
        switch (operateKey) {
            case OP_SAVE:
            case OP_SUBMIT:
                // Save and submit both recompute the header stdover flag from the rows' isover
                // values. Only submit can open the confirmation, and only when no earlier handler
                // has already cancelled the operation.
                boolean isHaveOver = this.isHaveStdOverEntry();
                if (isHaveOver && StringUtils.equals(operateKey, OP_SUBMIT) && !args.isCancel()) {
                    // 判断是否存在超标明细
                    // 超标提示
                    args.setCancel(!this.confirmValidateStdBeforeOp(operate, ResManager.loadKDString("超标，是否确认提交？", "AbstractTripStdCtrlForGridStylePlugin_0", "fi-er-formplugin",
                            new Object[0])));
                }
                this.getModel().setValue("stdover", isHaveOver);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        // A deleted row can change whether a month-settled row in a foreign currency still exists,
        // so the currency lock is rechecked before anything else.
        this.checkIsTravelers();
        if (!this.isOpenTripDateControl()) {
            return;
        }
        String billTypeNumber = ((DynamicObject) this.getModel().getValue("stdbilltype")).getString("number");
        // Under trip date control, day counts are refreshed in two cases: when a trip card is
        // deleted on er_tripreimbursebill_BT_CLS bills, and when a detail row is deleted on
        // er_tripreimbursebill_BT_S bills. Deletions on other entries, or for other bill types,
        // leave the counts as they are.
        if ((StringUtils.equals("er_tripreimbursebill_BT_CLS", billTypeNumber) && StringUtils.equals("tripentry", entryName))
                || (StringUtils.equals("er_tripreimbursebill_BT_S", billTypeNumber) && StringUtils.equals("entryentity", entryName))) {
            this.refreshAllCalDayCount();
        }
    }

    /**
     * Returns true when no confirmation is needed, or when the operation already carries the
     * afterStdVdConfirm variable. Otherwise it shows an OK/Cancel prompt and returns false. The
     * caller's tip is appended to the row list only when StdConfirm allows it.
     */
    protected boolean confirmValidateStdBeforeOp(FormOperate operate, String stdOverConfirmTip) {
        StdConfirm stdConfirm = this.getConfirmMessageForStd();
        boolean allow = true;
        boolean isNeedConfirm = stdConfirm.isNeedConfirm();
        if (isNeedConfirm) {
            RefObject<String> afterConfirm = new RefObject();
            // 没有操作变量
            if (!operate.getOption().tryGetVariableValue(CONFIRM_AFTERSTDVALIDATE, afterConfirm)) {
                // The callback id is always "submit", so accepting the prompt replays submit
                // whatever operation asked for the confirmation.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(OP_SUBMIT, this);
                String confirmTip = stdConfirm.getConfirmMessage();
                if (stdConfirm.isAppendSuffix()) {
                    confirmTip += stdOverConfirmTip;
                }
                this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                allow = false;
            }
        }
        return allow;
    }

    /**
     * Returns true as soon as any row in any card has isover equal to "1". A bill with no cards,
     * no rows or no such row returns false.
     */
    protected boolean isHaveStdOverEntry() {
        boolean isHave = false;
        DynamicObjectCollection tripEntryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        for (DynamicObject tripEntry : tripEntryColl) {
            DynamicObjectCollection detailEntryColl = tripEntry.getDynamicObjectCollection("entryentity");
            for (DynamicObject detailEntry : detailEntryColl) {
                String isOver = detailEntry.getString("isover");
                isHave = StringUtils.equals(isOver, "1") ? true : false;
                if (isHave) {
                    break;
                }
            }
            if (isHave) {
                return isHave;
            }
        }
        return isHave;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // On Yes, submit or save is invoked again with the afterStdVdConfirm variable, and
        // confirmValidateStdBeforeOp lets that run through. Any other answer does nothing, so the
        // original operation stays cancelled.
        if (StringUtils.equals(OP_SUBMIT, messageBoxClosedEvent.getCallBackId())) {
            if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(CONFIRM_AFTERSTDVALIDATE,"true");
                this.getView().invokeOperation(OP_SUBMIT, operateOption);
            }
        } else if (StringUtils.equals(OP_SAVE, messageBoxClosedEvent.getCallBackId())) {
            if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(CONFIRM_AFTERSTDVALIDATE,"true");
                this.getView().invokeOperation(OP_SAVE, operateOption);
            }
        } else if (StringUtils.equals("istravelerchange", messageBoxClosedEvent.getCallBackId()) || StringUtils.equals("istravelerchangeStd", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.refreshAllCalDayCount();
                // The focus row is -1 when no trip card is focused. In that case the recomputed
                // data stays in the model and no detail rows are redrawn.
                int focusRow = ((EntryGrid)this.getView().getControl("tripentry")).getEntryState().getFocusRow();
                if (focusRow != -1) {
                    this.getModel().setEntryCurrentRowIndex("tripentry", focusRow);
                    DynamicObjectCollection detailEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").get(focusRow).getDynamicObjectCollection("entryentity");
                    IntStream.range(0, detailEntry.size()).forEach(idx -> this.getView().updateView("entryentity", idx, focusRow));
                }
            } else {
                // Any other answer flips the checkbox back. The istravelersreverse marker is set
                // first, so the propertyChanged call caused by that flip removes the marker and
                // returns without prompting again.
                this.getPageCache().put("istravelersreverse", JSONObject.toJSONString(Boolean.TRUE));
                if (StringUtils.equals("istravelerchange", messageBoxClosedEvent.getCallBackId())) {
                    this.getModel().setValue("istravelers", !(Boolean)this.getModel().getValue("istravelers"));
                } else {
                    this.getModel().setValue("travelerssamestd", !(Boolean)this.getModel().getValue("travelerssamestd"));
                }
            }
        }
    }

    /**
     * Result of getConfirmMessageForStd. It holds whether an over-standard row needs confirming,
     * the row-by-row message, and whether the caller's generic tip may be appended.
     */
    private static class StdConfirm {
        // 是否需要提示出差标准
        private boolean isNeedConfirm;
        // 提示信息
        private String message;
        // 是否拼接提示信息后缀
        private boolean appendSuffix = true;

        public StdConfirm(boolean isNeedConfirm, String message,boolean appendSuffix) {
            this.isNeedConfirm = isNeedConfirm;
            this.message = message;
            this.appendSuffix = appendSuffix;
        }

        public boolean isNeedConfirm() {
            return isNeedConfirm;
        }

        public String getConfirmMessage() {
            return message;
        }

        public boolean isAppendSuffix() {
            return appendSuffix;
        }

        public void setAppendSuffix(boolean appendSuffix) {
            this.appendSuffix = appendSuffix;
        }
    }

    /**
     * Only rows of a kind whose control level is TIP_CONTROL are collected. If neither level is
     * TIP_CONTROL, the result has isNeedConfirm false and an empty message, so
     * confirmValidateStdBeforeOp shows no prompt.
     */
    private StdConfirm getConfirmMessageForStd() {
        boolean isNeedConfirm = false;
        StringBuilder message = new StringBuilder();
        Long companyId = this.getCompanyId();
        boolean appendSuffix = true;
        ControlMethodEnum accStdCtrlEnum = SystemParamterUtil.getTripStandardControlLevel(companyId);
        ControlMethodEnum vhcStdCtrlEnum = SystemParamterUtil.getVehicleStdControlLevel(companyId);
        // 提示控制方式下汇总超标明细
        if (ControlMethodEnum.TIP_CONTROL == accStdCtrlEnum || ControlMethodEnum.TIP_CONTROL == vhcStdCtrlEnum) {
            DynamicObjectCollection tripEntryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
            // i is the 1-based card number. j further down is the 1-based row position inside that
            // card. Both go into the location text built by makeUpTipNumbers.
            int i = 0;
            for (DynamicObject tripEntry : tripEntryColl) {
                i++;
                DynamicObjectCollection detailEntryColl = tripEntry.getDynamicObjectCollection("entryentity");
                // 分类
                Map<String, List<DynamicObject>> groupDetailMap = this.groupDetailEntryByAttribute(detailEntryColl);
                // 住宿及补助（住宿费、补助）
                if (ControlMethodEnum.TIP_CONTROL == accStdCtrlEnum) {
                    // A missing key means the card has no accommodation or subsidy rows. The list
                    // is then null and the card is skipped for this kind.
                    List<DynamicObject> accDtailEntryList = groupDetailMap.get(Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE).toString());
                    if (accDtailEntryList != null) {
                        for (DynamicObject detailEntry : accDtailEntryList) {
                            String isOver = detailEntry.getString("isover");
                            boolean isOverBool = StringUtils.equals(isOver, "1") ? true : false;
                            if (isOverBool) {
                                isNeedConfirm = isNeedConfirm || isOverBool;
                                // indexOf recovers the row's position in the card's own
                                // collection, because the grouped list keeps only the rows of one
                                // kind.
                                int j = detailEntryColl.indexOf(detailEntry) + 1;
                                message.append(this.makeUpTipNumbers(j, i));
                                // 出差地域未录入时提示录入
                                if (TripStandardCheckUtil.checkTripArea(detailEntry)) {
                                    message.append(String.format(ResManager.loadKDString("请录入“出差地域”。", "AbstractTripStdCtrlForGridStylePlugin_3", "fi-er-formplugin",
                                            new Object[0])));
                                    appendSuffix = false;
                                } else {
                                    message.append(String.format(ResManager.loadKDString("报销金额，", "AbstractTripStdCtrlForGridStylePlugin_4", "fi-er-formplugin",
                                            new Object[0])));
                                }
                            }
                        }
                    }
                }
                // 交通工具
                if (ControlMethodEnum.TIP_CONTROL == vhcStdCtrlEnum) {
                    // Vehicle rows are processed after the accommodation rows of the same card.
                    // Each over row names the seat grade and sets appendSuffix back to true, so
                    // the flag ends up following the last over row handled.
                    List<DynamicObject> vehicDtailEntryList = groupDetailMap.get(Arrays.asList(VEHIC_ATTRIBUTE).toString());
                    if (vehicDtailEntryList != null) {
                        for (DynamicObject detailEntry : vehicDtailEntryList) {
                            String isOver = detailEntry.getString("isover");
                            boolean isOverBool = StringUtils.equals(isOver, "1") ? true : false;
                            if (isOverBool) {
                                isNeedConfirm = isNeedConfirm || isOverBool;
                                int j = detailEntryColl.indexOf(detailEntry) + 1;
                                message.append(this.makeUpTipNumbers(j, i));
                                message.append(ResManager.loadKDString("座位等级", "AbstractTripStdCtrlForGridStylePlugin_2", "fi-er-formplugin",
                                        new Object[0]));
                                appendSuffix = true;
                                message.append("，");
                            }
                        }
                    }
                }
            }
        }
        // A trailing full-width comma is removed before the suffix is appended. Example: two over
        // vehicle rows produce "…seat grade，…seat grade，", and only the final comma is dropped.
        int length = message.length();
        if (length > 0 && message.lastIndexOf("，") == length - 1) {
            message.deleteCharAt(length - 1);
        }
        return new StdConfirm(isNeedConfirm, message.toString(), appendSuffix);
    }

    /**
     * 按差旅费用项目属性对明细分类
     */
    private Map<String, List<DynamicObject>> groupDetailEntryByAttribute(DynamicObjectCollection detailEntryColl) {
        // Puts rows into at most two lists, keyed by the string form of the attribute arrays. Rows
        // without an expense item, or with another attribute, are left out. A key exists only if
        // at least one of its rows exists. Within each list, rows keep their collection order.
        Map<String, List<DynamicObject>> resultMap = new HashMap<>();
        List<String> accAttributeList = Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE);
        List<String> vehicAttributeList = Arrays.asList(VEHIC_ATTRIBUTE);
        for (DynamicObject detailEntry : detailEntryColl) {
            DynamicObject tripExp = detailEntry.getDynamicObject("expenseitem");
            if (tripExp != null) {
                String attribute = tripExp.getString("attribute");
                if (accAttributeList.contains(attribute)) {
                    List<DynamicObject> accDtailEntryList = resultMap.get(accAttributeList.toString());
                    if (accDtailEntryList == null) {
                        accDtailEntryList = new ArrayList<>();
                    }
                    accDtailEntryList.add(detailEntry);
                    resultMap.put(accAttributeList.toString(), accDtailEntryList);
                } else if (vehicAttributeList.contains(attribute)) {
                    List<DynamicObject> vehicDtailEntryList = resultMap.get(vehicAttributeList.toString());
                    if (vehicDtailEntryList == null) {
                        vehicDtailEntryList = new ArrayList<>();
                    }
                    vehicDtailEntryList.add(detailEntry);
                    resultMap.put(vehicAttributeList.toString(), vehicDtailEntryList);
                }
            }
        }
        return resultMap;
    }

    /**
     * Copies company parameters into header fields that the isOpen helpers read later.
     * tripstandcon and isnoctrltripvhcctrlv become true unless the matching level is NO_CONTROL.
     * The model's data-changed state is saved first and restored at the end, so setting these
     * flags on load or copy does not mark the bill as edited.
     */
    private void setStdControlFieldOnBillHead() {
        IDataModel model = this.getModel();
        boolean dataChange = model.getDataChanged();
        // A company id of 0 is used when no company is set. The parameter lookups below then
        // receive 0.
        Long companyId = this.getCompanyId();
        boolean isOpenTripStd = SystemParamterUtil.isEnableTripStandard(companyId);
        boolean isOpenHighSeasonTripStd =SystemParamterUtil.isEnableHighSeasonTripStandard(companyId);
        ControlMethodEnum accStdCtrlEnum = SystemParamterUtil.getTripStandardControlLevel(companyId);
        ControlMethodEnum vhcStdCtrlEnum = SystemParamterUtil.getVehicleStdControlLevel(companyId);
        logger.info("住宿补助控制级别: " + accStdCtrlEnum + ", 交通工具控制级别: " + vhcStdCtrlEnum);
        if (ControlMethodEnum.NO_CONTROL == accStdCtrlEnum) {
            model.setValue("tripstandcon", Boolean.FALSE);
        } else {
            model.setValue("tripstandcon", Boolean.TRUE);
        }
        if (ControlMethodEnum.NO_CONTROL == vhcStdCtrlEnum) {
            model.setValue("isnoctrltripvhcctrlv", Boolean.FALSE);
        } else {
            model.setValue("isnoctrltripvhcctrlv", Boolean.TRUE);
        }
        model.setValue("isopentripstd", isOpenTripStd);

        model.setValue("isopenhighseasontripstd", isOpenHighSeasonTripStd);
        // 多出差人控制级别
        String mulTraStdCtrType = SystemParamterUtil.getMultiTravelerStdControlType(companyId);
        logger.info(String.format(ResManager.loadKDString("订单号：%1$s，启用差旅标准：%2$s，住宿补助控制级别：%3$s，交通工具控制级别：%4$s，启用旺季差旅标准：%5$s，多出差人：%6$s。","AbstractTripStdCtrlPlugin_11", "fi-er-formplugin", new Object[0]),
                getModel().getValue("billno"), isOpenTripStd, accStdCtrlEnum.getValue(), vhcStdCtrlEnum.getValue(), isOpenHighSeasonTripStd, mulTraStdCtrType));
        model.setValue("trippartneraccstdtype", mulTraStdCtrType);
        model.setDataChanged(dataChange);
    }

    /**
     * 属性值变化事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read. Its row and parent indices address the
        // edited row, or the edited card for card-level fields.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        int parentIndex = e.getChangeSet()[0].getParentRowIndex();
        IDataModel model = this.getModel();
        BigDecimal calDayCount;

        switch (propName) {
            case "company": //费用承担公司
                // A new company can change every parameter. So the flags, each row's trip area
                // (looked up from its destination city), the day counts and all standards are
                // rebuilt, with high-season reset and amount rewrite turned on.
                this.setStdControlFieldOnBillHead();
                this.refreshAllDetailEntryTripArea();
                this.refreshAllCalDayCount();
                this.updateAllStd(true, true);
                this.getView().updateView("tripentry");
                break;
            case "trip2to":
                // 行程目的地
                Long companyId = this.getCompanyId();
                DynamicObjectCollection tripEntryCollction = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");

                //获取没改变之前老数据triparea
                DynamicObject oldTripArea = tripEntryCollction.get(parentIndex).getDynamicObjectCollection("entryentity")
                        .get(rowIndex).getDynamicObject("triparea");
                Object oldPkValue = oldTripArea == null ? null :oldTripArea.getPkValue();
                // 检查并设置行程出差地域
                this.setDetailEntryTripArea(rowIndex, parentIndex, newValue, companyId, oldPkValue);
                break;
            case "expenseitem":
                // Choosing an item with the same pk as before is ignored, so seat grades and day
                // counts are left alone.
                if (newValue != null && oldValue != null && ErCommonUtils.getPk(oldValue).longValue() == ErCommonUtils.getPk(newValue).longValue()) {
                    return;
                }
                // Seat grade reset and day-count update run between beginInit and endInit, and the
                // affected fields are then redrawn explicitly. The current card index is set first
                // so that the row-only updateView calls target this card.
                this.getModel().beginInit();
                // 费用项目属性变化，若不适用也清理座位等级
                this.refreshSeatGradeByTripExpItemChange(oldValue, newValue, parentIndex, rowIndex);
                this.updateCalDayCount(parentIndex, rowIndex);
                this.getModel().setEntryCurrentRowIndex("tripentry", parentIndex);
                this.getView().updateView("mulseatgrade", rowIndex);
                this.getView().updateView("caldaycount", rowIndex);
                this.getModel().endInit();
                // 重算新旧费用项目后续同项目明细的天数
                this.upDateLastIndexCalDayCount(rowIndex, parentIndex, (DynamicObject)newValue);
                this.upDateLastIndexCalDayCount(rowIndex, parentIndex, (DynamicObject)oldValue);
                // High-season days and the standard depend on the item, so both are recomputed for
                // the edited row after its day count.
                this.calcuHighSeasonDay(rowIndex, parentIndex, true, this.getTripDelayDay(parentIndex, rowIndex, this.getCompanyId()));
                this.entryPropertyUpdateStd(parentIndex, rowIndex); // 差旅标准
                break;
            case "entrycurrency":
                // The accommodation standard lookup is keyed by row currency, so a currency change
                // needs a fresh standard.
                this.entryPropertyUpdateStd(parentIndex, rowIndex); // 差旅标准
                break;
            case "triparea":
                // Area drives both the high-season calendar and the standard lookup, so both are
                // redone.
                this.calcuHighSeasonDay(rowIndex, parentIndex, true, this.getTripDelayDay(parentIndex, rowIndex, this.getCompanyId()));
                this.entryPropertyUpdateStd(parentIndex, rowIndex); // 差旅标准
                break;
            case "trip2travelers":
                this.entryPropertyUpdateStd(parentIndex, rowIndex); // 差旅标准
                break;
            // A value above the date-derived count is reverted to the old value unless the company
            // allows editing the day count. The date-derived count includes delay days for subsidy
            // rows. Example: a date span of 3 plus 1 delay day gives 4, so entering 5 is reverted
            // when editing is not allowed.
            case "caldaycount":
                // 计算补助天数
                calDayCount = calDayCount(parentIndex, rowIndex);
                if (((BigDecimal) newValue).compareTo(calDayCount) > 0) {
                    boolean caldaycountchange = SystemParamterUtil.isCalDayCountChange(getCompanyId());
                    if (!caldaycountchange){
                        model.setValue("caldaycount", oldValue, rowIndex, parentIndex);
                        return;
                    }
                }

                model.beginInit();
                // 高季节补助计算逻辑,是以caldaycount 为基础的。
                if (TripHighSeasonStandardUtil.checkAndSetHighSeasonDay(this.getModel(), rowIndex, parentIndex)) {
                    this.getView().updateView("highseasondaycount", rowIndex, parentIndex);
                }
                model.endInit();
                // 重新计算住宿补助 标准
                boolean check = this.calculateAllowanceAndSet(rowIndex, parentIndex);
                // 超过最大天数或金额已重算时，不再检查超标
                if (validateIsOverMaxCalDayCount(newValue, parentIndex, rowIndex) || check) {
                    break;
                }
                this.checkEntryStdIsOver(parentIndex, rowIndex);
                CalculateTripSumUtil.setTripOver(this.getModel().getDataEntity(true), this.getView(), parentIndex);
                break;
            case "highseasondaycount":
                this.getModel().beginInit();
                // Returns true when the entered high-season days had to be adjusted. The old value
                // is passed so the adjustment can fall back on it.
                boolean flag = TripHighSeasonStandardUtil.checkAndSetHighSeasonDays(this.getView(), this.getModel(), rowIndex, parentIndex, (BigDecimal)oldValue);
                if (flag) {
                    this.getView().updateView("highseasondaycount", rowIndex);
                }
                this.getModel().endInit();
                // With high-season standards on, a rewritten subsidy amount ends the case here.
                // Otherwise the row is rechecked against the unchanged standard.
                if (isOpenHighSeasonStd() && calculateAllowanceAndSet(rowIndex, parentIndex)) {
                    break;
                }
                this.checkEntryStdIsOver(parentIndex, rowIndex);
                break;
            case "mulseatgrade":
            case "orientryamount":
            case "daycount":
                // These fields change only the comparison, not the standard, so a recheck of the
                // row is enough.
                this.checkEntryStdIsOver(parentIndex, rowIndex);
                break;
            case "isover":
                // 超标标记修改，则清空超标说明字段
                if ("0".equals(newValue)) {
                    this.getModel().setValue("overdesc", "", rowIndex, parentIndex);
                }
                break;
            case "enddate": {
                // 行程结束日期变更时，重算下一段行程明细的天数与旺季天数
                if (!this.isOpenTripDateControl()) {
                    return;
                }
                DynamicObjectCollection tripEntry = getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
                if (rowIndex + 1 < tripEntry.size() && null != tripEntry.get(rowIndex + 1) && null != tripEntry.get(rowIndex + 1).getDynamicObjectCollection("entryentity")) {
                    IntStream.range(0, tripEntry.get(rowIndex + 1).getDynamicObjectCollection("entryentity").size()).forEach(idx-> {
                        this.updateCalDayCount(rowIndex + 1, idx);
                        this.calcuHighSeasonDay(idx, rowIndex + 1, true, this.getTripDelayDay(rowIndex + 1, idx, this.getCompanyId()));
                    });
                }
                break;
            }
            case "trip2enddate":
                Object billkind = model.getValue("billkind");
                // Only per-item bills under trip-period control recount a later subsidy row here.
                // Per-trip continuity is handled by the trip card end date path.
                if (newValue != null && isOpenTripDateControl() && billkind.toString().equals("1")) {
                    // 补助明细结束日期变更时，重算后续第一条同费用项目明细的天数
                    DynamicObject expenseitem = (DynamicObject)this.getModel().getValue("expenseitem", rowIndex, parentIndex);
                    if (expenseitem != null && StringUtils.equals(ErTripExpenseItemConstant.Attribute.Subsidy.getValue(), expenseitem.getString("attribute"))) {
                        DynamicObjectCollection detail = this.getModel().getDataEntity(true)
                                .getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity");
                        Optional<DynamicObject> lastRow = IntStream.range(rowIndex + 1, detail.size()).mapToObj(idx -> detail.get(idx)).filter(row -> row.getDynamicObject("expenseitem") != null
                                && row.getDynamicObject("expenseitem").getLong("id") == (long)expenseitem.getLong("id") && row.getDate("trip2startdate") != null && row.getDate("trip2enddate") != null)
                                .sorted(Comparator.comparing(row -> row.getInt("seq")))
                                .findFirst();
                        if (lastRow.isPresent()) {
                            this.updateCalDayCount(0, lastRow.get().getInt("seq") - 1);
                            this.calcuHighSeasonDay(lastRow.get().getInt("seq") - 1, 0, true, this.getTripDelayDay(0, lastRow.get().getInt("seq") - 1, this.getCompanyId()));
                        }
                    }
                }
                // The edited row itself then gets its day count and high-season days recomputed,
                // whatever the bill kind.
                this.updateCalDayCount(parentIndex, rowIndex);

                this.calcuHighSeasonDay(rowIndex, parentIndex, true, this.getTripDelayDay(parentIndex, rowIndex, this.getCompanyId()));
                break;
            case "trip2startdate":
                // A new start date changes the span and may change the delay, so the day count is
                // recomputed before the high-season days, which are capped by it.
                this.updateCalDayCount(parentIndex, rowIndex);

                this.calcuHighSeasonDay(rowIndex, parentIndex, true, this.getTripDelayDay(parentIndex, rowIndex, this.getCompanyId()));
                break;
            case "travelerssamestd":
            case "istravelers": {
                // This marker is set by confirmCallBack just before it reverses the checkbox. That
                // reversal is consumed here without a second prompt.
                if (this.getPageCache().get("istravelersreverse") != null) {
                    this.getPageCache().remove("istravelersreverse");
                    return;
                }
                // 没有明细时不提示
                DynamicObjectCollection tripEntry = getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
                // No prompt appears when every card has no rows, or when trip date control or trip
                // standards are off. The change then simply stands, and day counts are not
                // recomputed.
                boolean isEmpty = tripEntry.stream().allMatch(card -> card.getDynamicObjectCollection("entryentity").size() == 0);
                if (!isEmpty && SystemParamterUtil.isOpenTripDateControl(this.getCompanyId())&& (Boolean) this.getModel().getValue("isopentripstd")) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("istravelerchange", this);
                    ConfirmCallBackListener confirmCallBacksStd = new ConfirmCallBackListener("istravelerchangeStd", this);
                    // The multi-traveler checkbox always prompts. The answer decides, in
                    // confirmCallBack, whether day counts are refreshed or the checkbox is flipped
                    // back.
                    if (propName.equals("istravelers")) {
                        // 多出差人复选框
                        if ((Boolean) newValue) {
                            this.getView().showConfirm(ResManager.loadKDString("已开启“行程期间控制”系统参数，切换至多出差人，补助天数会重新计算。是否确认切换？",
                                    "AbstractTripStdCtrlPlugin_1",
                                    "fi-er-formplugin",
                                    new Object[0]),
                                    MessageBoxOptions.OKCancel,
                                    ConfirmTypes.Default,
                                    confirmCallBacks);
                        } else {
                            this.getView().showConfirm(ResManager.loadKDString("已开启“行程期间控制”系统参数，切换至单出差人，补助天数会重新计算。是否确认切换？",
                                    "AbstractTripStdCtrlPlugin_2",
                                    "fi-er-formplugin",
                                    new Object[0]),
                                    MessageBoxOptions.OKCancel,
                                    ConfirmTypes.Default,
                                    confirmCallBacks);
                        }
                    } else {
                        // 为多出差人同行程复选框
                        // 只有多出差人为选中状态下触发修改多出差人同行程，给出信息提示
                        if ((Boolean) this.getModel().getValue("istravelers")) {
                            if ((Boolean) newValue) {
                                this.getView().showConfirm(ResManager.loadKDString("已开启“行程期间控制”系统参数，在开启“多出差人”的情况下，如果关闭“多出差人同行程”，补助天数将重新计算，请确认是否关闭？",
                                        "AbstractTripStdCtrlPlugin_5", "fi-er-formplugin",
                                        new Object[0]),
                                        MessageBoxOptions.OKCancel,
                                        ConfirmTypes.Default,
                                        confirmCallBacksStd);
                            } else {
                                this.getView().showConfirm(ResManager.loadKDString("已开启“行程期间控制”系统参数，开启多出差人下，关闭多出差人同行程，补助天数会重新计算。是否切换？",
                                        "AbstractTripStdCtrlPlugin_6", "fi-er-formplugin",
                                        new Object[0]),
                                        MessageBoxOptions.OKCancel,
                                        ConfirmTypes.Default,
                                        confirmCallBacksStd);
                            }
                        }
                    }
                }
                break;
            }
            case "exchangerate":
                // 明细币别与标准币别相同时，同步标准汇率及汇率类型
                this.setStdexchangerateWhenExchangerateChanged(newValue, rowIndex, parentIndex);
                break;
            default:
                break;
        }

    }


    /**
     * 明细币别与标准币别相同时，标准汇率及标准汇率类型同步为明细的汇率及汇率类型
     * @param newValue
     * @param rowIndex
     * @param parentIndex
     * @return 是否已同步
     */
    private boolean setStdexchangerateWhenExchangerateChanged(Object newValue, int rowIndex, int parentIndex){
        // Currencies are compared by pk. Two nulls count as equal, so a row with neither currency
        // set also copies the rate.
        Object entryCurrency =  ErCommonUtils.getPk(this.getModel().getValue("entrycurrency", rowIndex, parentIndex));
        Object stdEntryCurrency = ErCommonUtils.getPk(this.getModel().getValue("stdentrycurrency", rowIndex, parentIndex));
        if (Objects.equals(entryCurrency, stdEntryCurrency)) {
            this.getModel().setValue("stdexchangerate", newValue, rowIndex, parentIndex);
            Object val = getModel().getValue("detailquotetype", rowIndex, parentIndex);
            // When the row has no quote type, the std quote type keeps its earlier value.
            if (val!=null) this.getModel().setValue("stdexpquotetype", val, rowIndex, parentIndex);
            return true;
        }
        return false;
    }

    /**
     * The row part runs only when area, both dates and item are all set.
     * TripReimburseBill.objectThreadLocal is reset to false before the lookup and removed
     * afterwards. A true value left by the lookup marks the row as high-season even when zero days
     * come back.
     */
    protected void calcuHighSeasonDay(int rowIndex, int parentIndex, boolean fireCalcuHighDays,BigDecimal delay) {
        DynamicObject area = (DynamicObject)this.getModel().getValue("triparea", rowIndex, parentIndex);
        Date begin = (Date)this.getModel().getValue("trip2startdate", rowIndex, parentIndex);
        Date end = (Date)this.getModel().getValue("trip2enddate", rowIndex, parentIndex);
        DynamicObject expenseitem = (DynamicObject)this.getModel().getValue("expenseitem", rowIndex, parentIndex);
        if (area != null && begin != null && end != null && expenseitem != null) {
            boolean isHighSeaon = false;
            TripReimburseBill.objectThreadLocal.set(false);
            BigDecimal days = this.getHighSeasonDaysByPage(parentIndex, rowIndex, begin, end, area, expenseitem);
            if (days != null && days.compareTo(BigDecimal.ZERO) > 0
                    || TripReimburseBill.objectThreadLocal.get() != null && (Boolean) TripReimburseBill.objectThreadLocal.get()) {
                isHighSeaon = true;
            }
            TripReimburseBill.objectThreadLocal.remove();
            this.getModel().setValue("highseason", isHighSeaon ? "1" : "0", rowIndex, parentIndex);
            this.getModel().setValue("originhighseasondays", days, rowIndex, parentIndex);
            BigDecimal caldaycount = (BigDecimal)this.getModel().getValue("caldaycount", rowIndex, parentIndex);
            BigDecimal highseasondaycount = (BigDecimal)this.getModel().getValue("highseasondaycount", rowIndex, parentIndex);
            // With fireCalcuHighDays true, highseasondaycount becomes the computed days capped at
            // caldaycount, or caldaycount when days is null. Example: days 5 with caldaycount 3
            // gives 3; days 2 gives 2. With it false, only a stored value above days is lowered,
            // to the smaller of days and caldaycount.
            if (fireCalcuHighDays && caldaycount != null && days != null && days.compareTo(caldaycount) <= 0) {
                this.getModel().setValue("highseasondaycount", days, rowIndex, parentIndex);
            } else if (fireCalcuHighDays && caldaycount != null) {
                this.getModel().setValue("highseasondaycount", caldaycount, rowIndex, parentIndex);
            } else if (!fireCalcuHighDays && days != null && caldaycount != null && highseasondaycount != null && highseasondaycount.compareTo(days) > 0) {
                this.getModel().setValue("highseasondaycount", days.compareTo(caldaycount) < 0 ? days : caldaycount, rowIndex, parentIndex);
            }
        }
        String billKind = this.getModel().getDataEntity().getString("billkind");
        // For billkind "0", originhighseasondays is computed again from the trip card's start and
        // end dates when those and the card area are set. That result overwrites the row-based
        // value written above.
        if ("0".equals(billKind)) {
            Date tripBegin = (Date)this.getModel().getValue("startdate", parentIndex);
            Date tripEnd = (Date)this.getModel().getValue("enddate", parentIndex);
            DynamicObject tripArea = (DynamicObject)this.getModel().getValue("tripentryarea", parentIndex);
            if (tripBegin != null && tripEnd != null && tripArea != null  && expenseitem != null ) {
                this.getModel().setValue("originhighseasondays", this.getHighSeasonDaysByPage(parentIndex, rowIndex, tripBegin, tripEnd, area,expenseitem), rowIndex, parentIndex);
            }
        }

    }

    /**
     * Empty overload: calling it recalculates nothing.
     */
    @Deprecated
    protected void calcuHighSeasonDay(int rowIndex, int parentIndex, boolean init) {
    }

    /**
     * Note the argument order, card first and row second, which is the reverse of model.setValue
     * and calcuHighSeasonDay. The date span from calcDays goes to the overload that adds delay
     * days.
     */
    private void updateCalDayCount(int parentEntryIndex, int curEntryIndex) {
        DynamicObjectCollection tripEntryCollction = this.getModel().getEntryEntity("tripentry");
        DynamicObject detailEntry = tripEntryCollction.get(parentEntryIndex).getDynamicObjectCollection("entryentity").get(curEntryIndex);
        Long dayCount = CommonServiceHelper.calcDays(detailEntry.getDate("trip2startdate"), detailEntry.getDate("trip2enddate"));
        this.updateCalDayCount(dayCount.intValue(), parentEntryIndex, curEntryIndex);
    }

    /**
     * Applies the same rule as updateCalDayCount but writes nothing. The caldaycount case uses the
     * result as the upper bound. Example: span 2 on a subsidy row with delay 1 gives 3; a
     * non-subsidy row gives 2.
     */
    private BigDecimal calDayCount(int parentEntryIndex, int curEntryIndex) {
        DynamicObject detailEntry = this.getModel().getEntryEntity("tripentry").get(parentEntryIndex).getDynamicObjectCollection("entryentity").get(curEntryIndex);
        Long dayCount = CommonServiceHelper.calcDays(detailEntry.getDate("trip2startdate"), detailEntry.getDate("trip2enddate"));
        BigDecimal calDayCount = new BigDecimal(dayCount.longValue());
        if (this.isOpenTripStd()) {
            DynamicObject tripExp = detailEntry.getDynamicObject("expenseitem");
            if (tripExp != null) {
                String attributeType = tripExp.getString("attribute");
                if (StringUtils.equals(EXPENSE_ITEM_SUBSIDY, attributeType)) {
                    Long companyId = this.getCompanyId();
                    calDayCount = calDayCount.add(this.getTripDelayDay(parentEntryIndex, curEntryIndex, companyId));
                }
            }
        }
        return calDayCount;
    }

    /**
     * Delay days are added only when trip standards are on and the row is a subsidy item.
     * caldaycount is written only when it differs from the stored value, which avoids redundant
     * writes.
     */
    private void updateCalDayCount(int dayCount, int parentEntryIndex, int curEntryIndex) {
        DynamicObjectCollection tripEntryCollction = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        DynamicObject detailEntry = tripEntryCollction.get(parentEntryIndex).getDynamicObjectCollection("entryentity").get(curEntryIndex);
        boolean isOpenAccdAndAllowanceStd = this.isOpenTripStd();
        BigDecimal caldaycount = new BigDecimal(dayCount);
        if (isOpenAccdAndAllowanceStd) {
            DynamicObject tripExp = detailEntry.getDynamicObject("expenseitem");
            if (tripExp != null) {
                String attributeType = tripExp.getString("attribute");
                if (StringUtils.equals(EXPENSE_ITEM_SUBSIDY, attributeType)) {
                    Long companyId = this.getCompanyId();
                    caldaycount = new BigDecimal(dayCount).add(this.getTripDelayDay(parentEntryIndex, curEntryIndex, companyId));
                }
            }
        }
        BigDecimal oldCalDayCount = detailEntry.getBigDecimal("caldaycount");
        if (oldCalDayCount.compareTo(caldaycount) != 0) {
            this.getModel().setValue("caldaycount", caldaycount, curEntryIndex, parentEntryIndex);
        }

    }

    /**
     * Applies only when the company uses the add-one day rule or trip date control and also
     * forbids editing the day count. Indices outside the collections return false.
     */
    private boolean validateIsOverMaxCalDayCount(Object newValue, int tripEntryRowIndex, int tripDetailRowIndex) {
        boolean isOverMax = false;
        Long companyId = this.getCompanyId();
        SubsidiesDayParamEnum subsidiesDaysCalculationType = SystemParamterUtil.getSubsidiesDaysCalculationType(companyId);
        boolean caldaycountchange = SystemParamterUtil.isCalDayCountChange(companyId);
        if ((subsidiesDaysCalculationType == SubsidiesDayParamEnum.ADD_ONE_CONTROL || SystemParamterUtil.isOpenTripDateControl(companyId)) && !caldaycountchange) { // 补助天数加一控制或行程期间控制，且不允许修改补助天数
            DynamicObjectCollection tripEntryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
            if (tripEntryColl.size() <= tripEntryRowIndex) {
                return isOverMax;
            }
            DynamicObjectCollection detailEntryColl = tripEntryColl.get(tripEntryRowIndex).getDynamicObjectCollection("entryentity");
            if (detailEntryColl.size() <= tripDetailRowIndex) {
                return isOverMax;
            }
            DynamicObject detailEntry = detailEntryColl.get(tripDetailRowIndex);
            DynamicObject tripExpItem = detailEntry.getDynamicObject("expenseitem");
            // 只判断补助费用项目
            if (tripExpItem != null && tripExpItem.getString("attribute").equals(EXPENSE_ITEM_SUBSIDY)) {
                Date date1 = detailEntry.getDate("trip2startdate");
                Date date2 = detailEntry.getDate("trip2enddate");
                Long dayCount = CommonServiceHelper.calcDays(detailEntry.getDate("trip2startdate"), detailEntry.getDate("trip2enddate"));
                int maxDayCount = dayCount.intValue() + 1;
                if (((BigDecimal) newValue).compareTo(BigDecimal.valueOf(maxDayCount)) > 0 ) {
                    isOverMax = true;
                    this.getView().showTipNotification(ResManager.loadKDString("属性为补助的差旅明细标准天数不允许改大。","AbstractTripStdCtrlPlugin_0", "fi-er-formplugin", new Object[0]));
                    // 复原改大之前的
                    this.updateCalDayCount(dayCount.intValue(), tripEntryRowIndex, tripDetailRowIndex);

                }
            }
        }
        return isOverMax;
    }

    /**
     * Seat grades are cleared when the item is added, removed, or replaced by one with a different
     * attribute. An item with the same attribute keeps them.
     */
    private void refreshSeatGradeByTripExpItemChange(Object oldValue, Object newValue, int parentIndex, int curIndex) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObject deatailEntry = dataEntity.getDynamicObjectCollection("tripentry").get(parentIndex).getDynamicObjectCollection("entryentity").get(curIndex);
        DynamicObjectCollection detailSeatGrade = deatailEntry.getDynamicObjectCollection("mulseatgrade");
        if (newValue == null || oldValue == null || !((DynamicObject) oldValue).getString("attribute").equals(((DynamicObject) newValue).getString("attribute"))) {
            // 费用项目属性变化时清空座位等级
            if (detailSeatGrade != null && detailSeatGrade.size() > 0) {
                model.setValue("mulseatgrade", null, curIndex, parentIndex);
            }
        }
        // 自动带出座位等级
        if (newValue != null) {
            DynamicObject tripItem = (DynamicObject) newValue;
            String attribute = tripItem.getString("attribute");
            // The collection is read again after the possible clear. Any grade still present, such
            // as one kept for the same attribute, stops defaults from overwriting it.
            DynamicObjectCollection expItemSeatGrade = deatailEntry.getDynamicObjectCollection("mulseatgrade");
            if (!expItemSeatGrade.isEmpty()) {
                return;
            }
            if (Arrays.asList(VEHIC_ATTRIBUTE).contains(attribute)) {
                String itemFrom = deatailEntry.getString("itemfrom");
                // Defaults are filled only for vehicle items, and only on rows whose itemfrom is
                // "1" or "3".
                if (StringUtils.equals("1", itemFrom) || StringUtils.equals("3", itemFrom)) {
                    // 带出座位等级
                    TripVehicleStandardUtils.setExpenseSeatGrade(model, (Long) deatailEntry.getPkValue(), parentIndex, curIndex, attribute);
                }
            }
        }

    }

    /**
     * Finds the area for the destination city under the org stored in the header field that
     * getTripAreaOrgType names. A null destination, or no matching area, clears triparea. A found
     * area is written only when it differs from oldValuePk.
     */
    private void setDetailEntryTripArea(int rowIndex, int parentIndex, Object to, Long orgId,Object oldValuePk) {
        if (to == null) {
            this.getModel().setValue("triparea", null, rowIndex, parentIndex);
            return;
        }
        Long toCityId = (Long)((DynamicObject)to).getPkValue();
        String orgType = ErCommonUtils.getTripAreaOrgType();
        DynamicObject org = (DynamicObject)this.getModel().getValue(orgType);
        IErTripStdService stdService = (new ErTripStdServiceProxy(new ErTripStdServiceImp(), this.getModel().getDataEntity())).getInstance();

        DynamicObject tripArea = stdService.getTripAreaByCityIdAndCompanyId(toCityId, ErCommonUtils.getPk(org));
        if (tripArea != null) {
            // 出差地域未变化时不重复赋值
            if (oldValuePk== null || (oldValuePk!= null && !tripArea.getPkValue().equals(oldValuePk))) {
                this.getModel().setValue("triparea", tripArea.getPkValue(), rowIndex, parentIndex);
            }
        }else {
            this.getModel().setValue("triparea", null, rowIndex, parentIndex);
        }
    }

    private void refreshAllDetailEntryTripArea() {
        Long companyId = this.getCompanyId();
        // Without a company (id 0) the areas are left untouched, because the lookup needs an org.
        if (companyId.compareTo(0L) == 0) {
            return;
        }

        DynamicObjectCollection tripEntryCollction = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        logger.info("开始循环");
        for (int tripEntryIndex = 0; tripEntryIndex < tripEntryCollction.size(); tripEntryIndex++) {
            DynamicObject tripEntry = tripEntryCollction.get(tripEntryIndex);
            DynamicObjectCollection detailEntryCollction = tripEntry.getDynamicObjectCollection("entryentity");
            for (int detailEntryIndex = 0; detailEntryIndex < detailEntryCollction.size(); detailEntryIndex++) {
                DynamicObject detailEntry = detailEntryCollction.get(detailEntryIndex);

                //获取没改变之前老数据triparea
                DynamicObject oldTripArea = detailEntry.getDynamicObject("triparea");
                Object oldPkValue = oldTripArea == null ? null :oldTripArea.getPkValue();
                this.setDetailEntryTripArea(detailEntryIndex, tripEntryIndex, detailEntry.get("trip2to"), companyId,oldPkValue);
            }
        }
        logger.info("结束循环");
    }

    // 属性值变化，可能会触发差旅标准
    protected void entryPropertyUpdateStd(int parentEntryIndex, int curEntryIndex) {
        DynamicObjectCollection tripEntryCollction = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        DynamicObject detailEntry = tripEntryCollction.get(parentEntryIndex).getDynamicObjectCollection("entryentity").get(curEntryIndex);
        // 行程明细是否需要受控于差旅标准
        if (this.isControlEntryStd(detailEntry, parentEntryIndex, curEntryIndex)) {
            this.entryPropertyUpdateStd(detailEntry, parentEntryIndex, curEntryIndex, true, null);
        }
    }

    /**
     * 差旅标准
     *
     * @param entry
     * @param parentEntryIndex
     * @param curEntryIndex
     */
    protected void entryPropertyUpdateStd(DynamicObject entry, int parentEntryIndex, int curEntryIndex,boolean flag,StdPreCalContext stdPreCalContext) {
        Long companyId = this.getCompanyId();
        if (entry == null) {
            return;
        }
        DynamicObject tripExpenseItem = entry.getDynamicObject("expenseitem"); // 费用项目
        if (tripExpenseItem == null) {
            return;
        }
        // 出差人
        Set<Long> userSet = this.getTravelersOfEntry(entry, parentEntryIndex, curEntryIndex);
        if (userSet.isEmpty()) {
            return;
        }
        String attribute = tripExpenseItem.getString(TRIPEXP_ATTRIBUTE); // 属性
        if (this.isOnlySetTripStdShowInfoOfEntry(parentEntryIndex, curEntryIndex)) {
            // 仅仅显示差旅标准提示信息，不更新其他值。
            this.setTripStdShowInfo(entry, attribute, parentEntryIndex, curEntryIndex);
            return;
        }
        // The traveler set becomes a list for the lookups. Its size also scales accommodation
        // standards under the "max" setting.
        List<Long> userList = userSet.stream().collect(Collectors.toList());
        if (Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE).contains(attribute)) {
            // 住宿补助
            ControlMethodEnum tripStandCtrTypeEnum = SystemParamterUtil.getTripStandardControlLevel(companyId); // 控制级别
            String mulTraStdCtrType = SystemParamterUtil.getMultiTravelerStdControlType(companyId); // 多出差人
            this.updateAccdAndAllowanceStd(userList, tripStandCtrTypeEnum, mulTraStdCtrType, entry, tripExpenseItem, parentEntryIndex, curEntryIndex, this.getExtMap(entry, parentEntryIndex, curEntryIndex),flag, stdPreCalContext);
        } else if (Arrays.asList(VEHIC_ATTRIBUTE).contains(attribute)) {
            // 交通工具差旅标准
            ControlMethodEnum tripStandCtrTypeEnum = SystemParamterUtil.getVehicleStdControlLevel(companyId);
            Map<String, Object> map = this.getExtMap(entry, parentEntryIndex, curEntryIndex);
            // A null extension map is replaced with an empty one, because the vehicle lookup and
            // setStdDetail both receive this map.
            map = map == null ? new HashMap<>(4) : map;
            this.updateTripVehicStd(userList, companyId, tripStandCtrTypeEnum, attribute, entry, parentEntryIndex, curEntryIndex, map, stdPreCalContext);
        }
        this.checkEntryStdIsOver(entry, attribute, parentEntryIndex, curEntryIndex, stdPreCalContext);
    }

    /**
     * 获取扩展参数
     *
     * @param entry
     * @param parentEntryIndex
     * @param curEntryIndex
     */
    protected Map<String, Object> getExtMap(DynamicObject entry, int parentEntryIndex, int curEntryIndex) {
        // The base map comes from TripStandardUtils.buildExtMap. The header company is added under
        // applyCompany only when the model defines a company property.
        Map map = this.buildExtMap(entry, parentEntryIndex, curEntryIndex);
        IDataEntityProperty dataEntityProperty = getModel().getProperty("company");
        if (dataEntityProperty != null) {
            Object company = getModel().getValue("company");
            map.put("applyCompany", company);
        }
        return map;
    }

    /**
     * 是否只是设置差旅标准提示信息
     *
     * @param parentEntryIndex
     * @param curEntryIndex
     * @return
     */
    protected boolean isOnlySetTripStdShowInfoOfEntry(int parentEntryIndex, int curEntryIndex) {
        IDataModel model = this.getModel();
        String billstatus = (String) model.getValue("billstatus");
        // True for every status other than A and D. The indices are unused here but stay available
        // to overriding subclasses.
        return !(ErBillStatusEnum.A.name().equals(billstatus)) && !(ErBillStatusEnum.D.name().equals(billstatus));
    }

    /**
     * 明细出行人
     *
     * @param entry
     * @param parentEntryIndex
     * @param curEntryIndex
     * @return
     */
    protected Set<Long> getTravelersOfEntry(DynamicObject entry, int parentEntryIndex, int curEntryIndex) {
        // Collects traveler ids from the row's multi-select field. Empty selections are skipped,
        // and duplicate travelers collapse in the set.
        return entry.getDynamicObjectCollection("trip2travelers").stream()
                .filter(traveler -> traveler.get("fbasedataid") != null)
                .map(traveler -> traveler.getLong("fbasedataid_id")).collect(Collectors.toSet());
    }

    /**
     * 检查行程明细是否超标
     *
     * @param parentEntryIndex
     * @param curEntryIndex
     * @return
     */
    protected boolean checkEntryStdIsOver(int parentEntryIndex, int curEntryIndex) {
        DynamicObjectCollection tripEntryCollction = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        DynamicObject detailEntry = tripEntryCollction.get(parentEntryIndex).getDynamicObjectCollection("entryentity").get(curEntryIndex);
        DynamicObject tripExpenseItem = detailEntry.getDynamicObject("expenseitem"); // 费用项目
        // Returns false without touching the row when it has no item or when both standard kinds
        // are off. isover then keeps whatever value it had.
        if (tripExpenseItem != null && (this.isOpenAccdAndAllowanceStd() || this.isOpenVehicStd())) {
            String attribute = tripExpenseItem.getString(TRIPEXP_ATTRIBUTE); // 属性
            return this.checkEntryStdIsOver(detailEntry, attribute, parentEntryIndex, curEntryIndex, null);
        }
        return false;
    }

    /**
     * @param entry   行程明细
     * @param tripExpenseAttribute  行程费用项目属性
     * @param parentEntryIndex      父级分录索引
     * @param curEntryIndex         当前分录索引
     * @return
     */
    protected boolean checkEntryStdIsOver(DynamicObject entry, String tripExpenseAttribute, int parentEntryIndex, int curEntryIndex,
                                          StdPreCalContext stdPreCalContext) {
        boolean isOverStd = false; // 是否超标
        // 增加日志记录
        StringBuilder stdBuilder = new StringBuilder(0);
        stdBuilder.append("ACCD_ALLOWANCE_ATTRIBUTE:").append(Arrays.stream(ACCD_ALLOWANCE_ATTRIBUTE).collect(Collectors.toList()).toString()).append(";");
        stdBuilder.append("VEHIC_ATTRIBUTE:").append(Arrays.stream(VEHIC_ATTRIBUTE).collect(Collectors.toList()).toString()).append(";");
        stdBuilder.append("attribute:").append(tripExpenseAttribute).append(";");
        stdBuilder.append("isOpenAccdAndAllowanceStd:").append(this.isOpenAccdAndAllowanceStd()).append(";");
        stdBuilder.append("isOpenVehicStd:").append(this.isOpenVehicStd()).append(";");
        logger.debug(stdBuilder.toString());
        // Accommodation and subsidy rows are compared by amount, vehicle rows by seat grade. A row
        // of neither kind, or whose kind is switched off, counts as not over.
        if (Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE).contains(tripExpenseAttribute) && this.isOpenAccdAndAllowanceStd()) {
            isOverStd = this.checkAccdAllowanceEntryStdIsOver(entry, parentEntryIndex, curEntryIndex, stdPreCalContext);
            logger.debug("ACCD_ALLOWANCE_ATTRIBUTE");
        } else if (Arrays.asList(VEHIC_ATTRIBUTE).contains(tripExpenseAttribute) && this.isOpenVehicStd()) {
            isOverStd = this.checkVehicEntryStdIsOver(entry, parentEntryIndex, curEntryIndex);
            logger.debug("VEHIC_ATTRIBUTE");
        }
        // 记录明细是否超标信息到日志中
        logger.info(String.format(ResManager.loadKDString("订单号：%1$s，属性：%2$s，索引-P>%3$s-%4$s，是否超标：%5$s。","AbstractTripStdCtrlPlugin_12", "fi-er-formplugin", new Object[0]),
                getModel().getValue("billno"), tripExpenseAttribute, parentEntryIndex, curEntryIndex, isOverStd));
        String isOver = isOverStd ? "1" : "0";
        // 设置明细是否超标
        if (!isOver.equalsIgnoreCase(entry.getString("isover"))) {
            this.getModel().setValue("isover", isOver, curEntryIndex, parentEntryIndex);
        }
        // 设置行程明细小灯泡信息
        this.setTripStdShowInfo(entry, tripExpenseAttribute, parentEntryIndex, curEntryIndex);
        CheckEntryStdResult result = this.afterCheckEntryStdIsOver(isOverStd, parentEntryIndex, curEntryIndex);
        return result.isOver();
    }

    /**
     * 明细超标检查后的扩展点，子类可覆盖以调整结果
     * @param entryIsOver
     * @param tripEntryIndex
     * @param detailIndex
     * @return
     */
    protected CheckEntryStdResult afterCheckEntryStdIsOver(boolean entryIsOver, int tripEntryIndex, int detailIndex) {
        // The default passes the verdict and indices through unchanged.
        return new CheckEntryStdResult(entryIsOver, tripEntryIndex, detailIndex);
    }
    /**
     * Mutable carrier so that an override can adjust the verdict. checkEntryStdIsOver reads only
     * isOver from it.
     */
    protected static class CheckEntryStdResult{
        private boolean isOver;
        private int tripEntryIndex;
        private int detailIndex;

        public CheckEntryStdResult(boolean isOver, int tripEntryIndex, int detailIndex) {
            this.isOver = isOver;
            this.tripEntryIndex = tripEntryIndex;
            this.detailIndex = detailIndex;
        }

        public void setTripEntryIndex(int tripEntryIndex) {
            this.tripEntryIndex = tripEntryIndex;
        }

        public void setOver(boolean over) {
            isOver = over;
        }

        public void setDetailIndex(int detailIndex) {
            this.detailIndex = detailIndex;
        }

        public boolean isOver() {
            return isOver;
        }

        public int getTripEntryIndex() {
            return tripEntryIndex;
        }

        public int getDetailIndex() {
            return detailIndex;
        }
    }
    /**
     * 住宿及补助标准检查
     *
     * @param entry
     * @param parentEntryIndex
     * @param curEntryIndex
     * @return
     */
    protected boolean checkAccdAllowanceEntryStdIsOver(DynamicObject entry, int parentEntryIndex, int curEntryIndex,StdPreCalContext stdPreCalContext) {
        boolean isOverStd = false;
        boolean isCancelOrder = entry.getBoolean("iscancelorder");
        BigDecimal oriEntryAmount = entry.getBigDecimal("orientryamount"); // 单据金额
        boolean userOutStdCtrl = entry.getBoolean("useroutstdctrl");
        BigDecimal oriMaxStdAmount = TripHighSeasonStandardUtil.getStandardamountTotal(isOpenHighSeasonStd(), entry); // 标准金额
        StringBuilder builder = new StringBuilder(0);
        builder.append("userOutStdCtrl:").append(userOutStdCtrl).append(";");
        builder.append("isCancelOrder:").append(isCancelOrder).append(";");
        builder.append("oriEntryAmount:").append(oriEntryAmount).append(";");
        builder.append("oriMaxStdAmount:").append(oriMaxStdAmount).append(";");
        logger.debug(builder.toString());
        // Over only when the row is not exempt, not a cancelled order, and its original amount is
        // strictly greater than the standard total, which includes high-season when that is on.
        // Example: amount 600 against a total of 500 is over, while exactly 500 is not.
        // tripstdsumupover mirrors the outcome.
        if (!userOutStdCtrl && !isCancelOrder && oriEntryAmount.compareTo(oriMaxStdAmount) > 0) { // 单据金额 > 标准金额
            getModel().setValue("tripstdsumupover", Boolean.TRUE, curEntryIndex, parentEntryIndex);
            isOverStd = true; // 超标
            logger.debug("std over");
        } else {
            getModel().setValue("tripstdsumupover", Boolean.FALSE, curEntryIndex, parentEntryIndex);
            logger.debug("std not over");
        }
        logger.debug("isOverStd : " + isOverStd);
        return isOverStd;
    }

    /**
     * 交通工具标准检查
     *
     * @param entry
     * @param parentEntryIndex
     * @param curEntryIndex
     * @return
     */
    protected boolean checkVehicEntryStdIsOver(DynamicObject entry, int parentEntryIndex, int curEntryIndex) {

        // 实际座位等级明细
        DynamicObjectCollection entrySeatGrade = entry.getDynamicObjectCollection("mulseatgrade");
        // 座位等级标准明细
        DynamicObjectCollection seatGradeStd = entry.getDynamicObjectCollection("stdseatgrade");
        boolean isCancelOrder = entry.getBoolean("iscancelorder");
        // isOverVhcStd compares the chosen seat grades with the standard ones. A cancelled order
        // is never over. The result is also stored in isovervhcstd.
        boolean isOverStd = TripStandardUtils.isOverVhcStd(entrySeatGrade, seatGradeStd) && !isCancelOrder;
        getModel().setValue("isovervhcstd", Boolean.valueOf(isOverStd), curEntryIndex, parentEntryIndex);
        return isOverStd;
    }

    // 更新出差标准：fireCalcuHighDays是否触发计算高季节补助天数，
    protected void updateAllStd(boolean fireCalcuHighDays, boolean updateEntryAmount) { // 更新所有行差旅标准
        // Order matters here. Hint text is cleared first. Caches for all travelers are then filled
        // and a shared StdPreCalContext is built, so the per-row lookups in the loop reuse them.
        DynamicObjectCollection tripEntryCollction = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        // 清空差旅标准提示信息
        this.clearAllEntryStdShow(tripEntryCollction);

        Set<Long> allUserIds = new HashSet<>(tripEntryCollction.size());
        for (int tripEntryIndex = 0; tripEntryIndex < tripEntryCollction.size(); tripEntryIndex++) {
            DynamicObject tripEntry = tripEntryCollction.get(tripEntryIndex);
            DynamicObjectCollection detailEntryCollction = tripEntry.getDynamicObjectCollection("entryentity");

            for (int detailEntryIndex = 0; detailEntryIndex < detailEntryCollction.size(); detailEntryIndex++) {
                DynamicObject detailEntry = detailEntryCollction.get(detailEntryIndex);
                Set<Long> userSet = this.getTravelersOfEntry(detailEntry, tripEntryIndex, detailEntryIndex);
                allUserIds.addAll(userSet);
            }
        }
        // 执行更新差旅标准前的预备工作
        this.beforeLoopTrip(allUserIds);

        // 构建迭代过程需要的 行程需要的 缓存标准前置对象
        StdPreCalContext stdPreCalContext = this.buildStdPreCalContext(tripEntryCollction);

        logger.info("updateAllStd 开始循环");
        for (int tripEntryIndex = 0; tripEntryIndex < tripEntryCollction.size(); tripEntryIndex++) {
            DynamicObject tripEntry = tripEntryCollction.get(tripEntryIndex);
            DynamicObjectCollection detailEntryCollction = tripEntry.getDynamicObjectCollection("entryentity");
            for (int detailEntryIndex = 0; detailEntryIndex < detailEntryCollction.size(); detailEntryIndex++) {
                DynamicObject detailEntry = detailEntryCollction.get(detailEntryIndex);
                // 行程明细是否需要受控于差旅标准
                if (this.isControlEntryStd(detailEntry, tripEntryIndex, detailEntryIndex)) {
                    // Rows outside statuses A and D skip the high-season recompute. The standard
                    // pass then only refreshes their hint text.
                    if (!this.isOnlySetTripStdShowInfoOfEntry(tripEntryIndex, detailEntryIndex)) {
                        this.calcuHighSeasonDay(detailEntryIndex, tripEntryIndex, fireCalcuHighDays, this.getTripDelayDay(tripEntryIndex, detailEntryIndex, this.getCompanyId()));
                    }
                    this.entryPropertyUpdateStd(detailEntry, tripEntryIndex, detailEntryIndex, updateEntryAmount, stdPreCalContext); // 差旅标准
                }
            }
        }
        logger.info("updateAllStd 结束循环");
    }

    /**
     * 构建 标准变量对象
     * @param tripEntryCdollections
     * @return
     */
    private StdPreCalContext buildStdPreCalContext(DynamicObjectCollection tripEntryCdollections) {
        // 初始化缓存StdPreCalContext 用于 查标准前需要的值使用
        StdPreCalContext stdPreCalContext = new StdPreCalContext();
        // 1.出差员工缓存迭代前填充缓存
        if (tripEntryCdollections != null && tripEntryCdollections.size() > 0) {
            UserDynamicObj userDynamicObj = this.buildUserDynObj(tripEntryCdollections); // 缓存员工信息
            stdPreCalContext.setUserDynamicObj(userDynamicObj);
            // 2. 缓存部门,公司信息
            DepCompanyObj depCompanyObj = this.buildDepCompanyObj(userDynamicObj);  // 缓存部门对象
            stdPreCalContext.setDepCompanyObj(depCompanyObj);
            // 3. 缓存受控员工
            IncludeEmployeeObj includeEmployeeObj = this.buildIncludeEmployeeObj(userDynamicObj); // 缓存包含用户
            stdPreCalContext.setIncludeEmployeeObj(includeEmployeeObj);
            // 4，缓存员工对报销公司报销级别
            UserComReimLevelObj userComReimLevelObj = this.buildUserComReimLevelObj(userDynamicObj, depCompanyObj); // 缓存人员;
            stdPreCalContext.setUserComReimLevelObj(userComReimLevelObj);
        }
        return stdPreCalContext;
    }

    /**
     * 构建员工对报销公司的等级 这部分信息
     * @param userDynamicObj
     * @param depCompanyObj
     * @return
     */

    private UserComReimLevelObj buildUserComReimLevelObj(UserDynamicObj userDynamicObj, DepCompanyObj depCompanyObj) {
        UserComReimLevelObj userComReimLevelObj = new UserComReimLevelObj();
        Map<Long, DynamicObject> userObjMap = userDynamicObj.getUserObjMap();
        Set<Long> userIds = userObjMap.keySet();
        // 该用户对应的组织 ，这里需要部门id+公司id
        Set<Long> orgIds = new HashSet<Long>(0);
        // 部门id
        Set<Long> userDepIds = userObjMap.entrySet().stream().flatMap(userDynObj -> userDynObj.getValue().getDynamicObjectCollection("entryentity").stream()).map(userEntity -> userEntity.getLong("dpt.id")).collect(Collectors.toSet());
        Map<Long, Map<String, Object>> orgByPattern = depCompanyObj.getOrgByPattern();
        // 公司id
        Set<Long> muAccdCompanys = orgByPattern.values().stream().map(m -> (Long) m.get("id")).collect(Collectors.toSet());
        orgIds.addAll(userDepIds);
        orgIds.addAll(muAccdCompanys);
        userComReimLevelObj.initialUserReimLevel(userIds,orgIds);
        return  userComReimLevelObj;
    }

    /**
     * 构建受控员工对象
     * @param userDynamicObj
     * @return
     */
    private IncludeEmployeeObj buildIncludeEmployeeObj(UserDynamicObj userDynamicObj) {
        IncludeEmployeeObj includeEmployeeObj  =new IncludeEmployeeObj();
        // 获得出差人
        Map<Long, DynamicObject> userObjMap = userDynamicObj.getUserObjMap();
        Set<Long> userIds = userObjMap.keySet();
        // The same traveler id set is used for both the accommodation and the vehicle
        // included-employee lookups.
        includeEmployeeObj.initialAccIncludeEmployeeObj(userIds);
        includeEmployeeObj.initialVehicleIncludeEmployeeObj(userIds);
        return includeEmployeeObj;
    }

    /**
     * 构建部门公司对象
     * @param userDynamicObj
     * @return
     */
    private DepCompanyObj buildDepCompanyObj(UserDynamicObj userDynamicObj) {
        DepCompanyObj depCompanyObj =  new DepCompanyObj();
        Map<Long, DynamicObject> userObjMap= userDynamicObj.getUserObjMap();
        //  取出差人所有部门id
        Set<Long> userDepIds = userObjMap.values().stream().filter(v->v.get("entryentity")!=null).flatMap(v -> v.getDynamicObjectCollection("entryentity").stream()).filter(userEntryEntity->userEntryEntity.get("dpt")!= null)
                .map(userEntryEntity -> userEntryEntity.getDynamicObject("dpt").getLong("id")).collect(Collectors.toSet());
        depCompanyObj.initialMapByOrgs(userDepIds);
    return depCompanyObj;
    }

    /**
     * 构建缓存员工信息
     * 包含行程出差人以及受控明细的出差人。
     * @param tripEntryCollction
     * @return
     */
    private UserDynamicObj buildUserDynObj(DynamicObjectCollection tripEntryCollction) {
        UserDynamicObj userDynamicObj = new UserDynamicObj();
        Set<Long> tripUserSet = new HashSet<>(0);
        for (int tripEntryIndex = 0; tripEntryIndex < tripEntryCollction.size(); tripEntryIndex++) {
            DynamicObject curTripEntry = tripEntryCollction.get(tripEntryIndex);
            // 明细分录
            DynamicObjectCollection detailEntryCollction = curTripEntry.getDynamicObjectCollection("entryentity");
            // 行程出差人
            DynamicObjectCollection travelers = curTripEntry.getDynamicObjectCollection("travelers");
            // 出差人信息
            List<Long> userIds = travelers.stream().filter(traveler -> traveler.get("fbasedataid") != null)
                    .map(traveler -> traveler.getLong("fbasedataid_id")).collect(Collectors.toList());
            tripUserSet.addAll(userIds);
            // 出差明细分录
            if (detailEntryCollction != null) {
                for (int detailEntryIndex = 0; detailEntryIndex < detailEntryCollction.size(); detailEntryIndex++) {
                    DynamicObject detailEntry = detailEntryCollction.get(detailEntryIndex);
                    // 行程明细是否需要受控于差旅标准
                    if (this.isControlEntryStd(detailEntry, tripEntryIndex, detailEntryIndex)) {
                        Set<Long> userSet = this.getTravelersOfEntry(detailEntry, tripEntryIndex, detailEntryIndex);
                        tripUserSet.addAll(userSet);
                    }
                }
            }
        }
        userDynamicObj.initialMapByUser(tripUserSet);
        return userDynamicObj;
    }

    /**
     * 差旅标准迭代前的准备工作，获得出差人信息的缓存。
     */
    private void beforeLoopTrip(Set<Long> allUserIds) {
        // 用户数据缓存，提升性能
        ActionLocalCache resultMap = ActionLocalCache.get();
        // Fills three maps in the per-action cache under class-qualified string keys. They hold
        // users by id, department to company id, and user to the set of company ids. Any code
        // reading these entries must use exactly the same key strings.
        Map<Object, DynamicObject> userMap = CommonServiceHelper.getUsers(allUserIds);
        resultMap.put("kd.fi.er.business.servicehelper.CommonServiceHelper.USER_DYNAMIC_OBJECT_MAP",userMap);
        /**
         * 收集出差人所有部门id
         */
        Set<Long> allOrgIds = new HashSet<>(userMap.size());
        for (DynamicObject user : userMap.values()) {
            Set<Long> orgs = user.getDynamicObjectCollection("entryentity").stream().
                    map(v -> v.getLong("dpt.id")).collect(Collectors.toSet());
            allOrgIds.addAll(orgs);
        }
        logger.info("allOrgIds.size: " + allOrgIds.size());
        /**
         * 以部门id为key，部门所属公司进行缓存
         */
        Map<Long, Long> orgCompanyMap = new HashMap<>(allOrgIds.size());
        for (Long orgId : allOrgIds) {
            // 获取部门所属公司
            Map<String, Object> companyByOrg = OrgUnitServiceHelper.getCompanyfromOrg(orgId);
            // A department whose company lookup returns no id is mapped to company 0.
            Long companyId = (Long)companyByOrg.getOrDefault("id", 0L);
            orgCompanyMap.put(orgId, companyId);
        }
        resultMap.put("kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp.ORG_COMPANY", orgCompanyMap);
        logger.info("getCompanyFromOrg finished");
        /**
         * 出差人所属公司缓存
         * key 用户id，value：用户所有部门对应的公司id
         */
        Map<Long, Set<Long>> userCompanysMap = new HashMap<>(userMap.size());
        for (DynamicObject user : userMap.values()) {
            // 遍历获取用户部门
            long userId = user.getLong("id");
            // A user's company set has one entry per distinct company across all of that user's
            // departments.
            Set<Long> companyIds = user.getDynamicObjectCollection("entryentity").stream()
                    .map(v -> v.getLong("dpt.id")).map(v -> orgCompanyMap.get(v)).collect(Collectors.toSet());
            // 用户部门对公司数据
            userCompanysMap.put(userId, companyIds);
        }
        resultMap.put("kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp.USER_COMPANYS", userCompanysMap);
    }

    /**
     * 更新所有行差旅标准
     */
    @Deprecated
    protected void updateAllStd() {
        this.updateAllStd(true, true);
    }

    private void updateAccdAndAllowanceStd(List<Long> userIds, ControlMethodEnum controlMethodEnum, String mulTraStdCtrType,
                                           DynamicObject entry, DynamicObject tripExpenseItem, int parentEntryIndex, int curEntryIndex,
                                           Map<String, Object> extMap, boolean flag,StdPreCalContext stdPreCalContext) {
        IDataModel model = this.getModel();
        // The control method is written first. The standard is looked up only when the row has
        // both a currency and a trip area, and the first returned detail is used. Without a
        // standard, both amounts become zero.
        model.setValue("controlmethod", controlMethodEnum.getValue(), curEntryIndex, parentEntryIndex);
        DynamicObject entryCurrency = this.getEntryCurrency(entry);
        DynamicObject tripArea = this.getTripAreaOfEntry(entry, parentEntryIndex, curEntryIndex); // 出差地域
        TripStandardDetail tripStdDetail = null;
        if (entryCurrency != null && tripArea != null) {
            List<TripStandardDetail> tripStdDetailList = TripStandardUtils.getAccmodationStdFromPageCache(userIds, this, mulTraStdCtrType, entryCurrency.getPkValue(), tripArea.getPkValue(), entry.getDynamicObject("expenseitem"), extMap, stdPreCalContext);
            tripStdDetail = tripStdDetailList != null && !tripStdDetailList.isEmpty() ? tripStdDetailList.get(0) : null;
        }
        BigDecimal tripSTDAmount = tripStdDetail == null ? BigDecimal.ZERO : tripStdDetail.getStandardamount();
        BigDecimal highSeasonTripSTDAmount = tripStdDetail == null ? BigDecimal.ZERO : tripStdDetail.getHighSeasonStandardamount();
        String attribute = tripExpenseItem.getString(TRIPEXP_ATTRIBUTE);
        // Accommodation items under the "max" multi-traveler setting multiply the per-person
        // standard by the number of distinct travelers. Example: 300 with 3 travelers gives 900,
        // for the normal and the high-season amount alike.
        if ("5".equals(attribute) && "max".equals(mulTraStdCtrType)) {
            tripSTDAmount = tripSTDAmount.multiply(BigDecimal.valueOf((long)userIds.size()));
            highSeasonTripSTDAmount = highSeasonTripSTDAmount.multiply(BigDecimal.valueOf((long)userIds.size()));
        }
        model.setValue("tripstandardamount", tripSTDAmount, curEntryIndex, parentEntryIndex);
        model.setValue("hightripstandardamount", highSeasonTripSTDAmount, curEntryIndex, parentEntryIndex);
        // 设置标准币别及汇率
        this.setDetailQuoteType(parentEntryIndex, curEntryIndex, model, tripStdDetail);
        String ctrltype = tripExpenseItem.getString("ctrltype"); // 控制类型
        boolean userOutStdCtrl = tripStdDetail == null ? Boolean.FALSE : tripStdDetail.getUserOutStdCtrl();
        Object itemfrom = model.getValue("itemfrom", curEntryIndex, parentEntryIndex);
        Boolean isDeleteEntry = (Boolean)ActionLocalCache.get().getDefaultIfNull("isDeleteEntryEntity", false);
        // 补助类明细按标准回填金额
        if ((StringUtils.equals(ctrltype, "1") || StringUtils.equals(ctrltype, "3") && !isDeleteEntry) && StringUtils.equals(AbstractTripStdCtrlPlugin.EXPENSE_ITEM_SUBSIDY, attribute)  && !userOutStdCtrl && flag && !"3".equals(itemfrom)) {
            // 更新orientryamount
            BigDecimal oriMaxStdAmount = TripHighSeasonStandardUtil.getStandardamountTotal(isOpenHighSeasonStd(), entry);
            BigDecimal oldStdAmount = (BigDecimal)this.getModel().getValue("orientryamount", curEntryIndex, parentEntryIndex);
            if (oldStdAmount.compareTo(oriMaxStdAmount) != 0) {
                this.getModel().setValue("orientryamount", oriMaxStdAmount, curEntryIndex, parentEntryIndex);
                // 更新 当前行 报销金额
                String quoteType = (String)this.getModel().getValue("detailquotetype", curEntryIndex, parentEntryIndex);
                BigDecimal exchangeRate = (BigDecimal)this.getModel().getValue("exchangerate", curEntryIndex, parentEntryIndex);
                if (quoteType != null && exchangeRate != null) {
                    // entryamount is converted from the new original amount with the row's rate
                    // and quote type, at the header currency's precision. It is skipped when
                    // either of those is missing.
                    BigDecimal entryAmount = AmountUtils.getCurrencyAmount(oriMaxStdAmount, exchangeRate, AmountUtils.getCurrencyPrecision(model, "currency"), quoteType);
                    this.getModel().setValue("entryamount", entryAmount, curEntryIndex, parentEntryIndex);
                }
            }
        }

        // The vehicle over-flag is cleared because this row follows the accommodation path. The
        // exemption flag comes from the standard, so later checks and hints honour it.
        model.setValue("isovervhcstd", Boolean.FALSE, curEntryIndex, parentEntryIndex);
        model.setValue("useroutstdctrl", Boolean.valueOf(userOutStdCtrl), curEntryIndex, parentEntryIndex);

        TripStandardUtils.setStdDetail(this.getModel(), tripStdDetail, curEntryIndex, parentEntryIndex);
    }

    /**
     * Without a standard, the std currency is set to 0 and the std rate to 1. When the row
     * currency matches the std currency already stored on the row, the row's rate and quote type
     * are copied and no lookup happens.
     */
    private void setDetailQuoteType(int parentEntryIndex, int curEntryIndex, IDataModel model, TripStandardDetail tripStdDetail) {
        // 没有差旅标准，就不设置币别关联字段
        if(tripStdDetail==null){
            model.setValue("stdentrycurrency", 0, curEntryIndex, parentEntryIndex);
            model.setValue("stdexchangerate", BigDecimal.ONE, curEntryIndex, parentEntryIndex);
            return;
        }
        // 明细币别与标准币别相同时直接同步汇率
        Object exchangerate = this.getModel().getValue("exchangerate", curEntryIndex, parentEntryIndex);
        if (this.setStdexchangerateWhenExchangerateChanged(exchangerate, curEntryIndex, parentEntryIndex)) return;

        BigDecimal exchangeRate = BigDecimal.ONE; // 汇率
        String quoteType = "0"; // 汇率类型
        Long srcCurrencyId = Long.valueOf(tripStdDetail.getCurrency()); // 源币别id，标准币别
        Long targetCurrencyId = ErCommonUtils.getPk(this.getModel().getValue("currency"));
        // 获取标准币别到单据币别的汇率
        Map<String, Object> exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(this.getModel().getValue("company"), this.getModel().getValue("costcompany"), srcCurrencyId, targetCurrencyId, this.getModel());
        quoteType = (String)ObjectUtils.defaultIfNull(exchangeRateAndQuoteType.get("quoteType"), "0");
        exchangeRate = (BigDecimal)ObjectUtils.defaultIfNull(exchangeRateAndQuoteType.get("exchangeRate"), BigDecimal.ONE);

        // 标准汇率类型
        model.setValue("stdexpquotetype", quoteType, curEntryIndex, parentEntryIndex);
        // 标准原币
        model.setValue("stdentrycurrency", srcCurrencyId, curEntryIndex, parentEntryIndex);
        // 标准汇率
        model.setValue("stdexchangerate", exchangeRate, curEntryIndex, parentEntryIndex);
    }

    /**
     * Override points that let a subclass take the row currency or trip area from elsewhere before
     * the standard lookup.
     */
    protected DynamicObject getEntryCurrency(DynamicObject entry) {
        return entry.getDynamicObject("entrycurrency");
    }

    protected DynamicObject getTripAreaOfEntry(DynamicObject entry, int parentEntryIndex, int curEntryIndex) {
        return entry.getDynamicObject("triparea");
    }

    private void updateTripVehicStd(List<Long> userList, Long companyId, ControlMethodEnum tripStandCtrTypeEnum,
                                    String attribute, DynamicObject entry, int parentEntryIndex, int curEntryIndex, Map<String, Object> map, StdPreCalContext stdPreCalContext) {

        IDataModel model = this.getModel();
        // 交通标准
        DynamicObjectCollection stdSeatGradeColl = entry.getDynamicObjectCollection("stdseatgrade");
        // 先清空标准
        stdSeatGradeColl.removeAll(stdSeatGradeColl);
        // The std seat grade collection is first emptied in place, then refilled with one entry
        // per value of the lookup map, so grades from an earlier pass never remain.
        Map<Object, DynamicObject> seatGradeStd = TripStandardUtils.getVhcSeatGradeStd(userList, companyId, attribute, this.getView().getPageCache(), this, map, stdPreCalContext);
        if (!seatGradeStd.isEmpty()) {
            for (Map.Entry<Object, DynamicObject> seatGrade : seatGradeStd.entrySet()) {
                DynamicObject entrySeatGrade = stdSeatGradeColl.addNew();
                entrySeatGrade.set("fbasedataid", seatGrade.getValue());
            }
        }
        // 控制方式
        model.setValue("controlmethod", tripStandCtrTypeEnum.getValue(), curEntryIndex, parentEntryIndex);
        // tripstdsumupover belongs to the amount check. Vehicle rows have it cleared whenever it
        // is set.
        if (entry.getBoolean("tripstdsumupover")) {
            model.setValue("tripstdsumupover", Boolean.FALSE, curEntryIndex, parentEntryIndex);
        }
        TripStandardUtils.setStdDetail(this.getModel(), map, curEntryIndex, parentEntryIndex);
    }

    protected void setTripStdShowInfo(DynamicObject entry, String attribute, int parentEntryIndex, int curEntryIndex) {
        logger.info("设置差旅标准 (setTripStdShowInfo) 方法参数，parentEntryIndex: {}, curEntryIndex: {}", parentEntryIndex, curEntryIndex);
        String stdShow = "";
        String highSeason= "";
        // Exempt rows get empty hint text. Accommodation and subsidy rows also get a high-season
        // hint read from hightripstandardamount, and all other rows get an empty one.
        if (!entry.getBoolean("useroutstdctrl")) {
            stdShow = TripStandardUtils.getTripStdShowInfoByDetailEntry(entry, attribute);
        }
        this.getModel().setValue("tripstdshow", stdShow, curEntryIndex, parentEntryIndex);
        if (Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE).contains(attribute)&&!entry.getBoolean("useroutstdctrl")) { // 补助住宿价标
            highSeason = TripStandardUtils.getTripStdShowInfoByDetailEntry("", entry,attribute,"hightripstandardamount");
        }
        this.getModel().setValue("highseasontripstdshow",highSeason, curEntryIndex, parentEntryIndex);
        // 不受标准控制时重置住宿补助标准明细
        if (entry.getBoolean("useroutstdctrl") && Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE).contains(attribute)) {
            TripStandardUtils.resetStdDetail(this.getModel(), curEntryIndex, parentEntryIndex);
        }
    }

    /**
     * Rows without an item count as controlled and keep their data. As side effects, rows whose
     * item is not accommodation or subsidy get highseasondaycount set to 0, and uncontrolled rows
     * have all standard data cleared, even when the caller only needs the answer.
     */
    private boolean isControlEntryStd(DynamicObject entry, int tripEntryIndex, int detailEntryIndex) { // 明细是否受控于差旅标准
        boolean isNeed = true;
        DynamicObject tripExpenseItem;
        if (entry != null && (tripExpenseItem = entry.getDynamicObject("expenseitem")) != null) { // 费用项目
            String attribute = tripExpenseItem.getString(TRIPEXP_ATTRIBUTE); // 属性
            if (Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE).contains(attribute)) {
                isNeed = isNeed && this.isOpenAccdAndAllowanceStd();
            } else if (Arrays.asList(VEHIC_ATTRIBUTE).contains(attribute)) {
                isNeed = isNeed && this.isOpenVehicStd();
            } else {
                isNeed = false;
            }
            // 非住宿补助类明细的旺季天数置为0
            if (!Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE).contains(attribute)) {
                getModel().setValue("highseasondaycount",BigDecimal.ZERO, detailEntryIndex, tripEntryIndex);
            }

        }
        if (entry != null) { // 不受控于差旅标准，则清理标准数据
            if (!isNeed) {
                this.clearEntryStd(entry, tripEntryIndex, detailEntryIndex);
            }
        }
        return isNeed;
    }

    private void clearEntryStd(DynamicObject entry, int tripEntryIndex, int detailEntryIndex) { // 清理标准数据
        // Each field is written only when it holds a non-default value, which avoids needless
        // writes. resetStdDetail always runs at the end.
        IDataModel model = this.getModel();
        // 交通差旅标准
        if (entry.getBoolean("isovervhcstd")) {
            model.setValue("isovervhcstd", Boolean.FALSE, detailEntryIndex, tripEntryIndex);
        }
        // 补助标准
        if (entry.getBigDecimal("tripstandardamount").compareTo(BigDecimal.ZERO) > 0) {
            model.setValue("tripstandardamount", BigDecimal.ZERO, detailEntryIndex, tripEntryIndex);
        }
        // 高季节标准
        if (entry.getBigDecimal("hightripstandardamount").compareTo(BigDecimal.ZERO) > 0) {
            model.setValue("hightripstandardamount", BigDecimal.ZERO, detailEntryIndex, tripEntryIndex);
        }
        // 交通等级标准
        DynamicObjectCollection seatGrade = entry.getDynamicObjectCollection("stdseatgrade");
        if (seatGrade != null && seatGrade.size() > 0) {
            model.setValue("stdseatgrade", null, detailEntryIndex, tripEntryIndex);
        }
        // 是否超标
        if (entry.getBoolean("tripstdsumupover")) {
            model.setValue("tripstdsumupover", Boolean.FALSE, detailEntryIndex, tripEntryIndex);
        }
        // 超标标记
        if (entry.getBoolean("isover")) {
            model.setValue("isover", "0", detailEntryIndex, tripEntryIndex);
        }
        // 差旅标准提示信息
        if (StringUtils.isNotEmpty(entry.getString("tripstdshow"))) {
            model.setValue("tripstdshow", null, detailEntryIndex, tripEntryIndex);
        }
        if (StringUtils.isNotEmpty(entry.getString("highseasontripstdshow"))) {
            model.setValue("highseasontripstdshow", null, detailEntryIndex, tripEntryIndex);
        }
        TripStandardUtils.resetStdDetail(this.getModel(), detailEntryIndex, tripEntryIndex);
    }

    private void clearAllEntryStdShow(DynamicObjectCollection tripEntryCollction) {
        // Only tripstdshow is cleared here. highseasontripstdshow and the other standard fields
        // are rewritten per row later in updateAllStd.
        logger.info("clearAllEntryStdShow 开始循环");
        for (int tripEntryIndex = 0; tripEntryIndex < tripEntryCollction.size(); tripEntryIndex++) {
            DynamicObject tripEntry = tripEntryCollction.get(tripEntryIndex);
            DynamicObjectCollection detailEntryCollction = tripEntry.getDynamicObjectCollection("entryentity");
            for (int detailEntryIndex = 0; detailEntryIndex < detailEntryCollction.size(); detailEntryIndex++) {
                // 差旅标准提示信息
                if (StringUtils.isNotEmpty(detailEntryCollction.get(detailEntryIndex).getString("tripstdshow"))) {
                    this.getModel().setValue("tripstdshow", null, detailEntryIndex, tripEntryIndex);
                }
            }
        }
        logger.info("clearAllEntryStdShow 结束循环");
    }

    protected Long getCompanyId() {
        Object company = this.getModel().getValue("company");
        // Returns 0 when no company is set. refreshAllDetailEntryTripArea treats 0 as a reason to
        // skip, and parameter lookups receive it as is.
        return company == null ? Long.valueOf(0L) : (Long) ((DynamicObject) company).getPkValue();
    }

    protected boolean isOpenAccdAndAllowanceStd() {
        // Reads the header flags that setStdControlFieldOnBillHead copied, so the answer reflects
        // the last copy rather than live parameters. High-season needs accommodation control, and
        // vehicle control needs trip standards.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        return this.isOpenTripStd() && dataEntity.getBoolean("tripstandcon");
    }

    private boolean isOpenTripStd() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        return dataEntity.getBoolean("isopentripstd");
    }

    protected boolean isOpenHighSeasonStd() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        return this.isOpenAccdAndAllowanceStd() && dataEntity.getBoolean("isopenhighseasontripstd");
    }

    protected boolean isOpenVehicStd() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        return this.isOpenTripStd() && dataEntity.getBoolean("isnoctrltripvhcctrlv");
    }

    /**
     * 住宿补助计算以及设置
     * @param detailEntryIndex
     * @param tripEntryIndex
     * @return 是否更新了金额
     */
    protected boolean calculateAllowanceAndSet(int detailEntryIndex, int tripEntryIndex) {
        // Writes the standard total into orientryamount for subsidy rows when the two differ, and
        // returns true. Unlike updateAccdAndAllowanceStd, entryamount is not converted here.
        DynamicObjectCollection tripEntryCollction = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        DynamicObject entry = tripEntryCollction.get(tripEntryIndex).getDynamicObjectCollection("entryentity").get(detailEntryIndex);
        if (!this.isOpenAccdAndAllowanceStd()) {
            return false;
        }
        // 费用项目
        DynamicObject tripExpenseItem = entry.getDynamicObject("expenseitem");
        if (tripExpenseItem == null) {
            return false;
        }
        String attribute = tripExpenseItem.getString("attribute");
        boolean userOutStdCtrl = entry.getBoolean("useroutstdctrl");
        String settlementtype = entry.getString("settlementtype");
        String ctrltype = tripExpenseItem.getString("ctrltype");
        BigDecimal oriMaxStdAmount = TripHighSeasonStandardUtil.getStandardamountTotal(isOpenHighSeasonStd(), entry);

        // Control type "1" always qualifies. Type "3" qualifies except while afterBindData has
        // isafterbinddata set. Exempt rows and rows with settlementtype "2" are left alone.
        if ((StringUtils.equals(ctrltype, "1") || StringUtils.equals(ctrltype, "3") && !"true".equals(this.getPageCache().get("isafterbinddata"))) && StringUtils.equals(AbstractTripStdCtrlPlugin.EXPENSE_ITEM_SUBSIDY, attribute)
                && !userOutStdCtrl && !"2".equals(settlementtype)
                && oriMaxStdAmount.compareTo((BigDecimal) this.getModel().getValue("orientryamount", detailEntryIndex, tripEntryIndex)) != 0)
        // 更新orientryamount
        {
            this.getModel().setValue("orientryamount", oriMaxStdAmount, detailEntryIndex, tripEntryIndex);
            return true;
        }
        return false;
    }

    private String makeUpTipNumbers(int row, int parentIndex) {
        String noticeCoordinate;
        // 判断是新版差旅申请还是旧版差旅申请
        if (DailyBillServiceHelper.isNewTripReim(this.getModel().getDataEntity())) {
            noticeCoordinate = String.format(ResManager.loadKDString("第%s行明细", "AbstractTripStdCtrlPlugin_3", "fi-er-formplugin",
                    new Object[0]), row);
        } else {
            noticeCoordinate = String.format(ResManager.loadKDString("第%1$s段行程第%2$s行明细", "AbstractTripStdCtrlPlugin_7", "fi-er-formplugin",
                    new Object[0]), parentIndex, row);
        }
        return noticeCoordinate;
    }

    /**
     * 补助类明细的延迟天数：未开启行程期间控制时取系统参数；
     * 开启时按与前一段行程或前一条同费用项目明细是否衔接判断。
     * @param cardIndex
     * @param rowIndex
     * @param companyId
     * @return
     */

    protected BigDecimal getTripDelayDay(int cardIndex, int rowIndex, Long companyId) {
        IDataModel model = this.getModel();
        String formId = this.getView().getFormShowParameter().getFormId();
        boolean isCardMobSecondPage = false;
        // On the mobile detail page, the trip cards come from the parent page's model, while the
        // rows being edited are read from card 0 of this page.
        if (StringUtils.equals(formId, "er_tripreimconsumer_mb")) {
            // 移动端明细页，行程数据取父页面的model
            model = this.getView().getParentView().getModel();
            isCardMobSecondPage = true;

        }

        String billKind = this.getModel().getDataEntity().getString("billkind");
        DynamicObjectCollection mainPageTripEntry = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        DynamicObjectCollection tripEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        DynamicObjectCollection detailEntry = tripEntry.get(isCardMobSecondPage ? 0 : cardIndex).getDynamicObjectCollection("entryentity");
        DynamicObject curRow = detailEntry.get(rowIndex);
        // Only subsidy rows get delay days. Every other row returns zero.
        if (curRow.getDynamicObject("expenseitem") != null && StringUtils.equals(ErTripExpenseItemConstant.Attribute.Subsidy.getValue(), curRow.getDynamicObject("expenseitem").getString("attribute"))) {

            if (!this.isOpenTripDateControl()) {
                // Without trip date control, the company's fixed delay applies to every subsidy
                // row.
                return TripHighSeasonStandardUtil.getDelayDay(companyId);
            }
                // Dates are formatted, and for rows also reparsed, with yyyy-MM-dd so that they
                // compare by calendar day, ignoring time of day.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                switch (billKind) {
                    case "0":
                        if (isCardMobSecondPage) {

                            Integer index = (Integer) this.getView().getFormShowParameter().getCustomParam("index");
                            // The index custom parameter gives the card's position in the parent.
                            // When it is absent, the card is treated as a new one after the last
                            // existing card.
                            cardIndex = index == null ? mainPageTripEntry.size() : index;


                        }
                        // Per-card rule: the first card always gets the delay. A later card gets
                        // it only when its start day differs from the previous card's end day.
                        // Example: previous ends on day 5 and this starts on day 5 gives 0; a
                        // start on day 6 gets the delay. Missing dates give 0.
                        if (cardIndex == 0) {
                            return TripHighSeasonStandardUtil.getDelayDay(companyId);
                        }
                        Date  preTripEndDay = (mainPageTripEntry.get(cardIndex-1).getDate("enddate"));
                        Date curTripStartDay = (tripEntry.get(isCardMobSecondPage ? 0 : cardIndex).getDate("startdate"));


                        if (preTripEndDay != null && curTripStartDay != null &&  !simpleDateFormat.format(preTripEndDay).equals(simpleDateFormat.format(curTripStartDay))) {
                            return TripHighSeasonStandardUtil.getDelayDay(companyId);
                        }


                        return BigDecimal.ZERO;
                    case "1":

                        // Per-row rule: rows without both dates get 0, and the first row gets the
                        // delay. A later row gets it only when no earlier row (by seq) with the
                        // same item ends on or after this row's start day. Example: an earlier row
                        // ending on day 5 with this starting on day 5 gives 0; a start on day 6
                        // gets the delay.
                        if (curRow.getDate("trip2startdate") != null && curRow.getDate("trip2enddate") != null) {
                            if (rowIndex == 0) {
                                return TripHighSeasonStandardUtil.getDelayDay(companyId);
                            }
                            // 过滤 同种费用项目，在当前行程明细之前，结束时间和开始时间都不为空，当前行程明细 开始时间在 ，之前行程明细 结束时间 之前。
                            List<DynamicObject> expenseItemList = detailEntry.stream().filter(v -> {
                                try {
                                    return Integer.parseInt(v.getString("seq")) < Integer.parseInt(curRow.getString("seq")) && v.getDynamicObject("expenseitem") != null
                                            && (v.getDynamicObject("expenseitem")).getLong("id") == curRow.getDynamicObject("expenseitem").getLong("id") &&
                                            v.getDate("trip2startdate") != null && v.getDate("trip2enddate") != null
                                            && simpleDateFormat.parse(simpleDateFormat.format(v.getDate("trip2enddate"))).compareTo(simpleDateFormat.parse(simpleDateFormat.format(curRow.getDate("trip2startdate")))) >= 0;
                                } catch (ParseException e) {
                                    // A date that fails to parse makes that earlier row count as
                                    // no match. The error is logged.
                                    e.printStackTrace();
                                    logger.error(e);
                                    return false;
                                }
                            }).collect(Collectors.toList());
                            if (expenseItemList.isEmpty()) {
                                return TripHighSeasonStandardUtil.getDelayDay(companyId);
                            }

                            return BigDecimal.ZERO;
                        }
                        return BigDecimal.ZERO;
                    default:
                        return BigDecimal.ZERO;
                }

        }
        return BigDecimal.ZERO;
    }

    /**
     * 刷新所有明细的旺季天数
     */
    private void refreshAllHighSeasonDay() {
        // Uses fireCalcuHighDays true, so every row's highseasondaycount is reset from the
        // computed days, capped by caldaycount.
        DynamicObjectCollection tripEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        IntStream.range(0, tripEntry.size()).forEach(pIdx -> {
            DynamicObjectCollection detailEntry = tripEntry.get(pIdx).getDynamicObjectCollection("entryentity");
            IntStream.range(0, detailEntry.size()).forEach(idx -> {
                this.calcuHighSeasonDay(idx, pIdx, true, this.getTripDelayDay(pIdx, idx, this.getCompanyId()));
            });
        });
    }

    /**
     * Unlike updateCalDayCount, writes caldaycount for every row unconditionally and does not
     * check isopentripstd. Delay is still zero for non-subsidy rows, because getTripDelayDay
     * returns zero for them.
     */
    private void refreshAllCalDayCount() {
        DynamicObjectCollection tripEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        IntStream.range(0, tripEntry.size()).forEach(pIdx -> {
            DynamicObjectCollection detailEntry = tripEntry.get(pIdx).getDynamicObjectCollection("entryentity");
            IntStream.range(0, detailEntry.size()).forEach(idx -> {
                this.updateCalDayCountByRow(this.getModel(), pIdx, idx);
            });
        });
    }

    /**
     * The casts assume istravelers, travelerssamestd and isopentripstd hold non-null Booleans.
     */
    private boolean isOpenTripDateControl() {
        // 开启行程期间控制、启用差旅标准，且为单出差人或多出差人同行程
        return SystemParamterUtil.isOpenTripDateControl(this.getCompanyId())
                && (!(Boolean)this.getModel().getValue("istravelers")
                || (Boolean)this.getModel().getValue("istravelers") && (Boolean)this.getModel().getValue("travelerssamestd"))
                && (Boolean)this.getModel().getValue("isopentripstd");
    }

    private void updateCalDayCountByRow(IDataModel model, int parentIndex, int rowIndex) {
        Date begin = (Date)model.getValue("trip2startdate", rowIndex, parentIndex);
        Date end = (Date)model.getValue("trip2enddate", rowIndex, parentIndex);
        // calcDays receives the dates even when one is null. The delay is added only when both
        // dates are present.
        BigDecimal calDay = new BigDecimal(CommonServiceHelper.calcDays(begin, end).longValue());
        if (begin != null && end != null) {
            calDay = calDay.add(this.getTripDelayDay(parentIndex, rowIndex, this.getCompanyId()));
        }

        model.setValue("caldaycount", calDay, rowIndex, parentIndex);
    }

    /**
     * 按页面数据计算旺季天数
     *
     * @see TripHighSeasonStandardUtil#getHighSeasonDays
     * @param parentIndex
     * @param rowIndex
     * @param begin
     * @param end
     * @param tripArea
     * @return
     */
    private BigDecimal getHighSeasonDaysByPage(Integer parentIndex, Integer rowIndex, Date begin, Date end, DynamicObject tripArea,DynamicObject expenseItem) {
        // Returns zero when dates, item or area is missing, or when the end is before the start.
        // Otherwise the predecessor's end date is passed, together with the trip date control
        // state, to getHighSeasonDays.
        if (begin != null && end != null && expenseItem != null && tripArea != null && !end.before(begin)) {
            DynamicObjectCollection tripEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
            Date preRowEndDate = null;
            String billKind = this.getModel().getDataEntity().getString("billkind");
            switch (billKind) {
                case "0":
                    if (StringUtils.equals(this.getView().getFormShowParameter().getFormId(), "er_tripreimconsumer_mb")) {
                        tripEntry = this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
                        parentIndex = (Integer)this.getView().getFormShowParameter().getCustomParam("index");
                    }
                    // preIndex is parentIndex - 1. Without an index (null or -1) it is the last
                    // card. For the first card preIndex is -1, the range filter finds nothing, and
                    // preRowEndDate stays null.
                    Integer preIndex = parentIndex != null && parentIndex != -1 ? parentIndex - 1 : tripEntry.size() - 1;
                    OptionalInt preRowIndexOp = IntStream.range(0, tripEntry.size()).filter(idx -> {
                        return idx == preIndex;
                    }).findFirst();
                    preRowEndDate = preRowIndexOp.isPresent() ? tripEntry.get(preRowIndexOp.getAsInt()).getDate("enddate") : null;
                    break;
                case "1":
                    // 取当前行之前同费用项目的明细
                    DynamicObjectCollection detailEntry = tripEntry.get(0).getDynamicObjectCollection("entryentity");
                    List<Integer> preIndexs = IntStream.range(0, detailEntry.size()).filter(idx -> {
                        return idx < rowIndex && detailEntry.get(idx).getDynamicObject("expenseitem") != null
                                && detailEntry.get(idx).getDynamicObject("expenseitem").getLong("id") == ErCommonUtils.getPk(expenseItem).longValue();
                    }).boxed().collect(Collectors.toList());
                    // For per-item bills, the predecessor is the last earlier row in card 0 with
                    // the same item id. With none, preRowEndDate is null.
                    preRowEndDate = preIndexs.isEmpty() ? null : detailEntry.get(preIndexs.get(preIndexs.size() - 1).intValue()).getDate("trip2enddate");
                    break;
                default:
                    break;
            }
            return TripHighSeasonStandardUtil.getHighSeasonDays(this.getCompanyId(), preRowEndDate, begin, end, tripArea, expenseItem, this.isOpenTripDateControl());
        } else {
            return BigDecimal.ZERO;
        }
    }

    private Integer getNextSameRowIndex(int rowIndex, DynamicObject expenseItem) {
        // Finds the first row after rowIndex in card 0 with the same item id and both dates set.
        // Returns null when there is none.
        DynamicObjectCollection detailEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity");
        OptionalInt lastIndex = IntStream.range(rowIndex + 1, detailEntry.size()).filter(idx ->
                        detailEntry.get(idx).getDynamicObject("expenseitem") != null
                                && detailEntry.get(idx).getDynamicObject("expenseitem").getLong("id") == ErCommonUtils.getPk(expenseItem).longValue()
                                && detailEntry.get(idx).getDate("trip2startdate") != null
                                && detailEntry.get(idx).getDate("trip2enddate") != null
        ).findFirst();
        return lastIndex.isPresent() ? lastIndex.getAsInt() : null;
    }

    /**
     * 按次明细单据下，重算当前行之后第一条同费用项目明细的天数与旺季天数
     * @param rowIndex
     * @param parentIndex
     * @param expenseItem
     */
    private void upDateLastIndexCalDayCount(int rowIndex, int parentIndex, DynamicObject expenseItem) {
        // Runs only for per-item bills under trip date control. A null item, such as the old value
        // when an item is first chosen, returns at once.
        if (expenseItem == null || !this.isOpenTripDateControl()
                || !StringUtils.equals(this.getModel().getDataEntity().getString("billkind"), "1")) {
            return;
        }
        Integer lastIndex = this.getNextSameRowIndex(rowIndex, expenseItem);
        if (lastIndex == null) {
            return;
        }
        this.updateCalDayCount(parentIndex, lastIndex.intValue());
        this.calcuHighSeasonDay(lastIndex.intValue(), parentIndex, true, this.getTripDelayDay(parentIndex, lastIndex.intValue(), this.getCompanyId()));
    }

    // 构建查询差旅标准的扩展参数
    private Map buildExtMap(DynamicObject entry, int parentEntryIndex, int curEntryIndex) {
        return TripStandardUtils.buildExtMap(this.getView(), entry, parentEntryIndex, curEntryIndex);
    }

}
