/*
 * Checks each generated expense row in the context against the saved trip items on the bill. When
 * an item has the same expense item id and the same invoice-number text, the row takes that item's
 * id and trip index and is marked as existing. Only the context's expense objects change, not the
 * form. Rows already marked existing and rows without invoice numbers are skipped.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

/**
 * 生成差旅明细前：单据上已有差旅项目与发票号都相同的差旅明细时，不再新增，本次的发票关联到该行
 */
public class TripRemoveSameItemServiceImpl extends AbstractInvoiceService {

    private final IDataModel model;

    public TripRemoveSameItemServiceImpl(InvoiceContext invoiceContext, IDataModel model) {
        super(invoiceContext);
        this.model = model;
    }

    @Override
    public void process() {
        if (!hasProperty(model, "tripentry")) {
            return;
        }
        DynamicObjectCollection trips = model.getEntryEntity("tripentry");
        for (ExpenseEntryBO bo : invoiceContext.getExpenseEntryBOs()) {
            if (bo.isExistRow() || StringUtils.isBlank(bo.getInvoiceNos())) {
                continue;
            }
            // Stops scanning trips once the row is matched: the break below only leaves the
            // current trip's items, and this loop condition ends the outer scan.
            for (int tripIndex = 0; tripIndex < trips.size() && !bo.isExistRow(); tripIndex++) {
                for (DynamicObject item : trips.get(tripIndex).getDynamicObjectCollection("entryentity")) {
                    if (isSame(item, bo)) {
                        // The key is known to be a Long here because isSame checks that first.
                        bo.setEntryId((Long) item.getPkValue());
                        bo.setParentIndex(tripIndex);
                        bo.setExistRow(true);
                        break;
                    }
                }
            }
        }
    }

    private boolean isSame(DynamicObject item, ExpenseEntryBO bo) {
        // Items whose key is not a Long, or is zero, never match.
        if (!(item.getPkValue() instanceof Long) || (Long) item.getPkValue() == 0L) {
            return false;
        }
        Object expenseItem = item.containsProperty("expenseitem") ? item.get("expenseitem") : null;
        Object itemId = expenseItem instanceof DynamicObject ? ((DynamicObject) expenseItem).getPkValue() : null;
        String invoiceNos = item.containsProperty("invoiceno_entry") ? item.getString("invoiceno_entry") : null;
        // Both parts must match exactly, with null matching only null. Invoice text is compared as
        // a whole string, so "001,002" does not match "002,001".
        return Objects.equals(itemId, bo.getExpenseItemId()) && StringUtils.equals(invoiceNos, bo.getInvoiceNos());
    }
}
