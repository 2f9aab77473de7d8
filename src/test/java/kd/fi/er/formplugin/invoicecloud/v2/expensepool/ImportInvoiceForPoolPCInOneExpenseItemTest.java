/*
 * Drives the expense-record bill through the all-in-one invoice selection. Clicking the menu item
 * opens the cloud child page, and a custom message carrying two serial numbers is posted back to
 * it. After that the bill must hold two invoice rows and their summed amount. The invoice-cloud
 * setting row is deleted in finally, so later tests start without it.
 */
package kd.fi.er.formplugin.invoicecloud.v2.expensepool;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.data.MemoryStore;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Start;
import kd.bos.orm.query.QFilter;
import kd.fi.er.formplugin.Fixtures;

public class ImportInvoiceForPoolPCInOneExpenseItemTest {

    /** Two invoices (113 and 212) chosen in the cloud page make one expense record of 325. */
    @Test
    public void twoInvoicesMakeOneExpenseRecord() {
        Fixtures.load("invoicecloud/twoinvoices.json");
        try {
            Start start = Start.on(Start.open("er_expense_recordbill", null), new PrintStream(new ByteArrayOutputStream(), true));
            for (String line : new String[] {"itemclick selectinvoiceallinone", "child er_invoicecloudpage_pc",
                    "customevent htmlap invoicecloudmsg {\"success\":true,\"serialNo\":\"SN-21,SN-22\"}"}) {
                start.perform(line);
            }
            IDataModel model = start.view().getModel();
            assertEquals(2, model.getEntryRowCount("invoiceentry"));
            // compareTo, not equals, so a scale difference such as 325.00 still passes; 113 + 212
            // = 325.
            assertEquals(0, new BigDecimal("325").compareTo((BigDecimal) model.getValue("expenseamount")));
        } finally {
            MemoryStore.delete("er_invoicecloudcfg", new QFilter[] {new QFilter("taxregnum", "=", "91440300MA5ABCDE1X")});
        }
    }
}
