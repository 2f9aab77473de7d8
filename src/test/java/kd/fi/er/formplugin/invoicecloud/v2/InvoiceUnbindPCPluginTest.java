/*
 * Checks that the invoice-unbind page signs its embedded frame address with the client id and the
 * tax number of the invoice-cloud setting loaded from the fixture.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.form.control.IFrame;
import kd.bos.host.Start;
import kd.fi.er.formplugin.Fixtures;

public class InvoiceUnbindPCPluginTest {

    @Test
    public void theUnbindPageSignsWithTheCloudSettingOfTheSignedInOrganisation() {
        Fixtures.load("invoicecloud/twoinvoices.json");
        String src = ((IFrame) Start.open("er_invoiceunbind", null).getControl("iframeap")).getSrc();
        // The trailing ampersand makes a longer tax number fail the match.
        assertTrue(src, src.contains("client_id=er-client&tin=91440300MA5ABCDE1X&"));
    }
}
