/*
 * Tests the discard dialog of the plane settlement list. The dialog helper selects the given
 * settlements on the list, runs an operation and opens the last form the list showed. The first
 * test checks that a reason is required and that discarding updates the settlements, their detail
 * row and their statement. The second test checks that the linked orders lose their confirmation.
 */
package kd.fi.er.formplugin.trip.checking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.formplugin.Fixtures;
import kd.fi.er.formplugin.trip.BehindLicence;

public class ErSettlementDialogPluginTest {

    /** The dialog the settlement list shows for the chosen settlements (their ids go in a set). */
    private static FormView dialog(String operation, Object... settlementIds) {
        FormView list = BehindLicence.openList("er_planecheckingbill");
        List<ListSelectedRow> rows = ((AbstractListView) list).getCurrentListAllRowCollection();
        List<String> chosen = new java.util.ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            // Row indices, not keys, go into the select step. Because contains uses equals, each
            // id must have the same type as the list's primary key values. For example, ids found
            // at rows 3 and 5 give the step "select 3,5".
            if (java.util.Arrays.asList(settlementIds).contains(rows.get(i).getPrimaryKeyValue())) {
                chosen.add(String.valueOf(i));
            }
        }
        Fixtures.act(list, "select " + String.join(",", chosen), "op " + operation);
        // The dialog is the last form the list showed after the operation, and it is opened as a
        // child of the list.
        return BehindLicence.openChild(list, list.getShownForms().get(list.getShownForms().size() - 1));
    }

    @Test
    public void discardingTwoSettlementsMarksThemAndTheirDetailsAndBalancesTheirStatement() {
        DynamicObject statement = BehindLicence.save("er_checkingbill", "billnum", "CK90-1", "billstatusname", "2");
        DynamicObject settlement = BehindLicence.save("er_planecheckingbill", "ordernum", "SD-1", "totalamount",
                new BigDecimal("350"), "checkingbillnum", "CK90-1", "isbalance", "2", "isreconciliation", Boolean.FALSE);
        DynamicObject other = BehindLicence.save("er_planecheckingbill", "ordernum", "SD-2", "totalamount",
                new BigDecimal("120"), "checkingbillnum", "CK90-1", "isbalance", "2", "isreconciliation", Boolean.FALSE);
        DynamicObject detail = BehindLicence.save("er_allcheckingbill", "checkingid", String.valueOf(settlement.getPkValue()),
                "isbalance", "1", "isreconciliation", Boolean.TRUE);

        FormView view = dialog("distory", settlement.getPkValue(), other.getPkValue());
        view.click("btnok");
        // The first OK comes with an empty reason, so the prompt asking for a reason is expected.
        assertTrue(view.getShown().toString(), view.getShown().toString().contains("请输入原因"));

        view.getModel().setValue("reason", "wrong amount");
        view.click("btnok");

        // Both chosen settlements get status "3", the typed reason as their balance remark, and
        // the reconciliation flag set.
        for (DynamicObject chosen : new DynamicObject[] {settlement, other}) {
            DynamicObject s = BusinessDataServiceHelper.loadSingle(chosen.getPkValue(), "er_planecheckingbill");
            assertEquals("3", s.getString("isbalance"));
            assertEquals("wrong amount", s.getString("balanceremark"));
            assertTrue(s.getBoolean("isreconciliation"));
        }
        // The detail row, whose checkingid holds the settlement key as text, gets status "3" and
        // has its reconciliation flag cleared.
        DynamicObject d = BusinessDataServiceHelper.loadSingle(detail.getPkValue(), "er_allcheckingbill");
        assertEquals("3", d.getString("isbalance"));
        assertEquals(Boolean.FALSE, d.getBoolean("isreconciliation"));
        // The statement numbered CK90-1, which both settlements name, ends with result 1.
        assertEquals(1, BusinessDataServiceHelper.loadSingle(statement.getPkValue(), "er_checkingbill").getInt("result"));
    }

    /** Discarding a settlement frees the order it is linked to through its all-order row. */
    @Test
    public void discardingASettlementFreesTheOrderItIsLinkedTo() {
        DynamicObject order = BehindLicence.save("er_planebill", "ordernum", "PL-91", "isconfirm", Boolean.TRUE);
        DynamicObject allOrder = BehindLicence.save("er_allorderbill", "ordernum", "PL-91", "orderid", order.getPkValue(),
                "isconfirm", Boolean.TRUE);
        // The settlement points to the all-order row through allorderbase, and that row holds the
        // plane order's key in orderid; the discard follows this chain.
        DynamicObject settlement = BehindLicence.save("er_planecheckingbill", "ordernum", "SD-91", "totalamount",
                new BigDecimal("80"), "checkingbillnum", "CK91-1", "isbalance", "2", "allorderbase", allOrder);

        FormView view = dialog("distory", settlement.getPkValue());
        view.getModel().setValue("reason", "wrong order");
        view.click("btnok");

        // Both confirmation flags were saved as true above and must be false after the discard.
        assertFalse(BusinessDataServiceHelper.loadSingle(allOrder.getPkValue(), "er_allorderbill").getBoolean("isconfirm"));
        assertFalse(BusinessDataServiceHelper.loadSingle(order.getPkValue(), "er_planebill").getBoolean("isconfirm"));
    }
}
