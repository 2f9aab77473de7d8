/*
 * Gives every invoice item entry its own group key from the item's entry id, so items are never
 * put together by invoice.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * 不合并：每条发票明细生成一条费用明细
 */
public class NoMergeInvoiceServiceImpl extends MergeInvoiceService {

    public NoMergeInvoiceServiceImpl(InvoiceContext invoiceContext, String entityId, IDataModel model) {
        super(invoiceContext, entityId, model);
    }

    @Override
    protected String groupKey(InvoiceItemEntryBO item) {
        // Only the item's own entry id is used; its invoice entry is ignored, unlike the
        // one-per-invoice grouping.
        return keyOf("item", item.getEntryId());
    }
}
