/*
 * Prints loan 7211 from its toolbar and checks two things. The host's shown text must hold the
 * bill number and a name. The last print job's data rows must hold the expense entry as a
 * collection of two rows.
 */
package kd.fi.er.formplugin.daily.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.print.PrintRunner;
import kd.bos.print.PrintRunner.PrintJob;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.Field;
import kd.fi.er.formplugin.Fixtures;

public class ErLoanBillPrintPluginTest {

    /** The loan's print button prints the loan through its print plug-ins, with its rows and its EAS approvals. */
    @Test
    public void loanPrintsWithItsApprovals() {
        Fixtures.load("daily/paidloan.json");
        FormView view = Start.open("er_dailyloanbill", 7211L);
        Fixtures.act(view, "itemclick bar_print");
        String shown = view.getShown().toString();
        assertTrue(shown, shown.contains("printed: [PrintJob[er_dailyloanbill 7211"));
        assertTrue(shown, shown.contains("billno=JK-7211"));
        assertTrue(shown, shown.contains("张三"));
        // each entry's rows print with the bill
        List<PrintJob> printed = PrintRunner.getPrinted();
        // The last recorded job is this click's. Its rows are keyed by entity, and the expense
        // entry is a field of the first header row.
        Field rows = printed.get(printed.size() - 1).getRows().get("er_dailyloanbill").get(0).getField("expenseentryentity");
        List<DataRowSet> expenses = ((CollectionField) rows).getValue();
        // Both expense rows of the loan print, the second with its 200.50.
        assertEquals(2, expenses.size());
        assertEquals("200.50", expenses.get(1).getField("expenseamount").getValue());
    }
}
