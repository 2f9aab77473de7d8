/*
 * Pushes public reimbursement bills to the account change bill through the conversion service and
 * checks when the push is refused. pushReimbursement saves a fresh company and one bill in the
 * given status, then pushes that single bill. The second test instead saves two companies whose
 * storagelimits parameter names the public reimbursement entity, and pushes both of their bills
 * together.
 */
package kd.fi.er.formplugin.botp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class ErBillToAccountChangeBillConvertPluginTest {

    /**
     * Each call saves its own empty company, so two calls never share one. The bill number carries
     * the status, for example PR-AC-E.
     */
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
        // Status E converts and yields one target bill. Status B is refused, with the text about
        // waiting for payment in its message or reports.
        ConvertOperationResult waiting = pushReimbursement("E");
        assertTrue(waiting.getMessage(), waiting.isSuccess());
        assertEquals(1, waiting.loadTargetDataObjects(null, null).size());

        ConvertOperationResult submitted = pushReimbursement("B");
        assertFalse(submitted.isSuccess());
        // The message and the reports are joined so that the text may sit in either of them.
        assertTrue(submitted.getMessage(), String.valueOf(submitted.getMessage() + submitted.getReports()).contains("等待付款"));
    }

    /** Bills of two companies that both hide the payee of their public reimbursements take no account change. */
    @Test
    public void billsOfTwoCompaniesThatHideTheirPayeesTakeNoAccountChange() {
        List<DynamicObject> params = new ArrayList<>();
        List<ListSelectedRow> rows = new ArrayList<>();
        try {
            for (int i = 0; i < 2; i++) {
                DynamicObject company = BusinessDataServiceHelper.newDynamicObject("bos_org");
                SaveServiceHelper.save(new DynamicObject[] {company});
                // The parameter is set per company, keyed by that company's new primary key. Each
                // one is kept so that finally can unset it.
                params.add(Fixtures.parameter((Long) company.getPkValue(), "storagelimits", "er_publicreimbursebill"));
                DynamicObject reim = BusinessDataServiceHelper.newDynamicObject("er_publicreimbursebill");
                reim.set("company", company);
                // Status E converts in the first test, so the refusal here does not come from the
                // status alone.
                reim.set("billstatus", "E");
                SaveServiceHelper.save(new DynamicObject[] {reim});
                rows.add(new ListSelectedRow(reim.getPkValue()));
            }
            PushArgs args = new PushArgs();
            args.setSourceEntityNumber("er_publicreimbursebill");
            args.setTargetEntityNumber("er_accountchangebill");
            args.setSelectedRows(rows);
            ConvertOperationResult result = ConvertServiceHelper.push(args);
            assertFalse(String.valueOf(result.getReports()), result.isSuccess());
        } finally {
            params.forEach(Fixtures::unset);
        }
    }
}
