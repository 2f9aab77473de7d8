package kd.fi.er.formplugin.web.tripstandard.util;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Seat grades of a trip expense when its expense item changes, on the page that edits one
 * expense (row index -1: the page's own fields), or on row rowIndex of its expense entry.
 */
public class PlaneSeatUtil {

    private static final String[] VEHICLE_ATTRIBUTES = {"2", "4", "7"};

    private PlaneSeatUtil() {
    }

    /**
     * Seat grades chosen for another kind of vehicle are dropped; a vehicle expense without seat
     * grades, taken from a trip order or a standard ("1" or "3"), gets those of its standard.
     */
    public static void refreshSeatGradeByTripExpItemChange(IFormView view, Object oldValue, Object newValue, int rowIndex) {
        IDataModel model = view.getModel();
        // Pages without the multiple seat grade field are left alone.
        if (model.getProperty("mulseatgrade") == null) {
            return;
        }
        String oldAttribute = oldValue instanceof DynamicObject ? ((DynamicObject) oldValue).getString("attribute") : null;
        String newAttribute = newValue instanceof DynamicObject ? ((DynamicObject) newValue).getString("attribute") : null;
        DynamicObjectCollection chosen = (DynamicObjectCollection) getValue(model, "mulseatgrade", rowIndex);
        // Chosen grades are kept only when both items have the same attribute. A missing attribute
        // on either side clears them.
        if ((newAttribute == null || oldAttribute == null || !oldAttribute.equals(newAttribute))
                && chosen != null && !chosen.isEmpty()) {
            setValue(model, "mulseatgrade", null, rowIndex);
        }
        // Only vehicle items get seat grades from their standard.
        if (newAttribute == null || !Arrays.asList(VEHICLE_ATTRIBUTES).contains(newAttribute)) {
            return;
        }
        // Without an itemfrom field, no standard grades are filled in.
        Object itemFrom = model.getProperty("itemfrom") == null ? null : getValue(model, "itemfrom", rowIndex);
        if ("1".equals(itemFrom) || "3".equals(itemFrom)) {
            // Parent index -1 means a header or top-level row. A null entry id accepts whatever
            // row is found.
            TripVehicleStandardUtils.setExpenseSeatGrade(model, null, -1, rowIndex, newAttribute);
        }
    }

    private static Object getValue(IDataModel model, String key, int rowIndex) {
        return rowIndex < 0 ? model.getValue(key) : model.getValue(key, rowIndex);
    }

    private static void setValue(IDataModel model, String key, Object value, int rowIndex) {
        if (rowIndex < 0) {
            model.setValue(key, value);
        } else {
            model.setValue(key, value, rowIndex);
        }
    }
}
