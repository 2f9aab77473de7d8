package kd.fi.er.formplugin.daily.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class DailyReimbursementTest {

    @Test
    public void twoExpenseRowsArePaidToThePickedPayeeThenSavedAndSubmitted() {
        Fixtures.load("daily/payees.json");
        FormView view = Start.open("er_dailyreimbursebill", null);
        Fixtures.act(view, "set expenseitem 18001 0", "set expenseamount 120.50 0",
                "addrow expenseentryentity", "set expenseitem 18001 1", "set expenseamount 80 1");
        assertTrue(Fixtures.act(view, "f7 payer 0").contains("billFormId=er_payeer"));
        Fixtures.act(view, "pick payer 18702 0");
        IDataModel model = view.getModel();
        assertEquals(2, model.getEntryRowCount("expenseentryentity"));
        assertEquals(0, new BigDecimal("200.50").compareTo((BigDecimal) model.getValue("expenseamount")));
        assertEquals(0, new BigDecimal("200.50").compareTo((BigDecimal) model.getValue("reimburseamount")));
        assertEquals("¥200.50", ((Label) view.getControl("totalencashamountlabel")).getText());
        assertEquals(0, new BigDecimal("200.50").compareTo((BigDecimal) model.getValue("receiveamount", 0)));
        assertEquals("6222000011112222", model.getValue("payeraccount", 0));
        assertEquals("张三", model.getValue("payername", 0));
        assertEquals(18801L, ((DynamicObject) model.getValue("payerbank", 0)).getPkValue());
        assertEquals(2L, ((DynamicObject) model.getValue("paymode", 0)).getPkValue());
        Fixtures.act(view, "op save", "op submit");
        assertEquals("B", model.getValue("billstatus"));
    }

    @Test
    public void aRedOffsetRowIsMarkedAndKeepsNoInvoiceNumber() {
        FormView view = Start.open("er_dailyreimbursebill", null);
        Fixtures.act(view, "set expenseamount 100 0", "set adjustmenttype isredoffset", "addrow expenseentryentity");
        IDataModel model = view.getModel();
        assertEquals(Boolean.TRUE, model.getValue("expisredoffset", 1));
        assertEquals("", model.getValue("invoiceno_entry", 1));
    }

    /** The bill opens in the application of its form; its loan view opens that application's loan report. */
    @Test
    public void theLoanViewOpensTheLoanReportOfTheBillsApplication() {
        FormView view = Start.open("er_dailyreimbursebill", null);
        String printed = Fixtures.act(view, "itemclick bar_viewloan", "child");
        assertTrue(printed, printed.contains("FormView(er_employee_loan_repay_fi"));
    }
}
