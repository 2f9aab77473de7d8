/*
 * Tests the repayment bill. It checks a row's conversion and totals on repayment 7301, and the
 * write-off amounts when the loan row's rate differs, with company parameter er010 off and on. It
 * checks the state test before receipts are linked. Last, a repayment pushed from paid loan 7211
 * saves two rows and is refused when a row exceeds its loan balance.
 */
package kd.fi.er.formplugin.daily.web.repayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class ErRepayMentBillPluginTest {

    /**
     * Value comparison that ignores scale, with both sides in the message.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    @Test
    public void repaymentAmountIsConvertedAndTotalled() {
        Fixtures.load("daily/repaymentbill.json");
        FormView view = Start.open("er_repaymentbill", 7301L);
        Fixtures.act(view, "set orirepayamount 100.00 0");
        IDataModel model = view.getModel();
        // 100 at 6.5 is 650 for the repaid, approved and write-off amounts. The header totals of
        // 700 add the 50 the rest of the bill already holds.
        assertAmount("650", model.getValue("repayamount", 0));
        assertAmount("650", model.getValue("repayapproveamount", 0));
        assertAmount("650", model.getValue("reverserepayamount", 0));
        assertAmount("700", model.getValue("amount"));
        assertAmount("700", model.getValue("totalnotactrecamt"));
    }

    /**
     * Sets row 0's loan rate to 6.0 before entering 100, so the loan's rate and the repayment's
     * 6.5 differ. The caller loads the data and sets any parameter first.
     */
    private static IDataModel repayAtAnotherRateThanTheLoan() {
        FormView view = Start.open("er_repaymentbill", 7301L);
        view.getModel().setValue("sourceexchangerate", new BigDecimal("6.0"), 0);
        Fixtures.act(view, "set orirepayamount 100.00 0");
        return view.getModel();
    }

    /** Repaid at 6.5 a loan taken at 6.0: the loan is written off in local currency, or in its own currency where the company says so (er010). */
    @Test
    public void repaymentAtAnotherRateWritesOffTheLoanAtItsOwnRate() {
        Fixtures.load("daily/repaymentbill.json");
        IDataModel local = repayAtAnotherRateThanTheLoan();
        // Write-off type 0 keeps the local 650 and converts it back at the loan's rate: 650 / 6.0
        // = 108.33.
        assertEquals("0", local.getValue("writeofftype"));
        assertAmount("650", local.getValue("reverserepayamount", 0));
        assertAmount("108.33", local.getValue("reverseorirepayamount", 0));

        DynamicObject param = Fixtures.parameter(100001L, "er010", "1");
        // The parameter is unset in finally, so later tests see type 0 again.
        try {
            IDataModel original = repayAtAnotherRateThanTheLoan();
            // Type 1 writes off the original 100 and values it at the loan's 6.0, which gives 600
            // local.
            assertEquals("1", original.getValue("writeofftype"));
            assertAmount("100", original.getValue("reverseorirepayamount", 0));
            assertAmount("600", original.getValue("reverserepayamount", 0));
        } finally {
            Fixtures.unset(param);
        }
    }

    @Test
    public void receiptsAreLinkedOnlyToARepaymentNotYetPaid() {
        Fixtures.load("daily/repaymentbill.json");
        FormView saved = Start.open("er_repaymentbill", 7301L);
        // Repayment 7301 links without cancellation, while the status of 7302 makes the operation
        // show a refusal and cancel.
        Fixtures.act(saved, "op draw_cas_rec_bill");
        assertFalse(saved.getShown().toString().contains("operation draw_cas_rec_bill cancelled"));
        FormView paid = Start.open("er_repaymentbill", 7302L);
        Fixtures.act(paid, "op draw_cas_rec_bill");
        assertTrue(paid.getShown().toString(), paid.getShown().toString().contains("当前状态还款单不允许关联收款单"));
        assertTrue(paid.getShown().toString().contains("operation draw_cas_rec_bill cancelled"));
    }

    /**
     * A paid loan's repayment from the start: two rows sum into its saved header and save, its approved and not yet received
     * totals those of the rows' approved amounts; a row above what is left of its loan row is refused.
     */
    @Test
    public void repaymentOfTwoRowsSavesAndMayNotExceedTheLoanBalance() {
        Fixtures.load("daily/paidloan.json");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Start start = Start.on(Start.open("er_dailyloanbill", 7211L), new PrintStream(out, true));
        // The loan's repayment button opens a repayment as a child page. Rows 0 and 1 repay 100
        // and 50.25, and row 0's approved amount is lowered to 80.
        for (String line : new String[] {"itemclick bar_repayment", "child er_repaymentbill", "set orirepayamount 100 0",
                "set orirepayamount 50.25 1", "set orirepayapproveamount 80 0", "itemclick bar_save"}) {
            start.perform(line);
        }
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(start.view().getModel().getValue("id"), "er_repaymentbill");
        // 100 + 50.25 = 150.25 repaid; 80 + 50.25 = 130.25 approved, which is also what remains to
        // be received.
        assertAmount("150.25", saved.get("amount"));
        assertAmount("130.25", saved.get("approveamount"));
        assertAmount("130.25", saved.get("totalnotactrecamt"));
        // A second repayment from the same loan asks 250 on row 0, which has only 200 left, so its
        // save is refused.
        for (String line : new String[] {"back", "itemclick bar_repayment", "child er_repaymentbill", "set orirepayamount 250 0",
                "itemclick bar_save"}) {
            start.perform(line);
        }
        // The host output holds both the first save's success and the second save's refusal.
        String printed = new String(out.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(printed, printed.contains("operation save: success"));
        assertTrue(printed, printed.contains("分录还款金额不能超出借款单分录的未还余额。"));
        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(7211L, "er_dailyloanbill").getDynamicObjectCollection("expenseentryentity");
        // The stored balances reflect only the first repayment; the refused 250 leaves row 0 at
        // 200.
        assertAmount("200", rows.get(0).get("orgiexpebalanceamount"));
        assertAmount("150.25", rows.get(1).get("orgiexpebalanceamount"));
    }
}
