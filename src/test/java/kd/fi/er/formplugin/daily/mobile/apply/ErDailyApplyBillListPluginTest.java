/*
 * Walks the mobile daily application list down to its bill. A Start driver wraps the list, opens
 * the row of record 7401, steps into the tab container and then into the bill. The test then
 * checks the bill's form, record and view status, and that a submit there closes the container.
 */
package kd.fi.er.formplugin.daily.mobile.apply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.host.Start;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.fi.er.formplugin.Fixtures;

public class ErDailyApplyBillListPluginTest {

    /** A row of the mobile application list opens the bill on its record, to view, inside the container; submitted there, it closes the container. */
    @Test
    public void aRowOfTheListOpensItsBillInsideTheContainerThatItsSubmitCloses() {
        Fixtures.load("daily/applybill.json");
        AbstractListView list = (AbstractListView) Start.open("er_dapplybill_mobtemplate", null);
        // Printed output goes to a buffer that is never read; only the views are checked.
        Start start = Start.on(list, new PrintStream(new ByteArrayOutputStream(), true));
        // The search has no bound, so it relies on the fixture holding record 7401.
        int row = 0;
        while (!Long.valueOf(7401L).equals(list.getCurrentListAllRowCollection().get(row).getPrimaryKeyValue())) {
            row++;
        }
        start.perform("openrow " + row);
        start.perform("child er_dlbill_tabap");
        // The container is kept here, because after the next step start.view() returns the bill
        // instead.
        FormView container = start.view();
        start.perform("child");
        BillView bill = (BillView) start.view();
        assertEquals("er_dailyapplybill_mob", bill.getFormId());
        assertEquals(7401L, bill.getModel().getDataEntity().getPkValue());
        assertEquals(BillOperationStatus.VIEW, bill.getBillStatus());
        start.perform("set description trip");
        start.perform("op submit");
        assertTrue(container.isClosed());
    }
}
