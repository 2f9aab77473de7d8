package kd.fi.er.ext.formplugin.budget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class BillShowBudgetEASTest {

    /** The bill opens the EAS balance page on itself: the EAS facade lists the budget of its expense row, 1000 less the 300 it uses. */
    @Test
    public void easBudgetPageListsTheBudgetOfEachExpenseRow() {
        Fixtures.load("budget/easbudget.json");
        FormView bill = Start.open("er_dailyreimbursebill", 932101L);
        Fixtures.act(bill, "itemclick bar_vieweasbudget bar_reim");
        List<FormShowParameter> shown = bill.getShownForms();
        // The last shown form is the one the toolbar click opened.
        FormShowParameter page = shown.get(shown.size() - 1);
        assertEquals("er_showeasbudget", page.getFormId());
        assertEquals(bill.getPageId(), page.getParentPageId());
        FormView balance = Start.openChild(bill, page);
        String grid = balance.getClientViewProxy().getActions().toString();
        // One grid row; 700.00 is the balance, 1000 less the 300.00 used.
        assertTrue(grid, grid.contains("datacount=1") && grid.contains("印刷费") && grid.contains("300.00") && grid.contains("700.00"));
    }
}
