package kd.fi.er.formplugin.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.Fixtures;

/** The travel suppliers (started by the start) answer from their records (trip/supplierrecords.json). */
public class TripSupplierJobsTest {

    /**
     * Business infos 9102 to 9104 are disabled after every test, so a supplier one test enabled
     * cannot answer in the next.
     */
    @After
    public void disableSuppliers() {
        // Only the rows that load finds are touched. Each row is saved separately.
        for (DynamicObject info : BusinessDataServiceHelper.load("er_biz_info", null,
                new QFilter[] {new QFilter("id", "in", new Object[] {9102L, 9103L, 9104L})})) {
            info.set("enable", "0");
            SaveServiceHelper.save(new DynamicObject[] {info});
        }
    }

    @Test
    public void theMonthsStatementsOfTheSupplierBecomeCheckingBills() {
        // The fixture holds the supplier's own records, which the job reads from.
        Fixtures.load("trip/supplierrecords.json");
        FormView view = BehindLicence.open("er_getcheckingbill", null, null);
        view.getModel().setValue("server", "CHAILVYIHAO");
        view.getModel().setValue("perioddate", java.sql.Date.valueOf("2026-11-15"));
        view.getModel().setValue("producttype", "0");
        view.click("btnok");

        // The shown text is also the assertion message, so a failure prints what the view showed.
        assertTrue(view.getShown().toString(), view.getShown().toString().contains("isSuccess=true"));
        // Ordering by billnum keeps indexes 0 and 1 stable.
        DynamicObjectCollection bills = QueryServiceHelper.query("er_checkingbill", "billnum,settlementamount,operationtype,formid,settlemain,periodstartdate",
                new QFilter[] {new QFilter("server", "=", "CHAILVYIHAO")}, "billnum");
        assertEquals(2, bills.size());
        assertEquals("ST-2611-01", bills.get(0).getString("billnum"));
        // compareTo is used instead of equals so that a different scale, such as 1280.50, still
        // matches.
        assertEquals(0, new BigDecimal("1280.5").compareTo(bills.get(0).getBigDecimal("settlementamount")));
        assertEquals("2", bills.get(1).getString("operationtype"));
        assertEquals("er_planecheckingbill", bills.get(1).getString("formid"));
        assertEquals(100001L, bills.get(0).getLong("settlemain"));
        // A mid-month period date gives a period start on the first day of that month.
        assertEquals(java.sql.Date.valueOf("2026-11-01"), bills.get(0).getDate("periodstartdate"));
    }

    @Test
    public void theBookingPageSignsOnAtTheSupplier() {
        Fixtures.load("trip/supplierrecords.json");
        FormView view = BehindLicence.open("er_booknavigation", null, null);
        view.click("corp_domair");
        // Only the prefix is checked because the ticket differs on each sign-on.
        assertTrue(view.getShown().toString(),
                view.getShown().toString().contains("url: http://localhost:18080/trip/xiecheng/sso/page?ticket="));
    }

    /** The car booking signs on through the supplier's field mapping GAODE_Login: the page of the signed-in user's row of that key opens. */
    @Test
    public void theCarBookingSignsOnThroughTheSuppliersFieldMapping() {
        Fixtures.load("trip/gaodelogin.json");
        // Fixtures.act returns what the view showed, as text.
        String shown = Fixtures.act(BehindLicence.open("er_booknavigation", null, null), "click gaode_car");
        assertTrue(shown, shown.contains("url: http://localhost:18080/trip/gaode/car?user=100001"));
    }

    /** An order pulled for a trip request keeps the request's number, and its hyperlink in the order list opens the request. */
    @Test
    public void aPulledOrderOpensItsTripRequestFromTheOrderList() {
        Fixtures.load("trip/pullorders.json", "trip/supplierrecords.json");
        FormView pull = BehindLicence.open("er_trip_pull_order", null, null);
        // Opens the request picker and chooses its row 0.
        Fixtures.act(pull, "click travelnoone_home", "rowclick billentryentity 0");
        // The picker is the last form the pull view showed. Clicking the request card chooses that
        // request.
        BehindLicence.openChild(pull, pull.getShownForms().get(pull.getShownForms().size() - 1)).click("reqcardentryflexpanelap");
        Fixtures.act(pull, "click sync");

        AbstractListView list = (AbstractListView) BehindLicence.openList("er_planebill");
        // If several rows carry the order number, the last one wins. If none does, row stays -1.
        int row = -1;
        for (int i = 0; i < list.getData().size(); i++) {
            if ("T1-ORD-1".equals(list.getData().get(i).get("ordernum"))) {
                row = i;
            }
        }
        list.hyperLinkClick("oabillnum", row);
        List<FormShowParameter> shown = list.getShownForms();
        assertEquals("er_tripreqbill", shown.get(shown.size() - 1).getFormId());
        // The primary key is compared as text, so a Long key and a String key both match.
        assertEquals("9402", String.valueOf(((BillShowParameter) shown.get(shown.size() - 1)).getPkId()));
    }

    /** The supplier knows its clients from its own records: a wrong secret and a disabled client are refused. */
    @Test
    public void theSupplierRefusesAWrongSecretAndADisabledClient() {
        Fixtures.load("trip/supplierrecords.json");
        DynamicObject info = BusinessDataServiceHelper.loadSingle(9102L, "er_biz_info");
        // Only the stored record changes, so the supplier refuses when it checks the client
        // against its own record.
        info.set("appsecurity", "not-the-secret");
        SaveServiceHelper.save(new DynamicObject[] {info});
        FormView view = BehindLicence.open("er_getcheckingbill", null, null);
        view.getModel().setValue("server", "CHAILVYIHAO");
        view.getModel().setValue("perioddate", java.sql.Date.valueOf("2026-11-15"));
        view.click("btnok");
        assertTrue(view.getShown().toString(), view.getShown().toString().contains("isSuccess=false"));
        assertTrue(view.getShown().toString(), view.getShown().toString().contains("账号或密钥不对"));

        // Disabling the client on the supplier's side makes the sign-on throw.
        DynamicObject client = BusinessDataServiceHelper.loadSingle(9112L, "tripsupplier_client");
        client.set("enable", false);
        SaveServiceHelper.save(new DynamicObject[] {client});
        try {
            BehindLicence.open("er_booknavigation", null, null).click("corp_domair");
            // fail() throws an AssertionError, which the KDBizException catch below does not
            // swallow.
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("账号或密钥不对"));
        }
    }

    /**
     * The sub-accounts the supplier refuses (an unsaved setting sends it no rows, another saved setting's rows aside, even of the
     * same pair) count as failed, and keep no generation time; the saved setting sends each sub-account's own row alone.
     */
    @Test
    public void subAccountsTheSupplierRefusesCountAsFailed() {
        // Rows are: 0 MAIN-A/SUB-1; 1 SUB-2, which takes MAIN-A from the row above; 2 empty; 3
        // CA-OTHER/SUB-Z1.
        Fixtures.load("trip/supplierrecords.json", "trip/corpaccount.json");
        FormView view = BehindLicence.open("er_corpaccountsetting", null, null);
        String refused = Fixtures.act(view, "set number CA-TWIN", "addrow entryentity", "set mainaccountname MAIN-A 0", "set subaccountname SUB-1 0",
                "addrow entryentity", "set subaccountname SUB-2 1", "addrow entryentity", "addrow entryentity", "set mainaccountname CA-OTHER 3",
                "set subaccountname SUB-Z1 3", "select 0,1,2,3 entryentity", "op save_subaccount");
        // The setting is not yet saved, so all four selected rows fail.
        assertTrue(refused, refused.contains("子账户生成成功0个，失败4个。"));
        // A failed row keeps no generation time.
        assertEquals(null, view.getModel().getValue("generatetime", 0));

        // Run again on the now-saved setting, three rows succeed and the empty row 2 still fails.
        String made = Fixtures.act(view, "select 0,1,2,3 entryentity", "op save_subaccount");
        assertTrue(made, made.contains("子账户生成成功3个，失败1个。"));
        List<String> received = new java.util.ArrayList<>();
        // Ordering by SubAccount gives SUB-1, SUB-2, SUB-Z1.
        for (DynamicObject row : QueryServiceHelper.query("tripsupplier_mapdata", "MainAccount,SubAccount",
                new QFilter[] {new QFilter("mapping", "=", "corpaccount")}, "SubAccount")) {
            received.add(row.getString("MainAccount") + "/" + row.getString("SubAccount"));
        }
        assertEquals("[MAIN-A/SUB-1, MAIN-A/SUB-2, CA-OTHER/SUB-Z1]", received.toString());
    }

    /**
     * The list's items run their operations: an invoice application pushed reads as sent, a batch's invoice comes back to
     * the supplier's bills of that batch alone (B55's not to a bill of B550, nor to Ctrip's bill of B55).
     */
    @Test
    public void anInvoiceApplicationPushedReadsAsSentAndItsBatchInvoiceComesBack() {
        Fixtures.load("trip/supplierrecords.json", "trip/invoiceorders.json");
        FormView list = BehindLicence.openList("er_invoiceorderbill");
        // Rows 0 and 1 are pushed together. Status "2" on bill 9142 means sent.
        String pushed = Fixtures.act(list, "select 0,1", "itemclick applyinvoice");
        assertTrue(pushed, pushed.contains("success: 推送成功"));
        assertEquals("2", QueryServiceHelper.queryOne("er_invoiceorderbill", "invoicestatus", new QFilter[] {new QFilter("id", "=", 9142L)})
                .getString("invoicestatus"));

        // Row 2 fetches its batch's invoice, which lands on bill 9143.
        String got = Fixtures.act(list, "select 2", "itemclick getinvoice");
        assertTrue(got, got.contains("获取发票成功。"));
        assertEquals("044001", QueryServiceHelper.queryOne("er_invoiceorderbill", "invoicecode", new QFilter[] {new QFilter("id", "=", 9143L)})
                .getString("invoicecode"));

        // Rows 3 and 4 fetch separately. Each invoice must reach only bills of its own batch and
        // supplier.
        Fixtures.act(list, "select 3", "itemclick getinvoice", "select 4", "itemclick getinvoice");
        DynamicObjectCollection bills = QueryServiceHelper.query("er_invoiceorderbill", "batchno,invoicecode,invoicestatus",
                new QFilter[] {new QFilter("id", "in", new Object[] {9144L, 9145L, 9146L})}, "id");
        assertEquals("B550-1 INV-550 4", bills.get(0).getString("batchno") + " " + bills.get(0).getString("invoicecode") + " "
                + bills.get(0).getString("invoicestatus"));
        assertEquals("B55-2 INV-55 3", bills.get(1).getString("batchno") + " " + bills.get(1).getString("invoicecode") + " "
                + bills.get(1).getString("invoicestatus"));
        // Bill B55-9 gets no invoice, so its empty code leaves two spaces, and its status stays
        // "2".
        assertEquals("B55-9  2", bills.get(2).getString("batchno") + " " + bills.get(2).getString("invoicecode") + " "
                + bills.get(2).getString("invoicestatus"));
    }
}
