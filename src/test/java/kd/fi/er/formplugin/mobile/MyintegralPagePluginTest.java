/*
 * Opens the personal points page in its own-view mode and checks its history rows and summary
 * labels. The test saves one hotel points record and one yearly total for the signed-in user
 * behind the licence. It passes the year score and praise count as open parameters. It then finds
 * the hotel row by its type and reads the labels.
 */
package kd.fi.er.formplugin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.formplugin.Fixtures;
import kd.fi.er.formplugin.trip.BehindLicence;

public class MyintegralPagePluginTest {

    @Test
    public void myOwnPageShowsMyHistoryAndBestYear() throws Exception {
        Fixtures.load(); // the seed: the signed-in user
        DynamicObject me = BusinessDataServiceHelper.loadSingle(CommonServiceHelper.getCurrentUserID(), "bos_user");
        BehindLicence.save("er_integralrecord", "user", me, "integraltype", 3, "integralscore", 20L,
                "happendate", new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2026-02-01"));
        // The saved yearly total of 300 is what the best-year label must show.
        BehindLicence.save("er_integral", "user", me, "year", 2025, "yearscore", 300, "praisecount", 4);
        Map<String, Object> params = new HashMap<>();
        params.put("isMyView", Boolean.TRUE);
        // The year-score and praise-count labels show these passed values, 120 and 7, not the
        // saved 300 and 4.
        params.put("myYearScore", 120);
        params.put("myPrasieTotalcount", 7);

        FormView view = Start.open("er_myintegralview", null, params);

        // Stays -1 until a row of type 3 is found; if several match, the last one wins.
        int hotel = -1;
        for (int i = 0; i < view.getModel().getEntryRowCount("entryentity"); i++) {
            if (Integer.valueOf(3).equals(view.getModel().getValue("integraltype", i))) {
                hotel = i;
            }
        }
        assertTrue("no hotel row", hotel >= 0);
        assertEquals("酒店积分", String.valueOf(view.getModel().getValue("expense", hotel)));
        // Points are shown with a leading plus sign: 20 becomes "+20".
        assertEquals("+20", view.getModel().getValue("score", hotel));
        assertEquals("120", ((Label) view.getControl("yearscorev")).getText());
        assertEquals("7", ((Label) view.getControl("prasiecountv")).getText());
        assertEquals("300", ((Label) view.getControl("labelap_scorev")).getText());
    }
}
