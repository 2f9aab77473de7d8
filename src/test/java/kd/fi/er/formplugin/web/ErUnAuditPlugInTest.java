/*
 * Checks un-audit from the reimbursement list. Each un-audit opens a child dialog that asks for an
 * opinion. A confirmed opinion is stored in unauditmsg with the time and the user, newest first.
 * The bill with key 941001 is found on the list by its key, because its row index is not fixed.
 */
package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class ErUnAuditPlugInTest {

    /** Un-audit from the list (its toolbar button, or the operation) asks for an opinion and keeps the newest first; a dialog closed without one leaves the bill audited. */
    @Test
    public void anAuditedBillIsUnauditedFromTheListWithAnOpinion() {
        Fixtures.load("web/unaudit.json");
        AbstractListView list = (AbstractListView) Start.openList("er_dailyreimbursebill");
        int row = 0;
        // The loop walks the rows until the key matches, so the bill must be on the list.
        while (!Long.valueOf(941001L).equals(list.getCurrentListAllRowCollection().get(row).getPrimaryKeyValue())) {
            row++;
        }
        Fixtures.act(list, "select " + row, "itemclick bar_unaudit", "child", "set msg wrong amount", "click btnok");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(941001L, "er_dailyreimbursebill");
        // After the first un-audit the status is "B".
        assertEquals("B", bill.getString("billstatus"));
        String first = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d admin 反审核意见：wrong amount";
        assertTrue(bill.getString("unauditmsg"), bill.getString("unauditmsg").matches(first));

        // A second round stores "wrong date". The third opinion dialog is left with back, so that
        // un-audit does not happen and the status stays "E" from the last audit.
        Fixtures.act(list, "op audit", "op unaudit", "child", "set msg wrong date", "click btnok", "op audit", "op unaudit", "child", "back");
        bill = BusinessDataServiceHelper.loadSingle(941001L, "er_dailyreimbursebill");
        assertEquals("E", bill.getString("billstatus"));
        String both = bill.getString("unauditmsg");
        // The newer opinion comes first, joined to the older one by CR LF, and each entry follows
        // the same time and user pattern.
        assertTrue(both, both.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d admin 反审核意见：wrong date\r\n" + first));
    }
}
