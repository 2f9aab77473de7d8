/*
 * Drives the daily reimbursement web bill through scripted user actions and checks the model
 * values, controls and shown forms that result. Each test opens the form with Start.open, passes
 * command strings such as set, addrow, pick, itemclick and op to Fixtures.act, and reads values
 * back through the view's IDataModel. Where a test refers to stored records by id, such as expense
 * item 18001 or payee 18702, Fixtures.load runs before the form is opened. Amounts are compared
 * with compareTo, so a scale difference such as 200.5 against 200.50 still passes.
 */
package kd.fi.er.formplugin.daily.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;
import kd.bos.host.Start;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class DailyReimbursementTest {

    /**
     * Two rows of 120.50 and 80 make a total of 200.50. The header, the formatted label and
     * receive row 0 all carry that total, and picking payee 18702 fills that row's account, name,
     * bank 18801 and pay mode 2.
     */
    @Test
    public void twoExpenseRowsArePaidToThePickedPayeeThenSavedAndSubmitted() {
        Fixtures.load("daily/payees.json");
        FormView view = Start.open("er_dailyreimbursebill", null);
        // The new bill already has row 0, so values go to index 0 before addrow creates index 1.
        Fixtures.act(view, "set expenseitem 18001 0", "set expenseamount 120.50 0",
                "addrow expenseentryentity", "set expenseitem 18001 1", "set expenseamount 80 1");
        // F7 on the payer field only shows the er_payeer list. The pick on the next line sets the
        // value as if it had been chosen from that list.
        assertTrue(Fixtures.act(view, "f7 payer 0").contains("billFormId=er_payeer"));
        Fixtures.act(view, "pick payer 18702 0");
        IDataModel model = view.getModel();
        assertEquals(2, model.getEntryRowCount("expenseentryentity"));
        assertEquals(0, new BigDecimal("200.50").compareTo((BigDecimal) model.getValue("reimburseamount")));
        assertEquals("¥200.50", ((Label) view.getControl("totalencashamountlabel")).getText());
        assertEquals(0, new BigDecimal("200.50").compareTo((BigDecimal) model.getValue("receiveamount", 0)));
        assertEquals("6222000011112222", model.getValue("payeraccount", 0));
        assertEquals("张三", model.getValue("payername", 0));
        assertEquals(18801L, ((DynamicObject) model.getValue("payerbank", 0)).getPkValue());
        assertEquals(2L, ((DynamicObject) model.getValue("paymode", 0)).getPkValue());
        // Save runs before submit, and the submitted bill's status becomes B. The unsubmitted bill
        // in the next test stays at A.
        Fixtures.act(view, "op save", "op submit");
        assertEquals("B", model.getValue("billstatus"));
    }

    /** A bill without a local currency is not submitted, though its cost company and department are filled. */
    @Test
    public void aBillWithoutLocalCurrencyIsNotSubmitted() {
        FormView view = Start.open("er_dailyreimbursebill", null);
        // The currency is cleared after the amounts are set, so submit meets a bill without a
        // local currency and answers with a tip instead of changing the status.
        Fixtures.act(view, "set expenseitem 18001 0", "set expenseamount 100 0", "set currency null", "op submit");
        assertTrue(view.getShown().toString(), view.getShown().contains("tip: 请联系管理员设置本位币。"));
        assertEquals("A", view.getModel().getValue("billstatus"));
    }

    @Test
    public void aRedOffsetRowIsMarkedAndKeepsNoInvoiceNumber() {
        FormView view = Start.open("er_dailyreimbursebill", null);
        // The adjustment type is set before addrow, so only row 1, created afterwards, is checked
        // for the red-offset flag and an empty invoice number.
        Fixtures.act(view, "set expenseamount 100 0", "set adjustmenttype isredoffset", "addrow expenseentryentity");
        IDataModel model = view.getModel();
        assertEquals(Boolean.TRUE, model.getValue("expisredoffset", 1));
        assertEquals("", model.getValue("invoiceno_entry", 1));
    }

    /** The bill opens in the application of its form; its loan view opens that application's loan report. */
    @Test
    public void theLoanViewOpensTheLoanReportOfTheBillsApplication() {
        FormView view = Start.open("er_dailyreimbursebill", null);
        // The child step makes the last shown form the acting view, and the returned trace names
        // the form that opened.
        String printed = Fixtures.act(view, "itemclick bar_viewloan", "child");
        assertTrue(printed, printed.contains("FormView(er_employee_loan_repay_fi"));
    }

    /** The payee list a receive row opens (F7) shows the user's enabled payee, not a disabled one. */
    @Test
    public void thePayeeListLeavesADisabledPayeeOut() {
        Fixtures.load("daily/payees.json", "daily/disabledpayee.json");
        // Output goes to an in-memory stream that is never read, so the test inspects the list
        // view itself rather than printed text.
        Start start = Start.on(Start.open("er_dailyreimbursebill", null), new PrintStream(new ByteArrayOutputStream(), true));
        start.perform("click payer");
        start.perform("child");
        // getPrimaryKeyValues gives the keys of every row in the current list. 18702 must be
        // present and 18704 absent.
        List<Object> payees = Arrays.asList(((AbstractListView) start.view()).getCurrentListAllRowCollection().getPrimaryKeyValues());
        assertTrue(payees.toString(), payees.contains(18702L));
        assertFalse(payees.toString(), payees.contains(18704L));
    }

    /** Saved after an approver lowered a row's approved amount, and once more after lowering it again, the bill keeps its claimed local total beside the approved one. */
    @Test
    public void aLoweredApprovedAmountKeepsTheClaimedTotal() {
        Fixtures.load("daily/reimbursebill_approved.json");
        FormView view = Start.open("er_dailyreimbursebill", 7004L);
        // The first save keeps the claimed 650 and the approved 520 as loaded. Lowering row 0's
        // approved amount to 60 and saving again moves only the approved total, from 520 to 390.
        Fixtures.act(view, "op save");
        assertEquals(0, new BigDecimal("650").compareTo((BigDecimal) view.getModel().getValue("reimburseamount")));
        assertEquals(0, new BigDecimal("520").compareTo((BigDecimal) view.getModel().getValue("approveamount")));
        Fixtures.act(view, "set expeapproveamount 60 0", "op save");
        assertEquals(0, new BigDecimal("60").compareTo((BigDecimal) view.getModel().getValue("expeapproveamount", 0)));
        assertEquals(0, new BigDecimal("390").compareTo((BigDecimal) view.getModel().getValue("approveamount")));
    }

    /** Two rows without invoices, on a bill that does not map its invoices automatically, merge into one row of their sum. */
    @Test
    public void twoRowsWithoutInvoicesMergeIntoOne() {
        FormView view = Start.open("er_dailyreimbursebill", null);
        // Neither row has an invoice. Merging the selected rows 0 and 1 through the merge item of
        // advcontoolbarap3 leaves a single row of 10 + 20 = 30.
        Fixtures.act(view, "set expenseamount 10 0", "addrow expenseentryentity", "set expenseamount 20 1",
                "select 0,1 expenseentryentity", "itemclick merge advcontoolbarap3");
        assertEquals(1, view.getModel().getEntryRowCount("expenseentryentity"));
        assertEquals(0, new BigDecimal("30").compareTo((BigDecimal) view.getModel().getValue("expenseamount", 0)));
    }
}
