/*
 * Groups invoice item entries by the invoice they belong to, so all items of one invoice share one
 * group key in the inherited merging.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * 一张发票生成一条费用明细
 */
public class MergeInvoicesOne4OneServiceImpl extends MergeInvoiceService {

    public MergeInvoicesOne4OneServiceImpl(InvoiceContext invoiceContext, String entityId, IDataModel model) {
        super(invoiceContext, entityId, model);
    }

    @Override
    protected String groupKey(InvoiceItemEntryBO item) {
        // The key uses the item's invoice entry id when the item has an invoice entry; an item
        // without one uses its own entry id and forms a group by itself.
        return keyOf("invoice", item.getInvoiceEntryBO() == null ? item.getEntryId() : item.getInvoiceEntryBO().getEntryId());
    }
}
