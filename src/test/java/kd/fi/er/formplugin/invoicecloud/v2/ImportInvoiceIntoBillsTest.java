/*
 * Tests how each bill variant shapes the same two invoices of 113 and 212, and that the header
 * total is always 113 + 212 = 325. The helper runs each variant's own actions, moves to the cloud
 * page, sends the event with both serial numbers and checks for two invoice rows. The tests then
 * assert the layout of the expense or trip rows. Each test deletes the fixture's cloud setting in
 * a finally block.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.data.MemoryStore;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.fi.er.formplugin.Fixtures;

/** Two invoices (113 and 212) chosen in the cloud page come into a bill as its import plug-in shapes the rows. */
public class ImportInvoiceIntoBillsTest {

    /** The bill after the user clicks the import item and chooses the two invoices in the cloud page. */
    private static FormView imported(String formId, String... actions) {
        // Output goes to a discarded stream.
        Start start = Start.on(Start.open(formId, null), new PrintStream(new ByteArrayOutputStream()));
        // The bill is taken before any action, because "child" moves the Start's view to the cloud
        // page.
        FormView bill = start.view();
        for (String action : actions) {
            start.perform(action);
        }
        start.perform("child er_invoicecloudpage_pc");
        // Here the event is raised on the htmlap control, not on invoicecloudpage.
        start.perform("customevent htmlap invoicecloudmsg {\"success\":true,\"serialNo\":\"SN-21,SN-22\"}");
        // Every variant must first give two invoice rows, so that the later row checks compare
        // shapes and not missing invoices.
        assertEquals(2, bill.getModel().getEntryRowCount("invoiceentry"));
        return bill;
    }

    private static void assertAmount(String expected, Object actual) {
        // Compares by value, so the scale of the stored amount does not matter.
        assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    @Test
    public void eachImportVariantShapesTheRowsAndTheTotalsFollow() {
        Fixtures.load("invoicecloud/twoinvoices.json");
        try {
            // Plain daily bill: one expense row per invoice, and the second row carries 212 with
            // invoice number 2102.
            FormView daily = imported("er_dailyreimbursebill", "itemclick selectinvoice tbmain");
            assertEquals(2, daily.getModel().getEntryRowCount("expenseentryentity"));
            assertAmount("212", daily.getModel().getValue("expenseamount", 1));
            assertEquals("2102", daily.getModel().getValue("invoiceno_entry", 1));
            assertAmount("325", daily.getModel().getValue("reimburseamount"));

            // The in-one bill puts both invoices on one row and joins their numbers with a comma,
            // in selection order.
            FormView inOne = imported("er_dailyreimbursebill_inone", "itemclick selectinvoiceallinone tbmain");
            assertEquals(1, inOne.getModel().getEntryRowCount("expenseentryentity"));
            assertEquals("2101,2102", inOne.getModel().getValue("invoiceno_entry", 0));
            assertAmount("325", inOne.getModel().getValue("reimburseamount"));

            for (String[] variant : new String[][] {{"er_dailyreimbursebill_one4one", "itemclick importinvoiceonebyone tbmain"},
                    {"er_dailyreimbursebill_nomerge", "itemclick selectinvoicenomerge tbmain"}}) {
                FormView bill = imported(variant[0], variant[1]);
                // The form id serves as the assertion message, so a failure names the variant.
                assertEquals(variant[0], 2, bill.getModel().getEntryRowCount("expenseentryentity"));
                assertAmount("325", bill.getModel().getValue("reimburseamount"));
            }

            // The no-item variant, reached through advcontoolbarap3, adds invoice rows only.
            FormView noItem = imported("er_dailyreimbursebill_noitem", "itemclick importnotcreateitem advcontoolbarap3");
            // only invoice rows: the expense rows stay the new bill's one blank row
            assertEquals(1, noItem.getModel().getEntryRowCount("expenseentryentity"));
            assertEquals(null, noItem.getModel().getValue("expenseitem", 0));

            // The trip bill needs a tripentry row before importing, because the invoice rows go
            // under it.
            FormView trip = imported("er_tripreimbursebill", "addrow tripentry", "itemclick selectinvoice tbmain");
            assertEquals(2, trip.getModel().getEntryEntity("tripentry").get(0).getDynamicObjectCollection("entryentity").size());
            // Reads row 1 of the nested entry under tripentry row 0.
            assertAmount("212", trip.getModel().getValue("orientryamount", 1, 0));
            assertAmount("325", trip.getModel().getValue("reimburseamount"));
        } finally {
            MemoryStore.delete("er_invoicecloudcfg", new QFilter[] {new QFilter("taxregnum", "=", "91440300MA5ABCDE1X")});
        }
    }

    /** By expense row: the invoices go onto the chosen row of a bill in the intelligent mode, through the row toolbar's item. */
    @Test
    public void theByEntryBillMergesTheInvoicesIntoTheChosenExpenseRow() {
        Fixtures.load("invoicecloud/twoinvoices.json");
        try {
            // Intelligent mode is turned on and row 0 is selected before the row toolbar item is
            // clicked, so the invoices merge into that row.
            FormView bill = imported("er_dailyreimbursebill_byentry", "set automapinvoice true", "select 0 expenseentryentity",
                    "itemclick expenseimportinvoice advcontoolbarap3");
            assertEquals(1, bill.getModel().getEntryRowCount("expenseentryentity"));
            // Both invoice numbers are merged onto the one selected row.
            assertEquals("2101,2102", bill.getModel().getValue("invoiceno_entry", 0));
            assertAmount("325", bill.getModel().getValue("reimburseamount"));
        } finally {
            MemoryStore.delete("er_invoicecloudcfg", new QFilter[] {new QFilter("taxregnum", "=", "91440300MA5ABCDE1X")});
        }
    }
}
