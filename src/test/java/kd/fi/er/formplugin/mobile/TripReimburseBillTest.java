package kd.fi.er.formplugin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;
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

    @Test
    public void aTripAndItsExpenseComeInThroughTheTripAndExpensePages() {
        Fixtures.load("trip/trips.json");
        FormView bill = Start.open("er_tripreimbursebill_mob", null);
        Fixtures.act(bill, "click btn_addsection", "child", "set from 920110 0", "set to 920310 0",
            "set startdate 2026-05-01 0", "set enddate 2026-05-03 0", "set vehicles ,1, 0", "set tripexpenseitem 1 0",
            "click btn_addexpenseitem", "close showEspenseItem [920003]",
            "child er_tripreimexpenseitem_m", "set orientryamount 600", "click btn_save", "click btn_save");

        DynamicObject trip = bill.getModel().getEntryRowEntity("tripentry", 0);
        assertEquals(920310L, trip.getDynamicObject("to").getPkValue());
        DynamicObject expense = trip.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(920003L, expense.getDynamicObject("expenseitem").getPkValue());
        assertEquals(0, new BigDecimal("600").compareTo(expense.getBigDecimal("orientryamount")));
        assertEquals(0, new BigDecimal("600").compareTo((BigDecimal) bill.getModel().getValue("expenseamount")));
    }
}
