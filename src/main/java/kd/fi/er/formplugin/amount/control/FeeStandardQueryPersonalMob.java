/*
 * Fills a mobile query form's entry grid with the fee standards returned by
 * FeeStandardHelper.queryMyFeeStandard as soon as the form's new data is created, or sets datatag
 * to 0 when none are returned.
 */
package kd.fi.er.formplugin.amount.control;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;

/**
 * -个人费用标准移动查询插件-
 * @see AbstractFormPlugin
 */
public class FeeStandardQueryPersonalMob extends AbstractFormPlugin {
	@Override
	public void afterCreateNewData(EventObject e) {
		paintEntry();
	}

	/**
	 * 将查询出的标准信息进行填充
	 */
	private void paintEntry() {
		List<DynamicObject> myFeeStandard = FeeStandardHelper.queryMyFeeStandard();
		if (!myFeeStandard.isEmpty()) {
			//并将查询出的标准内容进行填充
			this.getModel().beginInit();
			// rowIndexs[i] is the row created for the i-th standard, which keeps list order and
			// row order aligned.
			int[] rowIndexs = this.getModel().batchCreateNewEntryRow("entryentity", myFeeStandard.size());
			for (int i = 0; i < myFeeStandard.size(); i++) {
				this.getModel().setValue("stardardtype", myFeeStandard.get(i).get("stardardtype"), rowIndexs[i]);
				this.getModel().setValue("dimension", myFeeStandard.get(i).get("dimension"), rowIndexs[i]);
				this.getModel().setValue("feestandstr",
						FeeStandardHelper.getDesc(myFeeStandard.get(i)), rowIndexs[i]);
				this.getModel().setValue("expenseitem", myFeeStandard.get(i).get("expenseitem"), rowIndexs[i]);
				// The other-standard columns are filled only for standards flagged otherstand; on
				// other rows they stay empty.
				if (myFeeStandard.get(i).getBoolean("otherstand")) {
					this.getModel().setValue("otherstand", true, rowIndexs[i]);
					this.getModel().setValue("otherfeestandstr",
							FeeStandardHelper.getOtherDesc(myFeeStandard.get(i)),rowIndexs[i]);
				}
			}
			this.getModel().endInit();
			this.getView().updateView("entryentity");
		} else {
			//若查询不到满足条件的费用标准数据将模板数据的标识设置为0
			this.getModel().setValue("datatag", 0);
		}
	}
}
