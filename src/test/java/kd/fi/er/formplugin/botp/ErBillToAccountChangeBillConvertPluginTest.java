package kd.fi.er.formplugin.botp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ErBillToAccountChangeBillConvertPluginTest {

    private static ConvertOperationResult pushReimbursement(String status) {
        DynamicObject company = BusinessDataServiceHelper.newDynamicObject("bos_org");
        SaveServiceHelper.save(new DynamicObject[] {company});
        DynamicObject reim = BusinessDataServiceHelper.newDynamicObject("er_publicreimbursebill");
        reim.set("billno", "PR-AC-" + status);
        reim.set("company", company);
        reim.set("billstatus", status);
        SaveServiceHelper.save(new DynamicObject[] {reim});
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("er_publicreimbursebill");
        args.setTargetEntityNumber("er_accountchangebill");
        args.setSelectedRows(Collections.singletonList(new ListSelectedRow(reim.getPkValue())));
        return ConvertServiceHelper.push(args);
    }

    @Test
    public void onlyABillWaitingForPaymentTakesAnAccountChange() {
        ConvertOperationResult waiting = pushReimbursement("E");
        assertTrue(waiting.getMessage(), waiting.isSuccess());
        assertEquals(1, waiting.loadTargetDataObjects(null, null).size());

        ConvertOperationResult submitted = pushReimbursement("B");
        assertFalse(submitted.isSuccess());
        assertTrue(submitted.getMessage(), String.valueOf(submitted.getMessage() + submitted.getReports()).contains("等待付款"));
    }
}
