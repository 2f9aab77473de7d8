/*
 * Tests that the project cost share form for trip reimbursements keeps each trip row's pricetotal
 * equal to the sum of its share rows' price times exchange rate. It checks this both as rows are
 * entered and after one is deleted.
 */
package kd.fi.er.formplugin.web.projectcostshare;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class ProjectCostShareForTripReimbursePluginTest {

    @Test
    public void shareRowsTotalTheirTripInBaseCurrencyAsTheyAreEnteredAndDeleted() {
        FormView view = Start.open("er_projectcostshare_trip", null);
        // The share rows land under trip row 1: 100 × 7.1 + 50 × 1 + 30 × 1 = 710 + 50 + 30 = 790.
        Fixtures.act(view, "addrow tripentry", "addrow tripentry",
            "addrow entryentity", "set price 100 0", "set exchangerate 7.1 0",
            "addrow entryentity", "set price 50 1", "set exchangerate 1 1",
            "addrow entryentity", "set price 30 2", "set exchangerate 1 2");
        IDataModel model = view.getModel();
        assertEquals(0, new BigDecimal("790").compareTo((BigDecimal) model.getValue("pricetotal", 1)));

        Fixtures.act(view, "delrow entryentity 2");
        assertEquals(2, model.getEntryRowEntity("tripentry", 1).getDynamicObjectCollection("entryentity").size());
        // Deleting the 30 row leaves 710 + 50 = 760. Trip row 0, which has no share rows, stays 0.
        assertEquals(0, new BigDecimal("760").compareTo((BigDecimal) model.getValue("pricetotal", 1)));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("pricetotal", 0)));
    }
}
