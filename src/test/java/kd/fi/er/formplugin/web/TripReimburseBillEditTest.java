/*
 * Opens the trip reimbursement bill in its card and grid forms and checks how it reacts to clicks,
 * child forms and scripted edits. Most tests script their actions through Fixtures.act, with a
 * "child" step following clicks that open a form. They then read trip entries and their nested
 * expense rows from the model. Parameters set through Fixtures.parameter are undone with
 * Fixtures.unset in a finally block, so the setting does not carry into other tests.
 */
package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class TripReimburseBillEditTest {

    @Test
    public void addExpenseOpensTheItemChoiceForTheBillAndItsCompany() {
        FormView view = Start.open("er_tripreimbursebill", null);
        // Checked before any action, since a refused view would leave the later click assertions
        // meaningless.
        assertFalse(view.getShown().toString(), view.isRefused());
        view.getModel().setValue("company", 100001L);

        view.click("addexpense");

        // The choice form is taken as the last shown form, so forms shown earlier while opening do
        // not matter. It must carry the bill's company as companyid and the bill's own formid.
        List<FormShowParameter> shown = view.getShownForms();
        FormShowParameter choice = shown.get(shown.size() - 1);
        assertEquals("er_chooseexpenseitem", choice.getFormId());
        assertEquals(100001L, ((Number) choice.getCustomParam("companyid")).longValue());
        assertEquals(view.getModel().getValue("formid"), choice.getCustomParam("formid"));
    }

    @Test
    public void aCardStyleUserIsKeptOutOfTheGridStyleBill() {
        // Opened with no grid parameter set, the grid form refuses the view and shows its
        // usage-scope message. The test further down sets the grid parameter and opens it
        // normally.
        FormView view = Start.open("er_tripreimbill_grid", null);
        assertTrue(view.isRefused());
        assertTrue(view.getShown().toString(), view.getShown().toString().contains("表格式差旅报销单使用范围"));
    }

    @Test
    public void aCardTripReimbursementTakesItsTripsFromTheTripPage() {
        Fixtures.load("trip/trips.json");
        FormView bill = Start.open("er_tripreimbursebill", null);
        Fixtures.act(bill, TripEntryEditTest.FIRST_TRIP);
        // The first trip comes from the shared TripEntryEditTest script. The trip page then adds a
        // second trip to 920440, and the bill is saved.
        String shown = Fixtures.act(bill, "click addtriplabel1", "child", "set to 920440", "set enddate 2026-05-06",
            "click btnok", "op save");

        IDataModel model = bill.getModel();
        assertEquals(2, model.getEntryRowCount("tripentry"));
        DynamicObject first = model.getEntryRowEntity("tripentry", 0);
        assertEquals(920310L, first.getDynamicObject("to").getPkValue());
        // The first trip keeps its destination and its three-day length from the shared script,
        // and the trip added on the page follows it as row 1.
        assertEquals(3, first.getInt("tripday"));
        assertEquals(920440L, model.getEntryRowEntity("tripentry", 1).getDynamicObject("to").getPkValue());
        assertTrue(shown, shown.contains("operation save: success"));
    }

    @Test
    public void anExpenseOfAForeignCurrencyCardInALocalCurrencyBillTakesTheBillCurrency() {
        Fixtures.load("trip/trips.json", "daily/exrates.json");
        DynamicObject onCard = Fixtures.parameter(100001L, "iscurrencyshowintripentry", "1");
        try {
            FormView bill = Start.open("er_tripreimbursebill", null);
            Fixtures.act(bill, TripEntryEditTest.FIRST_TRIP);
            // Turning currency on and giving trip row 0 currency 3 before adding an expense sets
            // up a foreign-currency trip. The selected expense row must still come out with
            // currency 1.
            Fixtures.act(bill, "set iscurrency true", "set tripcurrency 3 0", "click addexpense", "child",
                "rowclick entryentity 0");

            DynamicObject expense = bill.getModel().getEntryRowEntity("tripentry", 0).getDynamicObjectCollection("entryentity").get(0);
            assertEquals(1L, expense.getDynamicObject("entrycurrency").getPkValue());
        } finally {
            Fixtures.unset(onCard);
        }
    }

    @Test
    public void theGridTripReimbursementSumsTheExpenseRowsOfItsTrip() {
        Fixtures.load("trip/trips.json");
        DynamicObject grid = Fixtures.parameter(100001L, "tripreimbursetype", "grid");
        try {
            FormView bill = Start.open("er_tripreimbill_grid", null);
            // Both expense rows are added to entryentity directly. The grid bill keeps them under
            // a single trip row, and the trip and the bill both total 900 + 150 = 1050.
            Fixtures.act(bill, "addrow entryentity", "set expenseitem 920002 0", "set orientryamount 900 0",
                "addrow entryentity", "set expenseitem 920003 1", "set orientryamount 150 1");

            IDataModel model = bill.getModel();
            assertEquals(1, model.getEntryRowCount("tripentry"));
            assertEquals(2, model.getEntryRowEntity("tripentry", 0).getDynamicObjectCollection("entryentity").size());
            assertEquals(0, new BigDecimal("1050").compareTo((BigDecimal) model.getValue("triporiamount", 0)));
            assertEquals(0, new BigDecimal("1050").compareTo((BigDecimal) model.getValue("reimburseamount")));
        } finally {
            Fixtures.unset(grid);
        }
    }

    @Test
    public void theSupplementPageOfASavedBillListsTheExpenseRowsOfEachTrip() {
        Fixtures.load("trip/trips.json", "trip/tripreimbursement.json");
        FormView bill = Start.open("er_tripreimbursebill", 920801L);
        // Opens saved bill 920801 and its supplement-invoice page from the toolbar item. The page
        // must list each expense with its invoice number, left empty when the row has none, its
        // item name and its amount, under a numbered trip heading.
        String shown = Fixtures.act(bill, "itemclick supplementinvoice supplementinvoice", "child");

        assertTrue(shown, shown.contains("entryap0=[{Id0=920811, seq0=0, invoiceno_entry0=00012345, expenseitem0=住宿费, orientryamount0=900}, "
            + "{Id0=920812, seq0=0, invoiceno_entry0=, expenseitem0=餐费, orientryamount0=150}]"));
        assertTrue(shown, shown.contains("{text={zh_CN=1.北京-上海  }}"));
    }
}
