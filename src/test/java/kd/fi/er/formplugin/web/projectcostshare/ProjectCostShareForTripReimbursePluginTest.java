package kd.fi.er.formplugin.web.projectcostshare;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;

public class ProjectCostShareForTripReimbursePluginTest {

    private static void share(DynamicObjectCollection rows, String price, String rate) {
        DynamicObject row = rows.addNew();
        row.set("price", new BigDecimal(price));
        row.set("exchangerate", new BigDecimal(rate));
    }

    @Test
    public void deletingAShareRowRecomputesTheTripRowTotalInBaseCurrency() {
        FormView view = Start.open("er_projectcostshare_trip", null);
        IDataModel model = view.getModel();
        model.createNewEntryRow("tripentry");
        int trip = model.createNewEntryRow("tripentry");
        DynamicObjectCollection shares = model.getEntryRowEntity("tripentry", trip).getDynamicObjectCollection("entryentity");
        share(shares, "100", "7.1");
        share(shares, "50", "1");
        share(shares, "30", "1");
        model.setEntryCurrentRowIndex("tripentry", trip);

        model.deleteEntryRow("entryentity", 2);
        assertEquals(2, shares.size());
        assertEquals(0, new BigDecimal("760").compareTo((BigDecimal) model.getValue("pricetotal", trip)));
        assertEquals(null, model.getValue("pricetotal", 0));
    }
}
