package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.fi.er.formplugin.Fixtures;

/**
 * Two invoices (113 and 212) chosen in the invoice cloud's mobile page come into a mobile bill as its import plug-in
 * shapes the rows: the page the plug-in shows hears of the choice through the checkback page's event.
 */
public class ImportInvoiceIntoMobileBillsTest {

    /**
     * The mobile page reports the choice through alreadyBackFromInvoiceCloud, with version and
     * serialNo, instead of the PC page's invoicecloudmsg.
     */
    private static final String CHOSEN = "customevent htmlap alreadyBackFromInvoiceCloud {\"version\":\"1\",\"serialNo\":\"SN-21,SN-22\"}";

    @BeforeClass
    public static void cloud() {
        Fixtures.load("invoicecloud/twoinvoices.json");
    }

    @AfterClass
    public static void noCloud() {
        MemoryStore.delete("er_invoicecloudcfg", new QFilter[] {new QFilter("taxregnum", "=", "91440300MA5ABCDE1X")});
    }

    /** The form after the user's actions, the click that shows the cloud page and the choice of the two invoices. */
    private static FormView imported(String formId, String... actions) {
        FormView view = Start.open(formId, null);
        Fixtures.act(view, actions);
        // Every caller chooses the same two invoices, so two invoice rows are always expected.
        assertEquals(2, view.getModel().getEntryRowCount("invoiceentry"));
        return view;
    }

    private static void assertAmount(String expected, Object actual) {
        assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    @Test
    public void theDailyBillTakesAnExpenseRowAnInvoice() {
        // The mobile daily bill gets one expense row per invoice. Row 1 is 212, and the total is
        // 325.
        IDataModel bill = imported("er_dailyreimbursebill_mob", "click btn_add_invoice", CHOSEN).getModel();
        assertEquals(2, bill.getEntryRowCount("expenseentryentity"));
        assertAmount("212", bill.getValue("expenseamount", 1));
        assertAmount("325", bill.getValue("reimburseamount"));
    }

    @Test
    public void theGridTripBillSumsItsTripRowsIntoItsHeader() {
        // The grid trip bill puts the rows into its first trip, and its header sums them to 113 +
        // 212 = 325.
        IDataModel bill = imported("er_tripreim_grid_mb", "click btn_add_invoice", CHOSEN).getModel();
        DynamicObjectCollection rows = bill.getEntryEntity("tripentry").get(0).getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        assertAmount("212", rows.get(1).getBigDecimal("entryamount"));
        assertAmount("325", bill.getValue("reimburseamount"));
    }

    @Test
    public void theOneByOneDailyBillTakesOneRowPerInvoice() {
        IDataModel bill = imported("er_dailyreimbursebill_mob_one4one", "click importinvoiceonebyone", CHOSEN).getModel();
        assertEquals(2, bill.getEntryRowCount("expenseentryentity"));
        assertAmount("325", bill.getValue("reimburseamount"));
    }

    @Test
    public void theInOneDailyBillTakesBothInvoicesOnTheRowOfItsExpensePage() {
        FormView page = imported("er_reimburse_expense_mb_inone", "click importinvoiceallforone", CHOSEN);
        // The import runs on the expense page, and only that page's btn_save writes the merged row
        // into the parent bill. The checks therefore read the parent model after the save.
        IDataModel bill = page.getParentView().getModel();
        Fixtures.act(page, "click btn_save");
        assertEquals(1, bill.getEntryRowCount("expenseentryentity"));
        assertEquals("2101,2102", bill.getValue("invoiceno_entry", 0));
        assertEquals(2, bill.getEntryRowCount("invoiceentry"));
        assertAmount("325", bill.getValue("reimburseamount"));
    }

    /** A new trip of the bill on its trip page (what the bill's btn_addsection shows), where the actions go on. */
    private static FormView newTrip(String formId, String... tripPage) {
        Fixtures.load("trip/trips.json");
        FormView bill = Start.open(formId, null);
        // The trip page needs places, dates, vehicles and a trip expense item on row 0 before an
        // import. "child" moves onto the page btn_addsection shows.
        List<String> actions = new ArrayList<>(Arrays.asList("click btn_addsection", "child", "set from 920110 0", "set to 920310 0",
                "set startdate 2026-05-01 0", "set enddate 2026-05-03 0", "set vehicles ,1, 0", "set tripexpenseitem 1 0"));
        actions.addAll(Arrays.asList(tripPage));
        Fixtures.act(bill, actions.toArray(new String[0]));
        return bill;
    }

    /** The trip page's import (its first row, which no item maps, takes the hotel item) saved into the bill: a trip row an invoice. */
    private static void assertTripPageImport(String formId, String click) {
        // The first imported row has no mapped item. Its item is set before btn_save, which writes
        // the trip into the bill.
        IDataModel bill = newTrip(formId, click, CHOSEN, "set expenseitem 920002 0", "click btn_save").getModel();
        DynamicObjectCollection rows = bill.getEntryEntity("tripentry").get(0).getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        assertAmount("212", rows.get(1).getBigDecimal("entryamount"));
        assertEquals(2, bill.getEntryRowCount("invoiceentry"));
        assertAmount("325", bill.getValue("reimburseamount"));
    }

    @Test
    public void theTripBillTakesTheTripRowsItsTripPageImports() {
        assertTripPageImport("er_tripreimbursebill_mob", "click btn_add_invoice");
    }

    @Test
    public void theOneByOneTripBillTakesATripRowAnInvoiceFromItsTripPage() {
        assertTripPageImport("er_tripreimbursebill_mob_one4one", "click importinvoiceonebyone");
    }

    /** A trip of the bill through its trip page, with a meal row through the trip page's expense page, where the actions go on. */
    private static FormView tripBill(String formId, String... expensePage) {
        // Closing the item chooser with [920003] picks the meal item. "child" then moves onto the
        // expense page that opens.
        List<String> actions = new ArrayList<>(Arrays.asList("click btn_addexpenseitem", "close showEspenseItem [920003]", "child er_tripreimexpenseitem_m"));
        actions.addAll(Arrays.asList(expensePage));
        return newTrip(formId, actions.toArray(new String[0]));
    }

    @Test
    public void theInOneTripBillTakesBothInvoicesOnTheRowOfItsExpensePage() {
        // The first btn_save writes the expense page into the trip page, and the second writes the
        // trip page into the bill.
        IDataModel bill = tripBill("er_tripreimbursebill_mob_inone", "click importinvoiceallforone", CHOSEN, "click btn_save", "click btn_save").getModel();
        DynamicObjectCollection rows = bill.getEntryEntity("tripentry").get(0).getDynamicObjectCollection("entryentity");
        assertEquals(1, rows.size());
        assertEquals("2101,2102", rows.get(0).getString("invoiceno_entry"));
        assertEquals(2, bill.getEntryRowCount("invoiceentry"));
        assertAmount("325", bill.getValue("reimburseamount"));
    }

    @Test
    public void theMergeTripBillMergesBothInvoicesIntoTheChosenRowOfItsTripPage() {
        // The row is saved with 10 first. invoice_add then merges both invoices into it, giving 10
        // + 113 + 212 = 335, and item 920003 is kept.
        IDataModel bill = tripBill("er_tripreimbursebill_mob_merge", "set orientryamount 10", "click btn_save", "click invoice_add", CHOSEN, "click btn_save").getModel();
        DynamicObjectCollection rows = bill.getEntryEntity("tripentry").get(0).getDynamicObjectCollection("entryentity");
        assertEquals(1, rows.size());
        assertEquals(920003L, rows.get(0).getDynamicObject("expenseitem").getPkValue());
        assertAmount("335", rows.get(0).getBigDecimal("orientryamount"));
        assertEquals(2, bill.getEntryRowCount("invoiceentry"));
        assertAmount("335", bill.getValue("reimburseamount"));
    }

    /** The page that relates the invoices of a hand-linked trip bill to its rows leaves the bill's rows without an amount on it. */
    @Test
    public void theRelatePageOfAHandLinkedTripBillLeavesItsRowsWithoutAmount() {
        Fixtures.load("trip/trips.json");
        FormView bill = Start.open("er_tripreimbursebill_mob_noitem", null);
        // Of the two rows, only the first has an amount (300), and an invoice row is added.
        // Opening the relate page and going back must leave both rows.
        Fixtures.act(bill, "addrow tripentry", "addrow entryentity", "set expenseitem 920002 0", "set orientryamount 300 0",
            "addrow entryentity", "set expenseitem 920003 1", "addrow invoiceentry", "click relatelabelap", "child", "back");
        assertEquals(2, bill.getModel().getEntryEntity("tripentry").get(0).getDynamicObjectCollection("entryentity").size());
    }
}
