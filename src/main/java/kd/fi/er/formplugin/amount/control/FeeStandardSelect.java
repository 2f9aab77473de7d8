/*
 * Runs the fee-standard picker opened from a bill, limiting the billlistap list to standards found
 * for the parent bill's company and bizitem. The fillbill button returns the selected rows to the
 * parent and closes. Before returning, click refuses an empty selection and refuses several
 * standards whose header dimensions differ. It also asks for confirmation when the parent's header
 * values would be overwritten, and confirmCallBack then returns the rows under the cover callback
 * id. When no parent page is found, the selection is returned without these checks and no filter
 * is added.
 */
package kd.fi.er.formplugin.amount.control;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;

/**
 * -选择费用标准-
 *
 */
public class FeeStandardSelect extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		setListFilter();
		this.addClickListeners("fillbill");
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if("fillbill".equals(key)){
			IFormView view = this.getView();
			BillList billList = (BillList)this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			if(selectedRows.isEmpty()){
				view.showMessage(ResManager.loadKDString("至少需要选择一条费用标准。", "FeeStandardSelect_please_sel","fi-er-formplugin", new Object[0]));
				return;
			}
			
			// The parent view is fetched only to read its model, which supplies the header
			// dimensions compared below.
			IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
			if(parentView != null){
				Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(selectedRows.getPrimaryKeyValues(),
						"er_standard");
				List<String> headPropDimensions = FeeStandardHelper.getHeadPropDimensions(parentView);
				
				//填充多个标准时校验一致性
				if(selectedRows.size() > 1 && FeeStandardHelper.existHeadProp(parentView.getModel()) && dimensionConflict(loadFromCache, headPropDimensions)){
					view.showMessage(ResManager.loadKDString("所选费用标准的业务信息不完全相同，请重新选择。",
							"FeeStandardSelect_please_resel", "fi-er-formplugin", new Object[0]));
					return;
				}
				
				if(needConfirm(loadFromCache, headPropDimensions, parentView)){
					view.showConfirm(ResManager.loadKDString("所选费用标准的业务信息与单据现有业务信息冲突，是否覆盖？",
							"FeeStandardSelect_confirm_cover", "fi-er-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener("cover", this));
					return;
				}
			}
			view.returnDataToParent(selectedRows);
			view.close();
		}
	}

	/**
	 * 判断维度和用户填写的值一致性
	 * @param loadFromCache 费用标准数据包
	 * @param headPropDimensions 维度
	 * @param parentView 父视图
	 * @return 是否需要确认覆盖
	 */
	private boolean needConfirm(Map<Object, DynamicObject> loadFromCache, List<String> headPropDimensions,
			IFormView parentView) {
		// Only the first standard is compared with the parent. When several were chosen and the
		// parent has header properties, dimensionConflict has already required them to agree.
		DynamicObject feeStand = loadFromCache.values().iterator().next();
		for (String dimension : headPropDimensions) {
			Object value = parentView.getModel().getValue(dimension);
			// A dimension left empty on the bill never counts as a conflict.
			if(value == null) continue;
			if(!FeeStandardHelper.equals(feeStand.get(dimension), value)){
				return true;
			}
		}
		// Even when every filled dimension matches, a parent with header properties still gets the
		// overwrite prompt. The method returns false only when existHeadProp is false and no
		// filled value differs.
		if(FeeStandardHelper.existHeadProp(parentView.getModel())){
			return true;
		}
		return false;
	}

	/**
	 * 判断费用标准是否存在不一致性
	 * @param loadFromCache 费用标准数据包
	 * @param headPropDimensions 维度
	 * @return 不一致结果
	 */
	private boolean dimensionConflict(Map<Object, DynamicObject> loadFromCache, List<String> headPropDimensions) {
		Map<String, Object> dimensionMap = Maps.newHashMapWithExpectedSize(loadFromCache.size());
		for (DynamicObject feeStand : loadFromCache.values()) {
			for (String dimension : headPropDimensions) {
				Object value = feeStand.get(dimension);
				// The first standard's value for each dimension becomes the reference that later
				// standards are compared against. putIfAbsent also replaces a stored null, so when
				// an earlier standard had no value, a later non-null value becomes the reference.
				dimensionMap.putIfAbsent(dimension, value);
				if(!FeeStandardHelper.equals(dimensionMap.get(dimension), value)){
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Only the cover prompt from click is handled here, and rows are returned only on a Yes
		// result.
		if("cover".equals(messageBoxClosedEvent.getCallBackId())){
			if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
				BillList billList = (BillList)this.getControl("billlistap");
				IFormView view = this.getView();
				ListSelectedRowCollection selectedRows = billList.getSelectedRows();
				view.returnDataToParent(selectedRows);
				view.close();
			}
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		setListFilter();
	}

	/**
	 * 设置列表过滤条件
	 */
	private void setListFilter() {
		IFormView view = this.getView();
		IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
		if(parentView != null){
			// company and bizitem are read once, when the listener is added, and each filter event
			// reruns the query with those captured values.
			DynamicObject company = (DynamicObject) parentView.getModel().getValue("company");
			DynamicObject bizitem = (DynamicObject) parentView.getModel().getValue("bizitem");
			BillList billList = (BillList) this.getControl("billlistap");
			//需要判断查询条件，防止属性丢失查询出非预期的值
			billList.addSetFilterListener(new SetFilterListener() {
				@Override
				public void setFilter(SetFilterEvent setFilterEvent) {
					Collection<DynamicObject> myFeeStandard =
							FeeStandardHelper.queryFeeStandard(company, bizitem);
					if(!myFeeStandard.isEmpty()){
						setFilterEvent.getQFilters().add(new QFilter("id","in", myFeeStandard.stream().map(v-> v.get("id")).collect(Collectors.toList())));
					}else{
						// When the query finds no standard, a null-id filter is added so the list
						// shows no rows instead of every standard.
						setFilterEvent.getQFilters().add(QFilter.of("id is null"));
					}
				}
			});
		}
	}
}
