package kd.fi.er.formplugin.pool.botp;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Start;
import kd.fi.er.formplugin.Fixtures;

public class AbstractReimPoolToReimburseBotpPluginTest {

    @Test
    public void aReimbursementPushedFromAnExpenseRecordGetsItsKeyFromTheConvertPlugin() {
        String printed = Fixtures.act(Start.open("er_expense_recordbill", null), "push er_dailyreimbursebill");
        assertTrue(printed, printed.matches("(?s).*target er_dailyreimbursebill: \\{id=[1-9].*"));
    }
}
