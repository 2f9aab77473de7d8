package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class PayeeEditTest {

    @Test
    public void accountNumberLosesItsSpacesAndAnOutsidePayeeNeedsAName() {
        Fixtures.load("web/payee.json");
        FormView view = Start.open("er_payeer", 7501L);
        Fixtures.act(view, "set payeraccount \"6222 3333 4444\"", "op save");
        assertEquals("622233334444", view.getModel().getValue("payeraccount"));
        String shown = view.getShown().toString();
        assertTrue(shown, shown.contains("请填写收款人"));
        assertTrue(shown, shown.contains("operation save cancelled"));
    }
}
