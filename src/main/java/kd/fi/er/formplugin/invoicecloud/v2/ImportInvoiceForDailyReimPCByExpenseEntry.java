/*
 * PC form plugin for the expense reimbursement bill that imports invoices against one selected
 * expense detail row in smart mode. Item clicks on toolbar "advcontoolbarap3" first record or
 * clear a click key in the page cache. Matching keys then call importInvoiceByExpenseOrTripItem on
 * "expenseentryentity", which is guarded by validateBeforeImport: automapinvoice must be on and
 * exactly one row selected. When the cached key is the alternate close-callback key, the
 * entry-creation service receives the selected item. Property changes keep each row's offset flag
 * and the bill's needsuppleinvoice flag consistent.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpenseItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalMergeExpenseOrTripItemInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用报销单发票云单据界面插件
 *
 */
public class ImportInvoiceForDailyReimPCByExpenseEntry extends AbstractImportInvoiceForReimPCByItemEntry {
	private static final Log log = LogFactory.getLog(ImportInvoiceForDailyReimPCByExpenseEntry.class);

	@Override
	public void registerListener(EventObject e) {
		// The listener is only added when the toolbar exists on this form; the base class's
		// registerListener is not called.
		if (this.getControl("advcontoolbarap3") != null) {
			this.addItemClickListeners("advcontoolbarap3");
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		// The cache is updated before the check, so checkCacheClickKey sees the current click
		// rather than an older one.
		putClickKeyInCache(itemKey);
		if (itemKey.equals(getCloseCallBackKey()) || checkCacheClickKey(itemKey)) {
			importInvoiceByExpenseOrTripItem("expenseentryentity", itemKey);
		}
	}

	private void putClickKeyInCache(final String itemKey) {
		// Only the alternate key is cached; any other click removes it, so an earlier alternate
		// click does not carry over.
		if (StringUtils.equals(itemKey, this.getAnotherCloseCallBackKey())) {
			this.getPageCache().put("clickKey", itemKey);
		} else {
			this.getPageCache().remove("clickKey");
		}
	}

	@Override
	public IncrementalServiceI getIncrementalService(final InvoiceContext invoiceContext, final int index) {
		return new IncrementalMergeExpenseOrTripItemInvoiceServiceImp(invoiceContext, getModel());
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		ChangeData[] valueDate = e.getChangeSet();
		// Only the first change in the set is read, for both the expense item and automapinvoice
		// cases.
		Object newData = valueDate[0].getNewValue();
		int currentIndex = valueDate[0].getRowIndex();
		if (StringUtils.equalsIgnoreCase(name, "expenseitem")) {
			if (newData != null) {
				// The row's offset becomes item offset AND current row offset. Item true and row
				// false gives false, true and true gives true, and an item false gives false; so a
				// new item can only keep the flag or clear it.
				Boolean offset = ((DynamicObject) newData).getBoolean("offset");
				offset = offset && (Boolean) getModel().getValue("offset", currentIndex);
				getModel().setValue("offset", offset, currentIndex);
			}
		}
		// Turning smart mode on clears needsuppleinvoice; turning it off leaves the flag as it is.
		if (kd.bos.dataentity.utils.StringUtils.equals(name, "automapinvoice") &&
				(Boolean) e.getChangeSet()[0].getNewValue()) {
			getModel().setValue("needsuppleinvoice", false);
		}
	}

	@Override
	protected boolean validateBeforeImport() {
		// 校验是否开启智能模式
		IDataModel model = this.getModel();
		DynamicObject dataEntity = model.getDataEntity(true);
		if (!dataEntity.getBoolean("automapinvoice")) {
			this.getView().showTipNotification(
					ResManager.loadKDString("非智能模式下不能采用此种导入发票的方式。", "ImportInvoiceForDailyReimPCByExpenseEntry_0",
							"fi-er-formplugin",
							new Object[0]));
			return false;
		}

		// 校验是否选中费用明细分录
		EntryGrid expenseEntryGrid = (EntryGrid) this.getView().getControl("expenseentryentity");
		int[] selectRows = expenseEntryGrid.getSelectRows();
		// No selection is seen as a null array, an empty array, or a negative first index.
		if (selectRows == null || selectRows.length <= 0 || selectRows[0] < 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选中某一行费用明细分录，再导入发票。", "ImportInvoiceForDailyReimPCByExpenseEntry_1",
							"fi-er-formplugin",
							new Object[0]));
			return false;
		}

		if (selectRows.length > 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("不支持同时选中多行费用明细导入发票。请只选中一行费用明细分录后，再导入发票。", "ImportInvoiceForDailyReimPCByExpenseEntry_3",
							"fi-er-formplugin",
							new Object[0]));
			return false;
		}
		return true;
	}

	@Override
	public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
		CreateExpenseItemEntryServiceImpl service =
				new CreateExpenseItemEntryServiceImpl(invoiceContext, getModel(), isOrgOffset());
		// The selected item is only passed on when the alternate key was the cached click.
		if (this.checkCacheClickKey(this.getAnotherCloseCallBackKey())) {
			service.setCurSelectedItem(getSelectedItem());
		}
		return service;
	}

	@Override
	protected int getCurrentIndex() {
		// The current index is always 0 for this plugin.
		return 0;
	}

	@Override
	public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
		return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
	}

	@Override
	protected DynamicObject getCompany(DynamicObject dataEntity) {
		// The company is read from the bill's "company" field.
		return dataEntity.getDynamicObject("company");
	}

}
