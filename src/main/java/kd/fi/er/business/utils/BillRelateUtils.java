package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * Relations between trip requests and the trip reimbursements drawn from them.
 */
public class BillRelateUtils {

    private static final String TRIP_REQ = "er_tripreqbill";
    private static final String TRIP_REIMBURSE = "er_tripreimbursebill";
    /** Statuses of reimbursements that no longer count: discarded. */
    private static final String DISCARDED = "H";

    private BillRelateUtils() {
    }

    /** The trip reimbursements (id, number, status) drawn from the trip request. */
    public static List<DynamicObject> getExistReimburseBills(Object tripReqId) {
        List<DynamicObject> bills = new ArrayList<>();
        // Takes an id or an object. Without a primary key the result is an empty list and no
        // lookup is made.
        Long reqId = ErCommonUtils.getPk(tripReqId);
        if (reqId == null) {
            return bills;
        }
        // Reimbursements are found through the conversion relations tracked from the request.
        Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(TRIP_REQ, new Long[] {reqId});
        if (targets == null || targets.get(TRIP_REIMBURSE) == null || targets.get(TRIP_REIMBURSE).isEmpty()) {
            return bills;
        }
        // One query loads all related reimbursements.
        DynamicObjectCollection rows = QueryServiceHelper.query(TRIP_REIMBURSE, "id,billno,billstatus",
            new QFilter[] {new QFilter("id", "in", targets.get(TRIP_REIMBURSE))});
        bills.addAll(rows);
        return bills;
    }

    /**
     * Whether the trip request already has a trip reimbursement that counts; the user is told
     * which one.
     */
    public static boolean existReimburse(DynamicObject tripReq, IFormView view) {
        if (tripReq == null) {
            return false;
        }
        for (DynamicObject bill : getExistReimburseBills(tripReq.getPkValue())) {
            // The first related reimbursement whose status is not "H" blocks the request. If all
            // of them are "H", the request can be reimbursed again.
            if (!DISCARDED.equals(bill.getString("billstatus"))) {
                // With no view the check runs without telling the user. The message names the
                // blocking bill's number.
                if (view != null) {
                    view.showTipNotification(String.format(ResManager.loadKDString("该申请单已关联差旅报销单%s，不能再次报销。",
                        "BillRelateUtils_0", "fi-er-business"), bill.getString("billno")));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The multi-select field of the entry holding the one value given (base data row
     * "fbasedataid").
     */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject entry, Object propType, String fieldKey,
        DynamicObject value) {
        DynamicObjectCollection values = entry.getDynamicObjectCollection(fieldKey);
        // Existing values are dropped first, so a null value leaves the field empty.
        values.clear();
        if (value != null) {
            DynamicObject item = values.addNew();
            item.set("fbasedataid", value);
            // The base data object and its id are both set on the row.
            item.set("fbasedataid_id", value.getPkValue());
        }
        return values;
    }

    /**
     * The multi-select field of each trip row of the target bill takes the values of the source
     * trip row it was converted from ("tripentrysourceid").
     */
    public static void getTargetTripentryMulFieldKeyInfoMutiBOTP(String fieldKey, DynamicObject[] sourceBills,
        BillEntityType sourceType, BillEntityType targetType, DynamicObject targetBill) {
        Map<Long, DynamicObject> sourceTrips = new HashMap<>();
        if (sourceBills != null) {
            for (DynamicObject sourceBill : sourceBills) {
                for (DynamicObject trip : sourceBill.getDynamicObjectCollection("tripentry")) {
                    // Source trip rows are keyed by their primary key, matching the target's
                    // tripentrysourceid.
                    sourceTrips.put(ErCommonUtils.getPk(trip), trip);
                }
            }
        }
        for (DynamicObject targetTrip : targetBill.getDynamicObjectCollection("tripentry")) {
            DynamicObject sourceTrip = sourceTrips.get(targetTrip.getLong("tripentrysourceid"));
            // Target rows without a matching source row, or where either row lacks the field, keep
            // their values.
            if (sourceTrip == null || !sourceTrip.containsProperty(fieldKey) || !targetTrip.containsProperty(fieldKey)) {
                continue;
            }
            DynamicObjectCollection targetValues = targetTrip.getDynamicObjectCollection(fieldKey);
            // Values are replaced, not merged.
            targetValues.clear();
            for (DynamicObject sourceValue : sourceTrip.getDynamicObjectCollection(fieldKey)) {
                DynamicObject item = targetValues.addNew();
                item.set("fbasedataid", sourceValue.get("fbasedataid"));
                item.set("fbasedataid_id", sourceValue.get("fbasedataid_id"));
            }
        }
    }
}
