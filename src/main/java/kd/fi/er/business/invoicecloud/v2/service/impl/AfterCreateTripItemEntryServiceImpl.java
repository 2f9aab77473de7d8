/*
 * Reads the parent trip index of each generated expense row in the context. It changes the form
 * only through the view given at construction: it sets the current trip row and refreshes the trip
 * and item grids.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

/**
 * 生成差旅明细后：定位到最后生成明细的行程，刷新行程与差旅明细
 */
public class AfterCreateTripItemEntryServiceImpl extends AbstractInvoiceService {

    private final IFormView view;

    public AfterCreateTripItemEntryServiceImpl(IFormView view, InvoiceContext invoiceContext) {
        super(invoiceContext);
        this.view = view;
    }

    @Override
    public void process() {
        // Nothing happens without a view, without generated rows, or on bills with no trip entry.
        if (view == null || invoiceContext.getExpenseEntryBOs().isEmpty()
                || !hasProperty(view.getModel(), "tripentry")) {
            return;
        }
        // An insertion-ordered set keeps trip indexes in the order the rows were generated; a
        // negative index marks a row with no trip and is skipped.
        Set<Integer> tripIndexes = new LinkedHashSet<>();
        for (ExpenseEntryBO bo : invoiceContext.getExpenseEntryBOs()) {
            if (bo.getParentIndex() >= 0) {
                tripIndexes.add(bo.getParentIndex());
            }
        }
        // Iterates to the end so the last distinct index remains; parent indexes 0, 2, 0 give the
        // set [0, 2] and select trip 2, even though the last row belongs to trip 0.
        int lastTripIndex = -1;
        for (Integer tripIndex : tripIndexes) {
            lastTripIndex = tripIndex;
        }
        // The bounds check keeps an out-of-range index from selecting a row that doesn't exist;
        // the views are refreshed either way.
        if (lastTripIndex >= 0 && lastTripIndex < view.getModel().getEntryRowCount("tripentry")) {
            view.getModel().setEntryCurrentRowIndex("tripentry", lastTripIndex);
        }
        view.updateView("tripentry");
        view.updateView("entryentity");
    }
}
