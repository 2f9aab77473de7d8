/*
 * Drives the mobile daily loan form through a scripted host. Two expense rows are added through
 * the child expense page, and the bill is saved. The test then checks the totals on the mobile
 * model and the rows stored under the web loan entity.
 */
package kd.fi.er.formplugin.daily.mobile.loan;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Start;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ERDailyloanMobileBillPluginTest {

    /**
     * Compares by value so that scale does not matter: 500.5 matches "500.50". The message shows
     * both sides, and a value that is not a BigDecimal fails with a cast exception rather than an
     * assertion message.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    /** The mobile loan takes each expense row through its expense page; the payee receives the whole loan. */
    @Test
    public void mobileLoanTakesTwoRowsThroughItsExpensePage() {
        Start start = Start.on(Start.open("er_dailyloanbill_mob", null), new PrintStream(new ByteArrayOutputStream(), true));
        // Each pass adds one row through the expense page: 300, then 200.50, which together make
        // 500.50.
        for (String amount : new String[] {"300", "200.50"}) {
            for (String line : new String[] {"click btn_expense_add", "child er_loan_expense_entry", "set expenseitem 1 0",
                    "set expenseamount " + amount + " 0", "click btn_save"}) {
                start.perform(line);
            }
        }
        start.perform("op save");
        IDataModel model = start.view().getModel();
        // After the child page's save, control is back on the mobile bill, not on the expense
        // page.
        assertEquals("er_dailyloanbill_mob", start.view().getFormId());
        assertAmount("500.50", model.getValue("loanamount"));
        assertAmount("500.50", model.getValue("receiveamount", 0));
        // The mobile form stores into er_dailyloanbill, so the record is read back under that
        // entity by the key the save gave it.
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(model.getDataEntity().getPkValue(), "er_dailyloanbill");
        assertEquals(2, saved.getDynamicObjectCollection("expenseentryentity").size());
        assertAmount("200.50", saved.getDynamicObjectCollection("expenseentryentity").get(1).get("expeapproveamount"));
    }
}
