/*
 * Tests invoice selection on the in-one daily reimbursement bill. The toolbar item opens the cloud
 * page, a custom event on that page returns serial numbers, and the bill gains one invoice row and
 * one expense row. A wrong client secret makes the bill show a signature failure without adding
 * rows. With no cloud setting, only a message appears. Cleanup in finally blocks deletes the
 * setting with the fixture's tax number and clears a parameter, so the state does not carry over
 * to other tests.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.Fixtures;

public class ImportInvoiceForDailyReimPCInOneExpenseItemTest {

    private static Start openBill() {
        // Output is sent to a discarded stream, and the Start is returned so that tests can move
        // between the bill and its children.
        return Start.on(Start.open("er_dailyreimbursebill_inone", null), new PrintStream(new ByteArrayOutputStream()));
    }

    /** The invoice cloud (started by the start) answers from its invoices of the company's tax number. */
    @Test
    public void invoicesChosenInTheCloudPageBecomeInvoiceAndExpenseRows() throws Exception {
        Fixtures.load("invoicecloud/cloudinvoices.json");
        try {
            Start start = openBill();
            // The bill is captured before the Start moves to the page, because it is read after
            // the event.
            FormView bill = start.view();

            start.perform("itemclick selectinvoiceallinone tbmain");
            start.perform("child er_invoicecloudpage_pc");
            FormView page = start.view();
            assertEquals("er_invoicecloudpage_pc", page.getFormId());
            // The event fires on the page, and its result flows back into the bill captured
            // earlier.
            start.perform("customevent invoicecloudpage invoicecloudmsg {\"success\":true,\"serialNo\":\"SN-1\"}");

            assertEquals(1, bill.getModel().getEntryRowCount("invoiceentry"));
            DynamicObject invoice = bill.getModel().getEntryRowEntity("invoiceentry", 0);
            assertEquals("SN-1", invoice.getString("serialno"));
            // The invoice total of 113 becomes the single expense row's amount.
            assertEquals(0, new BigDecimal("113").compareTo(invoice.getBigDecimal("totalamount")));
            assertEquals(1, bill.getModel().getEntryRowCount("expenseentryentity"));
            DynamicObject expense = bill.getModel().getEntryRowEntity("expenseentryentity", 0);
            assertEquals(0, new BigDecimal("113").compareTo(expense.getBigDecimal("expenseamount")));
            assertEquals("0001", expense.getString("invoiceno_entry"));
        } finally {
            // Clears org 100001's invoiceentrycurrency parameter and deletes the setting by tax
            // number, so later tests start with no cloud setting.
            ErCommonUtils.saveEMParameter(100001L, "invoiceentrycurrency", null);
            MemoryStore.delete("er_invoicecloudcfg", new QFilter[] {new QFilter("taxregnum", "=", "91440300MA5ABCDE1X")});
        }
    }

    /** The cloud answers the signed requests of its own clients (invoicecloud_client) only: a wrong secret in the company's setting is refused. */
    @Test
    public void theCloudRefusesAWrongSecret() {
        Fixtures.load("invoicecloud/cloudinvoices.json");
        // Loads the setting record with id 9499 and overwrites its client secret.
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(9499L, "er_invoicecloudcfg");
        cfg.set("clientsecret", "not-the-secret");
        SaveServiceHelper.save(new DynamicObject[] {cfg});
        try {
            Start start = openBill();
            FormView bill = start.view();
            start.perform("itemclick selectinvoiceallinone tbmain");
            // Skips the page and closes the selectinvoiceallinone callback directly, with state
            // "0" and serial SN-1 as return data.
            start.perform("close selectinvoiceallinone {\"state\":\"0\",\"msg\":\"SN-1\"}");
            assertTrue(bill.getShown().toString(), bill.getShown().toString().contains("签名校验失败"));
            // The refused signature leaves the bill with no invoice rows.
            assertEquals(0, bill.getModel().getEntryRowCount("invoiceentry"));
        } finally {
            MemoryStore.delete("er_invoicecloudcfg", new QFilter[] {new QFilter("taxregnum", "=", "91440300MA5ABCDE1X")});
        }
    }

    @Test
    public void withoutAnInvoiceCloudSettingNoPageOpens() {
        Start start = openBill();
        start.perform("itemclick selectinvoiceallinone tbmain");
        FormView bill = start.view();
        assertTrue(bill.getShown().toString(), bill.getShown().toString().contains("当前组织未启用发票云"));
        // No form was shown, so no cloud page was opened.
        assertTrue(bill.getShownForms().isEmpty());
    }
}
