/*
 * Loads ticket and billing data, opens the trip tip list and checks that exactly one tip row is
 * built with its trip text and that the default panel is hidden.
 */
package kd.fi.er.formplugin.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class TripTipsListPluginTest {

    /** The user's unused flight tickets become tips; a used one does not. */
    @Test
    public void theUsersComingFlightsAreTips() {
        Fixtures.load("mobile/tickets_and_billing.json");
        FormView view = Start.open("er_triptiplist", null);
        IDataModel model = view.getModel();
        assertEquals(1, model.getEntryRowCount("onetip"));
        // The text is compared whole, so any change to its time, flight or punctuation format
        // breaks this check.
        assertEquals("06/01 08:30国航CA1302飞往北京,,温馨提示:", model.getValue("tripinfo", 0));
        assertEquals(Boolean.FALSE, view.getVisible().get("defaultflexpanelap"));
    }
}
