/*
 * When the context asks for item mapping, fills in the expense item of each invoice line that has
 * none. If exactly one entry is selected and it carries an item, every unmapped line takes that
 * item. Otherwise the organization's items are loaded once, and each line is matched by goods name
 * and, in non-precise mode, then by its invoice type's key; the first matching id is used. Lines
 * that already have an item are skipped.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.AbstractInvoiceService;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * 按组织可用的费用项目（或差旅项目）为发票明细映射项目：
 * 导入到选中的费用明细时取该行的项目；否则按发票明细名称匹配组织可用的项目。
 */
public class MappingItemWithOrgInvoiceServiceImp extends AbstractInvoiceService {

    /**
     * 发票映射的项目类型
     */
    public enum BillType {
        /** 费用项目 */
        ExpenseItem("er_expenseitemedit"),
        /** 差旅项目 */
        TripItem("er_tripexpenseitem");

        private final String itemEntity;

        BillType(String itemEntity) {
            this.itemEntity = itemEntity;
        }

        public String getItemEntity() {
            return itemEntity;
        }
    }

    protected final BillType billType;
    protected final DynamicObject bill;

    public MappingItemWithOrgInvoiceServiceImp(InvoiceContext invoiceContext, BillType billType, DynamicObject bill) {
        super(invoiceContext);
        this.billType = billType;
        this.bill = bill;
    }

    @Override
    public void process() {
        if (!invoiceContext.isMapExpenseItem()) {
            return;
        }
        Long selectedItemId = getSelectedItemId();
        // Loaded lazily, at most once per call, and only if some line needs name matching.
        List<DynamicObject> items = null;
        boolean precise = invoiceContext.getInvoiceConfig().isPreciseMatch();
        for (InvoiceItemEntryBO itemBO : invoiceContext.getInvoiceItemEntryBOs()) {
            if (itemBO.getExpenseItemId() != null) {
                continue;
            }
            if (selectedItemId != null) {
                itemBO.setExpenseItemId(selectedItemId);
                continue;
            }
            if (items == null) {
                items = MappingItemRangeImpl.loadOrgItems(billType, MappingItemRangeImpl.getOrgId(bill));
            }
            String invoiceType = itemBO.getInvoiceEntryBO() == null ? "" : itemBO.getInvoiceEntryBO().getInvoiceType();
            Set<Long> ids = MappingItemRangeImpl.matchItemIds(items, itemBO.getGoodsName(), precise);
            // The invoice-type fallback runs only in non-precise mode and only when the goods name
            // matched nothing.
            if (ids.isEmpty() && !precise) {
                ids = MappingItemRangeImpl.matchItemIds(items, MappingItemRangeImpl.typeName(invoiceType), false);
            }
            if (!ids.isEmpty()) {
                // Takes the first id in match order, which follows the order of the item query.
                itemBO.setExpenseItemId(ids.iterator().next());
            }
        }
    }

    /**
     * 导入到选中的费用明细时，该行的项目
     */
    protected Long getSelectedItemId() {
        List<DynamicObject> selectItems = invoiceContext.getSelectItem();
        // Requires exactly one non-null selection; none or several selections give null.
        if (selectItems == null || selectItems.size() != 1 || selectItems.get(0) == null) {
            return null;
        }
        DynamicObject selected = selectItems.get(0);
        if (!selected.containsProperty("expenseitem")) {
            return null;
        }
        Object item = selected.get("expenseitem");
        if (item instanceof DynamicObject) {
            Object pk = ((DynamicObject) item).getPkValue();
            return pk instanceof Long ? (Long) pk : null;
        }
        // The field may hold an item object or a raw Long; any other value gives null.
        return item instanceof Long ? (Long) item : null;
    }
}
