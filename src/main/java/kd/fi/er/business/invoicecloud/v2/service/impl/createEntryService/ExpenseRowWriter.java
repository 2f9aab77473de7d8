/*
 * Fills one target from a merged detail: a flat entry row, a nested trip item, or the header. The
 * trip flag chooses the field names and the expense item entity. write sets the descriptive fields
 * first, then the offset flag, then the amounts. set finds the target from rowIndex and
 * parentIndex and skips fields the target does not have. nvl turns a missing amount into zero, so
 * every amount field is written.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

/**
 * 把合并出的费用（行程）明细写入单据的一行。
 * 日常类单据：价税合计 expenseamount，不含税金额 orientryamount；
 * 差旅类单据：价税合计 orientryamount，不含税金额 notaxamount。
 * rowIndex 为 -1 时写入单据头（移动端的明细编辑页）。值都经数据模型写入，单据的联动（表头合计等）随之计算。
 */
public class ExpenseRowWriter {

    private final IDataModel model;
    /**
     * Chooses both the field names used for the two amounts and the entity and field read for the
     * item's offset flag.
     */
    private final boolean trip;
    private final boolean orgOffset;
    /** 明细分录标识；写入单据头时不用 */
    private final String entryKey;

    public ExpenseRowWriter(IDataModel model, boolean trip, boolean orgOffset, String entryKey) {
        this.model = model;
        this.trip = trip;
        this.orgOffset = orgOffset;
        this.entryKey = entryKey;
    }

    public void write(ExpenseEntryBO bo, int rowIndex, int parentIndex) {
        String itemEntity = trip ? "er_tripexpenseitem" : "er_expenseitemedit";
        String itemOffsetKey = trip ? "isoffset" : "offset";
        // Expense item, date and currency are written only when present, and currency also only
        // when it is not zero; otherwise the existing values stay. Tax rate, tax amount, airport
        // fee and the VAT flag are always written. For example, a tax rate of 0.06 is stored as 6.
        if (bo.getExpenseItemId() != null) {
            set("expenseitem", bo.getExpenseItemId(), rowIndex, parentIndex);
        }
        if (bo.getHappenDate() != null) {
            set("happendate", bo.getHappenDate(), rowIndex, parentIndex);
        }
        if (bo.getCurrencyId() != null && bo.getCurrencyId() != 0L) {
            set("entrycurrency", bo.getCurrencyId(), rowIndex, parentIndex);
        }
        set("taxrate", nvl(bo.getTaxRate()).multiply(BigDecimal.valueOf(100)), rowIndex, parentIndex);
        set("taxamount", nvl(bo.getTaxAmount()), rowIndex, parentIndex);
        set("airportconstructionfee", nvl(bo.getAirportConstructionFee()), rowIndex, parentIndex);
        set("isvactax", bo.isVatSpecial(), rowIndex, parentIndex);
        // Offset is true only when all of these hold: orgOffset is true, the detail's flag is
        // true, and, if an item id exists, the cached item's own offset field is true. A missing
        // item or a missing field gives false. With no item id, the item check is skipped.
        boolean offset = orgOffset && Boolean.TRUE.equals(bo.getIsOffset());
        if (offset && bo.getExpenseItemId() != null) {
            DynamicObject item = BusinessDataServiceHelper.loadSingleFromCache(bo.getExpenseItemId(), itemEntity,
                    "id," + itemOffsetKey);
            offset = item != null && item.containsProperty(itemOffsetKey) && item.getBoolean(itemOffsetKey);
        }
        set("offset", offset, rowIndex, parentIndex);
        set("itemfrom", ItemFrom.InvoiceCloud.getValue(), rowIndex, parentIndex);
        // If the invoice numbers or codes are blank, the row's existing values stay in place.
        if (StringUtils.isNotBlank(bo.getInvoiceNos())) {
            set("invoiceno_entry", bo.getInvoiceNos(), rowIndex, parentIndex);
        }
        if (StringUtils.isNotBlank(bo.getInvoiceCodes())) {
            set("invoicelink", bo.getInvoiceCodes(), rowIndex, parentIndex);
        }
        // 税率、税额之后写入金额：金额的联动按它们计算，表头合计随之更新；发票的不含税金额与可抵扣税额最后写入
        set(trip ? "orientryamount" : "expenseamount", nvl(bo.getExpenseAmount()), rowIndex, parentIndex);
        set(trip ? "notaxamount" : "orientryamount", nvl(bo.getExcludeAmount()), rowIndex, parentIndex);
        set("deductibletax", nvl(bo.getDeductibleTax()), rowIndex, parentIndex);
    }

    /**
     * 经数据模型赋值（触发值变化联动）；行（单据头）没有的字段不赋值。基础资料字段按主键赋值
     */
    private void set(String key, Object value, int rowIndex, int parentIndex) {
        // A negative rowIndex targets the header, and the key is checked against the header type's
        // properties. The entry key is not used in this case.
        if (rowIndex < 0) {
            if (model.getDataEntity().getDataEntityType().getProperties().containsKey(key)) {
                model.setValue(key, value);
            }
            return;
        }
        // A non-negative parentIndex selects a trip item under tripentry. Otherwise the row is
        // read directly from entryKey.
        DynamicObject row = parentIndex < 0 ? model.getEntryRowEntity(entryKey, rowIndex)
                : model.getEntryEntity("tripentry").get(parentIndex).getDynamicObjectCollection(entryKey).get(rowIndex);
        if (row == null || !row.containsProperty(key)) {
            return;
        }
        if (parentIndex < 0) {
            model.setValue(key, value, rowIndex);
        } else {
            model.setValue(key, value, rowIndex, parentIndex);
        }
    }

    /**
     * A missing amount becomes zero, so a detail without an amount sets the field to zero instead
     * of leaving the old value.
     */
    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
