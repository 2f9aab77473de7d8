/*
 * Static helpers shared by the expense bills. They read the current user, his main position and
 * company from the request context and cached user records; count trip, hotel and subsidy days
 * from dates; look up exchange rates and format amounts; sum or filter approved bills that are
 * still unpaid or unreimbursed; and set field values and visibility on bill forms. For exchange
 * rates, getExchangeRateFromSysParams picks the organisation and date, then getExchangeRate picks
 * the rate table and tries the direct pair before the inverse pair through queryRate. The only
 * state shared between calls is the fixed map from shared service centre entities to bill
 * entities, filled once when the class loads.
 */
package kd.fi.er.business.servicehelper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * Common services of the expense bills: the current user and his company, day counts of trips,
 * exchange rates, outstanding amounts and the small view rules that several bills share.
 */
public class CommonServiceHelper {

    /** bill status: approved, awaiting payment */
    private static final String STATUS_APPROVED = "E";

    /**
     * Maps a shared service centre entity id to the bill entity it shows; only the static block
     * writes it, so it stays fixed after class loading and getEntityfromSSC only reads it.
     */
    private static final Map<String, String> SSC_ENTITY_MAP = new HashMap<>();

    static {
        // Five pairs; an entity id not listed here comes back unchanged from getEntityfromSSC.
        SSC_ENTITY_MAP.put("er_dailyreimbursebil_ssc", "er_dailyreimbursebill");
        SSC_ENTITY_MAP.put("er_publicreimburse_ssc", "er_publicreimbursebill");
        SSC_ENTITY_MAP.put("er_dailyloanbill_ssc", "er_dailyloanbill");
        SSC_ENTITY_MAP.put("er_tripreimbursebill_ssc", "er_tripreimbursebill");
        SSC_ENTITY_MAP.put("er_tripreqbill_ssc", "er_tripreqbill");
    }

    // ---------------------------------------------------------------- current user

    public static Long getCurrentUserID() {
        // Read from the current request context on every call; nothing is cached in this class.
        return Long.valueOf(RequestContext.get().getUserId());
    }

    public static String getCurrentUserName() {
        return RequestContext.get().getUserName();
    }

    /**
     * getUserMap and getCompanyByUserId both build on this cached bos_user record.
     */
    public static DynamicObject getUser(Long userId) {
        return BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
    }

    /**
     * One cache call for the whole set of ids rather than one call per user.
     */
    public static Map<Object, DynamicObject> getUsers(Set<Long> userIds) {
        return BusinessDataServiceHelper.loadFromCache(userIds.toArray(new Object[0]), "bos_user");
    }

    public static DynamicObject getObjById(String entityName, Long id) {
        // A null id gives null without touching the cache, so callers may pass an unset reference.
        if (id == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(id, entityName);
    }

    public static DynamicObject getObjById(String entityName, long id) {
        // The primitive overload boxes and delegates, so an id of 0 still goes to the cache.
        return getObjById(entityName, Long.valueOf(id));
    }

    /**
     * The user's main position: id, name, number, tel, the department (org), the position and the
     * company of the department.
     */
    public static Map<String, Object> getUserMap(Long userId) {
        Map<String, Object> userMap = new HashMap<>();
        DynamicObject user = getUser(userId);
        if (user == null) {
            // An unknown user gives an empty map, not null, so callers read every key as null.
            return userMap;
        }
        userMap.put("id", user.getPkValue());
        userMap.put("name", user.getString("name"));
        userMap.put("number", user.getString("number"));
        userMap.put("tel", user.getString("phone"));
        // Department, position and company are added only when the user has a position row.
        DynamicObject mainEntry = getMainPositionEntry(user);
        if (mainEntry != null) {
            DynamicObject dept = mainEntry.getDynamicObject("dpt");
            userMap.put("org", dept);
            userMap.put("position", mainEntry.getString("position"));
            if (dept != null) {
                // The company is found from the department through the org service; its id is
                // stored, or null when the service finds no company.
                Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg((Long) dept.getPkValue());
                userMap.put("company", company == null ? null : company.get("id"));
            }
        }
        return userMap;
    }

    /** the position row that is not a part-time job, else the first row */
    private static DynamicObject getMainPositionEntry(DynamicObject user) {
        DynamicObjectCollection entries = user.getDynamicObjectCollection("entryentity");
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        // Rows are checked in order, and the first row that is not part-time wins even when
        // several qualify.
        for (DynamicObject entry : entries) {
            if (!entry.getBoolean("ispartjob")) {
                return entry;
            }
        }
        // When every row is part-time, the first row stands in as the main position; for example,
        // rows [part-time A, part-time B] give A.
        return entries.get(0);
    }

    public static Map<String, Object> getCompanyByUserId(long userId) {
        Map<String, Object> userMap = getUserMap(Long.valueOf(userId));
        DynamicObject dept = (DynamicObject) userMap.get("org");
        // No department means no company, so null is returned without asking the org service.
        if (dept == null) {
            return null;
        }
        return OrgUnitServiceHelper.getCompanyfromOrg((Long) dept.getPkValue());
    }

    public static Long getCompanyIdByUserId(Long userId) {
        if (userId == null) {
            return null;
        }
        Map<String, Object> company = getCompanyByUserId(userId.longValue());
        // A missing company and a company without an id both give null; the id is parsed from its
        // string form, so any number type the map holds is accepted.
        if (company == null || company.get("id") == null) {
            return null;
        }
        return Long.valueOf(company.get("id").toString());
    }

    /**
     * The personal trip settings of a user.
     */
    public static DynamicObject[] getTripPersonalSetting(long userId) {
        // Only id, user and ismultireimburser are loaded, for every settings record of the user.
        return BusinessDataServiceHelper.load("er_tripsettingdata", "id,user,ismultireimburser",
            new QFilter[]{new QFilter("user", "=", Long.valueOf(userId))});
    }

    /**
     * Whether the user is in the enabled business white list; type "1" is the list of those who
     * book trips without an approved request, the one list the white list keeps.
     */
    public static Boolean noApprovaWhiteList(Long userId, String type) {
        // Any type other than "1", or no user, answers false without a query.
        if (userId == null || !"1".equals(type)) {
            return Boolean.FALSE;
        }
        // One enabled row for the user is enough; the type itself is not part of the filter.
        return QueryServiceHelper.exists("er_businesswhitelist",
            new QFilter[]{new QFilter("user", "=", userId), new QFilter("enble", "=", Boolean.TRUE)});
    }

    public static Boolean noApprovaWhiteList(long userId, String type) {
        return noApprovaWhiteList(Long.valueOf(userId), type);
    }

    /**
     * The payee records of a payer that a user keeps.
     */
    public static int getPayerCount(Long payerId, Long creatorId) {
        // Counts by loading the ids and taking the size, so the number is the rows that match both
        // the payer and the creator.
        QFilter filter = new QFilter("payer", "=", payerId).and(new QFilter("creator", "=", creatorId));
        return QueryServiceHelper.query("er_payeer", "id", new QFilter[]{filter}).size();
    }

    // ---------------------------------------------------------------- days

    private static LocalDate toLocalDate(Date date) {
        // Dates are cut to calendar days in the server's default zone, so the time of day never
        // changes a count.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * Days of a trip, both ends counted; 0 when a date is missing.
     */
    public static Long calcDays(Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            return 0L;
        }
        // Example: from the 3rd to the 5th gives 2 + 1 = 3 days; an end before the start gives a
        // negative count, which the max turns into 0.
        long days = ChronoUnit.DAYS.between(toLocalDate(startDate), toLocalDate(endDate)) + 1;
        return Long.valueOf(Math.max(days, 0L));
    }

    /**
     * Nights of a hotel stay: check-out day minus check-in day, at least one night.
     */
    public static Long calcHotelNightDays(Date checkInDate, Date checkOutDate) {
        if (checkInDate == null || checkOutDate == null) {
            return 0L;
        }
        // Example: in on the 3rd and out on the 5th gives 2 nights; in and out on the same day
        // gives 0, which is raised to 1. Missing dates give 0.
        long nights = ChronoUnit.DAYS.between(toLocalDate(checkInDate), toLocalDate(checkOutDate));
        return Long.valueOf(Math.max(nights, 1L));
    }

    /**
     * Days a vehicle is used, both ends counted.
     */
    public static Long calcVehicleDays(Date startDate, Date endDate) {
        // Same rule as calcDays: from the 3rd to the 5th is 3 days, and a missing date gives 0.
        return calcDays(startDate, endDate);
    }

    /**
     * Lodging days of a trip: its nights, at least one.
     */
    public static BigDecimal getLiveDaysByDate(Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            return BigDecimal.ZERO;
        }
        // Same rule as calcHotelNightDays but as a BigDecimal: from the 3rd to the 5th is 2, and
        // the same day is 1; missing dates give ZERO.
        long nights = ChronoUnit.DAYS.between(toLocalDate(startDate), toLocalDate(endDate));
        return BigDecimal.valueOf(Math.max(nights, 1L));
    }

    /**
     * Subsidy days of a trip: every day of the trip, both ends counted.
     */
    public static BigDecimal getSubsidyDaysByDate(Date startDate, Date endDate, Long companyId) {
        // The count equals calcDays, so from the 3rd to the 5th gives 3, and a missing date gives
        // 0.
        return BigDecimal.valueOf(calcDays(startDate, endDate).longValue());
    }

    public static Date getLastDayOfMonthBy(Date date) {
        if (date == null) {
            return null;
        }
        // Uses the default time zone and keeps the time of day of the given date; getActualMaximum
        // follows the month's real length, so a February date in a leap year gives the 29th.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    public static Date getLastDayOfLastMonthBy(Date date) {
        // Steps to the first of the month, then back one day, so any day in March gives the last
        // day of February; the time of day is kept.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar.getTime();
    }

    // ---------------------------------------------------------------- currency

    /**
     * Whether bills are kept in several currencies: more than one currency is enabled.
     */
    public static Boolean initCurrency() {
        // Answers by loading every enabled currency id and counting them; one currency or none
        // gives false.
        return QueryServiceHelper.query("bd_currency", "id", new QFilter[]{new QFilter("enable", "=", "1")}).size() > 1;
    }

    /**
     * The rate from the source to the target currency on the bill's date: exchangeRate and
     * quoteType ("0" direct, "1" indirect). The rate table is that of the cost company, else of the
     * company.
     */
    public static Map<String, Object> getExchangeRateFromSysParams(Object company, Object costCompany, Long srcCurrencyId,
        Long targetCurrencyId, Object modelOrDate) {
        Long orgId = ErCommonUtils.getPk(costCompany);
        // A cost company id that is null or 0 falls back to the company.
        if (orgId == null || orgId == 0L) {
            orgId = ErCommonUtils.getPk(company);
        }
        Date date = null;
        // The date comes from the argument itself, or from a bizdate field when the model or bill
        // has one; any other argument, or a missing bizdate, uses the current time.
        if (modelOrDate instanceof Date) {
            date = (Date) modelOrDate;
        } else if (modelOrDate instanceof IDataModel) {
            IDataModel model = (IDataModel) modelOrDate;
            // The property is checked first so that a model whose entity lacks bizdate is never
            // asked for it.
            if (model.getDataEntity(true).getDataEntityType().getProperties().containsKey("bizdate")) {
                date = (Date) model.getValue("bizdate");
            }
        } else if (modelOrDate instanceof DynamicObject) {
            DynamicObject bill = (DynamicObject) modelOrDate;
            if (bill.getDataEntityType().getProperties().containsKey("bizdate")) {
                date = bill.getDate("bizdate");
            }
        }
        return getExchangeRate(orgId, srcCurrencyId, targetCurrencyId, date == null ? new Date() : date);
    }

    public static BigDecimal getExchangeRateFromSysParams(Long srcCurrencyId, Long targetCurrencyId, Long companyId,
        Object model) {
        // Only companyId is passed, as the company with no cost company, so the rate table is
        // always the company's.
        Map<String, Object> rate = getExchangeRateFromSysParams(companyId, null, srcCurrencyId, targetCurrencyId, model);
        BigDecimal exchangeRate = (BigDecimal) rate.get("exchangeRate");
        // Turns the quote into one multiplier from source to target, inverting an indirect quote
        // to 1/rate at 34 digits; for example, an indirect rate of 4 gives 0.25. A zero or missing
        // rate is returned as it is.
        if (exchangeRate != null && "1".equals(rate.get("quoteType")) && exchangeRate.compareTo(BigDecimal.ZERO) != 0) {
            return BigDecimal.ONE.divide(exchangeRate, MathContext.DECIMAL128);
        }
        return exchangeRate;
    }

    private static Map<String, Object> getExchangeRate(Long orgId, Long srcCurrencyId, Long targetCurrencyId, Date date) {
        Map<String, Object> result = new HashMap<>(2);
        // quoteType starts as direct and is switched only when the inverse pair is found.
        result.put("quoteType", "0");
        // A missing currency, or the same currency on both sides, gives rate 1 without any query.
        if (srcCurrencyId == null || targetCurrencyId == null || srcCurrencyId.equals(targetCurrencyId)) {
            result.put("exchangeRate", BigDecimal.ONE);
            return result;
        }
        Object rateTable = null;
        // The rate table is that of the accounting system whose base org is orgId; without one, no
        // table filter is added and rates of any table may match.
        if (orgId != null && orgId != 0L) {
            DynamicObject acctSys = QueryServiceHelper.queryOne("bd_accountingsys_base", "exratetable",
                new QFilter[]{new QFilter("baseacctorg", "=", orgId)});
            rateTable = acctSys == null ? null : acctSys.get("exratetable");
        }
        // The source-to-target pair is tried first; only when it has no rate is the
        // target-to-source pair tried and marked indirect ("1"). With neither, exchangeRate is
        // present in the map but null.
        BigDecimal direct = queryRate(rateTable, srcCurrencyId, targetCurrencyId, date);
        if (direct != null) {
            result.put("exchangeRate", direct);
            return result;
        }
        BigDecimal indirect = queryRate(rateTable, targetCurrencyId, srcCurrencyId, date);
        if (indirect != null) {
            result.put("exchangeRate", indirect);
            result.put("quoteType", "1");
            return result;
        }
        result.put("exchangeRate", null);
        return result;
    }

    private static BigDecimal queryRate(Object rateTable, Long fromCurrencyId, Long toCurrencyId, Date date) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("orgcur", "=", fromCurrencyId));
        filters.add(new QFilter("cur", "=", toCurrencyId));
        filters.add(new QFilter("effectdate", "<=", date));
        if (rateTable != null) {
            filters.add(new QFilter("exctable", "=", rateTable));
        }
        // The effectdate filter drops later rates, and sorting by effective date descending makes
        // the first row the latest rate in force on the date.
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate_tree", "excval,effectdate",
            filters.toArray(new QFilter[0]), "effectdate desc");
        if (rates == null || rates.isEmpty()) {
            return null;
        }
        return rates.get(0).getBigDecimal("excval");
    }

    /**
     * An amount written with the currency's sign and precision, in the user's number format.
     */
    public static String getCurUserAmountFormatValueByCurrency(BigDecimal amount, DynamicObject currency) {
        String sign = "";
        // Without a currency the amount has no sign and 2 decimals; a null amount is formatted as
        // zero.
        int amtprecision = 2;
        if (currency != null) {
            sign = currency.getString("sign");
            amtprecision = currency.getInt("amtprecision");
        }
        return AmountUtils.formatMoneyByUser(RequestContext.get().getCurrUserId(), sign, amtprecision,
            amount == null ? BigDecimal.ZERO : amount);
    }

    // ---------------------------------------------------------------- outstanding bills

    private static BigDecimal sumNotPayAmount(String entityName, Long userId) {
        // Only bills in the approved status E count; a null notpayamount adds nothing, and no
        // bills give ZERO.
        DynamicObjectCollection bills = QueryServiceHelper.query(entityName, "notpayamount",
            new QFilter[]{new QFilter("applier", "=", userId), new QFilter("billstatus", "=", STATUS_APPROVED)});
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject bill : bills) {
            BigDecimal amount = bill.getBigDecimal("notpayamount");
            if (amount != null) {
                total = total.add(amount);
            }
        }
        return total;
    }

    /** what the approved daily reimbursements of a user still have to pay him */
    public static BigDecimal getReceivableInDailyReimburse(Long userId) {
        return sumNotPayAmount("er_dailyreimbursebill", userId);
    }

    /** what the approved trip reimbursements of a user still have to pay him */
    public static BigDecimal getTripReimburseOutStandingAmount(Long userId) {
        return sumNotPayAmount("er_tripreimbursebill", userId);
    }

    /**
     * The approved trip requests that no trip reimbursement follows yet.
     */
    private static List<Long> notReimbursedTripReqIds(QFilter filter) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject reqBill : QueryServiceHelper.query("er_tripreqbill", "id", new QFilter[]{filter})) {
            Long id = reqBill.getLong("id");
            // One tracker call per request: a request counts as not reimbursed when the bill-flow
            // tracker finds no er_tripreimbursebill target, whatever other targets it has.
            Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills("er_tripreqbill", new Long[]{id});
            HashSet<Long> reimbursements = targets == null ? null : targets.get("er_tripreimbursebill");
            if (reimbursements == null || reimbursements.isEmpty()) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * The trip requests of a user waiting to be reimbursed (tripNotReimburseCount): approved, and
     * no trip reimbursement follows them yet.
     */
    public static Map<String, Object> getNotReimburseCountUsedByEmPage(Long userId) {
        Map<String, Object> countMap = new HashMap<>(2);
        QFilter filter = new QFilter("applier", "=", userId).and(new QFilter("billstatus", "=", STATUS_APPROVED));
        // The map holds only this key, whose value is the size of the id list.
        countMap.put("tripNotReimburseCount", Integer.valueOf(notReimbursedTripReqIds(filter).size()));
        return countMap;
    }

    /** trip requests waiting to be reimbursed, within the given data permission */
    public static QFilter getNoReimburseFilter(QFilter permissionFilter) {
        // The ids are computed now, so the returned filter is a snapshot: a request reimbursed
        // later still matches until the filter is built again.
        QFilter filter = new QFilter("billstatus", "=", STATUS_APPROVED);
        if (permissionFilter != null) {
            filter = filter.and(permissionFilter);
        }
        List<Long> ids = notReimbursedTripReqIds(filter);
        // The status and permission conditions stay in the result beside the id list.
        return filter.and(new QFilter("id", "in", ids));
    }

    // ---------------------------------------------------------------- trip orders

    private static String getOrderSelectFields(String orderFormId) {
        // ordernum is selected under the alias orderNum; each order form adds its own fields, and
        // an unknown form gets only the common ones.
        String common = "id,ordernum orderNum,orderstatus,totalamount,server,parentordernum";
        switch (orderFormId) {
            case "er_planebill":
                return common + ",airlinename,flightno,fromcityname,tocityname,takeofftime,landingtime";
            case "er_hotelbill":
                return common + ",hotelname,hoteladdress,checkindate,checkoutdate,roomcount,cityname";
            case "er_vehiclebill":
                return common + ",usetime,departaddress,arriveaddress";
            default:
                return common;
        }
    }

    public static DynamicObjectCollection getTripOrderNotReimburse(String orderFormId, QFilter[] filters) {
        // The filters come whole from the caller; only the field list depends on the form.
        return QueryServiceHelper.query(orderFormId, getOrderSelectFields(orderFormId), filters);
    }

    /**
     * The orders booked on a trip request (by its number), reimbursed or not.
     */
    public static DynamicObjectCollection getTripOrderByNumber(String orderFormId, String reqBillNo, boolean isReimburse) {
        // isreimburse is matched exactly, so one call returns either the reimbursed orders or the
        // open ones, never both.
        return QueryServiceHelper.query(orderFormId, getOrderSelectFields(orderFormId),
            new QFilter[]{new QFilter("oabillnum", "=", reqBillNo), new QFilter("isreimburse", "=", isReimburse)});
    }

    /**
     * Writes the request fields that the order page holds back into the trip request.
     */
    public static void changeReqBillInfo(IDataModel model, String billNo) {
        if (StringUtils.isBlank(billNo)) {
            return;
        }
        // Only the four named fields are loaded; the request is found by its bill number, and
        // nothing happens when none matches.
        DynamicObject reqBill = BusinessDataServiceHelper.loadSingle("er_tripreqbill", "billno,description,costcompany,costdept",
            new QFilter[]{new QFilter("billno", "=", billNo)});
        if (reqBill == null) {
            return;
        }
        // A null model value leaves the request's value as it was, so an empty field on the page
        // never clears the request.
        for (String key : new String[]{"description", "costcompany", "costdept"}) {
            Object value = model.getValue(key);
            if (value != null) {
                reqBill.set(key, value);
            }
        }
        // Saved even when no value has changed.
        SaveServiceHelper.save(new DynamicObject[]{reqBill});
    }

    /**
     * Sends a vehicle bill to a trip supplier, through the supplier's field mapping of the
     * vehicle bill; the result is logged in er_trip_log by the supplier's service.
     */
    public static void dailyVehicleBillPush(Long applierId, String billNo, String billId, String server, String opType) {
        // The bill number, bill id, applier and operation type travel as the call parameters;
        // server picks the supplier that receives them.
        Map<String, Object> params = new HashMap<>(8);
        params.put("billno", billNo);
        params.put("billId", billId);
        params.put("applierId", applierId);
        params.put("type", opType);
        TripCommonUtil.invoke(server, "er_dailyvehiclebill", null, null, params);
    }

    /**
     * The enabled expense items that a bill type may use.
     */
    public static List<Long> getRelatedExpenseItemByBillType(String billType) {
        List<Long> itemIds = new ArrayList<>();
        // The bill type is turned into a filter by ExpenseItemServiceHelper and joined to the
        // enabled condition.
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE).and(ExpenseItemServiceHelper.getRelBillFilter(billType));
        for (DynamicObject item : QueryServiceHelper.query("er_expenseitemedit", "id", new QFilter[]{filter})) {
            itemIds.add(item.getLong("id"));
        }
        return itemIds;
    }

    /**
     * Sets how many reimbursements each related request row already has (relatecount).
     */
    public static void updateRelateCount(List<String> billNumbers, DynamicObjectCollection writeOffApplyEntity) {
        if (writeOffApplyEntity == null || writeOffApplyEntity.isEmpty() || billNumbers == null) {
            return;
        }
        // One query covers all numbers; a reimbursement with several write-off rows for the same
        // request shows up in several result rows.
        DynamicObjectCollection relations = QueryServiceHelper.query("er_tripreimbursebill",
            "id,writeoffapply.applybillno applybillno",
            new QFilter[]{new QFilter("writeoffapply.applybillno", "in", billNumbers)});
        Map<String, Set<Object>> countMap = new HashMap<>();
        for (DynamicObject relation : relations) {
            // Ids are kept in a set per request number so that repeats count once; for example,
            // bill 7 twice and bill 9 once for the same number give 2.
            countMap.computeIfAbsent(relation.getString("applybillno"), k -> new HashSet<>()).add(relation.get("id"));
        }
        for (DynamicObject row : writeOffApplyEntity) {
            Set<Object> bills = countMap.get(row.getString("applybillno"));
            // A row whose request number has no reimbursement gets 0.
            row.set("relatecount", bills == null ? 0 : bills.size());
        }
    }

    /**
     * Removing related trip requests removes the loan write-off rows that came from them.
     */
    public static void tripReimburseDelWriteOffApply(IDataModel model, IFormView view, int[] rowIndexs) {
        if (rowIndexs == null || rowIndexs.length == 0) {
            return;
        }
        // Rows without a request number are skipped; when none remain, nothing is queried or
        // deleted.
        List<String> billNos = new ArrayList<>(rowIndexs.length);
        for (int rowIndex : rowIndexs) {
            Object billNo = model.getValue("applybillno", rowIndex);
            if (billNo != null) {
                billNos.add(billNo.toString());
            }
        }
        if (billNos.isEmpty()) {
            return;
        }
        DynamicObjectCollection reqBills = QueryServiceHelper.query("er_tripreqbill", "id",
            new QFilter[]{new QFilter("billno", "in", billNos)});
        Set<String> reqBillIds = new HashSet<>();
        for (DynamicObject reqBill : reqBills) {
            // Ids are kept as strings because they are compared with the string form of each
            // write-off row's sourcebillid.
            reqBillIds.add(reqBill.getString("id"));
        }
        // A bill without the writeoffmoney entry is left as it is.
        if (!model.getDataEntity(true).getDataEntityType().getProperties().containsKey("writeoffmoney")) {
            return;
        }
        DynamicObjectCollection writeOffRows = model.getEntryEntity("writeoffmoney");
        // Rows are deleted from the last to the first so that a deletion does not shift the index
        // of rows still to be checked.
        for (int i = writeOffRows.size() - 1; i >= 0; i--) {
            if (reqBillIds.contains(writeOffRows.get(i).getString("sourcebillid"))) {
                model.deleteEntryRow("writeoffmoney", i);
            }
        }
        // The entry is refreshed once, after all deletions.
        view.updateView("writeoffmoney");
    }

    // ---------------------------------------------------------------- view rules

    public static String getParentViewFormId(IFormView view) {
        // A live parent view wins; otherwise the parent form id comes from the show parameters,
        // which may be null.
        IFormView parentView = view.getParentView();
        if (parentView != null) {
            return parentView.getEntityId();
        }
        return view.getFormShowParameter().getParentFormId();
    }

    /** opened in the shared service centre */
    public static boolean isSSC(IFormView view) {
        String entityId = view.getEntityId();
        // Either test is enough: the app id is ssc, or the entity id ends in _ssc.
        return "ssc".equals(view.getFormShowParameter().getAppId()) || (entityId != null && entityId.endsWith("_ssc"));
    }

    /** opened from an approval page */
    public static boolean isSCENE(IFormView view) {
        String parentFormId = view.getFormShowParameter().getParentFormId();
        // Only these two approval pages count as a parent.
        return "wf_approvalpage_bac".equals(parentFormId) || "task_approve".equals(parentFormId);
    }

    /** the bill entity behind a shared service centre entity */
    public static String getEntityfromSSC(String entityId) {
        String billEntity = SSC_ENTITY_MAP.get(entityId);
        // Unknown ids, bill entities included, come back unchanged.
        return billEntity == null ? entityId : billEntity;
    }

    /** the complete expense application rather than one of the employee apps */
    public static boolean isFullApp(String appId) {
        // Case is ignored, so ER also counts.
        return "er".equalsIgnoreCase(appId);
    }

    /**
     * How the bill shows who bears the cost (field expensesassumeshowtypes): "1" whole bill, else
     * by entry; taken from the company's setting when the bill does not hold it yet.
     */
    public static String getBillCostOrgShowType(IFormView view) {
        IDataModel model = view.getModel();
        Object showType = model.getValue("expensesassumeshowtypes");
        // A blank value counts as not held, so the company setting is used.
        if (showType != null && StringUtils.isNotBlank(showType.toString())) {
            return showType.toString();
        }
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        if (companyId == null) {
            // Without a company the whole-bill mode "1" is used.
            return "1";
        }
        return String.valueOf(ErCommonUtils.getExpenseAssumeShowTypes(companyId));
    }

    /**
     * The deductible tax columns show only where the company allows to edit tax.
     */
    public static void getDeductibleTaxShowType(IDataModel model, IFormView view) {
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        // Without a company the columns are hidden.
        boolean show = companyId != null && ErCommonUtils.isAllowEditTaxAndTaxrate(companyId);
        view.setVisible(Boolean.valueOf(show), "deductibletax", "taxrate", "taxamount");
    }

    /**
     * Checks that the required fields of a row are filled; tells the user the first one missing.
     */
    public static boolean requireValidate(DynamicObject dataEntity, String[] requiredProps, AbstractFormPlugin plugin) {
        // Blank names in the array are skipped; a name the entity lacks counts as empty and is
        // reported by its key.
        for (String prop : requiredProps) {
            String key = prop.trim();
            if (key.isEmpty()) {
                continue;
            }
            boolean held = dataEntity.getDataEntityType().getProperties().containsKey(key);
            Object value = held ? dataEntity.get(key) : null;
            // Empty means null, a blank string, a zero amount or an empty entry collection, so a
            // zero amount fails the check; other values, such as false or an integer 0, pass.
            boolean empty = value == null || (value instanceof String && StringUtils.isBlank((String) value))
                || (value instanceof BigDecimal && ((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0)
                || (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).isEmpty());
            if (empty) {
                String name = held ? dataEntity.getDataEntityType().getProperties().get(key).getDisplayName().getLocaleValue() : null;
                // Only the first missing field is reported, by its display name in the user's
                // language, else by its key; the method then stops with false.
                plugin.getView().showTipNotification(String.format("请填写“%s”。", StringUtils.isBlank(name) ? key : name));
                return false;
            }
        }
        return true;
    }

    public static void setIsMulTravelers(IDataModel model, IFormView view) {
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        // Without a company, the flag and the field's visibility are left as they are.
        if (companyId == null) {
            return;
        }
        boolean isMulTravelers = SystemParamterUtil.getIsMulTravelers(companyId);
        // The company parameter is written into the bill and also decides whether istravelers
        // shows.
        model.setValue("ismultravelers", isMulTravelers);
        view.setVisible(Boolean.valueOf(isMulTravelers), "istravelers");
    }

    public static void setMulWayToVisible(IDataModel model, IFormView view) {
        Object isMulWayTo = model.getValue("ismulwayto");
        // Anything but a Boolean true, null included, hides both fields.
        boolean show = isMulWayTo instanceof Boolean && (Boolean) isMulWayTo;
        view.setVisible(Boolean.valueOf(show), "mulwayto", "cardentrymulwayto");
    }

    /**
     * A row paid to a payee record shows the payee's name.
     */
    public static void setPayerNameInEditStatus(IDataModel model) {
        // A bill without the accountentry entry is left untouched.
        if (!model.getDataEntity(true).getDataEntityType().getProperties().containsKey("accountentry")) {
            return;
        }
        DynamicObjectCollection rows = model.getEntryEntity("accountentry");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            DynamicObject payer = row.getDynamicObject("payer");
            // A name already entered is kept; only blank ones are filled, each through the model
            // by row index.
            if (payer != null && StringUtils.isBlank(row.getString("payername"))) {
                model.setValue("payername", payer.getString("name"), i);
            }
        }
    }

    /** withdraw shows only on a submitted bill */
    public static void setUnsubmitToVisible(IDataModel model, IFormView view, String key) {
        // Status B is taken as submitted; any other status hides the control named by key.
        view.setVisible(Boolean.valueOf("B".equals(model.getValue("billstatus"))), key);
    }

    public static <T> List<T> transferArrayToList(T[] array) {
        // A null array gives an empty list, and the result is a new ArrayList, so unlike
        // Arrays.asList it can grow.
        if (array == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(array));
    }
}
