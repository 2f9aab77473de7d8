/*
 * Mobile base plugin that shows the invoice attachment panel only when the invoice cloud is
 * enabled for the cost company.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoiceMobClientInterface;

/**
 * 导入发票抽象类
 */
public abstract class AbstractImportInvoiceForReimMobPlugin extends AbstractImportInvoiceForReimPlugin implements InvoiceMobClientInterface {

    /**
     * 根据是否参数开启，判断是否显示账单发票
     */
    @Override
    protected void setDeleteAttachButtonVisible() {
        Long costCompanyId = ErCommonUtils.getPk(getCostCompanyDO());
        // A cost company with no id counts as disabled, so the panel is hidden.
        boolean invoiceIsEnabled = costCompanyId == null ? false : KingdeeInvoiceCloudConfig.isEnabled(costCompanyId);
        getView().setVisible(invoiceIsEnabled, "invoiceattachpanel");
    }
}
