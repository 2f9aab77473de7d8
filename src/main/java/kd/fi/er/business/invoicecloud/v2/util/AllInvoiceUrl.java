/*
 * Static lookups of invoice cloud page addresses, each resolved through the cloud configuration
 * from a fixed page key.
 */
package kd.fi.er.business.invoicecloud.v2.util;

import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;

/**
 * 发票云各页面的地址
 */
public class AllInvoiceUrl {

    private AllInvoiceUrl() {
    }

    /** PC 端修改发票页面 */
    public static String getEditInvoiceUrlPc() {
        return KingdeeInvoiceCloudConfig.pageUrl("invoicecloud.page.edit.pc");
    }
}
