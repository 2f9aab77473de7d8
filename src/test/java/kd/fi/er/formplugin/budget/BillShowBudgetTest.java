package kd.fi.er.formplugin.budget;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class BillShowBudgetTest {

    /** The budget application: a yearly budget of 5000 for each expense row, less what the row asks. */
    public static class BudgetService {
        public boolean isShowBalance(String entity, Long orgId) {
            return true;
        }

        public String queryBalance(DynamicObject bill) {
            JSONArray rows = new JSONArray();
            for (DynamicObject entry : bill.getDynamicObjectCollection("expenseentryentity")) {
                BigDecimal asked = entry.getBigDecimal("currexpenseamount");
                JSONObject row = new JSONObject();
                row.put("entrySeq", entry.getInt("seq"));
                row.put("budget", new BigDecimal("5000"));
                row.put("occupation", asked);
                row.put("execute", BigDecimal.ZERO);
                row.put("balance", new BigDecimal("5000").subtract(asked));
                rows.add(row);
            }
            return rows.toJSONString();
        }
    }

    @After
    public void withdrawBudgetApplication() {
        DispatchServiceHelper.register("epm", "eb", "BgControlService", null);
    }

    @Test
    public void billShowsTheBudgetBalanceOfEachExpenseRow() {
        DispatchServiceHelper.register("epm", "eb", "BgControlService", new BudgetService());
        Fixtures.load("daily/applybill.json");
        FormView view = Start.open("er_dailyapplybill", 7401L);
        assertEquals(Boolean.TRUE, view.getVisible().get("budgetamount"));
        assertEquals(Boolean.FALSE, view.getVisible().get("budgetmsg"));
        assertEquals("¥5,000.00", view.getModel().getValue("budgetamount", 0));
    }

    @Test
    public void withoutBudgetApplicationTheBudgetStaysHidden() {
        Fixtures.load("daily/applybill.json");
        FormView view = Start.open("er_dailyapplybill", 7401L);
        assertEquals(Boolean.FALSE, view.getVisible().get("viewbudget"));
        assertEquals(Boolean.FALSE, view.getVisible().get("budgetamount"));
        assertEquals("", view.getModel().getValue("budgetamount", 0));
    }

    /** The company may show the budget figures instead of the balance; a budget query that fails shows none. */
    @Test
    public void budgetFiguresWhereTheCompanyAsksForThemAndADashWhenTheQueryFails() {
        DispatchServiceHelper.register("epm", "eb", "BgControlService", new BudgetService());
        Fixtures.load("daily/applybill.json");
        DynamicObject param = Fixtures.parameter(100001L, "budgeMsgControl", "1");
        try {
            FormView view = Start.open("er_dailyapplybill", 7401L);
            assertEquals(Boolean.TRUE, view.getVisible().get("budgetmsg"));
            assertEquals(Boolean.FALSE, view.getVisible().get("budgetamount"));
            assertEquals("预算数:¥5,000.00 占用数:¥0.00 执行数:¥0.00 可用预算余额:¥5,000.00", view.getModel().getValue("budgetmsg", 0));
        } finally {
            Fixtures.unset(param);
        }
        DispatchServiceHelper.register("epm", "eb", "BgControlService", new BudgetService() {
            @Override
            public String queryBalance(DynamicObject bill) {
                throw new IllegalStateException("budget period closed");
            }
        });
        FormView failed = Start.open("er_dailyapplybill", 7401L);
        assertEquals("-", failed.getModel().getValue("budgetmsg", 0));
        assertEquals("", failed.getModel().getValue("budgetamount", 0));
    }
}
