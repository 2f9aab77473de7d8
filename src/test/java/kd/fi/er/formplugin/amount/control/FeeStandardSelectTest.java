/*
 * Opens the fee standard selector from the daily reimbursement bill's toolbar and checks two
 * things: its close callback is keyed by its own form id, and clicking fillbill with nothing
 * chosen shows the choose-a-standard message and leaves it open.
 */
package kd.fi.er.formplugin.amount.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class FeeStandardSelectTest {

    @Test
    public void feeStandardSelectorOpensFromTheBillAndWantsAStandardBeforeFilling() {
        Fixtures.load("daily/reimbursebill.json");
        FormView bill = Start.open("er_dailyreimbursebill", 7001L);
        Fixtures.act(bill, "itemclick viewfeestand tbmain");
        // The last shown form is the one that the toolbar click just opened.
        FormView selector = Start.openChild(bill, bill.getShownForms().get(bill.getShownForms().size() - 1));
        assertEquals("er_myfeestandard_sel", selector.getFormId());
        assertEquals("er_myfeestandard_sel", selector.getFormShowParameter().getCloseCallBack().getActionId());
        Fixtures.act(selector, "click fillbill");
        assertTrue(selector.getShown().toString(), selector.getShown().toString().contains("至少需要选择一条费用标准"));
        assertFalse(selector.isClosed());
    }
}
