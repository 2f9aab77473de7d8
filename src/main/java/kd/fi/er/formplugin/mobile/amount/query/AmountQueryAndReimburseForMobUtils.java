package kd.fi.er.formplugin.mobile.amount.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.mobile.EmployeeAmountQueryListMob;

/**
 * Helpers of the mobile quota query page and the mobile bills that reach it.
 */
public class AmountQueryAndReimburseForMobUtils {

    private AmountQueryAndReimburseForMobUtils() {
    }

    /**
     * The company a new bill of the current user would get; the quota query opens on it.
     */
    public static Long initDefaultOrg(EmployeeAmountQueryListMob plugin) {
        // The default company comes from the data a new bill would start with, so it matches what
        // bill creation gives.
        Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
        Map<String, Object> initData = CoreBaseBillServiceHelper.createNewData(currentUserId);
        // Null when the new-bill data holds no company.
        return (Long) initData.get("company");
    }

    /**
     * Removes every row of the entry.
     */
    public static void clearEntry(IDataModel model, String entryKey) {
        model.deleteEntryData(entryKey);
    }

    /**
     * The companies the current user may query quotas in: the default company of a new bill, the
     * company of the user's main organisation and the company chosen on the page.
     */
    public static List<Long> getUserAllDept(EmployeeAmountQueryListMob plugin) {
        List<Long> companyIds = new ArrayList<>();
        Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
        Map<String, Object> initData = CoreBaseBillServiceHelper.createNewData(currentUserId);
        // Order of the result: default company, then the company of the main organisation, then
        // the page's org.
        addCompany(companyIds, initData.get("company"));
        long mainOrgId = UserServiceHelper.getUserMainOrgId(currentUserId);
        // A main organisation id of zero is skipped without a company lookup.
        if (mainOrgId != 0L) {
            Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(mainOrgId);
            if (company != null) {
                addCompany(companyIds, company.get("id"));
            }
        }
        DynamicObject org = (DynamicObject) plugin.getModel().getValue("org");
        if (org != null) {
            addCompany(companyIds, ErCommonUtils.getPk(org));
        }
        return companyIds;
    }

    private static void addCompany(List<Long> companyIds, Object companyId) {
        if (companyId == null) {
            return;
        }
        // Ids arrive as different types; parsing their text gives Longs, so contains() matches
        // equal ids. Text that is not a number throws NumberFormatException.
        Long id = Long.valueOf(companyId.toString());
        // Zero counts as no company, and each company is kept once.
        if (id != 0L && !companyIds.contains(id)) {
            companyIds.add(id);
        }
    }

    /**
     * The quota query entry is shown only when the current user's company controls reimbursement
     * quotas.
     */
    public static boolean isCanShowAmtQuery() {
        Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
        Map<String, Object> initData = CoreBaseBillServiceHelper.createNewData(currentUserId);
        Long companyId = (Long) initData.get("company");
        // With no default company there is nothing to check, so the quota query stays hidden.
        if (companyId == null || companyId == 0L) {
            return false;
        }
        return SystemParamterUtil.isEnableReimburseControlByCompany(companyId);
    }
}
