/*
 * Checks the quota adjustment form. Without the licence the form is refused. Behind it, an edit to
 * a quarter or a month of record 7601 carries into later periods and recomputes the year total and
 * its label.
 */
package kd.fi.er.formplugin.daily.reimctl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.form.control.Label;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;
import kd.fi.er.formplugin.trip.BehindLicence;

public class ErReimburseAmountPluginTest {

    private static void assertAmount(String expected, Object actual) {
        assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    /**
     * Opened through the plain host, with no licence, the form is refused.
     */
    @Test
    public void quotaAdjustmentIsRefusedWithoutTheLicence() {
        assertTrue(Start.open("er_reimctl_modify", null).isRefused());
    }

    /** Behind the licence check: a quarterly quota carries an edited quarter into the later ones and totals the year. */
    @Test
    public void editedQuarterCarriesIntoLaterQuartersAndTheYearTotal() {
        Fixtures.load("reimctl/quota.json");
        FormView view = BehindLicence.open("er_reimctl_modify", 7601L, null);
        assertEquals(Boolean.TRUE, view.getVisible().get("quarterflex"));
        assertEquals(Boolean.FALSE, view.getVisible().get("monthflex"));
        // Quarter 2 at 300 is carried into quarters 3 and 4 while quarter 1 stays 0, so the year
        // is 3 × 300 = 900.
        Fixtures.act(view, "set quarter2 300.00");
        assertAmount("0", view.getModel().getValue("quarter1"));
        assertAmount("300", view.getModel().getValue("quarter3"));
        assertAmount("300", view.getModel().getValue("quarter4"));
        assertAmount("900", view.getModel().getValue("totalamount"));
        assertEquals("¥900.00", ((Label) view.getControl("quartertotalamount")).getText());
    }

    /** A monthly quota carries each edited month into the later ones when asked to (one edit a request), else only totals. */
    @Test
    public void editedMonthCarriesIntoLaterMonthsOnlyWhenAskedTo() {
        Fixtures.load("reimctl/quota.json");
        FormView view = BehindLicence.open("er_reimctl_modify", 7601L, null);
        // Picking item 5003 switches the quota to months. With the carry flag off, month 11 at 10
        // stays put, so month 12 is 0 and the year is 10.
        Fixtures.act(view, "pick expenseitem 5003", "set month11 10.00");
        assertEquals(Boolean.TRUE, view.getVisible().get("monthflex"));
        assertAmount("0", view.getModel().getValue("month12"));
        assertAmount("10", view.getModel().getValue("totalamount"));
        // With the flag on, each edit carries forward. Months 3 to 5 become 100 and months 6 to 12
        // become 50, which overwrites month 11. The year is 3 × 100 + 7 × 50 = 650.
        Fixtures.act(view, "set amountchangeflag true", "set month3 100.00", "set month6 50.00");
        assertAmount("100", view.getModel().getValue("month5"));
        assertAmount("50", view.getModel().getValue("month12"));
        assertAmount("650", view.getModel().getValue("totalamount"));
        assertEquals("¥650.00", ((Label) view.getControl("dateyealabelvalue")).getText());
    }
}
