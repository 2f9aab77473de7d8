package kd.fi.er.business.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Standard configuration of the expense application: key/value rows of the entity
 * "er_stdconfig" (fields "key" and "value"). A key that has no row answers the default of its
 * getter.
 */
public class ErStdConfig {

    /**
     * Entity queried by every getter. Nothing is cached, so a changed row takes effect at the next
     * call.
     */
    public static final String ENTITY = "er_stdconfig";

    private ErStdConfig() {
    }

    /**
     * The configured value of the key, or null when the key is not configured.
     */
    public static String get(String key) {
        // A blank key answers null without a query.
        if (StringUtils.isBlank(key)) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "value", new QFilter[] {new QFilter("key", "=", key)});
        if (row == null) {
            return null;
        }
        Object value = row.get("value");
        // The value is trimmed, so " true " reads as true, and a value of only blanks counts as
        // not configured in every getter below.
        return value == null ? null : value.toString().trim();
    }

    private static String get(String key, String defaultValue) {
        String value = get(key);
        // A key that is configured but blank also falls back to the default.
        return StringUtils.isBlank(value) ? defaultValue : value;
    }

    /**
     * True when the key is configured as "true" (or "1").
     */
    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    private static boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key);
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        // Any other non-blank value, such as "yes" or "0", reads as false rather than as the
        // default.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    private static int getInt(String key, int defaultValue) {
        String value = get(key);
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        try {
            // A value that is not a whole number, such as "50.0" or "abc", gives the default
            // instead of an exception.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Which bill a public reimbursement of project detail type relates to: "1" contract, "2" project bill. */
    public static String getApplyprojectbillRelated() {
        return get("applyprojectbill.related", "1");
    }

    /** Formula of the approved tax amount on trip entries. */
    public static String getApproveTaxFormulaType() {
        return get("approvetax.formula", "0");
    }

    /** The apps (comma separated ids) in which an opened bill is locked. */
    public static List<String> getBillLockAppId() {
        String value = get("billlock.appid");
        if (StringUtils.isBlank(value)) {
            return Collections.emptyList();
        }
        // Blanks are removed before splitting, so "a, b" gives [a, b]. StringUtils.split drops
        // empty tokens, so "a,,b" also gives [a, b]. The list from Arrays.asList has a fixed size.
        return Arrays.asList(StringUtils.split(value.replace(" ", ""), ','));
    }

    /** Extra bill fields (comma separated) shown with the budget. */
    public static String getBudgetPropExt() {
        return get("budget.propext", "");
    }

    /** Whether a contract past its deadline may no longer be drawn. */
    public static Boolean getContractDeadlineControl() {
        // Boxed for callers that need an object, but never null.
        return Boolean.valueOf(getBoolean("contract.deadlinecontrol", false));
    }

    /** Which date of the expense gives the credit year of an invoice. */
    public static String getExpenseDateValue() {
        return get("invoice.expensedatevalue", "happendate");
    }

    /** Whether the import of invoices writes its own log. */
    public static boolean getImportInvoiceOutLog() {
        return getBoolean("invoice.importoutlog", false);
    }

    /** Whether the reimbursement quota of a company covers its subordinate companies. */
    public static boolean getIncludeSubCompanyForReimburseAmount() {
        return getBoolean("reimburseamount.includesubcompany", false);
    }

    /** Whether invoice items are matched to expense items by item name, then special and plain invoice items. */
    public static boolean getInvoiceAutoMappingItem() {
        return getBoolean("invoice.automappingitem", false);
    }

    /** Whether the deductible tax comes from the invoice cloud. */
    public static boolean getInvoiceCloudDeductible() {
        return getBoolean("invoicecloud.deductible", false);
    }

    /** Whether an invoice must match the expense item of its entry. */
    public static boolean getInvoiceMustWithExpense() {
        return getBoolean("invoice.mustwithexpense", false);
    }

    /** Whether the credit year of an invoice is computed from a date. */
    public static boolean getInvoicesCredits() {
        return getBoolean("invoice.credits", false);
    }

    /** The date field of a bill that quota control counts by. */
    public static String getQuotaDateField() {
        return get("quotaDateField", "createtime");
    }

    /** Extra filter when drawing from the expense record pool: "1" bill currency, "2" cost company. */
    public static String getRecordPoolDrawFilter() {
        return get("recordpool.drawfilter", "0");
    }

    public static boolean getShowImportInvoiceDataSimulatorMOB() {
        return getBoolean("invoice.simulator.mob", false);
    }

    public static boolean getShowImportInvoiceDataSimulatorPC() {
        return getBoolean("invoice.simulator.pc", false);
    }

    /** Above this number of invoices an import runs asynchronously. */
    public static int getSynImportInvoiceValue() {
        // Default 50 when the key is missing, blank or not a number.
        return getInt("invoice.synimportvalue", 50);
    }

    /** The grid parameter sent to the invoice cloud pages. */
    public static String gridParam() {
        return get("invoicecloud.gridparam", "");
    }

    public static boolean isDev() {
        return getBoolean("dev", false);
    }

    public static boolean isProduct() {
        // When "product" is not configured it is the opposite of isDev. Configuring both keys as
        // true makes both methods answer true.
        return getBoolean("product", !isDev());
    }

    public static boolean isUnitTest() {
        return getBoolean("unittest", false);
    }

    public static boolean isEnableGridStyleInTripReimMob() {
        return getBoolean("tripreim.mob.gridstyle", false);
    }

    public static boolean isInvokeMiniProgramInImportInvoice() {
        return getBoolean("invoicecloud.miniprogram.import", false);
    }

    public static boolean isMustSameInvoiceTypeInRelatingInvoice() {
        return getBoolean("invoice.relate.sametype", false);
    }

    public static boolean isShowInvoiceInH5() {
        return getBoolean("invoicecloud.showinh5", false);
    }

    /** The form that opens trip reimbursements of the form id: an extension form configured for it, else the form itself. */
    public static String getExtTripReimFormId(String formId) {
        // The form id is appended to the key as it is, so a null form id looks up
        // "ext.tripreim.formid.null" and then answers null.
        String extFormId = get("ext.tripreim.formid." + formId);
        return StringUtils.isBlank(extFormId) ? formId : extFormId;
    }
}
