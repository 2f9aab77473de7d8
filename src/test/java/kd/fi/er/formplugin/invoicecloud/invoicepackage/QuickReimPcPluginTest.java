/*
 * Tests the quick reimbursement PC form. It checks the messages shown to a user without a company,
 * the business item panel filled from fixture data, and the bill that the next step opens. The
 * first test swaps the RequestContext user only for the duration of the open call. The other tests
 * read the custom parameters of the last shown form, or open that form as a child to read its
 * model.
 */
package kd.fi.er.formplugin.invoicecloud.invoicepackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class QuickReimPcPluginTest {

    @Test
    public void aUserWithoutCompanyIsAskedToSwitchCompanyAndGetsNoBusinessItems() {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", "quick-nocompany");
        user.set("name", "quick-nocompany");
        SaveServiceHelper.save(new DynamicObject[] {user});
        // The signed-in user is saved so that the finally block can restore it, even if opening
        // the form throws, and later tests keep the original user.
        String signedIn = RequestContext.get().getUserId();
        RequestContext.get().setUserId(String.valueOf(user.getPkValue()));
        FormView view;
        try {
            view = Start.open("er_quickreimpc", null);
        } finally {
            RequestContext.get().setUserId(signedIn);
        }
        // The form still opens for a user without a company; it reports the problem through shown
        // messages instead.
        assertFalse(view.isRefused());
        String shown = view.getShown().toString();
        assertTrue(shown, shown.contains("当前公司未找到可用的费用承担公司，请切换公司"));
        assertTrue(shown, shown.contains("未找到申请人公司"));
        // With no company, the "more" control is hidden and no reimconfig is cached.
        assertEquals(Boolean.FALSE, view.getVisible().get("more"));
        assertEquals(null, view.getPageCache().get("reimconfig"));
    }

    @Test
    public void chosenBusinessItemOpensItsBillWithTheApplierAndItsBusinessItem() {
        Fixtures.load("invoicecloud/quickreim.json");
        FormView view = Start.open("er_quickreimpc", null);
        Container panel = view.getControl("bizitempanel");
        // The panel's "items" property lists the business item ids as strings, in display order.
        assertEquals(Arrays.asList("9201", "9202", "9203"), panel.getProperties().get("items"));
        // Clicking next with no item chosen only shows a prompt.
        Fixtures.act(view, "itemclick next");
        assertTrue(view.getShown().toString(), view.getShown().toString().contains("请选择业务事项"));
        Fixtures.act(view, "click 9202", "itemclick next");
        // The most recently shown form is the one the next click opened.
        FormShowParameter bill = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("er_dailyreimbursebill", bill.getFormId());
        assertEquals("BZ01", bill.getCustomParams().get("bizitem"));
        // The applier, cost company and currency custom parameters are Long values, so they
        // compare against long literals.
        assertEquals(100001L, bill.getCustomParams().get("quickreim_applier"));
        assertEquals(100001L, bill.getCustomParams().get("quickreim_costcompany"));
        assertEquals(1L, bill.getCustomParams().get("quickreim_currency"));
    }

    @Test
    public void aPublicBusinessItemOpensThePublicReimbursementWithThatItem() {
        Fixtures.load("invoicecloud/quickreim.json");
        FormView view = Start.open("er_quickreimpc", null);
        Fixtures.act(view, "click 9203", "itemclick next");
        // Opens the shown parameter as a real child form, so its model's bizitem can be read.
        FormView bill = Start.openChild(view, view.getShownForms().get(view.getShownForms().size() - 1));
        assertEquals("er_publicreimbursebill", bill.getFormId());
        assertEquals("BZ02", ((DynamicObject) bill.getModel().getValue("bizitem")).getString("number"));
    }
}
