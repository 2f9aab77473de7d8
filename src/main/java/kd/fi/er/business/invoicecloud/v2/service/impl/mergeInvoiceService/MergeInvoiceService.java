/*
 * Base for services that turn invoice lines into expense entries. process groups the context's
 * invoice lines by the subclass's groupKey and builds one entry per group with summed amounts and
 * a new id. It then links each line to its entry, appends the entries to the context, and calls
 * the afterMerge hook. Subclasses choose the grouping and may override the id source and
 * afterMerge; findExpenseRow lets them check whether an entry id exists on the bill model.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.AbstractInvoiceService;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * 把发票明细合并为费用（行程）明细。各实现只决定如何分组，金额按组汇总：
 * 税额取抵扣明细的税额（不抵扣发票也导入税额时取全部税额），不抵扣的税额计入不含税金额，
 * 价税合计 = 税额 + 不含税金额；税率在组内唯一时带出。
 */
public abstract class MergeInvoiceService extends AbstractInvoiceService {

    protected final String entityId;
    protected final IDataModel model;
    /** 费用日期取发票日期 */
    protected boolean useExpenseDate;

    protected MergeInvoiceService(InvoiceContext invoiceContext, String entityId, IDataModel model) {
        super(invoiceContext);
        this.entityId = entityId;
        this.model = model;
    }

    public void setUseExpenseDate(boolean useExpenseDate) {
        this.useExpenseDate = useExpenseDate;
    }

    public boolean isUseExpenseDate() {
        return useExpenseDate;
    }

    /**
     * 发票明细的分组键，相同键的明细合并为一条费用明细
     */
    protected abstract String groupKey(InvoiceItemEntryBO item);

    @Override
    public void process() {
        Map<String, List<InvoiceItemEntryBO>> groups = new LinkedHashMap<>();
        for (InvoiceItemEntryBO item : invoiceContext.getInvoiceItemEntryBOs()) {
            // A line already linked to an entry that has an id but is not in the context's entry
            // list is left out of grouping.
            if (item.getExpenseEntryBO() != null && item.getExpenseEntryBO().getEntryId() != null
                    && !invoiceContext.getExpenseEntryBOs().contains(item.getExpenseEntryBO())) {
                // 已关联到单据上的费用明细（补录发票），不再合并
                continue;
            }
            // LinkedHashMap keeps groups in first-seen order, so entries are appended in
            // invoice-line order.
            groups.computeIfAbsent(groupKey(item), key -> new ArrayList<>()).add(item);
        }
        for (List<InvoiceItemEntryBO> items : groups.values()) {
            ExpenseEntryBO expenseEntryBO = buildExpenseEntryBO(items);
            // The id is assigned after building, through an overridable method.
            expenseEntryBO.setEntryId(newEntryId());
            for (InvoiceItemEntryBO item : items) {
                item.setExpenseEntryBO(expenseEntryBO);
            }
            invoiceContext.getExpenseEntryBOs().add(expenseEntryBO);
        }
        // Runs after all new entries are appended, so the hook sees the full list, including
        // entries added before this call.
        afterMerge();
    }

    /**
     * 合并之后的处理，例如把某一组写入选中的费用明细
     */
    protected void afterMerge() {
    }

    protected Long newEntryId() {
        // Uses the given entity id if present, otherwise the model's data entity type.
        if (StringUtils.isNotBlank(entityId)) {
            return ORM.create().genLongId(entityId);
        }
        return ORM.create().genLongId(model.getDataEntityType());
    }

    protected ExpenseEntryBO buildExpenseEntryBO(List<InvoiceItemEntryBO> items) {
        boolean nonOffsetImportTax = invoiceContext.getInvoiceConfig().isImportNonDeductionTaxAmout();
        ExpenseEntryBO bo = new ExpenseEntryBO();
        BigDecimal taxAmount = BigDecimal.ZERO;
        BigDecimal excludeAmount = BigDecimal.ZERO;
        BigDecimal deductibleTax = BigDecimal.ZERO;
        Set<BigDecimal> taxRates = new LinkedHashSet<>();
        boolean offset = false;
        Set<Long> itemIds = new LinkedHashSet<>();
        List<InvoiceEntryBO> invoices = new ArrayList<>();
        for (InvoiceItemEntryBO item : items) {
            // A line counts as deductible only when its offset amount is strictly positive; a null
            // amount counts as zero.
            boolean itemOffset = nvl(item.getOffsetAmount()).compareTo(BigDecimal.ZERO) > 0;
            BigDecimal itemTax = nvl(item.getInvoiceItemTaxAmout());
            excludeAmount = excludeAmount.add(nvl(item.getExcludeAmount()));
            // Example with the flag off: line A has excluded 100, tax 13, offset 13; line B has
            // excluded 50, tax 3, offset 0. This gives tax 13, excluded 100+50+3=153, total 166
            // and deductible 13, with only A's rate collected. With the flag on: tax 16, excluded
            // 150, total still 166, and both rates collected.
            if (itemOffset || nonOffsetImportTax) {
                taxAmount = taxAmount.add(itemTax);
                // stripTrailingZeros makes 0.130 and 0.13 the same rate.
                taxRates.add(nvl(item.getInvoiceItemTaxRate()).stripTrailingZeros());
            } else {
                excludeAmount = excludeAmount.add(itemTax);
            }
            if (itemOffset) {
                offset = true;
                deductibleTax = deductibleTax.add(nvl(item.getOffsetAmount()));
            }
            if (item.getExpenseItemId() != null) {
                itemIds.add(item.getExpenseItemId());
            }
            InvoiceEntryBO invoice = item.getInvoiceEntryBO();
            // Invoices are de-duplicated with equals, so per-invoice values such as the airport
            // fee are added once per invoice, even when it has several lines.
            if (invoice != null && !invoices.contains(invoice)) {
                invoices.add(invoice);
            }
        }
        bo.setTaxAmount(taxAmount);
        bo.setExcludeAmount(excludeAmount);
        bo.setExpenseAmount(taxAmount.add(excludeAmount));
        bo.setDeductibleTax(deductibleTax);
        bo.setOffsetAmount(deductibleTax);
        // If no rate or several rates were collected, the rate is zero.
        bo.setTaxRate(taxRates.size() == 1 ? taxRates.iterator().next() : BigDecimal.ZERO);
        bo.setIsOffset(offset);
        // Uses the first non-null item id in line order.
        bo.setExpenseItemId(itemIds.isEmpty() ? null : itemIds.iterator().next());

        Set<String> invoiceNos = new LinkedHashSet<>();
        Set<String> invoiceCodes = new LinkedHashSet<>();
        BigDecimal airportFee = BigDecimal.ZERO;
        Date happenDate = null;
        // Starts true only if there is at least one invoice; any invoice that is not a special
        // type clears it.
        boolean allSpecial = !invoices.isEmpty();
        for (InvoiceEntryBO invoice : invoices) {
            if (StringUtils.isNotBlank(invoice.getInvoiceNo())) {
                invoiceNos.add(invoice.getInvoiceNo());
            }
            if (StringUtils.isNotBlank(invoice.getInvoiceCode())) {
                invoiceCodes.add(invoice.getInvoiceCode());
            }
            airportFee = airportFee.add(nvl(invoice.getAirportConstructionFee()));
            // The expense date is preferred over the invoice date, and the earliest date across
            // the invoices is kept.
            Date date = invoice.getExpenseDate() != null ? invoice.getExpenseDate() : invoice.getInvoiceDate();
            if (date != null && (happenDate == null || date.before(happenDate))) {
                happenDate = date;
            }
            if (!InvoiceTypeEnum.getByValue(invoice.getInvoiceType()).isSpecial()) {
                allSpecial = false;
            }
            // Currency and invoice type come from the first invoice that supplies a non-null
            // value.
            if (bo.getCurrencyId() == null) {
                bo.setCurrencyId(invoice.getInvoiceCurrencyId());
            }
            if (bo.getInvoiceType() == null) {
                bo.setInvoiceType(invoice.getInvoiceType());
            }
        }
        bo.setInvoiceNos(String.join(",", invoiceNos));
        bo.setInvoiceCodes(String.join(",", invoiceCodes));
        bo.setAirportConstructionFee(airportFee);
        bo.setVatSpecial(allSpecial);
        if (useExpenseDate) {
            bo.setHappenDate(happenDate);
        }
        return bo;
    }

    /**
     * Each part is followed by '|' and null becomes empty: keyOf("a", null, 5) gives "a||5|". The
     * separator keeps appended parts from running together.
     */
    protected static String keyOf(Object... parts) {
        StringBuilder key = new StringBuilder();
        for (Object part : parts) {
            key.append(Objects.toString(part, "")).append('|');
        }
        return key.toString();
    }

    /**
     * 单据上 id 为 entryId 的费用明细（日常类单据为 expenseentryentity，差旅类为行程下的 entryentity）
     */
    protected DynamicObject findExpenseRow(Long entryId) {
        if (entryId == null || model == null) {
            return null;
        }
        // Searches "expenseentryentity" first. Then it searches the nested rows of each trip if
        // "tripentry" exists, or else the flat "entryentity". The first match is returned.
        if (hasProperty(model, "expenseentryentity")) {
            for (DynamicObject row : model.getEntryEntity("expenseentryentity")) {
                if (entryId.equals(row.getPkValue())) {
                    return row;
                }
            }
        }
        if (hasProperty(model, "tripentry")) {
            for (DynamicObject trip : model.getEntryEntity("tripentry")) {
                DynamicObjectCollection items = trip.getDynamicObjectCollection("entryentity");
                for (DynamicObject row : items) {
                    if (entryId.equals(row.getPkValue())) {
                        return row;
                    }
                }
            }
        } else if (hasProperty(model, "entryentity")) {
            for (DynamicObject row : model.getEntryEntity("entryentity")) {
                if (entryId.equals(row.getPkValue())) {
                    return row;
                }
            }
        }
        return null;
    }
}
