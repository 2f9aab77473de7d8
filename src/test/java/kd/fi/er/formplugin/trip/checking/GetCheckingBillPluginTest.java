/*
 * Exercises the form that fetches supplier statements into checking bills. It drives the form
 * through BehindLicence.open, direct setValue calls and Fixtures.act scripts, then reads the
 * messages the form showed through getShown. Tests create or reuse er_biz_info supplier records
 * and toggle their enable flag through a save helper. Each test restores the flag to "0" in a
 * finally block, so later tests start from a disabled supplier. The last test also seeds client
 * credentials, field mappings and a stored statement, then runs the fetch twice to check that a
 * changed statement amount reaches the existing checking bill.
 */
package kd.fi.er.formplugin.trip.checking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.junit.Test;

import com.alibaba.fastjson.JSON;


import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.Fixtures;
import kd.fi.er.formplugin.trip.BehindLicence;

public class GetCheckingBillPluginTest {

    /**
     * Persists the flag at once so the next fetch sees it. Every test relies on this both to
     * switch a supplier on and to restore it to disabled.
     */
    private static void enable(DynamicObject info, String enable) {
        info.set("enable", enable);
        SaveServiceHelper.save(new DynamicObject[] {info});
    }

    @Test
    public void statementsAreNotFetchedFromADisabledSupplierNorMealsFromDiDi() {
        // Reuses a stored supplier record found by number and creates one only when none exists,
        // so the test runs whether or not earlier data left it in place.
        DynamicObject info = BusinessDataServiceHelper.loadSingle("er_biz_info", new QFilter[] {new QFilter("number", "=", "DIDI")});
        if (info == null) {
            info = BehindLicence.save("er_biz_info", "number", "DIDI", "name", "DiDi", "enable", "0");
        }
        try {
            enable(info, "0");
            FormView view = BehindLicence.open("er_getcheckingbill", null, null);
            view.getModel().setValue("server", "DIDI");
            view.getModel().setValue("producttype", "8");
            // This first click is made with the supplier disabled and must be refused with the
            // disabled-supplier message.
            view.click("btnok");
            assertTrue(view.getShown().toString(), view.getShown().toString().contains("服务商已被禁用"));

            // After re-enabling, a second click on the same open view must show a different
            // message for product type 8, and the form must stay open after it.
            enable(info, "1");
            view.click("btnok");
            assertTrue(view.getShown().toString(), view.getShown().toString().contains("滴滴暂不支持用餐业务"));
            assertTrue(view.getShown().toString(), !view.isClosed());
        } finally {
            enable(info, "0");
        }
    }

    /** A fetch that fails goes back to the list once, as failed. */
    @Test
    public void aFailedFetchFromQichengIsReturnedAsFailedOnly() {
        // Created already enabled, so the disabled-supplier refusal from the previous test does
        // not apply. The shown text must report a failed result and no successful one.
        DynamicObject info = BehindLicence.save("er_biz_info", "number", "QICHENG", "name", "Qicheng", "enable", "1");
        try {
            FormView view = BehindLicence.open("er_getcheckingbill", null, null);
            Fixtures.act(view, "set server QICHENG", "set producttype 1", "set perioddate 2026-04-01", "click btnok");
            assertTrue(view.getShown().toString(), view.getShown().toString().contains("isSuccess=false"));
            assertFalse(view.getShown().toString(), view.getShown().toString().contains("isSuccess=true"));
        } finally {
            enable(info, "0");
        }
    }

    /** The month's plane statements that DiDi answers become checking bills, and a later fetch of the month updates them. */
    @Test
    public void aDiDiPlaneFetchCreatesTheCheckingBillsOfItsStatementsAndAnotherUpdatesThem() throws Exception {
        DynamicObject info = BusinessDataServiceHelper.loadSingle("er_biz_info", new QFilter[] {new QFilter("number", "=", "DIDI")});
        if (info == null) {
            info = BehindLicence.save("er_biz_info", "number", "DIDI", "name", "DiDi");
        }
        // These credentials match the client row saved next. They reach storage through the enable
        // call inside the try block, which saves this record.
        info.set("platformid", "dd-client");
        info.set("appsecurity", "dd-secret");
        BehindLicence.save("tripsupplier_client", "supplier", "DIDI", "clientid", "dd-client", "secret", "dd-secret", "enable", true);
        // Saves one pull mapping per target entity, numbered with the supplier prefix plus the
        // entity id, and both mappings name the same handler method. The statement below refers to
        // the er_checkingbill mapping by that number.
        for (String function : new String[] {"er_checkingbill", "er_planecheckingbill"}) {
            BehindLicence.save("er_trip_fieldmapping", "number", "DIDI_" + function, "server", info, "porttype", "pull",
                "function", BehindLicence.save("bos_entityobject", "id", function, "number", function),
                "classforname", "kd.fi.er.business.trip.v2.server.TripFieldMappingHandler#execute");
        }
        // The period runs from the first to the last day of the month, as epoch milliseconds
        // parsed in the JVM's default time zone.
        long april = new SimpleDateFormat("yyyy-MM-dd").parse("2026-04-01").getTime();
        long end = new SimpleDateFormat("yyyy-MM-dd").parse("2026-04-30").getTime();
        // The stored statement holds amount 300 and one list entry whose bill_id is DD-401. The
        // fetch is expected to turn it into the checking bill numbered DD-401-2.
        DynamicObject statement = BehindLicence.save("tripsupplier_mapdata", "supplier", "DIDI", "mapping", "DIDI_er_checkingbill", "server", "DIDI",
            "perioddate", april, "beginDate", april, "endDate", end, "productType", "1", "operationtype", "2",
            "settlemain", "100001", "needCreateCheckingBill", "0", "amountMoney", "300", "data", JSON.parseObject(
                "{\"list\": [{\"pid\": \"1\", \"bill_id\": \"DD-401\", \"out_budget_id\": \"100001\", \"sub_bill_summary\": [{\"business_type\": \"flight\"}]}]}"));
        try {
            enable(info, "1");
            FormView view = BehindLicence.open("er_getcheckingbill", null, null);
            Fixtures.act(view, "set server DIDI", "set producttype 1", "set perioddate 2026-04-01", "click btnok");

            assertTrue(view.getShown().toString(), view.getShown().toString().contains("isSuccess=true"));
            DynamicObject bill = BusinessDataServiceHelper.loadSingle("er_checkingbill", new QFilter[] {new QFilter("billnum", "=", "DD-401-2")});
            assertEquals(0, new BigDecimal("300").compareTo(bill.getBigDecimal("settlementamount")));

            // Only the amount changes before the same month is fetched again. The bill found by
            // the same number must then show 350 instead of 300.
            statement.set("amountMoney", "350");
            SaveServiceHelper.save(new DynamicObject[] {statement});
            // A new form instance is opened for the second fetch instead of reusing the first
            // view.
            Fixtures.act(BehindLicence.open("er_getcheckingbill", null, null), "set server DIDI", "set producttype 1",
                "set perioddate 2026-04-01", "click btnok");
            bill = BusinessDataServiceHelper.loadSingle("er_checkingbill", new QFilter[] {new QFilter("billnum", "=", "DD-401-2")});
            assertEquals(0, new BigDecimal("350").compareTo(bill.getBigDecimal("settlementamount")));
        } finally {
            enable(info, "0");
        }
    }
}
