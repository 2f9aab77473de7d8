package kd.fi.er.opplugin.daily.web.importplugin.utils;

import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Helpers of the entry and bill imports: looking up base data by the numbers an import file gives,
 * and failing a row.
 */
public class ImportUtils {

    private ImportUtils() {
    }

    public static DynamicObject getUserByNumber(String number) {
        return byNumber("bos_user", number);
    }

    public static DynamicObject getOrgByNumber(String number) {
        return byNumber("bos_org", number);
    }

    public static DynamicObject getCurrencyIdByNumber(String number) {
        return byNumber("bd_currency", number);
    }

    private static DynamicObject byNumber(String entity, String number) {
        // A null number gives null without a query.
        if (number == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(entity, "id,number,name",
                new QFilter[]{new QFilter("number", "=", number)});
    }

    /**
     * Checks that an imported cost department may bear the applicant's costs: it must belong to the
     * cost company, which is the row's cost company when the import handed one over (thread cache
     * "entrycostcompany.number"), else the bill's company. Gives the message of the failure, or an
     * empty text.
     */
    public static String checkCostDeptSelectInRange(Long applierId, Long companyId, Long costDeptId) {
        Object rowCostCompany = ThreadCache.get("entrycostcompany.number");
        // Removed as soon as it is read, so one row's cost company does not carry over to a later
        // check on the same thread.
        ThreadCache.remove("entrycostcompany.number");
        DynamicObject rowCostCompanyOrg = rowCostCompany == null ? null : getOrgByNumber(rowCostCompany.toString());
        // A row cost company that is given but not found leaves no cost company, and the check
        // below then answers empty text.
        Long costCompanyId = rowCostCompany == null ? companyId
                : (rowCostCompanyOrg == null ? null : Long.valueOf(rowCostCompanyOrg.getLong("id")));
        // Empty text means no failure. It is also the answer when the department or the cost
        // company is not known.
        if (costDeptId == null || costCompanyId == null) {
            return "";
        }
        Map<String, Object> deptCompany = OrgUnitServiceHelper.getCompanyfromOrg(costDeptId);
        Object deptCompanyId = deptCompany == null ? null : deptCompany.get("id");
        // The department's company id is compared as a Long parsed from its text.
        if (deptCompanyId == null || !costCompanyId.equals(Long.valueOf(deptCompanyId.toString()))) {
            return String.format(ResManager.loadKDString("申请人%1$s的费用承担部门不在费用承担公司的范围内。",
                    "ImportUtils_0", "fi-er-opplugin"), applierId);
        }
        return "";
    }

    /** Logs the message against the row, marks the import failed and answers false. */
    public static boolean assertFalse(ImportLogger logger, Integer rowNum, String message) {
        logger.log(rowNum, message);
        // The row is logged before the import is marked failed.
        logger.fail();
        return false;
    }
}
