package kd.fi.er.formplugin.invoicecloud.v2.util;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * When expense rows may be split or merged, and when expense rows and invoices may be imported or
 * deleted. Each check that fails tells the user why.
 *
 * A split leaves its rows tied to the original row through splitline (the original row's id);
 * such a family of rows shares the invoices of the original row.
 */
public class MergeExpenseUtil {

    /**
     * Holds the id of the row a split came from, read as a string.
     */
    private static final String SPLITLINE = "splitline";

    private MergeExpenseUtil() {
    }

    private static int[] selectedRows(IFormView view, String entryKey) {
        EntryGrid grid = view.getControl(entryKey);
        // A form without the grid counts as having nothing selected, so the count checks fail.
        return grid == null ? new int[0] : grid.getSelectRows();
    }

    private static boolean isEditable(IFormView view) {
        Object billStatus = view.getModel().getValue("billstatus");
        // A bill with no status yet counts as editable.
        return billStatus == null || "A".equals(billStatus) || "D".equals(billStatus);
    }

    /**
     * One row, with an amount, is split at a time.
     */
    public static boolean canSplit(IFormView view, String entryKey) {
        int[] rows = selectedRows(view, entryKey);
        // The row count is checked before the bill status, so a wrong selection is reported first.
        if (rows.length != 1) {
            view.showTipNotification(ResManager.loadKDString("请选择一行费用明细进行拆分。", "MergeExpenseUtil_0", "fi-er-formplugin"));
            return false;
        }
        if (!isEditable(view)) {
            view.showTipNotification(ResManager.loadKDString("当前单据状态不允许拆分费用明细。", "MergeExpenseUtil_1", "fi-er-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Two or more rows of the same expense item and currency are merged.
     */
    public static boolean canMerge(IFormView view, String entryKey) {
        int[] rows = selectedRows(view, entryKey);
        if (rows.length < 2) {
            view.showTipNotification(ResManager.loadKDString("请至少选择两行费用明细进行合并。", "MergeExpenseUtil_2", "fi-er-formplugin"));
            return false;
        }
        if (!isEditable(view)) {
            view.showTipNotification(ResManager.loadKDString("当前单据状态不允许合并费用明细。", "MergeExpenseUtil_3", "fi-er-formplugin"));
            return false;
        }
        DynamicObjectCollection entries = view.getModel().getEntryEntity(entryKey);
        // Currency is compared only when the entry has an entrycurrency field. Otherwise the
        // currency set stays empty and never blocks.
        boolean hasCurrency = entries.getDynamicObjectType().getProperties().containsKey("entrycurrency");
        Set<Long> expenseItems = new HashSet<>();
        Set<Long> currencies = new HashSet<>();
        for (int row : rows) {
            DynamicObject entry = entries.get(row);
            // Rows are compared by primary key: one distinct expense item key means one item.
            expenseItems.add(ErCommonUtils.getPk(entry.get("expenseitem")));
            if (hasCurrency) {
                currencies.add(ErCommonUtils.getPk(entry.get("entrycurrency")));
            }
        }
        if (expenseItems.size() > 1) {
            view.showTipNotification(ResManager.loadKDString("只能合并费用项目相同的费用明细。", "MergeExpenseUtil_4", "fi-er-formplugin"));
            return false;
        }
        if (currencies.size() > 1) {
            view.showTipNotification(ResManager.loadKDString("只能合并币别相同的费用明细。", "MergeExpenseUtil_5", "fi-er-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Invoices are imported only into a bill still being drafted that has the expense entry.
     */
    public static boolean canImportInvoice(IFormView view, String entryKey) {
        // Returns false with no message when the bill lacks the entry.
        if (entryKey == null || view.getModel().getProperty(entryKey) == null) {
            return false;
        }
        // The status message is shown only when the entry exists.
        if (!isEditable(view)) {
            view.showTipNotification(ResManager.loadKDString("当前单据状态不允许导入发票。", "MergeExpenseUtil_6", "fi-er-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * A row that others were split from goes only together with them.
     */
    public static boolean canDeleteExpense(IFormView view, String entryKey, int[] rowIndexes) {
        DynamicObjectCollection entries = view.getModel().getEntryEntity(entryKey);
        // Entries without a splitline field put no limit on deleting.
        if (entries == null || !entries.getDynamicObjectType().getProperties().containsKey(SPLITLINE)) {
            return true;
        }
        Set<String> deletedIds = new HashSet<>();
        for (int row : rowIndexes) {
            // Indexes outside the entry are ignored.
            if (row >= 0 && row < entries.size()) {
                deletedIds.add(String.valueOf(entries.get(row).getPkValue()));
            }
        }
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            String parentId = entry.getString(SPLITLINE);
            String ownId = String.valueOf(entry.getPkValue());
            // Example: rows 11 and 12 were split from row 10 and carry splitline "10". Deleting 10
            // alone is refused. Deleting 10, 11 and 12 together, or 11 alone, is allowed. A row
            // whose splitline is its own id does not block.
            if (parentId != null && !parentId.isEmpty() && !Objects.equals(parentId, ownId)
                    && deletedIds.contains(parentId) && !deletedIds.contains(ownId)) {
                view.showTipNotification(ResManager.loadKDString("费用明细已拆分，请同时删除拆分出的费用明细。", "MergeExpenseUtil_7", "fi-er-formplugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * Invoices are deleted only from a bill still being drafted.
     */
    public static boolean canDeleteInvoice(IFormView view, String entryKey, int[] rowIndexes) {
        if (!isEditable(view)) {
            view.showTipNotification(ResManager.loadKDString("当前单据状态不允许删除发票。", "MergeExpenseUtil_8", "fi-er-formplugin"));
            return false;
        }
        return true;
    }
}
