package kd.fi.er.business.trip.dailybiz;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.invoice.Serviceitem;
import kd.fi.er.business.trip.context.OrderExpenseDetailContext;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * Turns travel orders into the expense details of a trip of a trip reimbursement: one detail per
 * order, with the trip expense item that takes the order's kind of business, the order's amount,
 * number, settlement type, traveller and dates; and a separate detail for an order's service fee.
 */
public class TripReimCreateOrderEntrysUtil {

    /** Where a detail came from: an order. */
    public static final String ITEM_FROM_ORDER = "3";

    private TripReimCreateOrderEntrysUtil() {
    }

    /**
     * The same as the full form with pullTravelOrder true and no formId.
     */
    public static List<DynamicObject> initOrderEntrys(DynamicObject bill, DynamicObject tripEntry, Set<Long> travelerIds,
            List<DynamicObject> orders, boolean isShowInvoiceEntry, Map<String, DynamicObject> tripItemMap,
            Map<String, Object> extParams, OrderExpenseDetailContext context) {
        return initOrderEntrys(bill, tripEntry, travelerIds, orders, isShowInvoiceEntry, true, tripItemMap, extParams,
                null, context);
    }

    /**
     * Adds a detail to the trip for each order whose traveller is one of the trip's travellers (any
     * order when no traveller is given) and for whose kind the company has a trip expense item; an
     * order that is a detail of the bill already is not added again. Gives back the orders that are
     * details of the bill.
     */
    public static List<DynamicObject> initOrderEntrys(DynamicObject bill, DynamicObject tripEntry, Set<Long> travelerIds,
            List<DynamicObject> orders, boolean isShowInvoiceEntry, boolean pullTravelOrder,
            Map<String, DynamicObject> tripItemMap, Map<String, Object> extParams, String formId,
            OrderExpenseDetailContext context) {
        // Holds both the orders already on the bill and the orders added now.
        List<DynamicObject> placed = new ArrayList<>();
        if (orders == null || orders.isEmpty()) {
            return placed;
        }
        Long companyId = TripBusinessRelatDailyBusinessUtil.toId(bill.get("company"));
        DynamicObjectCollection details = tripEntry.getDynamicObjectCollection("entryentity");
        // Collects the numbers from the details of every trip of the bill, not only this trip, so
        // an order is placed on one trip only.
        java.util.Set<String> onBill = new java.util.HashSet<>();
        for (DynamicObject trip : bill.getDynamicObjectCollection("tripentry")) {
            for (DynamicObject detail : trip.getDynamicObjectCollection("entryentity")) {
                onBill.add(detail.getString("ordernum"));
            }
        }
        for (DynamicObject order : orders) {
            // An order already on the bill counts as placed, and no new detail is added for it.
            if (onBill.contains(order.getString("ordernum"))) {
                placed.add(order);
                continue;
            }
            Long travelerId = TripBusinessRelatDailyBusinessUtil.getOrderTravelerId(order);
            // A null or empty set lets every traveller through. An order with no traveller fails
            // the check unless the set holds null.
            if (travelerIds != null && !travelerIds.isEmpty() && !travelerIds.contains(travelerId)) {
                continue;
            }
            String operationType = order.getString("operationtype");
            DynamicObject tripItem = findTripItem(companyId, operationType, tripItemMap, context);
            // An order whose kind has no expense item is neither added nor returned.
            if (tripItem == null) {
                continue;
            }
            DynamicObject detail = details.addNew();
            fillDetail(bill, detail, order, tripItem, order.getBigDecimal("totalamount"), travelerId, pullTravelOrder);
            placed.add(order);
        }
        // The sort runs once after all adds, even when nothing was added.
        adjuestExpenseDetailOrder(details);
        return placed;
    }

    private static void fillDetail(DynamicObject bill, DynamicObject detail, DynamicObject order, DynamicObject tripItem,
            BigDecimal amount, Long travelerId, boolean pullTravelOrder) {
        // A missing amount becomes zero for both the original and the current amount.
        BigDecimal value = amount == null ? BigDecimal.ZERO : amount;
        detail.set("expenseitem", tripItem);
        detail.set("orientryamount", value);
        detail.set("entryamount", value);
        detail.set("ordernum", order.getString("ordernum"));
        detail.set("orderformid", order.getDataEntityType().getName());
        String settlementType = order.containsProperty("settlementtype") ? order.getString("settlementtype") : null;
        // A blank or missing settlement type is set to "1".
        detail.set("settlementtype", StringUtils.isBlank(settlementType) ? "1" : settlementType);
        detail.set("pulltravelorder", pullTravelOrder);
        detail.set("itemfrom", ITEM_FROM_ORDER);
        Object currency = order.get("currency");
        // The order's currency is used; the bill's currency fills in only when the order has none.
        detail.set("entrycurrency", currency != null ? currency : bill.get("currency"));
        Date orderDate = order.getDate("orderdate");
        // The order date serves as both start and end until dealOrderBillDetailMsg sets the dates.
        detail.set("trip2startdate", orderDate);
        detail.set("trip2enddate", orderDate);
        // Without a traveller, the detail's traveller list stays empty.
        if (travelerId != null) {
            DynamicObject traveler = detail.getDynamicObjectCollection("trip2travelers").addNew();
            traveler.set("fbasedataid_id", travelerId);
        }
    }

    private static DynamicObject findTripItem(Long companyId, String operationType, Map<String, DynamicObject> tripItemMap,
            OrderExpenseDetailContext context) {
        if (operationType == null) {
            return null;
        }
        // Lookup order is the caller's map, then the context, then a query. The query runs on
        // every call, so the map or the context saves repeated loads.
        if (tripItemMap != null && tripItemMap.get(operationType) != null) {
            return tripItemMap.get(operationType);
        }
        if (context != null && context.getTripItems() != null) {
            DynamicObject item = context.getTripItems().getTripItem(companyId, operationType);
            if (item != null) {
                return item;
            }
        }
        for (DynamicObject item : TripBusinessRelatDailyBusinessUtil.getExpenseitemByOrder(companyId)) {
            // operationtype holds a comma-separated list and each part is trimmed: "1, 2" takes
            // kinds 1 and 2.
            for (String type : item.getString("operationtype").split(",")) {
                if (operationType.equals(type.trim())) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Orders the expense details of a trip by their start date (details without a date last) and
     * numbers them again.
     */
    public static void adjuestExpenseDetailOrder(DynamicObjectCollection details) {
        // With fewer than two details there is nothing to sort, and seq is left as it is.
        if (details == null || details.size() < 2) {
            return;
        }
        List<DynamicObject> sorted = new ArrayList<>(details.size());
        for (DynamicObject detail : details) {
            sorted.add(detail);
        }
        // List.sort is stable, so details with the same start date keep their relative order.
        sorted.sort(Comparator.comparing((DynamicObject d) -> d.getDate("trip2startdate"),
                Comparator.nullsLast(Comparator.naturalOrder())));
        // The collection is cleared and refilled with the same objects, so seq runs from 1 to n in
        // the new order.
        details.clear();
        for (int i = 0; i < sorted.size(); i++) {
            DynamicObject detail = sorted.get(i);
            detail.set("seq", i + 1);
            details.add(detail);
        }
    }

    /**
     * Sets the route and dates of a detail from an order's data: the cities by name among the
     * administrative divisions, and the dates; a hotel gives its dates without the year, which is
     * then this year.
     */
    public static void dealOrderBillDetailMsg(Map<String, String> paramMap, DynamicObject entry) {
        // Each field is set only when a value is found, so missing or unknown data leaves the
        // field as it was.
        Long fromId = cityId(paramMap.get("sourceCity"));
        if (fromId != null) {
            entry.set("trip2from_id", fromId);
        }
        Long toId = cityId(paramMap.get("targetCity"));
        if (toId != null) {
            entry.set("trip2to_id", toId);
        }
        Date start = orderDate(paramMap.get("startDate"));
        if (start != null) {
            entry.set("trip2startdate", start);
        }
        Date end = orderDate(paramMap.get("endDate"));
        if (end != null) {
            entry.set("trip2enddate", end);
        }
    }

    private static Long cityId(String cityName) {
        if (StringUtils.isBlank(cityName)) {
            return null;
        }
        // The city is matched by its exact name after trimming.
        DynamicObject city = QueryServiceHelper.queryOne("bd_admindivision", "id",
                new QFilter[]{new QFilter("name", "=", cityName.trim())});
        return city == null ? null : city.getLong("id");
    }

    private static Date orderDate(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        String value = text.trim();
        // Five characters with a dash at index 2 are taken as "MM-dd"; the current year is put in
        // front to give "yyyy-MM-dd".
        if (value.length() == 5 && value.charAt(2) == '-') {
            value = Calendar.getInstance().get(Calendar.YEAR) + "-" + value;
        }
        return TripCommonUtil.convertToDate(value);
    }

    /**
     * The tax of an order's service fee and ticket by the invoice settings of its kind of business:
     * a setting of the service item gives the rate (percent) the amount is taxed at; the tax is
     * taken out of the tax-inclusive amount. Gives "serviceamounttax", "ticketamounttax" and
     * "totaltax" (the given tax plus both).
     */
    public static Map<String, Object> calculateInvoiceSet(DynamicObject orderBill, List<Map<String, String>> invoiceSet,
            BigDecimal ticketAmount, BigDecimal totalTax, Serviceitem serviceitem) {
        Map<String, Object> result = new HashMap<>(4);
        BigDecimal serviceFee = orderBill.containsProperty("servicefee") ? orderBill.getBigDecimal("servicefee") : null;
        BigDecimal serviceTax = BigDecimal.ZERO;
        BigDecimal ticketTax = BigDecimal.ZERO;
        // Without settings, both taxes stay zero and totaltax equals the given tax.
        if (invoiceSet != null) {
            for (Map<String, String> setting : invoiceSet) {
                BigDecimal rate = rate(setting.get("taxrate"));
                // A setting without a readable rate is skipped.
                if (rate == null) {
                    continue;
                }
                // A setting for the service item taxes the service fee, and any other setting
                // taxes the ticket. A later setting for the same side replaces the earlier tax
                // instead of adding to it.
                if (serviceitem != null && serviceitem.getName().equals(setting.get("serviceitem"))) {
                    serviceTax = taxOf(serviceFee, rate);
                } else {
                    ticketTax = taxOf(ticketAmount, rate);
                }
            }
        }
        result.put("serviceamounttax", serviceTax);
        result.put("ticketamounttax", ticketTax);
        result.put("totaltax", (totalTax == null ? BigDecimal.ZERO : totalTax).add(serviceTax).add(ticketTax));
        return result;
    }

    private static BigDecimal rate(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            // A percent sign is allowed, so "6%" and "6" both give 6.
            return new BigDecimal(text.replace("%", "").trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Takes the tax out of a tax-inclusive amount: amount * rate / (100 + rate), rounded half up
     * to 2 places. For example, 106 at rate 6 gives 106 * 6 / 106 = 6.00.
     */
    private static BigDecimal taxOf(BigDecimal amount, BigDecimal ratePercent) {
        // A null or zero amount gives zero tax without dividing.
        if (amount == null || amount.signum() == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal hundred = BigDecimal.valueOf(100);
        return amount.multiply(ratePercent).divide(hundred.add(ratePercent), 2, RoundingMode.HALF_UP);
    }

    /**
     * Adds to the trip a service fee detail for each order that has a service fee and none yet: the
     * trip expense item for service fees, the fee as amount, and the order's number and settlement.
     */
    public static void fillservicefee(DynamicObject bill, DynamicObject tripEntry, List<DynamicObject> orderBills,
            boolean pullTravelOrder, boolean isShowInvoiceEntry, OrderExpenseDetailContext context) {
        Long companyId = TripBusinessRelatDailyBusinessUtil.toId(bill.get("company"));
        // Service fees use the trip expense item for operation type G.
        String feeType = AbstractOrderModel.OperationType.G.getKey();
        DynamicObject feeItem = findTripItem(companyId, feeType, null, context);
        // Without a service fee item, no fee detail is added at all.
        if (feeItem == null) {
            return;
        }
        DynamicObjectCollection details = tripEntry.getDynamicObjectCollection("entryentity");
        for (DynamicObject order : orderBills) {
            BigDecimal serviceFee = order.containsProperty("servicefee") ? order.getBigDecimal("servicefee") : null;
            // Null, zero and negative fees add no detail.
            if (serviceFee == null || serviceFee.signum() <= 0) {
                continue;
            }
            String ordernum = order.getString("ordernum");
            boolean hasFee = false;
            for (DynamicObject detail : details) {
                DynamicObject item = detail.getDynamicObject("expenseitem");
                // A fee detail already exists when a detail has this order number and the fee
                // item. Details added in this loop count too, so repeated calls or a repeated
                // order add no second detail.
                if (ordernum != null && ordernum.equals(detail.getString("ordernum")) && item != null
                        && item.getPkValue().equals(feeItem.getPkValue())) {
                    hasFee = true;
                    break;
                }
            }
            if (hasFee) {
                continue;
            }
            DynamicObject detail = details.addNew();
            // fillDetail also gives the fee detail the order's date, currency and traveller; its
            // amount is the fee, not the order total.
            fillDetail(bill, detail, order, feeItem, serviceFee, TripBusinessRelatDailyBusinessUtil.getOrderTravelerId(order),
                    pullTravelOrder);
        }
    }
}
