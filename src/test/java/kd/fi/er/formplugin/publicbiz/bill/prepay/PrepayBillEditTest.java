/*
 * Fills two expense rows on a new prepayment bill through the fixture script and saves it. It then
 * checks that the head totals and the second row's balance follow the entered amounts.
 */
package kd.fi.er.formplugin.publicbiz.bill.prepay;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class PrepayBillEditTest {

    @Test
    public void twoRowsTotalTheirAmounts() {
        Fixtures.load("publicbiz/items.json");
        FormView view = Start.open("er_prepaybill", null);
        Fixtures.act(view, "addrow expenseentryentity", "set expenseitem 5201 0", "set expenseamount 300 0",
                "addrow expenseentryentity", "set expenseitem 5201 1", "set expenseamount 200 1", "op save");
        IDataModel model = view.getModel();
        // 300 + 200 gives 500 for both the approved amount and the loan amount.
        assertEquals(0, new BigDecimal("500").compareTo((BigDecimal) model.getValue("approveamount")));
        assertEquals(0, new BigDecimal("500").compareTo((BigDecimal) model.getValue("loanamount")));
        // Row 1's balance equals its own entered amount of 200.
        assertEquals(0, new BigDecimal("200").compareTo((BigDecimal) model.getValue("expebalanceamount", 1)));
    }
}
