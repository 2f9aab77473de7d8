/*
 * Keeps the employee, company and currency fields of a personal reimbursement-quota form
 * consistent. On setup it widens the employee picker to all subordinate orgs and adds picker
 * listeners. The employee picker is rooted at the header company and filtered by
 * getEmployeeQFilter. Choosing an employee clears the department and, only when no company is set
 * yet, fills in the employee's company and currency. A company change on an unaudited form drops
 * an employee whose departments lie outside the company's org scope, then recomputes currency;
 * both methods build that scope the same way, from a strong-relation check and a config switch.
 */
package kd.fi.er.formplugin.daily.reimctl;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.ReimctlApplyExpenseItemSelectListener;

import org.apache.commons.lang3.StringUtils;

/**
 * 个人报销额度插件
 *
 */
public class ErPersonReimburseAmountPlugin extends ErReimburseAmountPlugin {

    private static final Log log = LogFactory.getLog(ErPersonReimburseAmountPlugin.class);

    @Override
    public void initialize() {
        // 员工F7包含所有下级
        super.initialize();
        UserEdit employeeF7 = this.getControl("employee");
        employeeF7.setIsIncludeAllSub(true);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        UserEdit userEdit = this.getControl("employee");
        BasedataEdit expenseItemDE = getControl("expenseitem");
        // The expense item picker gets its own select listener, built from the field key and the
        // flag "1" as given.
        expenseItemDE.addBeforeF7SelectListener(new ReimctlApplyExpenseItemSelectListener("expenseitem", "1"));
        userEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent event) {
                // 处理员工F7的查询
                // 获取当前单据头上的公司信息
                DynamicObject company = (DynamicObject) getModel().getValue("company");
                // With no company on the header, both org parameters below are set to null.
                Object companyId = company == null ? null : company.getPkValue();
                // 以单据公司作为F7的根组织和当前组织
                event.getFormShowParameter().setCustomParam("initRootOrgId", companyId);
                event.getFormShowParameter().setCustomParam("initOrgId", companyId);
                // Any filters already on the event are dropped, so the employee list is limited
                // only by getEmployeeQFilter. Building that filter can also clear the current
                // employee as a side effect.
                event.getCustomQFilters().clear();
                event.getCustomQFilters().add(getEmployeeQFilter());
            }
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        IDataModel model = this.getModel();
        String propertyName = e.getProperty().getName();
        // 员工改变，变更本位币金额和币别
        if (StringUtils.equals(propertyName, "employee")) {
            final DynamicObject employee = (DynamicObject) model.getValue(propertyName);
            if (null != employee) {
                // The department is cleared on every non-null employee choice, whether or not a
                // company is already set.
                model.setValue("dept", null);// 清空申请部门
                // 变更公司
                final DynamicObject companyObject = (DynamicObject) model.getValue("company");
                // An existing company is kept as is, so the employee's own company and currency
                // are applied only on a blank company.
                if (null == companyObject) {
                    // 需要在首次带入公司信息
                    Long companyId = CommonServiceHelper.getCompanyIdByUserId(Long.valueOf(employee.getPkValue().toString()));
                    model.setValue("company", companyId);
                    // 变更币别和本位币
                    updateCurrency(companyId, model);
                }
            }

        }
    }

    @Override
    protected void whenCompanyChange() {
        super.whenCompanyChange();
        IDataModel model = this.getModel();
        // 已经生效的数据不管
        if ("1".equals(model.getValue("auditstatus"))) {
            return;
        }
        final DynamicObject company = (DynamicObject) model.getValue("company");
        if (company == null) {
            return;
        }
        // 判断公司与员工是否强关联
        boolean isForceRelate = ReimburseControlUtils.isUserRelateWithCompany((Long) company.getPkValue());
        log.info(String.format(ResManager.loadKDString("当前公司：%1$s，查询公司与员工是否强关联的结果为：%2$s。",
                "ErPersonReimburseAmountPlugin_1",
                "fi-er-formplugin", new Object[0]),
                SerializationUtils.toJsonString(company), isForceRelate));
        Long companyId = ErCommonUtils.getPk(company);
        if (null != company && isForceRelate) {
            // 公司与员工强关联，清除员工字段中不属于公司及其下级组织的数据
            List<Long> allOrgList = Lists.newArrayList(companyId);// 至少能选择到公司
            // 根据配置查询当前公司下级组织

            if (ErStdConfig.getIncludeSubCompanyForReimburseAmount()) {// 可以包含下级公司
                log.info("可以包含子公司");
                // 首先获取公司下级组织
                allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(1L),
                        Lists.newArrayList(companyId), true);
            } else {
                log.info("不能包含子公司");
                allOrgList = getAllSubOrgsExcludeCompany(companyId);// 只查下级部门
            }
            log.info("当前公司:" + companyId + ", 其下级所有组织列表为: " + allOrgList);

            final List<Long> allOrg = Lists.newArrayList(allOrgList);
            DynamicObject employeeDO = (DynamicObject) this.getModel().getValue("employee");
            if (employeeDO != null) {
                // The employee counts as belonging when any row of its entryentity has a dpt
                // inside the scope. For example, departments 10 and 20 against a scope of [5, 20]
                // keep the employee.
                boolean isEmplyeeOfTheCompany = employeeDO.getDynamicObjectCollection("entryentity").stream()
                        .anyMatch(entry -> allOrg.contains(entry.getDynamicObject("dpt").getPkValue()));
                if (!isEmplyeeOfTheCompany) {
                    // The clearing sits between beginInit and endInit so that setting the employee
                    // to null does not raise the usual change handling, including the employee
                    // branch of propertyChanged. The view is then refreshed explicitly, because
                    // the field is not redrawn by itself.
                    this.getModel().beginInit();
                    this.getModel().setValue("employee", null);
                    this.getModel().endInit();
                    this.getView().updateView("employee");
                }
            }

        }

        // update currency
        updateCurrency(companyId, model);
    }

    /**
     * 生成员工F7控件过滤条件<br/>
     * -------用于控制员工字段的过滤范围 -------------<br/>
     * 控制逻辑如下： <br/>
     * <ul>
     * <li>当时单据头的Company 和Employee是强关联的关系时，员工过滤范围为公司与公司下级的所有组织</li>
     * <li>当时单据头的Company 和Employee不是强关联的关系时，不限制员工范围</li>
     * </ul>
     *
     * @return QFilter
     */
    private QFilter getEmployeeQFilter() {
        IDataModel model = this.getModel();
        final DynamicObject company = (DynamicObject) model.getValue("company");
        // 公司与员工是否强关联
        boolean isForceRelate = company != null
                && ReimburseControlUtils.isUserRelateWithCompany((Long) company.getPkValue());
        log.info(String.format(ResManager.loadKDString("当前公司：%1$s，查询公司与员工是否强关联的结果为：%2$s。",
                "ErPersonReimburseAmountPlugin_1",
                "fi-er-formplugin", new Object[0]),
                SerializationUtils.toJsonString(company), isForceRelate));
        // 设置员工过滤条件
        QFilter qFilter = null;
        // When there is no company or no strong relation, the employee list stays unrestricted.
        if (null != company && isForceRelate) {
            // 公司与员工强关联，那么获取公司下级所有组织信息，添加赛选条件
            // 获取所有下级组织
            Long companyId = (Long) company.getPkValue();
            List<Long> allOrgList = Lists.newArrayList(companyId);// 至少能选择到公司
            // 根据配置查询当前公司下级组织

            if (ErStdConfig.getIncludeSubCompanyForReimburseAmount()) {// 可以包含下级公司
                log.info("可以包含子公司");
                // 首先获取公司下级组织
                allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(1L),
                        Lists.newArrayList(companyId), true);
            } else {
                log.info("不能包含子公司");
                allOrgList = getAllSubOrgsExcludeCompany(companyId);// 只查下级部门
            }
            log.info("当前公司:" + companyId + ", 其下级所有组织列表为: " + allOrgList);

            final List<Long> allOrg = Lists.newArrayList(allOrgList);
            // 清除员工字段中不符合过滤范围内的数据
            DynamicObject employeeDO = (DynamicObject) this.getModel().getValue("employee");
            if (employeeDO != null) {
                boolean isEmplyeeOfTheCompany = employeeDO.getDynamicObjectCollection("entryentity").stream()
                        .anyMatch(entry -> allOrg.contains(entry.getDynamicObject("dpt").getPkValue()));
                if (!isEmplyeeOfTheCompany) {
                    this.getModel().beginInit();
                    this.getModel().setValue("employee", null);
                    this.getModel().endInit();
                    this.getView().updateView("employee");
                }
            }
            // 构造过滤条件
            QFilter employeeF7Filter = null;
            // A non-empty scope gives an "in" filter on the employee's department rows. An empty
            // scope falls back to matching the company id alone; for example, scope [] with
            // company 7 gives dpt = 7.
            if (null != allOrgList && allOrgList.size() > 0) {
                employeeF7Filter = new QFilter("entryentity.dpt", "in", allOrgList);
            } else {
                employeeF7Filter = new QFilter("entryentity.dpt", "=", companyId);
            }
            qFilter = employeeF7Filter;
        } else {

            // "1=?" with the value 1 is always true, so every employee passes.
            qFilter = QFilter.of("1=?", 1);
        }
        return qFilter;
    }
}
