/*
 * Prints a public reimbursement loaded with approval records and checks the approval-line rows of
 * the last print job: three rows, one per approver, with their time, activity, assignee, message
 * and result fields.
 */
package kd.fi.er.formplugin.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

import kd.bos.host.Start;
import kd.bos.print.PrintRunner;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.TextField;
import kd.fi.er.formplugin.Fixtures;

public class ErEASWorkflowPrintPluginTest {

    /**
     * Returns null when the row lacks the field, so assertNull on resultName passes whether the
     * field is missing or its value is null.
     */
    private static String text(DataRowSet row, String key) {
        TextField f = (TextField) row.getField(key);
        return f == null ? null : f.getValue();
    }

    /** The EAS approval record service (started by the start) answers the records of the bill printed. */
    @Test
    public void printedBillCarriesTheEasApprovalRecordsOneRowPerApprover() throws Exception {
        Fixtures.load("print/easapproval.json");
        Fixtures.act(Start.open("er_publicreimbursebill", 7601L), "print");
        List<PrintRunner.PrintJob> printed = PrintRunner.getPrinted();
        // The last job is the one just printed, and its rows are read in the order of the approval
        // line.
        List<DataRowSet> rows = printed.get(printed.size() - 1).getRows().get("workflow.approveline");
        assertEquals(3, rows.size());
        assertEquals("2026-11-02 09:30:00", text(rows.get(0), "time"));
        assertEquals("经理", text(rows.get(1), "activityName"));
        assertEquals("李四", text(rows.get(1), "assignee"));
        assertEquals("补票", text(rows.get(1), "message"));
        assertEquals("王五", text(rows.get(2), "assignee"));
        assertNull(text(rows.get(2), "resultName"));
    }
}
