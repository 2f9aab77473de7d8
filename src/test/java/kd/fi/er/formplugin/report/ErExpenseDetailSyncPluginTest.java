/*
 * Saves two daily reimbursements with one 88 expense row each, one in status E and one in status
 * A. It presses OK on the expense-data sync form. It then checks that only the status E bill has
 * its row copied into the expense detail report, with its amount.
 */
package kd.fi.er.formplugin.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ErExpenseDetailSyncPluginTest {

    /**
     * Saves a daily reimbursement in the given status with a single expense row approved at 88.
     */
    private static DynamicObject reimbursement(String billno, String status) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("er_dailyreimbursebill");
        bill.set("billno", billno);
        bill.set("billstatus", status);
        bill.getDynamicObjectCollection("expenseentryentity").addNew().set("expeapproveamount", new BigDecimal("88"));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    /**
     * Queries the report's bill number and amount for the rows whose bill id is the given bill's
     * key.
     */
    private static DynamicObjectCollection details(DynamicObject bill) {
        return QueryServiceHelper.query("er_expensedetail", "billno, oriamount",
                new QFilter[] {new QFilter("billid", "=", bill.getPkValue())});
    }

    @Test
    public void okCopiesTheApprovedBillsExpenseRowsIntoTheReport() {
        DynamicObject approved = reimbursement("DR-SYNC-E", "E");
        DynamicObject draft = reimbursement("DR-SYNC-A", "A");

        FormView view = Start.open("er_expensedata_sync", null);
        view.click("btnok");
        assertTrue(view.isClosed());
        // Confirming closes the form and hands back true to its caller.
        assertEquals(Boolean.TRUE, view.getReturnData());
        DynamicObjectCollection copied = details(approved);
        // The status E bill has exactly one report row, carrying the 88.
        assertEquals(1, copied.size());
        assertEquals(0, new BigDecimal("88").compareTo(copied.get(0).getBigDecimal("oriamount")));
        // The status A bill has no report rows.
        assertTrue(details(draft).isEmpty());
    }
}
