/*
 * Tests the invoice cloud setting form. Saving checks the length of the tax number and stores the
 * org, and choosing an org fills the tax number and firm name from that org record.
 */
package kd.fi.er.formplugin.invoicecloud.kingdee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class InvoiceCloudCfgPluginTest {

    @Test
    public void anOrganisationsTaxNumberIsSavedAndA16CharacterOneRefused() {
        FormView view = Start.open("er_invoicecloudcfg", null);
        // act returns the shown text. A 16-character tax number is refused on save.
        String shown = Fixtures.act(view, "set org 100001", "set taxregnum 1234567890123456", "op save");
        assertTrue(shown, shown.contains("企业税号长度应为15,17,18,20，请修改后再保存。"));
        // The same view is corrected to an 18-character number and saved again.
        Fixtures.act(view, "set taxregnum 91440300MA5ABCDE1Y", "op save");
        // Finds the saved record by its tax number and aliases org.id as orgid, so getLong can
        // read it.
        DynamicObject saved = QueryServiceHelper.queryOne("er_invoicecloudcfg", "org.id orgid, taxregnum",
                new QFilter[] {new QFilter("taxregnum", "=", "91440300MA5ABCDE1Y")});
        assertEquals(100001L, saved.getLong("orgid"));
    }

    @Test
    public void choosingTheOrgFillsItsTaxNumberAndCompanyName() {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", "ORG-IC");
        // The org's ftaxregnum and ffirmname are the values the form is expected to copy into
        // taxregnum and firmname.
        org.set("ftaxregnum", "91440300MA5ABCDE1X");
        org.set("ffirmname", "Invoice Cloud Co.");
        SaveServiceHelper.save(new DynamicObject[] {org});

        FormView view = Start.open("er_invoicecloudcfg", null);
        // Setting the org through the model triggers the form's change handling, which fills both
        // fields.
        view.getModel().setValue("org", org);
        assertEquals("91440300MA5ABCDE1X", view.getModel().getValue("taxregnum"));
        assertEquals("Invoice Cloud Co.", view.getModel().getValue("firmname"));
    }
}
