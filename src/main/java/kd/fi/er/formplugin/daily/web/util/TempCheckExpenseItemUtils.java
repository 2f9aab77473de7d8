/*
 * Clears expense items that the new cost department may not use. checkExpenseItemTripHead runs
 * checkExpenseItemTrip once per trip row. checkExpenseItemTrip goes through the expense rows
 * nested under one trip row, or hands over to checkExpenseItemDaily when the expense item field is
 * not in the nested entry. The daily check defers to ExpenseItemServiceHelper; the trip check runs
 * its own query through isOpenToDept.
 */
package kd.fi.er.formplugin.daily.web.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * When the department bearing the cost changes, expense items that are not open to the new
 * department are cleared.
 */
public class TempCheckExpenseItemUtils {

    private static final String TRIP_ENTRY = "tripentry";
    private static final String TRIP_EXPENSE_ENTRY = "entryentity";
    private static final String EXPENSE_ITEM = "expenseitem";

    private TempCheckExpenseItemUtils() {
    }

    /**
     * Daily bills: the expense item of the expense row.
     */
    public static void checkExpenseItemDaily(DynamicObject costDept, IDataModel model, IFormView view, int rowIndex) {
        Long expItemId = ErCommonUtils.getPk(model.getValue(EXPENSE_ITEM, rowIndex));
        // A row with no expense item has nothing to clear.
        if (expItemId == null) {
            return;
        }
        if (!ExpenseItemServiceHelper.checkExpenseItem(model, rowIndex, expItemId)) {
            model.setValue(EXPENSE_ITEM, null, rowIndex);
        }
    }

    /**
     * Trip bills: the expense items of the expense rows under trip row rowIndex, whose cost
     * department has changed.
     */
    public static void checkExpenseItemTrip(DynamicObject costDept, IDataModel model, IFormView view, int rowIndex) {
        // A negative row index, as from no selected row, changes nothing.
        if (costDept == null || rowIndex < 0 || model.getProperty(EXPENSE_ITEM) == null) {
            return;
        }
        // When the item field's entry is not the nested trip expense entry, rowIndex addresses the
        // item's own entry, so the daily check applies.
        if (!TRIP_EXPENSE_ENTRY.equals(model.getProperty(EXPENSE_ITEM).getParent().getName())) {
            checkExpenseItemDaily(costDept, model, view, rowIndex);
            return;
        }
        String entityId = model.getDataEntityType().getName();
        // A trip row index past the last row is ignored.
        if (rowIndex >= model.getEntryRowCount(TRIP_ENTRY)) {
            return;
        }
        // getValue(key, i, rowIndex) reads sub-row i of trip row rowIndex. For example, trip row 2
        // with three expense rows checks sub-rows 0, 1 and 2 of parent 2.
        int count = model.getEntryEntity(TRIP_ENTRY).get(rowIndex).getDynamicObjectCollection(TRIP_EXPENSE_ENTRY).size();
        for (int i = 0; i < count; i++) {
            Long expItemId = ErCommonUtils.getPk(model.getValue(EXPENSE_ITEM, i, rowIndex));
            if (expItemId != null && !isOpenToDept(entityId, (Long) costDept.getPkValue(), expItemId)) {
                model.setValue(EXPENSE_ITEM, null, i, rowIndex);
            }
        }
    }

    /**
     * Trip bills whose cost department is on the header: every expense row of every trip.
     */
    public static void checkExpenseItemTripHead(DynamicObject costDept, IDataModel model, IFormView view) {
        if (costDept == null || model.getProperty(EXPENSE_ITEM) == null) {
            return;
        }
        int tripCount = model.getEntryRowCount(TRIP_ENTRY);
        for (int tripIndex = 0; tripIndex < tripCount; tripIndex++) {
            checkExpenseItemTrip(costDept, model, view, tripIndex);
        }
    }

    private static boolean isOpenToDept(String entityId, Long costDeptId, Long expItemId) {
        QFilter filter = ExpenseItemServiceHelper.getRelExpItemsFilter(entityId, costDeptId);
        // With no relation filter the item is open to every department, so it is kept.
        if (filter == null) {
            return true;
        }
        QFilter byId = new QFilter("id", "=", expItemId);
        // The item is open only if a query that holds both the relation filter and its id finds a
        // row.
        return !QueryServiceHelper.query("er_expenseitemedit", "id", new QFilter[]{filter, byId}).isEmpty();
    }
}
