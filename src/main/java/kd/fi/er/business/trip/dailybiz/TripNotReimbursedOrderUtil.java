package kd.fi.er.business.trip.dailybiz;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.model.TripType;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * The travel orders that no reimbursement has taken yet. An order belongs to the request (or daily
 * application) whose number it carries (oabillnum); it counts as reimbursed once a trip
 * reimbursement (tripentry.entryentity.ordernum) or a daily or public reimbursement
 * (orderentry.ordernumber) that is not discarded names it. An order that was not used (its ticket
 * is still unused) or has no amount yet cannot be reimbursed.
 */
public class TripNotReimbursedOrderUtil {

    /**
     * The bill status of a discarded bill; orders on such bills count as not reimbursed.
     */
    private static final String DISCARDED = "H";
    /**
     * The ticket status of an unused plane or train ticket, compared ignoring case.
     */
    private static final String UNUSED = "UNUSED";

    /**
     * Loaded for every order kind; each kind's traveller field, and ticketstatus for plane and
     * train, are appended per kind.
     */
    private static final String COMMON_FIELDS = "id,billno,ordernum,oabillnum,tripid,server,operationtype,orderdate,"
        + "totalamount,servicefee,currency,expcommitcomnum,company,settlementtype,sourcebookedid";

    private TripNotReimbursedOrderUtil() {
    }

    /** The unreimbursed orders of the trip requests. */
    public static List<DynamicObject> queryNotReimbursedOrdersByReq(List<Long> reqBillIds, List<String> reqBillNos,
            Long companyId) {
        // Only the request numbers select orders; with no numbers, an empty list is returned and
        // no query runs.
        if (reqBillNos == null || reqBillNos.isEmpty()) {
            return new ArrayList<>();
        }
        return queryNotReimbursed(Arrays.asList(TripType.values()), new QFilter("oabillnum", "in", reqBillNos), companyId);
    }

    /** The unreimbursed orders of the daily applications. */
    public static List<DynamicObject> queryNotReimbursedOrdersByDailyApply(List<Long> applyBillIds,
            List<String> applyBillNos, Long companyId) {
        if (applyBillNos == null || applyBillNos.isEmpty()) {
            return new ArrayList<>();
        }
        return queryNotReimbursed(Arrays.asList(TripType.values()), new QFilter("oabillnum", "in", applyBillNos), companyId);
    }

    /**
     * The chosen orders that are still unreimbursed; for a trip reimbursement (tripOnly) only the
     * travel orders, without meals.
     */
    public static List<DynamicObject> queryNotReimbursedOrdersByOrderId(Set<Long> orderIds, Long companyId,
            boolean tripOnly) {
        if (orderIds == null || orderIds.isEmpty()) {
            return new ArrayList<>();
        }
        // A new list is made because the list from Arrays.asList cannot remove elements.
        List<TripType> types = new ArrayList<>(Arrays.asList(TripType.values()));
        if (tripOnly) {
            types.remove(TripType.MEAL);
        }
        return queryNotReimbursed(types, new QFilter("id", "in", orderIds), companyId);
    }

    /**
     * The unreimbursed orders a reimbursement may draw: orders of the applicant, the travellers or
     * the creator, not already on the bill, of the given requests when there are any, and whose
     * number contains the search text when one is given.
     */
    public static List<DynamicObject> queryNotReimbursedOrdersByUp(Long applier, Object[] tripUsers,
            Object[] existOrderNums, Object[] reqBillIds, Long companyId, String value, Long creator) {
        // A set, so one person who is applicant, creator and traveller is matched only once.
        Set<Long> users = new HashSet<>();
        if (applier != null) {
            users.add(applier);
        }
        if (creator != null) {
            users.add(creator);
        }
        if (tripUsers != null) {
            for (Object tripUser : tripUsers) {
                // A traveller that is not a reference, a number or numeric text is skipped.
                Long id = TripBusinessRelatDailyBusinessUtil.toId(tripUser);
                if (id != null) {
                    users.add(id);
                }
            }
        }
        // With nobody to match, no query runs.
        if (users.isEmpty()) {
            return new ArrayList<>();
        }
        // Stays null when no requests are given, and the filter below then leaves requests open.
        List<String> reqBillNos = null;
        if (reqBillIds != null && reqBillIds.length > 0) {
            DynamicObjectCollection reqBills = QueryServiceHelper.query("er_tripreqbill", "billno",
                    new QFilter[]{new QFilter("id", "in", Arrays.asList(reqBillIds))});
            reqBillNos = new ArrayList<>(reqBills.size());
            for (DynamicObject reqBill : reqBills) {
                reqBillNos.add(reqBill.getString("billno"));
            }
        }
        final List<String> requestNos = reqBillNos;
        // The filter is built per kind because the traveller field differs by kind.
        return queryNotReimbursed(Arrays.asList(TripType.values()), type -> {
            QFilter filter = new QFilter("sourcebookedid", "in", users)
                    .or(new QFilter(travellerField(type), "in", users));
            if (requestNos != null) {
                filter = filter.and(new QFilter("oabillnum", "in", requestNos));
            }
            if (existOrderNums != null && existOrderNums.length > 0) {
                filter = filter.and(new QFilter("ordernum", "not in", Arrays.asList(existOrderNums)));
            }
            if (StringUtils.isNotBlank(value)) {
                // Matches the search text anywhere in the number, with blanks around the text
                // removed first.
                filter = filter.and(new QFilter("ordernum", "like", "%" + value.trim() + "%"));
            }
            return filter;
        }, companyId);
    }

    /** Whether the order can be reimbursed: it was used and has its amount. */
    public static boolean checkAvailableOrder(DynamicObject order) {
        // Only plane and train orders load ticketstatus, so other kinds skip this check.
        if (order.containsProperty("ticketstatus") && UNUSED.equalsIgnoreCase(order.getString("ticketstatus"))) {
            return false;
        }
        BigDecimal amount = order.getBigDecimal("totalamount");
        // An amount equal to ConvertUtil.getOrderAmountInit() counts as not yet known. compareTo
        // is used, so the amount's scale does not matter.
        return amount != null && amount.compareTo(ConvertUtil.getOrderAmountInit()) != 0;
    }

    /**
     * The warning for the requests that still have orders that cannot be reimbursed: each such
     * order's request number with the reason; empty when there are none.
     */
    public static String getNotUsedOrderWarningStrByReq(List<Object> reqBillList) {
        StringBuilder warning = new StringBuilder();
        for (Object reqBillObj : reqBillList) {
            // Entries of the list that are not bills are skipped.
            if (!(reqBillObj instanceof DynamicObject)) {
                continue;
            }
            DynamicObject reqBill = (DynamicObject) reqBillObj;
            Long reqBillId = TripBusinessRelatDailyBusinessUtil.toId(reqBill.getPkValue());
            // A request without a company field is queried for orders of all companies.
            DynamicObject company = reqBill.containsProperty("company") ? reqBill.getDynamicObject("company") : null;
            List<DynamicObject> orders = queryNotReimbursedOrdersByReq(
                    reqBillId == null ? new ArrayList<Long>() : Arrays.asList(reqBillId),
                    Arrays.asList(reqBill.getString("billno")),
                    TripBusinessRelatDailyBusinessUtil.toId(company));
            for (DynamicObject order : orders) {
                if (!checkAvailableOrder(order)) {
                    warning.append(order.getString("oabillnum")).append(ResManager.loadKDString(
                            "出差申请单存在未使用的商旅订单，不能进行报销；如实际已使用，请联系管理员更新订单状态。",
                            "TripNotReimbursedOrderUtil_0", "fi-er-business")).append('\n');
                    // One warning line per request is enough, so the request's other orders are
                    // not checked.
                    break;
                }
            }
        }
        return warning.toString();
    }

    /** Asks the suppliers that take trip requests for the orders of the requests again. */
    public static void updateOrderBillByReq(List<String> reqBillNos) {
        // Each enabled supplier is asked in turn; when both are enabled, both fetch orders.
        if (TripCommonUtil.isEnbleServer(Supplier.CHAILVYIHAO.getValue())) {
            callTravelNoOneFunction(reqBillNos);
        }
        if (TripCommonUtil.isEnbleServer(Supplier.XIECHENG.getValue())) {
            callCtripFunction(reqBillNos);
        }
    }

    /** Fetches the Ctrip orders of the requests. */
    public static void callCtripFunction(List<String> reqBillNos) {
        syncOrders("CTripService", reqBillNos);
    }

    /** Fetches the Travel No.1 orders of the requests. */
    public static void callTravelNoOneFunction(List<String> reqBillNos) {
        syncOrders("TTripService", reqBillNos);
    }

    /**
     * The service is looked up by name and gets the request numbers under "oabillnums".
     */
    private static void syncOrders(String serviceName, List<String> reqBillNos) {
        ITripService service = TripServiceFactory.getTripService(serviceName);
        Map<String, Object> params = new HashMap<>(2);
        params.put("oabillnums", reqBillNos);
        service.synOrderFromTrip(params);
    }

    /**
     * The same filter applies to every order kind.
     */
    private static List<DynamicObject> queryNotReimbursed(Collection<TripType> types, QFilter filter, Long companyId) {
        return queryNotReimbursed(types, type -> filter, companyId);
    }

    private static List<DynamicObject> queryNotReimbursed(Collection<TripType> types,
            Function<TripType, QFilter> filterOfType, Long companyId) {
        List<DynamicObject> orders = new ArrayList<>();
        // One load per order kind, because each kind has its own order entity.
        for (TripType type : types) {
            List<QFilter> filters = new ArrayList<>(2);
            filters.add(filterOfType.apply(type));
            // Orders with no committing company are kept, so they show up for any company.
            if (companyId != null && companyId != 0L) {
                filters.add(new QFilter("expcommitcomnum", "=", companyId)
                        .or(new QFilter("expcommitcomnum", "is null", null)));
            }
            DynamicObject[] typeOrders = BusinessDataServiceHelper.load(type.getOrder(),
                    COMMON_FIELDS + "," + travellerField(type) + (type == TripType.PLANE || type == TripType.TRAIN
                            ? ",ticketstatus" : ""),
                    filters.toArray(new QFilter[filters.size()]));
            orders.addAll(Arrays.asList(typeOrders));
        }
        // With no orders, the reimbursement queries are skipped.
        if (orders.isEmpty()) {
            return orders;
        }
        // Reimbursed orders are removed after loading, by order number, across all kinds at once.
        Set<String> reimbursed = reimbursedOrderNums(orders);
        orders.removeIf(order -> reimbursed.contains(order.getString("ordernum")));
        return orders;
    }

    /** The field of the order kind that names the traveller. */
    static String travellerField(TripType type) {
        // Train and car orders name the traveller in "passeger"; all other kinds use
        // "sourcetravelerid".
        return type == TripType.VEHICLE || type == TripType.TRAIN ? "passeger" : "sourcetravelerid";
    }

    private static Set<String> reimbursedOrderNums(List<DynamicObject> orders) {
        Set<String> orderNums = new HashSet<>(orders.size());
        for (DynamicObject order : orders) {
            orderNums.add(order.getString("ordernum"));
        }
        Set<String> reimbursed = new HashSet<>();
        // A reimbursement in any status except discarded counts.
        DynamicObjectCollection tripReims = QueryServiceHelper.query("er_tripreimbursebill",
                "tripentry.entryentity.ordernum ordernum", new QFilter[]{
                    new QFilter("tripentry.entryentity.ordernum", "in", orderNums),
                    new QFilter("billstatus", "!=", DISCARDED)});
        for (DynamicObject row : tripReims) {
            reimbursed.add(row.getString("ordernum"));
        }
        // Daily and public reimbursements both link orders through their order entry, so they are
        // queried the same way.
        for (String entity : new String[]{"er_dailyreimbursebill", "er_publicreimbursebill"}) {
            DynamicObjectCollection reims = QueryServiceHelper.query(entity, "orderentry.ordernumber ordernum",
                    new QFilter[]{new QFilter("orderentry.ordernumber", "in", orderNums),
                        new QFilter("billstatus", "!=", DISCARDED)});
            for (DynamicObject row : reims) {
                reimbursed.add(row.getString("ordernum"));
            }
        }
        return reimbursed;
    }
}
