/*
 * Manages the linked-order tab of a public reimbursement bill. Expense rows flagged isexistmonthly
 * are tied to order rows through ordexpenseentryid. The plugin blocks copying linked rows, fills
 * their order numbers after binding, and keeps their expense amount at or above tripbookamount.
 * When expense rows are deleted, beforeDeleteRow caches their ids in ActionLocalCache;
 * afterDeleteRow reads them, drops the matching order rows and recomputes monthsettleamount.
 * Hyperlinks open orders or the applying bill.
 */
package kd.fi.er.formplugin.trip.dailybiz;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.dailybiz.DailyReimCreateOrderEntrysUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ShowPageUtils;

/**
 * 公务报销单-关联订单Tab页
 */
public class PublicReimBillOrderEdit extends AbstractBillPlugIn implements HyperLinkClickListener {

	/**
	 * Key written by beforeDeleteRow and read by afterDeleteRow during the same delete action.
	 */
	private static final String DELETE_EXPENSE_ENTRY_IDS = "DELETE_EXPENSE_ENTRY_IDS";
	private static final Log logger = LogFactory.getLog(PublicReimBillOrderEdit.class);

	@Override
	public void registerListener(EventObject e) {
		// 添加控件点击事件
		String[] ids = new String[] { "advcontoolbarap3" };
		// Listening on this toolbar lets beforeItemClick see the copy-row item.
		super.addItemClickListeners(ids);
		//-- 关联订单 -- 费用分录开启超链接点击事件
		EntryGrid entryEntityControl = this.getControl("expenseentryentity");
		if (entryEntityControl != null) {
			// Both grids route their hyperlinks to hyperLinkClick.
			entryEntityControl.addHyperClickListener(this);
		}
		//-- 关联订单 -- 订单分录开启超链接点击事件
		EntryGrid orderEntryControl = (EntryGrid) this.getControl("orderentry");
		if (orderEntryControl != null) {
			orderEntryControl.addHyperClickListener(this);
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();

		switch (itemKey) {
			case "bar_copyentry":
				// 关联订单的行不允许被复制
				IDataModel model = getModel();
				EntryGrid expenseEntryGrid = (EntryGrid) this.getView().getControl("expenseentryentity");
				if (expenseEntryGrid == null) {
					return;
				}

				int[] selectRowIndexArr = expenseEntryGrid.getSelectRows();
				// With no selection array, the copy goes ahead.
				if (selectRowIndexArr == null) {
					return;
				}

				for (int index : selectRowIndexArr) {
					// The flag is unboxed, so each selected row must have a value.
					Boolean isexistmonthly = (Boolean) model.getValue("isexistmonthly", index);
					if (isexistmonthly) {
						this.getView().showTipNotification(ResManager.loadKDString("所选费用分录行已关联商旅订单，不允许进行复制。",
								"PublicReimBillOrderEdit_2", "fi-er-formplugin", new Object[0]));
						// A single linked row cancels the copy of the whole selection.
						evt.setCancel(true);
						return;
					}
				}
				break;
			default:
				break;
		}

	}

	/**
	 * 绑定数据
	 * 
	 * @param e
	 *            -
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		IDataModel model = getModel();

		int entryRowCount = model.getEntryRowCount("orderentry");
		AdvContainer invoiceAdvContainer = (AdvContainer) this.getView().getControl("order_advconap");
		// The order panel opens only when there are order rows.
		if (entryRowCount > 0) {
			invoiceAdvContainer.setCollapse(false);
		} else {
			invoiceAdvContainer.setCollapse(true);
		}

		// 设置费用--关联订单号
		DynamicObjectCollection orderentrys = model.getEntryEntity("orderentry");
		// With no orders, ordernum is left untouched.
		if (orderentrys.size() == 0) {
			return;
		}
		DynamicObjectCollection entryEntity = model.getEntryEntity("expenseentryentity");
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject entry = entryEntity.get(i);
			boolean isexistmonthly = entry.getBoolean("isexistmonthly");
			if (isexistmonthly) {
				Long detailid = ErCommonUtils.getPk(entry.getPkValue());
				// Joins the numbers of the orders linked to this row's primary key.
				String odernumStr = DailyReimCreateOrderEntrysUtil.getAllOrderNumStr(orderentrys, detailid);
				model.setValue("ordernum", odernumStr, i);
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		IDataModel model = getModel();
		ChangeData[] valueSet = e.getChangeSet();
		// The row index and values come from the first change entry.
		int rowIndex = valueSet[0].getRowIndex();
		Object newValue = valueSet[0].getNewValue();
		Object oldValue = valueSet[0].getOldValue();

		switch (propName) {
			case "expenseamount":
				// 已关联订单的费用报销金额不得小于商旅预订金额
				logger.info("PublicReimBillOrderEdit propertyChanged expenseamount");
				
				Boolean isexistmonthly = (Boolean) model.getValue("isexistmonthly", rowIndex);
				BigDecimal tripbookamount = (BigDecimal) this.getModel().getValue("tripbookamount", rowIndex);
				BigDecimal expenseamount = (BigDecimal) newValue;
				if (isexistmonthly) {
					// If expenseamount is 80 and tripbookamount is 100, the old value is restored
					// and a tip is shown; 100 or more is kept.
					if (expenseamount.compareTo(tripbookamount) < 0) {
						logger.info("PublicReimBillOrderEdit propertyChanged expenseamount ：" +expenseamount+ ",tripbookamount:"+tripbookamount);
						model.setValue(propName, oldValue, rowIndex);
						this.getView()
								.showTipNotification(ResManager
										.loadKDString("已关联商旅订单的费用明细行报销金额不得小于商旅预订金额。",
												"PublicReimBillOrderEdit_0", "fi-er-formplugin", new Object[0]));
					}
				}
				break;
			// The exchange rate is matched but needs no action here.
			case "exchangerate":
				break;
			default:
				break;
		}
	}

	/**
	 * 取消关联订单的费用项
	 * 
	 * @param e
	 */
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		String entryName = e.getEntryProp().getName();
		if ("expenseentryentity".equals(entryName)) {
			IDataModel model = getModel();
			int[] rowIndexs = e.getRowIndexs();
			// Ids are taken now because the rows are gone by the time afterDeleteRow runs.
			List<Long> deleteIDS = new ArrayList<>(rowIndexs.length);
			for (int rowIndex : rowIndexs) {
				DynamicObject entry = model.getEntryRowEntity(entryName, rowIndex);
				Long id = ErCommonUtils.getPk(entry);
				deleteIDS.add(id);
			}
			ActionLocalCache.get().put(DELETE_EXPENSE_ENTRY_IDS, deleteIDS);
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		String entryName = e.getEntryProp().getName();
		if ("expenseentryentity".equals(entryName)) {
			IDataModel model = getModel();
			// Falls back to an empty list when nothing was cached.
			List<Long> deleteIds = (List<Long>) ActionLocalCache.get().getDefaultIfNull(DELETE_EXPENSE_ENTRY_IDS,
					new ArrayList<>());
			if (deleteIds.size() > 0) {
				List<Integer> needDeleteRows = new ArrayList<>();
				DynamicObjectCollection orderEntries = model.getEntryEntity("orderentry");
				// Indexes are collected first and deleted in one call, so earlier deletes cannot
				// shift later positions.
				for (int i = 0; i < orderEntries.size(); i++) {
					DynamicObject orderEntry = orderEntries.get(i);
					Long ordexpenseentryid = orderEntry.getLong("ordexpenseentryid");
					if (deleteIds.contains(ordexpenseentryid)) {
						needDeleteRows.add(i);
					}
				}
				model.deleteEntryRows("orderentry", needDeleteRows.stream().mapToInt(Integer::intValue).toArray());
			}
			// 计算并设置当月商旅结算金额
			BigDecimal monthSettleAmount = AmountUtils.getEntryAmount(model, "expenseentryentity", "tripbookcuramount");
			model.setValue("monthsettleamount", monthSettleAmount);
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent e) {

		String fieldName = e.getFieldName();
		int rowIndex = e.getRowIndex();

		IDataModel model = getModel();

		switch (fieldName) {
		case "ordernum":
			// 打开该费用分录关联的所有订单
			DynamicObject entry = model.getEntryEntity("expenseentryentity").get(rowIndex);
			Long detailid = ErCommonUtils.getPk(entry);
			DynamicObjectCollection orderEntrys = model.getEntryEntity("orderentry");
			for (DynamicObject orderEntry : orderEntrys) {
				if (detailid == orderEntry.getLong("ordexpenseentryid")) {
					String ordernum = orderEntry.getString("ordernumber");
					String orderformid = orderEntry.getString("orderformid");
					TripCommonUtil.openOrderBill(ordernum, orderformid, this.getView());
				}
			}
			break;
		case "oabillnum":
			// 单号
			String oabillnum = (String) model.getValue("oabillnum", rowIndex);
			// The daily apply bill is tried first, then the trip request; if neither has this
			// number, nothing opens.
			String formNumber = "er_dailyapplybill";
			DynamicObject applyBill = QueryServiceHelper.queryOne("er_dailyapplybill", "id",
					new QFilter[] { new QFilter("billno", "=", oabillnum) });
			if (applyBill == null) {
				applyBill = QueryServiceHelper.queryOne("er_tripreqbill", "id",
						new QFilter[] { new QFilter("billno", "=", oabillnum) });
				formNumber = "er_tripreqbill";
			}
			if (applyBill != null) {
				ShowPageUtils.openLinkedForm(applyBill.getLong("id"), formNumber, this.getView());
			}
			break;
		case "ordernumber":
			// On the order grid, opens just that row's order.
			DynamicObject orderEntry = model.getEntryRowEntity("orderentry", rowIndex);
			String ordernum = orderEntry.getString("ordernumber");
			String orderformid = orderEntry.getString("orderformid");
			TripCommonUtil.openOrderBill(ordernum, orderformid, this.getView());
			break;
		default:
			break;
		}

	}

	
}
