/*
 * Tests the page that looks up the vouchers of reimbursement bills and updates the invoice pool
 * with them. Each test either loads fixtures or saves its own bill type, bill, vouchers and
 * tracker links through save. It then puts bill rows on a fresh page, through withRow or through
 * recorded actions, and clicks the query button. Finally it checks the filled rows, the commit
 * summary, or the warning for a bill with no voucher or no number. The first test deletes the
 * invoice-cloud setting it loaded.
 */
package kd.fi.er.formplugin.invoicecloud.voucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class InvoiceVoucherUpdateFormPluginTest {

    /**
     * Builds an object of the given entity from alternating field names and values, then saves it.
     * Values must come in pairs; with an odd count the last name's value is read past the array
     * and throws. The saved object is returned so that its key can be linked by later saves.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * Parses a yyyy-MM-dd text to midnight in the default time zone, so dates built here compare
     * equal to each other exactly.
     */
    private static Date day(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    /**
     * Opens a fresh voucher-update page with one entry row holding the bill number and bill type,
     * ready for the query click.
     */
    private static FormView withRow(String billNo, DynamicObject billType) {
        FormView view = Start.open("er_invoicevoucher_up", null);
        int row = view.getModel().createNewEntryRow("updateentryentity");
        view.getModel().setValue("billno", billNo, row);
        view.getModel().setValue("billtype", billType, row);
        return view;
    }

    /**
     * Performs a toolbar item click and discards whatever the action prints.
     */
    private static void click(FormView view, String item) {
        Start.on(view, new PrintStream(new ByteArrayOutputStream())).perform("itemclick " + item + " toolbarap");
    }

    @Test
    public void theVouchersOfTwoBillsAreFoundAndCommittedAndABillWithoutOneIsWarnedOf() {
        Fixtures.load("invoicecloud/twoinvoices.json", "invoicecloud/voucher.json");
        try {
            FormView view = Start.open("er_invoicevoucher_up", null);
            // Two rows, each given its type and then its number at row indexes 0 and 1, are
            // queried in one click.
            Fixtures.act(view, "addrow updateentryentity", "set billtype 9501 0", "set billno BX-V1 0",
                    "addrow updateentryentity", "set billtype 9501 1", "set billno BX-V2 1", "itemclick queryvoucherinfo toolbarap");
            // The second row's voucher number shows that the lookup matched each row to its own
            // bill.
            assertEquals("V-002", view.getModel().getValue("voucherno", 1));
            String shown = Fixtures.act(view, "itemclick commit toolbarap");
            // The commit summary must report two bills updated and none failed.
            assertTrue(shown, shown.contains("成功更新全票池凭证信息2条，失败0条。"));
            // A third row, for a bill with no voucher, must produce the not-found warning naming
            // that bill.
            shown = Fixtures.act(view, "addrow updateentryentity", "set billtype 9501 2", "set billno BX-V3 2", "itemclick queryvoucherinfo toolbarap");
            assertTrue(shown, shown.contains("未查询到单据编号为 BX-V3 的凭证"));
        } finally {
            MemoryStore.delete("er_invoicecloudcfg", new QFilter[] {new QFilter("taxregnum", "=", "91440300MA5ABCDE1X")});
        }
    }

    @Test
    public void queryFillsTheRowWithTheBillsVoucherAndItsLatestDates() throws Exception {
        // The bill type is a saved entity object whose number is the reimbursement bill's entity
        // name.
        DynamicObject type = save("bos_entityobject", "number", "er_dailyreimbursebill");
        DynamicObject bill = save("er_dailyreimbursebill", "billno", "BX-VOU-1");
        DynamicObject v1 = save("gl_voucher", "billno", "V-001", "bizdate", day("2026-10-03"), "bookeddate", day("2026-10-20"));
        DynamicObject v2 = save("gl_voucher", "billno", "V-002", "bizdate", day("2026-10-09"), "bookeddate", day("2026-10-15"));
        // Two tracker rows link the one bill to both vouchers.
        save("ai_daptracker", "sourcebillid", bill.getPkValue(), "voucherid", v1.getPkValue());
        save("ai_daptracker", "sourcebillid", bill.getPkValue(), "voucherid", v2.getPkValue());

        FormView view = withRow("BX-VOU-1", type);
        click(view, "queryvoucherinfo");

        // One row in, two rows out: the query expands the bill into one row per voucher.
        assertEquals(2, view.getModel().getEntryRowCount("updateentryentity"));
        DynamicObject row = view.getModel().getEntryRowEntity("updateentryentity", 0);
        assertEquals("V-001", row.getString("voucherno"));
        assertEquals(((Number) bill.getPkValue()).longValue(), row.getLong("billid"));
        // Row 0 holds V-001, yet its business date is V-002's 10-09, while its account date is
        // V-001's 10-20. So each date is the latest across the bill's vouchers, not that row's
        // own.
        assertEquals(day("2026-10-20"), row.getDate("accountdate"));
        assertEquals(day("2026-10-09"), row.getDate("businessdate"));
        assertEquals("V-002", view.getModel().getEntryRowEntity("updateentryentity", 1).getString("voucherno"));
    }

    @Test
    public void aBillWithoutVoucherOrWithoutNumberIsReported() {
        DynamicObject type = save("bos_entityobject", "number", "er_dailyreimbursebill");
        save("er_dailyreimbursebill", "billno", "BX-VOU-2");

        FormView view = withRow("BX-VOU-2", type);
        click(view, "queryvoucherinfo");
        // A bill with no tracker link gets a message naming its number.
        assertTrue(view.getShown().toString(), view.getShown().toString().contains("BX-VOU-2 的凭证"));

        // An empty bill number must yield the empty-bill message instead of a lookup.
        FormView empty = withRow("", type);
        click(empty, "queryvoucherinfo");
        assertTrue(empty.getShown().toString().contains("单据为空"));
    }
}
