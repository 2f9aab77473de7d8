/*
 * List plugin for trip orders that filters out rows whose totalamount equals the initial order
 * amount, shortens three-part entity names to two parts, and reports access as granted.
 */
package kd.fi.er.formplugin.trip.order;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;

public class OrderBillListForTra extends OrderBillList {
	
	@Override
	public void setFilter(SetFilterEvent e) {
		e.getQFilters().add(new QFilter("totalamount", "!=", ConvertUtil.getOrderAmountInit()));
	}

	@Override
    public String getEntity(String entity){
        // Drops the middle segment of a three-part name, for example a_b_c becomes a_c; any other
        // name is returned unchanged.
        if (entity.split("_") != null && entity.split("_").length == 3){
            entity = entity.split("_")[0] + "_" + entity.split("_")[2];
        }
        return entity;
    }

    @Override
    protected boolean getHasRight() {
        return true;
    }
}
