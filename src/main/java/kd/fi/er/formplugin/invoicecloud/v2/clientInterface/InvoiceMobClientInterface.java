/*
 * Supplies mobile invoice plugins with a default custom event name.
 */
package kd.fi.er.formplugin.invoicecloud.v2.clientInterface;

public interface InvoiceMobClientInterface extends InvoiceClientInterface {

    default String getCustomeEventName() {
        return "alreadyBackFromInvoiceCloud";
    }
}
