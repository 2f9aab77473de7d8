/*
 * Keeps the hand-made links between expense rows and invoices consistent with the bill held in the
 * form's model. The public map methods turn grid selections into row ids, check them with
 * checkRelate, then replace each row's links in invoiceandexpense and refresh the derived data:
 * the rows' invoice numbers, codes and origin, each invoice's linked flag, and the amount the bill
 * claims of it. The clear methods run after rows or invoices are removed; they drop links whose
 * ends are gone and refresh the same data. Every method reads the bill through getDataEntity(true)
 * and matches rows by primary key, with a missing key read as 0.
 */
package kd.fi.er.formplugin.invoicecloud.v2.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;

import org.apache.commons.lang3.StringUtils;

/**
 * Hand-made links between expense (or trip item) rows and invoices, for bills that do not map
 * invoices automatically. A link is a row of invoiceandexpense (expenseentryid, invoiceentryid);
 * an expense row shows the numbers and codes of its invoices and comes from the invoice cloud
 * while it has any; an invoice shows whether it is linked (ismapexpense "1"/"0").
 */
public class RelateExpenseOrTripItemAndInvoiceUtil {

    /**
     * Keys of the link entry, the invoice entry, and the trip entry that may hold the expense
     * rows, followed by the two id fields of a link.
     */
    private static final String RELATION_ENTRY = "invoiceandexpense";
    private static final String INVOICE_ENTRY = "invoiceentry";
    private static final String TRIP_ENTRY = "tripentry";
    private static final String EXPENSE_ID = "expenseentryid";
    private static final String INVOICE_ID = "invoiceentryid";

    private RelateExpenseOrTripItemAndInvoiceUtil() {
    }

    /**
     * Checks only the bill's own properties, so an entry nested under trips does not count as
     * present.
     */
    private static boolean has(DynamicObject bill, String key) {
        return bill.getDataEntityType().getProperties().containsKey(key);
    }

    /** The expense (or trip item) rows of the bill, under every trip when they sit under trips. */
    private static List<DynamicObject> expenseRows(DynamicObject bill, BillOfInvoice billType) {
        String entryName = billType.getExpenseEntryEntityName();
        List<DynamicObject> rows = new ArrayList<>();
        // Expense rows placed directly on the bill take precedence. Only when the bill lacks that
        // entry are rows gathered from each trip, and trips without the entry add nothing. A bill
        // with neither yields an empty list.
        if (has(bill, entryName)) {
            rows.addAll(bill.getDynamicObjectCollection(entryName));
        } else if (has(bill, TRIP_ENTRY)) {
            for (DynamicObject trip : bill.getDynamicObjectCollection(TRIP_ENTRY)) {
                if (trip.getDataEntityType().getProperties().containsKey(entryName)) {
                    rows.addAll(trip.getDynamicObjectCollection(entryName));
                }
            }
        }
        return rows;
    }

    /**
     * A row without a primary key reads as 0, which callers treat as having no id.
     */
    private static Long pk(DynamicObject row) {
        Object pk = row.getPkValue();
        return pk == null ? 0L : Long.valueOf(pk.toString());
    }

    private static List<Long> selectedIds(IFormView view, String entryKey) {
        List<Long> ids = new ArrayList<>();
        EntryGrid grid = view.getControl(entryKey);
        if (grid == null) {
            return ids;
        }
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        // Selected indexes outside the entry are ignored. Rows still without an id (0) are left
        // out, so they can never be linked.
        for (int row : grid.getSelectRows()) {
            if (row >= 0 && row < rows.size()) {
                Long id = pk(rows.get(row));
                if (id != 0L) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /**
     * Why the rows cannot be linked to the invoices, or "" when they can. Linking to no invoice
     * removes the links of the rows.
     */
    public static String checkRelate(IFormView view, BillOfInvoice billType, List<Long> expenseIds, List<Long> invoiceIds) {
        if (expenseIds == null || expenseIds.isEmpty()) {
            return ResManager.loadKDString("请选择需要关联发票的明细。", "RelateExpenseOrTripItemAndInvoiceUtil_0", "fi-er-formplugin");
        }
        if (invoiceIds == null || invoiceIds.isEmpty()) {
            return "";
        }
        DynamicObject bill = view.getModel().getDataEntity(true);
        // Collects the types of the chosen invoices that are on the bill; ids not found on the
        // bill add nothing. For example, two invoices of types A and B give a set of size 2 and
        // the message, while two of type A give size 1 and pass.
        Set<String> invoiceTypes = bill.getDynamicObjectCollection(INVOICE_ENTRY).stream()
                .filter(invoice -> invoiceIds.contains(pk(invoice)))
                .map(invoice -> invoice.getString("invoicetype"))
                .collect(Collectors.toSet());
        if (invoiceTypes.size() > 1) {
            return ResManager.loadKDString("明细对应的发票必须是同一类型的发票。", "RelateExpenseOrTripItemAndInvoiceUtil_1", "fi-er-formplugin");
        }
        return "";
    }

    /**
     * Links the rows selected in the expense grid with the invoices selected in the invoice grid.
     */
    public static void mapExpenseEntryAndInvoiceEntry(IFormView view, BillOfInvoice billType) {
        // The selections in the two grids become id lists; an empty expense selection ends in the
        // checkRelate message.
        List<Long> expenseIds = selectedIds(view, billType.getExpenseEntryEntityName());
        List<Long> invoiceIds = selectedIds(view, INVOICE_ENTRY);
        mapExpenseEntryAndInvoiceEntry(view, billType, expenseIds, invoiceIds);
    }

    /**
     * Links the rows with the invoices after checking that they may be linked.
     */
    public static void mapExpenseEntryAndInvoiceEntry(IFormView view, BillOfInvoice billType, List<Long> expenseIds, List<Long> invoiceIds) {
        // Any non-empty message stops the linking and is shown to the user.
        // mapExpenseEntryAndInvoiceEntryBy does no checking of its own, so callers that use it
        // directly must check first.
        String msg = checkRelate(view, billType, expenseIds, invoiceIds);
        if (StringUtils.isNotEmpty(msg)) {
            view.showTipNotification(msg);
            return;
        }
        mapExpenseEntryAndInvoiceEntryBy(view, billType, expenseIds, invoiceIds);
    }

    /**
     * Each row gets exactly these invoices: its old links are dropped, one link per invoice is
     * made, and the row, the invoices and their current amounts are brought up to date.
     */
    public static void mapExpenseEntryAndInvoiceEntryBy(IFormView view, BillOfInvoice billType, List<Long> expenseIds, List<Long> invoiceIds) {
        IDataModel model = view.getModel();
        DynamicObject bill = model.getDataEntity(true);
        // Bills without the link entry are left untouched.
        if (!has(bill, RELATION_ENTRY)) {
            return;
        }
        DynamicObjectCollection relations = bill.getDynamicObjectCollection(RELATION_ENTRY);
        List<Integer> oldLinks = new ArrayList<>();
        Set<Long> unlinkedInvoices = new HashSet<>();
        // Collects every existing link of the given rows, together with their invoices, whose
        // claimed amounts must be recomputed once these links are gone.
        for (int i = 0; i < relations.size(); i++) {
            if (expenseIds.contains(relations.get(i).getLong(EXPENSE_ID))) {
                oldLinks.add(i);
                unlinkedInvoices.add(relations.get(i).getLong(INVOICE_ID));
            }
        }
        if (!oldLinks.isEmpty()) {
            // All old links are deleted in one call, using indexes taken before any deletion, so
            // no deletion shifts an index still waiting to be used. Removing them first also means
            // that relinking a row to an invoice it already had gives one link, not two.
            model.deleteEntryRows(RELATION_ENTRY, oldLinks.stream().mapToInt(Integer::intValue).toArray());
        }
        DynamicObjectCollection invoices = bill.getDynamicObjectCollection(INVOICE_ENTRY);
        // Makes one link for each row and invoice pair; for example, 2 rows and 3 invoices make 6
        // link rows.
        for (Long expenseId : expenseIds) {
            for (Long invoiceId : invoiceIds) {
                int row = model.createNewEntryRow(RELATION_ENTRY);
                model.setValue(EXPENSE_ID, expenseId, row);
                model.setValue(INVOICE_ID, invoiceId, row);
                // Where the model has invoiceexpserialno, the link records its invoice's serial
                // number; an invoice id not found on the bill leaves the field unset.
                if (model.getProperty("invoiceexpserialno") != null) {
                    DynamicObject invoice = invoices.stream().filter(inv -> invoiceId.equals(pk(inv))).findFirst().orElse(null);
                    if (invoice != null) {
                        model.setValue("invoiceexpserialno", invoice.get("serialno"), row);
                    }
                }
            }
        }
        // The refresh runs in order: rows first, then the linked flag across all invoices, then
        // amounts for both newly linked invoices and those that lost links, since an invoice that
        // lost a row may now claim less.
        refreshExpenseInvoiceInfo(view, billType, new HashSet<>(expenseIds));
        updateIsMapExpense(view, bill);
        Set<Long> touchedInvoices = new HashSet<>(invoiceIds);
        touchedInvoices.addAll(unlinkedInvoices);
        updateInvoiceInfoCurrentExpenseAmountByInvoiceId(view, touchedInvoices);
    }

    /**
     * The rows show the numbers and codes of the invoices they are linked to, and come from the
     * invoice cloud while they have any.
     */
    private static void refreshExpenseInvoiceInfo(IFormView view, BillOfInvoice billType, Set<Long> expenseIds) {
        DynamicObject bill = view.getModel().getDataEntity(true);
        // Only rows whose ids were passed are rewritten; all other rows keep their text.
        for (DynamicObject row : expenseRows(bill, billType)) {
            Long expenseId = pk(row);
            if (!expenseIds.contains(expenseId)) {
                continue;
            }
            List<DynamicObject> invoices = getInvoiceEntrysByExpenseEntryId(bill, expenseId);
            // Numbers and codes are joined with commas in the order of the invoice entry (invoices
            // 001 and 002 give "001,002"). They then pass through the InvoiceUtils limits before
            // being stored.
            String invoiceNos = invoices.stream().map(inv -> inv.getString("invoiceno")).collect(Collectors.joining(","));
            String invoiceCodes = invoices.stream().map(inv -> inv.getString("invoicecode")).collect(Collectors.joining(","));
            if (row.getDataEntityType().getProperties().containsKey("invoiceno_entry")) {
                row.set("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(invoiceNos));
            }
            if (row.getDataEntityType().getProperties().containsKey("invoicelink")) {
                row.set("invoicelink", InvoiceUtils.getLimitedInvoiceCode(invoiceCodes));
            }
            // A row with at least one linked invoice is marked as coming from the invoice cloud; a
            // row left with none goes back to manual.
            if (row.getDataEntityType().getProperties().containsKey("itemfrom")) {
                row.set("itemfrom", (invoices.isEmpty() ? ItemFrom.Manual : ItemFrom.InvoiceCloud).getValue());
            }
        }
        String entryName = billType.getExpenseEntryEntityName();
        // Repaints the entry that holds the rows: the expense entry if the bill has it, otherwise
        // the trip entry whose rows contain them.
        view.updateView(has(bill, entryName) ? entryName : TRIP_ENTRY);
    }

    /**
     * The invoices the row is linked to.
     */
    public static List<DynamicObject> getInvoiceEntrysByExpenseEntryId(DynamicObject bill, Long expenseEntryId) {
        List<DynamicObject> result = new ArrayList<>();
        // Without either entry no invoice can be linked, so the result is empty.
        if (!has(bill, RELATION_ENTRY) || !has(bill, INVOICE_ENTRY)) {
            return result;
        }
        // A row linked twice to the same invoice still yields that invoice once. The result
        // follows the order of the invoice entry, not the order of the links.
        Set<Long> invoiceIds = bill.getDynamicObjectCollection(RELATION_ENTRY).stream()
                .filter(relation -> Objects.equals(relation.getLong(EXPENSE_ID), expenseEntryId))
                .map(relation -> relation.getLong(INVOICE_ID))
                .collect(Collectors.toSet());
        for (DynamicObject invoice : bill.getDynamicObjectCollection(INVOICE_ENTRY)) {
            if (invoiceIds.contains(pk(invoice))) {
                result.add(invoice);
            }
        }
        return result;
    }

    /**
     * After rows or invoices were deleted: links to rows or invoices that are gone are dropped,
     * and the rows and invoices are brought up to date.
     */
    public static void clearDirtExpenseAndInvoiceEntry(IFormView view, BillOfInvoice billType) {
        DynamicObject bill = view.getModel().getDataEntity(true);
        if (!has(bill, RELATION_ENTRY)) {
            return;
        }
        // Takes the ids of every expense row and every invoice still on the bill; a link survives
        // only if both of its ends are among them.
        Set<Long> expenseIds = expenseRows(bill, billType).stream().map(RelateExpenseOrTripItemAndInvoiceUtil::pk).collect(Collectors.toSet());
        Set<Long> invoiceIds = bill.getDynamicObjectCollection(INVOICE_ENTRY).stream().map(RelateExpenseOrTripItemAndInvoiceUtil::pk).collect(Collectors.toSet());
        dropRelations(view, relation -> !expenseIds.contains(relation.getLong(EXPENSE_ID))
                || !invoiceIds.contains(relation.getLong(INVOICE_ID)));
        // All rows are refreshed, not only those that lost links, and invoice amounts are not
        // recalculated here.
        refreshExpenseInvoiceInfo(view, billType, expenseIds);
        updateIsMapExpense(view, bill);
    }

    /**
     * After an invoice was unbound from the bill: its links (and any link to an invoice no longer
     * on the bill) are dropped, and the expense rows follow.
     */
    public static void clearDirtyExpenseAndInvoiceEntry(IFormView view, long deletedInvoiceEntryId) {
        DynamicObject bill = view.getModel().getDataEntity(true);
        if (!has(bill, RELATION_ENTRY)) {
            return;
        }
        // Also drops links to any other invoice missing from the bill, and records the row of each
        // dropped link so that only those rows are refreshed.
        Set<Long> invoiceIds = bill.getDynamicObjectCollection(INVOICE_ENTRY).stream().map(RelateExpenseOrTripItemAndInvoiceUtil::pk).collect(Collectors.toSet());
        Set<Long> touchedExpenses = new HashSet<>();
        dropRelations(view, relation -> {
            Long invoiceId = relation.getLong(INVOICE_ID);
            // The comparison unboxes invoiceId to long, so it compares by value.
            boolean drop = invoiceId == deletedInvoiceEntryId || !invoiceIds.contains(invoiceId);
            if (drop) {
                touchedExpenses.add(relation.getLong(EXPENSE_ID));
            }
            return drop;
        });
        // With no billType argument, a bill that has a trip entry is handled as a trip
        // reimbursement and any other bill as a daily reimbursement; this decides where the
        // expense rows are looked for.
        BillOfInvoice billType = has(bill, TRIP_ENTRY) ? BillOfInvoice.TripReimburseBill : BillOfInvoice.DailyReimburseBill;
        refreshExpenseInvoiceInfo(view, billType, touchedExpenses);
        updateIsMapExpense(view, bill);
    }

    /**
     * Tests every link first, then deletes the matches in a single call; deleting inside the loop
     * would shift the indexes of links not yet tested.
     */
    private static void dropRelations(IFormView view, java.util.function.Predicate<DynamicObject> dropIt) {
        DynamicObjectCollection relations = view.getModel().getDataEntity(true).getDynamicObjectCollection(RELATION_ENTRY);
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < relations.size(); i++) {
            if (dropIt.test(relations.get(i))) {
                rows.add(i);
            }
        }
        if (!rows.isEmpty()) {
            view.getModel().deleteEntryRows(RELATION_ENTRY, rows.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /**
     * Selects in the invoice grid the invoices of the rows selected in the expense grid.
     */
    public static void selectedRelateInvoiceEntryByClickExpenseEntry(IFormView view, BillOfInvoice billType) {
        // Ids of the rows selected in the expense grid; selected rows without ids add nothing.
        List<Long> expenseIds = selectedIds(view, billType.getExpenseEntryEntityName());
        DynamicObject bill = view.getModel().getDataEntity(true);
        if (!has(bill, RELATION_ENTRY)) {
            return;
        }
        Set<Long> invoiceIds = bill.getDynamicObjectCollection(RELATION_ENTRY).stream()
                .filter(relation -> expenseIds.contains(relation.getLong(EXPENSE_ID)))
                .map(relation -> relation.getLong(INVOICE_ID))
                .collect(Collectors.toSet());
        DynamicObjectCollection invoices = bill.getDynamicObjectCollection(INVOICE_ENTRY);
        List<Integer> rows = new ArrayList<>();
        // Grid selection works by row index, so the linked invoice ids are turned back into their
        // positions in the invoice entry.
        for (int i = 0; i < invoices.size(); i++) {
            if (invoiceIds.contains(pk(invoices.get(i)))) {
                rows.add(i);
            }
        }
        EntryGrid invoiceGrid = view.getControl(INVOICE_ENTRY);
        if (invoiceGrid != null) {
            invoiceGrid.selectRows(rows.stream().mapToInt(Integer::intValue).toArray(), -1);
        }
    }

    /**
     * Every invoice shows whether it is linked to a row.
     */
    public static void updateIsMapExpense(IFormView view, DynamicObject dataEntity) {
        IDataModel model = view.getModel();
        // There is nothing to flag unless the bill has both invoices and links and the invoice
        // entry carries ismapexpense.
        if (!has(dataEntity, INVOICE_ENTRY) || !has(dataEntity, RELATION_ENTRY)) {
            return;
        }
        DynamicObjectCollection invoices = dataEntity.getDynamicObjectCollection(INVOICE_ENTRY);
        if (!invoices.getDynamicObjectType().getProperties().containsKey("ismapexpense")) {
            return;
        }
        Set<Long> linked = dataEntity.getDynamicObjectCollection(RELATION_ENTRY).stream()
                .map(relation -> relation.getLong(INVOICE_ID)).collect(Collectors.toSet());
        // Index i is used on the model, so dataEntity must be the model's own bill for the rows to
        // line up. Only changed flags are written, so unchanged invoices get no setValue call.
        for (int i = 0; i < invoices.size(); i++) {
            String flag = linked.contains(pk(invoices.get(i))) ? "1" : "0";
            if (!flag.equals(invoices.get(i).getString("ismapexpense"))) {
                model.setValue("ismapexpense", flag, i);
            }
        }
    }

    /**
     * The amount the bill reimburses of the invoice at invoiceIndex: the whole invoice when it is
     * reimbursed at once; when it may be reimbursed several times, what the linked expense rows
     * claim, at most its balance unless it may be exceeded.
     */
    public static void updateInvoiceInfoCurrentExpenseAmount(IDataModel model, int[] expenseIndexes, int invoiceIndex) {
        // Does nothing for a negative index or when the model has no poolreimburseamount field.
        if (invoiceIndex < 0 || model.getProperty("poolreimburseamount") == null) {
            return;
        }
        DynamicObject invoice = model.getEntryEntity(INVOICE_ENTRY).get(invoiceIndex);
        boolean multi = invoice.getDataEntityType().getProperties().containsKey("ismutilreimburse")
                && invoice.getBoolean("ismutilreimburse");
        BigDecimal amount;
        // An invoice not marked as multi-reimbursable, or whose entry lacks that flag, claims its
        // full total.
        if (!multi) {
            amount = invoice.getBigDecimal("totalamount");
        } else {
            amount = BigDecimal.ZERO;
            DynamicObjectCollection expenses = model.getEntryEntity("expenseentryentity");
            // Indexes refer to expenseentryentity; indexes out of range are skipped and a missing
            // amount counts as 0.
            for (int expenseIndex : expenseIndexes) {
                if (expenseIndex >= 0 && expenseIndex < expenses.size()) {
                    BigDecimal expenseAmount = expenses.get(expenseIndex).getBigDecimal("expenseamount");
                    amount = amount.add(expenseAmount == null ? BigDecimal.ZERO : expenseAmount);
                }
            }
            boolean excess = invoice.getDataEntityType().getProperties().containsKey("isexcessreim")
                    && invoice.getBoolean("isexcessreim");
            BigDecimal balance = invoice.getDataEntityType().getProperties().containsKey("oribalanceamount")
                    ? invoice.getBigDecimal("oribalanceamount") : null;
            // The sum is capped at the balance unless excess is allowed, and with no balance field
            // there is no cap. For example, rows of 300 and 500 with a balance of 600 give 600, or
            // 800 when isexcessreim is set.
            if (!excess && balance != null && amount.compareTo(balance) > 0) {
                amount = balance;
            }
        }
        // A missing total is written as zero.
        model.setValue("poolreimburseamount", amount == null ? BigDecimal.ZERO : amount, invoiceIndex);
    }

    /**
     * updateInvoiceInfoCurrentExpenseAmount for the invoices with these ids, from the rows they
     * are linked to.
     */
    public static void updateInvoiceInfoCurrentExpenseAmountByInvoiceId(IFormView view, Set<Long> invoiceIds) {
        IDataModel model = view.getModel();
        DynamicObject bill = model.getDataEntity(true);
        if (!has(bill, INVOICE_ENTRY)) {
            return;
        }
        DynamicObjectCollection invoices = bill.getDynamicObjectCollection(INVOICE_ENTRY);
        // Only rows of the bill-level expenseentryentity are counted; a bill without that entry
        // gives an empty list, so a multi-reimbursable invoice sums to zero.
        List<DynamicObject> expenses = has(bill, "expenseentryentity")
                ? bill.getDynamicObjectCollection("expenseentryentity") : new ArrayList<>();
        Collection<DynamicObject> relations = has(bill, RELATION_ENTRY)
                ? bill.getDynamicObjectCollection(RELATION_ENTRY) : new ArrayList<>();
        // Invoices not in invoiceIds keep their current amount.
        for (int invoiceIndex = 0; invoiceIndex < invoices.size(); invoiceIndex++) {
            Long invoiceId = pk(invoices.get(invoiceIndex));
            if (!invoiceIds.contains(invoiceId)) {
                continue;
            }
            // Finds the ids of every row linked to this invoice and converts them to row indexes,
            // because updateInvoiceInfoCurrentExpenseAmount takes positions rather than ids.
            Set<Long> expenseIds = relations.stream()
                    .filter(relation -> invoiceId.equals(relation.getLong(INVOICE_ID)))
                    .map(relation -> relation.getLong(EXPENSE_ID))
                    .collect(Collectors.toSet());
            List<Integer> expenseIndexes = new ArrayList<>();
            for (int i = 0; i < expenses.size(); i++) {
                if (expenseIds.contains(pk(expenses.get(i)))) {
                    expenseIndexes.add(i);
                }
            }
            updateInvoiceInfoCurrentExpenseAmount(model, expenseIndexes.stream().mapToInt(Integer::intValue).toArray(), invoiceIndex);
        }
    }
}
