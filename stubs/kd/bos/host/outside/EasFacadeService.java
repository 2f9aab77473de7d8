// Replacement of the outside EAS facade: answers the budget balances of a bill's expense rows from the EAS budgets loaded into the store.
package kd.bos.host.outside;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * POST eas_url/queryEASBillBudget or eas_url/btnQueryEASBillBudget with a bill as the application sends it (billType,
 * costCompany: the number of its expense-bearing company, entries: expenseItem, the number of each row's expense item): the
 * columns (dimensiondata) and, one a row with a budget, the budget of the company and item less what the saved bills of
 * that entity use, reckoned as {@link BudgetControlService} reckons (budgetdata: seq, expenseitem, currency, budget,
 * actual, balance). Records: {@value #BUDGET} (org, expenseitem, currency, amount). A company that no organisation has
 * is refused with a BgControlException.
 */
class EasFacadeService extends OutsideService {

    static final String BUDGET = "eas_budget";

    @Override
    protected Object answer(String path, Map<String, String> query, JSONObject body) {
        return budget(path.substring(1), body);
    }

    /** The answer of a budget method to a bill; null: no such method. */
    static Object budget(String method, JSONObject bill) {
        if (!"queryEASBillBudget".equals(method) && !"btnQueryEASBillBudget".equals(method)) {
            return null;
        }
        String companyNumber = bill.getString("costCompany");
        List<DynamicObject> companies = companyNumber == null ? null : records("bos_org", "number", companyNumber);
        if (companies == null || companies.isEmpty()) {
            throw new IllegalArgumentException("BgControlException: 预算系统中没有费用承担公司" + companyNumber);
        }
        Object companyId = companies.get(0).getPkValue();
        JSONArray rows = new JSONArray();
        JSONArray entries = bill.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            String itemNumber = entries.getJSONObject(i).getString("expenseItem");
            List<DynamicObject> items = itemNumber == null ? null : records("er_expenseitemedit", "number", itemNumber);
            if (items == null || items.isEmpty()) {
                continue;
            }
            DynamicObject item = items.get(0);
            BigDecimal[] reckoned = BudgetControlService.reckon(BUDGET, bill.getString("billType"), companyId, item.getPkValue());
            if (reckoned == null) {
                continue;
            }
            DynamicObject currency = records(BUDGET, "org", companyId, "expenseitem", item.getPkValue()).get(0).getDynamicObject("currency");
            String balance = reckoned[0].subtract(reckoned[1]).subtract(reckoned[2]).toPlainString();
            rows.add(new JSONObject(true).fluentPut("success", true).fluentPut("seq", String.valueOf(i + 1))
                    .fluentPut("expenseitem", item.getString("name"))
                    .fluentPut("currencyNumber", currency == null ? null : currency.getString("number"))
                    .fluentPut("currency", currency == null ? null : currency.getString("sign"))
                    .fluentPut("currencyName", currency == null ? null : currency.getString("name"))
                    .fluentPut("budget", reckoned[0].toPlainString()).fluentPut("actual", reckoned[1].add(reckoned[2]).toPlainString())
                    .fluentPut("balance", balance).fluentPut("budgetamount", balance));
        }
        JSONObject columns = new JSONObject(true).fluentPut("seq", "行号").fluentPut("expenseitem", "费用项目")
                .fluentPut("currencyName", "币别").fluentPut("budget", "预算数").fluentPut("actual", "实际数").fluentPut("balance", "预算余额");
        return new JSONObject(true).fluentPut("dimensiondata", columns).fluentPut("budgetdata", rows);
    }
}
