/*
 * Tests trip standard control on the grid-style trip reimbursement bill (er_tripreimbill_grid).
 * Each test loads trip and standard fixtures, sets parameters keyed by 100001 with
 * Fixtures.parameter, opens a bill and fills detail rows. It then checks the row's
 * tripstandardamount, over-standard flag or day count, and the messages shown. Parameters, and in
 * one test a saved expense item change, are undone in finally blocks so they do not carry into
 * later tests.
 */
package kd.fi.er.formplugin.web.tripstandard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class TripStdCtrlForGridStylePcPluginTest {

    @Test
    public void anAccommodationOverTheStandardAsksBeforeTheSubmit() {
        Fixtures.load("trip/trips.json", "trip/tripstandard.json");
        // These three parameters are the setup under which the submit below is expected to prompt
        // and stop.
        DynamicObject[] params = {Fixtures.parameter(100001L, "tripreimbursetype", "grid"),
            Fixtures.parameter(100001L, "tripstandard", "true"), Fixtures.parameter(100001L, "tripstandardcontrollevel", "2")};
        try {
            FormView bill = Start.open("er_tripreimbill_grid", null);
            // Item 920002 in area 920011 has a standard of 500 by the assertion below, so 900 is
            // over it.
            String shown = Fixtures.act(bill, "addrow entryentity", "set expenseitem 920002 0", "set triparea 920011 0",
                "set orientryamount 900 0", "op submit");

            DynamicObject row = bill.getModel().getEntryRowEntity("tripentry", 0).getDynamicObjectCollection("entryentity").get(0);
            assertEquals(0, new BigDecimal("500").compareTo(row.getBigDecimal("tripstandardamount")));
            assertEquals("1", row.getString("isover"));
            assertTrue(shown, shown.contains("第1行明细报销金额超标，是否确认提交？"));
            // The prompt is never answered, so the submit is reported as cancelled.
            assertTrue(shown, shown.contains("operation submit cancelled"));
        } finally {
            // Each parameter is unset even when an assertion fails, because set parameters outlast
            // the test.
            for (DynamicObject param : params) {
                Fixtures.unset(param);
            }
        }
    }

    /** A new bill's default accommodation row is in the bill's currency: 1400 for three nights under 500 a night passes. */
    @Test
    public void aDefaultAccommodationRowOfANewBillIsHeldToItsStandard() {
        Fixtures.load("trip/trips.json", "trip/tripstandard.json");
        DynamicObject hotel = BusinessDataServiceHelper.loadSingle(920002L, "er_tripexpenseitem");
        // Marking item 920002 as default and saving it gives the new bill the default detail row
        // that the next steps fill without adding a row.
        hotel.set("isdefault", true);
        SaveServiceHelper.save(new DynamicObject[] {hotel});
        DynamicObject[] params = {Fixtures.parameter(100001L, "tripreimbursetype", "grid"),
            Fixtures.parameter(100001L, "tripstandard", "true"), Fixtures.parameter(100001L, "tripstandardcontrollevel", "2")};
        try {
            FormView bill = Start.open("er_tripreimbill_grid", null);
            // No row is added: the steps fill row 0 of the default detail, from 2026-05-01 to
            // 2026-05-03.
            String shown = Fixtures.act(bill, "set trip2to 920310 0", "set trip2startdate 2026-05-01 0",
                "set trip2enddate 2026-05-03 0", "set orientryamount 1400 0", "op submit");

            assertTrue(shown, shown.contains("operation submit: success"));
            DynamicObject row = bill.getModel().getEntryRowEntity("tripentry", 0).getDynamicObjectCollection("entryentity").get(0);
            assertEquals(1L, row.getDynamicObject("entrycurrency").getPkValue());
            // Counting 2026-05-01 to 2026-05-03 as three days at 500 gives 1500, which is above
            // the 1400 entered, so the submit succeeds.
            assertEquals(0, new BigDecimal("500").compareTo(row.getBigDecimal("tripstandardamount")));
        } finally {
            // The saved default flag is reset and saved again here, so later loads of this item
            // get no default row.
            hotel.set("isdefault", false);
            SaveServiceHelper.save(new DynamicObject[] {hotel});
            for (DynamicObject param : params) {
                Fixtures.unset(param);
            }
        }
    }

    /** Under trip-period control a subsidy row follows the same item's row before it: once that ends a day earlier, the delay day counts again. */
    @Test
    public void aSubsidyRowIsRecountedWhenTheRowBeforeItEndsEarlier() {
        Fixtures.load("trip/trips.json", "trip/tripstandard.json", "trip/subsidy.json");
        // Besides grid style and standard control, this test sets tripdatecontrol and a
        // subsidydelayday of 1, the delay day counted in caldaycount below.
        DynamicObject[] params = {Fixtures.parameter(100001L, "tripreimbursetype", "grid"), Fixtures.parameter(100001L, "tripstandard", "true"),
            Fixtures.parameter(100001L, "tripdatecontrol", "true"), Fixtures.parameter(100001L, "subsidydelayday", "1")};
        try {
            FormView bill = Start.open("er_tripreimbill_grid", null);
            // Both rows use item 920009; the first ends on 2026-05-03, the day the second starts.
            Fixtures.act(bill, "addrow entryentity", "set expenseitem 920009 0", "set trip2startdate 2026-05-01 0",
                "set trip2enddate 2026-05-03 0", "addrow entryentity", "set expenseitem 920009 1",
                "set trip2startdate 2026-05-03 1", "set trip2enddate 2026-05-05 1");
            // The value is read as (name, row, parent row), that is, detail row 1 under trip row
            // 0. 2026-05-03 to 2026-05-05 is three days, with no delay day while the rows meet.
            assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) bill.getModel().getValue("caldaycount", 1, 0)));
            Fixtures.act(bill, "set trip2enddate 2026-05-02 0");
            // Once the first row ends on 2026-05-02, the rows no longer meet, and 3 days + 1 delay
            // day = 4.
            assertEquals(0, new BigDecimal("4").compareTo((BigDecimal) bill.getModel().getValue("caldaycount", 1, 0)));
        } finally {
            for (DynamicObject param : params) {
                Fixtures.unset(param);
            }
        }
    }
}
