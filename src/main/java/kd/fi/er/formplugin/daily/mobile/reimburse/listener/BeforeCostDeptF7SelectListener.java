/*
 * Limits the departments that a cost-department F7 selector offers, based on an expense parameter
 * read for the bill's main organization. The constructors record, once, the applier, the applier's
 * company, the header cost company and the cost company of the current entry row. They read these
 * from either the bill model or a mobile sub-view together with its parent. When the selector
 * opens, beforeF7Select picks a branch from the parameter value and passes an organization range
 * and related custom parameters to the selector's show parameter. For list selectors it also turns
 * off multi-select and hides frozen structure rows.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;

public class BeforeCostDeptF7SelectListener implements BeforeF7SelectListener {

    /**
     * Read from company_id; it is the root and initial organization for scopes 2 and 10.
     */
    private Long applierCompanyId;
    /**
     * Comes from getEMParameter and is compared with string literals, so a branch runs only when
     * it equals one of them; any other value, including null, skips straight to the final
     * list-selector settings.
     */
    private Object costdeptScope;
    private Long applierId;
    private Long costcompanyId;
    /**
     * Cost company of the expense or trip row that was current when the listener was built; scope
     * 8 uses it for the entrycostdept and travelcostdept fields.
     */
    private Long entrycostcompanyId;
    /**
     * Cost company of the current row of the rule entry; scope 8 uses it only for
     * entrycostdept_orgrule.
     */
    private Long entrycostcompany_orgruleId;
    private Boolean multipleSelect = true;

    private static String parameterName = "costdeptscope";
    private static final Log log = LogFactory.getLog(BeforeCostDeptF7SelectListener.class);

    /**
     * The main organization id is read from the field named by the entity type's main org plus
     * "_id". costcompany is read only if the property exists, so bills without it leave the id
     * null and scope 8 sets no range for costdept.
     */
    public BeforeCostDeptF7SelectListener(IDataModel model){
        String mainOrg = model.getDataEntityType().getMainOrg();
        Long mainOrgId = (Long) model.getValue(mainOrg+"_id");
        applierCompanyId = (Long) model.getValue("company_id");
        if(model.getProperty("costcompany")!=null){
            costcompanyId= ErCommonUtils.getPk(model.getValue("costcompany"));
        }
        // For trip reimbursements with billkind "1" the travel cost company comes from the current
        // entryentity row, or from the current tripentry row inside it when that sub-entry exists.
        // The row-count check keeps getEntryCurrentRowIndex from being called on an empty entry.
        if(ErEntityTypeUtils.isTripReimburseBill(model.getDataEntityType().getName())){
            if("1".equals(model.getValue("billkind"))){
                if(model.getProperty("travelcostcompany")!=null
                        && model.getProperty("entryentity")!=null
                        && model.getEntryRowCount("entryentity")>0){
                    if(model.getProperty("tripentry")!=null){
                        entrycostcompanyId = ErCommonUtils.getPk(model.getValue("travelcostcompany", model.getEntryCurrentRowIndex("entryentity"), model.getEntryCurrentRowIndex("tripentry")));
                    }else{
                        entrycostcompanyId = ErCommonUtils.getPk(model.getValue("travelcostcompany", model.getEntryCurrentRowIndex("entryentity")));
                    }
                }
            }
        }else{
            // Any other bill type reads entrycostcompany from the current expense entry row, and
            // only when that entry has rows.
            if(model.getProperty("entrycostcompany")!=null
                    && model.getProperty("expenseentryentity")!=null
                    && model.getEntryRowCount("expenseentryentity")>0){
                entrycostcompanyId = ErCommonUtils.getPk(model.getValue("entrycostcompany", model.getEntryCurrentRowIndex("expenseentryentity")));
            }
        }
        // 规则
        if(model.getProperty("entrycostcompany_orgrule")!=null
                && model.getProperty("expenseentryentity_rule")!=null
                && model.getEntryRowCount("expenseentryentity_rule")>0){
            entrycostcompany_orgruleId = ErCommonUtils.getPk(model.getValue("entrycostcompany_orgrule", model.getEntryCurrentRowIndex("expenseentryentity_rule")));
        }
        applierId = ErCommonUtils.getPk(model.getValue("applier"));
        // Looked up per main organization, so bills under different main organizations can use
        // different scopes.
        costdeptScope = ErCommonUtils.getEMParameter(mainOrgId, parameterName);
        IDataEntityProperty expenseProp = model.getProperty("expenseentryentity");
        if (expenseProp != null && model.getEntryCurrentRowIndex("expenseentryentity") == 0) {
            // 事项明细
            multipleSelect = false;
        }
        if (ErEntityTypeUtils.isTripReimburseBill(model.getDataEntityType().getName())) {
            // 差旅报销单
            multipleSelect = false;
        }
        if (ErEntityTypeUtils.isTripReqBill(model.getDataEntityType().getName())) {
            // 差旅申请单
            multipleSelect = false;
        }
        if (ErEntityTypeUtils.isExpenseRecordBill(model.getDataEntityType().getName()) || ErEntityTypeUtils.isTripRecordBill(model.getDataEntityType().getName())){
            //日常费用登记，差旅费用登记
            multipleSelect = false;
        }
        if(ErEntityTypeUtils.isMealApplicationBill(model.getDataEntityType().getName()))
        {
            //用餐申请单
            multipleSelect = false;
        }
    }

    /**
     * Runs the model constructor on the parent's model first, then replaces entrycostcompanyId
     * with values from the sub-view's own model, where the edited detail lives. If the sub-view
     * lacks the fields, the parent's value stays.
     */
    public BeforeCostDeptF7SelectListener(IFormView subview) {
        this(subview.getParentView().getModel());
        IDataModel pmodel = subview.getParentView().getModel();
        IDataModel smodel = subview.getModel();

        // For trip request bills, or trip reimbursements with billkind "0", the sub-view's
        // entrycostcompany field is taken directly, with no row index. For the er_tripitem_edit_mb
        // sub-view, travelcostcompany from the current entryentity row then overrides it.
        if (ErEntityTypeUtils.isTripReqBill(pmodel.getDataEntityType().getName())
                || ErEntityTypeUtils.isTripReimburseBill(pmodel.getDataEntityType().getName())) {
            // 差旅明细
            if((ErEntityTypeUtils.isTripReqBill(pmodel.getDataEntityType().getName())
                    || "0".equals(pmodel.getValue("billkind")))
                    && smodel.getProperty("entrycostcompany")!=null){
                entrycostcompanyId = ErCommonUtils.getPk(smodel.getValue("entrycostcompany"));
            }
            if("er_tripitem_edit_mb".equals(subview.getEntityId())){
                if(smodel.getProperty("travelcostcompany")!=null
                        && smodel.getProperty("entryentity")!=null
                        && smodel.getEntryRowCount("entryentity")>0){
                    entrycostcompanyId = ErCommonUtils.getPk(smodel.getValue("travelcostcompany", smodel.getEntryCurrentRowIndex("entryentity")));
                }
            }
        } else {
            // 非差旅单据的事项明细
            if(smodel.getProperty("entrycostcompany")!=null
                    && smodel.getProperty("expenseentryentity")!=null
                    && smodel.getEntryRowCount("expenseentryentity")>0){
                entrycostcompanyId = ErCommonUtils.getPk(smodel.getValue("entrycostcompany", smodel.getEntryCurrentRowIndex("expenseentryentity")));
            }
        }

    }

    /**
     * Sets only the applier company and the scope. applierId and the cost company ids stay null,
     * so scope 6 gets an empty range and scope 8 sets no range.
     */
    public BeforeCostDeptF7SelectListener(Long mainOrgId, Long applierCompanyId){
        this.applierCompanyId = applierCompanyId;
        costdeptScope = ErCommonUtils.getEMParameter(mainOrgId, parameterName);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Under scope 8 the field name decides which recorded cost company filters the
        // departments.
        String name = event.getProperty().getName();
        if ("2".equals(costdeptScope)) {//本公司及所有下级公司
            // Scope 2 uses the subordinates of the applier company in tree type "01". The root and
            // initial organization are both the applier company.
            List<Long> allSubOrgWithoutCompany = OrgUnitServiceHelper.getAllSubordinateOrgs("01", Lists.newArrayList(applierCompanyId), true);
            event.getFormShowParameter().setCustomParam("rootId", applierCompanyId);
            event.getFormShowParameter().setCustomParam("range", allSubOrgWithoutCompany);
            event.getFormShowParameter().setCustomParam("initOrgId", applierCompanyId);
            event.getFormShowParameter().setCustomParam("isIncludeAllSub", Boolean.TRUE);
        } else if ("4".equals(costdeptScope)) {//申请人所在部门对应公司下的所有组织
            // Each department of the applier is mapped to its company, and subordinates are then
            // gathered for every company in that list. Two departments in the same company put
            // that company in the list twice.
            Set<Long> dpt = getApplierDeptIDs();
            List<Long> companyId = dpt.stream().map(id -> {
                Long company = CoreBaseBillServiceHelper.initCompanyByDept(id);
                return company;
            }).collect(Collectors.toList());

            List<Long> allSubOrgWithoutCompany = OrgUnitServiceHelper.getAllSubordinateOrgs("01",companyId, true);
            event.getFormShowParameter().setCustomParam("range", allSubOrgWithoutCompany);
            event.getFormShowParameter().setCustomParam("isIncludeAllSub", Boolean.TRUE);
        }else if("6".equals(costdeptScope)){//申请人所在部门
            Set<Long> dpt = getApplierDeptIDs();
            // The range is the applier's own department ids; it is empty when the applier is
            // unknown.
            event.getFormShowParameter().setCustomParam("range", dpt);
        }else if("8".equals(costdeptScope)){//按费用承担公司过滤部门
            List<Long> orgIds = null;
            QFilter orgFilter = null;
            // An unlisted field name returns at once, which also skips the single-select and
            // frozen-row settings at the end.
            switch (name){
                case "costdept":
                    if(this.costcompanyId!=null){
                        orgIds = Collections.singletonList(this.costcompanyId);
                        orgFilter = new QFilter("org.id", "=", this.costcompanyId);
                    }
                    break;
                case "entrycostdept":
                case "travelcostdept":
                    if(this.entrycostcompanyId!=null){
                        orgIds = Collections.singletonList(this.entrycostcompanyId);
                        orgFilter = new QFilter("org.id", "=", this.entrycostcompanyId);
                    }
                    break;
                case "entrycostdept_orgrule": // 处理规则部门过滤
                    if(this.entrycostcompany_orgruleId!=null){
                        orgIds = Collections.singletonList(this.entrycostcompany_orgruleId);
                        orgFilter = new QFilter("org.id", "=", this.entrycostcompany_orgruleId);
                    }
                    break;
                default: return;
            }
            // The range joins two lists. Subordinates are added only if the company is found in an
            // org structure of tree type "01", and the company's admin-org relations are always
            // added. The lists are concatenated without removing duplicates.
            if(orgIds!=null && orgFilter!=null){
                List<Long> useOrgList = new ArrayList<>();
                QFilter treeTypeFilter = new QFilter("view.treetype", "=", "01");
                QFilter[] filters = new QFilter[]{treeTypeFilter, orgFilter};
                DynamicObject orgInfo = QueryServiceHelper.queryOne("bos_org_structure", "org", filters);
                if (orgInfo != null) {
                    List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(1L), orgIds, true);
                    useOrgList.addAll(allOrgList);
                }
                List<Long> relationOrgList = OrgUnitServiceHelper.getAdminOrgRelation(orgIds, true);
                useOrgList.addAll(relationOrgList);
                // An empty result sets no range, so this listener leaves the selector
                // unrestricted. Only list and mobile show parameters receive the range; other
                // parameter types get nothing.
                if(useOrgList.size()>0){
                    if (event.getFormShowParameter() instanceof ListShowParameter){
                        ListShowParameter cardF7Param = (ListShowParameter)event.getFormShowParameter();
                        cardF7Param.setCustomParam("range", useOrgList);
                        cardF7Param.setCustomParam("isIncludeAllSub", Boolean.TRUE);
                    } else if (event.getFormShowParameter() instanceof MobileFormShowParameter){
                        MobileFormShowParameter cardF7Param = (MobileFormShowParameter)event.getFormShowParameter();
                        cardF7Param.setCustomParam("range", useOrgList);
                        cardF7Param.setCustomParam("isIncludeAllSub", Boolean.TRUE);
                    }
                }
            }

        }
        else if ("10".equals(costdeptScope)) {//本业务单元及直接下级业务单元
            // Takes organizations one level below the applier company, then loads them as bos_org
            // objects from cache so their orgpattern can be read.
            List<Long> allSubOrgWithoutCompany = OrgUnitServiceHelper.getSubOrgLimitLevel(Lists.newArrayList(applierCompanyId), 1, true);
            Map<Object, DynamicObject> allSubOrgWithoutCompanyMap = BusinessDataServiceHelper.loadFromCache(allSubOrgWithoutCompany.toArray(), MetadataServiceHelper.getDataEntityType("bos_org"));
            List<Long> rangeCompany = new ArrayList<>(allSubOrgWithoutCompany.size());
            List<String> excludePattern = Arrays.asList("1", "2");
            // The applier company is always kept. Any other organization is kept only if its
            // orgpattern's patterntype is not "1" or "2". Null or zero keys are skipped, and an
            // organization with no orgpattern is dropped unless it is the applier company. If the
            // applier company's own pattern is outside the excluded list, it is added twice.
            for (Map.Entry<Object, DynamicObject> companyEntry : allSubOrgWithoutCompanyMap.entrySet()) {
                DynamicObject company = companyEntry.getValue();
                if (company == null) {
                    continue;
                }
                Long companyPk = ErCommonUtils.getPk(company);
                if (companyPk == null || companyPk == 0) {
                    continue;
                }
                if (companyPk.compareTo(applierCompanyId) == 0) {
                    rangeCompany.add(companyPk);
                }
                DynamicObject orgpattern = company.getDynamicObject("orgpattern");
                if (orgpattern != null) {
                    String patterntype = orgpattern.getString("patterntype");
                    if (!excludePattern.contains(patterntype)) {
                        rangeCompany.add(companyPk);
                    }
                }
            }

            event.getFormShowParameter().setCustomParam("rootId", applierCompanyId);
            event.getFormShowParameter().setCustomParam("range", rangeCompany);
            event.getFormShowParameter().setCustomParam("initOrgId", applierCompanyId);
            event.getFormShowParameter().setCustomParam("isIncludeAllSub", Boolean.TRUE);
        }

        // Runs after every scope branch, and when no branch matched, but not after the default
        // return in scope 8. Multi-select is switched off whatever the bill type.
        if (event.getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
            formShowParameter.setMultiSelect(false); //肯定不支持多选
            formShowParameter.getListFilterParameter().setFilter(new QFilter("structure.isfreeze","=",false));
        }
    }


    /**
     * Returns the set of department keys from the applier's user entries, so repeated departments
     * collapse into one. A null applierId returns an empty set without running a query.
     */
    private Set<Long> getApplierDeptIDs() {
        if(applierId == null){
            return Collections.emptySet();
        }
        QFilter qFilter = new QFilter("id","=",applierId);
        // Loads bos_user from cache with only entryentity.dpt selected, which is the one field
        // read below.
        DynamicObject applier = BusinessDataServiceHelper.loadSingleFromCache("bos_user","entryentity.dpt",new QFilter[]{qFilter});
        DynamicObjectCollection depts = applier.getDynamicObjectCollection("entryentity");
        return depts.stream().map(v -> ErCommonUtils.getPk(v.get("dpt"))).collect(Collectors.toSet());
    }
}
