package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.er.business.daily.service.model.CurrencyBO;
import kd.fi.er.model.EntityInfo;

/**
 * Common helpers of the expense application: primary keys, the application parameters of an
 * organisation, the application cache and small view helpers.
 */
public class ErCommonUtils {

    /**
     * Application parameters: as the parameter form saves them, one record per application and
     * organisation, a field per parameter. A parameter that an organisation does not set is taken
     * from the root organisation, then from the defaults below.
     */
    public static final String PARAMETER_ENTITY = "er_appparameter";
    public static final String APP_EM = "em";
    public static final String APP_FA = "fa";

    private static final String BATCH_EXCEL_IMPORT_EXPENSE_ENTRY = "isBatchExcelImportExpenseEntry";

    /**
     * These are used only when neither the organisation nor the root sets the parameter.
     * Parameters not listed default to null. The values are text, like saved values.
     */
    private static final Map<String, Object> EM_DEFAULTS = new HashMap<>();

    static {
        EM_DEFAULTS.put("er010", "0");
        EM_DEFAULTS.put("relatapplybillfilterrange", "0");
        EM_DEFAULTS.put("expensesassumeshowtypes", "0");
        EM_DEFAULTS.put("costorgusemode", "0");
        EM_DEFAULTS.put("costcenterselect", "0");
        EM_DEFAULTS.put("enablecostcompanyedit", "0");
        EM_DEFAULTS.put("empquotaapplicablebill", "");
        EM_DEFAULTS.put("deptquotaapplicablebill", "");
        EM_DEFAULTS.put("tripdateselectrange", "0");
        EM_DEFAULTS.put("scopeofmultireimburser", "0");
    }

    /** The application cache: values shared by every page of the application. */
    private static final Map<String, Object> APP_CACHE = new ConcurrentHashMap<>();

    private ErCommonUtils() {
    }

    /**
     * The primary key, as a Long, of a base-data object, a number or a numeric string; null for
     * anything else.
     */
    public static Long getPk(Object obj) {
        if (obj == null) {
            return null;
        }
        Object pk = obj;
        if (obj instanceof DynamicObject) {
            pk = ((DynamicObject) obj).getPkValue();
        }
        // A Long is returned as the same object.
        if (pk instanceof Long) {
            return (Long) pk;
        }
        if (pk instanceof Number) {
            // Other numbers are truncated; for example, 12.9 gives 12.
            return ((Number) pk).longValue();
        }
        // Only digit strings convert, so "-5" and "1.0" give null. A digit string beyond the Long
        // range makes Long.valueOf throw.
        if (pk instanceof String && StringUtils.isNumeric(((String) pk).trim()) && !((String) pk).trim().isEmpty()) {
            return Long.valueOf(((String) pk).trim());
        }
        return null;
    }

    /** The value to put into a model field: a base-data object by its primary key, anything else as is. */
    public static Object getObjectValue(Object value) {
        if (value instanceof DynamicObject) {
            // Model fields of base data take the primary key, not the object.
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    // ---------------------------------------------------------------- parameters

    /** The expense parameter of the organisation. */
    public static Object getEMParameter(Long orgId, String name) {
        // A name missing from the defaults gives null when nothing is set.
        return getAppParameter(APP_EM, orgId, name, EM_DEFAULTS.get(name));
    }

    /** The fixed-asset parameter of the organisation. */
    public static Object getFAParameter(Long orgId, String name) {
        // Fixed-asset parameters have no defaults here, so an unset one is null.
        return getAppParameter(APP_FA, orgId, name, null);
    }

    /** Sets the expense parameter of the organisation; parameters are kept as text, as the setting form holds them. */
    public static void saveEMParameter(Long orgId, String name, Object value) {
        // A null organisation or a blank name writes nothing.
        if (orgId == null || StringUtils.isBlank(name)) {
            return;
        }
        QFilter filter = new QFilter("app", "=", APP_EM).and(new QFilter("org", "=", orgId));
        // Only the needed fields are loaded. If several records exist for the organisation, the
        // first is updated.
        DynamicObject[] rows = BusinessDataServiceHelper.load(PARAMETER_ENTITY, "id,app,org," + name, new QFilter[] {filter});
        DynamicObject row;
        if (rows != null && rows.length > 0) {
            row = rows[0];
        } else {
            // An organisation without a record gets a new one for this application.
            row = BusinessDataServiceHelper.newDynamicObject(PARAMETER_ENTITY);
            row.set("app", APP_EM);
            row.set("org", BusinessDataServiceHelper.loadSingle(orgId, "bos_org"));
        }
        // Values are stored as text. For example, true becomes "true", which toBoolean reads back
        // as true. Null empties the field, so the root value or the default applies again.
        row.set(name, value == null ? null : String.valueOf(value));
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    static Object getAppParameter(String app, Long orgId, String name, Object defaultValue) {
        if (StringUtils.isBlank(name)) {
            return defaultValue;
        }
        // The organisation and the root are read in one query. When they are the same, the set
        // holds one id.
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        Set<Long> orgIds = new HashSet<>(2);
        orgIds.add(rootOrgId);
        if (orgId != null) {
            orgIds.add(orgId);
        }
        QFilter filter = new QFilter("app", "=", app).and(new QFilter("org", "in", orgIds));
        // The name is joined into the field list and aliased "value", so it must be a field of the
        // parameter entity.
        DynamicObjectCollection rows = QueryServiceHelper.query(PARAMETER_ENTITY, "org," + name + " value", new QFilter[] {filter});
        Object rootValue = null;
        boolean rootSet = false;
        for (DynamicObject row : rows) {
            long rowOrg = row.getLong("org");
            // Null or an empty string means not set, so the lookup falls through to the root or
            // the default.
            if (row.get("value") == null || "".equals(row.get("value"))) {
                // a parameter that the organisation's record leaves empty is not set there
                continue;
            }
            // The organisation's own value wins at once, in whatever order the rows arrive.
            if (orgId != null && rowOrg == orgId.longValue()) {
                return row.get("value");
            }
            // The root value is only held, because the organisation's row may still come later.
            if (rowOrg == rootOrgId) {
                rootValue = row.get("value");
                rootSet = true;
            }
        }
        return rootSet ? rootValue : defaultValue;
    }

    static String getEMParameterString(Long orgId, String name) {
        Object value = getEMParameter(orgId, name);
        return value == null ? null : value.toString();
    }

    static boolean getEMParameterBoolean(Long orgId, String name) {
        return toBoolean(getEMParameter(orgId, name));
    }

    static int getEMParameterInt(Long orgId, String name, int defaultValue) {
        return toInt(getEMParameter(orgId, name), defaultValue);
    }

    static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Any number whose int value is non-zero is true; for example, 0.5 truncates to 0 and
            // is false.
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            String str = ((String) value).trim();
            // Only "true" in any case, or "1", is true; "yes" and "2" are false.
            return "true".equalsIgnoreCase(str) || "1".equals(str);
        }
        return false;
    }

    static int toInt(Object value, int defaultValue) {
        if (value instanceof Number) {
            // Decimals are truncated, not rounded.
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof String && StringUtils.isNotBlank((String) value)) {
            try {
                // Text that does not parse, such as "1.5", falls back to the default.
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /** Whether only leaf companies may be chosen as cost company (a parameter of the root organisation). */
    public static boolean costcompanyonlyleaf() {
        // This is read for the root organisation only, so a company's own setting has no effect
        // here.
        return getEMParameterBoolean(OrgUnitServiceHelper.getRootOrgId(), "costcompanyonlyleaf");
    }

    /** How the cost center is chosen: 0 from the cost center tree of the company, else any cost center. */
    public static int getCostCenterSelect(Long companyId) {
        return getEMParameterInt(companyId, "costcenterselect", 0);
    }

    /** How cost centers are used: "0" not used; other modes take the cost center with the cost department. */
    public static String getCostOrgUseMode(Long companyId) {
        String mode = getEMParameterString(companyId, "costorgusemode");
        // Blank is treated as "0", the same as the default.
        return StringUtils.isBlank(mode) ? "0" : mode;
    }

    /** How the expense-bearing company and department show on the bill. */
    public static int getExpenseAssumeShowTypes(Long companyId) {
        return getEMParameterInt(companyId, "expensesassumeshowtypes", 0);
    }

    /** The write-off (loan check) type of the company: the parameter "er010". */
    public static Object getLoanCheckType(Long companyId) {
        return getEMParameter(companyId, "er010");
    }

    /** Which trip dates may be chosen on a trip request ("1": none before today). */
    public static String getTripDateSelectRange(Long companyId) {
        return getEMParameterString(companyId, "tripdateselectrange");
    }

    /** Whether tax and tax rate of an expense may be edited. */
    public static boolean isAllowEditTaxAndTaxrate(Long companyId) {
        return getEMParameterBoolean(companyId, "allowedittaxandtaxrate");
    }

    /** Whether the expense item is proposed from the invoice. */
    public static boolean isEnableIntelligentExpenseItem(Long companyId) {
        return getEMParameterBoolean(companyId, "intelligentexpenseitem");
    }

    /** Whether the company stores no receive information on bills of this type. */
    public static boolean storageLimits(Long companyId, String billType) {
        String value = getEMParameterString(companyId, "storagelimits");
        if (StringUtils.isBlank(value) || StringUtils.isBlank(billType)) {
            return false;
        }
        // Spaces are removed before splitting, so "a, b" matches "b". Matching is exact and
        // case-sensitive.
        List<String> billTypes = Arrays.asList(StringUtils.split(value.replace(" ", ""), ','));
        return billTypes.contains(billType);
    }

    /**
     * The field on a bill whose organisation gives the trip areas (configured with
     * "triparea.orgtype", else the company).
     */
    public static String getTripAreaOrgType() {
        String orgType = ErStdConfig.get("triparea.orgtype");
        return StringUtils.isBlank(orgType) ? "company" : orgType;
    }

    // ---------------------------------------------------------------- application cache

    @SuppressWarnings("unchecked")
    public static <T> T getKeyValueFromAppCache(String key, Class<T> type) {
        if (key == null) {
            return null;
        }
        Object value = APP_CACHE.get(key);
        // A value of another type reads as absent instead of failing the cast.
        if (value == null || !type.isInstance(value)) {
            return null;
        }
        return (T) value;
    }

    public static void putKeyValueToAppCache(String key, Object value) {
        if (key == null) {
            return;
        }
        // Putting null removes the key, since ConcurrentHashMap does not accept null values.
        if (value == null) {
            APP_CACHE.remove(key);
        } else {
            APP_CACHE.put(key, value);
        }
    }

    public static void removeKeyFromAppCache(String key) {
        if (key != null) {
            APP_CACHE.remove(key);
        }
    }

    // ---------------------------------------------------------------- page helpers

    public static void setIsBatchExcelImportExpenseEnry(IPageCache pageCache, boolean isBatch) {
        if (isBatch) {
            pageCache.put(BATCH_EXCEL_IMPORT_EXPENSE_ENTRY, "true");
        } else {
            // The key is removed instead of storing "false", so an absent key and false read the
            // same.
            pageCache.remove(BATCH_EXCEL_IMPORT_EXPENSE_ENTRY);
        }
    }

    public static boolean isBatchExcelImportExpenseEnry(IPageCache pageCache) {
        return "true".equals(pageCache.get(BATCH_EXCEL_IMPORT_EXPENSE_ENTRY));
    }

    /** Gives a new bill its primary key before anything is linked to it. */
    public static Long genBillIdIfNotExist(IDataModel model) {
        DynamicObject bill = model.getDataEntity();
        Long billId = getPk(bill.getPkValue());
        // No key, or 0, means the bill has no id yet. An id is generated for the entity so that
        // linked rows can refer to it before saving.
        if (billId == null || billId.longValue() == 0L) {
            billId = ORM.create().genLongId(bill.getDataEntityType().getName());
            bill.set("id", billId);
        }
        return billId;
    }

    /** Writes the value into a field that is not saved, leaving the bill unchanged. */
    public static void setValueWithoutDBField(IDataModel model, String key, Object value) {
        // Keys that are not fields of the model are skipped.
        if (model.getProperty(key) == null) {
            return;
        }
        // The value is set between beginInit and endInit, and the changed flag is restored
        // afterwards, so the bill does not become dirty.
        boolean changed = model.getDataChanged();
        model.beginInit();
        model.setValue(key, value);
        model.endInit();
        model.setDataChanged(changed);
    }

    public static void updateView(IFormView view, int rowIndex, String[] keys) {
        if (view == null || keys == null) {
            return;
        }
        for (String key : keys) {
            view.updateView(key, rowIndex);
        }
    }

    /**
     * Sets the dealing unit of the bill: the unit of the bill's payer type whose master id is the
     * given one.
     */
    public static void setDealUnit(IFormView view, Long masterId) {
        if (view == null || masterId == null) {
            return;
        }
        IDataModel model = view.getModel();
        Object payerType = model.getValue("billpayertype");
        // A blank payer type defaults to supplier units.
        String unitType = payerType == null || StringUtils.isBlank(payerType.toString()) ? "bd_supplier" : payerType.toString();
        DynamicObject unit = QueryServiceHelper.queryOne(unitType, "id", new QFilter[] {new QFilter("masterid", "=", masterId)});
        // When no unit has that master id, the master id itself is used as the unit id.
        Long unitId = unit == null ? masterId : Long.valueOf(unit.getLong("id"));
        model.setValue("billpayerid", unitId);
    }

    public static Date getDateFromLocalDate(LocalDate localDate) {
        if (localDate == null) {
            return null;
        }
        // The date is midnight in the server's default time zone.
        return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** The full address of the user's picture, or null when the user has none. */
    public static String getUserImageFullPath(Long userId) {
        if (userId == null) {
            return null;
        }
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "picturefield", new QFilter[] {new QFilter("id", "=", userId)});
        if (user == null) {
            return null;
        }
        String picture = user.getString("picturefield");
        if (StringUtils.isBlank(picture)) {
            return null;
        }
        // Absolute http and https addresses are returned unchanged; other values are resolved
        // through UrlService.
        if (picture.startsWith("http://") || picture.startsWith("https://")) {
            return picture;
        }
        return UrlService.getImageFullUrl(picture);
    }

    /** The amount with the currency's sign, in thousands with the currency's decimals. */
    public static String getMoneyStringWithSymbol(BigDecimal amount, CurrencyBO currency) {
        BigDecimal value = amount == null ? BigDecimal.ZERO : amount;
        // Without a currency, the amount gets two decimals and no sign.
        int precision = currency == null ? 2 : currency.getAmtPrecision();
        String sign = currency == null || currency.getSign() == null ? "" : currency.getSign();
        StringBuilder pattern = new StringBuilder("#,##0");
        if (precision > 0) {
            pattern.append('.');
            for (int i = 0; i < precision; i++) {
                pattern.append('0');
            }
        }
        DecimalFormat format = new DecimalFormat(pattern.toString());
        // setScale rounds HALF_UP first, so DecimalFormat's own rounding never applies. For
        // example, precision 2 turns 1234.565 into "1,234.57". A negative precision is treated as
        // 0.
        return sign + format.format(value.setScale(Math.max(precision, 0), RoundingMode.HALF_UP));
    }

    /**
     * Whether the bill has a downstream bill of the given kinds that is still on its way: a bill
     * of the entity, whose entry's source field names this bill and whose status is one of the
     * listed ones.
     */
    public static boolean isHasOnWayDownBill(String entityId, Long billId, List<EntityInfo> entityInfos) {
        if (billId == null || entityInfos == null || entityInfos.isEmpty()) {
            return false;
        }
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(entityId, new Long[] {billId});
        for (EntityInfo info : entityInfos) {
            String targetEntity = info.getEntityName();
            // Entities with no tracked downstream bills are skipped.
            if (targetBills == null || !targetBills.containsKey(targetEntity)) {
                continue;
            }
            Set<Long> targetIds = targetBills.get(targetEntity);
            if (targetIds == null || targetIds.isEmpty()) {
                continue;
            }
            QFilter filter = new QFilter("id", "in", targetIds);
            String[] statuses = info.getStatusName();
            // No listed statuses means any status counts as on its way.
            if (statuses != null && statuses.length > 0) {
                filter.and(new QFilter("billstatus", "in", Arrays.asList(statuses)));
            }
            if (StringUtils.isNotBlank(info.getEntryName()) && StringUtils.isNotBlank(info.getSourceName())) {
                // The source restriction needs both the entry and the source field; otherwise any
                // tracked bill of the entity counts.
                filter.and(new QFilter(info.getEntryName() + "." + info.getSourceName(), "=", billId));
            }
            // The first match returns, so the order of the infos affects only how many queries
            // run.
            if (QueryServiceHelper.exists(targetEntity, new QFilter[] {filter})) {
                return true;
            }
        }
        return false;
    }
}
