/*
 * Configures invoice import for a daily reimbursement bill whose expense details are not merged.
 * It sets the bill type and reads the tax registration number from the cost company. It reads the
 * company from the "company" field, turns on use of the expense date, and expands the invoice
 * container whenever an invoice row is added.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.container.AdvContainer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.formplugin.invoicecloud.v2.pubreim.AbstractImportInvoiceForReimPCWithoutMerge;

import org.apache.commons.lang3.StringUtils;

/**
 * 日常报销单-不合并报销费用明细
 */
public class ImportInvoiceForDailyReimPCWithoutMergePlugin extends AbstractImportInvoiceForReimPCWithoutMerge {
    private static final Log log = LogFactory.getLog(ImportInvoiceForDailyReimPCWithoutMergePlugin.class);

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
    }

    @Override
    public String getTaxRegNum() {
        DynamicObject costCompanyDO = (DynamicObject)this.getModel().getValue("costcompany");
        // With no cost company the missing value is logged and an empty tax number is returned
        // instead of failing.
        if (costCompanyDO == null) {
            log.info("当前单据费用承担公司为空");
            return "";
        } else {
            // Looks up the tax registration number by the cost company's primary key.
            return KingdeeInvoiceCloudConfig.getTaxRegNum((Long)costCompanyDO.getPkValue());
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String name = e.getEntryProp().getName();
        // Only rows added to the invoice entry expand the invoice container, so new invoices are
        // visible.
        if (StringUtils.equals(name, "invoiceentry")) {
            AdvContainer invoiceHeadAdvCtn = (AdvContainer)this.getControl("invoice_entry_container");
            invoiceHeadAdvCtn.setCollapse(false);
        }

    }

    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        // Uses the bill's "company" field, not the cost company used for the tax number.
        return dataEntity.getDynamicObject("company");
    }

    @Override
    protected boolean isUseExpenseDate() {
        // Always true, so this bill's import uses the expense date.
        return true;
    }
}
