/*
 * Checks the user grant form. It fills in the granting user and offers in its supplier combo only
 * the enabled suppliers that are set to sync users. Choosing a supplier copies that supplier's
 * authorised content into the grant.
 */
package kd.fi.er.formplugin.trip.usergrant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.trip.BehindLicence;

public class TripUserGrantPluginTest {

    @Test
    public void grantOffersTheSyncingSuppliersAndTakesTheChosenOnesContent() {
        BehindLicence.save("er_biz_info", "number", "UG_ONE", "name", "One", "authorizresyncuser", "1", "enable", "1",
                "authroziedcontent_tag", "name,idcard");
        // This supplier is saved enabled but with authorizresyncuser "0", so it must not be
        // offered.
        BehindLicence.save("er_biz_info", "number", "UG_NOSYNC", "name", "No sync", "authorizresyncuser", "0", "enable", "1");

        FormView view = BehindLicence.open("er_trip_usergrant", null, null);
        // the grant is made by the signed-in user of the host's settings
        assertEquals("admin", view.getModel().getValue("grantusername"));
        List<String> offered = new ArrayList<>();
        for (ComboItem item : ((ComboEdit) view.getControl("grantservers")).getComboItems()) {
            offered.add(item.getValue());
        }
        assertTrue(offered.toString(), offered.contains("UG_ONE"));
        assertTrue(offered.toString(), !offered.contains("UG_NOSYNC"));

        view.getModel().setValue("grantservers", "UG_ONE");
        // The content tag comes from the supplier record saved above.
        assertEquals("name,idcard", view.getModel().getValue("grantcontent_tag"));
        // the choice can be cleared again
        view.getModel().setValue("grantservers", null);
    }
}
