package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Associating receipt bills ("cas_recbill") with a repayment bill by hand. The repayment bill lists
 * them in its entry "recentry" ("recbillid"); "buildrelationway" tells how it came to them: "1"
 * pushed to the receipt bills, "2" associated by hand. A receipt bill associated by hand names the
 * repayment bill in "sourcebilltype" and "sourcebillid".
 */
public class RepaymentAssociateUtil {

    public static final String REPAYMENT_BILL = "er_repaymentbill";
    public static final String REC_BILL = "cas_recbill";
    public static final String APP_ID = "10MYBGBYHXDU";
    public static final String PERM_ASSOCIATE = "associaterecbill";

    private RepaymentAssociateUtil() {
    }

    /** Whether the repayment bill was pushed to its receipt bills (so they cannot be associated by hand). */
    public static boolean hasBOTPRelation(DynamicObject repaymentBill) {
        // A null bill, or one without the field, counts as not pushed.
        if (repaymentBill == null || !repaymentBill.containsProperty("buildrelationway")) {
            return false;
        }
        return "1".equals(repaymentBill.getString("buildrelationway"));
    }

    /** Whether the current user may associate receipt bills with bills of the view's entity. */
    public static boolean hasPermissionForAssoiate(IFormView view) {
        long userId = RequestContext.get().getCurrUserId();
        long orgId = RequestContext.get().getOrgId();
        // Falls back to the repayment bill's entity when the view has none. Any nonzero result of
        // the check counts as permission granted.
        String entityId = view.getEntityId() == null ? REPAYMENT_BILL : view.getEntityId();
        return PermissionServiceHelper.checkPermission(userId, orgId, APP_ID, entityId, PERM_ASSOCIATE) != 0;
    }

    /** Removes the entry rows of the receipt bills; true when a row was removed. */
    public static boolean delRecEntry(DynamicObjectCollection recEntries, List<Long> recBillIds) {
        if (recBillIds == null || recBillIds.isEmpty()) {
            return false;
        }
        // Rows are collected first and removed afterwards, so the collection is not changed while
        // it is being iterated.
        List<DynamicObject> toRemove = new ArrayList<>();
        for (DynamicObject row : recEntries) {
            if (recBillIds.contains(row.getLong("recbillid"))) {
                toRemove.add(row);
            }
        }
        recEntries.removeAll(toRemove);
        return !toRemove.isEmpty();
    }

    /** Adds entry rows for the chosen receipt bills of the given ids; true when a row was added. */
    public static boolean fillRecEntry(DynamicObjectCollection recEntries, List<Object> recBills, List<Long> recBillIds) {
        // Receipt bills whose id is not among recBillIds are skipped. Each call adds a new row per
        // matching bill, even when one for that bill is already listed.
        if (recBillIds == null || recBillIds.isEmpty() || recBills == null) {
            return false;
        }
        boolean added = false;
        for (Object obj : recBills) {
            // Every element must be a DynamicObject, or the cast throws.
            DynamicObject recBill = (DynamicObject) obj;
            if (!recBillIds.contains(recBill.getLong("id"))) {
                continue;
            }
            DynamicObject row = recEntries.addNew();
            row.set("recbillid", recBill.getLong("id"));
            row.set("recbillno", recBill.get("billno"));
            // A field missing on either side is left unset. The row's local amount comes from
            // "localamt" and its original amount from "actrecamt".
            setIfPresent(row, "reccurrency", recBill, "currency");
            setIfPresent(row, "recexchangerate", recBill, "exchangerate");
            setIfPresent(row, "oriactrecamt", recBill, "actrecamt");
            setIfPresent(row, "actrecamt", recBill, "localamt");
            setIfPresent(row, "payeedate", recBill, "bizdate");
            added = true;
        }
        return added;
    }

    private static void setIfPresent(DynamicObject row, String field, DynamicObject source, String sourceField) {
        if (row.containsProperty(field) && source.containsProperty(sourceField)) {
            row.set(field, source.get(sourceField));
        }
    }

    /** The receipt bills of the rows name their repayment bill. */
    public static void buildBOTPRelation(DynamicObjectCollection recEntries) {
        if (recEntries == null || recEntries.isEmpty()) {
            return;
        }
        // Rows with receipt bill id 0, or without a parent bill, are skipped. A receipt bill
        // listed twice keeps the parent of its last row.
        Map<Long, Long> recToRepayment = new HashMap<>();
        for (DynamicObject row : recEntries) {
            Object parent = row.getParent();
            if (parent instanceof DynamicObject && row.getLong("recbillid") != 0L) {
                recToRepayment.put(row.getLong("recbillid"), ErCommonUtils.getPk(parent));
            }
        }
        if (recToRepayment.isEmpty()) {
            return;
        }
        // Only the two source fields are loaded and changed, and all bills are saved in one call.
        DynamicObject[] recBills = BusinessDataServiceHelper.load(REC_BILL, "id,sourcebilltype,sourcebillid",
            new QFilter[] {new QFilter("id", "in", recToRepayment.keySet())});
        for (DynamicObject recBill : recBills) {
            recBill.set("sourcebilltype", REPAYMENT_BILL);
            recBill.set("sourcebillid", recToRepayment.get(ErCommonUtils.getPk(recBill)));
        }
        SaveServiceHelper.save(recBills);
    }

    /** The receipt bills no longer name the repayment bill. */
    public static void removeBOTPRelation(Long repaymentBillId, Long[] recBillIds) {
        if (recBillIds == null || recBillIds.length == 0) {
            return;
        }
        // Only receipt bills that still name this repayment bill are cleared, so bills naming
        // another source are left as they are.
        QFilter filter = new QFilter("id", "in", Arrays.asList(recBillIds));
        filter.and(new QFilter("sourcebillid", "=", repaymentBillId));
        DynamicObject[] recBills = BusinessDataServiceHelper.load(REC_BILL, "id,sourcebilltype,sourcebillid", new QFilter[] {filter});
        for (DynamicObject recBill : recBills) {
            // A cleared bill names no source: type null and id 0.
            recBill.set("sourcebilltype", null);
            recBill.set("sourcebillid", 0L);
        }
        SaveServiceHelper.save(recBills);
    }
}
