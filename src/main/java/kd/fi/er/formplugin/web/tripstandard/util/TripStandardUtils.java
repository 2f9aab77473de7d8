package kd.fi.er.formplugin.web.tripstandard.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.tripstd.context.StdPreCalContext;
import kd.fi.er.business.tripstd.model.TripStandardDetail;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Trip standards of the expense rows of trip bills: the accommodation and allowance standard that
 * holds for the travellers of a row, the seat grades their vehicle standard allows, and how a row
 * shows its standard.
 *
 * Row values are addressed as row curEntryIndex under trip row parentEntryIndex; a negative row
 * index addresses the header (a page that edits one row), a negative parent index a top-level
 * entry.
 */
public class TripStandardUtils {

    /**
     * Tags what the current thread is doing with the standards, e.g. a submit
     * ("AbstractTripStdCtrlPlugin-submit-" + bill number), for the code it calls.
     */
    public static final ThreadLocal<String> threadLocal = new ThreadLocal<>();

    private static final String STD_DETAIL = "stddetail";
    private static final String SEAT_GRADE = "er_seatgradestd";
    /**
     * The attribute whose amount shows per night. All other non-vehicle attributes show per day.
     */
    private static final String ACCOMMODATION = "5";
    /**
     * Must agree with vehicleTypeOf, which maps exactly these attributes to a vehicle type.
     */
    private static final String[] VEHICLE_ATTRIBUTES = {"2", "4", "7"};

    private TripStandardUtils() {
    }

    /**
     * The company a new bill of the current user belongs to.
     */
    public static Long getCurrentUserCompanyId() {
        // The company comes from the defaults of a new bill for this user. When that bill has no
        // company, the result is null.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(userId);
        Object company = billMap.get("company");
        return company == null ? null : ErCommonUtils.getPk(company);
    }

    /**
     * See getAccmodationStdFromPageCache with a pre-calculation context.
     */
    public static List<TripStandardDetail> getAccmodationStdFromPageCache(List<Long> userIds, AbstractFormPlugin formPlugin,
            String mulTraStdCtrType, Object currencyId, Object tripAreaId, DynamicObject expenseItem, Map<String, Object> extMap) {
        return getAccmodationStdFromPageCache(userIds, formPlugin, mulTraStdCtrType, currencyId, tripAreaId, expenseItem, extMap, null);
    }

    /**
     * The accommodation / allowance standard of each traveller for the trip area, one per
     * traveller who has one, the standard in the row's currency preferred. The one that holds for
     * the row comes first: the highest with the multi-traveller rule "max", the lowest with "min",
     * else the first traveller's. The company is the applying company of extMap (applyCompany), or
     * the current user's. The standards a page has looked up are kept in its page cache (by
     * traveller, company and area) for the next rows.
     */
    public static List<TripStandardDetail> getAccmodationStdFromPageCache(List<Long> userIds, AbstractFormPlugin formPlugin,
            String mulTraStdCtrType, Object currencyId, Object tripAreaId, DynamicObject expenseItem, Map<String, Object> extMap,
            StdPreCalContext stdPreCalContext) {
        List<TripStandardDetail> details = new ArrayList<>();
        // No travellers or no trip area gives an empty list, so the caller has no standard to
        // apply.
        if (userIds == null || userIds.isEmpty() || tripAreaId == null) {
            return details;
        }
        // applyCompany wins over the current user's company. A null company id still reaches the
        // service and shows as "null" in the cache key.
        Long companyId = extMap != null && extMap.get("applyCompany") != null
                ? ErCommonUtils.getPk(extMap.get("applyCompany")) : getCurrentUserCompanyId();
        // Without a plugin nothing is cached, and every call searches the rows again.
        IPageCache pageCache = formPlugin == null ? null : formPlugin.getView().getPageCache();
        IErTripStdService stdService = new ErTripStdServiceImp();
        for (Long userId : userIds) {
            DynamicObject row = findStdRow(stdService, pageCache, userId, companyId, tripAreaId, currencyId);
            // Travellers without a standard for the area are skipped. The list can be shorter than
            // userIds, and its positions need not match theirs.
            if (row != null) {
                DynamicObject currency = row.getDynamicObject("currency");
                details.add(new TripStandardDetail(row.getDynamicObject("triparea"), row.getDynamicObject("tripstandardtype"),
                        currency == null ? null : String.valueOf(currency.getPkValue()), row.getBigDecimal("standardamount"),
                        row.getBigDecimal("highseasonstandardamount"), Boolean.FALSE));
            }
        }
        // Any other rule keeps traveller order, so the first traveller with a standard comes
        // first. A missing amount counts as zero, and equal amounts keep traveller order because
        // the sort is stable.
        if (details.size() > 1) {
            Comparator<TripStandardDetail> byAmount = Comparator.comparing(
                    detail -> detail.getStandardamount() == null ? BigDecimal.ZERO : detail.getStandardamount());
            if ("max".equals(mulTraStdCtrType)) {
                details.sort(byAmount.reversed());
            } else if ("min".equals(mulTraStdCtrType)) {
                details.sort(byAmount);
            }
        }
        return details;
    }

    /**
     * The user's standard row for the area, in the currency when there is one; remembered in the
     * page cache by its position among the user's rows.
     */
    private static DynamicObject findStdRow(IErTripStdService stdService, IPageCache pageCache, Long userId, Long companyId,
            Object tripAreaId, Object currencyId) {
        // The rows are fetched even on a cache hit, because the cache holds only a position among
        // them. That position relies on the service returning the user's rows in the same order
        // each time.
        List<DynamicObject> rows = stdService.getTripStdEntryByUserIdAndCompanyId(userId, companyId);
        // A null currency id shows as "null" in the key.
        String cacheKey = "tripstd_accmodation_" + userId + "_" + companyId + "_" + tripAreaId + "_" + currencyId;
        if (pageCache != null && pageCache.get(cacheKey) != null) {
            int index = Integer.parseInt(pageCache.get(cacheKey));
            // A cached -1 means no row was found. An out-of-range position also gives null.
            return index >= 0 && index < rows.size() ? rows.get(index) : null;
        }
        int found = -1;
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject area = rows.get(i).getDynamicObject("triparea");
            // Ids are compared as strings so that Long and String keys match.
            if (area == null || !Objects.equals(String.valueOf(area.getPkValue()), String.valueOf(tripAreaId))) {
                continue;
            }
            DynamicObject currency = rows.get(i).getDynamicObject("currency");
            boolean sameCurrency = currency != null && Objects.equals(String.valueOf(currency.getPkValue()), String.valueOf(currencyId));
            // The first row of the area is taken unless a row in the requested currency follows.
            // The loop stops at the first currency match. Example: rows A (area, other currency)
            // and B (area, requested currency) give B; A alone gives A.
            if (found < 0 || sameCurrency) {
                found = i;
            }
            if (sameCurrency) {
                break;
            }
        }
        if (pageCache != null) {
            // A miss (-1) is cached too, so a missing standard is not searched again on this page.
            pageCache.put(cacheKey, String.valueOf(found));
        }
        return found < 0 ? null : rows.get(found);
    }

    /**
     * See getVhcSeatGradeStd with a pre-calculation context.
     */
    public static Map<Object, DynamicObject> getVhcSeatGradeStd(List<Long> userList, Long companyId, String attribute,
            IPageCache pageCache, AbstractFormPlugin formPlugin, Map<String, Object> map) {
        return getVhcSeatGradeStd(userList, companyId, attribute, pageCache, formPlugin, map, null);
    }

    /**
     * The seat grades (by id) the travellers' vehicle standard allows for the vehicle of the
     * expense item attribute: a grade allowed to any of them. Their names go into map under
     * stddetail. The answer is kept in the page cache.
     */
    public static Map<Object, DynamicObject> getVhcSeatGradeStd(List<Long> userList, Long companyId, String attribute,
            IPageCache pageCache, AbstractFormPlugin formPlugin, Map<String, Object> map, StdPreCalContext stdPreCalContext) {
        Map<Object, DynamicObject> grades = new LinkedHashMap<>();
        // A non-vehicle attribute returns an empty map and leaves map untouched, so stddetail is
        // not written.
        String vehicleType = vehicleTypeOf(attribute);
        if (vehicleType == null || userList == null || userList.isEmpty()) {
            return grades;
        }
        // Nulls are dropped, and ids are sorted and deduplicated, so the key does not depend on
        // order or repeats. Example: [3, 1, 3] and [1, 3] both give "1,3".
        List<Long> users = userList.stream().filter(Objects::nonNull).sorted().distinct().collect(Collectors.toList());
        String cacheKey = "tripstd_vehicle_" + companyId + "_" + attribute + "_" + StringUtils.join(users, ",");
        String cached = pageCache == null ? null : pageCache.get(cacheKey);
        List<Object> gradeIds = new ArrayList<>();
        if (cached != null) {
            // A cached empty string means no grades, and the standard is not looked up again.
            if (!cached.isEmpty()) {
                // Cached ids come back as strings, while fresh ones are key objects. Both go
                // through toString below.
                gradeIds.addAll(Arrays.asList((Object[]) cached.split(",")));
            }
        } else {
            IErTripStdService stdService = new ErTripStdServiceImp();
            for (Long userId : users) {
                DynamicObject std = stdService.getVehicleStdByUserIdAndVehicleType(userId, vehicleType, companyId);
                // A grade allowed to any traveller counts, kept in first-seen order without
                // repeats.
                for (Object gradeId : gradeIdsOf(std, attribute)) {
                    if (!gradeIds.contains(gradeId)) {
                        gradeIds.add(gradeId);
                    }
                }
            }
            if (pageCache != null) {
                pageCache.put(cacheKey, StringUtils.join(gradeIds, ","));
            }
        }
        if (!gradeIds.isEmpty()) {
            // Ids must be numeric. Long.valueOf throws NumberFormatException otherwise.
            List<Long> ids = gradeIds.stream().map(id -> Long.valueOf(id.toString())).collect(Collectors.toList());
            // Map order follows the load result, and ids with no grade left are dropped.
            DynamicObject[] loaded = BusinessDataServiceHelper.load(SEAT_GRADE, "id,number,name,attribute",
                    new QFilter[]{new QFilter("id", "in", ids)});
            for (DynamicObject grade : loaded) {
                grades.put(grade.getPkValue(), grade);
            }
        }
        if (map != null) {
            // With no grades, stddetail becomes an empty string and replaces any earlier text.
            map.put(STD_DETAIL, grades.values().stream().map(grade -> grade.getString("name")).collect(Collectors.joining("、")));
        }
        return grades;
    }

    private static String vehicleTypeOf(String attribute) {
        if ("2".equals(attribute)) {
            return "air";
        }
        if ("4".equals(attribute)) {
            return "train";
        }
        if ("7".equals(attribute)) {
            return "ship";
        }
        return null;
    }

    /**
     * The seat grade ids a vehicle standard allows: its cabin rows, else its cabin names matched
     * with the seat grades of the vehicle.
     */
    private static List<Object> gradeIdsOf(DynamicObject std, String attribute) {
        List<Object> ids = new ArrayList<>();
        if (std == null) {
            return ids;
        }
        // Cabin rows are used only when the standard's type has a cabin collection. Empty cabin
        // rows fall back to cabinstr.
        if (std.getDataEntityType().getProperties().containsKey("cabin") && std.get("cabin") instanceof DynamicObjectCollection) {
            for (DynamicObject row : std.getDynamicObjectCollection("cabin")) {
                DynamicObject grade = row.getDynamicObject("fbasedataid");
                if (grade != null) {
                    ids.add(grade.getPkValue());
                }
            }
            if (!ids.isEmpty()) {
                return ids;
            }
        }
        String cabinstr = std.getString("cabinstr");
        if (StringUtils.isBlank(cabinstr)) {
            return ids;
        }
        // cabinstr holds names separated by commas; they are trimmed and empty ones dropped, so
        // "A, ,B" gives [A, B]. Names match exactly, and only grades of this vehicle's attribute
        // count.
        List<String> names = Arrays.stream(cabinstr.split(",")).map(String::trim).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        DynamicObject[] grades = BusinessDataServiceHelper.load(SEAT_GRADE, "id,name,attribute",
                new QFilter[]{new QFilter("name", "in", names), new QFilter("attribute", "=", attribute)});
        for (DynamicObject grade : grades) {
            ids.add(grade.getPkValue());
        }
        return ids;
    }

    /**
     * A row is over its vehicle standard when it takes a seat grade the standard does not allow.
     * Without a standard, or without seat grades, it is not.
     */
    public static boolean isOverVhcStd(DynamicObjectCollection entrySeatGrade, DynamicObjectCollection seatGradeStd) {
        // Without a standard nothing counts as over, so an empty allowed list does not flag every
        // grade.
        if (entrySeatGrade == null || entrySeatGrade.isEmpty() || seatGradeStd == null || seatGradeStd.isEmpty()) {
            return false;
        }
        // Both sides are compared as id strings. A row may be a multi-base-data row (fbasedataid)
        // or the grade itself.
        List<String> allowed = seatGradeStd.stream().map(TripStandardUtils::gradeIdOf).filter(Objects::nonNull).collect(Collectors.toList());
        for (DynamicObject row : entrySeatGrade) {
            String gradeId = gradeIdOf(row);
            // A row without a grade never counts as over.
            if (gradeId != null && !allowed.contains(gradeId)) {
                return true;
            }
        }
        return false;
    }

    private static String gradeIdOf(DynamicObject row) {
        DynamicObject grade = row.getDataEntityType().getProperties().containsKey("fbasedataid") ? row.getDynamicObject("fbasedataid") : row;
        return grade == null ? null : String.valueOf(grade.getPkValue());
    }

    private static boolean hasField(IDataModel model, String key) {
        return model.getProperty(key) != null;
    }

    private static void setRowValue(IDataModel model, String key, Object value, int curEntryIndex, int parentEntryIndex) {
        // Fields the page lacks are skipped silently, so the same calls serve forms with different
        // fields.
        if (!hasField(model, key)) {
            return;
        }
        // A negative row index sets the header. A negative parent index sets a top-level entry.
        if (curEntryIndex < 0) {
            model.setValue(key, value);
        } else if (parentEntryIndex < 0) {
            model.setValue(key, value, curEntryIndex);
        } else {
            model.setValue(key, value, curEntryIndex, parentEntryIndex);
        }
    }

    /**
     * The row keeps the description of the standard that holds for it.
     */
    public static void setStdDetail(IDataModel model, TripStandardDetail tripStdDetail, int curEntryIndex, int parentEntryIndex) {
        String detail = "";
        if (tripStdDetail != null) {
            BigDecimal high = tripStdDetail.getHighSeasonStandardamount();
            // The high-season description is used only when the high-season amount is positive.
            detail = high != null && high.compareTo(BigDecimal.ZERO) > 0 ? tripStdDetail.getStdAndHighSeasonDetailDes()
                    : tripStdDetail.getStdDetailDes();
        }
        setRowValue(model, STD_DETAIL, detail == null ? "" : detail, curEntryIndex, parentEntryIndex);
    }

    /**
     * The row keeps the description of its vehicle standard that getVhcSeatGradeStd put into map.
     */
    public static void setStdDetail(IDataModel model, Map<String, Object> map, int curEntryIndex, int parentEntryIndex) {
        Object detail = map == null ? null : map.get(STD_DETAIL);
        setRowValue(model, STD_DETAIL, detail == null ? "" : detail.toString(), curEntryIndex, parentEntryIndex);
    }

    /**
     * The row is no longer held to an accommodation / allowance standard.
     */
    public static void resetStdDetail(IDataModel model, int curEntryIndex, int parentEntryIndex) {
        // Amounts are set to zero, not null.
        setRowValue(model, "tripstandardamount", BigDecimal.ZERO, curEntryIndex, parentEntryIndex);
        setRowValue(model, "hightripstandardamount", BigDecimal.ZERO, curEntryIndex, parentEntryIndex);
        setRowValue(model, STD_DETAIL, "", curEntryIndex, parentEntryIndex);
    }

    /**
     * What the standard lookups of a row need to know beside its travellers: the page, where the
     * row is, and the row's expense item and dates.
     */
    public static Map<String, Object> buildExtMap(IFormView view, DynamicObject entry, int parentEntryIndex, int curEntryIndex) {
        Map<String, Object> map = new HashMap<>(8);
        map.put("formId", view.getEntityId());
        map.put("parentEntryIndex", parentEntryIndex);
        map.put("curEntryIndex", curEntryIndex);
        if (entry != null) {
            // A key is absent when the row has no such field. It holds null when the field is
            // empty.
            for (String key : new String[]{"expenseitem", "startdate", "enddate", "happendate"}) {
                if (entry.getDataEntityType().getProperties().containsKey(key)) {
                    map.put(key, entry.get(key));
                }
            }
        }
        return map;
    }

    /**
     * How the row shows its standard: the amount per night (accommodation) or per day (allowance)
     * with the standard currency's sign; for vehicles the allowed seat grades.
     */
    public static String getTripStdShowInfoByDetailEntry(DynamicObject entry, String attribute) {
        // A null attribute is not a vehicle and falls through to the amount.
        if (Arrays.asList(VEHICLE_ATTRIBUTES).contains(attribute)) {
            if (!entry.getDataEntityType().getProperties().containsKey("stdseatgrade")) {
                return "";
            }
            return entry.getDynamicObjectCollection("stdseatgrade").stream()
                    .map(row -> row.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull)
                    .map(grade -> grade.getString("name"))
                    .collect(Collectors.joining("、"));
        }
        return getTripStdShowInfoByDetailEntry("", entry, attribute, "tripstandardamount");
    }

    /**
     * prefix and the amount of amountField with the standard currency's sign and unit; empty when
     * the row has no such amount.
     */
    public static String getTripStdShowInfoByDetailEntry(String prefix, DynamicObject entry, String attribute, String amountField) {
        if (entry == null || !entry.getDataEntityType().getProperties().containsKey(amountField)) {
            return "";
        }
        BigDecimal amount = entry.getBigDecimal(amountField);
        // A zero or negative standard shows nothing.
        if (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0) {
            return "";
        }
        DynamicObject currency = null;
        // The standard's currency is preferred over the row's currency.
        if (entry.getDataEntityType().getProperties().containsKey("stdentrycurrency")) {
            currency = entry.getDynamicObject("stdentrycurrency");
        }
        if (currency == null && entry.getDataEntityType().getProperties().containsKey("entrycurrency")) {
            currency = entry.getDynamicObject("entrycurrency");
        }
        String sign = currency == null || currency.getString("sign") == null ? "" : currency.getString("sign");
        // Without a currency the precision is 2. Example: 350.456 with sign ¥ and attribute 5
        // shows "¥350.46/晚".
        int precision = currency == null ? 2 : currency.getInt("amtprecision");
        String unit = ACCOMMODATION.equals(attribute)
                ? ResManager.loadKDString("/晚", "TripStandardUtils_0", "fi-er-formplugin")
                : ResManager.loadKDString("/天", "TripStandardUtils_1", "fi-er-formplugin");
        // toPlainString keeps exponent notation out of the text, so 1E+3 shows as 1000.
        return (prefix == null ? "" : prefix) + sign + amount.setScale(precision, RoundingMode.HALF_UP).toPlainString() + unit;
    }

    /**
     * The key rows are summed up by: the values of the properties, base data by id.
     */
    public static String fetchGroupKey(Object entry, String... propertyNames) {
        // Anything that is not a DynamicObject gives "", so all such rows share one key.
        if (!(entry instanceof DynamicObject)) {
            return "";
        }
        DynamicObject row = (DynamicObject) entry;
        List<String> parts = new ArrayList<>(propertyNames.length);
        for (String name : propertyNames) {
            // An absent property and a null value both give "null". Example: expense item id 12
            // and currency 1 give "12|1".
            Object value = row.getDataEntityType().getProperties().containsKey(name) ? row.get(name) : null;
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            parts.add(String.valueOf(value));
        }
        return String.join("|", parts);
    }
}
