/*
 * Drives the edit form of a trip reimbursement bill whose expense rows ("entryentity") sit under
 * trip cards ("tripentry"), so most code addresses an expense row as the pair (row, card).
 * preOpenForm can refuse a new bill, registerListener wires up pickers and clicks, and
 * afterLoadData and afterBindData set defaults, required fields and visibility. Later row, field,
 * click, callback and operation events keep cards, expense rows, invoice rows, payment rows and
 * totals in step. They also copy card values into expense rows when an expense picker or the trip
 * editing form closes. State that must survive between events is kept in the page cache under
 * "flag" and "allowdeleteinvoice".
 */
package kd.fi.er.formplugin.web;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AttachmentCountUtils;
import kd.fi.er.business.utils.CalculateTripSumUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.UnRepaymentAmountUtil;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeExpenseItemF7SelectListener;
import kd.fi.er.formplugin.util.OffsetUtils;
import kd.fi.er.model.FormModel;
import kd.sdk.fi.er.extpoint.dailyreimbursebill.ISuperClosedCallBack;

import org.apache.commons.lang.StringUtils;

/**
 * 差旅报销单（行程前面）
 */
public class TripReimburseBillEdit extends TripBaseBillEdit
        implements UploadListener {
    /**
     * Writes only informational messages: a missing company in click, and the description value in
     * propertyChanged.
     */
    private static Log logger = LogFactory.getLog(TripReimburseBillEdit.class);

    /**
     * 新增费用按钮
     */
    public static final String ADD_EXPENSE = "addexpense";
    /**
     * 更新费用按钮
     */
    public static final String UPDATE_EXPENSE = "updateexpense";
    /**
     * 费用分录flex面板
     */
    public static final String EXPENSE_ENTRY_FLEX = "expenseentryflex";
    /**
     * 补充提示卡片
     */
    public static final String TRIPITEM_TIPS_CARD = "tripitemtipscard";

    /**
     * 差旅费用项可以维护的标签
     */
    public static final String TRIPITEM_TIPS_LABEL = "trip_expense_tips";

    /**
     * Starts true for each instance and is set to false by afterDeleteRow after any expense row or
     * trip card is deleted.
     */
    private boolean loanClearFlag = true;

    /**
     * Status codes E through I, compared case-insensitively by entryRowClick. When the bill's
     * status is one of them, a row click only refreshes the card sum label and clears the
     * data-changed mark. The print preview option in beforeDoOperation lists the same five
     * letters.
     */
    private static String[] afterApproveStatus = {ErBillStatusEnum.E.toString(), ErBillStatusEnum.F.toString(),
            ErBillStatusEnum.G.toString(), ErBillStatusEnum.H.toString(), ErBillStatusEnum.I.toString()};

    private static String[] orderType = {"er_planebill", "er_trainbill", "er_vehiclebill", "er_hotelbill"};

    /**
     * KEY=单据标识，VALUE=差旅报销方式
     *
     * @see #preOpenForm(PreOpenFormEventArgs)
     */
    private static final Map<String, String> tripReimTypeByFormId = new HashMap<>(16);

    static {
        // Keys are form ids and values are the styles returned by
        // SystemParamterUtil.getTripReimburseTypeByCurrentUser. preOpenForm looks up the opening
        // form here; a form id missing from the map yields null, so that form is never blocked.
        tripReimTypeByFormId.put("er_tripreimbursebill", "card");
        tripReimTypeByFormId.put("er_tripreimbill_grid", "grid");
    }

    /**
     * Calls super first, then adds click handling for both expense buttons and both tips controls,
     * single-select pickers, and the row-click and expense-item hooks.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{ADD_EXPENSE, UPDATE_EXPENSE, TRIPITEM_TIPS_CARD, TRIPITEM_TIPS_LABEL});

        // Single selection makes each currency or department picker return at most one row,
        // because these fields hold one value. Only the entry currency control is null-checked;
        // accountcurrency and costdept are cast and used directly, so those two controls must
        // exist on the form.
        BasedataEdit entrycurrencyF7 = (BasedataEdit) this.getControl("entrycurrency");
        if (entrycurrencyF7 != null) {
            entrycurrencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.setMultiSelect(Boolean.FALSE);
            });
        }
        BasedataEdit accountcurrencyF7 = (BasedataEdit) this.getControl("accountcurrency");
        accountcurrencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.setMultiSelect(Boolean.FALSE);
        });

        BasedataEdit costDeptF7 = (BasedataEdit) this.getControl("costdept");
        costDeptF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.setMultiSelect(Boolean.FALSE);
        });

        // Row clicks on the payment grid go to entryRowClick, which records in the page cache
        // whether the focus was on the currency, rate or received-amount column.
        EntryGrid accountentry = (EntryGrid) this.getControl("accountentry");
        accountentry.addRowClickListener(this);

        // The entity name and the card's cost department key "entrycostdept" are handed to the
        // expense item picker listener, which is attached to the card-level expense item field.
        String number = this.getModel().getDataEntityType().getName();

        BasedataEdit entryexpenseitemF7 = (BasedataEdit) this.getControl("entrytravelexpenseitem");
        if (null != entryexpenseitemF7) {
            entryexpenseitemF7.addBeforeF7SelectListener(
                    new BeforeExpenseItemF7SelectListener(this.getView(), number, "entrycostdept"));
        }
    }


    /**
     * Runs after super has added the rows. Expense rows are renumbered within the current card;
     * payment rows may have their currency re-applied, as described below.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        switch (entryName) {
            // 费用分录
            case "entryentity":
                // The card index comes from the current trip row, so the new expense row's
                // sequence is counted inside the card the user is working on.
                int curTripIndex = model.getEntryCurrentRowIndex("tripentry");
                CoreBaseBillServiceHelper.refreshEntryRowSeq(this.getModel(), false, curTripIndex);
                break;
            case "accountentry":
                // Stays "0" when no company is set, which skips the currency re-apply below. The
                // company parameter must return "1" for the re-apply to run.
                String isgetaccountcurrency = "0";
                if (this.getModel().getValue("company") != null) {
                    isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency(
                            (Long) ((DynamicObject) model.getValue("company")).getPkValue());
                }
                // 本位币标识
                boolean iscurrency = (Boolean) model.getValue("iscurrency");
                // On a local-currency bill, each new payment row's currency is first cleared
                // inside beginInit/endInit, where the write skips change handling, and then set
                // again normally. The second write is therefore handled as a real change from null
                // to the currency. Example: X becomes null silently, then becomes X again with
                // change handling. iscurrency must hold a value, since the cast unboxes it.
                if ("1".equals(isgetaccountcurrency) && iscurrency) {
                    RowDataEntity[] rowDataEntities = e.getRowDataEntities();
                    for (RowDataEntity row : rowDataEntities) {
                        int rowIndex = row.getRowIndex();
                        // Read without a row index, unlike the two setValue calls, which target
                        // the new row by its index.
                        DynamicObject accountcurrency = (DynamicObject) model.getValue("accountcurrency");
                        model.beginInit();
                        model.setValue("accountcurrency", null, rowIndex);
                        model.endInit();
                        model.setValue("accountcurrency", accountcurrency, rowIndex);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Missing payment methods are filled before anything else reads the payment rows.
        initAccountEntryInfo();

        IDataModel model = this.getModel();

        String billStatus = (String) model.getValue("billstatus");
        // Unlike afterBindData, this compares the status case-insensitively. Any status other than
        // A or D hides the fixed row panel "cardentryfixrowap1".
        if (!ErBillStatusEnum.A.toString().equalsIgnoreCase(billStatus)
                && !ErBillStatusEnum.D.toString().equalsIgnoreCase(billStatus)) {
            this.getView().setVisible(false, new String[]{"cardentryfixrowap1"});
        }

        CommonServiceHelper.getDeductibleTaxShowType(this.getModel(), this.getView());
    }

    @Override
    public void afterBindData(EventObject e) {
        // Sets display flags, required fields and selection once data is bound. Writes made only
        // for display are followed by setDataChanged(FALSE), so opening a bill does not leave it
        // marked as modified.
        super.afterBindData(e);
        CommonServiceHelper.getDeductibleTaxShowType(this.getModel(), this.getView());
        IDataModel model = this.getModel();

        PublicBillUtil.showInvoiceEntry(this.getView());

        Container advconap1 = (Container) this.getControl("advconap1");
        Boolean isloan = (Boolean) model.getValue("isloan");
        // The loan clearing panel is expanded when loan rows exist and collapsed otherwise. isloan
        // is unboxed once the panel exists, so it must hold a value then.
        if (advconap1 != null && isloan) {
            int entryRowCount = this.getModel().getEntryRowCount("clearloanentry");
            if (entryRowCount <= 0) {
                advconap1.setCollapse(true);
            } else {
                advconap1.setCollapse(false);
            }
        }

        IFormView view = this.getView();
        String billStatus = (String) model.getValue("billstatus");
        if (!ErBillStatusEnum.A.toString().equals(billStatus) && !ErBillStatusEnum.D.toString().equals(billStatus)) {
            view.setVisible(false, new String[]{"cardentryfixrowap1"});
        } else {
            DynamicObjectCollection tripEntrys = model.getEntryEntity("tripentry");
            // The add-expense panel stays hidden while there is no card, because expense rows are
            // stored inside a card. A null collection counts as empty.
            boolean hideExpenseAdd = tripEntrys == null || tripEntrys.size() == 0;
            view.setVisible(!hideExpenseAdd, new String[]{EXPENSE_ENTRY_FLEX});
            view.setVisible(true, new String[]{"cardentryfixrowap3"});
            view.setVisible(true, new String[]{"cardentryfixrowap1"});
        }

        DynamicObject company = (DynamicObject) model.getValue("company");
        // Defaults to 1 when no company is set, so the required-field step further down still
        // applies to a bill without a company.
        int showType = 1;
        if (company != null) {
            showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
            /*
             * 报销单分摊控制（控件）是否显示 1分摊 2不分摊
             */
            model.getDataChanged();
            model.setValue("expensesassumeshowtypes", String.valueOf(showType));
            this.getView().updateView("expensesassumeshowtypes");

            String trippartneraccstdtype = (String) ErCommonUtils.getEMParameter(company.getLong("id"),
                    "trippartneraccstd");
            // The partner accommodation standard falls back to "max" when the company parameter is
            // empty. setDataChanged(FALSE) follows, so these writes are not treated as user edits.
            trippartneraccstdtype = StringUtils.isEmpty(trippartneraccstdtype) ? "max" : trippartneraccstdtype;
            model.setValue("trippartneraccstdtype", trippartneraccstdtype);
            model.setDataChanged(Boolean.FALSE);
        }

        // 判断当前费用承担方是否可修改
        if (ErBillStatusEnum.A.toString().equals(billStatus) || ErBillStatusEnum.D.toString().equals(billStatus)) {
            DynamicObject targetBill = model.getDataEntity();
            // Runs only for statuses A and D; a missing company is passed as id 0. When showType
            // is 1, the cost department and cost company become required.
            Long companyId = company == null ? 0L : (Long) company.getPkValue();
            boolean alterFlag = CoreBaseBillServiceHelper.isEnableAlterCostOrgInfoFromSrcBill(companyId, targetBill);
            model.getDataChanged();
            model.setValue("enablealtercostbear", alterFlag);
            model.setDataChanged(Boolean.FALSE);
            // 动态设置为必填
            if (showType == 1) {
                BasedataEdit costdept = (BasedataEdit) this.getControl("costdept");
                costdept.setMustInput(true);
                BasedataEdit costcompany = (BasedataEdit) this.getControl("costcompany");
                costcompany.setMustInput(true);
            }
        }

        int tripentryrows = this.getModel().getEntryRowCount("tripentry");
        EntryGrid tripentry = (EntryGrid) this.getControl("tripentry");
        if (tripentryrows > 0) {
            // Selecting the first card makes the expense grid show its rows. It also sets the
            // current trip index read further down to 0 whenever cards exist.
            tripentry.selectRows(0);
        }

        this.initInvoiceExt();

        CoreBaseBillServiceHelper.setValueVhc(model);
        this.updateRelateCount();
        // Order matters: invoice numbers are mirrored and the vehicle and relation counts
        // refreshed first. The sequence, traveler count, defaults and sum label are then computed
        // for the current card.
        int currentTripIndex = this.getView().getModel().getEntryCurrentRowIndex("tripentry");
        CoreBaseBillServiceHelper.refreshEntryRowSeq(model, true, currentTripIndex);

        CoreBaseBillServiceHelper.refreshTrip2TravelersCount(model);

        TripReimburseServiceHelper.handleExpenseFieldDefaultValue(model);

        CalculateTripSumUtil.setTripSumLabel(getView(), currentTripIndex);

        // 支付对象存量限定,在弹窗提醒
        PayeeServiceHelper.viewStorageLimits(this.getView());
    }

    /**
     * 将费用分录的发票号同步到辅助字段 invoiceno_ext
     */
    private void initInvoiceExt() {
        // Copies each expense row's invoiceno_entry into invoiceno_ext, addressed as (row, card),
        // for every card. Writes between beginInit and endInit skip change handling, so
        // propertyChanged does not copy the value back into invoiceno_entry. The grid is refreshed
        // explicitly once endInit runs.
        IDataModel model = this.getModel();

        model.beginInit();
        DynamicObjectCollection tripEntry = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        for (int cardIndex = 0; cardIndex < tripEntry.size(); cardIndex++) {
            DynamicObjectCollection entry = tripEntry.get(cardIndex).getDynamicObjectCollection("entryentity");
            // 通过费用分录的发票号，给invoiceno_ext赋值
            for (int rowIndex = 0; rowIndex < entry.size(); rowIndex++) {
                model.setValue("invoiceno_ext", this.getModel().getValue("invoiceno_entry", rowIndex, cardIndex),
                        rowIndex, cardIndex);
            }
        }
        model.endInit();
        this.getView().updateView("entryentity");
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Recomputes derived values after super has run. Deleting expense rows refreshes card
        // amounts, payment currency, sequence and sums for the current card. Deleting cards
        // refreshes header totals, the card sum label and panel visibility.
        super.afterDeleteRow(e);
        IDataModel model = this.getModel();
        String entryName = e.getEntryProp().getName();
        switch (entryName) {
            // 费用分录
            case "entryentity":
                // Card amounts are updated before the payment currency refresh, so that refresh
                // works from the new amounts.
                TripReimburseServiceHelper.updateTripEntryAmount(model);
                this.refreshAccCurrency(this.getModel(), this.getTripEntryCurrencyCount());
                loanClearFlag = false;

                int currentTripIndex = model.getEntryCurrentRowIndex("tripentry");
                CoreBaseBillServiceHelper.refreshEntryRowSeq(model, false, currentTripIndex);
                CalculateTripSumUtil.calculate(this.getModel().getDataEntity(true), this.getView());
                CalculateTripSumUtil.setTripSumLabel(getView(),getView().getModel().getEntryCurrentRowIndex("tripentry"));
                break;

            // 行程卡片分录
            case "tripentry":
                // Header "amount" is rebuilt from the remaining cards' "tripamount". When the last
                // card is gone, the expense panel is hidden.
                this.refreshTotalAmount("tripentry", "tripamount", "amount");
                this.refreshAccCurrency(this.getModel(), this.getTripEntryCurrencyCount());
                loanClearFlag = false;
                int tripEntrySize = model.getEntryRowCount("tripentry");
                if (tripEntrySize == 0) {
                    this.getView().setVisible(false, new String[]{"expenseentryflex"});
                }
                // Both sums add up the remaining cards and fall back to zero when none remain; for
                // example, cards of 100 and 250 give 350. Every remaining card must carry both
                // amounts, because BigDecimal.add does not accept null.
                DynamicObjectCollection tripEntries = this.getModel().getDataEntity(true)
                        .getDynamicObjectCollection("tripentry");
                // 计算报销总金额
                BigDecimal tripAmounts = tripEntries.stream().map(entry -> {
                    BigDecimal tripamount = entry.getBigDecimal("tripamount");
                    return tripamount;
                }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                // 计算申请总金额
                BigDecimal tripAppAmounts = tripEntries.stream().map(entry -> {
                    BigDecimal tripAppAmount = entry.getBigDecimal("tripappamount");
                    return tripAppAmount;
                }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                // 刷新卡片合计
                this.refreshTripAmountLabel(tripAmounts, tripAppAmounts);
                // Once no cards are left, the local-currency switch can be edited again.
                if (tripEntries.isEmpty()) {
                    this.getView().setEnable(Boolean.TRUE, new String[]{"iscurrency"});
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Handles deleting cards or expense rows by deleting the invoice rows tied to their order
        // numbers, provided the company shows the invoice entry. For write-off rows it marks
        // invoices as deletable and hands off to a helper.
        super.beforeDeleteRow(e);
        IDataModel model = this.getModel();
        String entryName = e.getEntryProp().getName();

        getView().getFormShowParameter().getFormId();

        int[] rowIndexs = e.getRowIndexs();
        switch (entryName) {
            case "tripentry":
            case "entryentity":
                // 是否允许删除发票
                Object company = model.getValue("company");

                // Stays false when cards are deleted; it can become true only when expense rows
                // are deleted.
                boolean allowDelete = false;
                DynamicObjectCollection tripEntry = this.getModel().getDataEntity(true)
                        .getDynamicObjectCollection("tripentry");
                List<String> planeOrders = Collections.emptyList();

                // 未显示发票分录时不处理
                if (!SystemParamterUtil.getIsShowInvoiceEntry(ErCommonUtils.getPk(company))){
                    break;
                }
                // 删除行程分录时，收集其费用分录关联的订单号
                if (StringUtils.equals("tripentry", entryName)) {
                    // Here rowIndexs holds card indexes. Order numbers are collected from every
                    // expense row of each deleted card, keeping only rows whose expense item has
                    // attribute "2" and a non-blank order number.
                    planeOrders = new ArrayList<>(rowIndexs.length);
                    for (int index : rowIndexs) {
                        DynamicObjectCollection entry = tripEntry.get(index)
                                .getDynamicObjectCollection("entryentity");
                        for (DynamicObject entryRow : entry) {
                            DynamicObject expenseItem = (DynamicObject) entryRow.get("expenseitem");
                            if (Objects.nonNull(expenseItem) && "2"
                                    .equals(expenseItem.getString("attribute"))) {
                                // 仅处理关联了订单号的费用
                                if (StringUtils.isNotBlank(entryRow.getString("ordernum"))) {
                                    planeOrders.add(entryRow.getString("ordernum"));
                                }
                            }
                        }
                    }
                } else if (StringUtils.equals("entryentity", entryName)) {
                    // 删除费用分录时，收集关联的订单号并判断是否允许删除发票
                    List<DynamicObject> deleteEntry = new ArrayList<>(1);
                    planeOrders = new LinkedList<>();
                    // Expense row indexes belong to the current card, so that card's collection is
                    // read and each deleted row is picked out by its index.
                    int curentTripRowIndex = model.getEntryCurrentRowIndex("tripentry");
                    DynamicObjectCollection entry = tripEntry.get(curentTripRowIndex)
                            .getDynamicObjectCollection("entryentity");
                    for (int index : rowIndexs) {
                        DynamicObject entryRow = entry.get(index);
                        deleteEntry.add(entryRow);
                        DynamicObject expenseItem = (DynamicObject) entryRow.get("expenseitem");
                        if (Objects.nonNull(expenseItem) && "2"
                                .equals(expenseItem.getString("attribute"))) {
                            // 仅处理关联了订单号的费用
                            if (StringUtils.isNotBlank(entryRow.getString("ordernum"))) {
                                planeOrders.add(entryRow.getString("ordernum"));
                            }
                        }
                    }
                    // True only when every deleted row either has a settlement type other than "2"
                    // or has pulltravelorder set. Example: rows ("2", false) and ("1", false) give
                    // false, while ("2", true) and ("1", false) give true.
                    allowDelete = deleteEntry.stream()
                            .allMatch(m -> !"2".equalsIgnoreCase(m.getString("settlementtype")) || m
                                    .getBoolean("pulltravelorder"));
                }
                if (planeOrders.isEmpty()) {
                    break;
                }
                // Plane bills matching the order numbers supply ticket numbers and order types.
                // Rows with a blank order type are dropped before grouping.
                DynamicObjectCollection delOrders = QueryServiceHelper.query("er_planebill",
                        "ticketnum, ordertype",
                        new QFilter[]{new QFilter("ordernum", "in", planeOrders)});
                // 按订单类型分组
                Map<String, List<DynamicObject>> map = delOrders.stream()
                        .filter(m -> StringUtils.isNotBlank(m.getString("ordertype")))
                        .collect(Collectors.groupingBy(m -> m.getString("ordertype")));

                DynamicObjectCollection invoiceEntry = this.getModel()
                        .getDataEntity(true).getDynamicObjectCollection("invoiceentry");
                // <分录索引>
                Set<Integer> deleteInvoice = new HashSet<>(12);
                for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()) {
                    List<String> tickets = entry.getValue().stream()
                            .map(n -> n.getString("ticketnum"))
                            .collect(Collectors.toList());
                    // An invoice row is marked when its ordertype equals the group's type and its
                    // invoiceno is one of that group's ticket numbers. Example: group "X" with
                    // tickets T1 and T2 marks a row ("X", T1) but not ("Y", T1) or ("X", T3). The
                    // set keeps each index once.
                    for (int i = 0; i < invoiceEntry.size(); ++i) {
                        DynamicObject invoice = invoiceEntry.get(i);
                        if (entry.getKey().equals(invoice.getString("ordertype")) && tickets
                                .contains(invoice.getString("invoiceno"))) {
                            deleteInvoice.add(i);
                        }
                    }
                }
                // The cached value becomes "false" only when allowDelete is false and the cache
                // does not already hold "true"; a missing key parses as false. The invoice rows
                // are then deleted while this value is in the cache.
                if (deleteInvoice.size() > 0) {
                    // 缓存下发票是否允许删除
                    getView().getPageCache().put("allowdeleteinvoice",
                            !allowDelete && !Boolean.parseBoolean(
                                    getView().getPageCache().get("allowdeleteinvoice"))
                                    ? "false"
                                    : "true");
                    // 删除关联的发票分录
                    model.deleteEntryRows("invoiceentry",
                            deleteInvoice.stream().mapToInt(m -> m).toArray());
                }
                // The key is removed straight afterwards, so the value lasts only for this
                // deletion. It is removed even when no invoice row matched.
                this.getView().getPageCache().remove("allowdeleteinvoice");
                break;
            case "writeoffapply":
                // 冲销申请删除，不需要校验发票
                getView().getPageCache().put("allowdeleteinvoice", "true");

                CommonServiceHelper.tripReimburseDelWriteOffApply(this.getModel(), this.getView(), rowIndexs);
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject e) {
        // Routes button clicks: the add button opens the expense chooser, the update button opens
        // the expense item list, and both tips controls reuse the update button.
        super.click(e);
        String key = ((Control) e.getSource()).getKey();
        IDataModel model = this.getModel();
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        switch (key) {
            case ADD_EXPENSE:
                // Opens as a floating window with a localized title. closedCallBack handles its
                // Map result by creating a new expense row from "tripexpenseId".
                FormModel formModel = new FormModel("er_chooseexpenseitem",
                        ResManager.loadKDString("费用项目", "TripReimburseBillEdit_0", "fi-er-formplugin"),
                        "1",
                        true);
                formModel.setShowType(ShowType.Floating);
                formModel.setTargetKey(ADD_EXPENSE);
                // 自定义参数：单据标识、公司ID
                Map<String, Object> customParam = new HashMap<>();
                customParam.put("formid", model.getValue("formid"));
                // Without a company the chooser opens with only the form id, and a log line is
                // written.
                if (company == null) {
                    logger.info(">>>>>申请人公司异常了哦");
                } else {
                    customParam.put("companyid", company.getLong("id"));
                }
                formModel.setCustomParam(customParam);

                ShowPageUtils.showPage(formModel, this);
                break;
            case UPDATE_EXPENSE:
                // The selection comes back as a ListSelectedRowCollection under action id
                // "er_tripexpenseitem". closedCallBack applies it to the current expense row
                // instead of adding a new one.
                ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("er_tripexpenseitem", false);
                List<QFilter> listQF = Lists.newArrayList();
                // With a company, the list is limited to that company's base data; without one,
                // only the data-permission filters apply.
                if (company == null) {
                    logger.info(">>>>>申请人公司异常了哦");
                } else {
                    QFilter bdFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem",
                            (Long) company.getPkValue());
                    listQF.add(bdFilter);
                }
                listShowParameter.setListFilterParameter(new ListFilterParameter(listQF, null));
                listShowParameter.setShowUsed(true);
                listShowParameter.setShowApproved(true);
                List<QFilter> buildDataPermissionFilter = FilterUtil
                        .buildDataPermissionFilter("er_tripexpenseitem", listShowParameter.isShowUsed(),
                                listShowParameter.isShowApproved());

                // The permission filters are added to the same list that holds the company filter,
                // so both restrict the rows shown.
                listShowParameter.getListFilterParameter().getQFilters().addAll(buildDataPermissionFilter);
                listShowParameter.setHasRight(true);
                listShowParameter.setCloseCallBack(new CloseCallBack(this, "er_tripexpenseitem"));
                this.getView().showForm(listShowParameter);
                break;
            case TRIPITEM_TIPS_CARD:
            case TRIPITEM_TIPS_LABEL:
                // 处理卡片和标签点击事件， 弹出费用项维护列表
                Button updateExpense = (Button) this.getControl(UPDATE_EXPENSE);
                // Clicking the update button from code opens the same expense item list for the
                // tips card and the tips label.
                updateExpense.click();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry in the change set is read, so a change spanning several rows acts
        // on its first row alone.
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        Object oldPropValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();
        int parentIndex = valueSet[0].getParentRowIndex();

        // pageCache and flag are not declared in this class. flag is restored from the "flag" key
        // that entryRowClick writes, so a value recorded on an earlier row click is visible here.
        if (null != pageCache && null != pageCache.get("flag")) {
            flag = Boolean.parseBoolean(pageCache.get("flag"));
        }

        IDataModel model = this.getModel();

        switch (propName) {
            case "applier":
                // Changing the applier clears the loan clearing rows, if there are any, and
                // recomputes the payable amount.
                if (this.getModel().getEntryRowCount("clearloanentry") > 0) {
                    model.deleteEntryData("clearloanentry");
                    AmountChangeUtil.refreshPayAmount(this.getView(), this.getModel(),
                            (String) this.getModel().getValue("loanchecktype"));
                }
                break;

            case "iscurrency":
                this.entryCurrencyChange((Boolean) propValue);
                break;

            case "offset":
                // The card-level offset flag is recomputed first; the invoice offset and the
                // in/out amounts are then updated from the new value.
                this.offsetChange(valueSet);
                OffsetUtils.setInvoiceOffset((Boolean) propValue, this.getModel().getDataEntity(true), rowIndex,
                        parentIndex, this.getModel(), this.getView());
                AmountChangeUtil.updateInOutAmount(this.getModel(), rowIndex, parentIndex,
                        ChangeField.All);
                break;


            case "deductibletax":
                // When the deductible tax fails the check against the row's tax amount, the old
                // value is written back and the method returns, so the amount update is skipped.
                BigDecimal taxAmount = (BigDecimal) this.getModel().getValue("taxamount", rowIndex, parentIndex);
                // 进项税超标校验
                if (!OffsetUtils.checkDeductibletax(taxAmount, (BigDecimal) propValue)) {
                    // 还原为之前值、不做任何处理
                    this.getModel().setValue("deductibletax", oldPropValue, rowIndex, parentIndex);
                    return;
                }
                AmountChangeUtil.updateInOutAmount(this.getModel(), rowIndex, parentIndex,
                        ChangeField.DEDUCTIBLE_TAX);

                break;
            case "itemreasonfortransferout":
                OffsetUtils.updateInvoiceOutReason(valueSet[0].getRowIndex(), parentIndex,
                        (String) valueSet[0].getNewValue(), this.getView());
                break;
            case "itemnodeductionreason":// 不抵扣进项税额原因
                OffsetUtils.updateInvoiceNoDeductionReason(valueSet[0].getRowIndex(), parentIndex,
                        (String) valueSet[0].getNewValue(), this.getView());
                break;

            case "iteminoutamount":
                InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(this.getView(), rowIndex, parentIndex);
                break;
            case "company":
                DynamicObject company = (DynamicObject) model.getValue("company");
                Long companyId = ErCommonUtils.getPk(company);
                // With a company set, the split display type is stored, the cost fields become
                // required when it is 1, and expense rows whose item the new company cannot use
                // are dropped.
                if (company != null) {
                    /*
                     * 报销单分摊控制（控件）是否显示 1分摊 2不分摊
                     */
                    int showType = ErCommonUtils.getExpenseAssumeShowTypes(companyId);
                    model.setValue("expensesassumeshowtypes", String.valueOf(showType));
                    if (showType == 1) {
                        BasedataEdit costdept = (BasedataEdit) this.getControl("costdept");
                        costdept.setMustInput(true);
                        BasedataEdit costcompany = (BasedataEdit) this.getControl("costcompany");
                        costcompany.setMustInput(true);
                    }
                    // 删除新公司下不可用的差旅费用项
                    delTripItemByCompanyChange(model, valueSet, company, parentIndex);
                }

                // False for the new trip reimbursement layout or when no company is set; otherwise
                // the company parameter decides. Loan clearing rows are then cleared and the
                // payable amount recomputed, even when the company was removed.
                boolean iscurrencyshowintripentry = DailyBillServiceHelper.isNewTripReim(this.getModel()) ?
                        false :
                        (companyId == null ? false : SystemParamterUtil.getIsCurrencyShowinTripentry(companyId));

                // 是否币种显示在卡片头上
                model.setValue("iscurrencyshowintripentry", iscurrencyshowintripentry);
                // 清空冲销借款分录
                model.deleteEntryData("clearloanentry");
                // 刷新对公支付金额
                AmountChangeUtil.refreshPayAmount(this.getView(), this.getModel(),
                        (String) this.getModel().getValue("loanchecktype"));
                break;
            case "org":
                // 业务单元更改后，清空已选的冲销分录数据
                companyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
                // Loan clearing rows are cleared only when the company's draw range parameter is
                // "2" and such rows exist.
                String range = SystemParamterUtil.getLoanDrawRange(companyId);
                if (StringUtils.equals(range, "2") && this.getModel().getEntryRowCount("clearloanentry") > 0) {
                    model.deleteEntryData("clearloanentry");
                    AmountChangeUtil.refreshPayAmount(this.getView(), this.getModel(),
                            (String) this.getModel().getValue("loanchecktype"));
                }
                break;

            case "vehicles":
                // The vehicle-related rows for the changed row are rebuilt before the vehicle
                // summary value is set.
                CoreBaseBillServiceHelper.refreshVehicleRelateEntry(model, (String) propValue, rowIndex);
                CoreBaseBillServiceHelper.setValueVhc(model);
                break;
            case "tripexpenseitem":
            case "headexpenseitem":
                Object description = this.getModel().getValue("description");
                logger.info("come in there 1 , description : " + description);
                // A description the user has already filled in is kept; a description is generated
                // only when it is null or empty.
                if (description != null && !((String) description).isEmpty()) {
                    break;
                }
                logger.info("come in there one , description : " + description);
                ErTripReimAutoWriteDescription.setDiscription(this.getView());
                break;

            case "curprice":
                // The untaxed application amount is recalculated for the card that owns the
                // changed row, while the label shows the current card.
                CalculateTripSumUtil.calculateAppnotaxamount(this.getView(), parentIndex);
                CalculateTripSumUtil.setLabelTripappnottaxamount(getView(),getView().getModel().getEntryCurrentRowIndex("tripentry"));
                break;
            case "tripdeductibletax":
                CalculateTripSumUtil.setLabelTripdeductibletax(getView(),getView().getModel().getEntryCurrentRowIndex("tripentry"));
                break;
            case "entryappamount":
                CalculateTripSumUtil.calculate(this.getModel().getDataEntity(true), this.getView());
                CalculateTripSumUtil.setTripSumLabel(getView(),getView().getModel().getEntryCurrentRowIndex("tripentry"));
                break;

            // 发票号同步到费用分录
            case "invoiceno_ext":
                // The reverse of initInvoiceExt: edits to the helper field are copied into the
                // stored invoice number of the same (row, card).
                this.getModel().setValue("invoiceno_entry", valueSet[0].getNewValue(), rowIndex, parentIndex);
                break;
            case "costcompany":
                PublicBillUtil.showInvoiceEntry(this.getView());
                break;
            case "automapinvoice":
                PublicBillUtil.showInvoiceEntry(this.getView());
                // Invoice entry visibility is checked again before the auto-map toggle. The new
                // value is unboxed, so it must not be null.
                InvoiceUtils.toggleAutoMapInvoice(this.getView(), (Boolean) propValue);
                break;
            default:
                break;
        }
    }

    private void offsetChange(ChangeData[] valueSet) {
        // 卡片处理
        int parentRowIndex = valueSet[0].getParentRowIndex();
        // Sets a card's offset_trip to true only when the card has at least one expense row and
        // all of them are offset. Example: 3 of 3 rows offset gives true, 2 of 3 gives false, and
        // a card without rows gives false. When no card is found for the parent index, nothing
        // changes.
        DynamicObject tripentry = this.getModel().getEntryRowEntity("tripentry", parentRowIndex);
        if (tripentry != null) {
            // 获取费用项分录
            DynamicObjectCollection dynamicObjectCollection = tripentry.getDynamicObjectCollection("entryentity");
            int offsetCount = 0;
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                boolean offset = dynamicObject.getBoolean("offset");
                if (offset) {
                    offsetCount++;
                }
            }
            tripentry.set("offset_trip", true);
            if (offsetCount != 0 && offsetCount == dynamicObjectCollection.size()) {
                tripentry.set("offset_trip", true);
            } else {
                tripentry.set("offset_trip", false);
            }
        }

    }

    private void entryCurrencyChange(boolean propValue) {
        IDataModel model = this.getModel();
        model.getEntryRowCount("entryentity");
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        // 非本位币时，将单据币种同步到行程及费用分录
        if (!propValue && currency != null) {
            // Turning local currency off while a bill currency is set pushes that currency id to
            // every card's tripcurrency and to each of its expense rows at (row j, card i).
            // Turning it on changes no row currency here.
            DynamicObjectCollection entryEntity = model.getEntryEntity("tripentry");
            for (int i = 0; i < entryEntity.size(); i++) {
                model.setValue("tripcurrency", currency.getPkValue(), i);
                DynamicObjectCollection entry = entryEntity.get(i).getDynamicObjectCollection("entryentity");
                for (int j = 0; j < entry.size(); j++) {
                    model.setValue("entrycurrency", currency.getPkValue(), j, i);
                }
            }
        }
        // 根据支付币种控制汇率是否锁定
        int rowIndex = model.getEntryCurrentRowIndex("accountentry");
        // Exchange rate locking follows the currency of the current payment row.
        DynamicObject accountCurrency = (DynamicObject) model.getValue("accountcurrency", rowIndex);
        this.isLockAccexchangeByAccCurrency(rowIndex, accountCurrency);

        EntryGrid control = (EntryGrid) this.getControl("entryentity");
        // The selected expense rows are read before updateView and selected again afterwards, with
        // focus on the first one. An empty selection is left alone.
        int[] selectRows = control.getSelectRows();
        this.getView().updateView("entryentity");
        // 设置选中行
        if (selectRows.length > 0) {
            control.selectRows(selectRows, selectRows[0]);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        IDataModel model = this.getModel();
        super.entryRowClick(evt);
        EntryGrid source = evt.getSource() instanceof EntryGrid ? (EntryGrid) evt.getSource() : null;
        String key = source == null ? "" : source.getKey();
        // The card sum label refreshes on any card click before the status check, so it still
        // updates for the statuses in afterApproveStatus.
        if ("tripentry".equals(key)) {
            CalculateTripSumUtil.setTripSumLabel(getView(),getView().getModel().getEntryCurrentRowIndex("tripentry"));
        }
        String billStatus = (String) model.getValue("billstatus");
        // billstatus must not be null, because isArrayContainsThisStr calls equalsIgnoreCase on
        // it. For those statuses the data-changed mark is cleared and nothing else happens.
        if (isArrayContainsThisStr(billStatus, afterApproveStatus)) {
            model.setDataChanged(false);
            return;
        }
        switch (key) {
            case "tripentry":
                // Refreshing the expense grid shows the rows of the card just clicked.
                this.getView().updateView("entryentity");
                break;
            case "accountentry":
                // A source that is not an EntryGrid has no focus field and yields "". Focus on the
                // currency, rate or received-amount column sets flag and stores it in the page
                // cache as a string; other columns return unchanged.
                String focusField = source == null ? "" : source.getEntryState().getFocusField();
                switch (focusField) {
                    case "accountcurrency":
                    case "accexchangerate":
                    case "orireceiveamount":
                        flag = true;
                        pageCache.put("flag", String.valueOf(flag));
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Handles closing of the expense item list, the expense chooser and the trip editing form;
        // any other action id runs only super.
        super.closedCallBack(e);
        String actionId = e.getActionId();
        IDataModel model = this.getModel();
        // 费用明细返回值
        Object returndate = e.getReturnData();
        if ("er_tripexpenseitem".equals(actionId) || "er_chooseexpenseitem".equals(actionId)) {
            int rowIndex = 0;
            Long tripexpenseId = 0l;
            // A list result updates the current expense row with the first selected item, so at
            // least one row must be selected. A chooser Map appends a new expense row. Any other
            // result, including null, ends the handling.
            if (returndate instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection selectedRowColl = (ListSelectedRowCollection) returndate;
                ListSelectedRow listSelectedRow = selectedRowColl.get(0);
                rowIndex = model.getEntryCurrentRowIndex("entryentity");
                tripexpenseId = (Long) listSelectedRow.getPrimaryKeyValue();
            } else if (returndate instanceof Map) {
                Map returnData = (Map) returndate;
                rowIndex = model.createNewEntryRow("entryentity");
                tripexpenseId = (Long) returnData.get("tripexpenseId");
            } else {
                return;
            }
            int tripEntryIndex = model.getEntryCurrentRowIndex("tripentry");
            // The item is set on the expense row within the current card, using the index pair
            // (row, card).
            model.setValue("expenseitem", tripexpenseId, rowIndex, tripEntryIndex);

            DynamicObject company = (DynamicObject) this.getModel().getValue("company");
            Long companyId = ErCommonUtils.getPk(company);
            // 是否币种显示在卡片头上
            boolean isCurrencyShowinTripentry = SystemParamterUtil.getIsCurrencyShowinTripentry(companyId);
            // When the currency is shown on the card, the expense row takes the card currency,
            // which assumes the card has one; a local-currency bill then corrects it to the bill currency.
            if (isCurrencyShowinTripentry) {
                DynamicObject tripcurrency = (DynamicObject) model.getValue("tripcurrency", tripEntryIndex);
                model.setValue("entrycurrency", tripcurrency.getPkValue(), rowIndex, tripEntryIndex);
                changeEntryCurrencyBusiness(model, rowIndex, tripEntryIndex, tripcurrency);
            } else {
                // When the currency is not shown on the card, only the chooser path gives the new
                // row the bill currency; a list result keeps the row's existing currency.
                if ("er_chooseexpenseitem".equals(actionId)) {
                    model.setValue("entrycurrency", ErCommonUtils.getPk(model.getValue("currency")), rowIndex, tripEntryIndex);
                }
            }
            // Card values are copied into the expense row between beginInit and endInit, so these
            // writes skip change handling. The quota control department is derived from the card's
            // expense item and cost department.
            model.beginInit();
            DynamicObject tripEntry = model.getEntryRowEntity("tripentry", tripEntryIndex);
            DynamicObject tripEntryCostcompany = tripEntry.getDynamicObject("entrycostcompany");
            DynamicObject tripEntryCostdept = tripEntry.getDynamicObject("entrycostdept");
            Date tripEntryHappendate = tripEntry.getDate("triphappendate");
            DynamicObject tripEntryExpenseitem = tripEntry.getDynamicObject("tripexpenseitem");
            DynamicObject tripFrom = tripEntry.getDynamicObject("from");
            DynamicObject tripTo = tripEntry.getDynamicObject("to");
            model.setValue("travelcostcompany", tripEntryCostcompany, rowIndex, tripEntryIndex);
            model.setValue("travelcostdept", tripEntryCostdept, rowIndex, tripEntryIndex);
            model.setValue("travelhappendate", tripEntryHappendate, rowIndex, tripEntryIndex);
            model.setValue("travelexpenseitem", tripEntryExpenseitem, rowIndex, tripEntryIndex);
            Long quotaDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId(tripEntryExpenseitem, tripEntryCostdept, model);
            model.setValue("travelquotactldept", quotaDeptId, rowIndex, tripEntryIndex);
            model.setValue("trip2from", tripFrom, rowIndex, tripEntryIndex);
            model.setValue("trip2to", tripTo, rowIndex, tripEntryIndex);
            model.endInit();
        } else if (getTripEntryEditForm().equals(actionId)) {
            // Extension plugins registered under "FI_ER_SUPERCLOSEDCALLBACK" can veto the default
            // handling in their before hook. Their after hook runs either way. execute starts
            // true, so the default runs when nothing vetoes it; it is an AtomicBoolean because a
            // lambda cannot assign a local variable.
            PluginProxy<ISuperClosedCallBack> pluginProxy = PluginProxy.create(null, ISuperClosedCallBack.class,
                    "FI_ER_SUPERCLOSEDCALLBACK", null);
            AtomicBoolean execute = new AtomicBoolean(true);
            pluginProxy.callReplace(plugin -> {
                execute.set(plugin.beforeClosedCallBack(TripReimburseBillEdit.class, getTripEntryEditForm(), Boolean.TRUE,
                        new Object[]{this.getView(), returndate}));
                return null;
            });
            // The default handling also needs non-null return data.
            if (execute.get() && returndate != null) {
                tripentryEditCloseCallBack(e, model);
            }
            pluginProxy.callReplace(
                    plugin -> {
                        plugin.afterClosedCallBack(TripReimburseBillEdit.class,
                                getTripEntryEditForm(), Boolean.TRUE,
                                new Object[]{this.getView(), returndate});
                        return null;
                    });
        }

    }

    /**
     * 本位币时，若费用币种与卡片币种相同而与单据币种不同，则将费用币种改为单据币种
     *
     * @param model
     * @param rowIndex
     * @param tripEntryIndex
     * @param tripcurrency
     */
    private void changeEntryCurrencyBusiness(IDataModel model, int rowIndex, int tripEntryIndex,
            DynamicObject tripcurrency) {
        // Only local-currency bills are changed, and any missing currency or id ends the method.
        // Ids are compared as strings, so equal Long and Integer ids still match.
        boolean isCurModelcurrency = (boolean) model.getValue("iscurrency");
        if (isCurModelcurrency) {
            DynamicObject currency = (DynamicObject) model.getValue("currency");
            if (currency == null || currency.getPkValue() == null || tripcurrency == null
                    || tripcurrency.getPkValue() == null) {
                return;
            }
            Object currencyPK = currency.getPkValue();
            Object tripCurrencyPk = tripcurrency.getPkValue();
            // 单据币种与卡片币种不同
            if (!StringUtils.equals(currencyPK.toString(), tripCurrencyPk.toString())) {
                DynamicObject defaultEntryCurrency = (DynamicObject) model.getValue("entrycurrency", rowIndex, tripEntryIndex);
                if (defaultEntryCurrency == null) {
                    return;
                }
                Object defaultEntryCurrencyPK = defaultEntryCurrency.getPkValue();
                // Example: bill currency 1, card currency 2 and expense currency 2 gives expense
                // currency 1; an expense currency of 3 is left as it is. The write skips change
                // handling because it sits inside beginInit.
                if (StringUtils.equals(defaultEntryCurrencyPK.toString(), tripCurrencyPk.toString())) {
                    // 将费用币种设置为单据币种
                    model.beginInit();
                    model.setValue("entrycurrency", currency.getPkValue(), rowIndex, tripEntryIndex);
                    model.endInit();
                }
            }
        }

    }

    /**
     * Sets the expense panel's visibility from the card count and may select the last card. It
     * then rewrites the currency flag and the card-derived fields on every expense row of the
     * current card.
     */
    protected void tripentryEditCloseCallBack(ClosedCallBackEvent e, IDataModel model) {
        int tripentryRowCount = model.getEntryRowCount("tripentry");
        if (tripentryRowCount > 0) {
            this.getView().setVisible(true, new String[]{EXPENSE_ENTRY_FLEX});
            this.refreshAccCurrency(this.getModel(), this.getTripEntryCurrencyCount());
        } else {
            this.getView().setVisible(false, new String[]{EXPENSE_ENTRY_FLEX});
        }
        int tripentryrows = this.getModel().getEntryRowCount("tripentry");
        EntryGrid tripentry = (EntryGrid) this.getControl("tripentry");
        Map<String, Object> returnParam = (Map) e.getReturnData();
        if (returnParam != null) {
            // A non-null result must contain "isUpdate", since equals is called on its value. When
            // that value is false, the last card is selected.
            if (tripentryrows > 0 && returnParam.get("isUpdate").equals(false)) {
                tripentry.selectRows(tripentryrows - 1);
            }
        }
        int tripIndex = model.getEntryCurrentRowIndex("tripentry");
        DynamicObject trip = model.getEntryRowEntity("tripentry", tripIndex);
        if (trip != null) {
            DynamicObject tripCurrency = trip.getDynamicObject("tripcurrency");
            DynamicObject currency = (DynamicObject) model.getValue("currency");
            // True only when the card and the bill both have a currency and their ids differ.
            boolean multiCurrency =
                    tripCurrency != null && currency != null && !tripCurrency.getPkValue().equals(currency.getPkValue());
            DynamicObject tripEntryCostcompany = trip.getDynamicObject("entrycostcompany");
            DynamicObject tripEntryCostdept = trip.getDynamicObject("entrycostdept");
            Date tripEntryHappendate = trip.getDate("triphappendate");
            DynamicObject tripEntryExpenseitem = trip.getDynamicObject("tripexpenseitem");
            DynamicObject tripFrom = trip.getDynamicObject("from");
            DynamicObject tripTo = trip.getDynamicObject("to");
            Long quotaCtrlDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId(tripEntryExpenseitem, tripEntryCostdept, model);
            // Values are set on the row objects directly rather than through the model's setValue.
            // The quota department is stored as a raw id in travelquotactldept_id.
            trip.getDynamicObjectCollection("entryentity").forEach(v -> {
                v.set("isMulticurrency", multiCurrency);
                v.set("travelcostcompany", tripEntryCostcompany);
                v.set("travelcostdept", tripEntryCostdept);
                v.set("travelhappendate", tripEntryHappendate);
                v.set("travelexpenseitem", tripEntryExpenseitem);
                v.set("travelquotactldept_id", quotaCtrlDeptId);
                v.set("trip2from", tripFrom);
                v.set("trip2to", tripTo);
            });
        }
    }

    /**
     * Empty body; calling it has no effect.
     */
    @Deprecated
    public void callBack2SetExpenseItem(IDataModel model, Integer rowIndex, Long tripexpenseId) {

    }

    /**
     * Empty body as well; calling it has no effect.
     */
    @Deprecated
    public void setStandardDays(IDataModel model, Map<String, Object> returnParam) {

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        String objectId = eventArgs.getObjectId();
        switch (objectId) {
            case "save":
            case "draft":
                // Save and draft select the first card only when the operation succeeded, but
                // relation counts refresh either way.
                if (eventArgs.getOperationResult().isSuccess()) {
                    IDataModel model = this.getModel();
                    if (model.getEntryRowCount("tripentry") > 0) {
                        EntryGrid tripentry = (EntryGrid) this.getView().getControl("tripentry");
                        tripentry.selectRows(0);
                    }
                }
                this.updateRelateCount();
                break;
            case "unsubmit":
                // The data-changed mark is saved before setValueVhc and restored after it, so
                // unsubmit leaves the bill's modified state as it was. The add button and the
                // fixed-row panels are then shown again.
                boolean dataChange = this.getModel().getDataChanged();
                CoreBaseBillServiceHelper.setValueVhc(this.getModel());
                this.getModel().setDataChanged(dataChange);
                this.getView().setVisible(true, new String[]{"addexpense"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"cardentryfixrowap1", "cardentryflexpanelap3"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"cardentryfixrowap3"});
                break;
            case "submit":
                // Submit selects the first card whether or not it succeeded, then refreshes
                // relation counts and the sum label for the current card.
                if (this.getModel().getEntryRowCount("tripentry") > 0) {
                    EntryGrid tripEntry = (EntryGrid) this.getView().getControl("tripentry");
                    tripEntry.selectRows(0);
                }
                this.updateRelateCount();
                // refresh label
                CalculateTripSumUtil.setTripSumLabel(getView(),getView().getModel().getEntryCurrentRowIndex("tripentry"));
                break;
            default:
                break;
        }
    }

    /**
     * 初始化付款方式
     */
    private void initAccountEntryInfo() {
        // Only payment rows with a null payment method get the default, which is set on the row
        // object directly. The default is fetched again for each such row.
        DynamicObjectCollection accountEntrys = this.getModel().getEntryEntity("accountentry");
        for (int i = 0; i < accountEntrys.size(); i++) {
            DynamicObject accountEntry = (DynamicObject) (Object) accountEntrys.get(i);
            if (accountEntry.get("paymode") == null) {
                // 设置付款方式
                DynamicObject paymode = PayeeServiceHelper.getDefaultPayMode();
                accountEntry.set("paymode", paymode);
            }
        }

    }

    /**
     * 判断数组里面存在指定元素
     *
     * @param targetStr
     * @param strArray
     * @return
     */
    private boolean isArrayContainsThisStr(String targetStr, String[] strArray) {
        // Case-insensitive linear search; an empty array gives false, and a null target throws.
        boolean result = false;
        for (String str : strArray) {
            if (targetStr.equalsIgnoreCase(str)) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // For submit, payment currencies may be aligned and invoice offsets updated; for print
        // preview, the status list is set. Every operation then sets the attachment count and the
        // unrepaid amount.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.equalsIgnoreCase(operateKey, "submit")) {
            DynamicObjectCollection tripentrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
            List<DynamicObject> collect = tripentrys.stream().flatMap(tripentry -> {
                DynamicObjectCollection tripplanentryentity = tripentry.getDynamicObjectCollection("entryentity");
                return tripplanentryentity.stream();
            }).collect(Collectors.toList());

            // The isEmpty check is needed because allMatch on an empty stream returns true.
            // Example: rows (100, "2") and (50, "2") set every payment row's currency to the bill
            // currency, while a row (0, "2") or (100, "1") prevents it.
            boolean isEmpty = collect.isEmpty();
            boolean isAllMonthly = tripentrys.stream().flatMap(tripentry -> {
                DynamicObjectCollection tripplanentryentity = tripentry.getDynamicObjectCollection("entryentity");
                return tripplanentryentity.stream();
            }).allMatch(
                    entry -> entry.getBigDecimal("entryamount").compareTo(BigDecimal.ZERO) > 0 && StringUtils.equals("2",
                            entry.getString("settlementtype")));
            if (!isEmpty && isAllMonthly) {
                Object currnecy = this.getModel().getValue("currency");
                IntStream.range(0, this.getModel().getEntryRowCount("accountentry"))
                        .forEach(idx -> this.getModel().setValue("accountcurrency", currnecy, idx));
            }
            String entityId = getView().getEntityId();
            // Invoice offsets are refreshed before submit only for trip, public or daily
            // reimbursement entities.
            boolean isReimber =
                    ErEntityTypeUtils.isTripReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)
                            || ErEntityTypeUtils.isDailyReimburseBill(entityId);
            if (isReimber) {
                OffsetUtils.updateInvoiceOffsetBeforeOpe(getView(), getModel());
            }
        } else if (StringUtils.equals(operateKey, "printpreview")) {
            OperateOption printOp = operate.getOption();
            // The value lists the same five status letters as afterApproveStatus.
            printOp.setVariableValue("BOS_AUDIT_CUSTOMAUDITVALUE", "E,F,G,H,I");
        }

        AttachmentCountUtils.setAttachmentCount(operate, this.getModel(), this.getView());
        UnRepaymentAmountUtil.setUnrepaymentAmountAndBillPayerAmount(getView(), operate);
    }

    /**
     * 更新冲销数据关联单据条数
     */
    private void updateRelateCount() {
        // Collects applybillno from each write-off row in row order, lets the helper update the
        // rows' relation counts, then refreshes that grid.
        DynamicObjectCollection writeOffApplyEntity = getModel().getDataEntity(true).getDynamicObjectCollection("writeoffapply");
        List<String> billNumbers = new LinkedList<>();
        for (DynamicObject row : writeOffApplyEntity) {
            billNumbers.add(row.getString("applybillno"));
        }
        CommonServiceHelper.updateRelateCount(billNumbers, writeOffApplyEntity);
        getView().updateView("writeoffapply");

    }


    /**
     * 公司变化时，删除费用分录中新公司不可用的差旅费用项目
     *
     * @param model
     * @param changeDatas
     * @param company
     * @param parentIndex
     */
    private void delTripItemByCompanyChange(IDataModel model, ChangeData[] changeDatas, DynamicObject company,
            int parentIndex) {
        // 有变化才进行处理
        if ((company.getPkValue()) == null) {
            return;
        }

        // Removes expense rows whose item the new company cannot use. It stops when the company
        // has no id or the new value equals the old one.
        if (Objects.equals(changeDatas[0].getNewValue(), changeDatas[0].getOldValue())) {
            return;
        }
        // 查询公司可用的差旅费用项目
        QFilter qC = new QFilter("enable", "=", true);
        // Usable items are enabled ones within the company's base data scope. The company id may
        // be an Integer or a Long; any other type leaves the scope filter null.
        QFilter bdFilter = null;
        Object companyId = company.getPkValue();
        if (companyId instanceof Integer) {
            Integer compId = (Integer) companyId;
            bdFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", compId.longValue());
        } else if (companyId instanceof Long) {
            bdFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", (Long) companyId);
        }
        QFilter[] qFilters = new QFilter[]{qC, bdFilter};
        String selectExpensePros = "id,number,longnumber,expenseitemicon,isdefault,isvactax";
        // The usable items are loaded through the cache and reduced to a set of ids, each cast to
        // Long.
        Map<Object, DynamicObject> tripExpenseitem = BusinessDataServiceHelper.loadFromCache("er_tripexpenseitem", selectExpensePros,
                qFilters);
        Set<Map.Entry<Object, DynamicObject>> tripExpenseitemEntries = tripExpenseitem.entrySet();
        int length = tripExpenseitemEntries.size();
        Set<Long> itemIdSet = Sets.newHashSetWithExpectedSize(length);
        for (Map.Entry<Object, DynamicObject> tripExpenseitemEntrie : tripExpenseitemEntries) {
            DynamicObject tripExpenseitemObj = tripExpenseitemEntrie.getValue();
            itemIdSet.add((Long) tripExpenseitemObj.getPkValue());
        }
        // Rows in the current card are removed through the model; rows in other cards are removed
        // from their collections directly.
        int tripEntryIndex = model.getEntryCurrentRowIndex("tripentry");
        DynamicObject dataEntity = model.getDataEntity(true);
        // 删除费用分录中不在可用费用项目范围内的数据
        int tripEntrySize = dataEntity.getDynamicObjectCollection("tripentry").size();
        boolean isEntryChange = false;
        if (tripEntrySize <= 0) {
            return;
        }
        for (int i = 0; i < tripEntrySize; i++) {
            DynamicObjectCollection reimburseDetails =
                    dataEntity.getDynamicObjectCollection("tripentry").get(i)
                            .getDynamicObjectCollection("entryentity");
            if (reimburseDetails.size() <= 0) {
                continue;
            }
            List<Integer> needRemoveRows = Lists.newArrayList();
            DynamicObjectCollection needRemoveObs = new DynamicObjectCollection();
            for (int j = 0; j < reimburseDetails.size(); j++) {
                DynamicObject reimburseDetail = reimburseDetails.get(j);
                DynamicObject tripItemDO = reimburseDetail.getDynamicObject("expenseitem");
                // Rows without an expense item are kept.
                if (tripItemDO == null) {
                    continue;
                }
                Long tripItemId = (Long) tripItemDO.getPkValue();
                // 不在可用费用项目范围内的，需要删除
                if (!itemIdSet.contains(tripItemId)) {
                    // Example: allowed ids {10, 11}, a current card with rows for items 10, 12 and
                    // none, and another card with item 12. Row 1 of the current card is deleted by
                    // index, and the other card's row object is removed from its collection.
                    if (tripEntryIndex == i) {
                        needRemoveRows.add(j);
                    } else {
                        needRemoveObs.add(reimburseDetail);
                    }
                }
            }
            // 卡片当前行的分录处理
            if (!needRemoveRows.isEmpty()) {
                // The collected indexes are in ascending order and all belong to the current card.
                model.deleteEntryRows("entryentity",
                        needRemoveRows.stream().mapToInt(Integer::intValue).toArray());
                isEntryChange = true;
            }
            // 非卡片当前行的分录处理
            if (!needRemoveObs.isEmpty()) {
                reimburseDetails.removeAll(needRemoveObs);
                isEntryChange = true;
            }
        }
        // After any removal, the cards are redrawn and renumbered. Card amounts, the header amount
        // and encashamount are recomputed, and the payment currency is refreshed.
        if (isEntryChange) {
            this.getView().updateView("tripentry");
            // 刷新行程序号
            CoreBaseBillServiceHelper.refreshEntryRowSeq(model, true, parentIndex);
            // 重新计算金额
            TripReimburseServiceHelper.updateTripEntryAmount(model);
            this.refreshTotalAmount("tripentry", "tripamount", "amount");
            this.refreshTotalAmount("tripentry", "triporiamount", "encashamount");
            // 重新刷新币种
            this.refreshAccCurrency(this.getModel(), this.getTripEntryCurrencyCount());
        }
    }

    /**
     * Returns FALSE and shows an error when a trip request linked in the write-off rows already
     * has another downstream trip reimbursement bill whose status is not H. Otherwise returns
     * TRUE.
     */
    private Boolean validatWriteOffApply() {
        // 申请单可多次关联报销时，不限制

        int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(
                ErCommonUtils.getPk(this.getModel().getValue("company")), "reqbilltoreimbursecount");
        // A positive value of the reqbilltoreimbursecount parameter skips the check.
        if (reqbilltoreimbursecount > 0) {
            return Boolean.TRUE;
        }
        DynamicObjectCollection writeOffApply = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("writeoffapply");
        // An empty write-off entry, or one without bill numbers, also passes.
        if (writeOffApply == null || writeOffApply.isEmpty()) {
            return Boolean.TRUE;
        }
        Set<String> applyBillNo = writeOffApply.stream().map(v -> v.getString("applybillno")).collect(Collectors.toSet());
        if (applyBillNo.isEmpty()) {
            return Boolean.TRUE;
        }
        DynamicObjectCollection bills = QueryServiceHelper.query("er_tripreqbill", "id",
                new QFilter[]{new QFilter("billno", "in", applyBillNo)});
        Set<Long> applyBillId = bills.stream().map(v -> (Long) v.get("id")).collect(Collectors.toSet());
        // The tracker maps target entity ids to sets of bill ids. This bill's own id is removed
        // from the trip reimbursement set before querying.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("er_tripreqbill",
                applyBillId.stream().toArray(Long[]::new));
        if (targetBills != null && targetBills.containsKey("er_tripreimbursebill")) {
            HashSet<Long> targetBillId = targetBills.get("er_tripreimbursebill");
            Object id = this.getModel().getValue("id");
            if (id != null) {
                targetBillId.remove(ErCommonUtils.getPk(id));
            }
            // Bills in status H are not counted as conflicts.
            QFilter qFilter = new QFilter("id", "in", targetBillId);
            qFilter.and("billstatus", "!=", Character.valueOf('H'));
            DynamicObjectCollection targetBill = QueryServiceHelper
                    .query("er_tripreimbursebill", "id", new QFilter[]{qFilter});
            if (targetBill.size() > 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("冲申请分录关联单据已存在下游单据，请清理后操作。",
                        "TripReimburseBillEdit_3", "fi-er-formplugin"));
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * 新增时按个人差旅报销方式拦截不匹配的报销单
     *
     * @param event
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs event) {
        // Blocks a new, non-copied bill when the user's trip reimbursement style does not match
        // the style of the form being opened.
        FormShowParameter billShowParameter = event.getFormShowParameter();
        OperationStatus status = billShowParameter.getStatus();
        Boolean isCopy = (Boolean) billShowParameter.getCustomParam("iscopy");

        String serviceName = RequestContext.get().getAudit().getServiceName();

        // Report views, opens that carry userInfo, statuses other than add-new, and copies skip
        // the check.
        if (billShowParameter.getCustomParam("showreport") != null) {
            return;
        }
        Object userInfoObj = billShowParameter.getCustomParam("userInfo");
        if (userInfoObj != null) {
            return;
        }

        if (status != OperationStatus.ADDNEW || (isCopy != null && isCopy)) {
            return;
        }

        // 取个人差旅报销方式，card = 行程前面 ,grid = 行程后面
        String tripReimType = SystemParamterUtil.getTripReimburseTypeByCurrentUser();
        // The user's style is looked up before the service-name check, so the lookup runs even for
        // test services.
        String formId = event.getFormShowParameter().getFormId();
        String expectedType = tripReimTypeByFormId.get(formId);

        // A service name containing "unittest" in any letter case skips the check; the service
        // name must not be null.
        if (serviceName.toLowerCase().lastIndexOf("unittest") != -1) {
            return;
        }

        // Example: a user with style "grid" opening er_tripreimbursebill (expected "card") is
        // refused with the second message, and a user with style "card" opening
        // er_tripreimbill_grid gets the first message.
        if (expectedType != null && !org.apache.commons.lang3.StringUtils.equals(tripReimType, expectedType)) {
            event.setCancel(true);
            if (org.apache.commons.lang3.StringUtils.equals(tripReimType, "card")) {
                event.setCancelMessage(ResManager.loadKDString("您不在表格式差旅报销单使用范围，请选择“差旅报销”，填报差旅费。",
                        "TripReimburseBillEdit_1", "fi-er-formplugin"));
            } else {
                event.setCancelMessage(ResManager.loadKDString("您不在卡片式差旅报销单使用范围，请选择“差旅报销(表)”，填报差旅费。",
                        "TripReimburseBillEdit_2", "fi-er-formplugin"));
            }
        }
    }
}
