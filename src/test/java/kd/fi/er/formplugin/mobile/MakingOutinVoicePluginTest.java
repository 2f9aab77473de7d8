/*
 * Tests the mobile billing-information page: it starts on the signed-in user's company, number
 * 100001, and picking company 8811 must fill in that company's name, taxpayer id and account from
 * the fixture.
 */
package kd.fi.er.formplugin.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class MakingOutinVoicePluginTest {

    /** The page opens on the user's company; another company chosen shows that company's billing information. */
    @Test
    public void aCompanyChosenShowsItsBillingInformation() {
        Fixtures.load("mobile/tickets_and_billing.json");
        FormView view = Start.open("er_billinginform_m", null);
        IDataModel model = view.getModel();
        assertEquals("100001", ((DynamicObject) model.getValue("companyid")).getString("number"));
        // Setting the company id is what triggers the fill; the same model object is then read
        // again.
        Fixtures.act(view, "set companyid 8811");
        assertEquals("开票公司有限公司", model.getValue("companyname"));
        assertEquals("91440300MA5PLANE1X", model.getValue("taxpayerid"));
        assertEquals("755900000001", model.getValue("account"));
    }
}
