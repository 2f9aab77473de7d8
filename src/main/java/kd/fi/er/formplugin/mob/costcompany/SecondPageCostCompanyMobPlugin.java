/*
 * Daily reimbursement variant of the cost-bearing sub-page, on "expenseentryentity" and
 * "expenseitem". It adds click listeners for both reimburser fields and filters expense items by
 * the parent entity's name. When a reimburser changes on a multi-reimburser row, it picks a cost
 * department from the reimburser's position rows according to the scope parameter of the bill
 * company. When the first-row company changes and the row came from invoice cloud, it closes the
 * page if invoice cloud is not enabled for the new company.
 */
package kd.fi.er.formplugin.mob.costcompany;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeExpenseItemF7SelectListener;
import kd.fi.er.formplugin.daily.web.util.TempCheckExpenseItemUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 费控行政组织信息编辑（个人） 手机移动插件
 */
public class SecondPageCostCompanyMobPlugin extends AbstractSecondPageCostCompanyMobPlugin{

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Click listeners are added before the parent check, so they exist even without a parent
        // model.
        addClickListeners("reimburser");
        addClickListeners("pubreimburser");
        if(this.getView().getParentView() ==null || this.getView().getParentView().getModel() ==null){
            return;
        }
        IDataModel parentModel =  this.getView().getParentView().getModel();
        String number = parentModel.getDataEntityType().getName();
        BasedataEdit expenseitemF7 = this.getControl("expenseitem");
        // 设置费用项目过滤条件
        expenseitemF7.addBeforeF7SelectListener(new BeforeExpenseItemF7SelectListener(this.getView(), number, "entrycostdept"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        switch (propName) {
            case "reimburser":
            case "pubreimburser":
                IDataModel pModel = this.getView().getParentView().getModel();
                // Unlike the base class, the display type is read from this view. Type "1" or a
                // cleared reimburser leaves the department unchanged.
                String costOrgHeadShow = CommonServiceHelper.getBillCostOrgShowType(this.getView());
                //行政组织不可见
                if (StringUtils.equals("1", costOrgHeadShow) || propValue == null) {
                    return;
                }
                Boolean ismultireimburser = (Boolean) this.getModel().getValue("ismultireimburser");
                if (ismultireimburser) {
                    Long companyId = ErCommonUtils.getPk(pModel.getValue("company"));
                    // Scope 0 never sets a department. Scope 2 takes the first non-part-time
                    // position. Other scopes keep only departments under the bill company (scope
                    // 4: under the bill's department), then prefer the main position.
                    int multiReimburser = SystemParamterUtil.getScopeOfMultiReimburserNew(companyId);
                    switch (multiReimburser) {
                        case 0:
                            return;
                        case 2:
                            // If every position is part-time, the department stays as it was.
                            DynamicObjectCollection reimburserEntry = ((DynamicObject) propValue).getDynamicObjectCollection("entryentity");
                            Optional<DynamicObject> item = reimburserEntry.stream().filter(row -> !row.getBoolean("ispartjob")).findFirst();
                            item.ifPresent(dyn -> this.getModel().setValue("entrycostdept", dyn.getDynamicObject("dpt"), valueSet[0].getRowIndex()));
                            break;
                        default:
                            reimburserEntry = ((DynamicObject) propValue).getDynamicObjectCollection("entryentity");
                            // Holds the bill's department, used by scope 4.
                            Long orgId = ErCommonUtils.getPk(pModel.getValue("org"));
                            List<DynamicObject> validDpts = reimburserEntry.stream().filter(row -> {
                                long dptId = row.getDynamicObject("dpt").getLong("id");
                                List<Long> allSubordinateOrgs = null;
                                // Scopes 3 and 4 look for the department in one level of
                                // suborganizations of the company (3) or of the bill's department
                                // (4), ignoring those with pattern types "1" and "2". If that level
                                // is empty, they fall back to the superior chain checked below.
                                if (multiReimburser == 3) {//按照财务组织限制
                                    // These lookups run inside the filter, so they are made once
                                    // for each position row.
                                    allSubordinateOrgs = OrgUnitServiceHelper.getSubOrgLimitLevel(Collections.singletonList(companyId), 1, true);
                                }
                                if (multiReimburser == 4 && orgId != null) {//直接限制按照部门
                                    allSubordinateOrgs = OrgUnitServiceHelper.getSubOrgLimitLevel(Collections.singletonList(orgId), 1, true);
                                }
                                if (allSubordinateOrgs != null && !allSubordinateOrgs.isEmpty()) {//排除指定形态的下级组织后判断公司
                                    // Organizations are loaded to read orgpattern.patterntype for
                                    // the exclusion.
                                    Map<Object, DynamicObject> allSubordinateOrgsMap = BusinessDataServiceHelper.loadFromCache(allSubordinateOrgs.toArray(), MetadataServiceHelper.getDataEntityType("bos_org"));
                                    List<String> excludePattren = Arrays.asList("1", "2");
                                    // A department that is itself the bill company (scope 4: the
                                    // bill's department) is always accepted.
                                    return dptId == (multiReimburser == 4 ? orgId : companyId) ? true :
                                            allSubordinateOrgsMap.values().stream()
                                                    .filter(org ->
                                                            !excludePattren.contains(org.getDynamicObject("orgpattern").getString("patterntype"))
                                                    ).map(ErCommonUtils::getPk).collect(Collectors.toSet()).contains(dptId);
                                }
                                // Fallback check, which uses the company even for scope 4.
                                // Example: department 300 with superiors {200, 100} and company
                                // 100 is accepted.
                                return dptId == companyId ? true : ((Set) OrgUnitServiceHelper.getAllSuperiorOrgs("01", dptId).stream().collect(Collectors.toSet())).contains(companyId);
                            }).collect(Collectors.toList());
                            // Main positions win, in entry order. Otherwise the part-time position
                            // with the smallest department id is used; for example, of 52 and 17,
                            // 17 is chosen. With no valid rows the department is unchanged.
                            Map<Boolean, List<DynamicObject>> groupByIspartDeptMap = validDpts.stream().collect(Collectors.partitioningBy(row -> row.getBoolean("ispartjob")));
                            if (!groupByIspartDeptMap.get(false).isEmpty()) {//主岗
                                this.getModel().setValue("entrycostdept", groupByIspartDeptMap.get(false).get(0).getDynamicObject("dpt"), valueSet[0].getRowIndex());
                                break;
                            }
                            if (!groupByIspartDeptMap.get(true).isEmpty()) {//兼岗时默认选中部门id小的
                                Optional<DynamicObject> dptOp = groupByIspartDeptMap.get(true).stream().sorted(Comparator.comparing(row -> row.getDynamicObject("dpt").getLong("id"))).findFirst();
                                this.getModel().setValue("entrycostdept", dptOp.get().getDynamicObject("dpt"), valueSet[0].getRowIndex());
                                break;
                            }
                    }
                }
                break;
        }
    }

    @Override
    public String getExpenseEntryName() {
        return "expenseentryentity";
    }

    @Override
    public String getExpenseItemKey() {
        return "expenseitem";
    }

    @Override
    protected void processWhenFirstCostCompayChanged(Long costCompanyID, int rowIndex) {
        IDataModel model =this.getModel();
        // Entities without itemfrom skip the check.
        if(model.getProperty("itemfrom") ==null){
            return;
        }
        // The source is read from the row that triggered the change.
        String itemFrom = (String) model.getValue("itemfrom",rowIndex);
        if(StringUtils.equals(itemFrom, ItemFrom.InvoiceCloud.getValue())){
            boolean isEnabled = KingdeeInvoiceCloudConfig.isEnabled(costCompanyID);
            if(!isEnabled){
                this.getView().close();
            }
        }
    }

    @Override
    protected void checkExpenseItem(DynamicObject costDept, int rowIndex){
        // Delegates the daily-bill expense-item check for the new department on that row.
        TempCheckExpenseItemUtils.checkExpenseItemDaily(costDept, this.getModel(), this.getView(), rowIndex);
    }



}
