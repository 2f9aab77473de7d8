/*
 * Imports invoices from the mobile trip-detail page using trip items, with the given trip entry as
 * the bill. If the context has no selection, the given entry becomes the only selection, so the
 * parent maps each unmapped line to that entry's item, or falls back to name matching when the
 * entry has none.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

/**
 * 移动端差旅明细页导入发票：发票明细都映射为当前差旅明细的差旅项目，没有时按名称匹配
 */
public class MappingTripItemForMobImpl extends MappingItemWithOrgInvoiceServiceImp {

    private final DynamicObject selectedItem;

    public MappingTripItemForMobImpl(InvoiceContext invoiceContext, DynamicObject selectedItem) {
        super(invoiceContext, BillType.TripItem, selectedItem);
        this.selectedItem = selectedItem;
    }

    @Override
    public void process() {
        // A selection already in the context is kept.
        if (selectedItem != null && invoiceContext.getSelectItem().isEmpty()) {
            invoiceContext.setSelectItem(Collections.singletonList(selectedItem));
        }
        super.process();
    }
}
