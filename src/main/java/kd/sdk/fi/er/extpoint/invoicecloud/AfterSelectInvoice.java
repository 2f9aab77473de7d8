package kd.sdk.fi.er.extpoint.invoicecloud;

import kd.bos.form.IFormView;

/**
 * 扩展点：从发票云选择发票之后
 */
public interface AfterSelectInvoice {

    /**
     * 发票云返回的原始发票 json
     */
    void cacheJsonFromInvoiceCloud(String json);

    /**
     * 发票导入单据完成之后
     */
    void finish(IFormView view);
}
