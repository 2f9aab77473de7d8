/*
 * Instead of writing to the bill, keeps the invoices and invoice items for the trip detail being
 * edited in the page cache, as JSON arrays under keys ending with that detail's id. Each call
 * reads what is cached, appends the new invoices and items after it, and writes both lists back,
 * so repeated imports add up. Items that have an expense detail are repointed to the edited
 * detail's id.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import org.apache.commons.lang3.StringUtils;

import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * 移动端差旅明细编辑页：发票先暂存在页面缓存（键 invoiceentry/invoiceitementry + 差旅明细 id），
 * 明细确认后再写入单据
 */
public class CreateInvoiceEntryServiceImpForTripMob extends CreateInvoiceServiceI {

    private final Long expenseEntryId;
    private final AbstractFormPlugin plugin;

    public CreateInvoiceEntryServiceImpForTripMob(InvoiceContext invoiceContext, Long expenseEntryId,
                                                  AbstractFormPlugin plugin) {
        super(invoiceContext);
        this.expenseEntryId = expenseEntryId;
        this.plugin = plugin;
    }

    @Override
    public void process() {
        if (invoiceContext.getInvoiceEntryBOs().isEmpty()) {
            return;
        }
        IPageCache pageCache = plugin.getView().getPageCache();
        // String concatenation turns a null id into the suffix "null".
        String invoiceKey = "invoiceentry" + expenseEntryId;
        String itemKey = "invoiceitementry" + expenseEntryId;

        List<InvoiceEntryBO> invoices = new ArrayList<>();
        String cachedInvoices = pageCache.get(invoiceKey);
        // A blank or missing cache entry starts an empty list instead of being parsed.
        if (StringUtils.isNotBlank(cachedInvoices)) {
            invoices.addAll(JSONArray.parseArray(cachedInvoices, InvoiceEntryBO.class));
        }
        invoices.addAll(invoiceContext.getInvoiceEntryBOs());

        List<InvoiceItemEntryBO> items = new ArrayList<>();
        String cachedItems = pageCache.get(itemKey);
        if (StringUtils.isNotBlank(cachedItems)) {
            items.addAll(JSONArray.parseArray(cachedItems, InvoiceItemEntryBO.class));
        }
        for (InvoiceItemEntryBO item : invoiceContext.getInvoiceItemEntryBOs()) {
            // The id is overwritten only when it is non-null and non-zero. Otherwise items keep
            // their merged detail's own id.
            if (item.getExpenseEntryBO() != null && expenseEntryId != null && expenseEntryId != 0L) {
                item.getExpenseEntryBO().setEntryId(expenseEntryId);
            }
            items.add(item);
        }
        // Both keys are always rewritten, even when the context has no items; in that case the
        // item list is stored unchanged.
        pageCache.put(invoiceKey, JSONArray.toJSONString(invoices));
        pageCache.put(itemKey, JSONArray.toJSONString(items));
    }
}
