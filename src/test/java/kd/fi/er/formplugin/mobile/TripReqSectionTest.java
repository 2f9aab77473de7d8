/*
 * Checks that the mobile trip request's section page refuses to save without a departure city,
 * then saves once one is given, adding one trip whose amount becomes the request's approved
 * amount.
 */
package kd.fi.er.formplugin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class TripReqSectionTest {

    @Test
    public void theSectionReportsAMissingCityThenSavesTheTripIntoTheRequest() {
        Fixtures.load("trip/trips.json");
        FormView bill = Start.open("er_tripreqbill_mob", null);
        String shown = Fixtures.act(bill, "click btn_addsection", "child", "set to 920310 0", "set startdate 2026-05-01 0",
            "set enddate 2026-05-03 0", "set vehicles ,1, 0", "click btn_save",
            "set from 920110 0", "set triporiamount 1200 0", "click btn_save", "op save");

        int missingCity = shown.indexOf("请填写“出发地”。");
        // The prompt must come before the echoed set from action, which shows that the first save,
        // not the second, produced it.
        assertTrue(shown, missingCity >= 0 && missingCity < shown.indexOf("> set from"));
        assertEquals(1, bill.getModel().getEntryRowCount("tripentry"));
        assertEquals(0, new BigDecimal("1200").compareTo((BigDecimal) bill.getModel().getValue("approveamount")));
        assertTrue(shown, shown.contains("operation save: success"));
    }
}
