/*
 * Places merged details into trip items nested under tripentry rows. Each detail is first looked
 * for by entry id across all trips. If it is not found, it can take over the blank selected item
 * once, as in the expense version. Otherwise a new item is created under a trip chosen from: the
 * detail's parent index, the current trip, trip 0, or a newly created trip. The writer then fills
 * the item addressed by trip index and item index, and the detail records its trip index.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalServiceI;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

/**
 * 由合并出的明细生成差旅报销单行程下的差旅明细（tripentry.entryentity）：
 * 已有的行就地更新，其余新增到当前行程（没有行程时新增一个行程）
 */
public class CreateTripItemEntryServiceImpl extends CreateExpenseItemEntryServiceImpl {

    protected static final String TRIP_ENTRY = "tripentry";
    protected static final String TRIP_ITEM_ENTRY = "entryentity";

    public CreateTripItemEntryServiceImpl(InvoiceContext invoiceContext, IDataModel model, boolean orgOffset) {
        super(invoiceContext, model, orgOffset);
    }

    @Override
    public void process() {
        if (invoiceContext.getExpenseEntryBOs().isEmpty() || !hasProperty(model, TRIP_ENTRY)) {
            return;
        }
        ExpenseRowWriter writer = new ExpenseRowWriter(model, true, orgOffset, TRIP_ITEM_ENTRY);
        boolean selectedUsed = isTargeted(curSelectedItem);
        for (ExpenseEntryBO bo : invoiceContext.getExpenseEntryBOs()) {
            int[] position = find(bo.getEntryId());
            if (position == null && !selectedUsed && curSelectedItem != null) {
                position = find(curSelectedItem.getPkValue());
                if (position != null) {
                    selectedUsed = true;
                    IncrementalServiceI.accumulateRow(bo, model.getEntryEntity(TRIP_ENTRY).get(position[0])
                            .getDynamicObjectCollection(TRIP_ITEM_ENTRY).get(position[1]), true);
                    relink(bo, (Long) curSelectedItem.getPkValue());
                }
            }
            if (position == null) {
                // Examples of the trip choice: parent index 3 with two trips falls back to trip 0;
                // parent index -1 with current row 1 uses trip 1; with no trips, a new trip is
                // created and used.
                int tripIndex = bo.getParentIndex() >= 0 ? bo.getParentIndex() : model.getEntryCurrentRowIndex(TRIP_ENTRY);
                if (model.getEntryRowCount(TRIP_ENTRY) == 0) {
                    tripIndex = model.createNewEntryRow(TRIP_ENTRY);
                } else if (tripIndex < 0 || tripIndex >= model.getEntryRowCount(TRIP_ENTRY)) {
                    tripIndex = 0;
                }
                // The current trip row is set first because the new child row is created under the
                // current parent row. itemIndex is the new row's position within that trip.
                model.setEntryCurrentRowIndex(TRIP_ENTRY, tripIndex);
                int itemIndex = model.createNewEntryRow(TRIP_ITEM_ENTRY);
                DynamicObject trip = model.getEntryEntity(TRIP_ENTRY).get(tripIndex);
                DynamicObject item = trip.getDynamicObjectCollection(TRIP_ITEM_ENTRY).get(itemIndex);
                item.set("id", bo.getEntryId());
                // 新明细取行程的币别、汇率和换算方式（同行程页面新增的明细）
                item.set("entrycurrency", trip.get("tripcurrency"));
                item.set("exchangerate", trip.get("tripexchangerate"));
                item.set("detailquotetype", trip.get("tripquotetype"));
                position = new int[] {tripIndex, itemIndex};
            }
            // Records the trip so that later steps reading the detail's parent index use the same
            // trip.
            bo.setParentIndex(position[0]);
            writer.write(bo, position[1], position[0]);
        }
    }

    /**
     * 差旅明细的位置：{行程行号, 明细行号}
     */
    protected int[] find(Object entryId) {
        // Searches trips in order, then the items within each trip, and returns the first match as
        // {trip index, item index}. Returns null for a null id or when nothing matches.
        if (entryId == null) {
            return null;
        }
        DynamicObjectCollection trips = model.getEntryEntity(TRIP_ENTRY);
        for (int tripIndex = 0; tripIndex < trips.size(); tripIndex++) {
            DynamicObjectCollection items = trips.get(tripIndex).getDynamicObjectCollection(TRIP_ITEM_ENTRY);
            for (int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
                if (entryId.equals(items.get(itemIndex).getPkValue())) {
                    return new int[] {tripIndex, itemIndex};
                }
            }
        }
        return null;
    }
}
