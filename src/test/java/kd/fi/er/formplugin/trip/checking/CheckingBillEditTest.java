package kd.fi.er.formplugin.trip.checking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.trip.BehindLicence;

public class CheckingBillEditTest {

    @Test
    public void checkingBillIsRefusedWithoutTheTripLicence() {
        assertTrue(Start.open("er_checkingbill", null).isRefused());
    }

    @Test
    public void confirmListsEveryBillOfTheSameMonthlyNumber() {
        BehindLicence.save("er_checkingbill", "billnum", "CK77-1");
        DynamicObject bill = BehindLicence.save("er_checkingbill", "billnum", "CK77-2");
        BehindLicence.save("er_checkingbill", "billnum", "CK78-1");

        FormView view = BehindLicence.open("er_checkingbill", bill.getPkValue(), null);
        view.click("bar_confirm");

        assertEquals(1, view.getPrompts().size());
        String message = view.getPrompts().get(0).getMessage();
        assertTrue(message, message.contains("CK77-1") && message.contains("CK77-2"));
        assertFalse(message, message.contains("CK78-1"));
        assertEquals("ok", view.getPrompts().get(0).getCallBack().getCallBackId());
    }

    @Test
    public void billWithSettlementDetailsIsNotDeleted() {
        DynamicObject bill = BehindLicence.save("er_checkingbill", "billnum", "CK79-1", "formid", "er_planecheckingbill");
        BehindLicence.save("er_planecheckingbill", "checkingbillnum", "CK79-1");

        FormView view = BehindLicence.open("er_checkingbill", bill.getPkValue(), null);
        view.click("bar_del");

        assertTrue(view.getShown().toString(), view.getShown().toString().contains("月结账单存在结算明细，不能删除"));
    }
}
