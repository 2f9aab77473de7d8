/*
 * Shared base for incremental import. accumulate takes the values already on an existing bill row
 * or bill header and adds them into a merged expense entry. It reads them through a key-to-value
 * function, so rows and headers go through one routine. Amounts are summed, invoice numbers and
 * links are joined with commas, a conflicting tax rate is cleared, a missing expense item is
 * filled in, and the entry is marked as an existing row.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService;

import java.math.BigDecimal;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.AbstractInvoiceService;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

/**
 * 增量导入：发票导入到已有的费用（差旅）明细时，把该行已有的金额与发票号累加到本次合并出的明细上，
 * 生成明细时整行写入累加后的值
 */
public abstract class IncrementalServiceI extends AbstractInvoiceService {

    protected IncrementalServiceI(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    /**
     * @param reader 按字段标识读取已有行的值
     * @param trip   差旅明细（价税合计为 orientryamount，不含税金额为 notaxamount）
     */
    protected static void accumulate(ExpenseEntryBO bo, Function<String, Object> reader, boolean trip) {
        // The same key means different things per kind. Trip rows supply the total from
        // "orientryamount" and the excluded amount from "notaxamount". Other rows supply the total
        // from "expenseamount" and the excluded amount from "orientryamount".
        bo.setExpenseAmount(add(bo.getExpenseAmount(), reader.apply(trip ? "orientryamount" : "expenseamount")));
        bo.setExcludeAmount(add(bo.getExcludeAmount(), reader.apply(trip ? "notaxamount" : "orientryamount")));
        bo.setTaxAmount(add(bo.getTaxAmount(), reader.apply("taxamount")));
        bo.setDeductibleTax(add(bo.getDeductibleTax(), reader.apply("deductibletax")));
        bo.setAirportConstructionFee(add(bo.getAirportConstructionFee(), reader.apply("airportconstructionfee")));
        // Existing values come first: a row holding "A" joined with a new "B" gives "A,B".
        bo.setInvoiceNos(join(reader.apply("invoiceno_entry"), bo.getInvoiceNos()));
        bo.setInvoiceCodes(join(reader.apply("invoicelink"), bo.getInvoiceCodes()));
        Object oldRate = reader.apply("taxrate");
        // The new rate is multiplied by 100 before comparing. An existing 6 against a new 0.06
        // gives 6 = 6, so the rate is kept; an existing 9 does not match, so the rate becomes
        // zero. An existing rate that is zero or not a BigDecimal leaves the new rate unchanged.
        if (oldRate instanceof BigDecimal && ((BigDecimal) oldRate).compareTo(BigDecimal.ZERO) != 0
                && bo.getTaxRate() != null
                && ((BigDecimal) oldRate).compareTo(bo.getTaxRate().multiply(BigDecimal.valueOf(100))) != 0) {
            // 已有的税率与本次不同，合并后税率不唯一
            bo.setTaxRate(BigDecimal.ZERO);
        }
        Object item = reader.apply("expenseitem");
        // An item already set on the entry wins. Only a Long primary key taken from the row's item
        // object is copied.
        if (bo.getExpenseItemId() == null && item instanceof kd.bos.dataentity.entity.DynamicObject) {
            Object pk = ((kd.bos.dataentity.entity.DynamicObject) item).getPkValue();
            if (pk instanceof Long) {
                bo.setExpenseItemId((Long) pk);
            }
        }
        bo.setExistRow(true);
    }

    /**
     * 累加一行已有的值
     */
    public static void accumulateRow(ExpenseEntryBO bo, kd.bos.dataentity.entity.DynamicObject row, boolean trip) {
        accumulate(bo, key -> row.containsProperty(key) ? row.get(key) : null, trip);
    }

    /**
     * 单据头即一条费用（费用池的费用记录）时，累加单据头已有的值
     */
    public static void accumulateHeader(kd.bos.entity.datamodel.IDataModel model, ExpenseEntryBO bo) {
        // Header fields the model lacks read as null. Header values always use the non-trip keys.
        accumulate(bo, key -> model.getProperty(key) == null ? null : model.getValue(key), false);
    }

    private static BigDecimal add(BigDecimal a, Object b) {
        // A null base counts as zero and a non-BigDecimal addend is ignored: add(null, 5) gives 5,
        // and add(3, "x") gives 3.
        BigDecimal base = a == null ? BigDecimal.ZERO : a;
        return b instanceof BigDecimal ? base.add((BigDecimal) b) : base;
    }

    private static String join(Object old, String added) {
        String oldText = old instanceof String ? (String) old : null;
        // If either side is blank, the other side is returned unchanged, so the result never
        // starts or ends with a comma.
        if (StringUtils.isBlank(oldText)) {
            return added;
        }
        if (StringUtils.isBlank(added)) {
            return oldText;
        }
        return oldText + "," + added;
    }
}
