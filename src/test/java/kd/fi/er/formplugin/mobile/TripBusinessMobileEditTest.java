/*
 * Tests a supplier tile on the trip page behind the licence. With the supplier disabled, a click
 * only warns and opens no form. Once enabled, the click opens the grant page with the supplier
 * code and the external-login flag. The test finds or creates the DIDI supplier record, changes
 * its enable and resync flags, and resets both to "0" in finally.
 */
package kd.fi.er.formplugin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.trip.BehindLicence;

public class TripBusinessMobileEditTest {

    /**
     * Reuses a saved DIDI record if one exists, so repeated runs don't add another; otherwise it
     * saves a disabled one.
     */
    private static DynamicObject didi() {
        DynamicObject info = BusinessDataServiceHelper.loadSingle("er_biz_info", new QFilter[] {new QFilter("number", "=", "DIDI")});
        return info != null ? info : BehindLicence.save("er_biz_info", "number", "DIDI", "name", "DiDi", "enable", "0");
    }

    /**
     * Writes both flags and saves at once, so each state is stored before the next click reads it.
     */
    private static void set(DynamicObject info, String enable, String sync) {
        info.set("enable", enable);
        info.set("authorizresyncuser", sync);
        SaveServiceHelper.save(new DynamicObject[] {info});
    }

    @Test
    public void aSupplierTileAsksForTheUsersGrantBeforeBooking() {
        DynamicObject info = didi();
        try {
            set(info, "0", "1");
            FormView view = BehindLicence.open("er_trip", null, null);
            // The form count before the click; a disabled supplier must leave it unchanged.
            int forms = view.getShownForms().size();
            view.click("didi_car");
            assertTrue(view.getShown().toString(), view.getShown().toString().contains("该服务商未启用"));
            assertEquals(view.getShown().toString(), forms, view.getShownForms().size());

            set(info, "1", "1");
            view.click("didi_car");
            List<FormShowParameter> shown = view.getShownForms();
            assertEquals(forms + 1, shown.size());
            // The grant page is the form shown last, right after the click.
            FormShowParameter remind = shown.get(shown.size() - 1);
            assertEquals("er_trip_auth_mb", remind.getFormId());
            assertEquals("DIDI", remind.getCustomParam("server"));
            assertEquals("true", remind.getCustomParam("loginExternalPlatforms"));
        } finally {
            set(info, "0", "0");
        }
    }
}
