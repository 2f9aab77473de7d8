/*
 * Groups invoice lines by expense item under the enabled merge rules of their invoice types.
 * process loads the rules before the base merge so groupKey can read them. Lines whose type has no
 * rule, or has merge type "1", are grouped per invoice and item. Other lines are grouped by type,
 * currency and item, plus each field the rule ticks. afterMerge can then bind one merged entry to
 * a selected bill row.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * 按费用项目分组合并，并按发票合并规则（er_invoicemergerule）决定同一项目下哪些明细合并：
 * 没有启用规则或规则为不合并（1）的发票类型，发票之间不合并，同一张发票的同一项目合并为一条；
 * 规则为合并（2）时，按规则勾选的条件（项目、税率、明细名称、税收编码、销方、购方、销方税号、乘车人）相同的合并。
 */
public class MergeInvoiceServiceImpl extends MergeInvoiceService {

    /**
     * These are the columns read from each rule row.
     */
    private static final String RULE_FIELDS = "invoicetype,mergetype,itemequal,taxrateequal,goodnameequal,"
            + "goodcodeequal,salernameequal,buyernameequal,taxnumequal,passengerequal";

    private DynamicObject curSelectedItem;
    /**
     * Filled by process. While null, groupKey treats every type as having no rule.
     */
    private Map<String, DynamicObject> rules;

    public MergeInvoiceServiceImpl(InvoiceContext invoiceContext, String entityId, IDataModel model) {
        super(invoiceContext, entityId, model);
    }

    /**
     * 选中的费用明细：与它费用项目相同的一组写入该行
     */
    public void setCurSelectedItem(DynamicObject curSelectedItem) {
        this.curSelectedItem = curSelectedItem;
    }

    @Override
    public void process() {
        rules = loadRules();
        super.process();
    }

    private Map<String, DynamicObject> loadRules() {
        Set<String> invoiceTypes = new HashSet<>();
        for (InvoiceEntryBO invoice : invoiceContext.getInvoiceEntryBOs()) {
            invoiceTypes.add(invoice.getInvoiceType());
        }
        Map<String, DynamicObject> result = new HashMap<>();
        // If there are no invoice types, the query is skipped.
        if (invoiceTypes.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("invoicetype", "in", invoiceTypes);
        filter.and("enable", "=", "1");
        DynamicObjectCollection rows = QueryServiceHelper.query("er_invoicemergerule", RULE_FIELDS,
                new QFilter[] {filter});
        for (DynamicObject row : rows) {
            // putIfAbsent keeps the first row returned for each invoice type.
            result.putIfAbsent(row.getString("invoicetype"), row);
        }
        return result;
    }

    @Override
    protected String groupKey(InvoiceItemEntryBO item) {
        InvoiceEntryBO invoice = item.getInvoiceEntryBO();
        String invoiceType = invoice == null ? null : invoice.getInvoiceType();
        DynamicObject rule = rules == null ? null : rules.get(invoiceType);
        Long currencyId = invoice == null ? null : invoice.getInvoiceCurrencyId();
        if (rule == null || "1".equals(rule.getString("mergetype"))) {
            // The "invoice" and "rule" prefixes keep the two kinds of key apart. Example: invoice
            // entry 7 with item 3 gives "invoice|7|3|".
            return keyOf("invoice", invoice == null ? null : invoice.getEntryId(), item.getExpenseItemId());
        }
        // Currency is always part of the key, so lines in different currencies are never merged.
        // Example with only the tax rate ticked: "rule|T|1|3|0.13|".
        StringBuilder key = new StringBuilder(keyOf("rule", invoiceType, currencyId, item.getExpenseItemId()));
        if (rule.getBoolean("taxrateequal")) {
            // Stripping makes 0.130 and 0.13 equal; a null rate appends an empty part.
            key.append(keyOf(item.getInvoiceItemTaxRate() == null ? null : item.getInvoiceItemTaxRate().stripTrailingZeros()));
        }
        if (rule.getBoolean("goodnameequal")) {
            key.append(keyOf(item.getGoodsName()));
        }
        if (rule.getBoolean("goodcodeequal")) {
            key.append(keyOf(item.getGoodsCode()));
        }
        // Seller, buyer, tax number and passenger conditions apply only when the line has an
        // invoice.
        if (invoice != null) {
            if (rule.getBoolean("salernameequal")) {
                key.append(keyOf(invoice.getMakeOutCompanyName()));
            }
            if (rule.getBoolean("buyernameequal")) {
                key.append(keyOf(invoice.getBuyerOrgName()));
            }
            if (rule.getBoolean("taxnumequal")) {
                key.append(keyOf(invoice.getSalerTaxNo()));
            }
            if (rule.getBoolean("passengerequal")) {
                key.append(keyOf(invoice.getPassengerName()));
            }
        }
        return key.toString();
    }

    @Override
    protected void afterMerge() {
        // Requires the selected row to have a Long primary key.
        if (curSelectedItem == null || !(curSelectedItem.getPkValue() instanceof Long)) {
            return;
        }
        Long selectedItemId = null;
        if (curSelectedItem.containsProperty("expenseitem")) {
            Object item = curSelectedItem.get("expenseitem");
            if (item instanceof DynamicObject) {
                selectedItemId = (Long) ((DynamicObject) item).getPkValue();
            }
        }
        // Only the first matching entry is bound. The match is an entry with the same item as the
        // selected row, or, if the row has no item, the first entry in the list. That entry takes
        // the row's id and is marked existing.
        for (ExpenseEntryBO expenseEntryBO : invoiceContext.getExpenseEntryBOs()) {
            if (selectedItemId == null || selectedItemId.equals(expenseEntryBO.getExpenseItemId())) {
                expenseEntryBO.setEntryId((Long) curSelectedItem.getPkValue());
                expenseEntryBO.setExistRow(true);
                return;
            }
        }
    }
}
