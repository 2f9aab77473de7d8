/*
 * Fills a vehicle expense row's seat grades (mulseatgrade) from the grades its standard allows
 * (stdseatgrade), but only when the row has none chosen. rowOf finds the row's data entity at one
 * of three positions: the header, a top-level entryentity row, or an entryentity row nested under
 * a tripentry row. setExpenseSeatGrade then writes the value through the setValue overload that
 * matches the same position, so the page sees the change.
 */
package kd.fi.er.formplugin.web.tripstandard.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Vehicle standards of the expense rows of trip bills.
 */
public class TripVehicleStandardUtils {

    private TripVehicleStandardUtils() {
    }

    /**
     * A vehicle row without seat grades takes the seat grades its standard allows (stdseatgrade).
     * The row is row curIndex under trip row parentIndex; a negative row index means the header
     * of a page that edits one row.
     */
    public static void setExpenseSeatGrade(IDataModel model, Long detailEntryId, int parentIndex, int curIndex, String attribute) {
        DynamicObject row = rowOf(model, parentIndex, curIndex);
        if (row == null || !row.getDataEntityType().getProperties().containsKey("stdseatgrade")) {
            return;
        }
        // A given detailEntryId guards against writing to a different row: a row whose id differs
        // is skipped, while a row without an id yet still passes.
        if (detailEntryId != null && row.getPkValue() != null && !String.valueOf(detailEntryId).equals(String.valueOf(row.getPkValue()))) {
            return;
        }
        DynamicObjectCollection chosen = row.getDynamicObjectCollection("mulseatgrade");
        // Seat grades already on the row are never overwritten.
        if (chosen != null && !chosen.isEmpty()) {
            return;
        }
        List<Object> gradeIds = new ArrayList<>();
        for (DynamicObject std : row.getDynamicObjectCollection("stdseatgrade")) {
            DynamicObject grade = std.getDynamicObject("fbasedataid");
            // A standard grade is kept when no attribute is given, when the grade has no attribute
            // property, or when its attribute equals the vehicle's; for example, attribute "2"
            // keeps only grades whose attribute is "2".
            if (grade != null && (attribute == null || !grade.getDataEntityType().getProperties().containsKey("attribute")
                    || attribute.equals(grade.getString("attribute")))) {
                gradeIds.add(grade.getPkValue());
            }
        }
        if (gradeIds.isEmpty()) {
            return;
        }
        Object[] value = gradeIds.toArray();
        if (curIndex < 0) {
            model.setValue("mulseatgrade", value);
        } else if (parentIndex < 0) {
            model.setValue("mulseatgrade", value, curIndex);
        } else {
            model.setValue("mulseatgrade", value, curIndex, parentIndex);
        }
    }

    private static DynamicObject rowOf(IDataModel model, int parentIndex, int curIndex) {
        // With a negative curIndex, the bill itself stands for the row.
        DynamicObject bill = model.getDataEntity(true);
        if (curIndex < 0) {
            return bill;
        }
        if (parentIndex < 0) {
            DynamicObjectCollection rows = model.getEntryEntity("entryentity");
            return rows != null && curIndex < rows.size() ? rows.get(curIndex) : null;
        }
        DynamicObjectCollection trips = bill.getDynamicObjectCollection("tripentry");
        // An out-of-range index gives null, so setExpenseSeatGrade does nothing.
        if (parentIndex >= trips.size()) {
            return null;
        }
        DynamicObjectCollection rows = trips.get(parentIndex).getDynamicObjectCollection("entryentity");
        return curIndex < rows.size() ? rows.get(curIndex) : null;
    }
}
