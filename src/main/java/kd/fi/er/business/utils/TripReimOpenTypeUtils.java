package kd.fi.er.business.utils;

import java.util.Objects;

import kd.bos.form.IFormView;

/**
 * Which page a trip reimbursement opens in: the page style ("card" or "grid") of the company.
 */
public class TripReimOpenTypeUtils {

    private TripReimOpenTypeUtils() {
    }

    /** The page style of the company the user now reimburses in (the old company when there is no new one). */
    public static String getTripReimburseOpenType(Long oldCompanyId, Long companyId, Long userId) {
        // The new company wins. When both ids are null, null is passed to the parameter lookup.
        Long company = companyId != null ? companyId : oldCompanyId;
        return SystemParamterUtil.getTripReimburseType(company);
    }

    /** Whether the two companies fill trip reimbursements in the same page style. */
    public static boolean isSameType(IFormView view, Long userId, Long oldCompanyId, Long newCompanyId) {
        // Each id is passed as the new company, so a null id is looked up as null and is not
        // replaced.
        return Objects.equals(getTripReimburseOpenType(null, oldCompanyId, userId),
            getTripReimburseOpenType(null, newCompanyId, userId));
    }
}
