/*
 * Drives the mobile prepay bill through its expense page and its contract picker, then checks the
 * rows the bill holds. Each expense row is filled on a child expense page and saved back into the
 * bill. Contracts are drawn in by closing the picker with selected rows, and each resulting row
 * carries its own source contract's number.
 */
package kd.fi.er.formplugin.publicbiz.bill.prepay;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class PrepayMobileBillTest {

    /** The mobile prepay takes each expense row through its expense page, and totals them. */
    @Test
    public void mobilePrepayTakesTwoRowsThroughItsExpensePage() {
        Fixtures.load("publicbiz/items.json");
        // Printed output goes to a stream that is never read, so the test reads the view the
        // runner is on.
        Start start = Start.on(Start.open("er_prepaybill_mob", null), new PrintStream(new ByteArrayOutputStream(), true));
        for (String amount : new String[] {"300", "200"}) {
            // Each pass opens the er_prepay_expense_entry page, fills row 0 there and saves.
            // Saving returns to the bill with one more row.
            for (String line : new String[] {"click btn_expense_add", "child er_prepay_expense_entry",
                    "set expenseitem 5201 0", "set expenseamount " + amount + " 0", "click btn_save"}) {
                start.perform(line);
            }
        }
        IDataModel model = start.view().getModel();
        // After the last save the runner is back on the bill. Its approveamount is 300 + 200 =
        // 500, and row 1 holds the second amount.
        assertEquals("er_prepaybill_mob", start.view().getFormId());
        assertEquals(2, model.getEntryRowCount("expenseentryentity"));
        assertEquals(0, new BigDecimal("500").compareTo((BigDecimal) model.getValue("approveamount")));
        assertEquals(0, new BigDecimal("200").compareTo((BigDecimal) model.getValue("expenseamount", 1)));
    }

    /** A contract drawn in, each expense row without a contract number takes its own source contract's. */
    @Test
    public void aRowWithoutContractNumberTakesItsOwnSourceContract() {
        Fixtures.load("publicbiz/contractchange.json", "publicbiz/prepaycontracts.json");
        FormView view = Start.open("er_prepaybill_mob", 931301L);
        Fixtures.act(view, "click btn_reimcontract_add");
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(8844L));
        // closeChild acts as the picker closing under the select_reimcontract_bill action with
        // contract 8844 selected.
        view.closeChild("select_reimcontract_bill", picked);
        // Row 0 keeps CT-WB-1, and row 1 takes the number and name of contract 8844, its own
        // source.
        assertEquals("CT-WB-1", view.getModel().getValue("entrycontractno", 0));
        assertEquals("CT-WB-2 合同二", view.getModel().getValue("entrycontractno", 1) + " " + view.getModel().getValue("entrycontractname", 1));
    }
}
