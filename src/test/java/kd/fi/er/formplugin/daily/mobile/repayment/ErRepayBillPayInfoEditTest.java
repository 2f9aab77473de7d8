package kd.fi.er.formplugin.daily.mobile.repayment;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;

public class ErRepayBillPayInfoEditTest {

    /** The mobile repayment opens as a bill of its own applier; its payer page takes the bill's payer over. */
    @Test
    public void mobileRepaymentOpensWithItsApplierAndItsPayerPageCopiesTheBill() {
        FormView bill = Start.open("er_repaymentbill_mob", null);
        assertEquals(100001L, ((DynamicObject) bill.getModel().getValue("applier")).getPkValue());
        assertEquals(100001L, ((DynamicObject) bill.getModel().getValue("company")).getPkValue());

        FormView payer = Start.open("er_repaypayinfo_mb", null);
        assertEquals(100001L, ((DynamicObject) payer.getModel().getValue("company")).getPkValue());
        assertEquals("er_payeer", payer.getModel().getValue("payertype"));
    }
}
