/*
 * Maintains the manual links between expense or trip item rows and invoice rows. The links are
 * kept in the invoiceandexpense entry, and each one pairs an expenseentryid with an
 * invoiceentryid. getSeleteEntryId collects the ids of rows selected in the expense grid.
 * refreshExpenseField rebuilds the invoice number and code text on the given expense rows from the
 * links. deleteMapinfo removes the links of the given invoices, then refreshes the expense rows
 * that lost them. Rows are first located as index pairs and then fetched by position, with trip
 * bills nesting items under each trip row.
 */
package kd.fi.er.business.invoicecloud.v2.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;

/**
 * 手工关联（invoiceandexpense：expenseentryid ↔ invoiceentryid）的费用（差旅）明细与发票
 */
public class SimpleRelateExpenseOrTripItemAndInvoiceUtil {

    /**
     * Key of the link entry; when the model lacks it, the public methods return without any
     * change.
     */
    private static final String RELATION_ENTRY = "invoiceandexpense";

    private SimpleRelateExpenseOrTripItemAndInvoiceUtil() {
    }

    /**
     * 费用明细表格中选中行的分录 id
     */
    public static Set<Long> getSeleteEntryId(IFormView view, BillOfInvoice bill) {
        // Insertion order keeps ids in the order the rows were selected, and duplicates are
        // dropped.
        Set<Long> ids = new LinkedHashSet<>();
        String entryName = bill.getExpenseEntryEntityName();
        EntryGrid grid = (EntryGrid) view.getControl(entryName);
        if (grid == null) {
            return ids;
        }
        int[] selectRows = grid.getSelectRows();
        if (selectRows == null) {
            return ids;
        }
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryName);
        for (int row : selectRows) {
            // Selected indexes outside the current entry rows are skipped instead of failing.
            if (row >= 0 && row < rows.size()) {
                Object pk = rows.get(row).getPkValue();
                // Only saved rows with a non-zero Long key are returned; new rows, and keys that
                // are not Long, are left out.
                if (pk instanceof Long && (Long) pk != 0L) {
                    ids.add((Long) pk);
                }
            }
        }
        return ids;
    }

    /**
     * 按关联关系刷新费用明细上的发票信息：发票号码、发票代码（多张以逗号分隔），有关联发票的明细不再待补发票
     */
    public static void refreshExpenseField(IDataModel model, BillOfInvoice bill, Set<Long> expenseIds, Set<Long> invoiceIds) {
        if (!hasEntry(model, RELATION_ENTRY) || expenseIds == null || expenseIds.isEmpty()) {
            return;
        }
        // Maps each expense row id to its linked invoice row ids, in link order and without
        // duplicates.
        Map<Long, Set<Long>> expenseInvoices = new HashMap<>();
        for (DynamicObject relation : model.getEntryEntity(RELATION_ENTRY)) {
            expenseInvoices.computeIfAbsent(relation.getLong("expenseentryid"), key -> new LinkedHashSet<>())
                    .add(relation.getLong("invoiceentryid"));
        }
        Map<Long, DynamicObject> invoices = new HashMap<>();
        // Invoice rows are indexed by primary key so each link can be resolved to that invoice's
        // number and code.
        for (DynamicObject invoice : model.getEntryEntity("invoiceentry")) {
            invoices.put((Long) invoice.getPkValue(), invoice);
        }
        for (int[] position : positions(model, bill, expenseIds)) {
            DynamicObject row = rowAt(model, bill, position);
            // An expense row with no links gets an empty set, so its number and code fields are
            // set to empty text.
            Set<Long> related = expenseInvoices.getOrDefault((Long) row.getPkValue(), new HashSet<>());
            List<String> invoiceNos = new ArrayList<>();
            List<String> invoiceCodes = new ArrayList<>();
            for (Long invoiceId : related) {
                DynamicObject invoice = invoices.get(invoiceId);
                if (invoice != null) {
                    // Blank numbers and codes are skipped, so they add no empty items between the
                    // commas.
                    if (StringUtils.isNotBlank(invoice.getString("invoiceno"))) {
                        invoiceNos.add(invoice.getString("invoiceno"));
                    }
                    if (StringUtils.isNotBlank(invoice.getString("invoicecode"))) {
                        invoiceCodes.add(invoice.getString("invoicecode"));
                    }
                }
            }
            set(row, "invoiceno_entry", String.join(",", invoiceNos));
            set(row, "invoicelink", String.join(",", invoiceCodes));
            // A linked row is marked as no longer needing invoices; an unlinked row keeps its
            // current flag and is not set back.
            if (!related.isEmpty()) {
                set(row, "needsuppleinvoice", Boolean.FALSE);
            }
        }
    }

    /**
     * 删除与这些发票的关联，并刷新原来关联的费用明细
     */
    public static void deleteMapinfo(IDataModel model, Set<Long> invoiceIds) {
        if (!hasEntry(model, RELATION_ENTRY) || invoiceIds == null || invoiceIds.isEmpty()) {
            return;
        }
        DynamicObjectCollection relations = model.getEntryEntity(RELATION_ENTRY);
        List<Integer> deleteRows = new ArrayList<>();
        Set<Long> expenseIds = new HashSet<>();
        // Indexes are collected in ascending order and deleted in one call after the scan, so no
        // index shifts while scanning.
        for (int i = 0; i < relations.size(); i++) {
            DynamicObject relation = relations.get(i);
            if (invoiceIds.contains(relation.getLong("invoiceentryid"))) {
                deleteRows.add(i);
                expenseIds.add(relation.getLong("expenseentryid"));
            }
        }
        if (deleteRows.isEmpty()) {
            return;
        }
        model.deleteEntryRows(RELATION_ENTRY, deleteRows.stream().mapToInt(Integer::intValue).toArray());
        // The bill kind is inferred from the model: a tripentry property means a trip bill,
        // anything else a daily bill.
        BillOfInvoice bill = model.getProperty("tripentry") != null ? BillOfInvoice.TripReimburseBill
                : BillOfInvoice.DailyReimburseBill;
        // Refreshes only the expense rows that lost a link; those still linked to other invoices
        // show the remaining ones, and rows left without links get empty text.
        refreshExpenseField(model, bill, expenseIds, invoiceIds);
    }

    /**
     * 费用明细的位置：日常类为 {行号, -1}，差旅类为 {明细行号, 行程行号}
     */
    private static List<int[]> positions(IDataModel model, BillOfInvoice bill, Set<Long> expenseIds) {
        List<int[]> positions = new ArrayList<>();
        // Trip bills walk every trip row and its nested entryentity, recording {item index, trip
        // index}.
        if (bill == BillOfInvoice.TripReimburseBill && model.getProperty("tripentry") != null) {
            DynamicObjectCollection trips = model.getEntryEntity("tripentry");
            for (int tripIndex = 0; tripIndex < trips.size(); tripIndex++) {
                DynamicObjectCollection items = trips.get(tripIndex).getDynamicObjectCollection("entryentity");
                for (int index = 0; index < items.size(); index++) {
                    // The raw primary key is looked up in a set of Long ids, so only rows whose
                    // key is a Long can match.
                    if (expenseIds.contains(items.get(index).getPkValue())) {
                        positions.add(new int[] {index, tripIndex});
                    }
                }
            }
            return positions;
        }
        String entryName = bill.getExpenseEntryEntityName();
        // A bill whose expense entry is missing from the model yields no positions.
        if (model.getProperty(entryName) == null) {
            return positions;
        }
        DynamicObjectCollection rows = model.getEntryEntity(entryName);
        for (int index = 0; index < rows.size(); index++) {
            if (expenseIds.contains(rows.get(index).getPkValue())) {
                // A -1 in the second slot tells rowAt that this is a row of the flat expense
                // entry.
                positions.add(new int[] {index, -1});
            }
        }
        return positions;
    }

    private static DynamicObject rowAt(IDataModel model, BillOfInvoice bill, int[] position) {
        // A non-negative second slot selects an item nested under that trip row; otherwise the
        // bill's flat expense entry is indexed.
        if (position[1] >= 0) {
            return model.getEntryEntity("tripentry").get(position[1]).getDynamicObjectCollection("entryentity")
                    .get(position[0]);
        }
        return model.getEntryEntity(bill.getExpenseEntryEntityName()).get(position[0]);
    }

    /**
     * 费用明细行上有该字段时赋值
     */
    private static void set(DynamicObject row, String key, Object value) {
        // Fields missing from a row's type are skipped, so the same refresh works on rows that
        // lack some of these fields.
        if (row.containsProperty(key)) {
            row.set(key, value);
        }
    }

    private static boolean hasEntry(IDataModel model, String entryKey) {
        // The entry counts as present when either the model's metadata or its data entity defines
        // it.
        return model.getProperty(entryKey) != null
                || (model.getDataEntity() != null && model.getDataEntity().containsProperty(entryKey));
    }
}
