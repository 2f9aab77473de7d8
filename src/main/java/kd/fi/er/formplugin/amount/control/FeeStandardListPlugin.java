/*
 * Lets users link a selection of expense standards into one summary-control group from the list,
 * or break such a group up again. After a do-nothing operation, the summarycontrol key runs
 * canSummaryControl and then setStandardsToSelectedBill. The cancelsummarycontrol key only opens a
 * Yes/No confirm, and confirmCallBack runs removeStandardsToSelectedBill when Yes is chosen under
 * the same callback id. Both write paths read the selection from the billlistap list control, save
 * in their own new transaction and rethrow failures. The event handlers turn those failures into a
 * failure tip in place of the success notice and list refresh.
 */
package kd.fi.er.formplugin.amount.control;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * -汇总标准 listplugin-
 *
 */
public class FeeStandardListPlugin extends AbstractListPlugin {
	private static Log logger = LogFactory.getLog(FeeStandardListPlugin.class);
	private static final String BARCONTROL = "bar_control";


	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		// Only the clicks are registered here; the real work runs later in afterDoOperation, keyed
		// by the operation key rather than by the clicked item.
		this.addItemClickListeners("bar_control", "summarycontrol", "cancelsummarycontrol");
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		Object source = evt.getSource();
		// Only operations whose source is a Donothing operation are handled; any other operation
		// kind gets only the base class handling.
		if (source instanceof Donothing) {
			String operateKey = evt.getOperateKey();
			BillList billList = (BillList) this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			ListView view = (ListView) this.getView();
			if (StringUtils.equalsIgnoreCase("summarycontrol", operateKey)) {
				// canSummaryControl shows its own tip when it refuses, so a silent return is
				// enough here.
				if(!canSummaryControl(selectedRows,view)){
					return;
				}
				// setStandardsToSelectedBill logs, rolls back and rethrows its save errors, so this
				// catch reports them instead of the success notice.
				try {
					setStandardsToSelectedBill(selectedRows);
					view.showSuccessNotification(ResManager.loadKDString("关联标准成功。", "FeeStandardListPlugin_4",
							"fi-er-formplugin", new Object[0]));
					view.refresh();
				} catch (Exception e) {
					view.showTipNotification(ResManager.loadKDString("关联标准失败。", "FeeStandardListPlugin_5",
							"fi-er-formplugin", new Object[0]));
					logger.error("setStandardsToSelectedBill>>>",e);
				}
			}else if (StringUtils.equalsIgnoreCase("cancelsummarycontrol", operateKey)) {
				// Cancelling is deferred: this callback id must match the one checked in
				// confirmCallBack, which does the removal.
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("cancelsummarycontrol", this);
				view.showConfirm(ResManager.loadKDString("确认要取消关联吗？", "FeeStandardListPlugin_6",
						"fi-er-formplugin", new Object[0]),
						MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
			}
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		if(StringUtils.equals("cancelsummarycontrol", messageBoxClosedEvent.getCallBackId())){
			if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
				BillList billList = (BillList) this.getControl("billlistap");
				// The selection is read again here because the confirm result arrives through a
				// separate callback that carries no row data.
				ListSelectedRowCollection selectedRows = billList.getSelectedRows();
				ListView view = (ListView) this.getView();
				try {
					removeStandardsToSelectedBill(selectedRows);
					view.showSuccessNotification(ResManager.loadKDString("取消关联成功。", "FeeStandardListPlugin_7",
							"fi-er-formplugin", new Object[0]));
					view.refresh();
				} catch (Exception e) {
					view.showTipNotification(ResManager.loadKDString("取消关联失败。", "FeeStandardListPlugin_8",
							"fi-er-formplugin", new Object[0]));
					logger.error("removeStandardsToSelectedBill>>>",e);
				}
			}
		}
	}
	
	/**
	 * 启用汇总控制
	 * @param selectedRows 选中数据集合
	 */
	private void setStandardsToSelectedBill(ListSelectedRowCollection selectedRows) {
		// An empty selection returns without saving, and only the two fields written back below
		// are loaded.
		Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
		if(primaryKeyValues==null || primaryKeyValues.length == 0){
			return;
		}
		DynamicObject[] selectBills = BusinessDataServiceHelper.load("er_standard", "summarycontrol,relatedstandard",
				new QFilter[] { new QFilter("id", "in", primaryKeyValues) });
		// 选中数据不为空
		if(selectBills.length > 0) {
			// Both saves run in one new transaction, so the clearing save is undone as well if the
			// second save fails.
			try(TXHandle txHandle = TX.requiresNew()){
				try{
					// 先清空所有选中对象的关联标准
					for (DynamicObject selectBill : selectBills) {
						DynamicObjectCollection relatedstandards = selectBill.getDynamicObjectCollection("relatedstandard");
						relatedstandards.clear();
						selectBill.set("relatedstandard", relatedstandards);
					}
					// Saving the cleared collections first removes every earlier link before the
					// new set is written.
					SaveServiceHelper.save(selectBills);
					
					// 将所有选中对象的id填充到每个选中对象的关联标准中
					for (DynamicObject selectBill : selectBills) {
						DynamicObjectCollection relatedstandards = selectBill.getDynamicObjectCollection("relatedstandard");
						// 集合为空时新建一行，用于获取关联标准的类型
						if(relatedstandards.isEmpty()) { relatedstandards.addNew(); }
						// The entry row type is taken from the first row so that the rows built
						// below have the same structure.
						DynamicObjectType standardType = (DynamicObjectType) relatedstandards.get(0).getDataEntityType();
						// Every bill gets one row per selected key, itself included. Selecting A,
						// B and C gives each of the three links to A, B and C, and that is what
						// lets removal from any single member find the whole group.
						for (Object r : primaryKeyValues) {
							DynamicObject tmpDynamicObject = new DynamicObject(standardType);
							tmpDynamicObject.set("fbasedataid", r);
							tmpDynamicObject.set("FBASEDATAID_id", r);
							relatedstandards.add(tmpDynamicObject);
						}
						selectBill.set("relatedstandard", relatedstandards);
						selectBill.set("summarycontrol", Boolean.TRUE);
					}
					SaveServiceHelper.save(selectBills);
				}catch (Exception e){
					// Errors are marked for rollback, logged and rethrown, so the caller can tell
					// success from failure.
					txHandle.markRollback();
					logger.error("----开启汇总控制异常报错----", e);
					throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
				}
			} catch (Exception e){
				logger.error("----开启汇总控制异常报错----", e);
				throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
			}
		}
	}

	/**
	 * 取消汇总控制
	 * @param selectedRows 选中列表数据
	 */
	private void removeStandardsToSelectedBill(ListSelectedRowCollection selectedRows) {

		Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
		if (primaryKeyValues == null || primaryKeyValues.length == 0) {
			return;
		}
		// The cached bills only supply the group keys; the bills that are actually updated are
		// reloaded from the database below.
		Collection<DynamicObject> selectBills = BusinessDataServiceHelper
				.loadFromCache(primaryKeyValues, "er_standard").values();
		if (selectBills.isEmpty()) {
			return;
		}
		// 从缓存对象中获取被关联对象ID
		Set<Long> ids = new HashSet<>();
		for (DynamicObject selectBill : selectBills) {
			DynamicObjectCollection realtedstandards = selectBill.getDynamicObjectCollection("relatedstandard");
			if (realtedstandards == null || realtedstandards.size() <= 0) {
				continue;
			}
			for (DynamicObject realtedstandard : realtedstandards) {
				if (realtedstandard != null) {
					// Keys come from every selected bill's links. Cancelling only A of group A, B,
					// C therefore collects A, B and C and clears all three, including the ones not
					// selected.
					ids.add(realtedstandard.getLong("FBASEDATAID_id"));
				}
			}
		}
		// If no selected bill has links, no keys are gathered and nothing is saved.
		if (ids.isEmpty()) {
			return;
		}
		// 关联对象数据库查询
		DynamicObject[] billList = BusinessDataServiceHelper.load("er_standard", 
				"summarycontrol,relatedstandard", new QFilter[] { new QFilter("id", "in", ids) });
		// 空判断和更改值
		if(billList.length > 0) {
			try(TXHandle txHandle = TX.requiresNew()){
				try{
					for (DynamicObject bill : billList) {
						bill.set("summarycontrol", Boolean.FALSE);
						// Setting the entry to null drops every link in the same save that turns
						// summarycontrol off.
						bill.set("relatedstandard", null);
					}
					SaveServiceHelper.save(billList);
				}
				catch (Exception e){
					txHandle.markRollback();
					logger.error("----取消汇总控制异常报错----", e);
					throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
				}
			}catch (Exception e){
				logger.error("----取消汇总控制异常报错----", e);
				throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
			}
		}

	}

	/**
	 * 只有币种、创建组织等字段值相同的费用标准才可以进行汇总控制。
	 * @param selectedRows 选中数据集合
	 * @param view 当前视图
	 * @return 是否可以进行汇总控制
	 */
	public boolean canSummaryControl(ListSelectedRowCollection selectedRows, IFormView view){
		Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
		// Linking needs at least two standards; a null or single-key selection is refused with a
		// tip.
		if(primaryKeyValues==null||(primaryKeyValues != null && primaryKeyValues.length < 2)){
			view.showTipNotification(ResManager.loadKDString("请选择至少2条数据进行操作。", "FeeStandardListPlugin_1",
					"fi-er-formplugin", new Object[0]));
			return Boolean.FALSE;
		}
		Collection<DynamicObject> selectBills = BusinessDataServiceHelper.loadFromCache(primaryKeyValues, "er_standard").values();
		// 选中数据为空
		if (selectBills.isEmpty()) {
			// If the cache returns none of the keys, there is nothing to compare, and linking is
			// allowed to go ahead.
			return Boolean.TRUE;
		}
		// Each set collects one field's distinct values across the selection. A missing currency
		// or org maps to null and an empty period maps to an empty string, so two standards that
		// both lack a currency still count as equal.
		Set<Object> currencyset = selectBills.stream().map(v-> v.get("currency")!=null ? ((DynamicObject)v.get("currency")).getPkValue() : null ).collect(Collectors.toSet());
		Set<Object> createorgSet = selectBills.stream().map(v->v.get("createorg")!=null ? ((DynamicObject)v.get("createorg")).getPkValue() : null ).collect(Collectors.toSet());
		Set<Object>  ctlperiodSet = selectBills.stream().map(v->!StringUtils.isEmpty(v.getString("ctlperiod")) ? v.getString("ctlperiod") : "" ).collect(Collectors.toSet());
		Set<Object>  ctlnumberSet = selectBills.stream().map(v->v.getInt("ctlnumber")).collect(Collectors.toSet());
		Set<Object>  opensummarycontrolSet = selectBills.stream().filter(m->m.getBoolean("summarycontrol")).map(v-> v.getBoolean("summarycontrol")).collect(Collectors.toSet());
		Set<Object>  summarycontrolSet = selectBills.stream().map(v->v.getBoolean("summarycontrol")).collect(Collectors.toSet());
		Set<Object>  actualreimexpenseSet = selectBills.stream().map(v->v.getBoolean("actualreimexpense")).collect(Collectors.toSet());
		// This set keeps only true values, so it is non-empty as soon as any selected standard is
		// already linked.
		if(opensummarycontrolSet != null && opensummarycontrolSet.size() > 0){
			view.showTipNotification(ResManager.loadKDString("当前标准已被关联，请先取消关联。", "FeeStandardListPlugin_3",
					"fi-er-formplugin", new Object[0]));
			return Boolean.FALSE;
		}

		Set<Object> openActualreimSet = selectBills.stream().filter(m->m.getBoolean("actualreimexpense")).map(v-> v.getBoolean("actualreimexpense")).collect(Collectors.toSet());
		if(openActualreimSet != null && openActualreimSet.size() > 0){
			view.showTipNotification(ResManager.loadKDString("已开启实报实销数据，不允开启汇总控制。", "FeeStandardListPlugin_9",
					"fi-er-formplugin", new Object[0]));
			return Boolean.FALSE;
		}

		// Any set with more than one value means the standards differ; for example, one standard
		// in currency X and one in currency Y give a currency set of size 2. The two checks above
		// have already turned away any true summarycontrol or actualreimexpense, so those two sets
		// can only hold false at this point.
		if (currencyset.size() != 1 || createorgSet.size() != 1 || ctlperiodSet.size() != 1 || ctlnumberSet.size() != 1 || summarycontrolSet.size() != 1  || actualreimexpenseSet.size() != 1) {
			view.showTipNotification(ResManager.loadKDString("所选数据的创建组织、币种、控制周期、报销频率、汇总控制及实报实销字段值须相同。", "FeeStandardListPlugin_2",
					"fi-er-formplugin", new Object[0]));
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

}
