/*
 * Works on a reimbursement form's data model: it totals the expense rows' write-off, copies a
 * trip's summed deductible tax onto that trip row, collects seat grade names from ticket invoices,
 * and fills a row's multi-select seat grades with the matching standard records. The map from
 * getSeatGrade is shaped for setSeatGrades, which merges the names under both keys before querying
 * "er_seatgradestd" by name. The methods that change the model do nothing when the form lacks the
 * fields they use.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reimbursement sums and the seat grades that invoices of tickets give.
 */
public class ReimburseUtils {

    public static final String SEAT_PLANE = "plane";
    public static final String SEAT_TRAIN = "train";
    private static final String SEAT_GRADE_ENTITY = "er_seatgradestd";

    private ReimburseUtils() {
    }

    /** The total write-off ("offsetamount") of the expense rows. */
    public static BigDecimal sumOffsetAmount(IDataModel model, IFormView view) {
        // A form without the expense entry or its offset field gets zero instead of an entry sum.
        if (model.getProperty("expenseentryentity") == null || model.getProperty("offsetamount") == null) {
            return BigDecimal.ZERO;
        }
        return AmountUtils.getEntryAmount(model, "expenseentryentity", "offsetamount");
    }

    /** The trip's deductible tax follows its expense rows. */
    public static void sumTripDeduxibleAmount(IDataModel model, int tripIndex) {
        // A negative trip index is ignored, so no row is written.
        if (model.getProperty("tripdeductibletax") == null || tripIndex < 0) {
            return;
        }
        DynamicObjectCollection trips = model.getEntryEntity("tripentry");
        // An index past the last trip is ignored, which keeps trips.get from failing.
        if (tripIndex >= trips.size()) {
            return;
        }
        // The trip's expense rows sit in the sub-entry "entryentity" under that trip row.
        DynamicObjectCollection rows = trips.get(tripIndex).getDynamicObjectCollection("entryentity");
        // Writing at tripIndex changes only this trip's total.
        model.setValue("tripdeductibletax", AmountChangeUtil.sumAmountBy(rows, "deductibletax"), tripIndex);
    }

    /** The seat grades of the ticket invoices: "plane" the cabin grades, "train" the seat grades. */
    public static Map<String, Set<String>> getSeatGrade(List<DynamicObject> invoices) {
        // Holds at most two keys, "plane" and "train"; a null invoice list gives an empty map.
        Map<String, Set<String>> grades = new HashMap<>(4);
        if (invoices == null) {
            return grades;
        }
        for (DynamicObject invoice : invoices) {
            // Blank values are skipped and the rest are trimmed, so values that differ only by
            // surrounding spaces collapse into one set entry.
            if (invoice.containsProperty("seatgrade") && StringUtils.isNotBlank(invoice.getString("seatgrade"))) {
                // computeIfAbsent adds a key only when some invoice has that grade, so callers
                // cannot assume both keys exist.
                grades.computeIfAbsent(SEAT_PLANE, k -> new HashSet<>()).add(invoice.getString("seatgrade").trim());
            }
            if (invoice.containsProperty("trainseat") && StringUtils.isNotBlank(invoice.getString("trainseat"))) {
                grades.computeIfAbsent(SEAT_TRAIN, k -> new HashSet<>()).add(invoice.getString("trainseat").trim());
            }
        }
        return grades;
    }

    /** The row's seat grades ("mulseatgrade") become the standard seat grades of those names. */
    public static void setSeatGrades(IDataModel model, int rowIndex, int parentRowIndex, Map<String, Set<String>> seatGrades) {
        if (seatGrades == null || seatGrades.isEmpty() || model.getProperty("mulseatgrade") == null) {
            return;
        }
        // Plane and train names are pooled; the key plays no part in the lookup, and a name under
        // both keys is queried once.
        Set<String> names = new HashSet<>();
        for (Set<String> grades : seatGrades.values()) {
            names.addAll(grades);
        }
        if (names.isEmpty()) {
            return;
        }
        List<Object> ids = new ArrayList<>();
        // Every seat grade record whose name is in the pool contributes its id, so two records
        // sharing a name both end up selected.
        for (DynamicObject grade : QueryServiceHelper.query(SEAT_GRADE_ENTITY, "id", new QFilter[] {new QFilter("name", "in", names)})) {
            ids.add(grade.get("id"));
        }
        // When no name matches, the row keeps its current seat grades instead of being cleared.
        if (ids.isEmpty()) {
            return;
        }
        // A negative parent index means the row is in a top-level entry; otherwise it is a
        // sub-entry row under parentRowIndex.
        if (parentRowIndex < 0) {
            model.setValue("mulseatgrade", ids.toArray(), rowIndex);
        } else {
            model.setValue("mulseatgrade", ids.toArray(), rowIndex, parentRowIndex);
        }
    }
}
