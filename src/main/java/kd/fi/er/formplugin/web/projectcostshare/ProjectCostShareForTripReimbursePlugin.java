/*
 * After a row is deleted from "entryentity" inside the currently selected "tripentry" row,
 * recomputes that trip row's "pricetotal" as the sum of price times exchange rate over the
 * remaining rows.
 */
package kd.fi.er.formplugin.web.projectcostshare;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 项目成本分摊编辑界面
 */
public class ProjectCostShareForTripReimbursePlugin extends AbstractFormPlugin {

    private static final String PRICE = "price";
    private static final String PRICETOTAL = "pricetotal";
    private static final String EXCHANGERATE = "exchangerate";


    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        IDataModel model = this.getModel();
        String name = e.getEntryProp().getName();
        if  ("entryentity".equals(name)){
            // Example: remaining rows (price 100, rate 7) and (50, 1) give 750; when no rows
            // remain the total is zero.
            BigDecimal priceTotal = BigDecimal.ZERO;
            // The deleted rows belong to the current trip row, so its index picks both the rows to
            // sum and the row where the total is written.
            int tripEntryIndex = model.getEntryCurrentRowIndex("tripentry");
            DynamicObject tripentry = model.getEntryRowEntity("tripentry", tripEntryIndex);
            DynamicObjectCollection entryentitys = tripentry.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryentity : entryentitys) {
                BigDecimal price = entryentity.getBigDecimal(PRICE);
                BigDecimal exchangerate = entryentity.getBigDecimal(EXCHANGERATE);
                BigDecimal baseCurrencyprice = price.multiply(exchangerate);
                priceTotal = priceTotal.add(baseCurrencyprice);
            }
            model.setValue(PRICETOTAL,priceTotal,tripEntryIndex);
        }
    }
}
