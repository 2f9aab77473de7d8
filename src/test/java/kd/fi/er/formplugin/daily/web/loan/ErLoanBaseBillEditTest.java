/*
 * Tests the daily loan editor. It covers totals and capping on a new loan, and local amounts on
 * loan 7201. It covers the guard and the confirm flow for deleting rows marked as pushed down by a
 * source bill id. It also covers the project relation being dropped on a currency change.
 */
package kd.fi.er.formplugin.daily.web.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class ErLoanBaseBillEditTest {

    /**
     * Value comparison that ignores scale, with both sides in the message.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    /** A new loan from the start: two expense rows total the loan, an approved amount above its row's is capped, the loan saves. */
    @Test
    public void newLoanTotalsItsRowsCapsTheApprovedAmountAndSaves() {
        FormView view = Start.open("er_dailyloanbill", null);
        Fixtures.act(view, "set expenseitem 1 0", "set expenseamount 300 0", "addrow expenseentryentity", "set expenseitem 1 1",
                "set expenseamount 200.50 1", "set expeapproveamount 400 0", "itemclick bar_save");
        IDataModel model = view.getModel();
        assertAmount("300", model.getValue("expeapproveamount", 0));
        assertAmount("500.50", model.getValue("loanamount"));
        assertAmount("500.50", model.getValue("receiveamount", 0));
        // Reading back by the new key shows the save wrote both rows and the total.
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(model.getDataEntity().getPkValue(), "er_dailyloanbill");
        assertEquals(2, saved.getDynamicObjectCollection("expenseentryentity").size());
        assertAmount("500.50", saved.get("loanamount"));
    }

    @Test
    public void loanAmountGivesApprovedBalanceAndLoanTotals() {
        Fixtures.load("daily/loanbill.json");
        FormView view = Start.open("er_dailyloanbill", 7201L);
        Fixtures.act(view, "set expenseamount 100.00 0");
        IDataModel model = view.getModel();
        // 100 at the rate of 6.5 gives 650 local, which is both the approved amount and the open
        // balance. The balance in the original currency stays 100, and the loan and receive totals
        // follow at 650.
        assertAmount("650", model.getValue("expeapprovecurramount", 0));
        assertAmount("650", model.getValue("expebalanceamount", 0));
        assertAmount("100", model.getValue("orgiexpebalanceamount", 0));
        assertAmount("650", model.getValue("loanamount"));
        assertAmount("650", model.getValue("receiveamount", 0));
    }

    @Test
    public void lastExpenseRowOfAPushedDownLoanCannotBeDeleted() {
        Fixtures.load("daily/loanbill.json");
        FormView view = Start.open("er_dailyloanbill", 7201L);
        // Setting a source bill id marks the row as pushed down, which the delete guard looks for.
        view.getModel().setValue("sourcebillid", "9001", 0);
        Fixtures.act(view, "rowclick expenseentryentity 0", "op deleteentry expenseentryentity");
        assertTrue(view.getShown().toString(), view.getShown().toString().contains("最后一条分录不可删除"));
        // The refusal leaves the single row in place.
        assertEquals(1, view.getModel().getEntryRowCount("expenseentryentity"));
    }

    @Test
    public void toolbarDeletesTheChosenRowOfAPushedDownLoanOnceConfirmedAndSaves() {
        Fixtures.load("daily/loanbill.json");
        FormView view = Start.open("er_dailyloanbill", 7201L);
        Fixtures.act(view, "addrow expenseentryentity");
        view.getModel().setValue("sourcebillid", "9001", 0);
        view.getModel().setValue("sourcebillid", "9001", 1);
        // The row entity is kept so the test can check afterwards that row 1, not row 0, was
        // removed.
        Object kept = view.getModel().getEntryRowEntity("expenseentryentity", 0);
        Fixtures.act(view, "rowclick expenseentryentity 1", "itemclick bar_del");
        // The toolbar delete only asks first; both rows remain until the question is answered.
        assertEquals(2, view.getModel().getEntryRowCount("expenseentryentity"));
        Fixtures.act(view, "confirm deleteExpenseEntry yes", "itemclick bar_save");
        assertEquals(1, view.getModel().getEntryRowCount("expenseentryentity"));
        assertEquals(kept, view.getModel().getEntryRowEntity("expenseentryentity", 0));
        // The save writes the deletion through to the stored loan.
        assertEquals(1, BusinessDataServiceHelper.loadSingle(7201L, "er_dailyloanbill").getDynamicObjectCollection("expenseentryentity").size());
    }

    @Test
    public void anotherBillCurrencyDropsTheProjectRelation() {
        Fixtures.load("daily/loanbill.json");
        FormView view = Start.open("er_dailyloanbill", 7201L);
        // A relation to a project does not survive a change of currency; the field falls back to
        // relatedtype_other.
        Fixtures.act(view, "set relatedbiz relatedtype_project", "pick currency 2");
        assertEquals("relatedtype_other", view.getModel().getValue("relatedbiz"));
    }
}
