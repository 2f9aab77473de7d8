/*
 * Limits the F7 lookup of the reimburser and pubreimburser fields on a mobile dialog to
 * departments picked by the company's multi-reimburser scope parameter. registerListener attaches
 * this plugin to both controls. beforeF7Select asks getReimburserRang for a filter and adds it to
 * the lookup list. The dialog's company is copied from the parent view before the superclass data
 * hooks run, and getReimburserRang reads company or org from the parent view to build the filter.
 */
package kd.fi.er.formplugin.daily.mobile;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.daily.web.DailyReimburseBillSetReimCtlDeptPlugin;

/**
 * @description: 下拉设置申请人
 */
public class DailyReimburseBillSetReimCtlDeptSecondMobPlugin extends DailyReimburseBillSetReimCtlDeptPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Each control may be absent from the layout, so each is null-checked before the listener
        // is added.
        BasedataEdit control = (BasedataEdit) this.getControl("reimburser");
        if (control != null)
            control.addBeforeF7SelectListener(this);
        control = (BasedataEdit) this.getControl("pubreimburser");
        if (control != null)
            control.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        if ("reimburser".equals(beforeF7SelectEvent.getProperty().getName())
                || "pubreimburser".equals(beforeF7SelectEvent.getProperty().getName())) {
            QFilter qFilter = this.getReimburserRang();
            // A null filter adds no restriction, leaving the lookup list unfiltered.
            if (qFilter != null) {
                ListShowParameter listShowParam = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                listShowParam.getListFilterParameter().getQFilters().add(qFilter);
            }
        }
    }

    /**
     * 获取表体下级部门的过滤条件，方法会排除组织形态类型为1、2的下级组织
     * @param orgId 组织id
     * @return 表体下级部门的过滤条件
     */
    private QFilter getSubOrgWithExcludePatternFilter(Long orgId) {
        // A null or zero org id yields no filter, so the caller adds nothing.
        if (orgId != null && orgId != 0) {
            List<String> excludePattren = Arrays.asList("1","2");
            // 组织及其一级下级组织的id
            List<Long> allOrgList = OrgUnitServiceHelper.getSubOrgLimitLevel(Collections.singletonList(orgId), 1, true);
            // 组织本身, 以及除去组织形态类型为1、2的下级组织
            Map<Object, DynamicObject> allOrgMap = BusinessDataServiceHelper.loadFromCache(allOrgList.toArray(), MetadataServiceHelper.getDataEntityType("bos_org"));
            // Orgs whose pattern type is "1" or "2" are dropped. For example, org 100 with
            // children 101 (type "3") and 102 (type "2") gives {101} before the next line.
            Set<Long> allOrgNotInexcludePattern = allOrgMap.values().stream().filter(
                    org -> !excludePattren.contains(org.getDynamicObject("orgpattern").getString("patterntype")))
                    .map(ErCommonUtils::getPk)
                    .collect(Collectors.toSet());
            // The org itself is added back so it stays even when its own pattern type is excluded,
            // turning the example set into {100, 101}.
            allOrgNotInexcludePattern.add(orgId);
            return new QFilter("entryentity.dpt.masterid", "in", allOrgNotInexcludePattern);
        } else {
            return null;
        }

    }

    private QFilter getReimburserRang() {
        QFilter filter = null;
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return null;
        }

        // With no company the scope stays 0 and falls to the default case.
        int multiReimburser = 0;
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        if(company!=null) {
            // Reads the company from this dialog's model, which afterCreateNewData and
            // afterBindData fill from the parent view.
            multiReimburser = SystemParamterUtil.getScopeOfMultiReimburserNew(ErCommonUtils.getPk(company));
        }
        // 按多报销人范围参数确定可选部门
        switch (multiReimburser) {
            // Scope 1 allows departments whose master id is among the subordinate orgs returned
            // for the parent company's master id.
            case 1: {
                company = (DynamicObject) parentView.getModel().getValue("company");
                if (company == null) {
                    return null;
                }
                List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(1L,
                        Collections.singletonList(Long.valueOf(
                                company.get("masterid").toString())), true);
                filter = new QFilter("entryentity.dpt.masterid", "in", allOrgList);
                break;
            }
            // Scope 2 does the same starting from the root org, allowing departments anywhere
            // under it.
            case 2: {
                List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(1L,
                        Collections.singletonList(OrgUnitServiceHelper.getRootOrgId()), true);
                filter = new QFilter("entryentity.dpt.masterid", "in", allOrgList);
                break;
            }

            // Scope 3 allows the parent's company plus its first-level children that are not of
            // pattern type "1" or "2".
            case 3: {
                company = (DynamicObject) parentView.getModel().getValue("company");
                if (company == null) {
                    return null;
                }
                filter = this.getSubOrgWithExcludePatternFilter(ErCommonUtils.getPk(company));
                break;
            }
            // Scope 4 applies the same first-level rule to the parent's org instead of its
            // company.
            case 4:{
                DynamicObject dept = (DynamicObject) parentView.getModel().getValue("org");
                if (dept == null)
                    return null;
                filter = this.getSubOrgWithExcludePatternFilter(ErCommonUtils.getPk(dept));
                break;
            }
            // Any other scope allows only the department whose master id equals that of the
            // parent's org.
            default:{
                DynamicObject dept = (DynamicObject) parentView.getModel().getValue("org");
                if (dept == null)
                    return null;
                filter = QFilter.of("entryentity.dpt.masterid=?", dept.get("masterid"));
            }

        }
        return filter;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The company is set before the superclass hook so that hook already sees it.
        this.getModel().setValue("company", this.getCompanyId());
        super.afterCreateNewData(e);
    }


    @Override
    public void afterBindData(EventObject e) {
        this.getModel().setValue("company", this.getCompanyId());
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // ismultireimburser is copied only when the opener passed it.
        Object isMultiReimburser = formShowParameter.getCustomParam("ismultireimburser");
        if(isMultiReimburser!=null){
            this.getModel().setValue("ismultireimburser",isMultiReimburser);
        }

        super.afterBindData(e);
    }

    /**
     * Returns null when there is no parent view or the parent model has no company property, so
     * reading a field the parent lacks is avoided.
     */
    private Long getCompanyId() {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null && parentView.getModel().getProperty("company") != null) {
            Object companyDO = parentView.getModel().getValue("company");
            return ErCommonUtils.getPk(companyDO);
        }
        return null;
    }
}
