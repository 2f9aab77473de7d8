package kd.fi.er.formplugin.invoicecloud.v2;

import kd.fi.er.business.invoicecloud.v2.service.IWebJsonParseService;

/**
 * A page that takes invoices from the invoice cloud names the service that reads the invoice
 * data the cloud's web page returns.
 */
public interface IInvoiceCloudWebParse {

    /**
     * The parser for invoice data returned by the cloud web page.
     */
    IWebJsonParseService getWebParaParse();
}
