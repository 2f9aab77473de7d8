package kd.fi.er.formplugin.invoicecloud.v2.pubreim;

import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoicePcClientInterface;

/**
 * 报销单无需合并发票使用的
 *
 */
public abstract class AbstractImportInvoiceForReimPCWithoutMerge
        extends AbstractImportInvoiceForReimWithoutMerge implements InvoicePcClientInterface {
}
