/*
 * Picks the reimbursement service for a quick-reimbursement configuration.
 */
package kd.fi.er.business.invoicecloud.invoicepackage;

import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.invoicepackage.quickreimservice.AbstractQuickReimburseService;
import kd.fi.er.business.invoicecloud.invoicepackage.quickreimservice.QuickReimburseBillService;
import kd.fi.er.common.model.invoice.QuickConfigBo;

/**
 * 取一键报销业务事项对应的报销服务；没有配置报销插件的业务事项没有服务
 */
public class QuickReimServiceFactory {

    public AbstractQuickReimburseService getQuickReimburseService(QuickConfigBo config, IFormView view) {
        // Null config, a null plugin id or plugin id 0 give null; any other plugin id gives a
        // QuickReimburseBillService, whatever its value.
        if (config == null || config.getInvoicePlugin() == null || config.getInvoicePlugin() == 0L) {
            return null;
        }
        return new QuickReimburseBillService(config, view);
    }
}
