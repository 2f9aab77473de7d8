package kd.fi.er.formplugin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class SwitchApplierMobPluginTest {

    /** The applier page lists the users who entrust the signed-in user with the bill's type, not those of another type. */
    @Test
    public void theApplierPageListsTheConsignorsOfTheBillType() {
        Fixtures.load("mobile/entrust.json");
        // The cast makes singletonMap a Map<String, Object>, as the open call takes.
        FormView daily = Start.open("er_switchapplier_mb", null, Collections.singletonMap("billtype", (Object) "er_dailyreimbursebill"));
        assertTrue(daily.getModel().getEntryEntity("applierentry").stream()
                .anyMatch(row -> ((DynamicObject) row.get("applier")).getPkValue().equals(9631L)));
        FormView trip = Start.open("er_switchapplier_mb", null, Collections.singletonMap("billtype", (Object) "er_tripreimbursebill"));
        // No one entrusts the signed-in user with trip reimbursements, so the list is empty.
        assertEquals(0, trip.getModel().getEntryRowCount("applierentry"));
    }
}
