package kd.fi.er.formplugin.daily.web;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class ErLoanBillPrintPluginTest {

    /** The loan's print button prints the loan through its print plug-ins, with its EAS approvals. */
    @Test
    public void loanPrintsWithItsApprovals() {
        Fixtures.load("daily/paidloan.json");
        FormView view = Start.open("er_dailyloanbill", 7211L);
        Fixtures.act(view, "itemclick bar_print");
        String shown = view.getShown().toString();
        assertTrue(shown, shown.contains("printed: [PrintJob[er_dailyloanbill 7211"));
        assertTrue(shown, shown.contains("billno=JK-7211"));
        assertTrue(shown, shown.contains("张三"));
    }
}
