/*
 * Checks the vehicle count on the daily vehicle bill. For vehicle type "3" the form sets two cars
 * per day of the bill's date span; for other types the count the user typed stays. Each test opens
 * a new bill through Start.open with no primary key.
 */
package kd.fi.er.formplugin.trip.dailybiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.text.SimpleDateFormat;

import org.junit.Test;

import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;

public class DailyVehicleBillEditTest {

    @Test
    public void holidayOvertimeCarsAreTwoADayOfTheBill() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        FormView view = Start.open("er_dailyvehiclebill", null);
        assertFalse(view.getShown().toString(), view.isRefused());

        view.getModel().setValue("vehicletype", "3");
        // With no dates set yet, the count is 2, which is one day's worth.
        assertEquals(2, ((Number) view.getModel().getValue("vehiclenumber")).intValue());

        view.getModel().setValue("startdate", day.parse("2026-05-01"));
        view.getModel().setValue("enddate", day.parse("2026-05-03"));
        // The span from start to end covers three days counting both ends, so the count is 2 × 3 =
        // 6.
        assertEquals(6, ((Number) view.getModel().getValue("vehiclenumber")).intValue());
    }

    @Test
    public void otherCarTypesLeaveTheNumberToTheUser() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        FormView view = Start.open("er_dailyvehiclebill", null);
        view.getModel().setValue("vehiclenumber", 5);
        view.getModel().setValue("vehicletype", "1");
        view.getModel().setValue("startdate", day.parse("2026-05-01"));
        view.getModel().setValue("enddate", day.parse("2026-05-03"));
        // With type "1", the typed 5 survives both date changes.
        assertEquals(5, ((Number) view.getModel().getValue("vehiclenumber")).intValue());
    }
}
