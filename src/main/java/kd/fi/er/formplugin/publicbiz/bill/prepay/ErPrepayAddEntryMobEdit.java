/*
 * Once data is bound, copies the project type and expense type from the page that opened this
 * mobile form into this form's model, so a new entry starts with the parent bill's values.
 */
package kd.fi.er.formplugin.publicbiz.bill.prepay;

import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class ErPrepayAddEntryMobEdit extends AbstractMobBillPlugIn implements ClickListener {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//获取父页面的数据模型
		IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
		if(null != parentView){
			IDataModel parentModel = parentView.getModel();
			//设置项目类型
			Object projecttype = parentModel.getValue("projecttype");
			getModel().setValue("projecttype", projecttype);
			//设置费用类型
			Object expenseitem = parentModel.getValue("expenseitem");
			getModel().setValue("expenseitem", expenseitem);
		}
	}
}
