/*
 * Opens the timeline with loaded trip requests and checks that the record panel shows instead of
 * the empty-state panel, and that the embedded page link carries 100001 as its name parameter.
 */
package kd.fi.er.formplugin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class TripTimeLineMobileEditTest {

    @Test
    public void theTimelineShowsTheTripsOfTheSignedInUser() {
        Fixtures.load("mobile/triprequests.json");
        FormView view = Start.open("er_timeline", null);
        assertEquals(Boolean.TRUE, view.getVisible().get("timelineflex"));
        assertEquals(Boolean.FALSE, view.getVisible().get("norecordflex"));
        String page = (String) view.getControl("htmlap").getProperty("content");
        assertTrue(page, page.contains("timeline.html?name=100001&"));
    }
}
