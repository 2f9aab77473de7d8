package kd.fi.er.formplugin.daily.web;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class ExpenseEntryPluginTest {

    @Test
    public void dailyReimbursementExpenseAmountGivesLocalApprovedAndPayeeAmounts() {
        Fixtures.load("daily/reimbursebill.json");
        FormView view = Start.open("er_dailyreimbursebill", 7001L);
        Fixtures.act(view, "set expenseamount 100.00 0");
        IDataModel model = view.getModel();
        assertEquals(0, new BigDecimal("650").compareTo((BigDecimal) model.getValue("currexpenseamount", 0)));
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) model.getValue("expeapproveamount", 0)));
        assertEquals(0, new BigDecimal("650").compareTo((BigDecimal) model.getValue("expeapprovecurramount", 0)));
        assertEquals(0, new BigDecimal("650").compareTo((BigDecimal) model.getValue("receiveamount", 0)));
    }
}
