package kd.fi.er.formplugin.invoicecloud.v2;

import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoicePcClientInterface;

/**
 * 报销单-》费用明细-》自定义费用分录头上导入发票
 */
public abstract class AbstractImportInvoiceForReimPCInOneExpenseItem extends AbstractImportInvoiceForReimInOneExpenseItem implements InvoicePcClientInterface {
}
