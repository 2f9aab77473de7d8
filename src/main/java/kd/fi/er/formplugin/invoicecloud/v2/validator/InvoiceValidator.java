/*
 * Common entry point for the import checks; the validators shown record failures in the context's
 * result map, keyed by class name.
 */
package kd.fi.er.formplugin.invoicecloud.v2.validator;

import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.FormViewProxy;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

/**
 * 发票校验器
 **/
public interface InvoiceValidator {
    void validator(FormViewProxy viewProxy, DataModelProxy dataModelProxy, InvoiceContext context);
}
