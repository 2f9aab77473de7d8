/*
 * Checks that the daily reimbursement asks the client for the quota balance on opening, and again
 * when a row's happen date changes.
 */
package kd.fi.er.formplugin.daily.web;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class ReimburseAmountControlFormPluginTest {

    @Test
    public void aLaterChangeOfTheHappenDateAsksForTheQuotaBalanceAgain() {
        FormView view = Start.open("er_dailyreimbursebill", null);
        assertTrue(view.getShown().toString(), view.getShown().contains("client call-back: limitcontrol"));
        Fixtures.act(view, "addrow expenseentryentity");
        // Only messages after this index count, so the callback shown on opening cannot satisfy
        // the later check.
        int before = view.getShown().size();
        Fixtures.act(view, "set happendate 2026-05-01 0");
        List<String> later = view.getShown().subList(before, view.getShown().size());
        assertTrue(later.toString(), later.contains("client call-back: limitcontrol"));
    }
}
