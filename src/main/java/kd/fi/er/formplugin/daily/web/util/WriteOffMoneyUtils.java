package kd.fi.er.formplugin.daily.web.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.fi.er.business.daily.reimburse.AmountObject;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Write-off of a reimbursement bill: what it reimburses first pays back the applier's loans
 * (entry writeoffmoney) and uses up the applications it draws on (entry writeoffapply); the rest
 * is paid out to the payees (entry accountentry).
 *
 * With the write-off type ORGI_WO a loan is written off in its own currency, from the expense
 * rows of that currency; with CURR_WO (and when no type is known) it is written off in the bill
 * currency, from all expense rows. Loans are written off in the order of sortWriteOffEntry.
 */
public class WriteOffMoneyUtils {

    private static final String EXPENSE_ENTRY = "expenseentryentity";
    private static final String LOAN_ENTRY = "writeoffmoney";
    private static final String APPLY_ENTRY = "writeoffapply";
    private static final String WITHHOLDING_ENTRY = "withholdingentry";
    private static final String ACCOUNT_ENTRY = "accountentry";

    private WriteOffMoneyUtils() {
    }

    private static boolean has(IDataModel model, String key) {
        return model.getDataEntity(true).getDataEntityType().getProperties().containsKey(key);
    }

    private static DynamicObjectCollection rows(IDataModel model, String entry) {
        return has(model, entry) ? model.getDataEntity(true).getDynamicObjectCollection(entry) : new DynamicObjectCollection();
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private static boolean isOrgiWriteOff(String writeOffType) {
        return WriteOffTypeEnum.ORGI_WO.getValue().equals(writeOffType);
    }

    private static String quoteType(DynamicObject row, String key) {
        if (!row.getDataEntityType().getProperties().containsKey(key)) {
            return "0";
        }
        String quoteType = row.getString(key);
        return quoteType == null || quoteType.isEmpty() ? "0" : quoteType;
    }

    private static BigDecimal rate(DynamicObject row, String key) {
        BigDecimal rate = row.getBigDecimal(key);
        return rate == null || rate.signum() == 0 ? BigDecimal.ONE : rate;
    }

    private static int precision(Object currency) {
        Long currencyId = ErCommonUtils.getPk(currency);
        return currencyId == null ? 2 : AmountUtils.getCurrencyPrecision(currencyId);
    }

    private static int billPrecision(IDataModel model) {
        return precision(model.getValue("currency"));
    }

    private static BigDecimal min(BigDecimal a, BigDecimal b) {
        return a.compareTo(b) <= 0 ? a : b;
    }

    /** Sum of the approved local amounts of the expense rows. */
    private static BigDecimal expenseCurrTotal(IDataModel model) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows(model, EXPENSE_ENTRY)) {
            total = total.add(nz(row.getBigDecimal("expeapprovecurramount")));
        }
        return total;
    }

    /** Approved original amounts of the expense rows by currency id. */
    private static Map<Long, BigDecimal> expenseOrgiTotals(IDataModel model) {
        Map<Long, BigDecimal> totals = new HashMap<>();
        for (DynamicObject row : rows(model, EXPENSE_ENTRY)) {
            Long currencyId = ErCommonUtils.getPk(row.get("entrycurrency"));
            totals.merge(currencyId, nz(row.getBigDecimal("expeapproveamount")), BigDecimal::add);
        }
        return totals;
    }

    private static BigDecimal loanCurrTotal(IDataModel model) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows(model, LOAN_ENTRY)) {
            total = total.add(nz(row.getBigDecimal("curraccloanamount")));
        }
        return total;
    }

    /**
     * Loans pushed from the source bill come first, then older loans before newer ones. The rows
     * are numbered anew.
     */
    public static void sortWriteOffEntry(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection loans = rows(model, LOAN_ENTRY);
        if (loans.size() < 2) {
            return;
        }
        List<DynamicObject> sorted = new ArrayList<>(loans);
        Comparator<DynamicObject> pushedFirst = Comparator.comparing(row -> row.getBoolean("sourcesign") ? 0 : 1);
        Comparator<DynamicObject> byDate = Comparator.comparing(row -> row.getDate("loanapplydatev1"),
                Comparator.nullsLast(Comparator.<Date>naturalOrder()));
        sorted.sort(pushedFirst.thenComparing(byDate));
        loans.clear();
        loans.addAll(sorted);
        for (int i = 0; i < loans.size(); i++) {
            loans.get(i).set("seq", i + 1);
        }
        view.updateView(LOAN_ENTRY);
    }

    /**
     * Splits what the bill reimburses over the loans and the applications. The view, when there
     * is one, is refreshed.
     */
    public static void writeOffMoney(IDataModel model, String writeOffType, IFormView view) {
        if (isOrgiWriteOff(writeOffType)) {
            writeOffLoanByOrgi(model);
        } else {
            writeOffLoanByCurr(model);
        }
        writeOffApply(model, writeOffType);
        if (view != null) {
            if (has(model, LOAN_ENTRY)) {
                view.updateView(LOAN_ENTRY);
            }
            if (has(model, APPLY_ENTRY)) {
                view.updateView(APPLY_ENTRY);
            }
        }
    }

    private static void writeOffLoanByCurr(IDataModel model) {
        BigDecimal remaining = expenseCurrTotal(model).max(BigDecimal.ZERO);
        for (DynamicObject loan : rows(model, LOAN_ENTRY)) {
            BigDecimal balance = nz(loan.getBigDecimal("currloanamount"));
            BigDecimal writeOff = min(balance, remaining).max(BigDecimal.ZERO);
            loan.set("curraccloanamount", writeOff);
            if (writeOff.compareTo(balance) == 0) {
                loan.set("accloanamount", nz(loan.getBigDecimal("loanamount")));
            } else {
                loan.set("accloanamount", AmountUtils.getOriAmount(writeOff, rate(loan, "loanexchangerate"),
                        precision(loan.get("loancurrency")), quoteType(loan, "writeoffquotetype")));
            }
            remaining = remaining.subtract(writeOff);
        }
    }

    private static void writeOffLoanByOrgi(IDataModel model) {
        Map<Long, BigDecimal> remaining = expenseOrgiTotals(model);
        int billPrecision = billPrecision(model);
        for (DynamicObject loan : rows(model, LOAN_ENTRY)) {
            Long currencyId = ErCommonUtils.getPk(loan.get("loancurrency"));
            BigDecimal available = nz(remaining.get(currencyId)).max(BigDecimal.ZERO);
            BigDecimal balance = nz(loan.getBigDecimal("loanamount"));
            BigDecimal writeOff = min(balance, available).max(BigDecimal.ZERO);
            loan.set("accloanamount", writeOff);
            if (writeOff.compareTo(balance) == 0) {
                loan.set("curraccloanamount", nz(loan.getBigDecimal("currloanamount")));
            } else {
                loan.set("curraccloanamount", AmountUtils.getCurrencyAmount(writeOff, rate(loan, "loanexchangerate"),
                        billPrecision, quoteType(loan, "writeoffquotetype")));
            }
            remaining.put(currencyId, available.subtract(writeOff));
        }
    }

    /**
     * The applications drawn on are used up by the approved amount, in their order, each up to
     * its applied amount.
     */
    private static void writeOffApply(IDataModel model, String writeOffType) {
        DynamicObjectCollection applies = rows(model, APPLY_ENTRY);
        if (applies.isEmpty()) {
            return;
        }
        boolean orgi = isOrgiWriteOff(writeOffType);
        Map<Long, BigDecimal> remainingOrgi = expenseOrgiTotals(model);
        BigDecimal remainingCurr = expenseCurrTotal(model).max(BigDecimal.ZERO);
        int billPrecision = billPrecision(model);
        for (DynamicObject apply : applies) {
            BigDecimal rate = rate(apply, "applyexchangerate");
            String quoteType = quoteType(apply, "writeoffapplyquotetype");
            int applyPrecision = precision(apply.get("applycurrency"));
            boolean capped = apply.getDataEntityType().getProperties().containsKey("applyamount");
            BigDecimal applied = capped ? nz(apply.getBigDecimal("applyamount")) : null;
            if (orgi) {
                Long currencyId = ErCommonUtils.getPk(apply.get("applycurrency"));
                BigDecimal available = nz(remainingOrgi.get(currencyId)).max(BigDecimal.ZERO);
                BigDecimal amount = applied == null ? available : min(applied, available);
                apply.set("reimbursedamount", amount);
                apply.set("reimbursedcurramount", AmountUtils.getCurrencyAmount(amount, rate, billPrecision, quoteType));
                remainingOrgi.put(currencyId, available.subtract(amount));
            } else {
                BigDecimal cap = applied == null ? remainingCurr
                        : AmountUtils.getCurrencyAmount(applied, rate, billPrecision, quoteType);
                BigDecimal amount = min(cap, remainingCurr).max(BigDecimal.ZERO);
                apply.set("reimbursedcurramount", amount);
                apply.set("reimbursedamount", applied != null && amount.compareTo(cap) == 0 ? applied
                        : AmountUtils.getOriAmount(amount, rate, applyPrecision, quoteType));
                remainingCurr = remainingCurr.subtract(amount);
            }
        }
    }

    /**
     * The applications drawn on are split again over the approved amount, in the write-off type
     * of the bill.
     */
    public static void changeApproveAmount(IDataModel model) {
        String writeOffType = has(model, "writeofftype") ? (String) model.getValue("writeofftype") : null;
        writeOffApply(model, writeOffType);
    }

    /**
     * The local amount the payees still get: the approved amount less the loans written off.
     */
    public static AmountObject calculatePayAmount(IDataModel model, String writeOffType, IFormView view) {
        final BigDecimal currAmount = expenseCurrTotal(model).subtract(loanCurrTotal(model));
        return new AmountObject() {
            @Override
            public BigDecimal getCurrAmount() {
                return currAmount;
            }
        };
    }

    /**
     * The payable amount (never below zero) and, with one payee, what that payee receives in the
     * bill currency and in the account currency.
     */
    public static void refreshReceiveAmount(IDataModel model, String writeOffType, IFormView view) {
        BigDecimal payAmount = calculatePayAmount(model, writeOffType, view).getCurrAmount().max(BigDecimal.ZERO);
        if (has(model, "payamount")) {
            model.setValue("payamount", payAmount);
        }
        DynamicObjectCollection accounts = rows(model, ACCOUNT_ENTRY);
        if (accounts.size() != 1) {
            return;
        }
        DynamicObject account = accounts.get(0);
        BigDecimal oriAmount = payAmount;
        if (account.get("accountcurrency") != null) {
            oriAmount = AmountUtils.getOriAmount(payAmount, rate(account, "accexchangerate"),
                    precision(account.get("accountcurrency")), quoteType(account, "accquotetype"));
        }
        model.setValue("receiveamount", payAmount, 0);
        model.setValue("orireceiveamount", oriAmount, 0);
        if (view != null) {
            view.updateView(ACCOUNT_ENTRY);
        }
    }

    /**
     * Shows the payable amount on the label, with the bill currency's sign and precision.
     */
    public static void showPayAmount(IDataModel model, Label label) {
        if (label == null) {
            return;
        }
        BigDecimal payAmount = has(model, "payamount") ? (BigDecimal) model.getValue("payamount")
                : calculatePayAmount(model, null, null).getCurrAmount().max(BigDecimal.ZERO);
        String sign = "";
        int precision = 2;
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        if (currency != null) {
            sign = currency.getString("sign");
            precision = currency.getInt("amtprecision");
        }
        label.setText(AmountUtils.formatMoneyByUser(RequestContext.get().getCurrUserId(), sign, precision, nz(payAmount)));
    }

    /**
     * Header totals of a reimbursement: the local amount of all rows, their approved local amount
     * and the loans written off.
     */
    public static void refreshBillHeadAmount(IDataModel model) {
        BigDecimal total = expenseCurrTotal(model);
        if (has(model, "reimburseamount")) {
            model.setValue("reimburseamount", AmountUtils.getEntryAmount(rows(model, EXPENSE_ENTRY), "currexpenseamount"));
        }
        if (has(model, "approveamount")) {
            model.setValue("approveamount", total);
        }
        if (has(model, "totalaccloanamount")) {
            model.setValue("totalaccloanamount", loanCurrTotal(model));
        }
    }

    /**
     * After a loan row changed by hand: the written-off total, the payable amount and the payees
     * follow.
     */
    public static void refreshEncashedAmount(String writeOffType, IDataModel model, IFormView view) {
        if (has(model, "totalaccloanamount")) {
            model.setValue("totalaccloanamount", loanCurrTotal(model));
        }
        refreshReceiveAmount(model, writeOffType, view);
    }

    /**
     * A loan's local write-off was changed by hand: with CURR_WO its original amount follows
     * through the loan's rate; then the totals are refreshed.
     */
    public static void curCheckLoanAmountChange(Object curLoanAmount, int rowIndex, String writeOffType, IDataModel model, IFormView view) {
        DynamicObjectCollection loans = rows(model, LOAN_ENTRY);
        if (!isOrgiWriteOff(writeOffType) && curLoanAmount != null && rowIndex >= 0 && rowIndex < loans.size()) {
            DynamicObject loan = loans.get(rowIndex);
            BigDecimal currAmount = new BigDecimal(curLoanAmount.toString());
            loan.set("accloanamount", AmountUtils.getOriAmount(currAmount, rate(loan, "loanexchangerate"),
                    precision(loan.get("loancurrency")), quoteType(loan, "writeoffquotetype")));
            if (view != null) {
                view.updateView("accloanamount", rowIndex);
            }
        }
        refreshEncashedAmount(writeOffType, model, view);
    }

    /**
     * Withholdings written off in their own currency, from the expense rows of that currency.
     */
    public static void writeoffWithholdingByOrgiCurrcy(IDataModel model) {
        Map<Long, BigDecimal> remaining = expenseOrgiTotals(model);
        int billPrecision = billPrecision(model);
        for (DynamicObject row : rows(model, WITHHOLDING_ENTRY)) {
            Long currencyId = ErCommonUtils.getPk(row.get("whcurrency"));
            BigDecimal available = nz(remaining.get(currencyId)).max(BigDecimal.ZERO);
            BigDecimal balance = nz(row.getBigDecimal("orgiwhbalanceamount"));
            BigDecimal amount = min(balance, available).max(BigDecimal.ZERO);
            row.set("whbursedamount", amount);
            row.set("whbursedcurramount", amount.compareTo(balance) == 0 ? nz(row.getBigDecimal("whbalanceamount"))
                    : AmountUtils.getCurrencyAmount(amount, rate(row, "whexchangerate"), billPrecision, quoteType(row, "whquotetype")));
            remaining.put(currencyId, available.subtract(amount));
        }
    }

    /**
     * Withholdings written off in the bill currency, from all expense rows.
     */
    public static void writeoffWithholdingByCurrcy(IDataModel model) {
        BigDecimal remaining = expenseCurrTotal(model).max(BigDecimal.ZERO);
        for (DynamicObject row : rows(model, WITHHOLDING_ENTRY)) {
            BigDecimal balance = nz(row.getBigDecimal("whbalanceamount"));
            BigDecimal amount = min(balance, remaining).max(BigDecimal.ZERO);
            row.set("whbursedcurramount", amount);
            row.set("whbursedamount", amount.compareTo(balance) == 0 ? nz(row.getBigDecimal("orgiwhbalanceamount"))
                    : AmountUtils.getOriAmount(amount, rate(row, "whexchangerate"), precision(row.get("whcurrency")), quoteType(row, "whquotetype")));
            remaining = remaining.subtract(amount);
        }
    }

    /**
     * Whether the public reimbursement pays against a contract.
     */
    public static boolean isContract(IDataModel model) {
        return has(model, "detailtype") && "biztype_contract".equals(model.getValue("detailtype"));
    }

    /**
     * A public reimbursement is on account when something is received and some payee is not paid
     * now.
     */
    public static void setIsOnAccount(IFormView view) {
        IDataModel model = view.getModel();
        if (!has(model, "isonaccount")) {
            return;
        }
        BigDecimal total = BigDecimal.ZERO;
        boolean notPaidNow = false;
        for (DynamicObject account : rows(model, ACCOUNT_ENTRY)) {
            total = total.add(nz(account.getBigDecimal("orireceiveamount")));
            if (!account.getBoolean("ispaynow")) {
                notPaidNow = true;
            }
        }
        model.setValue("isonaccount", total.signum() != 0 && notPaidNow);
    }
}
