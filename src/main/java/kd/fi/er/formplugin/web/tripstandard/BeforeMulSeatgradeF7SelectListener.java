package kd.fi.er.formplugin.web.tripstandard;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

/**
 * The seat grade F7 of a trip expense offers the seat grades of the expense item's vehicle (the
 * item's attribute). The expense item is read from the row of entryKey being edited (under the
 * current trip row when the entry sits under trips), or from the page itself when entryKey is
 * null.
 */
public class BeforeMulSeatgradeF7SelectListener implements BeforeF7SelectListener {

    private final String entryKey;
    private final String expenseItemKey;

    public BeforeMulSeatgradeF7SelectListener(String entryKey, String expenseItemKey) {
        this.entryKey = entryKey;
        this.expenseItemKey = expenseItemKey;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Assumes the listener is attached to a BasedataEdit.
        BasedataEdit source = (BasedataEdit) event.getSource();
        IDataModel model = source.getModel();
        Object value;
        if (entryKey == null) {
            value = model.getValue(expenseItemKey);
        } else if (model.getProperty("tripentry") != null) {
            int tripIndex = model.getEntryCurrentRowIndex("tripentry");
            value = model.getValue(expenseItemKey, event.getRow(), tripIndex);
        } else {
            value = model.getValue(expenseItemKey, event.getRow());
        }
        // With no expense item chosen, no filter is added and every seat grade is offered.
        if (!(value instanceof DynamicObject)) {
            return;
        }
        String attribute = ((DynamicObject) value).getString("attribute");
        // An item without an attribute adds no filter.
        if (attribute != null) {
            event.getCustomQFilters().add(new QFilter("attribute", "=", attribute));
        }
    }
}
