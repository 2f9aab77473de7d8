/*
 * Decides, and writes back, whether expense rows deduct input tax from their invoices. Control
 * runs either from a single row index or from forEachRow, through row(), which finds the expense
 * row for the bill type, to refreshItemsOffset. That method gathers the row's invoice items
 * through InvoiceUtils.mapInvoiceSet, combines the company parameter, the expense item flag and
 * the per-item test, and then sets the row's offset and deductibletax. The view-level methods then
 * call AmountChangeUtil and redraw the entry. The special invoice types are loaded afresh by each
 * stream filter or list test.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;

/**
 * Input-tax deduction ("offset") of invoices. An invoice item is deductible when it says so
 * ("isoffset") or, when it does not, when its invoice type is a special VAT invoice type; an expense row deducts its invoices' tax when its company may
 * deduct input tax, its expense item allows it and all of its invoices are deductible.
 */
public class InvoiceOffsetUtils {

    /**
     * Entry of invoice items on the bill; each item points to its invoice through
     * invoiceheadentryid.
     */
    private static final String INVOICE_ITEM_ENTRY = "invoiceitementry";
    /**
     * Per-item tax field, spelled as the entity defines it; it is summed into deductibletax.
     */
    private static final String TAX_FIELD = "invoiceitemtaxamout";

    private InvoiceOffsetUtils() {
    }

    // ---------------------------------------------------------------- tax payer

    /** Whether the cost company (else the company) of the bill may deduct input tax. */
    public static boolean deductibleOfTaxPayer(IDataModel model) {
        // A form without a company or costcompany field gives null for that side instead of
        // failing on getValue.
        Long company = model.getProperty("company") == null ? null : ErCommonUtils.getPk(model.getValue("company"));
        Long costCompany = model.getProperty("costcompany") == null ? null : ErCommonUtils.getPk(model.getValue("costcompany"));
        return deductibleOfTaxPayer(company, costCompany);
    }

    public static boolean deductibleOfTaxPayer(DynamicObject bill) {
        // Same as the model variant, but reads an entity that was already loaded; missing
        // properties count as null.
        Long company = bill.containsProperty("company") ? ErCommonUtils.getPk(bill.get("company")) : null;
        Long costCompany = bill.containsProperty("costcompany") ? ErCommonUtils.getPk(bill.get("costcompany")) : null;
        return deductibleOfTaxPayer(company, costCompany);
    }

    /** Whether the company is a tax payer that deducts input tax (its parameter "deductibleoftaxpayer"). */
    public static boolean deductibleOfTaxPayer(Long companyId, Long costCompanyId) {
        // The cost company takes precedence; the company is used only when no cost company is set.
        // For example, company 10 with cost company 20 reads the parameter of org 20.
        Long orgId = costCompanyId != null ? costCompanyId : companyId;
        if (orgId == null) {
            return false;
        }
        // The parameter value is converted by ErCommonUtils.toBoolean, so a parameter that is
        // absent or not set to true gives false.
        return ErCommonUtils.toBoolean(ErCommonUtils.getEMParameter(orgId, "deductibleoftaxpayer"));
    }

    // ---------------------------------------------------------------- invoice items

    private static boolean isOffsetItem(DynamicObject item, Set<String> specialTypes) {
        // An explicit isoffset value decides on its own, even when it is false; only an absent or
        // null flag falls back to the invoice type.
        if (item.containsProperty("isoffset") && item.get("isoffset") != null) {
            return item.getBoolean("isoffset");
        }
        // An item with no invoicetype property is never deductible through the type rule.
        return item.containsProperty("invoicetype") && specialTypes.contains(item.getString("invoicetype"));
    }

    public static Stream<DynamicObject> getOffsetInvoiceItem(Stream<DynamicObject> items) {
        // The set is loaded once, before the lazy filter runs, and every item of this stream
        // shares it.
        Set<String> specialTypes = InvoiceTypeUtils.loadSpecialInvoiceTypes();
        return items.filter(item -> isOffsetItem(item, specialTypes));
    }

    public static Stream<DynamicObject> getOffsetInvoiceItem(DynamicObjectCollection items) {
        return getOffsetInvoiceItem(items.stream());
    }

    public static Stream<DynamicObject> getNotOffsetInvoiceItem(Stream<DynamicObject> items) {
        Set<String> specialTypes = InvoiceTypeUtils.loadSpecialInvoiceTypes();
        return items.filter(item -> !isOffsetItem(item, specialTypes));
    }

    /** Whether every item is deductible (and there is one). */
    public static boolean isInvoiceItemAllOffset(DynamicObjectCollection items) {
        // A DynamicObjectCollection is a List, so this is the same all-items test, including false
        // on empty.
        return isInvoiceOffset(items);
    }

    /** Whether every item is deductible (and there is one). */
    public static boolean isInvoiceOffset(List<DynamicObject> items) {
        // No items means nothing to deduct, so an empty or null list is false rather than
        // vacuously true.
        if (items == null || items.isEmpty()) {
            return false;
        }
        Set<String> specialTypes = InvoiceTypeUtils.loadSpecialInvoiceTypes();
        for (DynamicObject item : items) {
            // Stops at the first item that is not deductible; one plain item makes the whole set
            // non-deductible.
            if (!isOffsetItem(item, specialTypes)) {
                return false;
            }
        }
        return true;
    }

    /** Whether all items of the invoices are deductible. */
    public static boolean isInvoiceOffset(IDataModel model, Set<Long> invoiceIds) {
        // A bill form without an invoice item entry never deducts.
        if (model.getProperty(INVOICE_ITEM_ENTRY) == null) {
            return false;
        }
        // Only items whose invoiceheadentryid is in invoiceIds are tested; a null or empty id set
        // yields no items and so false.
        return isInvoiceOffset(InvoiceUtils.getInvoiceItemByInvoiceHeadIds(model, invoiceIds));
    }

    // ---------------------------------------------------------------- expense rows

    private static DynamicObject row(DynamicObject bill, BillExpenseInfoFildKeyType type, int rowIndex, int parentRowIndex) {
        // Trip expense rows sit one level down, in entryentity under each tripentry row, so both
        // indexes are needed.
        if (type == BillExpenseInfoFildKeyType.TripReimburse) {
            if (!bill.containsProperty("tripentry")) {
                return null;
            }
            DynamicObjectCollection trips = bill.getDynamicObjectCollection("tripentry");
            // Out-of-range indexes return null instead of throwing, and callers treat null as no
            // row.
            if (parentRowIndex < 0 || parentRowIndex >= trips.size()) {
                return null;
            }
            DynamicObjectCollection rows = trips.get(parentRowIndex).getDynamicObjectCollection("entryentity");
            return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
        }
        // CheckingPayBill keeps its rows in entryentity; every other non-trip type uses
        // expenseentryentity. parentRowIndex is ignored here.
        String entry = type == BillExpenseInfoFildKeyType.CheckingPayBill ? "entryentity" : "expenseentryentity";
        if (!bill.containsProperty(entry)) {
            return null;
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entry);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    /**
     * With no expense item on the row, the item places no restriction on deduction.
     */
    private static boolean itemAllowsOffset(DynamicObject row) {
        Object item = row.containsProperty("expenseitem") ? row.get("expenseitem") : null;
        if (!(item instanceof DynamicObject)) {
            return true;
        }
        DynamicObject expenseItem = (DynamicObject) item;
        // isoffset is checked before offset, so if an item carries both, only isoffset counts; an
        // item with neither allows deduction.
        if (expenseItem.containsProperty("isoffset")) {
            return expenseItem.getBoolean("isoffset");
        }
        if (expenseItem.containsProperty("offset")) {
            return expenseItem.getBoolean("offset");
        }
        return true;
    }

    /**
     * Sets the deduction flag and the deductible tax of the expense row from its invoices; returns
     * whether the row deducts.
     */
    public static boolean refreshItemsOffset(DynamicObject bill, BillExpenseInfoFildKeyType type, int rowIndex, int parentRowIndex) {
        // A missing row reports false and writes nothing.
        DynamicObject row = row(bill, type, rowIndex, parentRowIndex);
        if (row == null) {
            return false;
        }
        // Joins the row's automatic and manual invoice relations through the row's primary key.
        Set<Long> invoiceIds = InvoiceUtils.mapInvoiceSet(bill, ErCommonUtils.getPk(row));
        List<DynamicObject> items = new ArrayList<>();
        if (bill.containsProperty(INVOICE_ITEM_ENTRY)) {
            // Keeps only the items of those invoices. For example, invoice ids {5,6} keep items
            // whose invoiceheadentryid is 5 or 6.
            for (DynamicObject item : bill.getDynamicObjectCollection(INVOICE_ITEM_ENTRY)) {
                if (invoiceIds.contains(item.getLong("invoiceheadentryid"))) {
                    items.add(item);
                }
            }
        }
        // All four conditions must hold. The empty check comes first, so a row without invoices
        // never reads the company parameter or the special types.
        boolean offset = !items.isEmpty() && deductibleOfTaxPayer(bill) && itemAllowsOffset(row) && isInvoiceOffset(items);
        // Each field is written only where the row defines it, so the same call works across
        // different bill entities.
        if (row.containsProperty("offset")) {
            row.set("offset", offset);
        }
        if (row.containsProperty("deductibletax")) {
            // A row that does not deduct gets a zero tax rather than keeping its old value.
            BigDecimal tax = BigDecimal.ZERO;
            if (offset) {
                // Since isInvoiceOffset already passed, every item survives this filter; null
                // taxes are skipped. For example, items with tax 6.00, null and 3.00 give 9.00.
                tax = getOffsetInvoiceItem(items.stream()).map(item -> item.getBigDecimal(TAX_FIELD))
                    .filter(amount -> amount != null).reduce(BigDecimal.ZERO, BigDecimal::add);
            }
            row.set("deductibletax", tax);
        }
        return offset;
    }

    /** As {@link #refreshItemsOffset}, on the bill of the model. */
    public static void setModelValue(IDataModel model, BillExpenseInfoFildKeyType type, int rowIndex, int parentRowIndex) {
        // Works on the model's data entity, so the row objects change directly and the view is not
        // redrawn here.
        refreshItemsOffset(model.getDataEntity(true), type, rowIndex, parentRowIndex);
    }

    /** The deduction of a trip expense row, then its amount without tax. */
    public static void refreshInvoiceOffsetAndOutAmount(IFormView view, int rowIndex, int parentRowIndex) {
        IDataModel model = view.getModel();
        // The offset is refreshed first, and the amount update is called afterwards with
        // DEDUCTIBLE_TAX as the changed field, so it runs once the new deductible tax is already
        // on the row.
        refreshItemsOffset(model.getDataEntity(true), BillExpenseInfoFildKeyType.TripReimburse, rowIndex, parentRowIndex);
        AmountChangeUtil.updateInOutAmount(model, rowIndex, parentRowIndex, ChangeField.DEDUCTIBLE_TAX);
        // Only the trip expense entry is redrawn.
        view.updateView("entryentity");
    }

    /** The deduction of every expense row related to the invoices. */
    public static void refreshInvoiceOffsetAndOutAmount(IFormView view, Set<Long> invoiceIds, BillExpenseInfoFildKeyType type) {
        IDataModel model = view.getModel();
        DynamicObject bill = model.getDataEntity(true);
        // Visits every valid row index, so row() never returns null inside the callback.
        forEachRow(bill, type, (rowIndex, parentRowIndex) -> {
            DynamicObject row = row(bill, type, rowIndex, parentRowIndex);
            // retainAll changes its receiver, so the intersection is taken on a copy. A null
            // invoiceIds makes every intersection empty, and then no row is refreshed.
            Set<Long> rowInvoices = new HashSet<>(InvoiceUtils.mapInvoiceSet(bill, ErCommonUtils.getPk(row)));
            rowInvoices.retainAll(invoiceIds == null ? new HashSet<Long>() : invoiceIds);
            // Only rows that share at least one invoice with invoiceIds are refreshed. For
            // example, a row with {5,7} and ids {7} is refreshed; a row with {5} is not.
            if (!rowInvoices.isEmpty()) {
                refreshItemsOffset(bill, type, rowIndex, parentRowIndex);
                AmountChangeUtil.updateInOutAmount(model, rowIndex, parentRowIndex, ChangeField.DEDUCTIBLE_TAX);
            }
        });
        // Trip and checking bills both redraw entryentity here; the other types redraw
        // expenseentryentity.
        view.updateView(type == BillExpenseInfoFildKeyType.TripReimburse || type == BillExpenseInfoFildKeyType.CheckingPayBill
            ? "entryentity" : "expenseentryentity");
    }

    /** The deduction of every expense row of a trip bill. */
    public static void computeAllItemOffsetAndSpecial(IDataModel model) {
        // Refreshes every trip expense row but neither updates amounts nor redraws the view.
        DynamicObject bill = model.getDataEntity(true);
        forEachRow(bill, BillExpenseInfoFildKeyType.TripReimburse,
            (rowIndex, parentRowIndex) -> refreshItemsOffset(bill, BillExpenseInfoFildKeyType.TripReimburse, rowIndex, parentRowIndex));
    }

    /** The deduction of every expense row of the bill on the view. */
    public static void updateItemOffset(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject bill = model.getDataEntity(true);
        // The bill type comes from the entity of the view, so the same method serves every bill
        // form.
        BillExpenseInfoFildKeyType type = ErEntityTypeUtils.getBillType(view.getEntityId());
        forEachRow(bill, type, (rowIndex, parentRowIndex) -> refreshItemsOffset(bill, type, rowIndex, parentRowIndex));
        // For trips the parent entry, tripentry, is redrawn here.
        view.updateView(type == BillExpenseInfoFildKeyType.TripReimburse ? "tripentry"
            : type == BillExpenseInfoFildKeyType.CheckingPayBill ? "entryentity" : "expenseentryentity");
    }

    /**
     * Receives (rowIndex, parentRowIndex); parentRowIndex is -1 for bills without nested rows.
     */
    private interface RowVisitor {
        void visit(int rowIndex, int parentRowIndex);
    }

    /**
     * Walks trips in order and their rows in order. For example, trips with 2 and 3 rows give
     * (0,0), (1,0), (0,1), (1,1), (2,1).
     */
    private static void forEachRow(DynamicObject bill, BillExpenseInfoFildKeyType type, RowVisitor visitor) {
        if (type == BillExpenseInfoFildKeyType.TripReimburse) {
            if (!bill.containsProperty("tripentry")) {
                return;
            }
            DynamicObjectCollection trips = bill.getDynamicObjectCollection("tripentry");
            for (int i = 0; i < trips.size(); i++) {
                // The count is read before the inner loop, so a visitor must not add or remove
                // rows of the trip it is visiting.
                int count = trips.get(i).getDynamicObjectCollection("entryentity").size();
                for (int j = 0; j < count; j++) {
                    visitor.visit(j, i);
                }
            }
            return;
        }
        String entry = type == BillExpenseInfoFildKeyType.CheckingPayBill ? "entryentity" : "expenseentryentity";
        if (!bill.containsProperty(entry)) {
            return;
        }
        // Non-trip rows are visited with parent -1, which row() ignores for these types.
        int count = bill.getDynamicObjectCollection(entry).size();
        for (int j = 0; j < count; j++) {
            visitor.visit(j, -1);
        }
    }
}
