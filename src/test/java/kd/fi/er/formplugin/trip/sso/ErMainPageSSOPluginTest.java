/*
 * Checks that the main page's supplier sign-on and order pull buttons each show the licence tip
 * and open nothing.
 */
package kd.fi.er.formplugin.trip.sso;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.trip.BehindLicence;

public class ErMainPageSSOPluginTest {

    @Test
    public void supplierSignOnAndOrderPullAskForTheTripLicenceFirst() {
        FormView view = BehindLicence.open("er_mainpage", null, null);

        view.click("corp_home");
        view.click("refreshorderbill");

        String shown = view.getShown().toString();
        // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // counts the tips. For example, "a T b T" splits into three pieces, which counts 2 tips,
        // one for each click.
        assertTrue(shown, shown.split("tip: 没有“ESC_TRAIS”的许可", -1).length - 1 == 2);
        assertTrue(shown, !shown.contains("url:") && !shown.contains("er_trip_pull_order"));
    }
}
