package kd.fi.er.business.utils;

import java.time.LocalDate;
import java.time.Month;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Settings of the reimbursement quota control.
 */
public class ReimburseControlUtils {

    private ReimburseControlUtils() {
    }

    /** The field of a bill whose company the personal quota is controlled in ("reimctl.companyfield", else the company). */
    public static String getPersonReimCtlCompanyField() {
        // A blank or unset setting falls back to the bill's "company" field.
        String field = ErStdConfig.get("reimctl.companyfield");
        return StringUtils.isBlank(field) ? "company" : field;
    }

    /** The company whose quota the bill is controlled by. */
    public static DynamicObject getReimburseControlCompany(DynamicObject bill) {
        if (bill == null) {
            return null;
        }
        // When the configured field is not on the bill, "company" is used. A bill lacking both
        // fields, or a value that is not a DynamicObject, gives null.
        String field = getPersonReimCtlCompanyField();
        if (!bill.containsProperty(field)) {
            field = "company";
        }
        Object company = bill.containsProperty(field) ? bill.get(field) : null;
        return company instanceof DynamicObject ? (DynamicObject) company : null;
    }

    /** Whether the quotas of the company apply only to its own employees. */
    public static boolean isUserRelateWithCompany(Long companyId) {
        return ErCommonUtils.toBoolean(ErCommonUtils.getEMParameter(companyId, "userrelatewithcompany"));
    }

    /** Whether expenses of the previous year may still be reimbursed against its quota. */
    public static boolean isAllowPreviousYear(Long companyId) {
        return ErCommonUtils.toBoolean(ErCommonUtils.getEMParameter(companyId, "allowpreviousyear"));
    }

    /** Up to which month of the year the previous year's expenses may be reimbursed. */
    public static Month deadlineMonthOfAllowPreviousYes(Long companyId) {
        // Unset or out-of-range values (outside 1 to 12) become January, so Month.of never throws.
        int month = ErCommonUtils.toInt(ErCommonUtils.getEMParameter(companyId, "previousyeardeadlinemonth"), 1);
        if (month < 1 || month > 12) {
            month = 1;
        }
        return Month.of(month);
    }

    /**
     * The date in the system default time zone.
     */
    public static LocalDate currentLocalDate() {
        return LocalDate.now();
    }
}
