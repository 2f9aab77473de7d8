/*
 * Exercises the daily application in two ways. A row edit on application 7401 feeds its loanable
 * and header amounts. A new two-row application goes through submit and audit in a scripted host
 * and is pushed to a loan and then to a reimbursement.
 */
package kd.fi.er.formplugin.daily.web.apply;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class ErApplyBaseBillEditTest {

    /**
     * Value comparison that ignores scale, so 650 matches 650.00; the message shows both sides.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    @Test
    public void appliedAmountGivesLoanableAmountsAndBillTotals() {
        Fixtures.load("daily/applybill.json");
        FormView view = Start.open("er_dailyapplybill", 7401L);
        Fixtures.act(view, "set expenseamount 100.00 0");
        IDataModel model = view.getModel();
        // The row stays loanable up to its own 100, which is 650 in local currency (100 at 6.5).
        // The applied, approved and loanable header totals all come to the same 650.
        assertAmount("100", model.getValue("canloanamount", 0));
        assertAmount("650", model.getValue("canloancurramount", 0));
        assertAmount("650", model.getValue("applyamount"));
        assertAmount("650", model.getValue("approveamount"));
        assertAmount("650", model.getValue("billcanloanamount"));
    }

    /** An application of two rows from the start is submitted and audited (E, approved); its pushes open a loan and a reimbursement on its amounts. */
    @Test
    public void applicationOfTwoRowsSavesAndPushesToALoanAndAReimbursement() {
        Start start = Start.on(Start.open("er_dailyapplybill", null), new PrintStream(new ByteArrayOutputStream(), true));
        for (String line : new String[] {"set billno SQ-7411", "set expenseitem 1 0", "set expenseamount 300 0", "addrow expenseentryentity",
                "set expenseitem 1 1", "set expenseamount 200.50 1", "itemclick bar_submit", "op audit",
                "itemclick loan", "child er_dailyloanbill"}) {
            start.perform(line);
        }
        // The child loan's parent is the application, which the audit left in status E.
        assertEquals("E", start.view().getParentView().getModel().getValue("billstatus"));
        IDataModel loan = start.view().getModel();
        // 300 plus 200.50 gives 500.50, and row 1 keeps its 200.50.
        assertAmount("500.50", loan.getValue("loanamount"));
        assertAmount("200.50", loan.getValue("expeapproveamount", 1));
        // Going back to the application lets its reimbursement push run; the reimbursement gets
        // one write-off row for each application row.
        for (String line : new String[] {"back", "itemclick reimburse", "child er_dailyreimbursebill"}) {
            start.perform(line);
        }
        IDataModel reimbursement = start.view().getModel();
        assertEquals(2, reimbursement.getEntryRowCount("writeoffapply"));
        assertAmount("200.50", reimbursement.getValue("applyamount", 1));
    }
}
