/*
 * For a mobile import done per detail, finds one existing detail row on the bill view and
 * accumulates it into the first merged detail. parentIndex chooses the source: a non-negative
 * value means a trip item under that trip, and a negative value means an expense row. An
 * out-of-range index, or a missing view, entry or detail, ends the step without any change. Before
 * accumulate reads the row's fields, the detail takes the row's id when it is a non-zero Long, and
 * for trips it also takes the trip index.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

/**
 * 移动端按明细导入的增量处理：累加单据上第 index 行费用明细（parentIndex 不小于 0 时为该行程下的差旅明细）
 * 已有的金额与发票号
 */
public class IncrementalMergeExpenseOrTripItemInvoiceForMobServiceImp extends IncrementalServiceI {

    private final int index;
    private final int parentIndex;

    public IncrementalMergeExpenseOrTripItemInvoiceForMobServiceImp(InvoiceContext invoiceContext, int index, int parentIndex) {
        super(invoiceContext);
        this.index = index;
        this.parentIndex = parentIndex;
    }

    @Override
    public void process() {
        IFormView billView = invoiceContext.getExtView();
        if (index < 0 || billView == null || invoiceContext.getExpenseEntryBOs().isEmpty()) {
            return;
        }
        IDataModel model = billView.getModel();
        // A parentIndex of -1 selects expenseentryentity. For example, index 2 with parentIndex 0
        // reads the third trip item of the first trip.
        boolean trip = parentIndex >= 0;
        DynamicObjectCollection rows;
        if (trip) {
            if (!hasProperty(model, "tripentry") || parentIndex >= model.getEntryRowCount("tripentry")) {
                return;
            }
            rows = model.getEntryEntity("tripentry").get(parentIndex).getDynamicObjectCollection("entryentity");
        } else {
            if (!hasProperty(model, "expenseentryentity")) {
                return;
            }
            rows = model.getEntryEntity("expenseentryentity");
        }
        if (index >= rows.size()) {
            return;
        }
        DynamicObject row = rows.get(index);
        ExpenseEntryBO bo = invoiceContext.getExpenseEntryBOs().get(0);
        if (row.getPkValue() instanceof Long && (Long) row.getPkValue() != 0L) {
            bo.setEntryId((Long) row.getPkValue());
        }
        if (trip) {
            bo.setParentIndex(parentIndex);
        }
        // The lookup reads the row when accumulate calls it. Fields the row does not have come
        // back as null.
        accumulate(bo, key -> row.containsProperty(key) ? row.get(key) : null, trip);
    }
}
