/*
 * Checks the trip city list's refresh button. One supplier record is enabled with its credentials
 * and supplier data is loaded, and then the refresh must write cities into er_tripcity. The shared
 * supplier record is found by number or created, and it is disabled again in the finally block.
 */
package kd.fi.er.formplugin.trip.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.Fixtures;
import kd.fi.er.formplugin.trip.BehindLicence;

public class ErTripCityListTest {

    /** The suppliers (started by the start) give a token or ticket for the business info's client, and their cities for it. */
    @Test
    public void refreshFetchesTheCitiesOfAnEnabledSupplier() throws Exception {
        DynamicObject info = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("er_biz_info",
                new QFilter[] {new QFilter("number", "=", "DIDI")});
        if (info == null) {
            info = BehindLicence.save("er_biz_info", "number", "DIDI", "name", "DiDi");
        }
        info.set("enable", "1");
        info.set("platformid", "client-9");
        info.set("tenantid", "company-9");
        info.set("appsecurity", "secret-9");
        info.set("reservedfield3", "sign-9");
        SaveServiceHelper.save(new DynamicObject[] {info});
        Fixtures.load("trip/suppliercities.json", "trip/supplierrecords.json");
        try {
            FormView list = BehindLicence.openList("er_tripcity");
            list.itemClick("refreshtripinfobtn", null);

            assertTrue(list.getShown().toString(), list.getShown().toString().contains("商旅城市信息已更新完成"));
            DynamicObjectCollection cities = QueryServiceHelper.query("er_tripcity", "name",
                    new QFilter[] {new QFilter("number", "=", "DD-CITY-7")});
            // Exactly one row is expected for this city number, so the refresh stores each city
            // number once.
            assertEquals(1, cities.size());
            assertEquals("Harbour town", cities.get(0).getString("name"));
            // A city under a second number prefix is expected as well, so the refresh is not
            // limited to the record enabled in this test.
            assertTrue(QueryServiceHelper.exists("er_tripcity", new QFilter[] {new QFilter("number", "=", "CT-CITY-1")}));
        } finally {
            info.set("enable", "0");
            // The record with id 9103 is loaded and disabled too, and both records are saved in
            // one call so that neither stays enabled after the test.
            DynamicObject ctrip = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(9103L, "er_biz_info");
            ctrip.set("enable", "0");
            SaveServiceHelper.save(new DynamicObject[] {info, ctrip});
        }
    }
}
