package kd.fi.er.formplugin.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Start;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class ExpensePoolBillPlugInTest {

    /** A new expense record is the signed-in user's, in his company's currency; saved, it pushes to a reimbursement row. */
    @Test
    public void aNewRecordOfTheUserPushesToAReimbursementRow() {
        // Loads the expense items, so item 8601 resolves to the code and name the regex expects.
        Fixtures.load("pool/expenseitems.json");
        FormView view = Start.open("er_expense_recordbill", null);
        IDataModel model = view.getModel();
        // A new record is filled for user 100001, that user's company 100001 and currency 1,
        // before anything is set.
        assertEquals(100001L, ((DynamicObject) model.getValue("applier")).getPkValue());
        assertEquals(100001L, ((DynamicObject) model.getValue("company")).getPkValue());
        assertEquals(1L, ((DynamicObject) model.getValue("currency")).getPkValue());
        // The push runs only after the save, so the target row can carry the record's saved id as
        // wbsrcbillid.
        String printed = Fixtures.act(view, "set expenseitem 8601", "set expenseamount 100", "op save", "push er_dailyreimbursebill");
        // (?s) lets .* run across lines of the printed form; id=[1-9]\d* requires a real, non-zero
        // row id.
        assertTrue(printed, printed.matches("(?s).*target er_dailyreimbursebill: .*expenseentryentity=\\[\\{id=[1-9]\\d*, seq=1, "
            + "expenseitem=<8601 POOL-OFFICE 办公费>, .*entrycurrency=<1 CNY 人民币>, orientryamount=100.00, .*wbsrcbillid="
            + model.getDataEntity().getPkValue() + ",.*"));
    }

    /**
     * A record in USD loaded from a file (its entries given as [], its item leaving the relation flags out) pushes by its
     * operations from its PC form to a daily reimbursement that opens with its item and local amounts at the rate and
     * saves, and to a public reimbursement (whose combo ispush takes the record's boolean) that opens with its row and saves.
     */
    @Test
    public void aLoadedRecordPushesFromItsFormToReimbursementsThatOpenWithItsLocalAmounts() {
        Fixtures.load("pool/record.json");
        FormView record = Start.open("er_expense_recordbill", 8612L);
        Fixtures.act(record, "op pushreimburse");
        // The last form in getShownForms is the one the push just opened.
        FormView daily = Start.openChild(record, record.getShownForms().get(record.getShownForms().size() - 1));
        IDataModel model = daily.getModel();
        assertEquals(8603L, ((DynamicObject) model.getValue("expenseitem", 0)).getPkValue());
        // Record 8612 is in USD with amount 100; at the fixture's rate 7.10 the local amount is
        // 710.
        assertEquals(0, new BigDecimal("710").compareTo((BigDecimal) model.getValue("currexpenseamount", 0)));
        // The approved local amount starts equal to the expense amount.
        assertEquals(0, new BigDecimal("710").compareTo((BigDecimal) model.getValue("expeapprovecurramount", 0)));
        // The head total follows the single row's local amount.
        assertEquals(0, new BigDecimal("710").compareTo((BigDecimal) model.getValue("reimburseamount")));
        String printed = Fixtures.act(daily, "op save");
        // The save must succeed as pushed, without any edits.
        assertTrue(printed, printed.contains("operation save: success"));
        // A second push from the same record, this time to the public bill.
        Fixtures.act(record, "op pushpublicreimburse");
        FormView pub = Start.openChild(record, record.getShownForms().get(record.getShownForms().size() - 1));
        assertEquals("er_publicreimbursebill", pub.getEntityId());
        assertEquals(1, pub.getModel().getEntryRowCount("expenseentryentity"));
        printed = Fixtures.act(pub, "op save");
        assertTrue(printed, printed.contains("operation save: success"));
    }

    /** A record in a currency whose rate table holds only the rate to it from the bill's currency (1.25) pushes at its inverse: 100 is 80. */
    @Test
    public void aRecordPushesAtTheInverseOfAReverseRate() {
        // reverserate.json holds only the rate from the bill's currency to the record's (1.25), so
        // 100 / 1.25 = 80.
        Fixtures.load("pool/record.json", "pool/reverserate.json");
        FormView record = Start.open("er_expense_recordbill", 8632L);
        Fixtures.act(record, "op pushreimburse");
        FormView daily = Start.openChild(record, record.getShownForms().get(record.getShownForms().size() - 1));
        assertEquals(0, new BigDecimal("80").compareTo((BigDecimal) daily.getModel().getValue("currexpenseamount", 0)));
    }

    /**
     * All the user's records chosen on the mobile record list («全选»), one in USD, push from the page that picks the bill into
     * one reimbursement in the company's currency, whose USD row is at its rate; into a public reimbursement as well, which
     * opens with both rows and saves.
     */
    @Test
    public void theRecordsAllChosenOnTheMobileListPushIntoOneReimbursementInTheCompanysCurrency() {
        // Clears every record first so «全选» picks exactly the two records in record.json.
        MemoryStore.delete("er_expense_recordbill", new QFilter[0]);
        Fixtures.load("pool/record.json");
        FormView view = Start.open("er_expense_list_card_mb", null);
        // imageap_select chooses all rows; btnreimburse opens the page that picks the bill type.
        String printed = Fixtures.act(view, "click imageap_select", "click btnreimburse");
        assertEquals(2, ((BillList) view.getControl("recordlist")).getSelectedRows().size());
        // The count label and the picker form both show in the printed output.
        assertTrue(printed, printed.contains("total_labelap={text=已选2项，}") && printed.contains("formId=er_record_push_mb"));
        // Closing the picker with a bill id as its value starts the push to that bill.
        Fixtures.act(view, "close er_record_push_mb \"er_dailyreimbursebill\"");
        IDataModel model = Start.openChild(view, view.getShownForms().get(view.getShownForms().size() - 1)).getModel();
        // The target bill is in the company's currency 1, not the USD record's currency.
        assertEquals(1L, ((DynamicObject) model.getValue("currency")).getPkValue());
        assertEquals(2, model.getEntryRowCount("expenseentryentity"));
        // Row 0 is the record already in currency 1, at its own amount of 50.
        assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) model.getValue("currexpenseamount", 0)));
        // Row 1 is the USD record: 100 at 7.10 gives 710.
        assertEquals(0, new BigDecimal("710").compareTo((BigDecimal) model.getValue("currexpenseamount", 1)));
        // The selection is still there, so the picker is opened again for the public bill.
        Fixtures.act(view, "click btnreimburse", "close er_record_push_mb \"er_publicreimbursebill\"");
        FormView pub = Start.openChild(view, view.getShownForms().get(view.getShownForms().size() - 1));
        assertEquals(2, pub.getModel().getEntryRowCount("expenseentryentity"));
        String printed2 = Fixtures.act(pub, "op save");
        assertTrue(printed2, printed2.contains("operation save: success"));
    }

    /**
     * The USD record pushed from its form into a trip reimbursement: the trip's expense row holds its item and amount, the
     * trip's total follows it, and the bill saves in the company's currency.
     */
    @Test
    public void aRecordPushesToATripReimbursementWhoseTripHoldsItsExpenseRow() {
        Fixtures.load("pool/record.json");
        // Output goes to a discarded stream; only the view state is checked.
        Start start = Start.on(Start.open("er_expense_recordbill", 8612L), new PrintStream(new ByteArrayOutputStream(), true));
        start.perform("op pushtripreimburse");
        // Moves to the child trip bill the push opened.
        start.perform("child er_tripreimbursebill");
        DynamicObject trip = start.view().getModel().getEntryRowEntity("tripentry", 0);
        // The pushed expense row sits inside the first trip row, not on the head.
        DynamicObject row = trip.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(8603L, row.getDynamicObject("expenseitem").getPkValue());
        // The row links back to source record 8612.
        assertEquals(8612L, row.getLong("wbsrcbillid"));
        assertEquals(0, new BigDecimal("100").compareTo(row.getBigDecimal("orientryamount")));
        // The trip total equals its only row's amount of 100.
        assertEquals(0, new BigDecimal("100").compareTo(trip.getBigDecimal("triporiamount")));
        start.perform("op save");
        // Reloaded from the store, so the check covers what was saved, not just the form.
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(start.view().getModel().getDataEntity().getPkValue(), "er_tripreimbursebill");
        assertEquals(1L, saved.getDynamicObject("currency").getPkValue());
        assertEquals(1, saved.getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity").size());
    }

    /** Records of two appliers pushed from the PC list make two reimbursements, listed as they wait; each opens with its own rows. */
    @Test
    public void recordsOfTwoAppliersPushedFromTheListGiveAListOfTwoBillsEachWithItsRows() {
        // Cleared so the selected rows 0, 1 and 2 are exactly the three fixture records.
        MemoryStore.delete("er_expense_recordbill", new QFilter[0]);
        Fixtures.load("pool/record.json", "pool/otherapplier.json");
        Start start = Start.on(Start.openList("er_expense_recordbill"), new PrintStream(new ByteArrayOutputStream(), true));
        // Three records: two of user 100001 and one of applier 8621.
        start.perform("select 0,1,2");
        start.perform("op pushreimburse");
        start.perform("child");
        // The push groups by applier, so three records make two bills.
        assertEquals(2, ((AbstractListView) start.view()).getData().size());
        // In list order, row 1 is applier 8621's bill, row 0 the user's own.
        start.perform("openrow 1");
        start.perform("child");
        IDataModel other = start.view().getModel();
        assertEquals(8621L, ((DynamicObject) other.getValue("applier")).getPkValue());
        assertEquals(1, other.getEntryRowCount("expenseentryentity"));
        // Back to the list of pushed bills before opening the other one.
        start.perform("back");
        start.perform("openrow 0");
        start.perform("child");
        IDataModel own = start.view().getModel();
        assertEquals(100001L, ((DynamicObject) own.getValue("applier")).getPkValue());
        assertEquals(2, own.getEntryRowCount("expenseentryentity"));
    }

    /** A check-in later than the departure is refused: the check-in is cleared, the departure kept. */
    @Test
    public void aCheckInLaterThanTheDepartureIsCleared() {
        FormView view = Start.open("er_expense_recordbill", null);
        Fixtures.act(view, "set tripdeparturedate 2026-03-02", "set tripcheckindate 2026-03-05");
        // The later date is the one refused: only the check-in is cleared.
        assertNull(view.getModel().getValue("tripcheckindate"));
        assertNotNull(view.getModel().getValue("tripdeparturedate"));
    }

    /** An expense record of 159 with a 9% rate and an airport fee of 50. */
    private static FormView open() {
        FormView view = Start.open("er_expense_recordbill", null);
        Fixtures.act(view, "set airportconstructionfee 50", "set taxrate 9", "set expenseamount 159");
        return view;
    }

    /**
     * Tax counts only the part above the airport fee: (159 - 50) / 1.09 × 0.09 = 9.00. The net is
     * 159 - 9 = 150.00, which keeps the fee.
     */
    @Test
    public void theExpenseAmountSplitsIntoTaxAndNetAfterTheAirportFee() {
        IDataModel model = open().getModel();
        assertEquals(new BigDecimal("9.00"), model.getValue("taxamount"));
        assertEquals(new BigDecimal("150.00"), model.getValue("orientryamount"));
    }

    @Test
    public void anItemWithoutAirportFeesDropsTheFeeFromTheTaxBase() {
        // Item 8602 is the one that takes no airport fee.
        Fixtures.load("pool/expenseitems.json");
        FormView view = open();
        Fixtures.act(view, "set expenseitem 8602");
        IDataModel model = view.getModel();
        // Choosing that item resets the fee to zero.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("airportconstructionfee")));
        // The whole amount is now the tax base: 159 / 1.09 × 0.09 = 13.128…, rounded to 13.13.
        assertEquals(new BigDecimal("13.13"), model.getValue("taxamount"));
    }
}
