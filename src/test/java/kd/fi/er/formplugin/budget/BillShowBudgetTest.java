package kd.fi.er.formplugin.budget;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.fi.er.formplugin.Fixtures;

/** The budget control service (deployed by the start) answers from the budgets loaded (budget/budgets.json). */
public class BillShowBudgetTest {

    @After
    public void withdrawBudgets() {
        // Budgets loaded by one test are withdrawn after it, so the test without budgets never
        // sees them.
        MemoryStore.delete("eb_budget", new QFilter[0]);
    }

    /** The budget of the company and expense item, less what the saved bills of the item use. */
    @Test
    public void billShowsTheBudgetBalanceOfEachExpenseRow() {
        Fixtures.load("daily/applybill.json", "budget/budgets.json");
        FormView view = Start.open("er_dailyapplybill", 7401L);
        assertEquals(Boolean.TRUE, view.getVisible().get("budgetamount"));
        assertEquals(Boolean.FALSE, view.getVisible().get("budgetmsg"));
        // A budget of 5,000 less 1,200 executed and 0 occupied leaves a balance of 3,800.
        assertEquals("¥3,800.00", view.getModel().getValue("budgetamount", 0));
    }

    @Test
    public void withoutBudgetsTheBudgetStaysHidden() {
        Fixtures.load("daily/applybill.json");
        FormView view = Start.open("er_dailyapplybill", 7401L);
        assertEquals(Boolean.FALSE, view.getVisible().get("viewbudget"));
        assertEquals(Boolean.FALSE, view.getVisible().get("budgetamount"));
        assertEquals("", view.getModel().getValue("budgetamount", 0));
    }

    /**
     * The company may show the budget figures instead of the balance (an audited bill of the item has executed
     * 1200 of it); a bill without an expense-bearing company has no budget: the query fails and shows none.
     */
    @Test
    public void budgetFiguresWhereTheCompanyAsksForThemAndADashWhenTheQueryFails() {
        Fixtures.load("daily/applybill.json", "budget/budgets.json");
        // With budgeMsgControl 1 for company 100001, the bill shows the figures line instead of
        // the balance; it is unset in finally.
        DynamicObject param = Fixtures.parameter(100001L, "budgeMsgControl", "1");
        try {
            FormView view = Start.open("er_dailyapplybill", 7401L);
            assertEquals(Boolean.TRUE, view.getVisible().get("budgetmsg"));
            assertEquals(Boolean.FALSE, view.getVisible().get("budgetamount"));
            assertEquals("预算数:¥5,000.00 占用数:¥0.00 执行数:¥1,200.00 可用预算余额:¥3,800.00", view.getModel().getValue("budgetmsg", 0));

            FormView failed = Start.open("er_dailyapplybill", 7403L);
            // Bill 7403 has no expense-bearing company, so its query fails: a dash in the figures
            // line and an empty amount.
            assertEquals("-", failed.getModel().getValue("budgetmsg", 0));
            assertEquals("", failed.getModel().getValue("budgetamount", 0));
        } finally {
            Fixtures.unset(param);
        }
    }
}
