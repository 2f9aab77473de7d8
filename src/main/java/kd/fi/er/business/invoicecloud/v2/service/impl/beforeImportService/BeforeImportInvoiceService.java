/*
 * Deletes blank rows from a bill's expense detail entry before invoices are imported. Subclasses
 * choose the entry, the amount field and the rows to keep. A row counts as blank when it has no
 * expense item and its amount is missing or zero. Blank rows whose primary key is in the keep set
 * are not deleted.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.AbstractInvoiceService;

/**
 * 导入发票前的处理
 */
public abstract class BeforeImportInvoiceService extends AbstractInvoiceService {

    protected BeforeImportInvoiceService(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    /**
     * 删除费用明细中的空行（没有费用项目且金额为零），发票生成的明细不与空行并存；keepIds 为发票要写入的行，保留
     */
    protected static void removeBlankExpenseRows(IDataModel model, String entryKey, String amountKey, Set<Long> keepIds) {
        // If the model does not expose the entry, there is nothing to remove.
        if (!hasProperty(model, entryKey)) {
            return;
        }
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        // The loop runs from the last row to the first so that deleting row i does not shift rows
        // that are still to be checked. For example, with 3 rows, deleting index 2 leaves indices
        // 0 and 1 in place.
        for (int index = rows.size() - 1; index >= 0; index--) {
            DynamicObject row = rows.get(index);
            boolean noItem = !row.containsProperty("expenseitem") || row.get("expenseitem") == null;
            BigDecimal amount = row.containsProperty(amountKey) ? row.getBigDecimal(amountKey) : null;
            // compareTo is used instead of equals so that 0.00 counts as zero, the same as 0.
            boolean noAmount = amount == null || amount.compareTo(BigDecimal.ZERO) == 0;
            if (noItem && noAmount && !keepIds.contains(row.getPkValue())) {
                model.deleteEntryRow(entryKey, index);
            }
        }
    }
}
