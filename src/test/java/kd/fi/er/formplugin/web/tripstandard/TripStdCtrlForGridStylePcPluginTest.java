package kd.fi.er.formplugin.web.tripstandard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class TripStdCtrlForGridStylePcPluginTest {

    @Test
    public void anAccommodationOverTheStandardAsksBeforeTheSubmit() {
        Fixtures.load("trip/trips.json", "trip/tripstandard.json");
        DynamicObject[] params = {Fixtures.parameter(100001L, "tripreimbursetype", "grid"),
            Fixtures.parameter(100001L, "tripstandard", "true"), Fixtures.parameter(100001L, "tripstandardcontrollevel", "2")};
        try {
            FormView bill = Start.open("er_tripreimbill_grid", null);
            String shown = Fixtures.act(bill, "addrow entryentity", "set expenseitem 920002 0", "set triparea 920011 0",
                "set orientryamount 900 0", "op submit");

            DynamicObject row = bill.getModel().getEntryRowEntity("tripentry", 0).getDynamicObjectCollection("entryentity").get(0);
            assertEquals(0, new BigDecimal("500").compareTo(row.getBigDecimal("tripstandardamount")));
            assertEquals("1", row.getString("isover"));
            assertTrue(shown, shown.contains("第1行明细报销金额超标，是否确认提交？"));
            assertTrue(shown, shown.contains("operation submit cancelled"));
        } finally {
            for (DynamicObject param : params) {
                Fixtures.unset(param);
            }
        }
    }
}
