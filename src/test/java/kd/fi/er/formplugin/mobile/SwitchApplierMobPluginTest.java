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
        FormView daily = Start.open("er_switchapplier_mb", null, Collections.singletonMap("billtype", (Object) "er_dailyreimbursebill"));
        assertTrue(daily.getModel().getEntryEntity("applierentry").stream()
                .anyMatch(row -> ((DynamicObject) row.get("applier")).getPkValue().equals(9631L)));
        FormView trip = Start.open("er_switchapplier_mb", null, Collections.singletonMap("billtype", (Object) "er_tripreimbursebill"));
        assertEquals(0, trip.getModel().getEntryRowCount("applierentry"));
    }

    /** An applier cleared on the bill's applier page is taken, and OK then asks for one and hands none to the bill. */
    @Test
    public void aClearedApplierIsAskedForOnOk() {
        FormView bill = Start.open("er_dailyreimbursebill_mob", null);
        String printed = Fixtures.act(bill, "click lb_change", "child", "set applier", "click btn_save");
        assertTrue(printed, printed.contains("请选择申请人。"));
        assertEquals(100001L, ((DynamicObject) bill.getModel().getValue("applier")).getPkValue());
    }
}
