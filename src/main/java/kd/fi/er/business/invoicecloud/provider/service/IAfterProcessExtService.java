/*
 * As an interface, this hook resolves through the service factory to the first ServiceLoader
 * implementation, or to null if none is registered.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

/**
 * 扩展点：发票导入生成分录之后的处理
 */
public interface IAfterProcessExtService {

    void afterProcess(IFormView view, InvoiceContext context);
}
