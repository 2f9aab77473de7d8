/*
 * Base for import steps: stores the shared import context given at construction and offers
 * null-tolerant helpers for amounts and for checking whether the bill model has a field or entry.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl;

import java.math.BigDecimal;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;

/**
 * 发票处理步骤的公共部分：持有导入上下文
 */
public abstract class AbstractInvoiceService implements IInvoiceService {

    protected final InvoiceContext invoiceContext;

    protected AbstractInvoiceService(InvoiceContext invoiceContext) {
        this.invoiceContext = invoiceContext;
    }

    public InvoiceContext getInvoiceContext() {
        return invoiceContext;
    }

    /**
     * Treats a missing amount as zero, so sums and comparisons never meet null.
     */
    protected static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    protected static boolean hasProperty(IDataModel model, String name) {
        // A null model counts as having no field, so steps built without a model simply skip their
        // work.
        return model != null && model.getProperty(name) != null;
    }

    /**
     * 单据有这个分录：字段定义里有，或单据数据里已有该分录
     */
    protected static boolean hasEntry(IDataModel model, String entryKey) {
        return model != null && (model.getProperty(entryKey) != null
                || (model.getDataEntity() != null && model.getDataEntity().containsProperty(entryKey)));
    }
}
