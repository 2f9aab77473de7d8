/*
 * Static helpers that recompute the converted currency amount of one expense row after its amount
 * changes, using that row's exchange rate and quote type, inside a model init block. The
 * approved-amount variant also recomputes write-off money for the bill's current write-off type.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse.propertychange;

import java.math.BigDecimal;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;

public class DailyReimbursePropChange {

	public static void refreshAfterSetExpeAmount(Object propValue, int rowIndex,IDataModel dataModel) {
		dataModel.beginInit();
		AmountUtils.refreshCurrAmount(dataModel, (BigDecimal)propValue, "currexpenseamount", "exchangerate",
				"expquotetype", rowIndex);
		dataModel.endInit();
	}

	public static void refreshAfterSetExpeAppoveAmount(Object propValue, int rowIndex,IDataModel dataModel) {
		dataModel.beginInit();
		AmountUtils.refreshCurrAmount(dataModel, (BigDecimal)propValue, "expeapprovecurramount", "exchangerate",
				"expquotetype", rowIndex);
		refreshWriteOffAmount(dataModel);
		dataModel.endInit();
	}

	public static void refreshWriteOffAmount(IDataModel dataModel) {
		String writeOffType = (String)dataModel.getValue("writeofftype");
		// The write-off type comes from the header field, and null is passed as the third
		// argument.
		WriteOffMoneyUtils.writeOffMoney(dataModel, writeOffType,null);
	}
}
