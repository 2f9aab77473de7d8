/*
 * On the mobile trip page, writes merged details into the flat entryentity through the shared
 * writeRows with trip field names. Rows are matched by id, the selected row can be reused, and
 * other details get new rows. No parent trip row is involved.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

/**
 * 移动端行程页导入发票：明细生成在页面的差旅明细分录（entryentity）上
 */
public class CreateTripEntryEntityServiceImplForMob extends CreateTripItemEntryServiceImpl {

    public CreateTripEntryEntityServiceImplForMob(InvoiceContext invoiceContext, IDataModel model) {
        super(invoiceContext, model, invoiceContext.getInvoiceConfig().isOrgOffset());
    }

    @Override
    public void process() {
        if (invoiceContext.getExpenseEntryBOs().isEmpty() || !hasProperty(model, TRIP_ITEM_ENTRY)) {
            return;
        }
        writeRows(TRIP_ITEM_ENTRY, true);
    }
}
