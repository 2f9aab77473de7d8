package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.daily.service.ErMainPageDailyService;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

/**
 * Organisations of the expense application.
 */
public class ErOrgUtils {

    private ErOrgUtils() {
    }

    /**
     * The cost company of the page: the company of the page's bill when it has one, else the
     * company of the current user.
     */
    public static Long getCostCompanyId(AbstractFormPlugin plugin, ErMainPageDailyService service) {
        // Without a form, model or bill fields this falls straight through to the current user's
        // company, so it can also be called outside a form. The service argument is never used.
        if (plugin != null && plugin.getView() != null && plugin.getView().getModel() != null) {
            // Each field is read only when the bill defines it. A cost company with a value wins
            // over "company".
            if (plugin.getView().getModel().getProperty("costcompany") != null) {
                Long costCompany = ErCommonUtils.getPk(plugin.getView().getModel().getValue("costcompany"));
                if (costCompany != null) {
                    return costCompany;
                }
            }
            if (plugin.getView().getModel().getProperty("company") != null) {
                Long company = ErCommonUtils.getPk(plugin.getView().getModel().getValue("company"));
                if (company != null) {
                    return company;
                }
            }
        }
        // Reached when there is no model, or when neither field holds a value.
        return CommonServiceHelper.getCompanyIdByUserId(CommonServiceHelper.getCurrentUserID());
    }

    /**
     * The numbers of the companies that may bear the cost of the department: the company the
     * department belongs to and the bill's company.
     */
    public static List<Object> getCostCompanySelectable(Long costDeptId, Long companyId) {
        // At most two entries: the department's company and the given company.
        List<Object> numbers = new ArrayList<>(2);
        List<Long> ids = new ArrayList<>(2);
        if (costDeptId != null) {
            Map<String, Object> deptCompany = OrgUnitServiceHelper.getCompanyfromOrg(costDeptId);
            if (deptCompany != null && deptCompany.get("id") != null) {
                ids.add(ErCommonUtils.getPk(deptCompany.get("id")));
            }
        }
        if (companyId != null) {
            ids.add(companyId);
        }
        // No query is made when neither id is known, and the result is then empty.
        if (ids.isEmpty()) {
            return numbers;
        }
        // The query answers one row per distinct org, so when the department belongs to the given
        // company only one number results. The order of the numbers need not follow the order of
        // the ids.
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "number", new QFilter[] {new QFilter("id", "in", ids)})) {
            numbers.add(org.getString("number"));
        }
        return numbers;
    }
}
