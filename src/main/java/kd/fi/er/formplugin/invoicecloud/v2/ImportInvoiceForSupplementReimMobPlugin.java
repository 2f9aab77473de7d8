/*
 * Supplement plugin for reimbursement bills that also refreshes the invoice label and redraws
 * invoiceentry after each view update.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

public class ImportInvoiceForSupplementReimMobPlugin extends ImportInvoiceForSupplementMobPlugin {
    @Override
    protected void loadAfterProcessUpdateView() {
        super.loadAfterProcessUpdateView();
        InvoicePluginUtils.updateInvoiceLabel(this.getView());
        this.getView().updateView("invoiceentry");
    }
}
