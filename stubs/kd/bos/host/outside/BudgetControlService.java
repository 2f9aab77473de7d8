// Replacement of the outside budget control service (BgControlService of epm/eb): answers budget balances from the budget records loaded into the store.
package kd.bos.host.outside;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The budget of an organisation for an expense item, less what the saved bills of that item use: a bill's budget
 * is that of its expense-bearing company (costcompany); the bills of the same entity and company, their expense rows (expenseentryentity) of the item in the company's currency
 * (currexpenseamount); saved or submitted bills occupy it, the others have executed it. Records: {@value #BUDGET}
 * (org, expenseitem, amount).
 */
public class BudgetControlService {

    static final String BUDGET = "eb_budget";
    private static final String ENTRY = "expenseentryentity";

    /** Whether the organisation (the bill's company) has budgets, so that its bills show them. */
    public boolean isShowBalance(String entityNumber, Long orgId) {
        return !OutsideService.records(BUDGET, "org", orgId).isEmpty();
    }

    /** A JSON array, one element an expense row that has a budget: entrySeq, budget, occupation, execute, balance. */
    public String queryBalance(DynamicObject bill) {
        JSONArray rows = new JSONArray();
        Object company = bill.get("costcompany");
        if (!(company instanceof DynamicObject)) {
            rows.add(new JSONObject().fluentPut("success", false).fluentPut("message", "单据没有费用承担公司，查不到预算"));
            return rows.toJSONString();
        }
        Object companyId = ((DynamicObject) company).getPkValue();
        for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY)) {
            DynamicObject item = entry.getDynamicObject("expenseitem");
            if (item == null) {
                continue;
            }
            BigDecimal[] reckoned = reckon(BUDGET, bill.getDataEntityType().getName(), companyId, item.getPkValue());
            if (reckoned == null) {
                continue;
            }
            rows.add(new JSONObject(true).fluentPut("entrySeq", entry.getInt("seq")).fluentPut("budget", reckoned[0])
                    .fluentPut("occupation", reckoned[1]).fluentPut("execute", reckoned[2])
                    .fluentPut("balance", reckoned[0].subtract(reckoned[1]).subtract(reckoned[2])));
        }
        return rows.toJSONString();
    }

    /**
     * The budget of a company for an expense item (the amounts of the budget records of that org and expenseitem), and what
     * the saved bills of the entity use of it: {budget, occupation, execute}; null when the company has no budget for the item.
     */
    static BigDecimal[] reckon(String budgets, String entity, Object companyId, Object itemId) {
        BigDecimal budget = null;
        for (DynamicObject record : OutsideService.records(budgets, "org", companyId, "expenseitem", itemId)) {
            budget = add(budget, record.getBigDecimal("amount"));
        }
        if (budget == null) {
            return null;
        }
        BigDecimal occupation = BigDecimal.ZERO;
        BigDecimal execute = BigDecimal.ZERO;
        for (DynamicObject saved : OutsideService.records(entity, "costcompany", companyId)) {
            boolean open = "A".equals(saved.getString("billstatus")) || "B".equals(saved.getString("billstatus"));
            for (DynamicObject row : saved.getDynamicObjectCollection(ENTRY)) {
                if (OutsideService.same(row.get("expenseitem"), itemId)) {
                    if (open) {
                        occupation = add(occupation, row.getBigDecimal("currexpenseamount"));
                    } else {
                        execute = add(execute, row.getBigDecimal("currexpenseamount"));
                    }
                }
            }
        }
        return new BigDecimal[] {budget, occupation, execute};
    }

    private static BigDecimal add(BigDecimal sum, BigDecimal amount) {
        return amount == null ? sum : sum == null ? amount : sum.add(amount);
    }
}
