/*
 * Limits which cost companies can be picked for a given cost department. Both values are supplied
 * at construction. When the "Costcompany Unbinding" config is "2" and the expense-assume show type
 * is 1, no limit is applied. Otherwise the picker may be set to leaf orgs only. If cost-company
 * editing is enabled for the company, the choice is restricted to the companies linked to the cost
 * department.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;

public class BeforeCostCompanyF7SelectListener implements BeforeF7SelectListener {
    private Long costDeptId;
    private Long companyId;

    /**
     * Leaves companyId null, which makes the show-type lookup use null and the edit parameter
     * lookup fall back to company 0.
     */
    @Deprecated
    public BeforeCostCompanyF7SelectListener(Long costDeptId) {
        this.costDeptId = costDeptId;
    }

    public BeforeCostCompanyF7SelectListener(Long costDeptId, Long companyId) {
        this.costDeptId = costDeptId;
        this.companyId = companyId;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        FormShowParameter formShowParameter = event.getFormShowParameter();
        //费用归属展示方式
        int showType = ErCommonUtils.getExpenseAssumeShowTypes(companyId);
        // Both conditions must hold; a show type of 1 alone still applies filtering.
        boolean isNotRelated = "2".equals(ErStdConfig.get("Costcompany Unbinding")) && showType == 1;
        if (isNotRelated) {
            //不过滤，直接用
        } else {
            //参数开启时仅展示叶子组织
            if (ErCommonUtils.costcompanyonlyleaf()) {
                formShowParameter.setCustomParam("isOnlyDisplayOrgLeaves", true);
            }
            List<Long> selectIDs = CoreBaseBillServiceHelper.findCostCompanysByCostDept(costDeptId);
            if (selectIDs == null || selectIDs.isEmpty()) {
                // When the cost department has no linked cost companies, no range is applied and
                // every company remains selectable.
                return;
            }
            if (companyId == null) {
                // This overwrites the field, so later events on the same listener also use 0.
                companyId = 0L;
            }
            String enableCostCompanyEdit = SystemParamterUtil.enableCostCompanyEdit(companyId);
            if (enableCostCompanyEdit != null && "1".equals(enableCostCompanyEdit)) {
                QFilter qFilter = new QFilter("id", "in", selectIDs);
                //移动端通过自定义参数传递可选范围
                if (formShowParameter instanceof MobileFormShowParameter) {
                    // Mobile pickers receive the allowed ids as the "range" custom param, while
                    // others get an id-in filter added to the event.
                    formShowParameter.setCustomParam("range", selectIDs);
                } else {
                    event.getCustomQFilters().add(qFilter);
                }
            }
        }
    }
}
