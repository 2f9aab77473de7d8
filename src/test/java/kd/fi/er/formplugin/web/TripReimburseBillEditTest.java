package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;

public class TripReimburseBillEditTest {

    @Test
    public void addExpenseOpensTheItemChoiceForTheBillAndItsCompany() {
        FormView view = Start.open("er_tripreimbursebill", null);
        assertFalse(view.getShown().toString(), view.isRefused());
        view.getModel().setValue("company", 100001L);

        view.click("addexpense");

        List<FormShowParameter> shown = view.getShownForms();
        FormShowParameter choice = shown.get(shown.size() - 1);
        assertEquals("er_chooseexpenseitem", choice.getFormId());
        assertEquals(100001L, ((Number) choice.getCustomParam("companyid")).longValue());
        assertEquals(view.getModel().getValue("formid"), choice.getCustomParam("formid"));
    }

    @Test
    public void aCardStyleUserIsKeptOutOfTheGridStyleBill() {
        FormView view = Start.open("er_tripreimbill_grid", null);
        assertTrue(view.isRefused());
        assertTrue(view.getShown().toString(), view.getShown().toString().contains("表格式差旅报销单使用范围"));
    }
}
