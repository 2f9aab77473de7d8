/*
 * Exercises the mobile trip reimbursement bill end to end. Each test loads data with
 * Fixtures.load, opens a form with Start.open, replays scripted user actions through Fixtures.act
 * or a Start session, and then reads the resulting entries and totals from the form model. Child
 * pages such as sections, expense items and the request picker are reached with the "child" action
 * after the click that shows them, so the order of actions in each script matters. Tests that
 * change shared records or parameters put them back in finally blocks, so later tests see the
 * loaded state. The pickable helper runs before and after a save to compare what the request
 * picker offers.
 */
package kd.fi.er.formplugin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.Fixtures;
import kd.fi.er.formplugin.trip.BehindLicence;

public class TripReimburseBillTest {

    @Test
    public void newSectionStartsWhereTheLastTripEnded() throws Exception {
        // Saved first so its primary key can be set on the trip row and later compared with what
        // the section page receives.
        DynamicObject city = BehindLicence.save("bd_admindivision", "number", "CITY-TR", "name", "Trip city");
        Date end = new SimpleDateFormat("yyyy-MM-dd").parse("2026-04-03");
        FormView view = Start.open("er_tripreimbursebill_mob", null);
        // The shown messages are the failure text, so a refused open reports what the form
        // displayed.
        assertFalse(view.getShown().toString(), view.isRefused());
        // A single trip row is created; its destination and end date are what the next section
        // should start from.
        int row = view.getModel().createNewEntryRow("tripentry");
        view.getModel().setValue("to", city.getPkValue(), row);
        view.getModel().setValue("enddate", end, row);

        view.click("btn_addsection");

        List<FormShowParameter> shown = view.getShownForms();
        // The section page is the most recently shown form, so the last element of getShownForms
        // is taken; an empty list would throw here.
        FormShowParameter section = shown.get(shown.size() - 1);
        assertEquals(0, ((Number) section.getCustomParam("status")).intValue());
        assertEquals(city.getPkValue(), section.getCustomParam("to"));
        assertEquals(end, section.getCustomParam("enddate"));
    }

    @Test
    public void aTripAndItsExpenseComeInThroughTheTripAndExpensePages() {
        Fixtures.load("trip/trips.json");
        FormView bill = Start.open("er_tripreimbursebill_mob", null);
        // The script adds a section and enters its page, then fills cities, dates, vehicles and
        // the trip expense item on row 0. It picks item 920003 in the expense item picker and
        // enters the item page to set 600. The first btn_save saves the item page and the second
        // saves the section page.
        Fixtures.act(bill, "click btn_addsection", "child", "set from 920110 0", "set to 920310 0",
            "set startdate 2026-05-01 0", "set enddate 2026-05-03 0", "set vehicles ,1, 0", "set tripexpenseitem 1 0",
            "click btn_addexpenseitem", "close showEspenseItem [920003]",
            "child er_tripreimexpenseitem_m", "set orientryamount 600", "click btn_save", "click btn_save");

        // The expense saved on the item page is read from the first trip's own nested entryentity
        // collection.
        DynamicObject trip = bill.getModel().getEntryRowEntity("tripentry", 0);
        assertEquals(920310L, trip.getDynamicObject("to").getPkValue());
        DynamicObject expense = trip.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(920003L, expense.getDynamicObject("expenseitem").getPkValue());
        assertEquals(0, new BigDecimal("600").compareTo(expense.getBigDecimal("orientryamount")));
        assertEquals(0, new BigDecimal("600").compareTo((BigDecimal) bill.getModel().getValue("reimburseamount")));
    }

    /** The default rows of a new trip are in the bill's currency at rate 1: 900 and 120 on them sum 1020. */
    @Test
    public void theDefaultRowsOfANewTripSumInTheBillsCurrency() {
        Fixtures.load("trip/trips.json");
        // Only id and isdefault are selected, the two fields this change needs.
        DynamicObject[] items = BusinessDataServiceHelper.load("er_tripexpenseitem", "id, isdefault",
            new QFilter[] {new QFilter("id", "in", new Long[] {920002L, 920003L})});
        for (DynamicObject item : items) {
            item.set("isdefault", true);
        }
        SaveServiceHelper.save(items);
        // Everything after the items become defaults runs inside try, so the finally block resets
        // isdefault even when an assertion fails and other tests do not get these items as default
        // rows.
        try {
            FormView bill = Start.open("er_tripreimbursebill_mob", null);
            // No expense item page is opened: the two default items supply rows 0 and 1 directly,
            // which take 900 and 120.
            Fixtures.act(bill, "click btn_addsection", "child", "set from 920110 0", "set to 920310 0",
                "set startdate 2026-05-01 0", "set enddate 2026-05-03 0", "set vehicles ,1, 0", "set tripexpenseitem 1 0",
                "set orientryamount 900 0", "set orientryamount 120 1", "click btn_save");
            assertEquals(0, new BigDecimal("1020").compareTo((BigDecimal) bill.getModel().getValue("reimburseamount")));
        } finally {
            for (DynamicObject item : items) {
                item.set("isdefault", false);
            }
            SaveServiceHelper.save(items);
        }
    }

    @Test
    public void aTripAndAnExpenseComeIntoTheGridBillThroughItsSecondView() {
        Fixtures.load("trip/trips.json", "mobile/gridtrip.json");
        FormView bill = Start.open("er_tripreim_grid_mb", null);
        // The first pass adds item 920004 with cities, dates and 1200, and the second adds item
        // 920003 with 150. The rowclick then reopens row 0 and overwrites 1200 with 1000, so the
        // total must be 1000 + 150 = 1150, not 1350.
        Fixtures.act(bill, "click btn_addtripitem", "close showEspenseItem [920004]", "child er_tripitem_edit_mb",
            "set trip2from 920110 0", "set trip2to 920310 0", "set trip2startdate 2026-03-02 0", "set trip2enddate 2026-03-04 0",
            "set orientryamount 1200 0", "click bar_save",
            "click btn_addtripitem", "close showEspenseItem [920003]", "child er_tripitem_edit_mb",
            "set orientryamount 150 0", "click bar_save",
            "rowclick entryentity 0", "child er_tripitem_edit_mb", "set orientryamount 1000 0", "click bar_save");

        // Both items are read from the expense rows of trip 0, in the order they were added.
        DynamicObjectCollection rows = bill.getModel().getEntryRowEntity("tripentry", 0).getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        // Row 0 keeps its destination after the rowclick edit, and its amount is the edited 1000.
        assertEquals(920310L, rows.get(0).getDynamicObject("trip2to").getPkValue());
        assertEquals(0, new BigDecimal("1000").compareTo(rows.get(0).getBigDecimal("orientryamount")));
        assertEquals(920003L, rows.get(1).getDynamicObject("expenseitem").getPkValue());
        assertEquals(0, new BigDecimal("1150").compareTo((BigDecimal) bill.getModel().getValue("reimburseamount")));
    }

    /** Three travellers share an expense of 100: their receive rows take 33.33, 33.33 and 33.34, the whole 100. */
    @Test
    public void theReceiveRowsOfTravellersSharingAnExpenseAddUpToIt() {
        Fixtures.load("trip/trips.json", "mobile/multiaccount.json");
        // Bill 938201 is opened as a saved bill from multiaccount.json; mulaccountbtn fills
        // accountentry from it.
        FormView bill = Start.open("er_tripreimbursebill_mob", 938201L);
        Fixtures.act(bill, "click mulaccountbtn");
        DynamicObjectCollection rows = bill.getModel().getEntryEntity("accountentry");
        assertEquals(3, rows.size());
        // The last row takes the rounding remainder: 100 / 3 gives 33.33 twice, and 100 - 66.66 =
        // 33.34.
        assertEquals(0, new BigDecimal("33.34").compareTo(rows.get(2).getBigDecimal("receiveamount")));
        // The sum is compared with compareTo, which ignores scale, so 100 and 100.00 both pass.
        assertEquals(0, new BigDecimal("100").compareTo(rows.stream().map(row -> row.getBigDecimal("receiveamount"))
            .reduce(BigDecimal.ZERO, BigDecimal::add)));
    }

    /** The bill numbers the request picker of a new mobile trip reimbursement lists, after the given actions on the bill. */
    private static List<String> pickable(String... actions) {
        // Start.on binds a session to the newly opened bill; its output goes to an in-memory
        // stream that is never read.
        Start start = Start.on(Start.open("er_tripreimbursebill_mob", null), new PrintStream(new ByteArrayOutputStream()));
        for (String action : actions) {
            start.perform(action);
        }
        // The picker is opened after the caller's actions, and child moves the session onto it, so
        // view() returns the picker rather than the bill.
        start.perform("click flex_add_apply");
        start.perform("child");
        List<String> billNos = new ArrayList<>();
        // Bill numbers come back in the picker's row order, which the callers compare as an exact
        // list.
        for (DynamicObject row : start.view().getModel().getEntryEntity("entryentity")) {
            billNos.add(row.getString("billno"));
        }
        return billNos;
    }

    @Test
    public void theRequestPickerListsTheApprovedRequestsNotYetReimbursedAndFillsTheBill() {
        Fixtures.load("mobile/tripreqpicker.json");
        // The parameter is set for org 100001 and kept so the finally block can unset it for other
        // tests.
        DynamicObject param = Fixtures.parameter(100001L, "reqbilltoreimbursecount", "0");
        try {
            // the user's own, as a partner of a trip, as an owner; not the submitted one
            assertEquals(Arrays.asList("TR-931003", "TR-931002", "TR-931001"), pickable());
            FormView bill = Start.open("er_tripreimbursebill_mob", null);
            // select 2 picks the third row, TR-931001 in the order asserted above; op save
            // persists the bill, so the second pickable call sees the request as reimbursed.
            Fixtures.act(bill, "click flex_add_apply", "child", "select 2 entryentity", "click confrim",
                "set payer 100001", "op save");
            // The picked request's number and destination are copied into trip row 0.
            assertEquals("TR-931001", bill.getModel().getValue("applybillno", 0));
            assertEquals(920310L, ((DynamicObject) bill.getModel().getValue("to", 0)).getPkValue());
            // the request the saved bill reimburses is not offered again
            assertEquals(Arrays.asList("TR-931003", "TR-931002"), pickable());
        } finally {
            Fixtures.unset(param);
        }
    }
}
