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

    /** The bill opens the EAS balance page on itself; with the integration out of reach the page says the query failed. */
    @Test
    public void easBudgetPageOfTheBillReportsAnUnreachableIntegration() {
        Fixtures.load("daily/reimbursebill.json");
        FormView bill = Start.open("er_dailyreimbursebill", 7001L);
        Fixtures.act(bill, "itemclick bar_vieweasbudget bar_reim");
        List<FormShowParameter> shown = bill.getShownForms();
        FormShowParameter page = shown.get(shown.size() - 1);
        assertEquals("er_showeasbudget", page.getFormId());
        assertEquals(bill.getPageId(), page.getParentPageId());
        FormView balance = Start.openChild(bill, page);
        assertTrue(balance.getShown().toString(), balance.getShown().toString().contains("预算查询失败，请联系管理员"));
    }
}
