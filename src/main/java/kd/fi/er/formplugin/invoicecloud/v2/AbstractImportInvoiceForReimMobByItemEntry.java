/*
 * Mobile plugin that imports invoices onto expense entry rows through two buttons.
 * "importinvoiceallforone" attaches every invoice to the selected entry, and
 * "importinvoicemergebyitem" groups invoices by expense type. click sends both keys to
 * importInvoiceMob. getMergeInvoiceService later chooses the merge strategy from getClickKey().
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoicesInOneServiceImpl;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoiceMobClientInterface;

import org.apache.commons.lang3.StringUtils;

/**
 * 移动端：费用分录行上导入发票
 */
public abstract class AbstractImportInvoiceForReimMobByItemEntry extends AbstractImportInvoiceForReimByItemEntry implements InvoiceMobClientInterface {


	@Override
	public void registerListener(EventObject e) {
		// Both buttons must be registered here, or click never receives their events.
		addClickListeners("importinvoiceallforone", "importinvoicemergebyitem");

	}

	@Override
	public MergeInvoiceService getMergeInvoiceService(InvoiceContext invoiceContext) {
		MergeInvoiceService service;

		//区分按费用类型分组还是单费用分录上操作
		String cacheKey = getClickKey();
		// Only the merge-by-item key selects grouping. Any other key, including null, falls
		// through to attaching everything to the selected entry.
		if (StringUtils.equals(cacheKey, "importinvoicemergebyitem")) {
			//合并：按费用类型分组
			service = new MergeInvoiceServiceImpl(invoiceContext, this.getView().getEntityId(), this.getModel());
		} else {
			//单分录上操作：发票都挂到选中的费用分录上
			service =  new MergeInvoicesInOneServiceImpl(invoiceContext, this.getOrSetSelectedExpenseEntryId(), this.getModel());
		}

		//仅费用类单据使用费用日期
		MappingItemWithOrgInvoiceServiceImp.BillType billType = getBillType();
		// Example: an ExpenseItem bill type sets setUseExpenseDate(true), and any other bill type
		// sets it to false.
		boolean isDailyOrPub = billType == MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
		service.setUseExpenseDate(isDailyOrPub);
		return service;
	}

	@Override
	public void click(EventObject evt) {
		// The parent's click handling runs first, and the import only starts for the two keys
		// checked below.
		super.click(evt);
		// 导入发票
		Object source = evt.getSource();
		if (source instanceof Control) {
			Control ctl = (Control) source;
			String key = ctl.getKey();
			if (StringUtils.equals(key, "importinvoiceallforone") || StringUtils.equals(key, "importinvoicemergebyitem")) {
				importInvoiceMob(key);
			}
		}
	}


}
