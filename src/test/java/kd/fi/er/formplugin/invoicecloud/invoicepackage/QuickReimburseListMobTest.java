/*
 * Tests the mobile quick reimbursement list: the fixture's business items fill reimtypeblock, and
 * clicking one shows the daily reimbursement bill with that item's number as a custom parameter.
 */
package kd.fi.er.formplugin.invoicecloud.invoicepackage;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class QuickReimburseListMobTest {

    @Test
    public void theBusinessItemsWithAnInvoiceOperationFillTheBlockAndOneOpensItsBill() {
        Fixtures.load("invoicecloud/quickreim.json");
        FormView view = Start.open("er_quickreimmob", null);
        // Item 9203, which the PC panel lists from the same fixture, does not appear in this
        // block.
        assertEquals(Arrays.asList("9201", "9202"), ((Container) view.getControl("reimtypeblock")).getProperties().get("items"));
        Fixtures.act(view, "click 9201");
        FormShowParameter bill = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("er_dailyreimbursebill", bill.getFormId());
        assertEquals("BZ01", bill.getCustomParams().get("bizitem"));
    }
}
