package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalServiceI;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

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
        ExpenseRowWriter writer = new ExpenseRowWriter(model, true, orgOffset, TRIP_ITEM_ENTRY);
        boolean selectedUsed = isTargeted(curSelectedItem);
        for (ExpenseEntryBO bo : invoiceContext.getExpenseEntryBOs()) {
            int rowIndex = indexOf(bo.getEntryId());
            if (rowIndex < 0 && !selectedUsed && curSelectedItem != null) {
                rowIndex = indexOf(curSelectedItem.getPkValue());
                if (rowIndex >= 0) {
                    selectedUsed = true;
                    IncrementalServiceI.accumulateRow(bo, model.getEntryRowEntity(TRIP_ITEM_ENTRY, rowIndex), true);
                    relink(bo, (Long) curSelectedItem.getPkValue());
                }
            }
            if (rowIndex < 0) {
                rowIndex = model.createNewEntryRow(TRIP_ITEM_ENTRY);
                model.getEntryRowEntity(TRIP_ITEM_ENTRY, rowIndex).set("id", bo.getEntryId());
            }
            writer.write(bo, rowIndex, -1);
        }
    }

    private int indexOf(Object entryId) {
        if (entryId == null) {
            return -1;
        }
        DynamicObjectCollection rows = model.getEntryEntity(TRIP_ITEM_ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            if (entryId.equals(rows.get(i).getPkValue())) {
                return i;
            }
        }
        return -1;
    }
}
