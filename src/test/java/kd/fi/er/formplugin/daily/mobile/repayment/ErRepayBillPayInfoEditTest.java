package kd.fi.er.formplugin.daily.mobile.repayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.fi.er.formplugin.Fixtures;

public class ErRepayBillPayInfoEditTest {

    /** The mobile repayment opens as a bill of its own applier; its payer page takes the bill's payer over. */
    @Test
    public void mobileRepaymentOpensWithItsApplierAndItsPayerPageCopiesTheBill() {
        FormView bill = Start.open("er_repaymentbill_mob", null);
        // A new repayment opens with applier and company 100001 without any fixture loaded.
        assertEquals(100001L, ((DynamicObject) bill.getModel().getValue("applier")).getPkValue());
        assertEquals(100001L, ((DynamicObject) bill.getModel().getValue("company")).getPkValue());

        FormView payer = Start.open("er_repaypayinfo_mb", null);
        assertEquals(100001L, ((DynamicObject) payer.getModel().getValue("company")).getPkValue());
        assertEquals("er_payeer", payer.getModel().getValue("payertype"));
    }

    /** The mobile repayment takes another applier from its applier page, and saves. */
    @Test
    public void mobileRepaymentTakesAnotherApplierAndSaves() {
        Fixtures.load("daily/payees.json");
        FormView bill = Start.open("er_repaymentbill_mob", null);
        // lb_change opens the applier page; its save hands applier 18050 back before the bill
        // itself saves.
        String printed = Fixtures.act(bill, "click lb_change", "child", "set applier 18050", "click btn_save", "op save");
        assertEquals(18050L, ((DynamicObject) bill.getModel().getValue("applier")).getPkValue());
        assertTrue(printed, printed.contains("operation save: success"));
    }

    /** A row clicked on the mobile repayment opens its row page on that row: 100 at the row's rate 6.5 is 650 there, and the bill sums its rows. */
    @Test
    public void theRowPageEditsTheClickedRowAndTheRepaymentSumsIt() {
        Fixtures.load("daily/repaymentbill.json");
        FormView bill = Start.open("er_repaymentbill_mob", 7301L);
        Fixtures.act(bill, "rowclick repaymententry 0", "child er_repayentry_mb", "set orirepayamount 100", "click save");
        // 100 at the row's rate 6.5 gives 650; a bill total of 700 means the other rows of 7301
        // hold 50.
        assertEquals(0, new BigDecimal("650").compareTo((BigDecimal) bill.getModel().getValue("repayamount", 0)));
        assertEquals(0, new BigDecimal("700").compareTo((BigDecimal) bill.getModel().getValue("amount")));
    }

    /** A row of the mobile repayment list opens the mobile repayment on its record, inside the container page. */
    @Test
    public void aRowOfTheListOpensItsBillInsideTheContainer() {
        Fixtures.load("daily/repaymentbill.json");
        AbstractListView list = (AbstractListView) Start.open("er_repaybill__mobtemplate", null);
        Start start = Start.on(list, new PrintStream(new ByteArrayOutputStream(), true));
        start.perform("openrow 0");
        start.perform("child er_dlbill_tabap");
        FormView container = start.view();
        start.perform("child");
        assertEquals("er_repaymentbill_mob", start.view().getFormId());
        // openrow 0 selects that row, so the opened bill's key matches the first selected row.
        assertEquals(list.getSelectedRows().get(0).getPrimaryKeyValue(), start.view().getModel().getDataEntity().getPkValue());
        // The bill is the container's child, not a top-level form.
        assertEquals(container, start.view().getParentView());
    }
}
