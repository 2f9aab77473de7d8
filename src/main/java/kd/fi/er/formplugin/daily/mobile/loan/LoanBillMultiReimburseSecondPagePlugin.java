/*
 * Runs the second page of a multi-reimburser loan bill. It limits the reimburser picker to
 * departments within a scope chosen by the company's system parameter. It copies the
 * multi-reimburser flag from the parent view and fills each expense row's reimburser with the
 * parent's applier. The scope setting is read with this page's company, but the company or org it
 * is applied to comes from the parent view's model.
 */
package kd.fi.er.formplugin.daily.mobile.loan;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 借款单多报销人第二页的表单插件
 */
public class LoanBillMultiReimburseSecondPagePlugin extends AbstractMobBillPlugIn {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit control = (BasedataEdit) this.getControl("reimburser");
        if (control != null) {
            // The filter is rebuilt every time the picker opens; a null filter adds no
            // restriction.
            control.addBeforeF7SelectListener(event -> {
                QFilter qFilter = getReimburserRang();
                if (qFilter != null) {
                    ListShowParameter listShowParam = (ListShowParameter) event.getFormShowParameter();
                    listShowParam.getListFilterParameter().getQFilters().add(qFilter);
                }
            });
        }

    }

    /**
     * 获取报销人范围
     */
    private QFilter getReimburserRang() {
        QFilter filter = null;
        IFormView parentView = this.getView().getParentView();
        // Without a parent view there is no company or org to scope by, so the picker is left
        // unfiltered.
        if (parentView == null) {
            return null;
        }
        int multiReimburser = 0;
        // If this page has no company the scope stays 0, which falls to the default branch.
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        if (company != null) {
            multiReimburser = SystemParamterUtil.getScopeOfMultiReimburserNew(ErCommonUtils.getPk(company));
        }
        // Scope 1 uses all subordinate orgs of the parent's company, 2 all orgs under the root, 3
        // the parent's company and its direct subordinates, 4 the same from the parent's org, and
        // 0 or any other value only the parent's org itself.
        switch (multiReimburser) {
            case 1:
                //申请人所在公司及下级部门
                company = (DynamicObject) parentView.getModel().getValue("company");
                if (company == null) {
                    return null;
                }
                List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, Collections.singletonList(Long.valueOf(company.get("masterid").toString())), true);
                // Matches on the master id of the department in the reimburser's entry rows.
                filter = new QFilter("entryentity.dpt.masterid", "in", allOrgList);
                break;
            case 2:
                //所有组织
                allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, Collections.singletonList(Long.valueOf(OrgUnitServiceHelper.getRootOrgId())), true);
                filter = new QFilter("entryentity.dpt.masterid", "in", allOrgList);
                break;
            case 3:
                //申请人所在公司及下级公司
                company = (DynamicObject) parentView.getModel().getValue("company");
                if (company == null) {
                    return null;
                }
                filter = getSubOrgWithExcludePatternFilter(ErCommonUtils.getPk(company));
                break;
            case 4:
                DynamicObject dept = (DynamicObject) parentView.getModel().getValue("org");
                if (dept == null) {
                    return null;
                }
                filter = getSubOrgWithExcludePatternFilter(ErCommonUtils.getPk(dept));
                break;
            case 0:
            default:
                dept = (DynamicObject) parentView.getModel().getValue("org");
                if (dept == null) {
                    return null;
                }
                // The default narrows the picker to people whose entry department has exactly the
                // parent org's master id.
                filter = QFilter.of("entryentity.dpt.masterid=?", dept.get("masterid"));
        }

        return filter;
    }

    private QFilter getSubOrgWithExcludePatternFilter(Long orgId) {
        // A null or zero id yields no filter, so the picker is unrestricted.
        if (orgId == null || orgId == 0) {
            return null;
        }
        // 排除组织形态类型为1、2的下级组织
        List<String> excludePattren = Arrays.asList("1", "2");
        // Only one level of subordinates is fetched, and those orgs are then loaded from cache to
        // read their pattern type.
        List<Long> allOrgList = OrgUnitServiceHelper.getSubOrgLimitLevel(Collections.singletonList(orgId), 1, true);
        Map<Object, DynamicObject> allOrgMap = BusinessDataServiceHelper.loadFromCache(allOrgList.toArray(), MetadataServiceHelper.getDataEntityType("bos_org"));
        Set<Long> allOrgNotInexcludePattern = allOrgMap.values().stream().filter(org -> !excludePattren.contains(org.getDynamicObject("orgpattern").getString("patterntype"))).map(ErCommonUtils::getPk).collect(Collectors.toSet());
        // The starting org is always added back, even if its own pattern type is excluded. For
        // example, org 100 with children 101 (type "1") and 102 (type "3") gives {100, 102}.
        allOrgNotInexcludePattern.add(orgId);
        return new QFilter("entryentity.dpt.masterid", "in", allOrgNotInexcludePattern);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The flag follows the parent view's value, whatever this page loaded.
        this.getModel().setValue("ismultireimburser", this.getView().getParentView().getModel().getValue("ismultireimburser"));
        //只有一行且报销人为空时，设置报销人为申请人
        if(this.getModel().getEntryRowCount("expenseentryentity") == 1 && this.getModel().getValue("reimburser",0)==null){
            // The default reimburser is the parent view's applier.
            this.getModel().setValue("reimburser", this.getView().getParentView().getModel().getValue("applier"), 0);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Every newly added expense row gets the parent's applier as reimburser, replacing any
        // value the row was created with.
        if (StringUtils.equals(e.getEntryProp().getName(), "expenseentryentity")) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            Object applier = this.getView().getParentView().getModel().getValue("applier");
            Arrays.stream(rowDataEntities).map(row -> row.getRowIndex()).forEach(idx -> this.getModel().setValue("reimburser", applier, idx));
        }
    }
}
