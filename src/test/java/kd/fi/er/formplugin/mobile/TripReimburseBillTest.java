package kd.fi.er.formplugin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.trip.BehindLicence;

public class TripReimburseBillTest {

    @Test
    public void newSectionStartsWhereTheLastTripEnded() throws Exception {
        DynamicObject city = BehindLicence.save("bd_admindivision", "number", "CITY-TR", "name", "Trip city");
        Date end = new SimpleDateFormat("yyyy-MM-dd").parse("2026-04-03");
        FormView view = Start.open("er_tripreimbursebill_mob", null);
        assertFalse(view.getShown().toString(), view.isRefused());
        int row = view.getModel().createNewEntryRow("tripentry");
        view.getModel().setValue("to", city.getPkValue(), row);
        view.getModel().setValue("enddate", end, row);

        view.click("btn_addsection");

        List<FormShowParameter> shown = view.getShownForms();
        FormShowParameter section = shown.get(shown.size() - 1);
        assertEquals(0, ((Number) section.getCustomParam("status")).intValue());
        assertEquals(city.getPkValue(), section.getCustomParam("to"));
        assertEquals(end, section.getCustomParam("enddate"));
    }
}
