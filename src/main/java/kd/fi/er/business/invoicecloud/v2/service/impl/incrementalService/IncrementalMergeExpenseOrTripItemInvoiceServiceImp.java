/*
 * For each merged expense entry that has an entry id, finds the matching row already on the bill
 * and adds that row's amounts, invoice numbers and other values into the entry through the shared
 * accumulate routine. When the trip flag is set and the model has "tripentry", rows are searched
 * inside each trip's nested "entryentity"; otherwise they are searched in one flat entry
 * collection. Entries with no id, or with no matching row, are left as they are.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

/**
 * PC 端按明细导入的增量处理：合并出的明细对应单据上已有的行时，累加该行已有的金额与发票号
 */
public class IncrementalMergeExpenseOrTripItemInvoiceServiceImp extends IncrementalServiceI {

    private final IDataModel model;
    /**
     * This flag chooses both where rows are searched and which field keys accumulate reads. The
     * two-argument constructor sets it to false.
     */
    private final boolean trip;

    public IncrementalMergeExpenseOrTripItemInvoiceServiceImp(InvoiceContext invoiceContext, IDataModel model) {
        this(invoiceContext, model, false);
    }

    public IncrementalMergeExpenseOrTripItemInvoiceServiceImp(InvoiceContext invoiceContext, IDataModel model, boolean trip) {
        super(invoiceContext);
        this.model = model;
        this.trip = trip;
    }

    @Override
    public void process() {
        for (ExpenseEntryBO bo : invoiceContext.getExpenseEntryBOs()) {
            DynamicObject row = findRow(bo);
            if (row != null) {
                // The reader returns null for any property the row lacks, so add and join treat
                // that value as absent instead of failing.
                accumulate(bo, key -> row.containsProperty(key) ? row.get(key) : null, trip);
            }
        }
    }

    private DynamicObject findRow(ExpenseEntryBO bo) {
        Long entryId = bo.getEntryId();
        if (entryId == null) {
            return null;
        }
        if (trip && hasProperty(model, "tripentry")) {
            DynamicObjectCollection trips = model.getEntryEntity("tripentry");
            for (int tripIndex = 0; tripIndex < trips.size(); tripIndex++) {
                for (DynamicObject item : trips.get(tripIndex).getDynamicObjectCollection("entryentity")) {
                    if (entryId.equals(item.getPkValue())) {
                        // Records which trip entry holds the matched row, by its position in
                        // "tripentry".
                        bo.setParentIndex(tripIndex);
                        return item;
                    }
                }
            }
            return null;
        }
        // If trip is set but the model has no "tripentry", the search falls back to the flat
        // "entryentity". Non-trip bills use "expenseentryentity".
        String entryKey = trip ? "entryentity" : "expenseentryentity";
        if (!hasProperty(model, entryKey)) {
            return null;
        }
        for (DynamicObject row : model.getEntryEntity(entryKey)) {
            if (entryId.equals(row.getPkValue())) {
                return row;
            }
        }
        return null;
    }
}
