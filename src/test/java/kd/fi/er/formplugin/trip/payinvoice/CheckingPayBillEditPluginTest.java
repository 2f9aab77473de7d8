package kd.fi.er.formplugin.trip.payinvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.trip.BehindLicence;

public class CheckingPayBillEditPluginTest {

    @Test
    public void checkingPayBillIsRefusedWithoutTheTripLicence() {
        assertTrue(Start.open("er_checkingpaybill", null).isRefused());
    }

    @Test
    public void drawingStatementsOpensTheChoiceForTheCompanyAndSupplier() {
        DynamicObject supplier = BehindLicence.save("er_biz_info", "number", "CP_SUP", "name", "Pay supplier", "enable", "0");
        FormView view = BehindLicence.open("er_checkingpaybill", null, null);
        view.getModel().setValue("company", kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(100001L, "bos_org"));
        view.getModel().setValue("server", "CP_SUP");

        view.invokeOperation("drawchecking");

        List<FormShowParameter> shown = view.getShownForms();
        FormShowParameter choice = shown.get(shown.size() - 1);
        assertEquals("er_confirmcheckingpay", choice.getFormId());
        assertEquals(100001L, ((Number) choice.getCustomParam("settlemain")).longValue());
        assertEquals(supplier.getPkValue(), choice.getCustomParam("server"));
        assertNotNull(choice.getCustomParam("period"));
        assertNotNull(choice.getCloseCallBack());
    }
}
