/*
 * Reads and edits the invoice parts of an expense bill: which invoices belong to which expense
 * row, whether row amounts exceed invoice totals, how invoice tax is spread over rows, and the
 * state of the invoice controls on the form. Relation maps are rebuilt from the bill entity on
 * each call rather than cached, so every lookup reflects the current entry rows. mapInvoiceSet
 * joins automatic and manual relations; checkAmount and InvoiceOffsetUtils build on it. Several
 * bulk edits are bracketed by beginInit and endInit on the model.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.PropBo;
import kd.fi.er.common.model.invoice.xh.QueryInvoiceDetailParam;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoicePlugin;

/**
 * Invoices on a bill. The bill holds its invoices in the entry "invoiceentry", their items in
 * "invoiceitementry" (each item names its invoice by "invoiceheadentryid" and, when invoices are
 * mapped to expenses automatically, its expense row by "itementryid"), and the invoices related
 * to an expense row by hand in "invoiceandexpense" ("expenseentryid", "invoiceentryid").
 */
public class InvoiceUtils {

    /**
     * Used only by outLog.
     */
    private static final Log log = LogFactory.getLog(InvoiceUtils.class);

    public static final String INVOICE_ENTRY = "invoiceentry";
    public static final String INVOICE_ITEM_ENTRY = "invoiceitementry";
    public static final String INVOICE_EXPENSE_ENTRY = "invoiceandexpense";

    /**
     * Page cache key read by isDeleting; its string value is parsed as a boolean.
     */
    private static final String IS_DELETING_INVOICE = "is_deleting_invoice";
    /**
     * Control keys whose visibility invoiceDeletePageRule swaps, so exactly one of the two is
     * shown.
     */
    private static final String LAB_DELETE_INVOICE = "lab_delete_invoice";
    private static final String LAB_DONE_INVOICE = "lab_done_invoice";
    /**
     * Label that updateInvoiceLabel fills with the number of invoice rows.
     */
    private static final String LBL_INVOICE_COUNT = "lbl_invoicecount";

    /**
     * Maximum lengths applied through getLimitedLenStr; codes and numbers share the same cap.
     */
    private static final int INVOICE_CODE_LENGTH = 255;
    private static final int INVOICE_NO_LENGTH = 255;

    /** The bills that carry invoices, each with the entry that holds its expense rows. */
    public enum BillEntityType {
        /**
         * TripReimburse and CheckingPayBill both use entryentity, but only TripReimburse nests it
         * under tripentry; every type reads its amount from orientryamount.
         */
        DailyReimburse("expenseentryentity", "orientryamount"),
        PublicReimburse("expenseentryentity", "orientryamount"),
        TripReimburse("entryentity", "orientryamount"),
        CheckingPayBill("entryentity", "orientryamount");

        private final String expenseEntry;
        private final String amountField;

        BillEntityType(String expenseEntry, String amountField) {
            this.expenseEntry = expenseEntry;
            this.amountField = amountField;
        }

        public String getExpenseEntry() {
            return expenseEntry;
        }

        public String getAmountField() {
            return amountField;
        }
    }

    private InvoiceUtils() {
    }

    // ---------------------------------------------------------------- relations

    /** Expense row id to the invoices (invoice entry ids) mapped to it automatically. */
    public static Map<Long, Set<Long>> autoMapInvoiceMappingInfo(DynamicObject bill) {
        // A LinkedHashMap keeps expense rows in the order they are first seen among the items.
        Map<Long, Set<Long>> map = new LinkedHashMap<>();
        if (bill == null || !bill.containsProperty(INVOICE_ITEM_ENTRY)) {
            return map;
        }
        for (DynamicObject item : bill.getDynamicObjectCollection(INVOICE_ITEM_ENTRY)) {
            long itemEntryId = item.getLong("itementryid");
            long invoiceId = item.getLong("invoiceheadentryid");
            // An id of 0 marks an item that is not mapped; toggleAutoMapInvoice writes 0 to
            // itementryid when mapping by hand. For example, items (11,5), (11,5), (11,6) give
            // {11=[5,6]}.
            if (itemEntryId != 0L && invoiceId != 0L) {
                map.computeIfAbsent(itemEntryId, k -> new HashSet<>()).add(invoiceId);
            }
        }
        return map;
    }

    /** Expense row id to the invoices related to it by hand. */
    public static Map<Long, Set<Long>> nonAutoMapInvoiceMappingInfo(DynamicObject bill) {
        // Keyed by expense row, with the invoice entry ids as values.
        return getInvoiceItemColl(bill, INVOICE_EXPENSE_ENTRY, "expenseentryid", "invoiceentryid");
    }

    public static Map<Long, Set<Long>> nonAutoMapInvoiceMappingInfo(IDataModel model) {
        return nonAutoMapInvoiceMappingInfo(model.getDataEntity(true));
    }

    /** Invoice id to the expense rows related to it by hand. */
    public static Map<Long, Set<Long>> nonAutoMapItemMapingInfo(DynamicObject bill) {
        // The same relation rows read the other way round, keyed by invoice.
        return getInvoiceItemColl(bill, INVOICE_EXPENSE_ENTRY, "invoiceentryid", "expenseentryid");
    }

    /**
     * Groups the rows of an entry of the bill: the value of the key field to the values of the
     * value field. Relations that were unbound are left out.
     */
    public static Map<Long, Set<Long>> getInvoiceItemColl(DynamicObject bill, String entryKey, String keyField,
        String valueField) {
        Map<Long, Set<Long>> map = new LinkedHashMap<>();
        if (bill == null || !bill.containsProperty(entryKey)) {
            return map;
        }
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            // The unbind flag is checked only where the entry defines it; other entries keep every
            // row.
            if (row.containsProperty("invoiceexpisunbind") && row.getBoolean("invoiceexpisunbind")) {
                continue;
            }
            long key = row.getLong(keyField);
            long value = row.getLong(valueField);
            // Rows with a zero key or value are skipped. For example, rows (3,8), (3,9), (0,9)
            // give {3=[8,9]}.
            if (key != 0L && value != 0L) {
                map.computeIfAbsent(key, k -> new HashSet<>()).add(value);
            }
        }
        return map;
    }

    /** Every invoice (automatic or by hand) of the expense row. */
    public static Set<Long> mapInvoiceSet(DynamicObject bill, Long expenseEntryId) {
        // A new set is returned on every call, so callers may change it. Both relation maps are
        // rebuilt from the whole bill on each call.
        Set<Long> invoiceIds = new HashSet<>();
        Set<Long> auto = autoMapInvoiceMappingInfo(bill).get(expenseEntryId);
        if (auto != null) {
            invoiceIds.addAll(auto);
        }
        // The union removes repeats. For example, automatic {5,6} and manual {6,7} give {5,6,7}.
        Set<Long> nonAuto = nonAutoMapInvoiceMappingInfo(bill).get(expenseEntryId);
        if (nonAuto != null) {
            invoiceIds.addAll(nonAuto);
        }
        return invoiceIds;
    }

    /** Every invoice of the expense rows. */
    public static Set<Long> getInvoiceIdsOfItems(IDataModel model, Set<Long> expenseEntryIds) {
        DynamicObject bill = model.getDataEntity(true);
        Set<Long> invoiceIds = new HashSet<>();
        // A null id set yields an empty result; the model entity is read either way.
        if (expenseEntryIds == null) {
            return invoiceIds;
        }
        for (Long expenseEntryId : expenseEntryIds) {
            invoiceIds.addAll(mapInvoiceSet(bill, expenseEntryId));
        }
        return invoiceIds;
    }

    /** Relates the invoices to the expense row by hand. */
    public static void createNonAutoInvoice(IDataModel model, long expenseEntryId, Set<Long> invoiceIds) {
        // Does nothing without invoices or on a form that has no relation entry.
        if (invoiceIds == null || invoiceIds.isEmpty() || model.getProperty(INVOICE_EXPENSE_ENTRY) == null) {
            return;
        }
        // Looks up serial numbers by invoice primary key; an id with no invoice row gets a null
        // serial number.
        Map<Long, String> serialNos = new HashMap<>();
        for (DynamicObject invoice : model.getEntryEntity(INVOICE_ENTRY)) {
            serialNos.put(ErCommonUtils.getPk(invoice), invoice.getString("serialno"));
        }
        // The serial number column is optional on the relation entry.
        boolean hasSerialNo = model.getProperty("invoiceexpserialno") != null;
        for (Long invoiceId : invoiceIds) {
            // Adds one relation row per invoice without checking for existing ones; the mapping
            // methods fold repeats into sets.
            int row = model.createNewEntryRow(INVOICE_EXPENSE_ENTRY);
            model.setValue("expenseentryid", expenseEntryId, row);
            model.setValue("invoiceentryid", invoiceId, row);
            if (hasSerialNo) {
                model.setValue("invoiceexpserialno", serialNos.get(invoiceId), row);
            }
        }
    }

    /** Removes the relations by hand of the expense rows. */
    public static void deleteNonAutoInvoice(IDataModel model, Set<Long> expenseEntryIds) {
        if (expenseEntryIds == null || expenseEntryIds.isEmpty() || model.getProperty(INVOICE_EXPENSE_ENTRY) == null) {
            return;
        }
        // Indexes are collected first and deleted in one call, because deleting row by row would
        // shift the later indexes.
        DynamicObjectCollection relations = model.getEntryEntity(INVOICE_EXPENSE_ENTRY);
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < relations.size(); i++) {
            if (expenseEntryIds.contains(relations.get(i).getLong("expenseentryid"))) {
                rows.add(i);
            }
        }
        if (!rows.isEmpty()) {
            model.deleteEntryRows(INVOICE_EXPENSE_ENTRY, rows.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /**
     * Relates each given invoice (invoice entry id and serial number) to each expense row by hand.
     */
    public static void buildMapinfo(IDataModel model, Set<Long> expenseEntryIds, List<PropBo> propBos) {
        // Null inputs return early; empty sets or lists simply add nothing.
        if (expenseEntryIds == null || propBos == null || model.getProperty(INVOICE_EXPENSE_ENTRY) == null) {
            return;
        }
        boolean hasSerialNo = model.getProperty("invoiceexpserialno") != null;
        // Writes the cross product. For example, 2 expense rows and 3 invoices give 6 relation
        // rows.
        for (Long expenseEntryId : expenseEntryIds) {
            for (PropBo propBo : propBos) {
                int row = model.createNewEntryRow(INVOICE_EXPENSE_ENTRY);
                model.setValue("expenseentryid", expenseEntryId, row);
                model.setValue("invoiceentryid", propBo.getInvoiceEntryId(), row);
                if (hasSerialNo) {
                    model.setValue("invoiceexpserialno", propBo.getSerialNo(), row);
                }
            }
        }
    }

    /** The invoice items mapped automatically to the expense row. */
    public static List<DynamicObject> getAutoInvoiceItemByItemId(IDataModel model, Long expenseEntryId) {
        List<DynamicObject> items = new ArrayList<>();
        if (model.getProperty(INVOICE_ITEM_ENTRY) == null) {
            return items;
        }
        for (DynamicObject item : model.getEntryEntity(INVOICE_ITEM_ENTRY)) {
            // The long id is boxed and compared by value, so a null expenseEntryId never matches.
            if (Objects.equals(item.getLong("itementryid"), expenseEntryId)) {
                items.add(item);
            }
        }
        return items;
    }

    /** The invoices mapped automatically to the expense row. */
    public static List<DynamicObject> getAutoInvoiceInfoByItemId(IDataModel model, Long expenseEntryId) {
        // Collects the invoice ids of the row's automatic items, then resolves them to invoice
        // rows.
        Set<Long> invoiceIds = new HashSet<>();
        for (DynamicObject item : getAutoInvoiceItemByItemId(model, expenseEntryId)) {
            invoiceIds.add(item.getLong("invoiceheadentryid"));
        }
        return getInvoices(model, invoiceIds);
    }

    /** The invoices related by hand to the expense row. */
    public static List<DynamicObject> getNonAutoInvoiceInfoByItemId(IDataModel model, Long expenseEntryId) {
        Set<Long> invoiceIds = nonAutoMapInvoiceMappingInfo(model).get(expenseEntryId);
        // A row without manual relations gets an empty set, because getInvoices needs a non-null
        // argument.
        return getInvoices(model, invoiceIds == null ? Collections.<Long>emptySet() : invoiceIds);
    }

    /** The items of the invoices related by hand to the expense row. */
    public static List<DynamicObject> getNonAutoInvoiceItemByItemId(IDataModel model, Long expenseEntryId) {
        Set<Long> invoiceIds = nonAutoMapInvoiceMappingInfo(model).get(expenseEntryId);
        return getInvoiceItemByInvoiceHeadIds(model, invoiceIds == null ? Collections.<Long>emptySet() : invoiceIds);
    }

    /** The items of the invoices. */
    public static List<DynamicObject> getInvoiceItemByInvoiceHeadIds(IDataModel model, Set<Long> invoiceIds) {
        List<DynamicObject> items = new ArrayList<>();
        // Null or empty ids, or a form without the item entry, give an empty list.
        if (invoiceIds == null || invoiceIds.isEmpty() || model.getProperty(INVOICE_ITEM_ENTRY) == null) {
            return items;
        }
        for (DynamicObject item : model.getEntryEntity(INVOICE_ITEM_ENTRY)) {
            if (invoiceIds.contains(item.getLong("invoiceheadentryid"))) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * invoiceIds must not be null; the public callers pass an empty set instead.
     */
    private static List<DynamicObject> getInvoices(IDataModel model, Set<Long> invoiceIds) {
        List<DynamicObject> invoices = new ArrayList<>();
        if (invoiceIds.isEmpty() || model.getProperty(INVOICE_ENTRY) == null) {
            return invoices;
        }
        for (DynamicObject invoice : model.getEntryEntity(INVOICE_ENTRY)) {
            if (invoiceIds.contains(ErCommonUtils.getPk(invoice))) {
                invoices.add(invoice);
            }
        }
        return invoices;
    }

    /** Whether the imported invoices have the type of the invoices already on the chosen expense rows. */
    public static boolean isSameInvoiceType(DynamicObject bill, Collection<Long> expenseEntryIds, List<InvoiceVO> invoiceVOs) {
        // Collects the imported types together with the types of invoices already related to the
        // chosen rows. A null type counts as one more value.
        Set<String> types = new HashSet<>();
        if (invoiceVOs != null) {
            for (InvoiceVO vo : invoiceVOs) {
                types.add(vo.getInvoiceType());
            }
        }
        Set<Long> invoiceIds = new HashSet<>();
        if (expenseEntryIds != null) {
            for (Long expenseEntryId : expenseEntryIds) {
                invoiceIds.addAll(mapInvoiceSet(bill, expenseEntryId));
            }
        }
        if (bill.containsProperty(INVOICE_ENTRY)) {
            for (DynamicObject invoice : bill.getDynamicObjectCollection(INVOICE_ENTRY)) {
                if (invoiceIds.contains(ErCommonUtils.getPk(invoice))) {
                    types.add(invoice.getString("invoicetype"));
                }
            }
        }
        // True when at most one distinct type remains. For example, imported {A} with existing {B}
        // gives 2 and false; with no invoices at all the result is true.
        return types.size() <= 1;
    }

    // ---------------------------------------------------------------- amounts and tax

    /**
     * The expense rows whose amount exceeds the total of their invoices, one message per row.
     */
    public static List<String> checkAmount(IDataModel model, BillEntityType type) {
        List<String> messages = new ArrayList<>();
        // Without a type or an invoice entry there is nothing to check.
        if (type == null || model.getProperty(INVOICE_ENTRY) == null) {
            return messages;
        }
        DynamicObject bill = model.getDataEntity(true);
        Map<Long, BigDecimal> invoiceAmounts = new HashMap<>();
        for (DynamicObject invoice : bill.getDynamicObjectCollection(INVOICE_ENTRY)) {
            // An invoice without totalamount counts as zero toward its rows.
            BigDecimal amount = invoice.containsProperty("totalamount") ? invoice.getBigDecimal("totalamount") : null;
            invoiceAmounts.put(ErCommonUtils.getPk(invoice), amount == null ? BigDecimal.ZERO : amount);
        }
        List<DynamicObject> expenseRows = new ArrayList<>();
        if (type == BillEntityType.TripReimburse) {
            if (bill.containsProperty("tripentry")) {
                for (DynamicObject trip : bill.getDynamicObjectCollection("tripentry")) {
                    // Trip rows from all trips are flattened into one list, so the index i counts
                    // across trips.
                    expenseRows.addAll(trip.getDynamicObjectCollection(type.getExpenseEntry()));
                }
            }
        } else if (bill.containsProperty(type.getExpenseEntry())) {
            expenseRows.addAll(bill.getDynamicObjectCollection(type.getExpenseEntry()));
        }
        for (int i = 0; i < expenseRows.size(); i++) {
            DynamicObject row = expenseRows.get(i);
            Set<Long> invoiceIds = mapInvoiceSet(bill, ErCommonUtils.getPk(row));
            // Rows with no invoices, or without the amount field, are never reported.
            if (invoiceIds.isEmpty() || !row.containsProperty(type.getAmountField())) {
                continue;
            }
            BigDecimal invoiceTotal = BigDecimal.ZERO;
            for (Long invoiceId : invoiceIds) {
                BigDecimal amount = invoiceAmounts.get(invoiceId);
                if (amount != null) {
                    invoiceTotal = invoiceTotal.add(amount);
                }
            }
            BigDecimal amount = row.getBigDecimal(type.getAmountField());
            // Only an amount strictly greater than the total is reported. For example, row 120.00
            // with invoices 100.00 and 15.00 reports 120.00 against 115.00. The row number is i +
            // 1 in the flattened list, so the second row of the second trip after a two-row trip
            // is row 4.
            if (amount != null && amount.compareTo(invoiceTotal) > 0) {
                messages.add(String.format(ResManager.loadKDString("第%1$s行费用金额%2$s大于关联发票金额%3$s",
                    "InvoiceUtils_0", "fi-er-business"), i + 1, amount.toPlainString(), invoiceTotal.toPlainString()));
            }
        }
        return messages;
    }

    /**
     * Shares the tax of the invoices among the expense rows, in proportion to their amounts; the
     * last row takes what rounding leaves. Returns a message when there is nothing to share.
     */
    public static String refreshTaxAmountShare(IDataModel model, Long costCompanyId, Collection<Long> invoiceIds,
        Collection<Long> expenseEntryIds, BillEntityType type) {
        // Returns an empty string both when there is nothing to do and after a successful share.
        if (invoiceIds == null || invoiceIds.isEmpty() || expenseEntryIds == null || expenseEntryIds.isEmpty()) {
            return "";
        }
        DynamicObject bill = model.getDataEntity(true);
        BigDecimal tax = BigDecimal.ZERO;
        // Sums taxamount_invoice over the chosen invoices, skipping nulls.
        for (DynamicObject invoice : bill.getDynamicObjectCollection(INVOICE_ENTRY)) {
            if (invoiceIds.contains(ErCommonUtils.getPk(invoice)) && invoice.containsProperty("taxamount_invoice")
                && invoice.getBigDecimal("taxamount_invoice") != null) {
                tax = tax.add(invoice.getBigDecimal("taxamount_invoice"));
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        // Rows are taken in bill order, not in the order of expenseEntryIds, so the last bill row
        // is the one that absorbs rounding.
        if (type == BillEntityType.TripReimburse && bill.containsProperty("tripentry")) {
            for (DynamicObject trip : bill.getDynamicObjectCollection("tripentry")) {
                for (DynamicObject row : trip.getDynamicObjectCollection(type.getExpenseEntry())) {
                    if (expenseEntryIds.contains(ErCommonUtils.getPk(row))) {
                        rows.add(row);
                    }
                }
            }
        } else if (type != null && bill.containsProperty(type.getExpenseEntry())) {
            for (DynamicObject row : bill.getDynamicObjectCollection(type.getExpenseEntry())) {
                if (expenseEntryIds.contains(ErCommonUtils.getPk(row))) {
                    rows.add(row);
                }
            }
        }
        // Returns the message only when no chosen row exists. A null type also ends here, so type
        // is not null below.
        if (rows.isEmpty()) {
            return ResManager.loadKDString("未找到需要分摊税额的费用明细。", "InvoiceUtils_1", "fi-er-business");
        }
        String amountField = type.getAmountField();
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            BigDecimal amount = row.getBigDecimal(amountField);
            total = total.add(amount == null ? BigDecimal.ZERO : amount);
        }
        // Shares are rounded to the precision of the bill currency.
        int precision = AmountUtils.getCurrencyPrecision(model, "currency");
        BigDecimal left = tax;
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            BigDecimal share;
            // The last row takes what is left, so the shares always add up exactly to the tax.
            if (i == rows.size() - 1) {
                share = left;
            } else if (total.signum() == 0) {
                share = tax.divide(BigDecimal.valueOf(rows.size()), precision, RoundingMode.HALF_UP);
            } else {
                BigDecimal amount = row.getBigDecimal(amountField);
                // The share is proportional: tax × amount / total. For example, tax 10.00 with
                // amounts 30, 30, 40 gives 3.00, 3.00, and the last row gets the remaining 4.00.
                share = tax.multiply(amount == null ? BigDecimal.ZERO : amount).divide(total, precision, RoundingMode.HALF_UP);
            }
            left = left.subtract(share);
            // The value is set on the row object directly, not through model.setValue.
            row.set("taxamount", share);
        }
        return "";
    }

    /** After the cost company changed: recomputes the tax of the expense rows from their invoices. */
    public static void costChageRefreshItemTaxAmount(IDataModel model, Long costCompanyId) {
        // refresh reads the company from the model through deductibleOfTaxPayer.
        refresh(model, costCompanyId);
    }

    /**
     * Recomputes the tax of each expense row from the items of its invoices; a company that
     * cannot deduct input tax keeps no tax on the rows.
     */
    public static void refresh(IDataModel model, Long costCompanyId) {
        // Applies only to bills with expenseentryentity and a taxamount field, so trip rows are
        // not handled here.
        if (model.getProperty(INVOICE_ITEM_ENTRY) == null || model.getProperty("expenseentryentity") == null
            || model.getProperty("taxamount") == null) {
            return;
        }
        // Read once for all rows, since every row shares the same company.
        boolean deductible = InvoiceOffsetUtils.deductibleOfTaxPayer(model);
        Map<Long, Set<Long>> autoMap = autoMapInvoiceMappingInfo(model.getDataEntity(true));
        DynamicObjectCollection rows = model.getEntryEntity("expenseentryentity");
        for (int i = 0; i < rows.size(); i++) {
            Long expenseEntryId = ErCommonUtils.getPk(rows.get(i));
            // Rows without automatically mapped items keep their tax, so manual relations leave
            // the tax unchanged.
            if (!autoMap.containsKey(expenseEntryId)) {
                continue;
            }
            BigDecimal tax = BigDecimal.ZERO;
            // A company that cannot deduct gets 0 written on every automatically mapped row.
            if (deductible) {
                for (DynamicObject item : getAutoInvoiceItemByItemId(model, expenseEntryId)) {
                    BigDecimal itemTax = item.containsProperty("invoiceitemtaxamout") ? item.getBigDecimal("invoiceitemtaxamout") : null;
                    if (itemTax != null) {
                        tax = tax.add(itemTax);
                    }
                }
            }
            // Row index i matches the entry order of expenseentryentity.
            model.setValue("taxamount", tax, i);
        }
    }

    /** The tax rate of the new expense item goes to the row. */
    public static void updateTaxWhenItemChange(IFormView view, IDataModel model, BigDecimal taxRate, int rowIndex,
        int parentRowIndex) {
        if (taxRate == null || model.getProperty("taxrate") == null) {
            return;
        }
        // A negative parent index means a top-level row; otherwise the row sits inside the parent
        // row, as trip expense rows do.
        if (parentRowIndex < 0) {
            model.setValue("taxrate", taxRate, rowIndex);
        } else {
            model.setValue("taxrate", taxRate, rowIndex, parentRowIndex);
        }
    }

    /** Whether the row's tax is deducted follows the new expense item. */
    public static void updateOffsetWhenItemChange(IFormView view, IDataModel model, Boolean offset, int rowIndex,
        int parentRowIndex) {
        if (offset == null || model.getProperty("offset") == null) {
            return;
        }
        // Same top-level or nested rule as for the tax rate.
        if (parentRowIndex < 0) {
            model.setValue("offset", offset, rowIndex);
        } else {
            model.setValue("offset", offset, rowIndex, parentRowIndex);
        }
    }

    // ---------------------------------------------------------------- currency

    /**
     * While the bill holds invoices of some currency, the currency of its expense rows is locked
     * to them; with no invoice currency left it is free again.
     */
    public static void lockCurrency(IFormView view, Set<Long> currencyIds) {
        // Null or empty means no invoice currency is left, so the fields are enabled again.
        boolean free = currencyIds == null || currencyIds.isEmpty();
        IDataModel model = view.getModel();
        // Both currency fields are switched together when present, covering expense rows and trip
        // rows alike.
        if (model.getProperty("entrycurrency") != null) {
            view.setEnable(Boolean.valueOf(free), new String[] {"entrycurrency"});
        }
        if (model.getProperty("tripcurrency") != null) {
            view.setEnable(Boolean.valueOf(free), new String[] {"tripcurrency"});
        }
    }

    /** Gives every invoice of the bill the invoice currency just chosen. */
    public static void changeInvoiceCurrency(IFormView view, ChangeData changeData) {
        IDataModel model = view.getModel();
        Object newCurrency = changeData.getNewValue();
        if (newCurrency == null || model.getProperty(INVOICE_ENTRY) == null) {
            return;
        }
        DynamicObjectCollection invoices = model.getEntryEntity(INVOICE_ENTRY);
        // Decides from the first invoice row whether the entry has the currency field at all.
        if (invoices.isEmpty() || !invoices.get(0).containsProperty("invoicecurrency")) {
            return;
        }
        // The new value is turned into the value stored on each invoice row.
        Object currencyId = ErCommonUtils.getObjectValue(newCurrency);
        model.beginInit();
        for (int i = 0; i < invoices.size(); i++) {
            model.setValue("invoicecurrency", currencyId, i);
        }
        model.endInit();
        // The invoice entry is redrawn once, after every row has been set.
        view.updateView(INVOICE_ENTRY);
    }

    // ---------------------------------------------------------------- page rules

    /** Whether the invoice list is in delete mode. */
    public static boolean isDeleting(IFormView view) {
        // A missing cache value parses as false, so the default is not deleting.
        return Boolean.parseBoolean(view.getPageCache().get(IS_DELETING_INVOICE));
    }

    /** Shows "done" while deleting invoices, "delete" otherwise. */
    public static void invoiceDeletePageRule(IFormView view, boolean deleting) {
        if (view.getModel().getProperty(INVOICE_ENTRY) == null) {
            return;
        }
        view.setVisible(Boolean.valueOf(deleting), new String[] {LAB_DONE_INVOICE});
        view.setVisible(Boolean.valueOf(!deleting), new String[] {LAB_DELETE_INVOICE});
    }

    /** The automatic mapping switch may change only while no invoice is on the bill. */
    public static void updateAutomapinvoiceEnable(IFormView view, String... keys) {
        IDataModel model = view.getModel();
        if (model.getProperty(INVOICE_ENTRY) == null) {
            return;
        }
        // Enabled only while the bill has no invoice rows; the caller names the controls.
        view.setEnable(Boolean.valueOf(model.getEntryRowCount(INVOICE_ENTRY) == 0), keys);
    }

    /** Shows how many invoices the bill holds. */
    public static void updateInvoiceLabel(IFormView view) {
        IDataModel model = view.getModel();
        if (model.getProperty(INVOICE_ENTRY) == null) {
            return;
        }
        Control control = view.getControl(LBL_INVOICE_COUNT);
        // A missing control, or one that is not a Label, is left as is.
        if (control instanceof Label) {
            ((Label) control).setText(String.valueOf(model.getEntryRowCount(INVOICE_ENTRY)));
        }
    }

    /**
     * Switching between automatic mapping and mapping by hand drops the relations of the mode left.
     */
    public static void toggleAutoMapInvoice(IFormView view, Boolean autoMap) {
        IDataModel model = view.getModel();
        model.beginInit();
        // Switching to automatic deletes every manual relation row, passing all indexes 0..count-1
        // in one call.
        if (Boolean.TRUE.equals(autoMap)) {
            if (model.getProperty(INVOICE_EXPENSE_ENTRY) != null && model.getEntryRowCount(INVOICE_EXPENSE_ENTRY) > 0) {
                int count = model.getEntryRowCount(INVOICE_EXPENSE_ENTRY);
                int[] rows = new int[count];
                for (int i = 0; i < count; i++) {
                    rows[i] = i;
                }
                model.deleteEntryRows(INVOICE_EXPENSE_ENTRY, rows);
            }
        } else if (model.getProperty(INVOICE_ITEM_ENTRY) != null) {
            for (int i = 0; i < model.getEntryRowCount(INVOICE_ITEM_ENTRY); i++) {
                model.setValue("itementryid", 0L, i);
            }
        }
        model.endInit();
        // Recomputes whether the switch itself may still change.
        updateAutomapinvoiceEnable(view, new String[] {"automapinvoice"});
    }

    /** The company's setting of automatic mapping applies to a bill that has no invoice yet. */
    public static void changeAutoInvoice(IDataModel model, IFormView view, Long costCompanyId) {
        // Only a bill that has no invoices yet takes the company default, so existing relations
        // are never switched silently.
        if (model.getProperty("automapinvoice") == null || model.getProperty(INVOICE_ENTRY) == null
            || model.getEntryRowCount(INVOICE_ENTRY) > 0) {
            return;
        }
        Object value = ErCommonUtils.getEMParameter(costCompanyId, "automapinvoice");
        // When the parameter is not set, the switch keeps its current value.
        if (value != null) {
            model.setValue("automapinvoice", Boolean.valueOf(ErCommonUtils.toBoolean(value)));
            view.updateView("automapinvoice");
        }
    }

    /** Takes the invoice of the row off the bill, with its items and relations. */
    public static void unbindInvoices(IDataModel model, IFormView view, int rowIndex) {
        // Out-of-range indexes do nothing.
        if (rowIndex < 0 || rowIndex >= model.getEntryRowCount(INVOICE_ENTRY)) {
            return;
        }
        // The primary key is read before any deletion, because the row index is only valid until
        // then.
        Long invoiceId = ErCommonUtils.getPk(model.getEntryRowEntity(INVOICE_ENTRY, rowIndex));
        model.beginInit();
        // Items and relations go first, while the invoice row still exists; the invoice row itself
        // is deleted after endInit.
        if (model.getProperty(INVOICE_ITEM_ENTRY) != null) {
            deleteRows(model, INVOICE_ITEM_ENTRY, "invoiceheadentryid", invoiceId);
        }
        if (model.getProperty(INVOICE_EXPENSE_ENTRY) != null) {
            deleteRows(model, INVOICE_EXPENSE_ENTRY, "invoiceentryid", invoiceId);
        }
        model.endInit();
        model.deleteEntryRow(INVOICE_ENTRY, rowIndex);
        view.updateView(INVOICE_ENTRY);
        // The invoice count label follows the deletion.
        updateInvoiceLabel(view);
    }

    private static void deleteRows(IDataModel model, String entryKey, String field, Long value) {
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            // The long value is boxed and compared by value; a null value never matches.
            if (Objects.equals(rows.get(i).getLong(field), value)) {
                indexes.add(i);
            }
        }
        if (!indexes.isEmpty()) {
            // All matches are deleted in one call so the collected indexes stay valid.
            model.deleteEntryRows(entryKey, indexes.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /** Logs the rows of an entry that are about to be removed. */
    public static void outLog(IDataModel model, String entryKey, int[] rowIndexes) {
        // Logs only when the invoice.importoutlog setting is on, and it must run before the rows
        // are removed, since it reads them by index.
        if (rowIndexes == null || !ErStdConfig.getImportInvoiceOutLog()) {
            return;
        }
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        List<Object> ids = new ArrayList<>();
        for (int rowIndex : rowIndexes) {
            // Indexes outside the entry are skipped instead of throwing.
            if (rowIndex >= 0 && rowIndex < rows.size()) {
                ids.add(rows.get(rowIndex).getPkValue());
            }
        }
        log.info("remove rows of " + entryKey + ": " + ids);
    }

    // ---------------------------------------------------------------- strings

    /** The invoice codes as they fit the bill's field. */
    public static String getLimitedInvoiceCode(String invoiceCode) {
        return getLimitedLenStr(invoiceCode, INVOICE_CODE_LENGTH);
    }

    /** The invoice numbers as they fit the bill's field. */
    public static String getLimitedInvoiceNo(String invoiceNo) {
        return getLimitedLenStr(invoiceNo, INVOICE_NO_LENGTH);
    }

    /** The text cut to at most the given length. */
    public static String getLimitedLenStr(String str, int maxLength) {
        // Null passes through. Length counts UTF-16 code units, so a 300-character text keeps its
        // first 255.
        if (str == null || str.length() <= maxLength) {
            return str;
        }
        return str.substring(0, maxLength);
    }

    /** A company name without blanks and brackets, so that names can be compared. */
    public static String removeSign(String str) {
        if (str == null) {
            return null;
        }
        // Removes whitespace, the ideographic space, ASCII and full-width parentheses, square
        // brackets and lenticular brackets. For example, "A (B) C" becomes "ABC".
        return str.replaceAll("[\\s\\u3000()（）\\[\\]【】]", "");
    }

    /** The query of the details of invoices by their serial numbers, for the cost company. */
    public static QueryInvoiceDetailParam buildQueryInvoiceDetailParam(AbstractImportInvoicePlugin plugin,
        DynamicObject costCompany, List<String> serialNos) {
        // Returns null rather than a query when there is no company or no serial number.
        if (costCompany == null || serialNos == null || serialNos.isEmpty()) {
            return null;
        }
        Long costCompanyId = ErCommonUtils.getPk(costCompany);
        QueryInvoiceDetailParam param = new QueryInvoiceDetailParam();
        param.setCompanyId(costCompanyId);
        // The tax registration number comes from the invoice cloud settings of the cost company.
        param.setTaxRegNum(KingdeeInvoiceCloudConfig.getTaxRegNum(costCompanyId));
        param.setSerialNos(serialNos);
        // The plugin is optional; without a view the query carries no entity name or bill id.
        if (plugin != null && plugin.getView() != null) {
            param.setEntityName(plugin.getView().getEntityId());
            Object billId = plugin.getView().getModel().getDataEntity().getPkValue();
            // A null primary key leaves the bill id null; otherwise it is sent as text.
            param.setBillId(billId == null ? null : billId.toString());
        }
        return param;
    }
}
