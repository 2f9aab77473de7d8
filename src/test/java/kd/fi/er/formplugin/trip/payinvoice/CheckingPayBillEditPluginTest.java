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
import kd.bos.mvc.list.AbstractListView;
import kd.fi.er.formplugin.Fixtures;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.fi.er.formplugin.trip.BehindLicence;

public class CheckingPayBillEditPluginTest {

    @Test
    public void checkingPayBillIsRefusedWithoutTheTripLicence() {
        // Opened through Start rather than BehindLicence, so the trip licence is missing and this
        // one message is all that is shown.
        FormView view = Start.open("er_checkingpaybill", null);
        assertTrue(view.isRefused());
        assertEquals("[refused: 没有“ESC_TRAIS”的许可，请联系管理员。]", view.getShown().toString());
    }

    @Test
    public void theStatementListTheChoiceShowsIsRefusedWithoutTheTripLicence() {
        // The choice page opens behind the licence, but the bos_listf7 statement list that its OK
        // opens as a child is checked again and refused.
        String shown = Fixtures.act(BehindLicence.open("er_confirmcheckingpay", null, null), "itemclick btnok", "child");
        assertTrue(shown, shown.contains("form bos_listf7 refused\nshown: refused: 没有“ESC_TRAIS”的许可，请联系管理员。"));
    }

    @Test
    public void drawingStatementsOpensTheChoiceForTheCompanyAndSupplier() {
        // The supplier is disabled ("enable" "0") yet is still found by its number when statements
        // are drawn.
        DynamicObject supplier = BehindLicence.save("er_biz_info", "number", "CP_SUP", "name", "Pay supplier", "enable", "0");
        FormView view = BehindLicence.open("er_checkingpaybill", null, null);
        view.getModel().setValue("company", kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(100001L, "bos_org"));
        view.getModel().setValue("server", "CP_SUP");

        // drawchecking opens the choice with the company as settlemain, the supplier's primary key
        // as server, a period, and a close callback that brings the chosen statements back to the
        // bill.
        view.invokeOperation("drawchecking");

        List<FormShowParameter> shown = view.getShownForms();
        FormShowParameter choice = shown.get(shown.size() - 1);
        assertEquals("er_confirmcheckingpay", choice.getFormId());
        assertEquals(100001L, ((Number) choice.getCustomParam("settlemain")).longValue());
        assertEquals(supplier.getPkValue(), choice.getCustomParam("server"));
        assertNotNull(choice.getCustomParam("period"));
        assertNotNull(choice.getCloseCallBack());
    }

    @Test
    public void theChoiceListsTheStatementsOfTheSupplierCompanyAndMonth() {
        Fixtures.load("trip/checkingpay.json");
        FormView bill = BehindLicence.open("er_checkingpaybill", null, null);
        // Here the company is set by its primary key alone instead of a loaded org.
        bill.getModel().setValue("company", 100001L);
        bill.getModel().setValue("server", "PAYSUP");
        bill.invokeOperation("drawchecking");
        FormView choice = BehindLicence.openChild(bill, bill.getShownForms().get(bill.getShownForms().size() - 1));
        assertEquals("PAYSUP", ((DynamicObject) choice.getModel().getValue("server")).getString("number"));
        assertEquals(100001L, ((DynamicObject) choice.getModel().getValue("settlemain")).getPkValue());

        // Worked example: period 2026-11-15 lists the fixture statements 9511 and 9512 for this
        // supplier, company and month, in that order.
        Fixtures.act(choice, "set perioddate 2026-11-15", "itemclick btnok");
        FormView statements = BehindLicence.openChild(choice, choice.getShownForms().get(choice.getShownForms().size() - 1));
        List<Object> listed = new java.util.ArrayList<>();
        for (ListSelectedRow row : ((AbstractListView) statements).getCurrentListAllRowCollection()) {
            listed.add(row.getPrimaryKeyValue());
        }
        assertEquals(java.util.Arrays.asList(9511L, 9512L), listed);
    }
}
