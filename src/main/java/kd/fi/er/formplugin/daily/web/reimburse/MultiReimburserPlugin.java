/*
 * Drives the multi-reimburser mode of expense, loan and public-reimbursement bills, where each
 * expense row can name its own reimburser. The scope parameter read for the bill company (values 0
 * to 4) is used in several places. It limits the reimburser picker, and it decides whether a
 * change of applier, company or department resets the row reimbursers. It also decides which of a
 * reimburser's departments becomes the row's cost department. When the applier changes,
 * propertyChanged queues the client callback "updataRowReimburserByMulti", and clientCallBack then
 * checks each row. A toolbar button rebuilds the receipt entry with one row per reimburser, and
 * submit either requires a reimburser on every row or forces every row back to the applier.
 */
package kd.fi.er.formplugin.daily.web.reimburse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.CollectorsUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Description: 多人多单单据插件
 */
public class MultiReimburserPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener{

    /**
     * Written to only when a row without a reimburser is met in
     * updataRowReimburserByCompanyOrDept.
     */
    private static Log logger = LogFactory.getLog(MultiReimburserPlugin.class);
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Mobile views register nothing here, so on mobile neither the receipt button nor the
        // reimburser F7 hooks are active.
        if(!isPCView()){
            return;
        }
        addItemClickListeners("receiveentrytoolbar");
        // Public reimbursement bills do not get the receipt button listeners; daily loan bills
        // additionally listen to the same button key on the advcontoolbarap2 toolbar.
        if(!ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId())) {
            addItemClickListeners("multireimburserreceivebtn");
            addClickListeners("receiveentrytoolbar", "multireimburserreceivebtn");
        }
        if(ErEntityTypeUtils.isDailyLoanBill(getView().getEntityId())){
            addItemClickListeners("advcontoolbarap2", "multireimburserreceivebtn");
        }
        // Either field may be absent depending on the bill type, so each control is null-checked
        // before this plugin is attached as its F7 listener.
        BasedataEdit control = getControl("reimburser");
        //注册报销人f7 监听
        if (null != control ) {
            control.addBeforeF7SelectListener(this);
        }
        control = getControl("pubreimburser");
        if (control != null ){
            control.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg0) {
        // Also guarded here because the listener registration above only runs on PC.
        if(isMobView()) {
            return;
        }
        if ("reimburser".equals(arg0.getProperty().getName()) || "pubreimburser".equals(arg0.getProperty().getName())){
            // Stays 0 (department scope) when the bill has no company, so a bill without a company
            // is filtered like scope 0.
            int multiReimburser = 0;
            DynamicObject company = (DynamicObject) getModel().getValue("company");
            if(company != null) {
                multiReimburser = SystemParamterUtil.getScopeOfMultiReimburserNew(ErCommonUtils.getPk(company));
            }
            //构建初始根组织及组织范围
            QFilter qFilter;
            Long id = 0L;
            // Each scope builds a filter on the user's department rows (entryentity.dpt) plus an
            // initial org id for the picker; a branch returns early, leaving the picker
            // unfiltered, when the bill field it needs is empty.
            switch(multiReimburser){
                //0:按申请人所在部门及下级部门
                case 0:
                    DynamicObject dept = (DynamicObject) getModel().getValue("org");
                    if(dept == null) {
                        return;
                    }
                    id = ErCommonUtils.getPk(dept);
                    // Scope 0 compares by masterid, so a user matches only when one of their
                    // department rows has the same masterid as the bill department; subordinate
                    // departments are not added here.
                    qFilter = QFilter.of("entryentity.dpt.masterid=?", dept.get("masterid"));
                    break;
                //1:选择单据上报销人所在公司及下级公司（包含共享的），按masterid过滤
                case 1:
                    {
                        company = (DynamicObject) getModel().getValue("company");
                        if (company == null) {
                            return;
                        }
                        id = ErCommonUtils.getPk(company);
                        // The org list comes from getAllSubordinateOrgs for the company's masterid
                        // with view 1 and the flag true; the filter then matches user department
                        // masterids against that list.
                        List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(1L,
                            Collections.singletonList(Long.valueOf(company.get("masterid").toString())), true);
                        qFilter = new QFilter("entryentity.dpt.masterid", "in", allOrgList);
                    }
                    break;
                //2:全局共享的所有组织
                case 2:
                   // A null filter removes any list restriction, so every user can be picked and
                   // no initial org is set below.
                   qFilter = null;
                   break;
                //3:申请单申请人所在公司及下级公司（仅包含共享的，不含非共享）
                case 3:
                    company = (DynamicObject) getModel().getValue("company");
                    if (company == null) {
                        return;
                    }
                    id = ErCommonUtils.getPk(company);
                    // Scopes 3 and 4 differ only in the root: the bill company for 3, the bill
                    // department for 4; both go through the pattern-excluding helper.
                    qFilter = getSubOrgWithExcludePatternFilter(ErCommonUtils.getPk(company));
                    break;
                    //4:申请单申请人所在部门及下级部门（仅包含共享的，不含非共享）
                case 4:
                    dept = (DynamicObject) getModel().getValue("org");
                    if (dept == null) {
                        return;
                    }
                    id = ErCommonUtils.getPk(dept);
                    qFilter = getSubOrgWithExcludePatternFilter(ErCommonUtils.getPk(dept));
                    break;
                default:
                    // Any scope value outside 0 to 4 behaves like scope 0 for filtering.
                    dept = (DynamicObject) getModel().getValue("org");
                    if(dept == null) {
                        return;
                    }
                    id = ErCommonUtils.getPk(dept);
                    qFilter = QFilter.of("entryentity.dpt.masterid=?", dept.get("masterid"));

            }

            // The cast assumes the reimburser F7 opens a list form, which is what BasedataEdit
            // pickers use.
            ListShowParameter cardF7Param = (ListShowParameter)arg0.getFormShowParameter();
            //设置F7的初始根组织和组织
            if ((multiReimburser == 0 || multiReimburser == 1 || multiReimburser == 3 || multiReimburser == 4)
                && id != null && id != 0) {
                arg0.getFormShowParameter().setCustomParam("initRootOrgId", id);
                arg0.getFormShowParameter().setCustomParam("initOrgId", id);
            }
            //设置基础资料f7根据filter动态过滤
            cardF7Param.getListFilterParameter().setFilter(qFilter);
            // Set whatever the scope, including scope 2 where the filter is null.
            cardF7Param.setCustomParam("isIncludeAllSub", Boolean.TRUE);

        }

    }

    /**
     * Returns null for a missing or zero org, which the caller passes on as "no filter". Otherwise
     * it takes the subordinate orgs limited to level 1 via getSubOrgLimitLevel and loads them from
     * cache as bos_org records. It drops those whose org pattern type is "1" or "2" and always
     * re-adds the root itself. Unlike scopes 0 and 1, the resulting filter matches department ids,
     * not masterids.
     */
    private QFilter getSubOrgWithExcludePatternFilter(Long orgId) {
        if (orgId == null || orgId == 0L) {
            return null;
        }
        List<String> excludePattren = Arrays.asList("1", "2");
        // 排除非共享组织
        List<Long> allOrgList =
            OrgUnitServiceHelper.getSubOrgLimitLevel(Collections.singletonList(orgId), 1, true);
        Map<Object, DynamicObject> allOrgMap = BusinessDataServiceHelper.loadFromCache(allOrgList.toArray(),
            MetadataServiceHelper.getDataEntityType("bos_org"));
        Set<Long> allOrgNotInexcludePattern =
            allOrgMap.values().stream().filter(org -> !excludePattren.contains(org.getDynamicObject("orgpattern").getString("patterntype")))
                .map(org -> ErCommonUtils.getPk(org)).collect(Collectors.toSet());
        // 加入自身
        allOrgNotInexcludePattern.add(orgId);
        return new QFilter("entryentity.dpt", "in", allOrgNotInexcludePattern);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // When the standard config still holds "1", the value 1 is saved as the scope parameter on
        // the root org and the config row is rewritten to 2. Its cache entry is then cleared, so
        // later loads see 2 and this block does not run again.
        if("1".equals(ErStdConfig.get("scope_of_multi_reimburser"))){
            ErCommonUtils.saveEMParameter(OrgUnitServiceHelper.getRootOrgId(), "scopeofmultireimburser", 1);
            DynamicObject erStdconfig = BusinessDataServiceHelper
                .loadSingle("er_stdconfig", "key,value", new QFilter[]{new QFilter("key", "=", "scope_of_multi_reimburser")});
            erStdconfig.set("value", 2);
            SaveServiceHelper.update(erStdconfig);
            //清除缓存
            ErCacheUtils.remove("er_stdconfig", "scope_of_multi_reimburser");
        }
        IDataModel model = getModel();
        //1、在手机上新增单据时按个人设置初始化“多人多单”
        if(isMobView() && isAddNewBill()){
            Boolean ismultireimburser = getIsMultiReimburser();
            model.beginInit();
            model.setValue("ismultireimburser", ismultireimburser);
            model.endInit();
        }
        // On PC an already-on flag makes both reimburser fields mandatory when the bill is shown;
        // turning the flag on later does the same in propertyChanged.
        if(isPCView()){
            //2、如果‘多重报销人’打开，则‘报销人’和'公共报销人'字段必填
            Boolean multiReimburserFlag = (Boolean) model.getValue("ismultireimburser");
            if(multiReimburserFlag) {
                UserEdit editor = getView().getControl("reimburser");
                if (null != editor) {
                    editor.setMustInput(true);
                }
                editor = getView().getControl("pubreimburser");
                if (editor != null) {
                    editor.setMustInput(true);
                }
            }
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        String name = e.getName();
        // Reached through the callback queued by propertyChanged when the applier changes while
        // multi-reimburser is on.
        if("updataRowReimburserByMulti".equals(name)){
            //申请人改变需要更新行中的报销人
            Long applierId = ErCommonUtils.getPk(getModel().getValue("applier"));
            int multiReimburser = 0;
            DynamicObject company = (DynamicObject) getModel().getValue("company");
            if(company != null) {
                multiReimburser = SystemParamterUtil.getScopeOfMultiReimburserNew(ErCommonUtils.getPk(company));
            }
            // Scopes 1 and 3 check each row's reimburser against the bill company, scope 2 needs
            // no check, and every other value (0, 4 or unknown) checks against the bill
            // department; rows that fail are reset to the applier.
            if(multiReimburser==1 || multiReimburser==3){
                Long companyId = 0L;
                if(company != null){
                    companyId = ErCommonUtils.getPk(company);
                }
                if (companyId != null && companyId != 0) {
                    updataRowReimburserByCompanyOrDept("company", companyId, applierId, multiReimburser);
                }
            } else if(multiReimburser==2){
                //全局共享的所有组织（不用处理）
            } else {
                Long deptId = ErCommonUtils.getPk(getModel().getValue("org"));
                if (deptId != null && deptId != 0) {
                    updataRowReimburserByCompanyOrDept("org", deptId, applierId, multiReimburser);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change set entry is read, so its row index is the one used when filling
        // entrycostdept below.
        Object propValue = valueSet[0].getNewValue();
        switch (propName) {
            case "ismultireimburser":
                // Turning the flag off resets every row's reimburser to the applier and, on
                // non-public bills, clears the receipt entry.
                if (!((Boolean) propValue)) {
                    //关闭‘多重报销人’，批量更新所有行中的报销人为默认报销人
                    deleteMoreReimburserData();
                }
                if ((Boolean) propValue) {
                    //打开‘多重报销人’，批量更新所有行中的报销人并设置为必录
                    UserEdit editor = getView().getControl("reimburser");
                    if (editor != null) {
                        editor.setMustInput(true);
                    }
                    editor = getView().getControl("pubreimburser");
                    if (editor != null) {
                        editor.setMustInput(true);
                    }
                    // Turning the flag on also resets every row to the applier first; the user
                    // then changes rows individually.
                    initMultiReimburseData();
                }
                break;
            case "applier":
                //申请人改变需要更新行中的报销人
                Boolean ismultireimburser = (Boolean) getModel().getValue("ismultireimburser");
                if (ismultireimburser) {
                    // The per-row scope check is done later in clientCallBack rather than here.
                    getView().addClientCallBack("updataRowReimburserByMulti");
                } else {
                    //关闭‘多重报销人’，批量更新所有行中的报销人为默认报销人
                    deleteMoreReimburserData();
                }
                break;
            case "org":
                Long companyId = ErCommonUtils.getPk(getModel().getValue("company"));
                int multiReimburser = SystemParamterUtil.getScopeOfMultiReimburserNew(companyId);
                //按部门范围时，部门变化后重置多重报销人
                if(null == propValue ||(multiReimburser==1|| multiReimburser==3
                    || multiReimburser==2 )){
                    return;
                }else{
                    Boolean flag = (Boolean) getModel().getValue("ismultireimburser");
                    if (flag) {
                        //批量更新所有行中的报销人为默认报销人
                        deleteMoreReimburserData();
                    }
                }
                break;
            case "company":
                //按公司范围时，公司变化后重置多重报销人
                companyId = ErCommonUtils.getPk(getModel().getValue("company"));
                multiReimburser = SystemParamterUtil.getScopeOfMultiReimburserNew(companyId);
                // Mirror of the department case: only company-based scopes (1, 3 and unknown
                // values) reset the rows when the company changes and the flag is on.
                if(null == propValue ||(multiReimburser==0|| multiReimburser == 4
                || multiReimburser==2 )){
                    return;
                }else{
                    Boolean flag = (Boolean) getModel().getValue("ismultireimburser");
                    if (flag) {
                        //批量更新所有行中的报销人为默认报销人
                        deleteMoreReimburserData();
                    }
                }
                break;
            case "reimburser":
            case "pubreimburser":
                //报销人变化后，按多重报销人范围带出费用承担部门
                String costOrgHeadShow = CommonServiceHelper.getBillCostOrgShowType(getView());
                companyId = ErCommonUtils.getPk(getModel().getValue("company"));
                // Nothing is filled when the cost org is shown on the bill head ("1"), when the
                // reimburser was cleared, or when there is no company.
                if(StringUtils.equals("1", costOrgHeadShow) || null == propValue || companyId== null){
                    return;
                } else{
                    Boolean flag = (Boolean) getModel().getValue("ismultireimburser");
                    if (flag) {
                        //设置报销人后，带出费用承担部门
                        multiReimburser = SystemParamterUtil.getScopeOfMultiReimburserNew(companyId);
                        switch(multiReimburser) {
                            case 0:
                                //0按申请人所在部门
                                return;
                            case 2:
                                //2:全局共享的所有组织
                                DynamicObjectCollection reimburserEntry = ((DynamicObject) propValue).getDynamicObjectCollection("entryentity");
                                Optional<DynamicObject> item =
                                    reimburserEntry.stream().filter(row -> !row.getBoolean("ispartjob")).findFirst();
                                item.ifPresent(dyn -> getModel().setValue("entrycostdept", dyn.getDynamicObject("dpt"), valueSet[0].getRowIndex()));
                                break;
                            //1：选择单据上报销人所在公司及下级公司（包含共享的,排除非共享的）
                            //3：申请单申请人所在公司及下级公司（仅包含共享的，不含非共享）
                            //4:申请单申请人所在部门及下级部门（仅包含共享的，不含非共享）
                            default:
                                reimburserEntry = ((DynamicObject) propValue).getDynamicObjectCollection("entryentity");
                                // 符合范围的报销人部门
                                final int finalMultiReimburser = multiReimburser;
                                final Long finalCompanyId = companyId;
                                // Keeps only the reimburser's departments that lie within the
                                // allowed scope. Scope 3 looks up the direct subordinates (one
                                // level) of the bill company. Scope 4 looks up those of the
                                // bill's department. Scope 1 leaves the list null and falls
                                // through to the superior-org check below.
                                final Long finalOrgId = ErCommonUtils.getPk(getModel().getValue("org"));
                                // Each department row of the chosen user is kept only if it falls
                                // in the scope; the scope 3 and 4 subordinate lookups run once per
                                // department row, inside the filter.
                                List<DynamicObject> validDpts = reimburserEntry.stream().filter(row -> {
                                    long dptId = row.getDynamicObject("dpt").getLong("id");
                                    List<Long> allSubordinateOrgs = null;
                                    // 申请单申请人所在公司及下级公司（仅包含共享的，不含非共享）
                                    if (finalMultiReimburser == 3) {
                                        allSubordinateOrgs = OrgUnitServiceHelper.getSubOrgLimitLevel(
                                            Collections.singletonList(finalCompanyId), 1, true);
                                    }
                                    // 申请单申请人所在部门及下级部门（仅包含共享的，不含非共享）
                                    if (finalMultiReimburser == 4 && finalOrgId != null) {
                                        allSubordinateOrgs = OrgUnitServiceHelper.getSubOrgLimitLevel(
                                            Collections.singletonList(finalOrgId), 1, true);
                                    }
                                    // 没有下级组织时，按部门的上级组织是否包含该公司判断
                                    if (allSubordinateOrgs == null || allSubordinateOrgs.isEmpty()) {
                                        return dptId == finalCompanyId || OrgUnitServiceHelper.getAllSuperiorOrgs("01", dptId).stream()
                                            .collect(Collectors.toSet()).contains(finalCompanyId);
                                    }
                                    List<String> excludePattren = Arrays.asList("1", "2");
                                    Map<Object, DynamicObject> allSubordinateOrgsMap =
                                        BusinessDataServiceHelper.loadFromCache(allSubordinateOrgs.toArray(),
                                            MetadataServiceHelper.getDataEntityType("bos_org"));
                                    // 排除非共享组织后判断是否包含该部门
                                    Long rootId = finalMultiReimburser == 4 ? finalOrgId : finalCompanyId;
                                    return dptId == rootId || allSubordinateOrgsMap.values().stream()
                                        .filter(org -> !excludePattren.contains(org.getDynamicObject("orgpattern").getString("patterntype")))
                                        .map(org -> ErCommonUtils.getPk(org))
                                        .collect(Collectors.toSet()).contains(dptId);
                                }).collect(Collectors.toList());
                                //以非兼职优先，如果有多个则以部门id从小到大取第一个
                                Map<Boolean, List<DynamicObject>> groupByIspartDeptMap = validDpts.stream().collect(Collectors.partitioningBy(row -> row.getBoolean("ispartjob")));
                                //如果有非兼职数据，取第一条
                                if(!groupByIspartDeptMap.get(false).isEmpty()){
                                    // Non-part-time departments win and are taken in the user's
                                    // entry order without sorting.
                                    getModel().setValue("entrycostdept", groupByIspartDeptMap.get(false).get(0).getDynamicObject("dpt"), valueSet[0].getRowIndex());
                                    return;
                                }
                                //都是兼职数据，按部门id从小到大取第一个
                                if(!groupByIspartDeptMap.get(true).isEmpty()){
                                    // Only when all valid departments are part-time is the lowest
                                    // department id chosen; for ids 30 and 12 the department with
                                    // id 12 is used. With no valid department the cost department
                                    // is left unchanged.
                                    Optional<DynamicObject> dptOp = groupByIspartDeptMap.get(true).stream().sorted(Comparator.comparing(row->row.getDynamicObject("dpt").getLong("id"))).findFirst();
                                    getModel().setValue("entrycostdept", dptOp.get().getDynamicObject("dpt"), valueSet[0].getRowIndex());
                                }

                                return;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        //pc端收款信息按钮按冲账方式自动收款
        if(!isPCView()){
            return;
        }
        String itemKey = evt.getItemKey();
        switch (itemKey){
            //按冲账方式生成收款信息
            case "multireimburserreceivebtn":
                // The receipt entry is cleared first, so clicking the button again replaces the
                // generated rows instead of adding to them.
                deleteAccountEntry();
                groupBySumAmount();
                break;
            default:
                break;
        }
    }

    /**
     * 1、将所有行的报销人重置为默认报销人（申请人）
     * 2、非对公报销单删除现有的收款信息分录行
     *
     */
    private void deleteMoreReimburserData() {
        // With the flag still on, the setValue calls inside initMultiReimburseData reach the
        // reimburser case of propertyChanged for each row; on public bills the receipt entry is
        // kept.
        initMultiReimburseData();
        if(!ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId())) {
            deleteAccountEntry();
        }
    }

    /**
     * 行的报销人批量更新为申请人
     *
     */
    private void initMultiReimburseData() {
        IDataModel model = getModel();
        int expEntryCount = model.getEntryRowCount("expenseentryentity");
        Long applier = ErCommonUtils.getPk(model.getValue("applier"));
        // Rows are walked from last to first. Non-public bills write the applier to reimburser,
        // public ones to pubreimburser; an empty applier writes null to every row.
        for (int i = expEntryCount - 1; i >= 0; i--) {
            if(!ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId())){
                model.setValue("reimburser", applier, i);
            } else {
                model.setValue("pubreimburser", applier, i);
            }
        }


    }

    /**
     * 删除收款信息分录（仅PC端）
     */
    private void deleteAccountEntry() {
        // On mobile this does nothing, so deleteMoreReimburserData leaves mobile receipt rows in
        // place.
        if(isMobView()) {
            return;
        }
        IDataModel model = this.getModel();
        model.deleteEntryData("accountentry");
    }


    /**
     * 多人多单生成收款信息自动按报销人分组汇总生成 -- 按冲账方式
     *
     */
    private void groupBySumAmount() {
        IDataModel model = this.getModel();
        // 构建失败的报销人
        Set<Long> buildFailedSet = new HashSet<>();
        // Only the reimburser field is grouped, so rows that use pubreimburser or have no
        // reimburser add nothing.
        DynamicObjectCollection expenseEntryDOs = model.getEntryEntity("expenseentryentity");
        // 遍历报销人用金额汇总
        expenseEntryDOs.stream()
                       .filter(expenseEntryDO -> expenseEntryDO.getDynamicObject("reimburser") != null)
                       .collect(Collectors.groupingBy(expenseEntryDO -> (Long) expenseEntryDO
                           .getDynamicObject("reimburser").getPkValue(), CollectorsUtil
                           .summingBigDecimal(expenseEntryDO -> expenseEntryDO.getBigDecimal("expeapprovecurramount")))).forEach(
                (reimburserId, approveCurrAmount) -> {
                    if(!buildMultiAccountEntry(reimburserId, approveCurrAmount)){
                        buildFailedSet.add(reimburserId);
                    }
                });
        // Reimbursers without a default account get no receipt row; their names are loaded and
        // listed in one confirm message, formatted from the list such as "[name1, name2]".
        if(buildFailedSet.size() > 0){
            Map<Object, DynamicObject> userArray = BusinessDataServiceHelper.loadFromCache("bos_user", "id,name", new QFilter[]{new QFilter("id", "in", buildFailedSet)});
            List<String> userNameList = new ArrayList<>(userArray.size());
            for(DynamicObject user : userArray.values()){
                userNameList.add(user.getLocaleString("name").getLocaleValue());
            }
            if(userNameList.size()>0){
                getView().showConfirm(String.format(ResManager.loadKDString("%s没有自动产生收款信息，请手工添加。", "MultiReimburserPlugin_0", "fi-er-formplugin", new Object[0]), userNameList), MessageBoxOptions.OK);
            }
        }
    }

    /**
     * 按报销人构建分录账户信息场景
     * 
     * @param reimburserId 报销人id
     * @param approveCurrAmount 报销人核定金额汇总
     * @return 是否找到默认收款账户并生成收款信息
     */
    private boolean buildMultiAccountEntry(Long reimburserId, BigDecimal approveCurrAmount) {
        IDataModel model = this.getModel();
        // 获取报销人的默认收款账户
        List<DynamicObject> defaultAccounts = PayeeServiceHelper.getOtherDefaultAccountByPayerID(reimburserId, null, false);
        if (null != defaultAccounts && defaultAccounts.size() >= 1) {
            // 根据报销人取对应费用明细行的费用承担公司
            DynamicObjectCollection expenseEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
            // The stream is lazy, so only rows up to the first one with this reimburser are
            // mapped. That row's cost company is the one used, and an empty value there throws a
            // business exception that stops groupBySumAmount midway.
            Optional<DynamicObject> costCompanyOp = expenseEntry.stream().filter(row -> {
                DynamicObject rowReimburse = row.getDynamicObject("reimburser");
                return rowReimburse != null && rowReimburse.getLong("id") == reimburserId;
            }).map(row -> {
                DynamicObject entryCostCompany = row.getDynamicObject("entrycostcompany");
                if (entryCostCompany == null) {
                    int seq = row.getInt("seq");
                    LocaleString displayName = expenseEntry.getDynamicObjectType().getDisplayName();
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("%1$s分录第%2$s行“费用承担公司”字段为空。", "MultiReimburserPlugin_5",
                            "fi-er-formplugin", new Object[0]), displayName, seq));
                }
                return entryCostCompany;
            }).findFirst();
            // The new receipt row is created only after the cost company lookup succeeds, so a
            // thrown exception leaves no half-filled row for this reimburser.
            int rowIndex = model.createNewEntryRow("accountentry");
            // 设置报销人默认收款账号
            CoreBaseBillServiceHelper.fillAccountEntry(model, rowIndex, defaultAccounts.get(0));

            // 获取并转换币别、汇率
            Map<String, Object> currencyMap = AmountChangeUtil.getCurrencyPayerAndParam(model, rowIndex, reimburserId);
            // The summed amount is in local currency; the original-currency amount is derived from
            // it with the row's currency map and its quote type, read after fillAccountEntry has
            // filled the row.
            BigDecimal approveOriAmount = AmountChangeUtil.getOriAmount(approveCurrAmount, currencyMap, (String) model.getValue("accquotetype", rowIndex));
            model.setValue("accountcurrency", currencyMap.get("currencyId"), rowIndex);
            model.setValue("accexchangerate", currencyMap.get("exchangeRate"), rowIndex);
            // Received and unpaid amounts both start at the full summed amount, in local and in
            // original currency.
            model.setValue("receiveamount", approveCurrAmount, rowIndex);
            model.setValue("orireceiveamount", approveOriAmount, rowIndex);
            model.setValue("accnotpayamount", approveCurrAmount, rowIndex);
            model.setValue("oriaccnotpayamount", approveOriAmount, rowIndex);
            // 设置报销人承担公司（企业）
            if (costCompanyOp.isPresent()) {
                // Some bill types lack acccostcompany, so the property is checked before writing.
                if (model.getProperty("acccostcompany") != null) {
                    model.setValue("acccostcompany", costCompanyOp.get(), rowIndex);
                }
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey){
             /*1.提交时校验
                    1)如果‘多重报销人’打开，每行都必须输入报销人
                    2)如果‘多重报销人’关闭，将每行的报销人设置为默认报销人（即申请人）*/
            case "submit":
                Boolean flag = (Boolean)getModel().getValue("ismultireimburser");
                DynamicObjectCollection entrys = getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
                // With the flag on, public and public-share bills check pubreimburser and other
                // bills check reimburser. The first empty row cancels the submit and is reported
                // by its 1-based number, so the third row shows as 3; later rows are not checked.
                if(flag){
                    for(int i=0; i<entrys.size(); i++){
                        DynamicObject entry =  entrys.get(i);
                        DynamicObject reimburser = null;
                        if(ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId()) || ErEntityTypeUtils.isPublicReimburseBillShare(getView().getEntityId())) {
                            reimburser = (DynamicObject) entry.get("pubreimburser");
                        } else {
                            reimburser = (DynamicObject) entry.get("reimburser");
                        }
                        if(reimburser == null){
                            args.setCancel(true);
                            int index = i+1;
                            getView().showErrorNotification(String.format(ResManager.loadKDString("请填写“费用明细”第%s行“报销人”字段。", "MultiReimburserPlugin_3", "fi-er-formplugin", new Object[0]), index));
                            break;
                        }
                    }
                }
                if(!flag){
                    // With the flag off, every row gets the applier id written straight to the
                    // data entity's *_id field instead of through model.setValue, so no
                    // property-changed handling runs for these rows.
                    Long applierId = (Long)getModel().getDataEntity(true).getDynamicObject("applier").getPkValue();
                    for(int i=0; i<entrys.size(); i++){
                        DynamicObject entry =  entrys.get(i);
                        if(ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId()) || ErEntityTypeUtils.isPublicReimburseBillShare(getView().getEntityId())) {
                            entry.set("pubreimburser_id", applierId);
                        } else {
                            entry.set("reimburser_id", applierId);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private boolean isPCView(){
        boolean isPCView = false;
        IFormView view = getView();
        // isPCView and isMobView are exact opposites, both based on whether the view is an
        // IMobileView.
        if(!(view instanceof IMobileView)){
            isPCView=true;
        }
        return isPCView;
    }

    private boolean isMobView(){
        boolean isMobView = false;
        IFormView view = getView();
        if((view instanceof IMobileView)){
            isMobView=true;
        }
        return isMobView;
    }

    private boolean isAddNewBill(){
        boolean isAddNewBill = false;
        // The cast assumes the form was opened as a bill; only ADDNEW status counts as a new bill.
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        if (BillOperationStatus.ADDNEW.equals(billShowParameter.getBillStatus())) {
            isAddNewBill=true;
        }
        return isAddNewBill;
    }

    private static Boolean getIsMultiReimburser(){
        boolean ismultireimburser = false;
        // Uses the first personal setting record of the current user; with no record the flag
        // stays false.
        DynamicObject[] personalSettingInfos = CommonServiceHelper.getTripPersonalSetting(Long.parseLong(RequestContext.get().getUserId()));
        if(personalSettingInfos!=null && personalSettingInfos.length > 0){
            ismultireimburser= personalSettingInfos[0].getBoolean("ismultireimburser");
        }
        return ismultireimburser;
    }

    private void updataRowReimburserByCompanyOrDept(String updataFlag, Long newFlagId, Object applier, int multiReimburser){
        IDataModel model = getModel();
        DynamicObjectCollection expenses = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
        // rowIndex grows by one for every row, whether it matched, was reset, or had no
        // reimburser, so it stays equal to the loop position.
        int rowIndex = 0;
        List<String> excludePattren = Arrays.asList("1", "2");
        for (DynamicObject expense : expenses) {
            boolean flag = true;
            DynamicObject reimburser = null;
            // Only isPublicReimburseBill selects pubreimburser here; the public-share check used
            // at submit is not applied.
            if(ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId())) {
                reimburser = expense.getDynamicObject("pubreimburser");
            } else {
                reimburser = expense.getDynamicObject("reimburser");
            }
            if(reimburser != null){
                DynamicObjectCollection reimburserEntrys = reimburser.getDynamicObjectCollection("entryentity");
                for(DynamicObject entry : reimburserEntrys){
                    Long commonID = null;
                    DynamicObject dept = entry.getDynamicObject("dpt");
                    if(dept != null){
                        Long deptID = ((Long)dept.getPkValue());
                        // In company mode each department is turned into its company with
                        // initCompanyByDept, and the row is kept when any department's company
                        // equals the bill company.
                        if(updataFlag.equals("company")){
                            commonID = CoreBaseBillServiceHelper.initCompanyByDept((Long)dept.getPkValue());
                            // 多重报销人为申请人所在公司及下级公司(含共享过滤掉非共享的组织)；报销人分录录入的承担部门是非共享的不算；也就是报销人的承担部门如果是共享组织，直接匹配
                            if (multiReimburser == 3 && commonID != null) {
                                DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(commonID,
                                    MetadataServiceHelper.getDataEntityType("bos_org"));
                                if (excludePattren.contains(org.getDynamicObject("orgpattern").getString("patterntype"))) {
                                    continue;
                                }
                            }
                            if(commonID != null && commonID.equals(newFlagId)) {
                                rowIndex++;
                                flag = false;
                                break;
                            }
                        } else {
                            // In department mode, scope 4 first skips departments with pattern
                            // type "1" or "2". For every scope the department must then equal the
                            // bill department exactly, so with bill department 100 a reimburser
                            // only in its child department 200 is reset.
                            if (multiReimburser == 4) {
                                DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(deptID,
                                    MetadataServiceHelper.getDataEntityType("bos_org"));
                                if (excludePattren.contains(org.getDynamicObject("orgpattern").getString("patterntype"))) {
                                    continue;
                                }
                            }
                            if (deptID.equals(newFlagId)) {
                                rowIndex++;
                                flag = false;
                                break;
                            }
                        }
                    }
                }
            }else{
                logger.info("reimburser is null.");
            }
            // Rows with no matching department, or no reimburser at all, get the applier written
            // through the model at their own index.
            if(flag){
                if(ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId())){
                    model.setValue("pubreimburser", applier, rowIndex++);
                }else {
                    model.setValue("reimburser", applier, rowIndex++);
                }
            }
        }
    }
}
