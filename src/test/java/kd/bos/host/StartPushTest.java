package kd.bos.host;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import kd.bos.mvc.form.FormView;

public class StartPushTest {

    @Test
    public void pushFromTheStartGivesTheTargetBillWithItsConvertPluginsRun() throws Exception {
        FormView apply = Start.open("er_dailyapplybill", null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Start.on(apply, new PrintStream(out, true, "UTF-8")).perform("push er_dailyreimbursebill");
        String printed = out.toString("UTF-8");
        assertTrue(printed, printed.contains("target er_dailyreimbursebill: {"));
        // the rule's convert plug-in gives the reimbursement its write-off type
        assertTrue(printed, printed.contains("writeofftype=0"));
    }
}
