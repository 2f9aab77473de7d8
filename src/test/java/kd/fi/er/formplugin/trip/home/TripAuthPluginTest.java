/*
 * Checks the trip authorisation dialog. It gets supplier numbers through the "server" parameter
 * and lists only those that are enabled. On OK it writes a user grant for each checked row and
 * then closes.
 */
package kd.fi.er.formplugin.trip.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.formplugin.trip.BehindLicence;

public class TripAuthPluginTest {

    @Test
    public void checkedSupplierIsGrantedOnOk() {
        BehindLicence.save("er_biz_info", "number", "TA_ONE", "name", "One", "authorizresyncuser", "1", "enable", "1",
                "enablehotel", Boolean.TRUE, "authroziedcontent_tag", "name,mobile");
        BehindLicence.save("er_biz_info", "number", "TA_OFF", "name", "Off", "authorizresyncuser", "1", "enable", "0",
                "enablehotel", Boolean.TRUE);
        Map<String, Object> params = new HashMap<>();
        // The supplier numbers are comma-separated; TA_OFF is saved with enable "0", so it is left
        // out of the entry.
        params.put("server", "TA_ONE,TA_OFF");

        FormView view = BehindLicence.open("er_trip_auth", null, params);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals("TA_ONE", rows.get(0).getString("servername"));

        // Row 0 is TA_ONE, as asserted just above.
        view.getModel().setValue("check", Boolean.TRUE, 0);
        view.click("btnok");

        DynamicObjectCollection grants = QueryServiceHelper.query("er_trip_usergrant", "grant, grantcontent_tag",
                new QFilter[] {new QFilter("grantservers", "=", "TA_ONE")});
        // One grant row is expected for TA_ONE, with grant "1" and the content tag copied from the
        // supplier's authorised content.
        assertEquals(1, grants.size());
        assertEquals("1", grants.get(0).getString("grant"));
        assertEquals("name,mobile", grants.get(0).getString("grantcontent_tag"));
        // The dialog closes itself after writing the grant.
        assertTrue(view.isClosed());
    }
}
