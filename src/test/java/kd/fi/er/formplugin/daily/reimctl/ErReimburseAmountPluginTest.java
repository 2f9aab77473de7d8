package kd.fi.er.formplugin.daily.reimctl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.form.control.Label;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class ErReimburseAmountPluginTest {

    private static void assertAmount(String expected, Object actual) {
        assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    @Test
    public void quotaAdjustmentIsRefusedWithoutTheLicence() {
        assertTrue(Start.open("er_reimctl_modify", null).isRefused());
    }

    /** Behind the licence check: a quarterly quota carries an edited quarter into the later ones and totals the year. */
    @Test
    public void editedQuarterCarriesIntoLaterQuartersAndTheYearTotal() {
        Fixtures.load("reimctl/quota.json");
        FormView view = Fixtures.openBill("er_reimctl_modify", 7601L, new ErReimburseAmountPlugin());
        assertEquals(Boolean.TRUE, view.getVisible().get("quarterflex"));
        assertEquals(Boolean.FALSE, view.getVisible().get("monthflex"));
        Fixtures.act(view, "set quarter2 300.00");
        assertAmount("0", view.getModel().getValue("quarter1"));
        assertAmount("300", view.getModel().getValue("quarter3"));
        assertAmount("300", view.getModel().getValue("quarter4"));
        assertAmount("900", view.getModel().getValue("totalamount"));
        assertEquals("900.00", ((Label) view.getControl("quartertotalamount")).getText());
    }
}
