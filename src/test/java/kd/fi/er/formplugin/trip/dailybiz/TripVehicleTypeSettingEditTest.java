/*
 * Checks how the apply source of the trip vehicle type setting drives its vehicle type field. Each
 * change sets a default type and, for some sources, narrows the combo items; items reads those
 * items back as their values, in order.
 */
package kd.fi.er.formplugin.trip.dailybiz;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;

public class TripVehicleTypeSettingEditTest {

    private static List<String> items(FormView view) {
        List<String> values = new ArrayList<>();
        for (ComboItem item : ((ComboEdit) view.getControl("vehicletype")).getComboItems()) {
            values.add(item.getValue());
        }
        return values;
    }

    @Test
    public void applySourceSetsTheVehicleTypeAndItsChoices() {
        FormView view = Start.open("er_trip_vehicle_setting", null);

        view.getModel().setValue("applysource", "er_tripreqbill");
        // The trip request source sets the type to "4" and offers four items.
        assertEquals("4", view.getModel().getValue("vehicletype"));
        assertEquals(4, items(view).size());

        view.getModel().setValue("applysource", "er_dailyvehiclebill");
        List<String> daily = items(view);
        // The daily vehicle bill source offers only "1" and "3", in that order.
        assertEquals(2, daily.size());
        assertEquals("1", daily.get(0));
        assertEquals("3", daily.get(1));

        view.getModel().setValue("applysource", "0");
        // Source "0" sets the type to "2".
        assertEquals("2", view.getModel().getValue("vehicletype"));
    }
}
