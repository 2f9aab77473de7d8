package kd.fi.er.business.amount.control.feestandard;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * Fee standards (er_standard): the amount an expense item may cost for a business item
 * (er_standard_type) and its dimensions (the bill fields that the standard is set by), and how
 * the expense rows of a bill compare with them.
 */
public class FeeStandardHelper {

    private static final String ENTITY_STANDARD = "er_standard";
    private static final String ENTITY_STANDARD_TYPE = "er_standard_type";
    /**
     * Prefix of the refresh marks in the thread cache. Row 3 gives "er_feestand_refresh_3", and
     * all rows give "er_feestand_refresh_-1".
     */
    private static final String REFRESH_KEY = "er_feestand_refresh_";

    // ---------------------------------------------------------------- business items

    public static DynamicObject queryBizItem(String number) {
        // A blank number returns null without a query.
        if (StringUtils.isBlank(number)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(ENTITY_STANDARD_TYPE,
            "id,number,name,dimensionentry.fieldkey", new QFilter[]{new QFilter("number", "=", number)});
    }

    /**
     * Same lookup as queryBizItem.
     */
    public static DynamicObject queryStandardType(String number) {
        return queryBizItem(number);
    }

    /**
     * The bill fields that the standards of a business item are set by.
     */
    public static List<String> collectDimension(DynamicObject bizItem) {
        List<String> dimensions = new ArrayList<>();
        if (bizItem == null) {
            return dimensions;
        }
        // The object is reused when it already carries dimensionentry; otherwise the business item
        // is loaded from cache by its key.
        DynamicObject type = bizItem.getDataEntityType().getProperties().containsKey("dimensionentry") ? bizItem
            : BusinessDataServiceHelper.loadSingleFromCache(bizItem.getPkValue(), ENTITY_STANDARD_TYPE);
        if (type == null || !type.getDataEntityType().getProperties().containsKey("dimensionentry")) {
            return dimensions;
        }
        for (DynamicObject row : type.getDynamicObjectCollection("dimensionentry")) {
            String fieldKey = row.getString("fieldkey");
            // Blank keys are skipped and each key is kept once, in row order.
            if (StringUtils.isNotBlank(fieldKey) && !dimensions.contains(fieldKey)) {
                dimensions.add(fieldKey);
            }
        }
        return dimensions;
    }

    /**
     * The dimensions of the parent bill's business item that sit on its header.
     */
    public static List<String> getHeadPropDimensions(IFormView view) {
        IDataModel model = view.getModel();
        List<String> headDimensions = new ArrayList<>();
        for (String dimension : collectDimension((DynamicObject) model.getValue("bizitem"))) {
            if (headProp(model, dimension)) {
                headDimensions.add(dimension);
            }
        }
        return headDimensions;
    }

    /** whether a field sits on the bill's header */
    public static boolean headProp(IDataModel model, String propName) {
        // Entry fields are not properties of the header type, so they answer false.
        return model.getDataEntity(true).getDataEntityType().getProperties().containsKey(propName);
    }

    /** whether the bill holds any dimension of its business item on its header */
    public static boolean existHeadProp(IDataModel model) {
        // Forms without a bizitem field have no dimensions to test.
        if (model.getProperty("bizitem") == null) {
            return false;
        }
        for (String dimension : collectDimension((DynamicObject) model.getValue("bizitem"))) {
            if (headProp(model, dimension)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- standards

    private static QFilter standardFilter(Object company, DynamicObject bizItem) {
        // Only enabled standards are matched.
        QFilter filter = new QFilter("enable", "=", "1");
        if (bizItem != null) {
            // Without a business item, the standards of all business items are taken.
            filter = filter.and(new QFilter("stardardtype", "=", bizItem.getPkValue()));
        }
        Long companyId = ErCommonUtils.getPk(company);
        // A null or zero company adds no use-org filter, so standards of every company match. A
        // null base data filter is skipped the same way.
        if (companyId != null && companyId != 0L) {
            QFilter useFilter = BaseDataServiceHelper.getBaseDataFilter(ENTITY_STANDARD, companyId);
            if (useFilter != null) {
                filter = filter.and(useFilter);
            }
        }
        return filter;
    }

    /** whether the company keeps standards for the business item */
    public static Boolean isOpenFeeStand(DynamicObject bizItem, Long companyId) {
        if (bizItem == null) {
            return Boolean.FALSE;
        }
        // A null business item answers false without a query.
        return kd.bos.servicehelper.QueryServiceHelper.exists(ENTITY_STANDARD, new QFilter[]{standardFilter(companyId, bizItem)});
    }

    /** the standards the company keeps for a business item */
    public static Collection<DynamicObject> queryFeeStandard(DynamicObject company, DynamicObject bizItem) {
        return BusinessDataServiceHelper.loadFromCache(ENTITY_STANDARD, new QFilter[]{standardFilter(company, bizItem)}).values();
    }

    /** the standards the company keeps for a business item, an expense item and a currency */
    public static Collection<DynamicObject> queryFeeStandard(DynamicObject company, DynamicObject currency, DynamicObject expenseItem,
        DynamicObject bizItem) {
        QFilter filter = standardFilter(company, bizItem);
        if (expenseItem != null) {
            filter = filter.and(new QFilter("expenseitem", "=", expenseItem.getPkValue()));
        }
        if (currency != null) {
            filter = filter.and(new QFilter("currency", "=", currency.getPkValue()));
        }
        return BusinessDataServiceHelper.loadFromCache(ENTITY_STANDARD, new QFilter[]{filter}).values();
    }

    /** the standards of the current user's company */
    public static List<DynamicObject> queryMyFeeStandard() {
        Long companyId = CommonServiceHelper.getCompanyIdByUserId(CommonServiceHelper.getCurrentUserID());
        if (companyId == null) {
            // This empty result is immutable; a found company gets a new, changeable list.
            return Collections.emptyList();
        }
        return new ArrayList<>(BusinessDataServiceHelper.loadFromCache(ENTITY_STANDARD,
            new QFilter[]{standardFilter(companyId, null)}).values());
    }

    /**
     * The numbers of the expense items that a business item keeps standards for.
     */
    public static Set<String> getStandardTypeFilterInExpenseItem(DynamicObject standardType) {
        Set<String> numbers = new HashSet<>();
        if (standardType == null) {
            return numbers;
        }
        for (DynamicObject standard : BusinessDataServiceHelper.loadFromCache(ENTITY_STANDARD,
            new QFilter[]{standardFilter(null, standardType)}).values()) {
            DynamicObject item = standard.getDynamicObject("expenseitem");
            if (item != null) {
                numbers.add(item.getString("number"));
            }
        }
        return numbers;
    }

    /**
     * The standard that fits a row: every dimension it sets equals the row's; of several, the one
     * that sets the most dimensions, then the one the company made itself.
     */
    public static DynamicObject matchFeeStandardInMemory(Collection<DynamicObject> standards, Map<String, Object> dimensionMap,
        Long companyId) {
        // bestScore starts below any score, so the first fitting standard is taken even when it
        // sets no dimension.
        DynamicObject best = null;
        int bestScore = -1;
        for (DynamicObject standard : standards) {
            int score = 0;
            boolean fits = true;
            for (Map.Entry<String, Object> dimension : dimensionMap.entrySet()) {
                // A dimension that the standard has no field for, or leaves empty, neither
                // excludes the standard nor scores.
                if (!standard.getDataEntityType().getProperties().containsKey(dimension.getKey())) {
                    continue;
                }
                Object standValue = standard.get(dimension.getKey());
                if (isEmpty(standValue)) {
                    continue;
                }
                if (!equals(standValue, dimension.getValue())) {
                    fits = false;
                    break;
                }
                // Each matched dimension scores two and the company's own standard scores one, so
                // the company bonus only breaks ties. Example: A matches city and level (4), B
                // matches city and is the company's (3), so A wins.
                score += 2;
            }
            if (!fits) {
                continue;
            }
            if (companyId != null && companyId.equals(ErCommonUtils.getPk(standard.get("createorg")))) {
                score += 1;
            }
            // The comparison is strictly greater, so among equal scores the first standard in the
            // collection stays. When none fits, or the collection is empty, the result is null.
            if (score > bestScore) {
                best = standard;
                bestScore = score;
            }
        }
        return best;
    }

    private static boolean isEmpty(Object value) {
        // Empty means null, a blank string or an empty collection.
        return value == null || (value instanceof String && StringUtils.isBlank((String) value))
            || (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).isEmpty());
    }

    /**
     * Two dimension values are equal: base data by their keys, empty values alike.
     */
    public static boolean equals(Object first, Object second) {
        // So null, "" and an empty collection all equal one another.
        if (isEmpty(first) && isEmpty(second)) {
            return true;
        }
        if (first instanceof DynamicObject || second instanceof DynamicObject) {
            // Base data compared with a bare key is compared by key too.
            return Objects.equals(ErCommonUtils.getPk(first), ErCommonUtils.getPk(second));
        }
        if (first instanceof BigDecimal && second instanceof BigDecimal) {
            // compareTo ignores scale, so 1.0 equals 1.00.
            return ((BigDecimal) first).compareTo((BigDecimal) second) == 0;
        }
        // Other types compare by equals, so a Long 1 and an Integer 1 differ.
        return Objects.equals(first, second);
    }

    // ---------------------------------------------------------------- rows

    /** the standard, as the rows show it: amount with currency sign per unit */
    public static String getDesc(DynamicObject feeStand) {
        BigDecimal amount = feeStand.getBigDecimal("standardamount");
        DynamicObject currency = feeStand.getDynamicObject("currency");
        String sign = currency == null ? "" : currency.getString("sign");
        String unit = feeStand.getDataEntityType().getProperties().containsKey("unit") ? feeStand.getString("unit") : null;
        // stripTrailingZeros with toPlainString gives "300" for 300.00, not "3E+2", and a null
        // amount shows "0". Example: sign "$", amount 300.00 and unit "night" give "$300/night".
        String text = sign + (amount == null ? BigDecimal.ZERO : amount.stripTrailingZeros()).toPlainString();
        return StringUtils.isBlank(unit) ? text : text + "/" + unit;
    }

    /** the other standard (drinks): amount per portion */
    public static String getOtherDesc(DynamicObject feeStand) {
        BigDecimal amount = feeStand.getBigDecimal("otherstandamount");
        DynamicObject currency = feeStand.getDynamicObject("currency");
        String sign = currency == null ? "" : currency.getString("sign");
        // The per-portion suffix is always added.
        return sign + (amount == null ? BigDecimal.ZERO : amount.stripTrailingZeros()).toPlainString() + "/份";
    }

    public static String getOtherControlAmtKey() {
        return "othercontrolamt";
    }

    public static String getOtherFeeAmtKey() {
        return "otherfeeamount";
    }

    /** whether the standards are kept in the header currency (setting feestand.headcurrencycontrol) */
    public static boolean headCurrencyControl() {
        // Read from the standard configuration on each call.
        return ErStdConfig.getBoolean("feestand.headcurrencycontrol");
    }

    /**
     * Whether a refresh of the row (or of all rows, -1) was asked for in this request already;
     * the first ask is recorded.
     */
    public static boolean firedRefreshEvent(int rowIndex) {
        // An all-rows mark (-1) also answers true for every single row.
        if (ThreadCache.exists(REFRESH_KEY + "-1") || ThreadCache.exists(REFRESH_KEY + rowIndex)) {
            return true;
        }
        // Only the asked index is marked, so asking for row 2 does not mark all rows.
        ThreadCache.put(REFRESH_KEY + rowIndex, true);
        return false;
    }

    /**
     * A row is over its standard when its amount passes its control amount.
     */
    public static void calcIsOverStd(int rowIndex, IDataModel model) {
        Object feeStand = model.getValue("feestandid", rowIndex);
        BigDecimal controlAmt = (BigDecimal) model.getValue("controlamt", rowIndex);
        // A row with no standard, no control amount, or a control amount of zero or less is never
        // over.
        if (feeStand == null || controlAmt == null || controlAmt.compareTo(BigDecimal.ZERO) <= 0) {
            model.setValue("isover", false, rowIndex);
            return;
        }
        // Forms without expenseamount are compared on expeapproveamount.
        String amountKey = model.getProperty("expenseamount") != null ? "expenseamount" : "expeapproveamount";
        BigDecimal amount = (BigDecimal) model.getValue(amountKey, rowIndex);
        // Equal is not over: 500 against a control of 500 gives false and 500.01 gives true. A
        // null amount gives false.
        model.setValue("isover", amount != null && amount.compareTo(controlAmt) > 0, rowIndex);
    }
}
