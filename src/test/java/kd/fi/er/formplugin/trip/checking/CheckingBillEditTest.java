package kd.fi.er.formplugin.trip.checking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.formplugin.Fixtures;
import kd.fi.er.formplugin.trip.BehindLicence;

public class CheckingBillEditTest {

    @Test
    public void confirmListsEveryBillOfTheSameMonthlyNumber() {
        // Bills group by the part of the number before the dash. CK77-1 and CK77-2 form one group,
        // and CK78-1 is another.
        BehindLicence.save("er_checkingbill", "billnum", "CK77-1");
        DynamicObject bill = BehindLicence.save("er_checkingbill", "billnum", "CK77-2");
        BehindLicence.save("er_checkingbill", "billnum", "CK78-1");

        FormView view = BehindLicence.open("er_checkingbill", bill.getPkValue(), null);
        view.click("bar_confirm");

        assertEquals(1, view.getPrompts().size());
        String message = view.getPrompts().get(0).getMessage();
        assertTrue(message, message.contains("CK77-1") && message.contains("CK77-2"));
        assertFalse(message, message.contains("CK78-1"));
        // answerConfirm later addresses this prompt by its callback id "ok".
        assertEquals("ok", view.getPrompts().get(0).getCallBack().getCallBackId());
    }

    @Test
    public void confirmingAuditedBillsConfirmsTheirWholeGroup() {
        // Status "2" is audited and "3" is confirmed.
        DynamicObject first = BehindLicence.save("er_checkingbill", "billnum", "CK76-1", "billstatusname", "2");
        DynamicObject bill = BehindLicence.save("er_checkingbill", "billnum", "CK76-2", "billstatusname", "2");
        // CK761-1 starts with the same characters but has a different part before the dash, so it
        // stays outside the group.
        DynamicObject other = BehindLicence.save("er_checkingbill", "billnum", "CK761-1", "billstatusname", "2");

        FormView view = BehindLicence.open("er_checkingbill", bill.getPkValue(), null);
        view.click("bar_confirm");
        view.answerConfirm("ok", MessageBoxResult.Yes);

        assertEquals("3", BusinessDataServiceHelper.loadSingle(first.getPkValue(), "er_checkingbill").getString("billstatusname"));
        assertEquals("3", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "er_checkingbill").getString("billstatusname"));
        assertEquals("2", BusinessDataServiceHelper.loadSingle(other.getPkValue(), "er_checkingbill").getString("billstatusname"));
    }

    @Test
    public void aBillOfAnUnauditedGroupIsNotConfirmed() {
        // One unaudited bill (status "1") blocks the whole group, including the audited bill.
        BehindLicence.save("er_checkingbill", "billnum", "CK75-1", "billstatusname", "1");
        DynamicObject bill = BehindLicence.save("er_checkingbill", "billnum", "CK75-2", "billstatusname", "2");

        FormView view = BehindLicence.open("er_checkingbill", bill.getPkValue(), null);
        view.click("bar_confirm");
        view.answerConfirm("ok", MessageBoxResult.Yes);

        assertTrue(view.getShown().toString(), view.getShown().toString().contains("已审核的月结账单才允许确认"));
        assertEquals("2", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "er_checkingbill").getString("billstatusname"));
    }

    @Test
    public void billWithSettlementDetailsIsNotDeleted() {
        // Settlement details are found in the entity named by formid, through checkingbillnum.
        DynamicObject bill = BehindLicence.save("er_checkingbill", "billnum", "CK79-1", "formid", "er_planecheckingbill");
        BehindLicence.save("er_planecheckingbill", "checkingbillnum", "CK79-1");

        FormView view = BehindLicence.open("er_checkingbill", bill.getPkValue(), null);
        view.click("bar_del");

        assertTrue(view.getShown().toString(), view.getShown().toString().contains("月结账单存在结算明细，不能删除"));

        // Deleting from the list must be refused the same way as deleting from the form.
        FormView list = BehindLicence.openList("er_checkingbill");
        List<ListSelectedRow> rows = ((AbstractListView) list).getCurrentListAllRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            if (bill.getPkValue().equals(rows.get(i).getPrimaryKeyValue())) {
                Fixtures.act(list, "select " + i, "op delete");
            }
        }
        assertTrue(list.getShown().toString(), list.getShown().toString().contains("月结账单存在结算明细，不能删除"));
        assertTrue(BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "er_checkingbill") != null);
    }

    @Test
    public void billWithoutSettlementDetailsIsDeletedFromItsForm() {
        // With no detail carrying CK74-1, the delete goes through.
        DynamicObject bill = BehindLicence.save("er_checkingbill", "billnum", "CK74-1", "formid", "er_planecheckingbill");

        FormView view = BehindLicence.open("er_checkingbill", bill.getPkValue(), null);
        view.click("bar_del");

        assertTrue(view.getShown().toString(), view.getShown().toString().contains("operation delete: success"));
        assertFalse(QueryServiceHelper.exists("er_checkingbill", bill.getPkValue()));
    }
}
