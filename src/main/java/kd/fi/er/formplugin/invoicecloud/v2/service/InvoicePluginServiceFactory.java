/*
 * Picks the invoice plugin service implementation. Both implementations are created once when the
 * class loads and are then shared; getInstance checks the config on every call, returning the XH
 * service when the XH invoice cloud is enabled and the outside service otherwise.
 */
package kd.fi.er.formplugin.invoicecloud.v2.service;

import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;

public class InvoicePluginServiceFactory {

    private static final InvoiceFormPluginService xhInvoiceService = new XHInvoicePluginService();
    private static final InvoiceFormPluginService outSideInvoiceService = new OutSideInvoicePluginService();

    public static InvoiceFormPluginService getInstance() {
        return KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud() ? xhInvoiceService : outSideInvoiceService;
    }

    public static InvoiceFormPluginService getXhInvoiceService() {
        return xhInvoiceService;
    }

    public static InvoiceFormPluginService getOutSideInvoiceService() {
        return outSideInvoiceService;
    }
}
