/*
 * Drives the receipt-information card entry ("accountentry") on mobile expense bills. It shows or
 * hides the add button, the header, the entry and the per-row delete icons according to the
 * expense or trip row count and any withholding rows. Tapping a row or the add button opens a
 * child form chosen by bill type, and when that form closes the plugin recomputes the amount
 * differences, the total label and, for some bill types, header amounts and the on-account flag.
 * Delete mode is kept in the page cache so it can be restored after data is rebound. Field changes
 * for applier, payer, amount and currency refresh the dependent entry values.
 */
package kd.fi.er.formplugin.daily.mobile.common;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Submit;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.ext.helper.ErExtHelper;
import kd.fi.er.business.factory.MultiAccFactory;
import kd.fi.er.business.handler.MultiAccountEntryHandler;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.daily.web.AbstractReceiveEntryPlugin;

import org.apache.commons.lang3.ObjectUtils;

/**
 *
 * @Description:收款信息
 */
public class ReceiveEntryMobPlugin extends AbstractMobBillPlugIn implements ClickListener, RowClickEventListener {
    /**
     * Page-cache key that holds the delete mode as the string "true" or "false". Only
     * changeDeteleAcctStatus writes it and only isDeleting reads it, so the mode survives a rebind
     * of the view.
     */
    private static final String IS_DELETING = "is_deleting";
    private static final String BTN_ACCOUNT_ADD = "btn_account_add";
    private static final String ACCOUNTFLEXHEAD = "accountflexhead";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each of these four keys has a case in click; a key added here without a case there is
        // ignored.
        this.addClickListeners(new String[] {BTN_ACCOUNT_ADD, "lab_delete", "lab_done", "mulaccountbtn"});

        // Row clicks on the receipt card are routed to entryRowClick, which opens the edit form
        // for the clicked row.
        AbstractGrid accountGrid = this.getView().getControl("accountentry");
        accountGrid.addRowClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case BTN_ACCOUNT_ADD:
                // With no rows yet, an empty row is created first and the form opens on index 0.
                // Otherwise -1 is passed, which the child form receives as "index" meaning a new
                // row.
                if (getModel().getEntryRowCount("accountentry") == 0) {
                    this.getModel().createNewEntryRow("accountentry");
                    openSecondView(0);
                } else {
                    openSecondView(-1);
                }
                break;
            case "lab_delete":
                // 删除行
                accountDeletePageRule(true);
                break;
            case "lab_done":
                // 删除完成，界面设置
                accountDeletePageRule(false);
                break;
            case "mulaccountbtn":
                // The handler is looked up by the current form id. A null result means this bill
                // type has no multi-account generation, so the click does nothing.
                MultiAccountEntryHandler handler = MultiAccFactory.getMultiAccHandler(getView().getFormShowParameter().getFormId());
                if (handler == null) { return; }

                // 生成收款信息
                handler.generateAccountEntry(this.getView());

                break;
        }
    }


    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // The entity type name is used only to skip the default currency setting for prepayment
        // bills.
        final String billType = this.getModel().getDataEntity().getDynamicObjectType().getName();
        if ("accountentry".equalsIgnoreCase(e.getEntryProp().getName())) {
            if (!ErEntityTypeUtils.isPrePayBill(billType)) {
                // 设置收款币种默认值
                PayeeServiceHelper.defualtCurrencySetting(e, getModel(), getView());
            }
            // 新增行时，将费用承担主体带到收款信息的核算主体
            RowDataEntity[] newRowDataEntities = e.getRowDataEntities();
            // Some bill types lack the acccostcompany field, so the property check avoids writing
            // an undefined field. Every new row gets the header costcompany value, for example
            // rows added at indexes 2 and 3 both receive it.
            if (newRowDataEntities != null && getModel().getProperty("acccostcompany") != null) {
                Object cotCompany = getModel().getValue("costcompany");
                IntStream.range(0, newRowDataEntities.length)
                    .forEach(idx -> getModel().setValue("acccostcompany", cotCompany, newRowDataEntities[idx].getRowIndex()));
            }
            // Visibility is recomputed for the new row count, then delete mode is forced off so
            // the new row's delete icon stays hidden.
            this.accountPageRules();
            this.accountDeletePageRule(false);
        }
    }

    /**
     * 收款信息分录删除状态管理
     *
     * @param delete 是否处于删除状态
     */
    private void accountDeletePageRule(boolean delete) {
        if (delete) {
            this.getView().setVisible(true, new String[] {"lab_done"});
            this.getView().setVisible(false, new String[] {"lab_delete"});
        } else {
            this.getView().setVisible(false, new String[] {"lab_done"});
            this.getView().setVisible(true, new String[] {"lab_delete"});
        }
        //若存在抵扣分录 不能操作 收款信息
        if ((ErEntityTypeUtils.isDailyReimburseBill(this.getView().getEntityId())
                || ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId()))
                && getModel().getEntryRowCount("withholdingentry") > 0) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"lab_done"});
            this.getView().setVisible(false, new String[] {"lab_delete"});
            delete = Boolean.FALSE;
        }
        // The cached state records the value after the withholding override, so afterBindData
        // restores the effective mode, not the requested one.
        this.changeDeteleAcctStatus(delete);
        CardEntry accountCard = this.getControl("accountentry");
        int accountEntrySize = this.getModel().getEntryRowCount("accountentry");
        // Icon visibility is set per existing row. Rows added later are not covered, which is why
        // afterAddRow and closedCallBack call this method again.
        for (int rowIndex = 0; rowIndex < accountEntrySize; rowIndex++) {
            accountCard.setChildVisible(delete, rowIndex, new String[] {"imageaccount_delete"});
        }
    }

    private boolean isDeleting() {
        IPageCache pageCache = this.getPageCache();
        String status = pageCache.get(IS_DELETING);
        // When the key was never stored, get returns null and parseBoolean yields false, so a
        // fresh page starts outside delete mode.
        return Boolean.parseBoolean(status);
    }

    private void changeDeteleAcctStatus(boolean status) {
        IPageCache pageCache = this.getPageCache();
        pageCache.put(IS_DELETING, String.valueOf(status));
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        CardEntry source = (CardEntry) evt.getSource();
        String acctEnty = "accountentry";
        // Only rows of the receipt card open the edit form. The clicked row index becomes the
        // "index" custom parameter.
        if (acctEnty.equals(source.getEntryKey())) {
            openSecondView(evt.getRow());
        }
    }

    /**
     * 根据不同单据显示对应界面 
     * @return
     */
    protected String getReceiveEntryFormId() {
        // Each reimbursement, loan, request, prepayment or apply-pay type maps to its own mobile
        // form, and any other bill falls back to the daily reimbursement form. closedCallBack
        // compares the returned action id with this same value, so a change here affects both the
        // opening and the callback handling.
        String entityId = this.getView().getEntityId();
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            return "er_dailyreimrecentry_mb";
        }
        if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            return "er_pubreimrecentry_mb";
        }
        if (ErEntityTypeUtils.isDailyLoanBill(entityId)) {
           return "er_dailyloanrecentry_mb";
        }
        if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            return "er_tripreimrecentry_mb";
        }
        if (ErEntityTypeUtils.isTripReqBill(entityId)) {
            return "er_triploanrecentry_mb";
        }
        if (ErEntityTypeUtils.isPrePayBill(entityId)) {
            return "er_prepayrecentry_mb";
        }
        if (ErEntityTypeUtils.isApplyPayBill(entityId)) {
            return "er_applypayrecentry_mb";
        }
        return "er_dailyreimrecentry_mb";
    }

    /**打开收款信息分录编辑界面
     * @param rowIndex 分录行号，-1 表示新增
     */
    protected void openSecondView(int rowIndex) {

        // 子节点打开特定的表单
        Map<String, Object> paramMap = new HashMap<>();
        // param becomes the child form's custom parameters, while paramMap describes how the page
        // is shown.
        Map<String, Object> param = new HashMap<>();
        param.put("index",rowIndex);

        paramMap.put("formId", getReceiveEntryFormId());
        paramMap.put("formType", "5");

        // 单据状态传入
        ShowPageUtils.setFormStatusToCustomParam(param, this.getView());

        paramMap.put("customParam", param);
        paramMap.put("needCallBack", Boolean.TRUE);

        // These objects are handed to the before-show extension point so it can inspect or change
        // the view, the model and both maps.
        Object[] parma = {this.getView(), this.getModel(), param, paramMap};
        Boolean boo = Boolean.TRUE;
        List<Object> result =
            ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_SUPERBEFORESHOWFORM, new Object[] {ReceiveEntryMobPlugin.class,
                getReceiveEntryFormId(), Boolean.FALSE, parma});
        // An extension can veto showing the page by returning a non-null Boolean as the first
        // result. An empty result or a null first entry keeps the default true.
        if (!result.isEmpty() && result.get(0) != null) {
            boo = (Boolean) result.get(0);
        }
        if (boo) {
            ShowPageUtils.showPage(paramMap, this);
        }
    }

    protected void doParamMap(Map<String, Object> paramMap) {

    }

    /**
     *  分录弹窗回调
     * @param event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // The same veto pattern as in openSecondView applies here. If the veto is false the
        // recalculation is skipped, but the after-callback extension below still runs.
        Object[] parma = {this.getView(), event.getReturnData()};
        Boolean boo = Boolean.TRUE;
        List<Object> result =
            ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_BEFORECLOSEDCALLBACK, new Object[] {ReceiveEntryMobPlugin.class,
                event.getActionId(), Boolean.FALSE, parma});
        if (!result.isEmpty() && result.get(0) != null) {
            boo = (Boolean) result.get(0);
        }

        // 收款信息返回，计算差额，设置收款信息的label的值
        if (getReceiveEntryFormId().equalsIgnoreCase(event.getActionId()) && boo) {
            AmountChangeUtil.handleDiiff(this.getModel(), "accountentry", "receiveamount", "orireceiveamount", "accexchangerate", "currency");
            setReceiveAmtLabel();
            // 按收款信息汇总，更新申请金额和借款金额
            if ("er_applypayrecentry_mb".equals(event.getActionId())) {
                IDataModel model = this.getModel();
                List<DynamicObject> accountentrys =
                    model.getDataEntity(true).getDynamicObjectCollection("accountentry");
                // For apply-pay bills the header amounts are rebuilt from the rows. For example,
                // rows with accapprovecurramount 100 and 50 set approveamount to 150, and rows
                // with receiveamount 80 and 20 set loanamount to 100.
                BigDecimal accapprovecurramountTotal = AmountChangeUtil.sumAmountBy(accountentrys, "accapprovecurramount");
                model.setValue("approveamount", accapprovecurramountTotal);
                getModel().setValue("approveamount", accapprovecurramountTotal);
                BigDecimal receiveamountTotal = AmountChangeUtil.sumAmountBy(accountentrys, "receiveamount");
                model.setValue("loanamount", receiveamountTotal);
            }
            // The card is refreshed after the model changes made by the child form and the sums,
            // then delete mode is reset.
            this.getView().updateView("accountentry");
            // 重置收款删除状态
            accountDeletePageRule(false);
            // Only public reimbursement returns recompute the on-account flag from the updated
            // rows.
            if ("er_pubreimrecentry_mb".equals(event.getActionId())) {
                setIsOnAccount();
            }
        }
        // This extension is called for every closed form, whatever the action id or veto.
        ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_AFTERCLOSEDCALLBACK, new Object[] {ReceiveEntryMobPlugin.class,
            event.getActionId(), Boolean.FALSE, parma});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // accountPageRules runs first, and it may force delete mode off when there are no receipt
        // rows. The cached mode is then reapplied, so an active delete session survives a rebind.
        this.accountPageRules();
        // 重置收款删除状态
        this.accountDeletePageRule(this.isDeleting());
        this.setReceiveAmtLabel();
        // 首次加载首查看受款人额度
        PayeeServiceHelper.viewStorageLimits(this.getView());
    }

    private void accountPageRules() {
        // With withholding rows present, only the add button is hidden and the method returns
        // early, leaving the header and entry visibility unchanged.
        if ((ErEntityTypeUtils.isDailyReimburseBill(this.getView().getEntityId())
                || ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId()))
                && getModel().getEntryRowCount("withholdingentry") > 0) {
            this.getView().setVisible(Boolean.FALSE, new String[] {BTN_ACCOUNT_ADD});
            return;
        }
        int accountEntrySize = this.getModel().getEntryRowCount("accountentry");
        int expenseEntrySize = this.getExpenseEntrySize();
        // There are three cases. With no expense rows everything is hidden. With receipt rows
        // everything is shown. With expense rows but no receipt rows only the add button shows and
        // delete mode is reset.
        if (expenseEntrySize == 0) {
            this.getView().setVisible(false, new String[] {ACCOUNTFLEXHEAD, "accountentry", BTN_ACCOUNT_ADD});
        } else if (accountEntrySize > 0) {
            this.getView().setVisible(true, new String[] {ACCOUNTFLEXHEAD, "accountentry", BTN_ACCOUNT_ADD});
        } else {
            this.getView().setVisible(true, new String[] {BTN_ACCOUNT_ADD});
            this.getView().setVisible(false, new String[] {ACCOUNTFLEXHEAD, "accountentry"});
            this.accountDeletePageRule(false);
        }
    }

    /**
     * 费用明细行数，差旅类单据或存在行程分录时取行程分录行数
     *
     * @return 分录行数
     */
    protected int getExpenseEntrySize() {
        String entityId = this.getView().getEntityId();
        // Trip bills, or any bill that defines a tripentry property, count trip rows. All other
        // bills count expenseentryentity rows.
        if (ErEntityTypeUtils.isTripReimburseBill(entityId) || ErEntityTypeUtils.isTripReqBill(entityId)
                || getModel().getProperty("tripentry") != null) {
            return this.getModel().getEntryRowCount("tripentry");
        } else {
            return this.getModel().getEntryRowCount("expenseentryentity");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change in the change set is read, both for the new value here and for the
        // row index used by the payer and currency cases.
        Object propValue = e.getChangeSet()[0].getNewValue();
        switch (name) {
            case "applier":
                // 申请人变化，更新收款信息
                if (propValue != null) {
                    // Clearing the applier (null value) skips the entry update, but the amount
                    // refresh below still runs.
                    CoreBaseBillServiceHelper.changeAccountEntry(getModel(), (Long) ((DynamicObject) propValue).getPkValue());
                }

                Object checkType = getModel().getProperty("writeofftype") != null ? getModel().getValue("writeofftype") : null;
                // When the bill has no writeofftype field, or its value is null, the loan type
                // defaults to "1".
                String loanType = checkType == null ? "1" : checkType.toString();

                // 刷新收款信息的收款金额
                BigDecimal encashAmount = this.getEncashedAmount(getModel().getDataEntity());
                AmountChangeUtil.refreshReceiveAmount(this.getView(), this.getModel(), encashAmount, loanType);
                this.accountPageRules();
                break;
            case "receiveamount":
                this.setReceiveAmtLabel();
                break;
            case "payer":            
                // 收款人发生变化，更新收款信息的数据状态
                AbstractReceiveEntryPlugin.payerChange(getView(), e.getChangeSet()[0].getRowIndex(), (DynamicObject) propValue);
                break;
            case "accountcurrency": {
                // 收款币种变化，更新收款信息的币种汇率
                Map<String, Object> exchangeRateMap = AmountChangeUtil.refreshEnrtyExchangeRate(this.getModel(), this.getView(), (DynamicObject) propValue);
                // If the exchange-rate refresh returns no quoteType, "0" is used. The value is
                // written only to the changed row and only when the bill defines accquotetype.
                String accQuoteType = ObjectUtils.defaultIfNull((String) exchangeRateMap.get("quoteType"), "0");
                if (this.getModel().getProperty("accquotetype") != null) {
                    this.getModel().setValue("accquotetype", accQuoteType, e.getChangeSet()[0].getRowIndex());
                }
                break;
            }
        }
    }

    /**
     * elem is the bill header entity. The field read depends on bill type, and bills matching none
     * of the checks, such as prepayment or apply-pay, get zero.
     */
    private BigDecimal getEncashedAmount(DynamicObject elem) {
        String entityId = this.getView().getEntityId();
        // 默认为0
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)
                || ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            return elem.getBigDecimal("payamount");
        } else if (ErEntityTypeUtils.isDailyLoanBill(entityId)) {
            return elem.getBigDecimal("approveamount");
        } else if (ErEntityTypeUtils.isTripReqBill(entityId)
                || ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            return elem.getBigDecimal("encashamount");
        }
        return BigDecimal.ZERO;
    }

    protected void setReceiveAmtLabel() {
        // The header currency is passed along with the row amounts to format the receipt total
        // label.
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        CommonViewControlUtil.setAmountToLabel(this.getModel(), this.getView(), "accountentry", "receiveamount",
                "label_account_amount",currency);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // After a receipt row is removed, the visibility, the differences and the total label are
        // all recomputed so they match the remaining rows.
        if ("accountentry".equals(e.getEntryProp().getName())) {
            this.accountPageRules();

            // 重新计算收款信息的汇总信息
            AmountChangeUtil.handleDiiff(getModel(), "accountentry", "receiveamount", "orireceiveamount", "accexchangerate", "currency");
            setReceiveAmtLabel();
            String entityName = this.getModel().getDataEntity().getDataEntityType().getName();
            // Here the bill type comes from the data entity name, whereas closedCallBack decides
            // by the returned action id.
            if (ErEntityTypeUtils.isPublicReimburseBill(entityName)) {
                setIsOnAccount();
            }
        }
        if ("expenseentryentity".equalsIgnoreCase(e.getEntryProp().getName())) {
            this.setReceiveAmtLabel();
        }
    }

    private void setIsOnAccount() {
        DynamicObjectCollection accountEntry = getModel().getEntryEntity("accountentry");
        // The amounts are summed as doubles. A total of exactly zero, including the case with no
        // rows, gives false. Otherwise the flag is true if any row has ispaynow false. For
        // example, rows of 100 (pay now) and 50 (not pay now) sum to 150, so isonaccount becomes
        // true.
        double receiveAmountSum = accountEntry.stream().mapToDouble(account -> account.getBigDecimal("orireceiveamount").doubleValue()).sum();
        boolean isOnAccount;
        if (receiveAmountSum == 0) {
            isOnAccount = false;
        } else {
            isOnAccount = accountEntry.stream().anyMatch(r -> !r.getBoolean("ispaynow"));
        }
        getModel().setValue("isonaccount", isOnAccount);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Unsubmit makes the bill editable again, so visibility is recomputed and delete mode is
        // reset.
        if ("unsubmit".equals(afterDoOperationEventArgs.getOperateKey())) {
            this.accountPageRules();
            // 重置收款删除状态
            this.accountDeletePageRule(false);
        }
    }

    /**
     * 提交或审核操作前,清除受款人上次存储额度信息的key
     * 
     * @param args 事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 提交、审核操作需清除受款人额度信息上次存入缓存的key
        if (args.getSource() instanceof Submit || args.getSource() instanceof Audit) {
            PayeeServiceHelper.clearLimitInfo(this.getModel());
        }
    }

    /**
     * 复制后，清除受款人额度存到缓存中的key
     * 
     * @param e 事件参数
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copied bill starts without the cached limit key, so the limit lookup is not reused
        // from the source bill.
        PayeeServiceHelper.clearLimitInfo(this.getModel());
    }
}
