/*
 * Writes merged expense details into the bill's expenseentryentity and keeps invoice item links
 * consistent. For each detail, writeRows looks up the row by entry id. A detail with no row can
 * take over the user's selected row, but only once, and only if that row is blank and no detail
 * already targets it; the detail is then relinked to that row's id. Any remaining detail gets a
 * new row whose id is the detail's entry id. ExpenseRowWriter then fills the row. The trip
 * subclasses reuse writeRows, indexOf, relink and isTargeted.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.AbstractInvoiceService;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

/**
 * 由合并出的费用明细生成单据的费用明细（expenseentryentity）：已有的行就地更新，其余新增
 */
public class CreateExpenseItemEntryServiceImpl extends AbstractInvoiceService {

    protected static final String EXPENSE_ENTRY = "expenseentryentity";

    protected final IDataModel model;
    /**
     * Passed to every ExpenseRowWriter. When it is false, the offset flag written is always false.
     */
    protected final boolean orgOffset;
    /** 选中的费用明细：第一条新费用明细写入该行 */
    protected DynamicObject curSelectedItem;

    public CreateExpenseItemEntryServiceImpl(InvoiceContext invoiceContext, IDataModel model, boolean orgOffset) {
        super(invoiceContext);
        this.model = model;
        this.orgOffset = orgOffset;
    }

    public void setCurSelectedItem(DynamicObject curSelectedItem) {
        this.curSelectedItem = curSelectedItem;
    }

    @Override
    public void process() {
        if (!hasProperty(model, EXPENSE_ENTRY) || invoiceContext.getExpenseEntryBOs().isEmpty()) {
            return;
        }
        writeRows(EXPENSE_ENTRY, false);
    }

    /**
     * 逐条写入分录 entry 的行：已有的行就地更新，第一条新明细写入未用的选中行，其余新增
     */
    protected void writeRows(String entry, boolean trip) {
        ExpenseRowWriter writer = new ExpenseRowWriter(model, trip, orgOffset, entry);
        // Example: with a blank selected row and two new details, the first detail fills the
        // selected row and the second gets a new row. If the selected row already has an item,
        // both details get new rows.
        boolean selectedUsed = isTargeted(curSelectedItem);
        for (ExpenseEntryBO bo : invoiceContext.getExpenseEntryBOs()) {
            int rowIndex = indexOf(entry, bo.getEntryId());
            if (rowIndex < 0 && !selectedUsed && curSelectedItem != null) {
                rowIndex = indexOf(entry, curSelectedItem.getPkValue());
                if (rowIndex >= 0) {
                    selectedUsed = true;
                    // accumulateRow is called with the selected row's current contents before the
                    // writer below overwrites that row's fields.
                    IncrementalServiceI.accumulateRow(bo, model.getEntryRowEntity(entry, rowIndex), trip);
                    // Relinking comes after accumulation, so from here on the detail and its
                    // invoice items carry the selected row's id.
                    relink(bo, (Long) curSelectedItem.getPkValue());
                }
            }
            if (rowIndex < 0) {
                rowIndex = model.createNewEntryRow(entry);
                // Setting the id directly lets later lookups by this detail's entry id find the
                // new row. Invoice items whose itementryid holds the same id also point at it.
                model.getEntryRowEntity(entry, rowIndex).set("id", bo.getEntryId());
            }
            writer.write(bo, rowIndex, -1);
        }
    }

    /**
     * Scans rows in order and returns the first row whose primary key equals entryId. Returns -1
     * when entryId is null or no row matches.
     */
    protected int indexOf(String entry, Object entryId) {
        if (entryId == null) {
            return -1;
        }
        DynamicObjectCollection rows = model.getEntryEntity(entry);
        for (int i = 0; i < rows.size(); i++) {
            if (entryId.equals(rows.get(i).getPkValue())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 费用明细改写入选中行时，发票明细分录上的关联也指向该行
     */
    protected void relink(ExpenseEntryBO bo, Long newEntryId) {
        // The old id is read before it is overwritten so that matching invoice item rows can be
        // repointed. setExistRow(true) marks the detail as now having a row.
        Long oldEntryId = bo.getEntryId();
        bo.setEntryId(newEntryId);
        bo.setExistRow(true);
        // Only invoice item rows already in the model are repointed. A null old id matches none of
        // them.
        if (hasEntry(model, "invoiceitementry") && oldEntryId != null) {
            DynamicObjectCollection invoiceItems = model.getEntryEntity("invoiceitementry");
            for (int i = 0; i < invoiceItems.size(); i++) {
                if (oldEntryId.equals(invoiceItems.get(i).getLong("itementryid"))) {
                    invoiceItems.get(i).set("itementryid", newEntryId);
                }
            }
        }
    }

    /**
     * 选中行不再接收合并出的明细：已有明细写入该行，或该行已有项目
     */
    protected boolean isTargeted(DynamicObject row) {
        if (row == null) {
            return false;
        }
        // 选中行已有项目时保留用户的项目，不把别的项目的明细写入该行
        if (row.containsProperty("expenseitem") && row.get("expenseitem") != null) {
            return true;
        }
        // The row also counts as targeted when a merged detail's entry id equals the row's key,
        // because that detail will be written into the row anyway.
        for (ExpenseEntryBO bo : invoiceContext.getExpenseEntryBOs()) {
            if (bo.getEntryId() != null && bo.getEntryId().equals(row.getPkValue())) {
                return true;
            }
        }
        return false;
    }
}
