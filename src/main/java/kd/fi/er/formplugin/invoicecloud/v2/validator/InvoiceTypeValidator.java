/*
 * Checks, for supplement-invoice pages only, that the selected items and the invoices being
 * imported are of one invoice type. InvoiceUtils.isSameInvoiceType does the comparison on the ext
 * view's data entity. A false result puts one error into the context's result map under this
 * class's name.
 */
package kd.fi.er.formplugin.invoicecloud.v2.validator;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.FormViewProxy;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoiceSupplementMobPlugin;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoiceSupplementPCPlugin;

/**
 * 发票类型校验
 * 只针对补充发票页面
 **/
public class InvoiceTypeValidator implements InvoiceValidator {

    @Override
    public void validator(FormViewProxy viewProxy, DataModelProxy dataModelProxy,InvoiceContext context) {
        //补充发票单，需要校验选中的发票是同一类型的发票
        Class importInvoiceClass = context.getImportInvoiceClass();
        // Any other import plugin class passes without a check.
        if (AbstractImportInvoiceSupplementMobPlugin.class.isAssignableFrom(importInvoiceClass)
                || AbstractImportInvoiceSupplementPCPlugin.class.isAssignableFrom(importInvoiceClass)) {
            List<DynamicObject> selectItem = context.getSelectItem();
            // Selected items are reduced to their primary-key ids; with no selected items the
            // method returns and records no error.
            Set<Long> selectItemIds = selectItem.stream().map(item -> (Long) item.getPkValue()).collect(Collectors.toSet());
            if (selectItemIds == null || selectItemIds.isEmpty()) {
                return;
            } else {
                boolean sameInvoiceType = InvoiceUtils.isSameInvoiceType(context.getExtView().getModel().getDataEntity(true), selectItemIds, context.getInvoiceVOs());
                if (!sameInvoiceType) {
                    InvoiceProcessResult processResult = new InvoiceProcessResult();
                    InvoiceProcessMessage processMessage = new InvoiceProcessMessage();
                    processMessage.setLevel("error");
                    processMessage.setMessage(ResManager.loadKDString("选中的发票必须是同一种类型。", "InvoiceTypeValidator_0", "fi-er-business", new Object[]{}));
                    processResult.getProcessResult().add(processMessage);
                    context.getInvoiceResult().put(this.getClass().getName(), processResult);
                }
            }
        }
    }
}
