package kd.fi.er.formplugin.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;

/**
 * Input-tax offset of expense rows: the deductible tax of a row, the offset state of the invoices
 * tied to it, and the header total of the deductible tax.
 *
 * A row is addressed as rowIndex of the expense entry; with a parentIndex of 0 or more it is row
 * rowIndex of the expense entry under trip row parentIndex.
 */
public class OffsetUtils {

    private static final String EXPENSE_ENTRY = "expenseentryentity";
    private static final String TRIP_ENTRY = "tripentry";
    private static final String TRIP_EXPENSE_ENTRY = "entryentity";
    private static final String INVOICE_ENTRY = "invoiceentry";
    private static final String RELATION_ENTRY = "invoiceandexpense";
    private static final String DEDUCTIBLE_TAX = "deductibletax";

    private OffsetUtils() {
    }

    /**
     * A negative parentIndex addresses the top-level expense entry. 0 or more addresses the
     * expense entry under that trip row.
     */
    private static Object getValue(IDataModel model, String key, int rowIndex, int parentIndex) {
        return parentIndex < 0 ? model.getValue(key, rowIndex) : model.getValue(key, rowIndex, parentIndex);
    }

    private static void setValue(IDataModel model, String key, Object value, int rowIndex, int parentIndex) {
        if (parentIndex < 0) {
            model.setValue(key, value, rowIndex);
        } else {
            model.setValue(key, value, rowIndex, parentIndex);
        }
    }

    private static boolean hasProperty(IDataModel model, String key) {
        // Bill types differ in fields. Each field used here is checked first, so a bill type
        // without it is skipped instead of failing.
        return model.getProperty(key) != null;
    }

    /**
     * The deductible tax of the row follows its tax: the tax amount when the row may be offset
     * and has a tax rate, otherwise zero.
     */
    public static void updateDeductibleTax(IFormView view, int rowIndex, int parentIndex, boolean hasTaxRate, String propName) {
        IDataModel model = view.getModel();
        // A bill without a deductible tax field, or a negative rowIndex, is left alone.
        if (!hasProperty(model, DEDUCTIBLE_TAX) || rowIndex < 0) {
            return;
        }
        // Only Boolean true means offset. A bill type without the offset field counts as not
        // offset.
        boolean offset = hasProperty(model, "offset") && Boolean.TRUE.equals(getValue(model, "offset", rowIndex, parentIndex));
        BigDecimal deductibleTax = BigDecimal.ZERO;
        // For example, taxamount 13.00 on an offset row with a tax rate gives deductibletax 13.00.
        // Without offset, without a rate, or with a null tax it gives 0.
        if (offset && hasTaxRate && hasProperty(model, "taxamount")) {
            BigDecimal taxAmount = (BigDecimal) getValue(model, "taxamount", rowIndex, parentIndex);
            deductibleTax = taxAmount == null ? BigDecimal.ZERO : taxAmount;
        }
        setValue(model, DEDUCTIBLE_TAX, deductibleTax, rowIndex, parentIndex);
    }

    /**
     * A deductible tax may not exceed the tax of the row, nor have the other sign.
     */
    public static boolean checkDeductibletax(BigDecimal taxAmount, BigDecimal deductibleTax) {
        // A null or zero deductible tax always passes.
        if (deductibleTax == null || deductibleTax.signum() == 0) {
            return true;
        }
        // A null tax counts as zero, so any nonzero deductible tax against it fails.
        BigDecimal tax = taxAmount == null ? BigDecimal.ZERO : taxAmount;
        // The signs must match: tax -10 with deductible tax 5 fails.
        if (tax.signum() != deductibleTax.signum()) {
            return false;
        }
        // Sizes are compared. Tax -10 allows -0.01 to -10, and tax 10 allows up to 10, so 10.01
        // fails.
        return deductibleTax.abs().compareTo(tax.abs()) <= 0;
    }

    /**
     * The invoices tied to the expense row take its offset state; an offset invoice offsets its
     * whole tax.
     */
    public static void setInvoiceOffset(Boolean offset, DynamicObject bill, int rowIndex, int parentIndex,
            IDataModel model, IFormView view) {
        // Invoice indexes are found in bill but written through model, so both must hold the same
        // bill with the same row order.
        Set<Integer> invoiceRows = relatedInvoiceRows(bill, rowIndex, parentIndex);
        boolean isOffset = Boolean.TRUE.equals(offset);
        for (Integer invoiceRow : invoiceRows) {
            if (hasProperty(model, "offset_invoice")) {
                model.setValue("offset_invoice", isOffset, invoiceRow);
            }
            if (hasProperty(model, "offsetamount")) {
                BigDecimal taxAmount = hasProperty(model, "taxamount_invoice")
                        ? (BigDecimal) model.getValue("taxamount_invoice", invoiceRow) : null;
                // An offset invoice gets its whole tax: tax 6.00 gives offsetamount 6.00. Not
                // offset, or no tax, gives 0.
                model.setValue("offsetamount", isOffset && taxAmount != null ? taxAmount : BigDecimal.ZERO, invoiceRow);
            }
        }
        // The invoice entry is refreshed only when some invoice was written.
        if (!invoiceRows.isEmpty()) {
            view.updateView(INVOICE_ENTRY);
        }
    }

    /**
     * The transfer-out reason of the row goes to the invoices tied to it.
     */
    public static void updateInvoiceOutReason(int rowIndex, int parentIndex, String reason, IFormView view) {
        updateRelatedInvoiceField(rowIndex, parentIndex, "reasonfortransferout", reason, view);
    }

    /**
     * The reason for not deducting the input tax goes to the invoices tied to the row.
     */
    public static void updateInvoiceNoDeductionReason(int rowIndex, int parentIndex, String reason, IFormView view) {
        updateRelatedInvoiceField(rowIndex, parentIndex, "nodeductionreason", reason, view);
    }

    private static void updateRelatedInvoiceField(int rowIndex, int parentIndex, String invoiceField, String value, IFormView view) {
        IDataModel model = view.getModel();
        if (!hasProperty(model, invoiceField)) {
            return;
        }
        // The model's own data entity is used, so the indexes found match the rows setValue
        // writes.
        Set<Integer> invoiceRows = relatedInvoiceRows(model.getDataEntity(true), rowIndex, parentIndex);
        for (Integer invoiceRow : invoiceRows) {
            model.setValue(invoiceField, value, invoiceRow);
        }
    }

    /**
     * Before the bill is saved or submitted, every invoice offsets its tax exactly when it is
     * marked offset.
     */
    public static void updateInvoiceOffsetBeforeOpe(IFormView view, IDataModel model) {
        // Both fields are needed. A bill type without either keeps its invoice amounts.
        if (!hasProperty(model, "offsetamount") || !hasProperty(model, "offset_invoice")) {
            return;
        }
        int count = model.getEntryRowCount(INVOICE_ENTRY);
        for (int i = 0; i < count; i++) {
            boolean offset = Boolean.TRUE.equals(model.getValue("offset_invoice", i));
            BigDecimal taxAmount = hasProperty(model, "taxamount_invoice") ? (BigDecimal) model.getValue("taxamount_invoice", i) : null;
            BigDecimal offsetAmount = offset && taxAmount != null ? taxAmount : BigDecimal.ZERO;
            BigDecimal current = (BigDecimal) model.getValue("offsetamount", i);
            // Only a null or differing value is written. compareTo ignores scale, so 6.0 and 6.00
            // count as equal.
            if (current == null || current.compareTo(offsetAmount) != 0) {
                model.setValue("offsetamount", offsetAmount, i);
            }
        }
    }

    /**
     * Withholding bills: each changed row's deductible tax follows its offset state.
     */
    public static void setWithholdingOffset(IDataModel model, ChangeData[] valueSet) {
        if (valueSet == null || !hasProperty(model, DEDUCTIBLE_TAX)) {
            return;
        }
        // Each ChangeData's new value is read as the offset state of its row, and rows are
        // addressed in the top-level entry only.
        for (ChangeData changeData : valueSet) {
            int rowIndex = changeData.getRowIndex();
            boolean offset = Boolean.TRUE.equals(changeData.getNewValue());
            BigDecimal deductibleTax = BigDecimal.ZERO;
            if (offset && hasProperty(model, "taxamount")) {
                BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex);
                deductibleTax = taxAmount == null ? BigDecimal.ZERO : taxAmount;
            }
            model.setValue(DEDUCTIBLE_TAX, deductibleTax, rowIndex);
        }
    }

    /**
     * The header deductible tax is the sum of the rows' deductible tax (the rows under every trip
     * on a trip bill).
     */
    public static void setHeadSumOffsetAmount(IDataModel model) {
        DynamicObject bill = model.getDataEntity(true);
        if (!bill.getDataEntityType().getProperties().containsKey(DEDUCTIBLE_TAX)) {
            return;
        }
        BigDecimal sum = BigDecimal.ZERO;
        // Top-level rows and the rows under every trip are summed together. A row without the
        // field, or with a null value, adds nothing: 3.00 + null + 1.50 gives 4.50.
        for (DynamicObject row : expenseRows(bill)) {
            if (row.getDataEntityType().getProperties().containsKey(DEDUCTIBLE_TAX)) {
                BigDecimal value = row.getBigDecimal(DEDUCTIBLE_TAX);
                if (value != null) {
                    sum = sum.add(value);
                }
            }
        }
        // Written even when the sum is 0, so the header holds no stale total after every row loses
        // its offset.
        model.setValue(DEDUCTIBLE_TAX, sum);
    }

    private static List<DynamicObject> expenseRows(DynamicObject bill) {
        List<DynamicObject> rows = new ArrayList<>();
        if (bill.getDataEntityType().getProperties().containsKey(EXPENSE_ENTRY)) {
            rows.addAll(bill.getDynamicObjectCollection(EXPENSE_ENTRY));
        }
        if (bill.getDataEntityType().getProperties().containsKey(TRIP_ENTRY)) {
            for (DynamicObject trip : bill.getDynamicObjectCollection(TRIP_ENTRY)) {
                rows.addAll(trip.getDynamicObjectCollection(TRIP_EXPENSE_ENTRY));
            }
        }
        return rows;
    }

    /**
     * Returns null when the addressed entry is missing or either index is out of range. It never
     * throws for a bad index.
     */
    private static DynamicObject expenseRow(DynamicObject bill, int rowIndex, int parentIndex) {
        DynamicObjectCollection rows;
        if (parentIndex >= 0) {
            if (!bill.getDataEntityType().getProperties().containsKey(TRIP_ENTRY)) {
                return null;
            }
            DynamicObjectCollection trips = bill.getDynamicObjectCollection(TRIP_ENTRY);
            if (parentIndex >= trips.size()) {
                return null;
            }
            rows = trips.get(parentIndex).getDynamicObjectCollection(TRIP_EXPENSE_ENTRY);
        } else {
            if (!bill.getDataEntityType().getProperties().containsKey(EXPENSE_ENTRY)) {
                return null;
            }
            rows = bill.getDynamicObjectCollection(EXPENSE_ENTRY);
        }
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    /**
     * Indexes of the invoice rows tied to the expense row through the relation entry.
     */
    private static Set<Integer> relatedInvoiceRows(DynamicObject bill, int rowIndex, int parentIndex) {
        Set<Integer> result = new HashSet<>();
        DynamicObject expenseRow = expenseRow(bill, rowIndex, parentIndex);
        if (expenseRow == null || !bill.getDataEntityType().getProperties().containsKey(RELATION_ENTRY)
                || !bill.getDataEntityType().getProperties().containsKey(INVOICE_ENTRY)) {
            return result;
        }
        // Relation rows link expense and invoice rows by primary key, not by index. An expense row
        // with no relation row yields an empty set.
        Object expenseId = expenseRow.getPkValue();
        Set<Object> invoiceIds = new HashSet<>();
        for (DynamicObject relation : bill.getDynamicObjectCollection(RELATION_ENTRY)) {
            if (Objects.equals(relation.get("expenseentryid"), expenseId)) {
                invoiceIds.add(relation.get("invoiceentryid"));
            }
        }
        DynamicObjectCollection invoices = bill.getDynamicObjectCollection(INVOICE_ENTRY);
        for (int i = 0; i < invoices.size(); i++) {
            if (invoiceIds.contains(invoices.get(i).getPkValue())) {
                // Indexes are returned because the callers write through the model by row index.
                result.add(i);
            }
        }
        return result;
    }
}
