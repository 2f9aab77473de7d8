package kd.fi.er.formplugin.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.Fixtures;

/** The travel suppliers (started by the start) answer from their records (trip/supplierrecords.json). */
public class TripSupplierJobsTest {

    @After
    public void disableSuppliers() {
        for (DynamicObject info : BusinessDataServiceHelper.load("er_biz_info", null,
                new QFilter[] {new QFilter("id", "in", new Object[] {9102L, 9103L})})) {
            info.set("enable", "0");
            SaveServiceHelper.save(new DynamicObject[] {info});
        }
    }

    @Test
    public void theMonthsStatementsOfTheSupplierBecomeCheckingBills() {
        Fixtures.load("trip/supplierrecords.json");
        FormView view = BehindLicence.open("er_getcheckingbill", null, null);
        view.getModel().setValue("server", "CHAILVYIHAO");
        view.getModel().setValue("perioddate", java.sql.Date.valueOf("2026-11-15"));
        view.getModel().setValue("producttype", "0");
        view.click("btnok");

        assertTrue(view.getShown().toString(), view.getShown().toString().contains("isSuccess=true"));
        DynamicObjectCollection bills = QueryServiceHelper.query("er_checkingbill", "billnum,settlementamount,operationtype,formid,settlemain,periodstartdate",
                new QFilter[] {new QFilter("server", "=", "CHAILVYIHAO")}, "billnum");
        assertEquals(2, bills.size());
        assertEquals("ST-2611-01", bills.get(0).getString("billnum"));
        assertEquals(0, new BigDecimal("1280.5").compareTo(bills.get(0).getBigDecimal("settlementamount")));
        assertEquals("2", bills.get(1).getString("operationtype"));
        assertEquals("er_planecheckingbill", bills.get(1).getString("formid"));
        assertEquals(100001L, bills.get(0).getLong("settlemain"));
        assertEquals(java.sql.Date.valueOf("2026-11-01"), bills.get(0).getDate("periodstartdate"));
    }

    @Test
    public void theBookingPageSignsOnAtTheSupplier() {
        Fixtures.load("trip/supplierrecords.json");
        FormView view = BehindLicence.open("er_booknavigation", null, null);
        view.click("corp_domair");
        assertTrue(view.getShown().toString(),
                view.getShown().toString().contains("url: http://localhost:18080/trip/xiecheng/sso/page?ticket="));
    }
}
