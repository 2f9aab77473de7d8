/*
 * Reads the available quota shown on a new daily reimbursement while two company parameters are
 * switched on, and restores the parameters afterwards.
 */
package kd.fi.er.formplugin.daily.web;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class ReimburseQuotaTest {

    /** The quota of the year (300) less what a submitted daily reimbursement used of it (200). */
    @Test
    public void theAvailableQuotaIsTheQuotaLessWhatOtherBillsUsed() {
        Fixtures.load("daily/quota.json");
        DynamicObject enabled = Fixtures.parameter(100001L, "reimbursecontrolbycompany", "true");
        DynamicObject applicable = Fixtures.parameter(100001L, "empquotaapplicablebill", "1");
        // The parameters are unset in finally, so a failed assertion does not leave quota control
        // on for later tests.
        try {
            FormView view = Start.open("er_dailyreimbursebill", null);
            Fixtures.act(view, "addrow expenseentryentity", "set expenseitem 18002 0", "set happendate 2026-05-20 0",
                    "callback limitcontrol");
            // The label joins the user, the expense item and the formatted balance with bars.
            assertEquals("可用额度: admin|通讯费|¥100.00", ((Label) view.getControl("reimbursecontrolinfo")).getText());
        } finally {
            Fixtures.unset(enabled);
            Fixtures.unset(applicable);
        }
    }
}
