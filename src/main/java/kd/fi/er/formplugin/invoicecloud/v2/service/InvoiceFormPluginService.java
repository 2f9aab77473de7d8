/*
 * Declares the callbacks an invoice import form plugin forwards to an invoice cloud provider:
 * after importing, after editing an invoice and after deleting an attachment, each once for PC and
 * once for mobile. Every callback receives the plugin and the event, and only mobile import may
 * throw a checked exception.
 */
package kd.fi.er.formplugin.invoicecloud.v2.service;

import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoicePlugin;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;

public interface InvoiceFormPluginService {
    void afterImportInvoicePC(AbstractImportInvoicePlugin plugin, InvoiceEvent event);
    void afterEditInvoicePC(AbstractImportInvoicePlugin plugin, InvoiceEvent event);
    void afterDeleteAttachmentPC(AbstractImportInvoicePlugin abstractImportInvoicePlugin, InvoiceEvent invoiceEvent);
    void afterImportInvoiceMob(AbstractImportInvoicePlugin abstractImportInvoicePlugin, InvoiceEvent invoiceEvent) throws Exception;
    void afterEditInvoiceMob(AbstractImportInvoicePlugin abstractImportInvoicePlugin, InvoiceEvent invoiceEvent);
    void afterDeleteAttachmentMob(AbstractImportInvoicePlugin abstractImportInvoicePlugin, InvoiceEvent invoiceEvent);
}
