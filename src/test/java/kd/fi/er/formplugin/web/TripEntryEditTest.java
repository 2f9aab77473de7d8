/*
 * Tests entering trips into a trip request bill (er_tripreqbill) through its trip page. Each test
 * loads the trip fixture, enters FIRST_TRIP, then tries a second trip. The first test saves the
 * bill and checks how the second trip is filled in and that approveamount sums both trips. The
 * second test checks that a trip starting before the previous one ends is refused and not added.
 */
package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class TripEntryEditTest {

    /** The first trip, Beijing to Shanghai, entered on the trip page of a bill. */
    static final String[] FIRST_TRIP = {"click addtriplabel1", "child", "set from 920110", "set to 920310",
        "set startdate 2026-05-01", "set enddate 2026-05-03", "set triporiamount 1200", "click btnok"};

    @Test
    public void aTripRequestTakesItsTripsFromTheTripPageAndSumsThem() {
        Fixtures.load("trip/trips.json");
        FormView bill = Start.open("er_tripreqbill", null);
        Fixtures.act(bill, FIRST_TRIP);
        // The second trip sets no from or start date, so the values checked below for them come
        // from the bill itself.
        String shown = Fixtures.act(bill, "click addtriplabel1", "child", "set to 920440", "set enddate 2026-05-06",
            "set triporiamount 800", "click btnok", "op save");

        IDataModel model = bill.getModel();
        assertEquals(2, model.getEntryRowCount("tripentry"));
        DynamicObject second = model.getEntryRowEntity("tripentry", 1);
        // 920310 is the first trip's to, carried over as the second trip's from. A tripday of 4
        // fits a start on 2026-05-03, the first trip's end, counted inclusively through
        // 2026-05-06.
        assertEquals(920310L, second.getDynamicObject("from").getPkValue());
        assertEquals(4, second.getInt("tripday"));
        // 1200 + 800 = 2000. compareTo ignores scale, so 2000.00 passes as well.
        assertEquals(0, new BigDecimal("2000").compareTo((BigDecimal) model.getValue("approveamount")));
        assertTrue(shown, shown.contains("operation save: success"));
    }

    @Test
    public void aTripStartingBeforeThePreviousOneEndsIsRefused() {
        Fixtures.load("trip/trips.json");
        FormView bill = Start.open("er_tripreqbill", null);
        Fixtures.act(bill, FIRST_TRIP);
        // This trip starts on 2026-05-02, a day before the first trip ends on 2026-05-03.
        String shown = Fixtures.act(bill, "click addtriplabel1", "child", "set to 920440", "set startdate 2026-05-02",
            "set enddate 2026-05-06", "set triporiamount 800", "click btnok");

        assertTrue(shown, shown.contains("第2程行程期间不能早于第1程行程期间。"));
        // The refused trip is not added, so only the first trip's row remains.
        assertEquals(1, bill.getModel().getEntryRowCount("tripentry"));
    }
}
