package kd.fi.er.opplugin.daily.reimctl;

import java.math.BigDecimal;
import java.time.Year;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.daily.service.model.ReimburseAmountDetailBean;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * Carries quotas of a past year forward into this year (operation yearforward of the personal and
 * department quota lists er_reimburseamount and er_dept_reimctl): what a quota of the chosen year
 * (choosedateyear) leaves after that year's bills goes to the quota of this year kept for the same
 * owner, company, expense item and currency (made when there is none), each period's rest to the
 * same period, or all of it to the assigned month or quarter (isAssignPeriod, assignedPeriod). A
 * quota carried is marked isyearforward and is not carried again.
 */
public class ReimburseAmountYearForwardOp extends AbstractOperationServicePlugIn {

    /**
     * Every field the carry may add to: the year total, twelve months and four quarters.
     */
    private static final String AMOUNTS = "totalamount,month1,month2,month3,month4,month5,month6,month7,month8,month9,month10,"
        + "month11,month12,quarter1,quarter2,quarter3,quarter4";

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        OperateOption option = getOption();
        String fromYear = option.getVariableValue("choosedateyear");
        boolean assigned = Boolean.parseBoolean(option.getVariableValue("isAssignPeriod", "false"));
        String assignedPeriod = option.getVariableValue("assignedPeriod");
        // This year comes from the server's clock when the operation runs.
        String thisYear = String.valueOf(Year.now().getValue());
        List<DynamicObject> saved = new ArrayList<>();
        for (DynamicObject quota : e.getDataEntities()) {
            // Skips quotas already carried and quotas of other years, so each quota is carried
            // once. Without choosedateyear no quota matches, and parseInt below is never reached.
            if (quota.getBoolean("isyearforward") || !quota.getString("dateyear").equals(fromYear)) {
                continue;
            }
            String method = quota.getString("expenseitem.reimburseamountctlmethod");
            Map<String, BigDecimal> rest = rest(quota, method, Integer.parseInt(fromYear));
            DynamicObject target = thisYearQuota(quota, thisYear);
            BigDecimal carried = BigDecimal.ZERO;
            for (Map.Entry<String, BigDecimal> period : rest.entrySet()) {
                // With an assigned period every rest goes to one field, for example assignedPeriod
                // 3 gives quarter3 for method "E" and month3 otherwise. Without one, each rest
                // goes to the field it came from.
                String field = assigned ? ("E".equals(method) ? "quarter" : "month") + assignedPeriod : period.getKey();
                // A rest keyed totalamount goes only into the total below, so it is not added
                // twice.
                if (!"totalamount".equals(field)) {
                    target.set(field, amount(target, field).add(period.getValue()));
                }
                carried = carried.add(period.getValue());
            }
            // The total grows by the sum of all rests; for example, month rests of 100 and 50
            // raise it by 150.
            target.set("totalamount", amount(target, "totalamount").add(carried));
            quota.set("isyearforward", true);
            saved.add(target);
            saved.add(quota);
        }
        // The targets and the carried quotas are saved together in one call after the loop.
        SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
    }

    /**
     * What the quota leaves of each period of its year, by the field of the period: the year (by
     * year, or accumulated over the months, whose rest is there from this year's first month on),
     * each quarter, or each month.
     */
    private Map<String, BigDecimal> rest(DynamicObject quota, String method, int year) {
        Map<String, BigDecimal> rest = new LinkedHashMap<>();
        if ("C".equals(method) || "B".equals(method)) {
            BigDecimal total = BigDecimal.ZERO;
            for (int m = 1; m <= 12; m++) {
                total = total.add(amount(quota, "month" + m));
            }
            boolean yearly = "C".equals(method);
            // The whole year's usage is taken from one amount: the total for "C", the sum of the
            // months for "B".
            rest.put(yearly ? "totalamount" : "month1", left(quota, yearly ? amount(quota, "totalamount") : total,
                YearMonth.of(year, 1), YearMonth.of(year, 12)));
        } else if ("E".equals(method)) {
            for (int q = 1; q <= 4; q++) {
                // q * 3 - 2 gives the first month of the quarter: q = 2 gives April, and plus two
                // months gives June.
                YearMonth first = YearMonth.of(year, q * 3 - 2);
                rest.put("quarter" + q, left(quota, amount(quota, "quarter" + q), first, first.plusMonths(2)));
            }
        } else {
            for (int m = 1; m <= 12; m++) {
                rest.put("month" + m, left(quota, amount(quota, "month" + m), YearMonth.of(year, m), YearMonth.of(year, m)));
            }
        }
        return rest;
    }

    /** The amount less what the bills used of the quota in the months, nothing when they used it all. */
    private BigDecimal left(DynamicObject quota, BigDecimal amount, YearMonth from, YearMonth to) {
        // The entity decides both the owner field and which usage mode is queried.
        boolean byPerson = "er_reimburseamount".equals(quota.getDataEntityType().getName());
        Long companyId = (Long) quota.get("company.id");
        QuotaAmountBO bo = new QuotaAmountBO();
        bo.setCompanyId(companyId);
        bo.setUserOrDeptId((Long) quota.get(byPerson ? "employee.id" : "dept.id"));
        bo.setExpenseItemId((Long) quota.get("expenseitem.id"));
        bo.setCurrencyId((Long) quota.get("currency.id"));
        bo.setEmpCtlBill(SystemParamterUtil.getEmpCltBillList(companyId));
        bo.setDeptCtlBill(SystemParamterUtil.getDeptCltBillList(companyId));
        BigDecimal left = amount;
        // Usage runs from the first day of the first month to the last day of the last month.
        for (ReimburseAmountDetailBean bill : new QuotaCtrlMode(byPerson).queryUsage(bo, from.atDay(1), to.atEndOfMonth())) {
            left = left.subtract(bill.getAmount());
        }
        // Never negative: a usage above the amount carries nothing. For example, 100 less 130
        // gives zero.
        return left.signum() > 0 ? left : BigDecimal.ZERO;
    }

    /** The quota of this year of the same owner, company, expense item and currency; a new one like the quota when none is kept. */
    private DynamicObject thisYearQuota(DynamicObject quota, String thisYear) {
        String entity = quota.getDataEntityType().getName();
        String owner = "er_reimburseamount".equals(entity) ? "employee" : "dept";
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id,isyearforward,dateyear,auditstatus," + AMOUNTS,
            new QFilter[] {new QFilter(owner, "=", quota.get(owner + ".id")), new QFilter("company", "=", quota.get("company.id")),
                new QFilter("expenseitem", "=", quota.get("expenseitem.id")), new QFilter("currency", "=", quota.get("currency.id")),
                new QFilter("dateyear", "=", thisYear)});
        if (found.length > 0) {
            // When several match, the first one found is used.
            return found[0];
        }
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(entity);
        // No amounts are copied, so a new quota starts from zero and holds only what is carried.
        for (String field : new String[] {"company", "costcompany", "dept", owner, "expenseitem", "currency", "amounttype", "auditstatus"}) {
            target.set(field, quota.get(field));
        }
        target.set("dateyear", thisYear);
        return target;
    }

    /**
     * A null amount counts as zero.
     */
    private static BigDecimal amount(DynamicObject quota, String field) {
        BigDecimal value = quota.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }
}
