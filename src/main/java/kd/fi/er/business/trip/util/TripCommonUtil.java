package kd.fi.er.business.trip.util;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.model.TripType;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.TripSupplierClient;
import kd.fi.er.common.ShowPageUtils;

/**
 * Common helpers of the travel integration: dates, the suppliers' business info (er_biz_info),
 * the trip request data a booking starts from, and the opening of the suppliers' pages.
 */
public class TripCommonUtil {

    private static final Log logger = LogFactory.getLog(TripCommonUtil.class);

    public static final String BIZ_INFO = "er_biz_info";
    public static final String BIZ_INFO_PLUGIN = "er_biz_info_plugin";
    public static final String FIELD_MAPPING = "er_trip_fieldmapping";

    /**
     * The formatters are built anew on every call, because SimpleDateFormat keeps state and must
     * not be shared between threads.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String SHORT_DATE_FORMAT = "yyyyMMdd";
    /**
     * These patterns are tried in this order. A text is accepted only when a pattern reads all of
     * it, so "2024-01-05 10:30" is not cut down to its date by "yyyy-MM-dd".
     */
    private static final String[] PARSE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
        "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMdd"};
    /**
     * This is the form Date.toString() writes. It is read with Locale.US so the English day and
     * month names parse whatever the server's locale is.
     */
    private static final String DATE_TO_STRING_FORMAT = "EEE MMM dd HH:mm:ss zzz yyyy";

    /** Flags of the business info that say which pages of a supplier are open. */
    private static final String[] ENABLE_FLAGS = {"enablehome", "enabledomestic", "enableinternational",
        "enablehotel", "enabletrain", "enablecar", "enabledinner"};

    /** Suppliers that take bookings from trip requests. */
    private static final Supplier[] BOOK_SUPPLIERS = {Supplier.XIECHENG, Supplier.CHAILVYIHAO, Supplier.TONGCHENG,
        Supplier.ALI, Supplier.QICHENG, Supplier.MEIYA, Supplier.ZHONGXING};

    /** Page panel of each supplier on the travel pages. */
    private static final Map<String, String> SUPPLIER_PANELS;

    /** Trip service of each supplier that has one. */
    private static final Map<String, Object> STAND_TRIP_NAME;

    static {
        Map<String, String> panels = new LinkedHashMap<>(16);
        panels.put(Supplier.ZHONGXING.getValue(), "beeflexpanel");
        panels.put(Supplier.XIECHENG.getValue(), "corpflexpanel");
        panels.put(Supplier.CHAILVYIHAO.getValue(), "travelnooneflexpanel");
        panels.put(Supplier.DIDI.getValue(), "didiflexpanel");
        panels.put(Supplier.MEITUAN.getValue(), "meituanflexpanel");
        panels.put(Supplier.GAODE.getValue(), "gaodeflexpanel");
        panels.put(Supplier.TONGCHENG.getValue(), "dtgtripflexpanel");
        panels.put(Supplier.ALI.getValue(), "alitripflexpanel");
        panels.put(Supplier.QICHENG.getValue(), "qichengtripflexpanel");
        panels.put(Supplier.MEIYA.getValue(), "meiyatripflexpanel");
        SUPPLIER_PANELS = panels;

        // Suppliers missing from this map have no trip service and sign on through the direct
        // request in openURL.
        Map<String, Object> services = new HashMap<>(8);
        services.put(Supplier.XIECHENG.getValue(), "CTripService");
        services.put(Supplier.CHAILVYIHAO.getValue(), "TTripService");
        services.put(Supplier.DIDI.getValue(), "DiDiTripService");
        services.put(Supplier.MEITUAN.getValue(), "MeiTuanTripService");
        services.put(Supplier.ZHONGXING.getValue(), "ETripService");
        services.put(Supplier.GAODE.getValue(), "GaoDeTripService");
        STAND_TRIP_NAME = services;
    }

    private TripCommonUtil() {
    }

    // ------------------------------------------------------------------ dates

    public static String DateToStr(Date date) {
        // A null date gives null; otherwise the date is written in the default time zone.
        return date == null ? null : new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    public static String DateToShortStr(Date date) {
        return date == null ? null : new SimpleDateFormat(SHORT_DATE_FORMAT).format(date);
    }

    public static Date strToDate(String dateStr, String pattern) {
        if (StringUtils.isBlank(dateStr)) {
            return null;
        }
        try {
            // This parse is lenient and stops where the pattern ends, so "2024-13-01" rolls into
            // January of the next year and trailing text is ignored. A text it cannot read at all
            // becomes a business error.
            return new SimpleDateFormat(pattern).parse(dateStr);
        } catch (ParseException e) {
            throw new KDBizException(String.format("日期格式错误：%s", dateStr));
        }
    }

    /**
     * Reads a date written in one of the usual forms ("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd",
     * "yyyy/MM/dd", ...), as Date.toString() writes it or as its milliseconds (a date handed on
     * through JSON); null when it is none of them.
     */
    public static Date convertToDate(String dateStr) {
        if (StringUtils.isBlank(dateStr)) {
            return null;
        }
        String text = dateStr.trim();
        // Nine or more digits, with an optional minus, are read as milliseconds. "20240131" has
        // eight digits, so it is read as yyyyMMdd instead. A run of digits too long for a long
        // throws NumberFormatException.
        if (text.matches("-?\\d{9,}")) {
            return new Date(Long.parseLong(text));
        }
        for (String format : PARSE_FORMATS) {
            Date date = parseWhole(new SimpleDateFormat(format), text);
            if (date != null) {
                return date;
            }
        }
        Date date = parseWhole(new SimpleDateFormat(DATE_TO_STRING_FORMAT, Locale.US), text);
        if (date == null) {
            logger.info("商旅集成,无法识别的日期：{}", dateStr);
        }
        return date;
    }

    /** The date the whole text gives in the format, or null. */
    private static Date parseWhole(SimpleDateFormat format, String text) {
        // Without leniency "2024-02-30" is rejected instead of rolling into 1 March.
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        // This parse overload gives null instead of throwing, and the index check rejects text
        // left over after the date.
        return date != null && position.getIndex() == text.length() ? date : null;
    }

    public static Date addDayByDate(Date date, int days) {
        // The date is moved by calendar days in the default time zone, carrying into the next
        // month: 2024-01-31 plus 1 gives 2024-02-01. A negative count goes back.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

    /** Today's date one month back. */
    public static Date getLastMonthDate() {
        Calendar calendar = Calendar.getInstance();
        // Calendar clamps the day, so on 31 March 2024 this gives 29 February 2024, at the current
        // time of day.
        calendar.add(Calendar.MONTH, -1);
        return calendar.getTime();
    }

    /** The first day of last month, at midnight. */
    public static Date getLastMonthFirstDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        clearTime(calendar);
        return calendar.getTime();
    }

    /** The first day of the date's month, as "yyyy-MM-dd". */
    public static String getMonthFirstDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return DateToStr(calendar.getTime());
    }

    /** The last day of the date's month, as "yyyy-MM-dd". */
    public static String getMonthLastDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // This takes the month's real length: February 2024 gives "2024-02-29".
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return DateToStr(calendar.getTime());
    }

    private static void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    // ------------------------------------------------------------------ business info

    /** The business info of a supplier, or null. */
    public static DynamicObject getBizInfo(String number) {
        return BusinessDataServiceHelper.loadSingle(BIZ_INFO, new QFilter[]{new QFilter("number", "=", number)});
    }

    /** Whether any supplier is enabled. */
    public static boolean getEnbleServer() {
        // The enable flag is compared as the text "1".
        return QueryServiceHelper.exists(BIZ_INFO, new QFilter[]{new QFilter("enable", "=", "1")});
    }

    /** Whether the supplier is enabled. */
    public static boolean isEnbleServer(String number) {
        return QueryServiceHelper.exists(BIZ_INFO,
                new QFilter[]{new QFilter("number", "=", number), new QFilter("enable", "=", "1")});
    }

    /**
     * Whether a supplier is enabled; with bookOnly, only the suppliers that take bookings from trip
     * requests count.
     */
    public static boolean reqBookIsEnableServer(boolean bookOnly) {
        if (!bookOnly) {
            return getEnbleServer();
        }
        List<String> numbers = new ArrayList<>(BOOK_SUPPLIERS.length);
        for (Supplier supplier : BOOK_SUPPLIERS) {
            numbers.add(supplier.getValue());
        }
        return QueryServiceHelper.exists(BIZ_INFO,
                new QFilter[]{new QFilter("number", "in", numbers), new QFilter("enable", "=", "1")});
    }

    /** Whether a business info matches the filters. */
    public static Boolean reqBtnIsVisible(QFilter[] filters) {
        return QueryServiceHelper.exists(BIZ_INFO, filters);
    }

    /** The business info of the suppliers, by number. */
    public static Map<Object, DynamicObject> getTripServiceInfoDOMap(Set<String> numbers) {
        DynamicObject[] infos = BusinessDataServiceHelper.load(BIZ_INFO, "id,number,name,enable",
                new QFilter[]{new QFilter("number", "in", numbers)});
        Map<Object, DynamicObject> map = new LinkedHashMap<>(infos.length);
        for (DynamicObject info : infos) {
            // The map is keyed by number in the load order; when two infos share a number, the
            // later one wins.
            map.put(info.getString("number"), info);
        }
        return map;
    }

    /** The extension plug-in settings of a supplier, or null. */
    public static DynamicObject getTripServicePluginInfo(String number) {
        return BusinessDataServiceHelper.loadSingle(BIZ_INFO_PLUGIN,
                new QFilter[]{new QFilter("number", "=", number)});
    }

    /** Supplier number to the name of its trip service. */
    public static Map<String, Object> getStandtripname() {
        // The shared static map itself is returned, so any change a caller makes is seen by every
        // later call. Its values are names for TripServiceFactory.getTripService.
        return STAND_TRIP_NAME;
    }

    public static String getUserSyncLockKey(String supplier) {
        // Each supplier has its own key, so a user sync of one supplier does not hold the lock of
        // another.
        return "er_trip_usersync_" + supplier;
    }

    /**
     * For each supplier, which of its pages are open (enablehome, enablehotel, enablecar, ...). A
     * supplier that is not enabled, or whose organizations leave out the user's organization, has
     * every page closed.
     */
    public static Map<String, Map<String, Boolean>> getTripBusinessServerTrialOrg(List<String> suppliers) {
        Map<String, Map<String, Boolean>> result = new HashMap<>(suppliers.size());
        for (String supplier : suppliers) {
            Map<String, Boolean> flags = new HashMap<>(ENABLE_FLAGS.length);
            DynamicObject bizInfo = getBizInfo(supplier);
            // The checks short-circuit, so a missing business info skips the other queries. When
            // the supplier is closed every flag is false, and a flag the info does not carry is
            // false as well. Each supplier's map therefore always holds all seven flags.
            boolean open = bizInfo != null && isEnbleServer(supplier) && isTrialOrg(bizInfo);
            for (String flag : ENABLE_FLAGS) {
                boolean value = open && bizInfo.containsProperty(flag)
                        && bizInfo.getBoolean(flag);
                flags.put(flag, value);
            }
            result.put(supplier, flags);
        }
        return result;
    }

    /**
     * For each enabled supplier, whether the user's organization takes part in it. A set holding
     * only false means no enabled supplier serves the user's organization.
     */
    public static Set<Boolean> getTrialTripBusniessOrgSet() {
        DynamicObject[] infos = BusinessDataServiceHelper.load(BIZ_INFO, "id,number,entryentity.org,entryentity.entrystatus",
                new QFilter[]{new QFilter("enable", "=", "1")});
        // Many suppliers collapse into at most two values. When no supplier is enabled the set is
        // empty, which is not the same as a set holding only false.
        Set<Boolean> set = new HashSet<>(2);
        for (DynamicObject info : infos) {
            set.add(isTrialOrg(info));
        }
        return set;
    }

    /** A supplier with no organizations serves all; otherwise the user's organization must be one. */
    private static boolean isTrialOrg(DynamicObject bizInfo) {
        // An info loaded without its organization rows, or with none, serves every organization.
        if (!bizInfo.containsProperty("entryentity")) {
            return true;
        }
        DynamicObjectCollection entries = bizInfo.getDynamicObjectCollection("entryentity");
        if (entries == null || entries.isEmpty()) {
            return true;
        }
        long orgId = RequestContext.get().getOrgId();
        for (DynamicObject entry : entries) {
            DynamicObject org = entry.getDynamicObject("org");
            // A row must name the organization of the current request and have a status other than
            // "0". Rows without an organization are passed over.
            if (org != null && orgId == org.getLong("id") && !"0".equals(entry.getString("entrystatus"))) {
                return true;
            }
        }
        return false;
    }

    /** Hides the panel of the supplier when none of its pages is open. */
    public static void getServerMapValueSet(IFormView view, Map<String, Boolean> serverMap, String panelKey) {
        boolean anyOpen = false;
        for (Boolean value : serverMap.values()) {
            // Null values count as closed, and an empty map hides the panel.
            if (Boolean.TRUE.equals(value)) {
                anyOpen = true;
                break;
            }
        }
        view.setVisible(anyOpen, panelKey);
    }

    /** Hides the panels of the suppliers that are not enabled. */
    public static void controlBusinessTrealPanleHiding(IFormView view) {
        for (Map.Entry<String, String> panel : SUPPLIER_PANELS.entrySet()) {
            // This only hides panels; it never shows one, so an enabled supplier's panel keeps the
            // visibility the form gave it. It costs one query per panel.
            if (!isEnbleServer(panel.getKey())) {
                view.setVisible(Boolean.FALSE, panel.getValue());
            }
        }
    }

    /**
     * Checks that the supplier of a page control is enabled; when it is not, tells the user and
     * answers true, so the click is cancelled.
     */
    public static boolean validateBizInfo(String key, IFormView view) {
        Supplier supplier = Supplier.getByControlKey(key);
        if (supplier == null) {
            // A control that belongs to no supplier lets the click go on.
            return false;
        }
        if (!isEnbleServer(supplier.getValue())) {
            view.showTipNotification(ResManager.loadKDString("该服务商未启用，请联系管理员。", "TripCommonUtil_0",
                    "fi-er-business"));
            return true;
        }
        return false;
    }

    /**
     * Whether the supplier takes bills of this kind from the organization or company: one of the
     * "apply bill sync" rows of its business info names both.
     */
    public static boolean checkIsNeedBill(String server, Map<String, Long> orgIdAndCompanyIdMap, String billFormId) {
        DynamicObject bizInfo = getBizInfo(server);
        if (bizInfo == null || !bizInfo.containsProperty("applybilltypeentity")) {
            return false;
        }
        // Only the map's values are compared, so organization ids and company ids are matched
        // alike and the keys play no part. An empty map matches no row.
        Set<Long> orgIds = new HashSet<>(orgIdAndCompanyIdMap.values());
        for (DynamicObject row : bizInfo.getDynamicObjectCollection("applybilltypeentity")) {
            boolean orgMatch = false;
            for (DynamicObject org : row.getDynamicObjectCollection("applybillorg")) {
                if (orgIds.contains(org.getLong("fbasedataid_id"))) {
                    orgMatch = true;
                    break;
                }
            }
            if (!orgMatch) {
                continue;
            }
            // The bill type must be in the same row whose organizations matched. An organization
            // in one row and the bill type in another do not count.
            for (DynamicObject billType : row.getDynamicObjectCollection("applybilltype")) {
                if (billFormId.equals(billType.getString("fbasedataid_id"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the current user leads a department. */
    public static boolean isCurrentUserLeader(Long userId) {
        // The user checked is the one passed in. Any department row marked as in charge counts.
        return QueryServiceHelper.exists("bos_user", new QFilter[]{new QFilter("id", "=", userId),
            new QFilter("entryentity.isincharge", "=", "1")});
    }

    // ------------------------------------------------------------------ trip requests and orders

    /**
     * What a booking needs of a trip request: its id and number, whether it is a loan request, the
     * applicant's number and its trips. Null when the request is not there or has no trips.
     */
    public static Map<String, Object> getBusinessSectionInfo(Long billId) {
        if (billId == null) {
            return null;
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "er_tripreqbill");
        return bill == null ? null : sectionInfo(bill, "tripentry");
    }

    /** As {@link #getBusinessSectionInfo(Long)}, for a vehicle application. */
    public static Map<String, Object> getBusinessSectionInfoByDaily(Long billId) {
        if (billId == null) {
            return null;
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "er_dailyvehiclebill");
        return bill == null ? null : sectionInfo(bill, "entryentity");
    }

    private static Map<String, Object> sectionInfo(DynamicObject bill, String entryName) {
        // The head fields are read first, yet the whole result is dropped when the bill has no
        // trip rows.
        Map<String, Object> info = new HashMap<>(16);
        info.put("billId", bill.getPkValue());
        info.put("applyBillNumber", bill.getString("billno"));
        // isloan is left out of the map, not set to false, when the bill's form has no such field.
        if (bill.containsProperty("isloan")) {
            info.put("isloan", bill.getBoolean("isloan"));
        }
        DynamicObject applier = bill.getDynamicObject("applier");
        if (applier != null) {
            info.put("employeeNumber", applier.getString("number"));
        }
        if (!bill.containsProperty(entryName)) {
            return null;
        }
        DynamicObjectCollection trips = bill.getDynamicObjectCollection(entryName);
        if (trips == null || trips.isEmpty()) {
            return null;
        }
        List<Map<String, Object>> tripList = new ArrayList<>(trips.size());
        for (DynamicObject trip : trips) {
            Map<String, Object> section = new HashMap<>(8);
            section.put("entryId", trip.getPkValue());
            section.put("from", name(trip, "from"));
            section.put("to", name(trip, "to"));
            // Dates go out as "yyyy-MM-dd", and a missing date stays null.
            section.put("startdate", DateToStr(trip.getDate("startdate")));
            section.put("enddate", DateToStr(trip.getDate("enddate")));
            tripList.add(section);
        }
        info.put("tripList", tripList);
        return info;
    }

    private static Object name(DynamicObject row, String property) {
        if (!row.containsProperty(property)) {
            return null;
        }
        Object value = row.get(property);
        // A base-data value gives its name; any other value, such as plain text, is passed on as
        // it is.
        return value instanceof DynamicObject ? ((DynamicObject) value).getString("name") : value;
    }

    /**
     * Whether an order was booked on the trip of the request: an order of any kind that carries the
     * request's number (oabillnum) and the trip's id (tripid).
     */
    public static boolean checkTripExistOrder(Long billId, Long entryId) {
        DynamicObject bill = QueryServiceHelper.queryOne("er_tripreqbill", "billno",
                new QFilter[]{new QFilter("id", "=", billId)});
        // The bill is read before entryId is checked, and a missing bill also answers false.
        if (bill == null || entryId == null) {
            return false;
        }
        for (TripType type : TripType.values()) {
            // Order entities are queried one at a time until one holds a match. tripid is stored
            // as text, hence String.valueOf.
            if (QueryServiceHelper.exists(type.getOrder(), new QFilter[]{
                new QFilter("oabillnum", "=", bill.getString("billno")),
                new QFilter("tripid", "=", String.valueOf(entryId))})) {
                return true;
            }
        }
        return false;
    }

    /** Opens the order bill of the order number in view status. */
    public static void openOrderBill(String ordernum, String orderformid, IFormView view) {
        DynamicObject order = QueryServiceHelper.queryOne(orderformid, "id",
                new QFilter[]{new QFilter("ordernum", "=", ordernum)});
        if (order == null) {
            view.showTipNotification(String.format(ResManager.loadKDString("订单%s不存在。", "TripCommonUtil_1",
                    "fi-er-business"), ordernum));
            return;
        }
        ShowPageUtils.openLinkedForm(order.get("id"), orderformid, view);
    }

    /** Pushes a trip request to a supplier. */
    public static void reqPush(String billno, String billId, String server, String type) {
        Map<String, Object> params = new HashMap<>(8);
        params.put("billno", billno);
        params.put("billId", billId);
        params.put("type", type);
        // No port type or mapping number is given, so the mapping is the supplier's one for the
        // er_tripreqbill function. Its result is not used.
        invoke(server, "er_tripreqbill", null, null, params);
    }

    // ------------------------------------------------------------------ supplier pages

    /**
     * Opens the supplier page that the parameters' "key" names (e.g. "corp_hotel"): DiDi through
     * its service, Meituan and the other suppliers through their sign-on address, Gaode through
     * its field mapping.
     */
    public static void openTripPage(IFormView view, Map<String, Object> paraMap) {
        String key = (String) paraMap.get("key");
        Supplier supplier = Supplier.getByControlKey(key);
        if (supplier == null) {
            view.showTipNotification(ResManager.loadKDString("未找到对应服务商。", "TripCommonUtil_2", "fi-er-business"));
            return;
        }
        // The business type is the text after the first "_": "corp_hotel" gives "hotel",
        // "corp_flight_intl" gives "flight_intl". A key without "_", or one starting with it,
        // gives "home".
        String businessType = key.indexOf('_') > 0 ? key.substring(key.indexOf('_') + 1) : "home";
        switch (supplier) {
            case DIDI:
                // A copy is made so the caller's map does not get the view. DiDi is always opened
                // on its car page, whatever the key says.
                Map<String, Object> didiParams = new HashMap<>(paraMap);
                didiParams.put("view", view);
                didiParams.put("businessType", "car");
                TripServiceFactory.getTripService("DiDiTripService").login(didiParams);
                break;
            case GAODE:
                openFieldMappingLogin(view, key, supplier.getValue());
                break;
            default:
                openURL(supplier.getValue(), businessType, paraMap, view);
                break;
        }
    }

    /**
     * Signs the user on at the supplier and opens its page of the business type. A supplier with a
     * trip service signs on through it; for the others the sign-on request goes to the supplier's
     * address directly.
     */
    public static void openURL(String server, String businessType, Map<String, Object> customParam, IFormView view) {
        Map<String, Object> params = new HashMap<>(customParam.size() + 2);
        for (Map.Entry<String, Object> entry : customParam.entrySet()) {
            // Form views are left out of the copy, and the view is added back only for a trip
            // service, so the direct request never carries one.
            if (!(entry.getValue() instanceof IFormView)) {
                params.put(entry.getKey(), entry.getValue());
            }
        }
        params.put("businessType", businessType);
        String serviceName = (String) STAND_TRIP_NAME.get(server);
        ITripService service = serviceName == null ? null : TripServiceFactory.getTripService(serviceName);
        if (service != null) {
            params.put("view", view);
            service.login(params);
            return;
        }
        JSONObject answer = TripSupplierClient.postJsonWithToken(server, "/sso/login", params);
        // A blank or missing "url" in the answer shows the sign-on failure tip instead of opening
        // a page.
        String url = answer.getString("url");
        if (StringUtils.isBlank(url)) {
            view.showTipNotification(ResManager.loadKDString("单点登录失败，请检查服务商配置。", "TripCommonUtil_3", "fi-er-business"));
            return;
        }
        view.openUrl(url);
    }

    /**
     * Signs the user on at a supplier whose sign-on goes through its field mapping: the mapping
     * numbered "SUPPLIER_Login" sends the user and the page control to the supplier, whose answer
     * gives the page address ("url"); the page is opened.
     */
    public static void openFieldMappingLogin(IFormView view, String key, String server) {
        Map<String, Object> params = new HashMap<>(8);
        params.put("key", key);
        params.put("id", RequestContext.get().getCurrUserId());
        // The mapping number is the supplier number with "_Login" added; for supplier "x" it is
        // "x_Login".
        String url = urlOf(invoke(server, "bos_user", null, server + "_Login", params));
        if (StringUtils.isBlank(url)) {
            view.showTipNotification(ResManager.loadKDString("单点登录失败，请检查服务商配置。", "TripCommonUtil_3", "fi-er-business"));
            return;
        }
        view.openUrl(url);
    }

    /** The page address in what a field mapping gave back (the first row of its data), or null. */
    @SuppressWarnings("unchecked")
    private static String urlOf(Object result) {
        // The result is unwrapped step by step. A list gives its first element and an empty list
        // gives null. A map holding "data" is unwrapped again, any other map gives its "url", and
        // anything else gives its text. For example, [{"data": {"url": "u"}}] gives "u".
        Object value = result;
        if (value instanceof List) {
            value = ((List<Object>) value).isEmpty() ? null : ((List<Object>) value).get(0);
        }
        if (value instanceof Map && ((Map<String, Object>) value).containsKey("data")) {
            return urlOf(((Map<String, Object>) value).get("data"));
        }
        if (value instanceof Map) {
            value = ((Map<String, Object>) value).get("url");
        }
        return value == null ? null : value.toString();
    }

    /**
     * Runs the field mapping of a supplier: the mapping (er_trip_fieldmapping) of the supplier whose
     * function is the entity, or the one of the given number, of the given port type ("pull" or
     * "push") when one is given, gives the handler ("class#method") that builds the request from
     * the mapping, calls the supplier and maps the answer. The handler gets the parameters with the
     * mapping under "fieldmap"; what it gives back is given back.
     */
    public static Object invoke(String server, String formId, String portType, String mappingNumber,
            Map<String, Object> params) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("server.number", "=", server));
        // A mapping number takes the place of the function filter; the port type only narrows the
        // search further.
        if (StringUtils.isNotBlank(mappingNumber)) {
            filters.add(new QFilter("number", "=", mappingNumber));
        } else {
            filters.add(new QFilter("function.id", "=", formId));
        }
        if (StringUtils.isNotBlank(portType)) {
            filters.add(new QFilter("porttype", "=", portType));
        }
        DynamicObject fieldmap = BusinessDataServiceHelper.loadSingle(FIELD_MAPPING,
                filters.toArray(new QFilter[filters.size()]));
        if (fieldmap == null) {
            throw new KDBizException(String.format("商旅集成,服务商[%s]未配置[%s]的字段映射。", server,
                    StringUtils.isNotBlank(mappingNumber) ? mappingNumber : formId));
        }
        String classforname = fieldmap.getString("classforname");
        // The handler is "class#method", split at the last "#": "a.b.C#run" calls run on a.b.C.
        // The class needs a public no-argument constructor, and the method must be public and take
        // one Map.
        if (classforname == null || !classforname.contains("#")) {
            throw new KDBizException(String.format("商旅集成,字段映射[%s]的插件格式不正确。", fieldmap.getString("number")));
        }
        Map<String, Object> invokeParams = params == null ? new HashMap<String, Object>() : params;
        // The caller's own map is changed here: it gains "fieldmap", which overwrites any value it
        // had.
        invokeParams.put("fieldmap", fieldmap);
        try {
            Class<?> clazz = Class.forName(classforname.substring(0, classforname.lastIndexOf('#')));
            Object instance = clazz.newInstance();
            Method method = clazz.getMethod(classforname.substring(classforname.lastIndexOf('#') + 1), Map.class);
            return method.invoke(instance, invokeParams);
        } catch (ReflectiveOperationException e) {
            // An error thrown by the handler arrives wrapped, so its cause is taken and the
            // handler's own message reaches the user.
            Throwable cause = e.getCause() == null ? e : e.getCause();
            logger.error(String.format("商旅集成,当前服务商:[%s] 接口请求失败", server), cause);
            throw new KDBizException(String.format("商旅集成,服务商[%s]接口请求失败：%s", server, cause.getMessage()));
        }
    }
}
