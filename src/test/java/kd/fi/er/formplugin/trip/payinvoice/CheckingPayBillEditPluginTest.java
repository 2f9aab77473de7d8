package kd.fi.er.formplugin.trip.payinvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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

    @Test
    public void twoStatementsAreDrawnWithTheirBalancedRows() {
        Fixtures.load("trip/checkingpay.json");
        FormView bill = BehindLicence.open("er_checkingpaybill", null, null);
        bill.getModel().setValue("company", 100001L);
        bill.getModel().setValue("server", "PAYSUP");
        bill.invokeOperation("drawchecking");
        FormView choice = Start.openChild(bill, bill.getShownForms().get(bill.getShownForms().size() - 1));
        assertEquals("PAYSUP", ((DynamicObject) choice.getModel().getValue("server")).getString("number"));
        assertEquals(100001L, ((DynamicObject) choice.getModel().getValue("settlemain")).getPkValue());

        Fixtures.act(choice, "itemclick btnok");
        ListSelectedRowCollection statements = new ListSelectedRowCollection();
        statements.add(new ListSelectedRow(9511L));
        statements.add(new ListSelectedRow(9512L));
        choice.closeChild("er_checkingbill", statements);

        DynamicObjectCollection rows = bill.getModel().getEntryEntity("entryentity");
        assertEquals(choice.getShown() + " / " + bill.getShown(), 3, rows.size());
        assertEquals("CKP-1", rows.get(0).getString("checkingbillnum"));
        assertEquals(0, new BigDecimal("380").compareTo(rows.stream().map(r -> r.getBigDecimal("actentryamount")).reduce(BigDecimal.ZERO, BigDecimal::add)));
    }
}
