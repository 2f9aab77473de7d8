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
 * rowIndex 为 -1 时写入单据头（移动端的明细编辑页）。明细行的值直接写在行上，之后由单据的联动刷新重新计算。
 */
public class ExpenseRowWriter {

    private final IDataModel model;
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
        if (bo.getExpenseItemId() != null) {
            setBasedata("expenseitem", bo.getExpenseItemId(), itemEntity, rowIndex, parentIndex);
        }
        if (bo.getHappenDate() != null) {
            set("happendate", bo.getHappenDate(), rowIndex, parentIndex);
        }
        if (bo.getCurrencyId() != null && bo.getCurrencyId() != 0L) {
            setBasedata("entrycurrency", bo.getCurrencyId(), "bd_currency", rowIndex, parentIndex);
        }
        setCore(trip ? "orientryamount" : "expenseamount", nvl(bo.getExpenseAmount()), rowIndex, parentIndex);
        setCore(trip ? "notaxamount" : "orientryamount", nvl(bo.getExcludeAmount()), rowIndex, parentIndex);
        setCore("taxamount", nvl(bo.getTaxAmount()), rowIndex, parentIndex);
        setCore("taxrate", nvl(bo.getTaxRate()).multiply(BigDecimal.valueOf(100)), rowIndex, parentIndex);
        setCore("deductibletax", nvl(bo.getDeductibleTax()), rowIndex, parentIndex);
        setCore("airportconstructionfee", nvl(bo.getAirportConstructionFee()), rowIndex, parentIndex);
        setCore("isvactax", bo.isVatSpecial(), rowIndex, parentIndex);
        boolean offset = orgOffset && Boolean.TRUE.equals(bo.getIsOffset());
        if (offset && bo.getExpenseItemId() != null) {
            DynamicObject item = BusinessDataServiceHelper.loadSingleFromCache(bo.getExpenseItemId(), itemEntity,
                    "id," + itemOffsetKey);
            offset = item != null && item.containsProperty(itemOffsetKey) && item.getBoolean(itemOffsetKey);
        }
        setCore("offset", offset, rowIndex, parentIndex);
        setCore("itemfrom", ItemFrom.InvoiceCloud.getValue(), rowIndex, parentIndex);
        if (StringUtils.isNotBlank(bo.getInvoiceNos())) {
            setCore("invoiceno_entry", bo.getInvoiceNos(), rowIndex, parentIndex);
        }
        if (StringUtils.isNotBlank(bo.getInvoiceCodes())) {
            setCore("invoicelink", bo.getInvoiceCodes(), rowIndex, parentIndex);
        }
    }

    /**
     * 可选字段：字段属于这一行（单据头）时才赋值
     */
    private void set(String key, Object value, int rowIndex, int parentIndex) {
        write(key, value, rowIndex, parentIndex, false);
    }

    /**
     * 由发票生成的明细必有的字段：行的字段定义里没有时直接写在行上
     */
    private void setCore(String key, Object value, int rowIndex, int parentIndex) {
        write(key, value, rowIndex, parentIndex, true);
    }

    /**
     * 基础资料字段：写入单据头时按主键赋值；写入明细行时放入引用的基础资料
     */
    private void setBasedata(String key, Long pk, String baseEntity, int rowIndex, int parentIndex) {
        if (rowIndex < 0) {
            write(key, pk, rowIndex, parentIndex, false);
            return;
        }
        DynamicObject row = row(rowIndex, parentIndex);
        if (row != null && row.containsProperty(key)) {
            row.set(key, BusinessDataServiceHelper.loadSingle(pk, baseEntity));
        }
    }

    /**
     * 明细行的值直接写在行上（如同整行批量写入），单据头的值由数据模型赋值
     */
    private void write(String key, Object value, int rowIndex, int parentIndex, boolean core) {
        if (rowIndex < 0) {
            if (model.getProperty(key) != null) {
                model.setValue(key, value);
            } else if (core) {
                model.getDataEntity().set(key, value);
            }
            return;
        }
        DynamicObject row = row(rowIndex, parentIndex);
        if (row != null && (core || row.containsProperty(key))) {
            row.set(key, value);
        }
    }

    private DynamicObject row(int rowIndex, int parentIndex) {
        return parentIndex < 0 ? model.getEntryRowEntity(entryKey, rowIndex)
                : model.getEntryEntity("tripentry").get(parentIndex).getDynamicObjectCollection(entryKey).get(rowIndex);
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
