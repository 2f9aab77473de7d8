/*
 * Restricts which project types can be picked on an expense bill form and clears fields that no
 * longer fit after the project type or cost company changes. When listeners are registered, a
 * before-select listener on the "projecttype" control finds the er_billtype record whose number
 * equals the current form's entity id. It then limits both panes of the lookup to project types
 * related to that bill type. After a property change, a new project type clears each expense row's
 * expense item that it does not accept, and a new cost company clears the project type when
 * checkProjectTypeByCostompny finds no matching record for that company and bill type.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 单据项目类型F7过滤及相关字段联动
 *
 */
public class BeforeProjectTypeF7FilterEdit extends AbstractBillPlugIn {

	private static final String EXPENSEITEM_ID ="expenseitem.id";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 给项目类型增加f7过滤条件：只显示当前单据支持的项目类型
		projectTypeF7Filter();
	}
	
	private void projectTypeF7Filter() {
		BasedataEdit bizTypeF7 = (BasedataEdit)this.getControl("projecttype");
		// Forms without a projecttype control get no listener, and the lookup stays unfiltered.
		if(bizTypeF7 == null) {
			return;
		}
		bizTypeF7.addBeforeF7SelectListener(event ->{
			// The bill type is looked up each time the lookup opens, and the form's entity id is
			// used as the er_billtype number.
			String formId = this.getView().getEntityId();
			DynamicObject entityObject = BusinessDataServiceHelper.loadSingleFromCache("er_billtype", "id",
					new QFilter[] { new QFilter("number", "=", formId) });
			Object pk = null;
			if(entityObject == null) {
				// When no bill type record matches, the filter is still added, with 0 as the id,
				// rather than being skipped.
				pk = 0l;
			}else {
				pk = entityObject.getPkValue();
			}
			
			ListShowParameter bizTypeF7Param = (ListShowParameter) event.getFormShowParameter();
			// The same condition goes to the tree filter and the list filter, so both panes of the
			// lookup show only related project types.
			bizTypeF7Param.getTreeFilterParameter().getQFilters().add(new QFilter("relbill.fbasedataid_id", "=", pk));
			bizTypeF7Param.getListFilterParameter().getQFilters().add((new QFilter("relbill.fbasedataid_id", "=", pk)));

		});
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first change entry's new value is read, and only the costcompany branch uses
		// it.
		Object propValue = valueSet[0].getNewValue();
		switch (propName) {
		case "projecttype":
			// 修改项目类型时，若费用项目不属于该项目类型，则清空费用项目
			DataEntityPropertyCollection props = getModel().getDataEntityType().getProperties();
			if (props.containsKey("expenseentryentity")) {// 费用页签
				int entryRowCount = getModel().getEntryRowCount("expenseentryentity");
				boolean boo;
				for (int i = 0; i < entryRowCount; i++) {
					DynamicObject expenseitem = (DynamicObject) getModel().getValue("expenseitem", i);
					DynamicObject projecttype = (DynamicObject) getModel().getValue("projecttype");
					// Asks whether the row's expense item is accepted by the current header
					// project type, and a false result clears the item.
					boo = ContractUtil.checkExpenseItemByProjecttype(projecttype, expenseitem);
					// 清空费用项目
					if (!boo) {
						getModel().setValue("expenseitem", null, i);
						
					}
					//费用项目仍有值且与项目类型不匹配时，税率置为0
					if(getModel().getValue("expenseitem", i)!=null && !boo) {
						getModel().setValue("taxrate", 0, i);
					}
				}
			}
			break;
		case "costcompany":
			//基础资料，根据成本承担公司，做过滤
			DynamicObject projecttype = (DynamicObject) getModel().getValue("projecttype");
			DynamicObject newObj = (DynamicObject) propValue;
			// Nothing happens when either value is empty, so clearing the cost company keeps the
			// current project type.
			if(projecttype != null && newObj != null) {
				// The company's primary key is cast to Long, and the project type is matched by
				// its number, not its id.
				DynamicObject number = checkProjectTypeByCostompny((Long)newObj.getPkValue(),projecttype.getString("number"));
				if(number == null) {
					getModel().setValue("projecttype", null);
				}
			}
			break;
		}
	}
	
	/**
	 * Builds one filter from three parts: the er_projecttype base-data scope for the given
	 * company, the project type number, and a relation to the current form's bill type. It returns
	 * the first cached match, or null when none qualifies.
	 */
	public DynamicObject checkProjectTypeByCostompny(Long costCompany,String projectTypeNumber) {
		QFilter rangFilter = BaseDataServiceHelper.getBaseDataFilter("er_projecttype", costCompany);
		rangFilter.and(new QFilter("number","=", projectTypeNumber));
		String formId = this.getView().getEntityId();
		DynamicObject entityObject = BusinessDataServiceHelper.loadSingleFromCache("er_billtype", "id",
				new QFilter[] { new QFilter("number", "=", formId) });
		rangFilter.and(new QFilter("relbill.fbasedataid_id","=",ErCommonUtils.getPk(entityObject)));
		return BusinessDataServiceHelper.loadSingleFromCache("er_projecttype", "id,entryentity.expenseitem,enable", new QFilter[] { rangFilter });
	}
}
