/*
 * Tests the PC invoice cloud page, which turns custom events from its invoicecloudpage control
 * into return data. On success it returns state "0" with the serial numbers as msg and closes. On
 * failure it shows a message and sets no return data. A fresh page is opened per case, because a
 * successful event closes the page.
 */
package kd.fi.er.formplugin.invoicecloud.kingdee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class InvoiceCloudPagePluginPcTest {

    /** The page's licence group (ESC_IFR) is one the licence plug-in leaves unchecked, so it opens from the start. */
    private static FormView openPage() {
        FormView view = Start.open("er_invoicecloudpage_pc", null);
        // Fails fast if the licence check refuses the page.
        assertFalse(view.isRefused());
        return view;
    }

    /** The invoice cloud's page in the form raises an event. */
    private static void send(FormView view, String event, String msg) {
        // The event command is the control key, then the event name, then the JSON message,
        // separated by spaces.
        Fixtures.act(view, "customevent invoicecloudpage " + event + " " + msg);
    }

    @Test
    public void selectedInvoicesGoBackToTheBillAndThePageCloses() {
        FormView view = openPage();
        send(view, "invoicecloudmsg", "{\"success\":true,\"serialNo\":\"SN-1,SN-2\"}");
        @SuppressWarnings("unchecked")
        Map<String, String> back = (Map<String, String>) view.getReturnData();
        assertEquals("0", back.get("state"));
        // The comma-separated serial numbers pass through unchanged as msg.
        assertEquals("SN-1,SN-2", back.get("msg"));
        assertTrue(view.isClosed());
    }

    @Test
    public void serialNumbersFallBackToTheOptionDataAndAFailureIsShown() {
        FormView view = openPage();
        // With no top-level serialNo, the serial numbers are taken from
        // option.data.invoiceSerialNos, and the selectInvoice event name is handled as well.
        send(view, "selectInvoice", "{\"success\":true,\"option\":{\"data\":{\"invoiceSerialNos\":\"SN-9\"}}}");
        assertEquals("SN-9", ((Map<?, ?>) view.getReturnData()).get("msg"));

        FormView failed = openPage();
        send(failed, "invoicecloudmsg", "{\"success\":false}");
        assertTrue(failed.getShown().toString().contains("发票云返回数据格式异常"));
        // A failed answer leaves no return data at all.
        assertEquals(null, failed.getReturnData());
    }
}
