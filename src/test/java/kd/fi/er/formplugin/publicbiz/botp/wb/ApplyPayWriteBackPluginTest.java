/*
 * Pushes a saved public reimbursement to a payment application and adds an account row plus three
 * payment rows. It saves the payment through the save operation and reloads the reimbursement. The
 * write-back is checked by the reimbursement's head pay date, which must be the latest target pay
 * date among the payment rows.
 */
package kd.fi.er.formplugin.publicbiz.botp.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ApplyPayWriteBackPluginTest {

    @Test
    public void savingThePaymentStampsTheLatestPayDateOnTheReimbursement() throws Exception {
        // One format parses both the pay dates that are set and the value that is expected.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject company = BusinessDataServiceHelper.newDynamicObject("bos_org");
        company.set("number", "ORG-WB");
        SaveServiceHelper.save(new DynamicObject[] {company});
        DynamicObject reim = BusinessDataServiceHelper.newDynamicObject("er_publicreimbursebill");
        reim.set("billno", "PR-WB-1");
        reim.set("company", company);
        SaveServiceHelper.save(new DynamicObject[] {reim});

        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("er_publicreimbursebill");
        args.setTargetEntityNumber("er_applypaybill");
        args.setSelectedRows(Collections.singletonList(new ListSelectedRow(reim.getPkValue())));
        ConvertOperationResult pushed = ConvertServiceHelper.push(args);
        // The push must succeed before the generated payment is used.
        assertTrue(pushed.getMessage(), pushed.isSuccess());
        DynamicObject pay = pushed.loadTargetDataObjects(null, null).get(0);
        // The account row refers back to the reimbursement by its bill number.
        pay.getDynamicObjectCollection("accountentry").addNew().set("recsrcbillno", "PR-WB-1");
        pay.getDynamicObjectCollection("caspayentry").addNew().set("targetpaydate", day.parse("2026-03-01"));
        pay.getDynamicObjectCollection("caspayentry").addNew().set("targetpaydate", day.parse("2026-04-15"));
        // The third payment row has no target date; the expected result is still the later of the
        // two dates.
        pay.getDynamicObjectCollection("caspayentry").addNew();

        // Runs the save operation itself, whose write-back is checked below.
        OperationResult saved = OperationServiceHelper.executeOperate("save", "er_applypaybill", new DynamicObject[] {pay},
                OperateOption.create());
        assertTrue(saved.getMessage(), saved.isSuccess());
        // Reloads the reimbursement, so the check sees what the write-back stored.
        DynamicObject after = BusinessDataServiceHelper.loadSingle(reim.getPkValue(), "er_publicreimbursebill");
        // Of the two dated payment rows, the later date is expected.
        assertEquals(day.parse("2026-04-15"), after.getDate("head_paydate"));
    }
}
