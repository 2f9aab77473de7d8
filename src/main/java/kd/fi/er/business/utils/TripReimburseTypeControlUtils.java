package kd.fi.er.business.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Which trip reimbursement form trip requests are pushed to: the card or the grid form, as the
 * applier's company fills them.
 */
public class TripReimburseTypeControlUtils {

    public static final String CARD = "card";
    public static final String GRID = "grid";
    public static final String CACHE_KEY = "TripReimburseTypeControlUtils.tripReqBillReimType";
    private static final String TRIP_REQ = "er_tripreqbill";

    private TripReimburseTypeControlUtils() {
    }

    /**
     * Maps request id to company id. The map is empty for a null or empty list, and requests not
     * found are absent.
     */
    private static Map<Long, Long> companies(List<Long> tripReqIds) {
        Map<Long, Long> companies = new HashMap<>();
        if (tripReqIds == null || tripReqIds.isEmpty()) {
            return companies;
        }
        for (DynamicObject bill : QueryServiceHelper.query(TRIP_REQ, "id,company",
            new QFilter[] {new QFilter("id", "in", tripReqIds)})) {
            companies.put(bill.getLong("id"), bill.getLong("company"));
        }
        return companies;
    }

    /** True when the trip requests do not all belong to one company (so they cannot be pushed together). */
    public static boolean companyIsSame(List<Long> tripReqIds) {
        // Requests of one company collapse into one entry. An empty or null list gives false.
        Set<Long> distinct = new HashSet<>(companies(tripReqIds).values());
        return distinct.size() > 1;
    }

    /** The trip reimbursement form (PC or mobile) the requests are pushed to. */
    public static String getTripReqBillReimType(List<Long> tripReqIds, boolean mobile) {
        Map<Long, Long> companies = companies(tripReqIds);
        // The company of a single request decides the form. That company matches all the requests
        // only when companyIsSame is false.
        Long companyId = companies.isEmpty() ? null : companies.values().iterator().next();
        String type = SystemParamterUtil.getTripReimburseType(companyId);
        // Any value other than "grid", in any case and including null, leads to the card form.
        if (StringUtils.equalsIgnoreCase(GRID, type)) {
            return mobile ? "er_tripreim_grid_mb" : "er_tripreimbill_grid";
        }
        return mobile ? "er_tripreimbursebill_mob" : "er_tripreimbursebill";
    }

    /** Keeps, for this action, the page style each request is reimbursed in. */
    public static void setTripReqBillReimType(List<Long> tripReqIds) {
        Map<Long, String> types = new HashMap<>();
        for (Map.Entry<Long, Long> entry : companies(tripReqIds).entrySet()) {
            types.put(entry.getKey(), SystemParamterUtil.getTripReimburseType(entry.getValue()));
        }
        // The map of request id to page style is kept under CACHE_KEY for the current action.
        ActionLocalCache.get().put(CACHE_KEY, types);
    }
}
