/*
 * Rejects an invoice import when more than one currency would be involved. The import plugin class
 * in the context decides what is gathered. Item-entry imports use the first selected item,
 * supplement pages use every selected item, and the pool plugin uses the bill header currency.
 * Invoices of type "30" add their own currency ids. In the branches that include it, any other
 * invoice adds the configured invoice currency. Two or more distinct ids put one error result into
 * the context under this class's name; other plugin classes are not checked.
 */
package kd.fi.er.formplugin.invoicecloud.v2.validator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.FormViewProxy;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoiceForReimByItemEntry;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoiceSupplementMobPlugin;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoiceSupplementPCPlugin;
import kd.fi.er.formplugin.invoicecloud.v2.expensepool.ImportInvoiceForPoolPCInOneExpenseItem;

/**
 * 发票币种校验
 **/
public class InvoiceCurrencyValidator implements InvoiceValidator {

    /**
     * Written to only when the supplement branch skips the check.
     */
    private static final Log log = LogFactory.getLog(InvoiceValidator.class);

    @Override
    public void validator(FormViewProxy viewProxy, DataModelProxy dataModelProxy,InvoiceContext context) {
        List<InvoiceVO> invoiceVOs = context.getInvoiceVOs();
        Class importInvoiceClass = context.getImportInvoiceClass();
        Long invoiceCurrencyId = context.getInvoiceConfig().getInvoiceCurrencyId();
        if (AbstractImportInvoiceForReimByItemEntry.class.isAssignableFrom(importInvoiceClass)) {
            DynamicObject selectItem = context.getSelectItem().get(0);
            Object itemFrom = selectItem.get("itemfrom");
            Set<Long> currencyIdSet = new HashSet<>();
            // A single invoice not of type "30" is enough to add the configured invoice currency,
            // and it is added once.
            boolean hasNot30 = invoiceVOs.stream().anyMatch(vo -> !vo.getInvoiceType().equals("30"));
            if (hasNot30) {
                currencyIdSet.add(invoiceCurrencyId);
            }
            // The item's entry currency counts only when its itemfrom matches the InvoiceCloud
            // value.
            if (ItemFrom.InvoiceCloud.getValue().equals(itemFrom)) {
                currencyIdSet.add((Long) selectItem.getDynamicObject("entrycurrency").getPkValue());
            }
            Set<Long> invoiceCurrencyIdSet = invoiceVOs.stream().filter(vo -> vo.getInvoiceType().equals("30")).map(vo -> vo.getCurrencyId()).collect(Collectors.toSet());
            currencyIdSet.addAll(invoiceCurrencyIdSet);
            // Example: configured currency 1, one type "30" invoice in currency 2 and one other
            // invoice give {1, 2}, so the error is recorded. If every invoice is type "30" in
            // currency 3 and the item is not from the invoice cloud, the set is {3} and the import
            // passes.
            if (currencyIdSet.size() >= 2) {
                InvoiceProcessResult processResult = new InvoiceProcessResult();
                InvoiceProcessMessage processMessage = new InvoiceProcessMessage();
                processMessage.setLevel("error");
                processMessage.setMessage(ResManager.loadKDString("要导入的发票的币种不一致，请在发票助手修改发票币种后再导入。", "InvoiceCurrencyValidator_0", "fi-er-business", new Object[]{}));
                processResult.getProcessResult().add(processMessage);
                context.getInvoiceResult().put(this.getClass().getName(), processResult);
            }
        } else if (AbstractImportInvoiceSupplementMobPlugin.class.isAssignableFrom(importInvoiceClass)
                || AbstractImportInvoiceSupplementPCPlugin.class.isAssignableFrom(importInvoiceClass)) {
            Set<Long> currencyIdSet = new HashSet<>();
            Set<Long> invoiceCurrencyIdSet = invoiceVOs.stream().filter(vo -> vo.getInvoiceType().equals("30")).map(vo -> vo.getCurrencyId()).collect(Collectors.toSet());
            List<DynamicObject> selectItems = context.getSelectItem();
            // No selection, or a first item whose type lacks an entrycurrency property, skips the
            // check with a log line and records no error.
            if (selectItems == null || selectItems.isEmpty()) {
                log.error("selectItems is null,skip invoiceCurrencyValidator......");
                return;
            }
            DynamicObject dynamicObject = selectItems.get(0);
            if (dynamicObject.getDynamicObjectType().getProperty("entrycurrency") == null) {
                log.error("entrycurrency is null,skip invoiceCurrencyValidator......");
                return;
            }
            // The configured currency is not added in this branch, so invoices not of type "30" do
            // not affect the result.
            Set<Long> entryCurrencySet = selectItems.stream().map(item -> (Long) item.getDynamicObject("entrycurrency").getPkValue()).collect(Collectors.toSet());
            currencyIdSet.addAll(entryCurrencySet);

            currencyIdSet.addAll(invoiceCurrencyIdSet);
            if (currencyIdSet.size() >= 2) {
                InvoiceProcessResult processResult = new InvoiceProcessResult();
                InvoiceProcessMessage processMessage = new InvoiceProcessMessage();
                processMessage.setLevel("error");
                processMessage.setMessage(ResManager.loadKDString("要导入的发票的币种不一致，请在发票助手修改发票币种后再导入。", "InvoiceCurrencyValidator_0", "fi-er-business", new Object[]{}));
                processResult.getProcessResult().add(processMessage);
                context.getInvoiceResult().put(this.getClass().getName(), processResult);
            }
        } else if (ImportInvoiceForPoolPCInOneExpenseItem.class.isAssignableFrom(importInvoiceClass)) {
            Set<Long> currencyIdSet = new HashSet<>();
            int invoiceEntryCount = dataModelProxy.getEntryRowCount("invoiceentry");
            // The header currency counts only when the bill already has invoice rows and a
            // currency is set. With an empty invoice entry, the incoming invoices are compared
            // only with each other.
            if (invoiceEntryCount > 0) {
                DynamicObject currency = (DynamicObject) dataModelProxy.getValue("currency");
                if (currency != null) {
                    currencyIdSet.add((Long) currency.getPkValue());
                }
            }
            Set<Long> invoiceCurrencyIdSet = invoiceVOs.stream().filter(vo -> vo.getInvoiceType().equals("30")).map(vo -> vo.getCurrencyId()).collect(Collectors.toSet());
            boolean hasNot30 = invoiceVOs.stream().anyMatch(vo -> !vo.getInvoiceType().equals("30"));
            if (hasNot30) {
                currencyIdSet.add(invoiceCurrencyId);
            }
            currencyIdSet.addAll(invoiceCurrencyIdSet);
            if (currencyIdSet.size() >= 2) {
                InvoiceProcessResult processResult = new InvoiceProcessResult();
                InvoiceProcessMessage processMessage = new InvoiceProcessMessage();
                processMessage.setLevel("error");
                processMessage.setMessage(ResManager.loadKDString("要导入的发票的币种不一致，请在发票助手修改发票币种后再导入。", "InvoiceCurrencyValidator_0", "fi-er-business", new Object[]{}));
                processResult.getProcessResult().add(processMessage);
                context.getInvoiceResult().put(this.getClass().getName(), processResult);
            }
        }
    }
}
