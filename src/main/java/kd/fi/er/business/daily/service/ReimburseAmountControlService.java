/*
 * Answers quota questions for one control method by packing the caller's company, employee,
 * expense item, currency, month and excluded bill ids into a QuotaAmountBO, then handing it to one
 * QuotaCtrlMode shared by every instance. The static block builds one instance per enum constant
 * up front, so callers look a service up in the map instead of constructing one. Each instance
 * holds only its method and never changes. Balance and used amount cover the whole month, and the
 * range query adds up the detail rows returned for the two dates.
 */
package kd.fi.er.business.daily.service;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.fi.er.business.daily.service.model.ReimburseAmountDetailBean;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.constant.ErExpenseItemConstant.ReimburseAmountCtlMethod;

/**
 * The personal reimbursement quota of an employee for one control method: what the quota leaves
 * in a period and what the employee's bills used.
 */
public class ReimburseAmountControlService {

    /** one service per control method */
    public static final Map<ReimburseAmountCtlMethod, ReimburseAmountControlService> controlServiceMap;

    static {
        // EnumMap keeps the keys in enum order. Wrapping it unmodifiable at the end means callers
        // can read the map but can never add or replace a service.
        Map<ReimburseAmountCtlMethod, ReimburseAmountControlService> services = new EnumMap<>(ReimburseAmountCtlMethod.class);
        for (ReimburseAmountCtlMethod method : ReimburseAmountCtlMethod.values()) {
            services.put(method, new ReimburseAmountControlService(method));
        }
        controlServiceMap = Collections.unmodifiableMap(services);
    }

    /**
     * Shared by all services. What differs from one call to the next travels in the BO that
     * buildBO makes, including this instance's method.
     */
    private static final QuotaCtrlMode PERSON_QUOTA = new QuotaCtrlMode(true);

    private final ReimburseAmountCtlMethod method;

    public ReimburseAmountControlService(ReimburseAmountCtlMethod method) {
        this.method = method;
    }

    /**
     * Builds the query object for one call. The control mode is fixed to "1", and the control
     * method comes from this instance.
     */
    private QuotaAmountBO buildBO(Long companyId, Long userId, Long expenseItemId, Long currencyId, YearMonth month,
        List<Object> notInIds) {
        QuotaAmountBO bo = new QuotaAmountBO();
        bo.setCompanyId(companyId);
        bo.setUserOrDeptId(userId);
        bo.setExpenseItemId(expenseItemId);
        bo.setCurrencyId(currencyId);
        bo.setCtrlMode("1");
        bo.setCtrlMethod(method.getValue());
        bo.setHappenDate(month);
        // The applicable bills come from the company parameter empquotaapplicablebill, split on
        // commas, so "a,b" gives [a, b]. With no company or no parameter, the list is empty, not
        // null.
        Object bills = companyId == null ? null : ErCommonUtils.getEMParameter(companyId, "empquotaapplicablebill");
        bo.setEmpCtlBill(bills == null ? new ArrayList<>() : Arrays.asList(bills.toString().split(",")));
        // Entries in notInIds may be of any type whose text is a number. Nulls are skipped, so [1,
        // null, "7"] gives [1, 7]. A non-numeric entry makes Long.valueOf throw
        // NumberFormatException.
        List<Long> excluded = new ArrayList<>();
        if (notInIds != null) {
            for (Object id : notInIds) {
                if (id != null) {
                    excluded.add(Long.valueOf(id.toString()));
                }
            }
        }
        bo.setNotInIds(excluded);
        return bo;
    }

    /**
     * What the employee's quota leaves in the period of the month.
     */
    public BigDecimal getReimburseBalanceAmount(Long companyId, Long userId, Long expenseItemId, Long currencyId, YearMonth month,
        List<Object> notInIds) {
        // A null balance is reported as zero, so callers always get a number. The used amount
        // below has no such guard and is passed on exactly as returned.
        BigDecimal balance = PERSON_QUOTA.getBalanceAmount(buildBO(companyId, userId, expenseItemId, currencyId, month, notInIds));
        return balance == null ? BigDecimal.ZERO : balance;
    }

    /**
     * What the employee's bills used in the period of the month.
     */
    public BigDecimal getReimbursedAmountByMonth(Long companyId, Long userId, Long expenseItemId, Long currencyId, YearMonth month,
        List<Object> notInIds) {
        return PERSON_QUOTA.getReimedAmount(buildBO(companyId, userId, expenseItemId, currencyId, month, notInIds));
    }

    /**
     * What the employee's bills with a happen date in the range used.
     */
    public BigDecimal getUserReimbursedAmountBetween(Long companyId, Long userId, Long expenseItemId, Long currencyId, LocalDate from,
        LocalDate to, List<Object> notInIds) {
        // The BO carries the month of from as its happen date, while the exact dates go to
        // queryUsage. The amounts are added to a zero start, so no rows gives zero, and a row with
        // a null amount makes add throw.
        QuotaAmountBO bo = buildBO(companyId, userId, expenseItemId, currencyId, YearMonth.from(from), notInIds);
        BigDecimal total = BigDecimal.ZERO;
        for (ReimburseAmountDetailBean bean : PERSON_QUOTA.queryUsage(bo, from, to)) {
            total = total.add(bean.getAmount());
        }
        return total;
    }
}
