/*
 * On the mobile trip item edit page, writes only the first merged detail onto the page header,
 * using trip field names, so the amounts go to orientryamount and notaxamount. Extra details are
 * ignored. The offset flag follows the invoice configuration.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

/**
 * 移动端差旅明细编辑页导入发票：合并出的明细写入编辑页（单据头即一条差旅明细）
 */
public class CreateTripItemEntryServiceImplForMob extends CreateTripItemEntryServiceImpl {

    public CreateTripItemEntryServiceImplForMob(InvoiceContext invoiceContext, IDataModel model) {
        super(invoiceContext, model, invoiceContext.getInvoiceConfig().isOrgOffset());
    }

    @Override
    public void process() {
        if (invoiceContext.getExpenseEntryBOs().isEmpty()) {
            return;
        }
        new ExpenseRowWriter(model, true, orgOffset, TRIP_ITEM_ENTRY).write(invoiceContext.getExpenseEntryBOs().get(0), -1, -1);
    }
}
