/*
 * Supports opening a new expense bill from a set of selected invoices. A flag in the view's page
 * cache, stored as the string "true", records that the form was opened with package parameters.
 * setPackageSign must run before checkPackageSign can return true, and clearPackageSign ends it.
 * Before invoice rows arrive, blank default expense rows are removed. createNewData builds the
 * initial field map from the applier in the custom parameters and then copies over only the
 * non-blank override values.
 */
package kd.fi.er.business.invoicecloud.util;

import java.math.BigDecimal;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;

/**
 * 一键报销（发票包）：由选中的发票新建单据并导入这些发票
 */
public class InvoicePackageUtil {

    /** 页面缓存中的发票包导入标记 */
    public static final String PACKAGE_SIGN = "PACKAGE_IMPORT";
    /** 打开单据时带的发票包参数 */
    public static final String PACKAGE_PARAM = "package_import_pc";
    /**
     * Custom parameter holding the selected invoices; either it or PACKAGE_PARAM being non-blank
     * is enough to set the flag.
     */
    public static final String SELECTED_INVOICE_PARAM = "selectedInvoiceInfoBo";

    private InvoicePackageUtil() {
    }

    /**
     * 单据由发票包打开（带选中的发票）时，记下导入标记
     */
    public static void setPackageSign(AbstractFormPlugin plugin) {
        FormShowParameter showParameter = plugin.getView().getFormShowParameter();
        Object selected = showParameter.getCustomParam(SELECTED_INVOICE_PARAM);
        Object packageParam = showParameter.getCustomParam(PACKAGE_PARAM);
        // Only non-blank values count: a parameter that is present but whitespace-only leaves the
        // flag unset.
        if ((selected != null && StringUtils.isNotBlank(selected.toString()))
                || (packageParam != null && StringUtils.isNotBlank(packageParam.toString()))) {
            plugin.getView().getPageCache().put(PACKAGE_SIGN, "true");
        }
    }

    public static boolean checkPackageSign(AbstractFormPlugin plugin) {
        // Comparing against the literal "true" means a missing cache entry (null) yields false
        // instead of throwing.
        return "true".equals(plugin.getView().getPageCache().get(PACKAGE_SIGN));
    }

    public static void clearPackageSign(AbstractFormPlugin plugin) {
        IPageCache pageCache = plugin.getView().getPageCache();
        // After removal, checkPackageSign returns false until setPackageSign runs again.
        pageCache.remove(PACKAGE_SIGN);
    }

    /**
     * 导入发票包的发票前：删除新单据默认带出的空费用明细，发票生成的明细不与空行并存
     */
    public static void initPackageFormData(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();
        // Bills without an expense entry skip the cleanup entirely.
        if (model.getProperty("expenseentryentity") == null) {
            return;
        }
        DynamicObjectCollection rows = model.getEntryEntity("expenseentryentity");
        // Walks backward because deleteEntryRow shifts later rows up. With blank rows 0 and 1,
        // deleting 1 then 0 removes both, whereas a forward loop would delete 0, move the old row
        // 1 to index 0 and then stop at index 1.
        for (int index = rows.size() - 1; index >= 0; index--) {
            DynamicObject row = rows.get(index);
            // A row counts as empty only when it has no expense item and its amount is null or
            // zero; compareTo makes 0.00 match as well.
            boolean noItem = !row.containsProperty("expenseitem") || row.get("expenseitem") == null;
            BigDecimal amount = row.containsProperty("expenseamount") ? row.getBigDecimal("expenseamount") : null;
            if (noItem && (amount == null || amount.compareTo(BigDecimal.ZERO) == 0)) {
                model.deleteEntryRow("expenseentryentity", index);
            }
        }
    }

    /**
     * 发票包新建单据的初始数据：以一键报销页面选定的申请人生成，再以选定的费用承担公司、部门、公司与组织覆盖
     */
    public static Map<String, Object> createNewData(Map<String, Object> customParams) {
        Object applier = customParams.get("quickreim_applier");
        // A missing or non-numeric applier becomes null and is passed to the service helper as
        // null.
        Long applierId = toLong(applier);
        Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(applierId);
        // Overrides fields in the map the helper returned; blank parameters keep whatever the
        // helper filled in.
        putIfPresent(billMap, "costcompany", customParams.get("quickreim_costcompany"));
        putIfPresent(billMap, "costdept", customParams.get("quickreim_costdept"));
        putIfPresent(billMap, "company", customParams.get("quickreim_company"));
        putIfPresent(billMap, "org", customParams.get("quickreim_org"));
        // The creator is converted to Long before it is stored; a non-numeric creator gives null,
        // so the helper's value is kept.
        putIfPresent(billMap, "creator", toLong(customParams.get("quickreim_creator")));
        putIfPresent(billMap, "bizitem", customParams.get("bizitem"));
        return billMap;
    }

    private static void putIfPresent(Map<String, Object> billMap, String key, Object value) {
        // Blank strings are treated like null, so they never overwrite a value already in the map.
        if (value != null && StringUtils.isNotBlank(value.toString())) {
            billMap.put(key, value);
        }
    }

    private static Long toLong(Object value) {
        if (value instanceof Number) {
            // Any Number is narrowed with longValue, so a Double 3.9 becomes 3.
            return ((Number) value).longValue();
        }
        // StringUtils.isNumeric accepts digits only, so "-5", "1.0" or " 12" give null; an
        // all-digit string larger than a long makes Long.valueOf throw NumberFormatException.
        if (value != null && StringUtils.isNumeric(value.toString())) {
            return Long.valueOf(value.toString());
        }
        return null;
    }
}
