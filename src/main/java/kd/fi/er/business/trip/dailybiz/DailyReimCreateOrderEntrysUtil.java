package kd.fi.er.business.trip.dailybiz;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Links travel orders to an expense row of a daily or public reimbursement: each order gets a row
 * in the order entry (orderentry) that names the order (ordernumber, orderformid) and the expense
 * row it belongs to (ordexpenseentryid). The expense row carries the numbers of its orders.
 */
public class DailyReimCreateOrderEntrysUtil {

    /** Separator of order numbers shown on an expense row. */
    public static final String SEPARATOR = "，";

    /**
     * This settlement type value marks an order as settled monthly.
     */
    private static final String MONTH_SETTLEMENT = "2";

    private DailyReimCreateOrderEntrysUtil() {
    }

    /**
     * Adds an order row for each order not linked yet, links it to the expense row, adds the
     * orders' amounts to the expense row and marks it when an order is settled monthly.
     */
    public static void initOrderEntrys(DynamicObject bill, DynamicObject expenseEntry, DynamicObjectCollection orderEntries,
            List<DynamicObject> orders, boolean isShowInvoiceEntry, Map<String, DynamicObject> tripItemMap,
            Map<String, Object> extParams, String formId, Object context) {
        // With no orders, the expense row's amount, flag and order numbers stay as they were.
        if (orders == null || orders.isEmpty()) {
            return;
        }
        // Collects the numbers on every order row passed in, not only this expense row's rows, so
        // an order already linked anywhere is skipped.
        Set<String> linked = new LinkedHashSet<>();
        for (DynamicObject orderEntry : orderEntries) {
            linked.add(orderEntry.getString("ordernumber"));
        }
        Long expenseEntryId = TripBusinessRelatDailyBusinessUtil.toId(expenseEntry.getPkValue());
        BigDecimal amount = BigDecimal.ZERO;
        boolean monthly = false;
        for (DynamicObject order : orders) {
            String ordernum = order.getString("ordernum");
            // add returns false for a number already seen, so a number repeated within orders is
            // also linked only once.
            if (!linked.add(ordernum)) {
                continue;
            }
            DynamicObject orderEntry = orderEntries.addNew();
            orderEntry.set("ordernumber", ordernum);
            orderEntry.set("orderformid", order.getDataEntityType().getName());
            // An expense row without an id is linked with 0.
            orderEntry.set("ordexpenseentryid", expenseEntryId == null ? 0L : expenseEntryId);
            orderEntry.set("orderamount", order.getBigDecimal("totalamount"));
            BigDecimal orderAmount = order.getBigDecimal("totalamount");
            // A null total is still written to the order row but adds nothing to the sum.
            if (orderAmount != null) {
                amount = amount.add(orderAmount);
            }
            // Only order kinds that have a settlement type field can mark the row, and one monthly
            // order is enough.
            if (order.containsProperty("settlementtype") && MONTH_SETTLEMENT.equals(order.getString("settlementtype"))) {
                monthly = true;
            }
        }
        // Adds to the amount the row already holds, with null counted as zero, so repeated calls
        // accumulate.
        BigDecimal current = expenseEntry.getBigDecimal("orientryamount");
        expenseEntry.set("orientryamount", current == null ? amount : current.add(amount));
        // The flag is set here but never cleared.
        if (monthly) {
            expenseEntry.set("isexistmonthly", true);
        }
        // Rebuilt from all order rows of this expense row, so orders linked before stay listed.
        expenseEntry.set("ordernum", getAllOrderNumStr(orderEntries, expenseEntryId));
    }

    /** The numbers of all order rows of the expense row, in row order. */
    public static String getAllOrderNumStr(DynamicObjectCollection orderEntries, Long expenseEntryId) {
        StringBuilder builder = new StringBuilder();
        for (DynamicObject orderEntry : orderEntries) {
            if (Objects.equals(orderEntry.getLong("ordexpenseentryid"), expenseEntryId)) {
                // Repeated numbers are kept here; getOrderNumStr gives each number only once.
                if (builder.length() > 0) {
                    builder.append(SEPARATOR);
                }
                builder.append(orderEntry.getString("ordernumber"));
            }
        }
        return builder.toString();
    }

    /** The distinct order numbers of the expense row, in row order. */
    public static String getOrderNumStr(DynamicObjectCollection orderEntries, Long expenseEntryId) {
        // Null orderEntries gives an empty string.
        return String.join(SEPARATOR, numbers(orderEntries, expenseEntryId, "ordernumber"));
    }

    /**
     * The orders of the expense row: "orderNum" and "orderFormid", each joined with commas and
     * matched by position; empty when the row has no order.
     */
    public static Map<String, String> getRelationOrderMap(DynamicObjectCollection orderEntries, Long expenseEntryId) {
        // Numbers and form ids are appended in the same pass, so the i-th number and the i-th form
        // id come from the same order row.
        Map<String, String> map = new HashMap<>(2);
        StringBuilder nums = new StringBuilder();
        StringBuilder formIds = new StringBuilder();
        for (DynamicObject orderEntry : orderEntries) {
            if (Objects.equals(orderEntry.getLong("ordexpenseentryid"), expenseEntryId)) {
                if (nums.length() > 0) {
                    nums.append(',');
                    formIds.append(',');
                }
                nums.append(orderEntry.getString("ordernumber"));
                formIds.append(orderEntry.getString("orderformid"));
            }
        }
        // The keys are present only when some order matched, so a missing key means the row has no
        // orders.
        if (nums.length() > 0) {
            map.put("orderNum", nums.toString());
            map.put("orderFormid", formIds.toString());
        }
        return map;
    }

    private static Set<String> numbers(DynamicObjectCollection orderEntries, Long expenseEntryId, String field) {
        Set<String> numbers = new LinkedHashSet<>();
        if (orderEntries == null) {
            return numbers;
        }
        for (DynamicObject orderEntry : orderEntries) {
            if (Objects.equals(orderEntry.getLong("ordexpenseentryid"), expenseEntryId)) {
                numbers.add(orderEntry.getString(field));
            }
        }
        return numbers;
    }
}
