/*
 * Checks the mobile order pull. Clicking the first row of the pull form opens a select form that
 * lists the user's approved trip requests. Clicking the card of a request sends its bill number
 * back to the pull form's label.
 */
package kd.fi.er.formplugin.trip.refreshorder;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;
import kd.fi.er.formplugin.trip.BehindLicence;

public class TripRefreshOrderMobPluginTest {

    /** The order pull lists the approved trip requests of the user, the newest first, and takes the one chosen. */
    @Test
    public void thePullListsTheApprovedRequestsAndTakesTheOneChosen() {
        Fixtures.load("trip/pullorders.json");
        FormView pull = BehindLicence.open("er_trip_pull_order", null, null);
        Fixtures.act(pull, "rowclick billentryentity 0");
        FormView select = BehindLicence.openChild(pull, pull.getShownForms().get(pull.getShownForms().size() - 1));

        assertEquals(2, select.getModel().getEntryRowCount("reqbillentryentity"));
        // Row 0 holds the newer request, so the list is ordered newest first.
        assertEquals("TR-PULL-2", select.getModel().getValue("reqbillno", 0));

        select.getModel().setEntryCurrentRowIndex("reqbillentryentity", 1);
        select.click("reqcardentryflexpanelap");
        // The pull form's label shows the chosen bill number followed by a tab and ">".
        assertEquals("TR-PULL-1\t>", ((Label) pull.getControl("label_select")).getText());
    }
}
