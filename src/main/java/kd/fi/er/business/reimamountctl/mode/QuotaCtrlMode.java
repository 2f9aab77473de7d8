package kd.fi.er.business.reimamountctl.mode;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.daily.service.model.ReimburseAmountDetailBean;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.common.constant.ErExpenseItemConstant.ReimburseAmountCtlMethod;

/**
 * A reimbursement quota kept by person (er_reimburseamount, field employee) or by department
 * (er_dept_reimctl, field dept): the quota of a period, what the bills of the period used of it,
 * and what is left. The period follows the item's method: a month, a quarter, the year, or the
 * months of the year up to the happen month (accumulative).
 */
public class QuotaCtrlMode {

    /** the bills that the applicable-bill codes of the quota parameters name */
    private static final Map<String, String> APPLICABLE_BILLS = new HashMap<>();

    static {
        // Keys are the applicable-bill codes; other codes match no bill and are skipped in
        // queryUsage.
        APPLICABLE_BILLS.put("1", "er_dailyreimbursebill");
        APPLICABLE_BILLS.put("2", "er_tripreimbursebill");
        APPLICABLE_BILLS.put("3", "er_publicreimbursebill");
    }

    /** bill statuses that do not use a quota: saved drafts and invalid bills */
    private static final String[] NOT_USING = {"A", "H"};

    private final String quotaEntity;
    private final String ownerField;
    private final boolean byPerson;

    public QuotaCtrlMode(boolean byPerson) {
        this.byPerson = byPerson;
        this.quotaEntity = byPerson ? "er_reimburseamount" : "er_dept_reimctl";
        this.ownerField = byPerson ? "employee" : "dept";
    }

    // ---------------------------------------------------------------- periods

    private static boolean is(ReimburseAmountCtlMethod method, String value) {
        return method.getValue().equals(value);
    }

    /** first and last month of the period that the happen month lies in */
    private static YearMonth[] period(QuotaAmountBO bo) {
        // Without a happen date the current month is used.
        YearMonth month = bo.getHappenDate() == null ? YearMonth.now() : bo.getHappenDate();
        String method = bo.getCtrlMethod();
        if (is(ReimburseAmountCtlMethod.Quarterly, method)) {
            // May lies in the quarter from April, so the period is April to June.
            int firstMonth = month.getMonth().firstMonthOfQuarter().getValue();
            return new YearMonth[]{YearMonth.of(month.getYear(), firstMonth), YearMonth.of(month.getYear(), firstMonth + 2)};
        }
        if (is(ReimburseAmountCtlMethod.Yearly, method)) {
            return new YearMonth[]{YearMonth.of(month.getYear(), 1), YearMonth.of(month.getYear(), 12)};
        }
        if (is(ReimburseAmountCtlMethod.Accumulative, method)) {
            // From January to the happen month: a happen month of March gives January to March.
            return new YearMonth[]{YearMonth.of(month.getYear(), 1), month};
        }
        // Any other method, monthly included, covers the happen month alone.
        return new YearMonth[]{month, month};
    }

    // ---------------------------------------------------------------- quota

    private DynamicObject queryQuota(QuotaAmountBO bo) {
        // The quota row is the audited one (auditstatus "1") for the year of the happen month. A
        // currency of null or 0 does not restrict by currency.
        YearMonth month = bo.getHappenDate() == null ? YearMonth.now() : bo.getHappenDate();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(ownerField, "=", bo.getUserOrDeptId()));
        filters.add(new QFilter("expenseitem", "=", bo.getExpenseItemId()));
        filters.add(new QFilter("dateyear", "=", String.valueOf(month.getYear())));
        filters.add(new QFilter("auditstatus", "=", "1"));
        if (bo.getCompanyId() != null) {
            filters.add(new QFilter("company", "=", bo.getCompanyId()));
        }
        if (bo.getCurrencyId() != null && bo.getCurrencyId() != 0L) {
            filters.add(new QFilter("currency", "=", bo.getCurrencyId()));
        }
        return QueryServiceHelper.queryOne(quotaEntity, "id,totalamount,month1,month2,month3,month4,month5,month6,month7,"
            + "month8,month9,month10,month11,month12,quarter1,quarter2,quarter3,quarter4", filters.toArray(new QFilter[0]));
    }

    private static BigDecimal amount(DynamicObject quota, String field) {
        BigDecimal value = quota.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * The quota of the period; null when no quota is kept for it.
     */
    public BigDecimal getQuotaAmount(QuotaAmountBO bo) {
        DynamicObject quota = queryQuota(bo);
        if (quota == null) {
            return null;
        }
        YearMonth[] period = period(bo);
        String method = bo.getCtrlMethod();
        // A yearly quota is totalamount, not the sum of the months.
        if (is(ReimburseAmountCtlMethod.Yearly, method)) {
            return amount(quota, "totalamount");
        }
        if (is(ReimburseAmountCtlMethod.Quarterly, method)) {
            // The quarter number from the first month: April gives (4+2)/3 = 2, October gives 12/3
            // = 4.
            return amount(quota, "quarter" + ((period[0].getMonthValue() + 2) / 3));
        }
        // Monthly and accumulative quotas sum the month fields of the period; accumulative to
        // March sums month1 to month3.
        BigDecimal total = BigDecimal.ZERO;
        for (int m = period[0].getMonthValue(); m <= period[1].getMonthValue(); m++) {
            total = total.add(amount(quota, "month" + m));
        }
        return total;
    }

    // ---------------------------------------------------------------- usage

    /**
     * The bill rows of the period that used the quota.
     */
    public List<ReimburseAmountDetailBean> getReimbursedBills(QuotaAmountBO bo) {
        YearMonth[] period = period(bo);
        // From the first day of the first month to the last day of the last, e.g. April 1 to June
        // 30.
        return queryUsage(bo, period[0].atDay(1), period[1].atEndOfMonth());
    }

    /**
     * What the bills of the period used of the quota.
     */
    public BigDecimal getReimedAmount(QuotaAmountBO bo) {
        BigDecimal total = BigDecimal.ZERO;
        for (ReimburseAmountDetailBean bean : getReimbursedBills(bo)) {
            total = total.add(bean.getAmount());
        }
        return total;
    }

    /**
     * What is left of the quota of the period; null when no quota is kept and the item's control
     * type ("2") grants nothing without one, else what is left of nothing.
     */
    public BigDecimal getBalanceAmount(QuotaAmountBO bo) {
        BigDecimal quota = getQuotaAmount(bo);
        if (quota == null) {
            // Control type "2" grants nothing without a quota; any other type counts a missing
            // quota as zero.
            if ("2".equals(bo.getCtrlType())) {
                return null;
            }
            quota = BigDecimal.ZERO;
        }
        // Negative when the bills used more than the quota.
        return quota.subtract(getReimedAmount(bo));
    }

    /**
     * The rows of the bills that count against the quota (the bills the person's or the
     * department's applicable-bill codes name) with the item and a happen date in the range.
     */
    public List<ReimburseAmountDetailBean> queryUsage(QuotaAmountBO bo, LocalDate from, LocalDate to) {
        List<ReimburseAmountDetailBean> beans = new ArrayList<>();
        List<String> bills = byPerson ? bo.getEmpCtlBill() : bo.getDeptCtlBill();
        // Without applicable-bill codes nothing counts against the quota.
        if (bills == null) {
            return beans;
        }
        for (String bill : bills) {
            // Null and unknown codes are skipped; codes are trimmed first.
            String entityName = bill == null ? null : APPLICABLE_BILLS.get(bill.trim());
            if (entityName == null) {
                continue;
            }
            // Trip bills keep their items in a nested entry with field names of their own.
            boolean trip = "er_tripreimbursebill".equals(entityName);
            String entry = trip ? "tripentry.entryentity." : "expenseentryentity.";
            String itemField = entry + (trip ? "travelexpenseitem" : "expenseitem");
            String dateField = entry + (trip ? "travelhappendate" : "happendate");
            String ownerRowField = entry + (byPerson ? (trip ? "trip2travelers.fbasedataid" : "reimburser")
                : (trip ? "travelquotactldept" : "reimctldept"));
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("billstatus", "not in", NOT_USING));
            filters.add(new QFilter(itemField, "=", bo.getExpenseItemId()));
            filters.add(new QFilter(ownerRowField, "=", bo.getUserOrDeptId()));
            filters.add(new QFilter(dateField, ">=", Date.valueOf(from)));
            filters.add(new QFilter(dateField, "<=", Date.valueOf(to)));
            if (bo.getCompanyId() != null) {
                filters.add(new QFilter("company", "=", bo.getCompanyId()));
            }
            // Bills with the given ids do not count against the quota.
            if (bo.getNotInIds() != null && !bo.getNotInIds().isEmpty()) {
                filters.add(new QFilter("id", "not in", bo.getNotInIds()));
            }
            DynamicObjectCollection rows = QueryServiceHelper.query(entityName,
                "id,billno,billstatus," + dateField + " happendate," + entry + "entrycurrency currency,"
                    + entry + "expeapproveamount oriamount," + entry + "expeapprovecurramount curramount",
                filters.toArray(new QFilter[0]));
            // One bean per matching entry row, so a bill with several rows gives several beans.
            for (DynamicObject row : rows) {
                ReimburseAmountDetailBean bean = new ReimburseAmountDetailBean();
                bean.setEntityName(entityName);
                bean.setBillId(row.getLong("id"));
                bean.setBillNo(row.getString("billno"));
                bean.setBillStatus(row.getString("billstatus"));
                bean.setExpenseItemId(bo.getExpenseItemId());
                bean.setHappenDate(row.getDate("happendate"));
                // In the quota's currency the original approved amount counts; else the local one.
                // Without a quota currency the local amount always counts.
                boolean sameCurrency = bo.getCurrencyId() != null && bo.getCurrencyId() == row.getLong("currency");
                BigDecimal amount = row.getBigDecimal(sameCurrency ? "oriamount" : "curramount");
                bean.setAmount(amount == null ? BigDecimal.ZERO : amount);
                beans.add(bean);
            }
        }
        return beans;
    }
}
