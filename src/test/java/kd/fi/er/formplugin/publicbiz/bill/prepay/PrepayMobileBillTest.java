package kd.fi.er.formplugin.publicbiz.bill.prepay;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Start;
import kd.fi.er.formplugin.Fixtures;

public class PrepayMobileBillTest {

    /** The mobile prepay takes each expense row through its expense page, and totals them. */
    @Test
    public void mobilePrepayTakesTwoRowsThroughItsExpensePage() {
        Fixtures.load("publicbiz/items.json");
        Start start = Start.on(Start.open("er_prepaybill_mob", null), new PrintStream(new ByteArrayOutputStream(), true));
        // One pass for each amount; each pass adds one expense row.
        for (String amount : new String[] {"300", "200"}) {
            for (String line : new String[] {"click btn_expense_add", "child er_prepay_expense_entry",
                    "set expenseitem 5201 0", "set expenseamount " + amount + " 0", "click btn_save"}) {
                start.perform(line);
            }
        }
        IDataModel model = start.view().getModel();
        // After the last save, the bill's own mobile form is current again.
        assertEquals("er_prepaybill_mob", start.view().getFormId());
        assertEquals(2, model.getEntryRowCount("expenseentryentity"));
        // 300 + 200 = 500.
        assertEquals(0, new BigDecimal("500").compareTo((BigDecimal) model.getValue("approveamount")));
        assertEquals(0, new BigDecimal("200").compareTo((BigDecimal) model.getValue("expenseamount", 1)));
    }
}
