/*
 * Tests the expense entry flow of the mobile daily reimbursement bill, with each fixture loaded
 * through loadFor naming both the mobile form and er_dailyreimbursebill. The tests open the
 * expense page from the add button or from a row. They check the parameters the page receives, the
 * payee amount after the page closes, and the cost company that a cost department brings.
 */
package kd.fi.er.formplugin.daily.mobile.common;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class ExpenseEntryMobPluginTest {

    @Test
    public void mobileReimbursementAddsAnExpenseOnItsDetailPageWithTheBillCurrency() {
        Fixtures.loadFor("er_dailyreimbursebill_mob", "daily/reimbursebill.json", "er_dailyreimbursebill");
        FormView view = Start.open("er_dailyreimbursebill_mob", 7001L);
        Fixtures.act(view, "click btn_expense_add");
        List<FormShowParameter> shown = view.getShownForms();
        FormShowParameter page = shown.get(shown.size() - 1);
        assertEquals("er_reimburse_expense_mb", page.getFormId());
        // The currency is passed as the string "1" while costcompany is passed as a long, so each
        // assert checks the type as well as the value.
        assertEquals("1", page.getCustomParams().get("currency"));
        assertEquals(100001L, page.getCustomParams().get("costcompany"));
        assertEquals("er_reimburse_expense_mb", page.getCloseCallBack().getActionId());
    }

    /** The expense page puts its rows into the bill; when it closes, the bill works out what its payee receives. */
    @Test
    public void closingTheExpensePageRefreshesWhatThePayeeReceives() {
        Fixtures.loadFor("er_dailyreimbursebill_mob", "daily/reimbursebill_expensed.json", "er_dailyreimbursebill");
        FormView view = Start.open("er_dailyreimbursebill_mob", 7002L);
        // Closing the page with a null payload still makes the bill recompute its receive amount.
        // That amount is 650 with the expensed fixture, and it shows on the label as ¥650.00.
        Fixtures.act(view, "click btn_expense_add", "close er_reimburse_expense_mb null");
        assertEquals(0, new BigDecimal("650").compareTo((BigDecimal) view.getModel().getValue("receiveamount", 0)));
        assertEquals("¥650.00", ((Label) view.getControl("label_account_amount")).getText());
    }

    /** A row of the mobile reimbursement opens its expense page on that row in the bill's currency; the cost department there brings its company. */
    @Test
    public void theExpensePageOfARowTakesItsCostCompanyFromItsCostDepartment() {
        Fixtures.loadFor("er_dailyreimbursebill_mob", "daily/reimbursebill.json", "er_dailyreimbursebill");
        Fixtures.load("mob/costcompany.json");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Start start = Start.on(Start.open("er_dailyreimbursebill_mob", 7001L), new PrintStream(out, true));
        start.perform("rowclick expenseentryentity 0");
        start.perform("child er_reimburse_expense_mb");
        // Sets the cost department of the page's row 0 to 100005. The page then fills that row's
        // cost company, which is asserted below as 100004.
        start.perform("set entrycostdept 100005 0");
        FormView page = start.view();
        assertEquals(1L, ((DynamicObject) page.getModel().getValue("currency")).getPkValue());
        // The page header takes currency 1, as the bill passed it, while row 0 keeps its own
        // currency, 2.
        assertEquals(2L, ((DynamicObject) page.getModel().getValue("entrycurrency", 0)).getPkValue());
        assertEquals(100004L, ((DynamicObject) page.getModel().getValue("entrycostcompany", 0)).getPkValue());
    }
}
