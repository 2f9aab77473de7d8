package kd.fi.er.formplugin.paramsetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;

public class ErParamSettingFormPluginTest {

    @Test
    public void switchingTheControlCurrencyWaitsForConfirmation() {
        FormView view = Start.open("er_appparameter", null);
        view.getModel().setValue("personctlcurrency", "CNY");
        assertEquals(1, view.getPrompts().size());
        assertTrue(view.answerConfirm("CHANAGE_CTL_CURRENCY", MessageBoxResult.No));
        assertNull(view.getModel().getValue("personctlcurrency"));

        view.getModel().setValue("deptctlcurrency", "USD");
        assertTrue(view.answerConfirm("CHANAGE_CTL_CURRENCY", MessageBoxResult.Yes));
        assertEquals("USD", view.getModel().getValue("deptctlcurrency"));
        assertTrue(view.getPrompts().isEmpty());
    }
}
