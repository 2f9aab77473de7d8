/*
 * Confirmation works in two phases, and each one reloads the number groups from storage. Before
 * the transaction, every stored bill in each group that the selection touches is checked, and the
 * first bill that is not audited cancels the operation. After the transaction, both the selected
 * entities and the reloaded group are set to status 3, and the group is saved.
 */
package kd.fi.er.opplugin.trip;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Confirms monthly checking bills (operation confirmchecking of er_checkingbill): a bill is
 * confirmed together with every bill whose number has the same part before the first "-"; all of
 * them must be audited (status 2), and they end confirmed (status 3).
 */
public class CheckingBillConfirmOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject bill : group(e.getDataEntities())) {
            // The check covers the stored group as well as the selection. If "A-1" is selected
            // while the stored "A-2" still has status 1, the whole operation is cancelled.
            if (!"2".equals(bill.getString("billstatusname"))) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("已审核的月结账单才允许确认，或者账单编号前缀相同的月结账单必须都为已审核才允许同时被确认。",
                        "CheckingBillConfirmOp_1", "fi-er-opplugin"));
                return;
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            bill.set("billstatusname", "3");
        }
        // The group is loaded again from storage, so these objects are not the selected entities
        // set just above.
        DynamicObject[] bills = group(e.getDataEntities());
        for (DynamicObject bill : bills) {
            bill.set("billstatusname", "3");
        }
        SaveServiceHelper.save(bills);
    }

    private static String prefix(String billnum) {
        // The number is cut at the first "-", so "A-1-2" gives "A". A number without "-" is its
        // own prefix, so "A" and "A-1" fall into one group.
        return billnum.contains("-") ? billnum.substring(0, billnum.indexOf('-')) : billnum;
    }

    /** The stored bills of the selected bills' number groups. */
    private static DynamicObject[] group(DynamicObject[] selected) {
        Set<String> prefixes = new LinkedHashSet<>();
        for (DynamicObject bill : selected) {
            // Bills without a number join no group. If no selected bill has a number, the result
            // is empty and nothing is checked or saved.
            if (bill.getString("billnum") != null && !bill.getString("billnum").isEmpty()) {
                prefixes.add(prefix(bill.getString("billnum")));
            }
        }
        List<DynamicObject> found = new ArrayList<>();
        for (String prefix : prefixes) {
            // The like filter also matches numbers that merely start with the prefix, such as
            // "AB-1" for "A", so the exact prefix is compared again below.
            for (DynamicObject bill : BusinessDataServiceHelper.load("er_checkingbill", "id,billnum,billstatusname",
                    new QFilter[] {new QFilter("billnum", "like", prefix + "%")})) {
                if (prefix.equals(prefix(bill.getString("billnum")))) {
                    found.add(bill);
                }
            }
        }
        return found.toArray(new DynamicObject[0]);
    }
}
