/*
 * PC form plugin for the daily reimbursement bill that imports invoices into one expense item: it
 * reports PC mode, the expense-item bill type and use of the expense date, and supplies the cost
 * company's tax registration number. When an invoice row is added, it expands the invoice
 * container.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.container.AdvContainer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;

import org.apache.commons.lang3.StringUtils;

public class ImportInvoiceForDailyReimPCInOneExpenseItem extends AbstractImportInvoiceForReimPCInOneExpenseItem {

	private static final Log log = LogFactory.getLog(ImportInvoiceForDailyReimPCInOneExpenseItem.class);

	@Override
	public boolean isPc() {
		return true;
	}

	@Override
	public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
		return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
	}

	@Override
	protected boolean isUseExpenseDate() {
		return true;
	}

	@Override
	public String getTaxRegNum() {
		// With no cost company, the empty string is returned after logging; otherwise the number
		// is looked up by the company's primary key.
		DynamicObject costCompanyDO = (DynamicObject) this.getModel().getValue("costcompany");
		if (costCompanyDO == null) {
			log.info("当前单据费用承担公司为空");
			return "";
		}
		return KingdeeInvoiceCloudConfig.getTaxRegNum((Long) costCompanyDO.getPkValue());
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		// 新增发票时，把发票信息标签主动展开
		String name = e.getEntryProp().getName();
		// Only rows added to the invoice entry expand the container, and nothing happens if the
		// container is not on the form.
		if (StringUtils.equals(name,"invoiceentry")){
			AdvContainer invoiceHeadAdvCtn=(AdvContainer)this.getControl("invoice_entry_container");
			if (invoiceHeadAdvCtn != null){
				invoiceHeadAdvCtn.setCollapse(false);
			}
		}
	}

}
