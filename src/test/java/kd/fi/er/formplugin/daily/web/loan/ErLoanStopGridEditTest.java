package kd.fi.er.formplugin.daily.web.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class ErLoanStopGridEditTest {

    /** The list's stop of a paid loan opens its stop page on the loan, which takes a lower approved amount and refuses a higher one, as it refuses a higher received amount. */
    @Test
    public void stopPageOfAPaidLoanRefusesAnApprovedAmountAboveTheOriginal() {
        Fixtures.load("daily/paidloan.json");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Start start = Start.on(Start.openList("er_dailyloanbill"), new PrintStream(out, true));
        // Filter the list to the paid loan, select it, run the stop, and move to the stop page it
        // opens.
        for (String line : new String[] {"listfilter billno JK-7211", "select 0", "op stopreim", "child er_dailyloanbill_stop",
                "set expeapproveamount 350 0"}) {
            start.perform(line);
        }
        FormView stop = start.view();
        assertEquals("er_dailyloanbill_stop", stop.getFormId());
        assertTrue(out.toString(), stop.getShown().toString().contains("止付核定金额不能大于原核定金额。"));
        // 350 is above the original 300, so it is refused and the field goes back to 300.
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) stop.getModel().getValue("expeapproveamount", 0)));
        // A value below the original is accepted as entered.
        start.perform("set expeapproveamount 250 0");
        assertEquals(0, new BigDecimal("250").compareTo((BigDecimal) stop.getModel().getValue("expeapproveamount", 0)));
        // the received amount of a payment row is held to its original too
        start.perform("set orireceiveamount 350 0");
        // 350 is above the original 300, so it goes back to 300.
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) stop.getModel().getValue("orireceiveamount", 0)));
    }
}
