package kd.fi.er.business.share;

import java.util.HashSet;
import java.util.Map;

import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * Expense share bills (er_expensesharebill) made from reimbursements.
 */
public class ShareBillService {

    /**
     * Whether any of the bills already has an expense share bill after it.
     */
    public static boolean checkHasBeforeShareBill(String entityName, Long[] billIds) {
        // No bills means no share bill, and nothing is looked up.
        if (billIds == null || billIds.length == 0) {
            return false;
        }
        // The map is keyed by the entity of the bills found after the given ones.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(entityName, billIds);
        if (targetBills == null) {
            return false;
        }
        HashSet<Long> shareBills = targetBills.get("er_expensesharebill");
        return shareBills != null && !shareBills.isEmpty();
    }
}
