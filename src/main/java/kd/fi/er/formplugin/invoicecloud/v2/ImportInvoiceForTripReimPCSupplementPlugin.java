/*
 * Adapts the daily reimbursement supplement-deduction plugin to trip reimbursement: it also
 * listens to the "advcontoolbarap31" toolbar and reports the trip bill kinds.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.EventObject;

import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;

/**
 * 差旅报销-补充扣减
 * v2
 */
public class ImportInvoiceForTripReimPCSupplementPlugin extends ImportInvoiceForDailyReimPCSupplementPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Adds this toolbar's items to the listeners registered by the parent plugin.
        this.addItemClickListeners("advcontoolbarap31");

    }

    @Override
    protected BillOfInvoice getBillOfInvoice() {
        return BillOfInvoice.TripReimburseBill;
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
    }
}
