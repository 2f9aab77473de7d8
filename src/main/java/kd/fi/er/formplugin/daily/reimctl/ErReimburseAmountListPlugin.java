/*
 * Drives the list of reimbursement quota records, whose bill form is read from the list's show
 * parameters and compared against er_reimburseamount. It adds a required year filter, limits the
 * company and department filter choices, and checks the copymodify, quotacopy, comcarryforward and
 * yearforward operations before or after they run. The page cache carries state between events:
 * the searched company ids and year, cached department id lists, and the source id of an
 * adjustment. Year carry-forward needs two passes: a first pass may cancel and open the
 * er_yearforward dialog, whose close callback invokes yearforward again with isAssignPeriod set so
 * that the second pass is let through.
 */
package kd.fi.er.formplugin.daily.reimctl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.time.LocalDate;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.OrgServiceHelper;
import kd.fi.er.common.ShowPageUtils;

import org.apache.commons.lang3.StringUtils;

public class ErReimburseAmountListPlugin extends AbstractListPlugin {

    private final static Log logger = LogFactory.getLog(ErReimburseAmountListPlugin.class);

    /**
     * Builds the year filter as an enum column: a blank unlimited entry, then six years from
     * currentYear-2 to currentYear+3. For current year Y the entries are blank, Y-2, Y-1, Y, Y+1,
     * Y+2, Y+3, which is seven items and fits the initial capacity of 10.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        CommonFilterColumn yearColumn = new CommonFilterColumn();
        yearColumn.setCaption(new LocaleString(ResManager.loadKDString("年度", "ErReimburseAmountListPlugin_0", "fi-er-formplugin")));
        yearColumn.setFieldName("dateyear");
        yearColumn.setMustInput(true);
        // An equal year column already in the list is removed first, so the add below does not
        // leave two year columns.
        if (filterColumnList.contains(yearColumn)) {
            filterColumnList.remove(yearColumn);
        }
        LocalDate localDate = LocalDate.now();
        int currentYear = localDate.getYear();
        int listSize = 10;
        List<ComboItem> combos = new ArrayList<>(listSize);
        ComboItem empty = new ComboItem();
        empty.setCaption(new LocaleString(ResManager.loadKDString("不限", "ErReimburseAmountListPlugin_1", "fi-er-formplugin")));
        // The empty value means no year restriction; filterContainerAfterSearchClick checks for it
        // before parsing the year.
        empty.setValue("");
        combos.add(empty);
        for (int i = -2; i < 4; i++) {
            int yearValue = currentYear + i;
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(String.format(ResManager.loadKDString("%s年", "ErReimburseAmountListPlugin_2", "fi-er-formplugin"), yearValue)));
            item.setValue(yearValue + "");
            combos.add(item);
        }
        yearColumn.setComboItems(combos);
        yearColumn.setType("enum");
        filterColumnList.add(yearColumn);

        //默认选中当前年度
        yearColumn.setDefaultValue(String.valueOf(currentYear));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The year carry-forward button starts hidden and is shown only after a search on a year
        // earlier than the current one.
        getView().setVisible(false, "yearforward");
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent event) {
        String fieldName = event.getFieldName();
        switch (fieldName) {
            // 公司只能选择法定单位和管理单位节点,即仅有patterntype为1和2的节点
            case "company.name":
                QFilter patternTypeFilter =
                        new QFilter("orgpattern.patterntype", QCP.in, new String[] {"1", "2"});
                event.getQFilters().add(patternTypeFilter);
                break;
            // 部门支持选择搜索关键字所在公司下的所有部门
            case "dept.name":
                if (event instanceof FilterColumnSetFilterEvent) {
                    FilterColumnSetFilterEvent columnEvent = (FilterColumnSetFilterEvent) event;
                    // 根据所选公司过滤部门
                    List<Object> companyIds = columnEvent.getCommonFilterValue("company.name");
                    if (companyIds != null && !companyIds.isEmpty()) {
                        List<Long> deptIds = new ArrayList<>(companyIds.size() * 4);
                        List<Long> newCompanyIds= new ArrayList<>(companyIds.size());
                        for (Object comId : companyIds) {
                            // Assumes each filter value is a String; blank values are skipped so
                            // Long.valueOf never sees them.
                            String cId = (String) comId;
                            if (StringUtils.isNoneBlank(cId)) {
                                newCompanyIds.add(Long.valueOf(cId));
                            }
                        }
                        // The list returned here holds the companies' departments plus the company
                        // ids themselves, so a company can also be chosen as the department.
                        deptIds.addAll(getDeptIdSIncludeSelfByCompanyIds(newCompanyIds));
                        // The filter is added only when the list is non-empty; an empty IN filter
                        // would match nothing.
                        if (!CollectionUtils.isEmpty(deptIds)){
                            event.getQFilters().add(new QFilter("id", QCP.in, deptIds));
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 过滤条件部门F7增加过滤条件
     *
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        if (StringUtils.equals(fieldName, "dept.id")) {
            String companyIds = this.getPageCache().get("companyIds");
            if (StringUtils.isNotBlank(companyIds)) {
                // Each comma-separated part goes to Long.valueOf, so the cached string must hold
                // only numeric ids; a non-numeric part throws NumberFormatException.
                String[] companyIdArr = companyIds.split(",");
                List<Long> deptIds = new ArrayList<>(companyIds.length() * 4);
                List<Long> newCompanyIds= new ArrayList<>(companyIdArr.length);
                for (String companyId : companyIdArr) {
                    newCompanyIds.add(Long.valueOf(companyId));
                }
                deptIds.addAll(getDeptIdSIncludeSelfByCompanyIds(newCompanyIds));
                if (!CollectionUtils.isEmpty(deptIds)){
                    args.getQfilters().add(new QFilter("id", QCP.in, deptIds));
                }
            }
        } else if (StringUtils.equals(fieldName, "company.id")) {
            // 公司只能选择法定单位和管理单位节点,即仅有patterntype为1和2的节点
            QFilter patternTypeFilter =
                    new QFilter("orgpattern.patterntype", QCP.in, new String[] {"1", "2"});
            args.getQfilters().add(patternTypeFilter);
        }
    }

    /**
     * 获取公司下所有部门id,包括公司自身
     *
     * @param companyIds
     * @return
     */
    private List<Long> getDeptIdSIncludeSelfByCompanyIds(List<Long> companyIds){
        String deptIdsStr = this.getPageCache().get("deptIds$$"+companyIds);
        List<Long> deptIds = Lists.newArrayList();
        if (!StringUtils.isBlank(deptIdsStr)) {
            deptIds = JSON.parseArray(deptIdsStr, Long.class);
        } else {
            // Only the OrgServiceHelper result is cached, without the company ids; those are
            // appended below on every call, on a cache hit as well as a miss.
            deptIds.addAll(OrgServiceHelper.getAllSubOrgWithoutCompany(companyIds, false));
            this.getPageCache().put("deptIds$$"+companyIds, JSON.toJSONString(deptIds));
        }
        // For companies [10] whose lookup returns [11, 12], the result is [11, 12, 10].
        deptIds.addAll(companyIds);
        return deptIds;
    }

    /**
     * Single-company variant that shares the deptIds$$ key prefix with the list variant, but its
     * key ends with the bare id, not a bracketed list.
     */
    private List<Long> getDeptIdsIncludeSelf(Long companyId) {
        logger.info("getDeptIdsIncludeSelf("+companyId+")");
        String deptIdsStr = this.getPageCache().get("deptIds$$"+companyId);
        List<Long> deptIds = Lists.newArrayList();
        if (!StringUtils.isBlank(deptIdsStr)) {
            deptIds = JSON.parseArray(deptIdsStr, Long.class);
        } else {
            deptIds = OrgServiceHelper.getAllSubOrgWithoutCompany(companyId);
            deptIds.add(companyId);
            this.getPageCache().put("deptIds$$"+companyId, JSON.toJSONString(deptIds));
        }
        deptIds.add(companyId);
        return deptIds;
    }

    /**
     * Stores the search that was just run for the other handlers. Only the first FieldName entry
     * is read, so a search of several fields at once is handled by its first field alone.
     */
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        //过滤条件
        if (args.getCurrentCommonFilter() != null) {
            List<Object> fieldNames = (List<Object>) args.getCurrentCommonFilter().get("FieldName");
            if (fieldNames == null || fieldNames.isEmpty()) {
                return;
            }
            String fieldName = fieldNames.get(0).toString();
            if (StringUtils.equals(fieldName, "company.id")) {
                List<Object> values = (List<Object>) args.getCurrentCommonFilter().get("Value");
                if (values != null && !values.isEmpty()) {
                    // The ids are joined with commas, the format that
                    // filterContainerBeforeF7Select splits on.
                    String companyIds = StringUtils.join(values, ",");
                    this.getPageCache().put("companyIds", companyIds);
                }

            }
            if (StringUtils.equals(fieldName, "dateyear")){
                ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
                String billFormId = listShowParameter.getBillFormId();
                List<Object> values = (List<Object>) args.getCurrentCommonFilter().get("Value");
                if (values != null && !values.isEmpty()) {
                    Object o = values.get(0);
                    // For the unlimited entry this stores an empty string; yearForward treats a
                    // blank year as the previous year for control method C.
                    this.getPageCache().put("choosedateyear", String.valueOf(o));
                    // Period carry-forward (comcarryforward) applies only to the personal quota
                    // form and is shown only for the current year. For current year Y, choosing Y
                    // shows it, while choosing Y-1, Y+1 or unlimited hides it.
                    if ("er_reimburseamount".equals(billFormId)){
                        // The empty-string check must come before Integer.parseInt, which would
                        // throw NumberFormatException on the unlimited entry.
                        if ("".equals(o)){
                            getView().setVisible(false, "comcarryforward");
                        }else if (Year.now().getValue() == Integer.parseInt(String.valueOf(o))){
                            getView().setVisible(true, "comcarryforward");
                        }else {
                            getView().setVisible(false, "comcarryforward");
                        }
                    }
                    // Year carry-forward is shown only for years strictly before the current one.
                    // For current year Y, choosing Y-1 shows it, while choosing Y or a later year
                    // hides it.
                    if ("".equals(o)){
                        getView().setVisible(false, "yearforward");
                    }else if (Year.now().getValue() > Integer.parseInt(String.valueOf(o))){
                        getView().setVisible(true, "yearforward");
                    }else {
                        getView().setVisible(false, "yearforward");
                    }
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The quota-copy and carry-forward dialogs change records, so the list is reloaded when
        // either one closes.
        if ("actionIdQuotaCopy".equals(actionId) || "actionIdCarryForward".equals(actionId)) {
            BillList billList = getView().getControl("billlistap");
            billList.refresh();
        }else if ("er_yearforward".equals(actionId)){
            Object returnData = closedCallBackEvent.getReturnData();
            // A null return means the year-forward dialog was closed without confirming, so no
            // operation is run.
            if (returnData ==null){
                return;
            }
            Map ret  = (Map)returnData;
            // The returned map must contain isAssignPeriod; the cast unboxes it, so a missing key
            // throws NullPointerException.
            boolean isAssignPeriod = (boolean)ret.get("isAssignPeriod");
            String assignedPeriod = (String)ret.get("assignedPeriod");
            String choosedateyear = (String)ret.get("choosedateyear");
            OperateOption option = OperateOption.create();
            option.setVariableValue("isAssignPeriod", isAssignPeriod+"");
            option.setVariableValue("assignedPeriod", assignedPeriod);
            option.setVariableValue("choosedateyear", choosedateyear);
            option.setVariableValue("sourceName", "MessageCallBackType");
            option.setVariableValue("sourceEvent", "Operation");
            // Because the option now carries isAssignPeriod, yearForward returns at once on this
            // second invocation and the operation runs with these settings.
            getView().invokeOperation("yearforward", option);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate foper = (FormOperate) args.getSource();
        String key = foper.getOperateKey();
        args.getListSelectedData();
        // Allows an adjustment only on a single selected record that is approved, not yet carried
        // forward across years, and not already the source of an er_reimctl_modify record.
        if (StringUtils.equals("copymodify", key)) {
            ListSelectedRowCollection selectedRows = args.getListSelectedData();
            if (selectedRows.size() > 1) {
                args.setCancel(true);
                getView().showTipNotification(
                        ResManager.loadKDString("不支持批量调整，请重新选择数据。", "ErReimburseAmountListPlugin_8", "fi-er-formplugin"));
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
            String billFormId = listShowParameter.getBillFormId();
            Object[] primaryKeyValue = selectedRows.getPrimaryKeyValues();
            QFilter reimburseAmountFilter = new QFilter("id", "=", primaryKeyValue[0]);
            DynamicObject reimAmount = QueryServiceHelper.queryOne(billFormId, "id, auditstatus,isyearforward", new QFilter[] { reimburseAmountFilter });
            // 未审批的数据不允许进行额度调整
            if (!reimAmount.getString("auditstatus").equals("1")) {
                args.setCancel(true);
                getView().showTipNotification(
                        ResManager.loadKDString("仅支持已审批的数据进行调整，请重新选择数据。", "ErReimburseAmountListPlugin_9", "fi-er-formplugin"));
                return;
            }
            // 已跨年结转的数据不允许再进行调整
            if (reimAmount.getBoolean("isyearforward")) {
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("已执行过跨年结转，不能再执行额度调整。", "ErReimburseAmountListPlugin_15", "fi-er-formplugin"));
                return;
            }
            // 存在以当前数据为源单的调整数据时,认为当前数据已被调整
            QFilter qFilter = new QFilter("wbsrcbillid", QCP.equals, primaryKeyValue[0]);
            qFilter.and(new QFilter("wbsrcbilltype", QCP.equals, "er_reimctl_modify"));
            if (QueryServiceHelper.exists(billFormId, new QFilter[] { qFilter })) {
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("下游存在调整的额度数据，不允许进行调整。", "ErReimburseAmountListPlugin_10", "fi-er-formplugin"));
                return;
            }
            // Once every check has passed, the source record id is kept in the page cache under
            // copymodify_wbsrcbillid.
            getPageCache().put("copymodify_wbsrcbillid", String.valueOf(reimAmount.getLong("id")));
        } else if (StringUtils.equals("yearforward", key)) {
            yearForward(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String operateKey = event.getOperateKey();
        // When the result is missing, isSuccess stays false, so the quotacopy and comcarryforward
        // branches are skipped.
        boolean isSuccess = false;
        if (event.getOperationResult() != null) {
            isSuccess = event.getOperationResult().isSuccess();
        }
        ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
        String billFormId = listShowParameter.getBillFormId();
        // Replaces each selected quota with the newest adjustment in its chain. Example: A was
        // adjusted into B and B into C. For A, the chain walk adds A and B to excludeIds and
        // returns C. After the removals ids is empty, and adding lastIds gives [C].
        if ("quotacopy".equals(operateKey) && isSuccess) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            Object[] primaryKeyValue = selectedRows.getPrimaryKeyValues();
            List ids = Arrays.stream(primaryKeyValue).collect(Collectors.toList());
            HashSet excludeIds = new HashSet(16);
            HashSet lastIds = new HashSet(16);
            for (Object d : ids) {
                // A selected record that an earlier chain walk has already passed through is
                // skipped, since its newest descendant is already recorded.
                if (excludeIds.contains(d)) {
                    continue;
                }
                Object id = getLastModifyQuota(billFormId, d, excludeIds);
                lastIds.add(id);
            }
            // Removing lastIds before adding them back keeps each newest id exactly once, even if
            // it was also selected.
            ids.removeAll(excludeIds);
            ids.removeAll(lastIds);
            ids.addAll(lastIds);
            if (ids.size() == 0) {
                return;
            }
            Map<Object, DynamicObject> reimburseAmountItemDOs = 
                    BusinessDataServiceHelper.loadFromCache(billFormId, new QFilter[] { new QFilter("id", "=", ids.get(0)) });
            Object company = reimburseAmountItemDOs.values().stream().findFirst().get().get("company.id");
            Object costcompany = null;
            if (company != null) {
                costcompany = CoreBaseBillServiceHelper.getAccountOrgId((Long)company, true);
            }
            HashMap<String, Object> params = new HashMap(5);
            params.put("selectIds", ids.toArray(new Object[0]));
            params.put("billFormId", billFormId);
            params.put("costcompany", costcompany);
            params.put("company", company);
            if ("er_reimburseamount".equals(billFormId)) {
                params.put("quotaType", "quotaPersonal");
            } else {
                params.put("quotaType", "quotaDepartmental");
            }
            ShowPageUtils.openDynamicPage(getView(), "", "er_quotacopy", ShowType.Modal, params, 
                    new CloseCallBack(this, "actionIdQuotaCopy"));
        }
        // The operation has already run, so these checks do not cancel it; returning early only
        // stops the carry-forward dialog from opening.
        if ("comcarryforward".equals(operateKey) && isSuccess) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            // At most 1000 records can be carried forward at once; 1001 selected rows show the tip
            // and stop here.
            if (selectedRows.size() > 1000) {
                getView().showTipNotification(ResManager.loadKDString("每次最多可选择1000条额度记录进行结转。", "ErReimburseAmountListPlugin_7", "fi-er-formplugin"));
                return;
            }
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            // Records are always loaded from er_reimburseamount here, although billFormId is what
            // gets passed to the dialog.
            Map<Object, DynamicObject> reimburseAmountMap = 
                    BusinessDataServiceHelper.loadFromCache(primaryKeyValues, "er_reimburseamount");
            if (!CollectionUtils.isEmpty(reimburseAmountMap)) {
                Collection<DynamicObject> reimburseAmountList = reimburseAmountMap.values();
                if (!reimburseAmountList.isEmpty()) {
                    // 未审核额度不允许进行额度结转
                    long notAuditCount = reimburseAmountList.stream().filter(e -> "0".equals(e.get("auditstatus"))).count();
                    if (notAuditCount > 0L) {
                        getView().showTipNotification(
                                ResManager.loadKDString("当前选择的数据中存在未审数据，请选择已审数据。", "ErReimburseAmountListPlugin_6", "fi-er-formplugin"));
                        return;
                    }
                    // 状态为冻结的数据不能结转
                    long freeAuditCount = reimburseAmountList.stream().filter(e -> "3".equals(e.get("auditstatus"))).count();
                    if (freeAuditCount > 0L) {
                        getView().showTipNotification(
                                ResManager.loadKDString("已选择的数据中包含已冻结的数据，请选择已审数据。", "ErReimburseAmountListPlugin_24", "fi-er-formplugin"));
                        return;
                    }
                    Map<String, List<DynamicObject>> companyGroup = 
                            reimburseAmountList.stream().collect(Collectors.groupingBy(e -> e.get("company.id") + e.getString("expenseitem.reimburseamountctlmethod")));
                    if (companyGroup.size() > 1) {
                        getView().showTipNotification(
                                ResManager.loadKDString("请先确认所选择的数据公司和费用项目的额度控制方法相同。", "ErReimburseAmountListPlugin_5", "fi-er-formplugin"));
                        return;
                    }
                }
            }
            HashMap<String, Object> params = new HashMap(4);
            params.put("selectIds", primaryKeyValues);
            params.put("billFormId", billFormId);
            ShowPageUtils.openDynamicPage(getView(), "", "er_carryforward", ShowType.Modal, params, 
                    new CloseCallBack(this, "actionIdCarryForward"));
        } else if ("yearforward".equals(operateKey) && !(event.getOperationResult().getSuccessPkIds()).isEmpty()) {
            getView().invokeOperation("refresh");
        }else if(StringUtils.equals("freeze",operateKey) && !(event.getOperationResult().getSuccessPkIds()).isEmpty()){
            getView().showSuccessNotification(ResManager.loadKDString("冻结成功。", "ErReimburseAmountListPlugin_22", "fi-er-formplugin"));
            getView().invokeOperation("refresh");
        }else if(StringUtils.equals("unfreeze",operateKey) && !(event.getOperationResult().getSuccessPkIds()).isEmpty()) {
            getView().showSuccessNotification(ResManager.loadKDString("解冻成功。", "ErReimburseAmountListPlugin_23", "fi-er-formplugin"));
            getView().invokeOperation("refresh");
        }
    }

    /**
     * Follows wbsrcbillid links recursively from a record to the record adjusted from it, adding
     * every record it passes through to excludeIds. It returns the first id that has no adjustment
     * below it; queryOne follows one child per level.
     */
    private Object getLastModifyQuota(String billFormId, Object soruceId, HashSet excludeIds) {
        DynamicObject quo = QueryServiceHelper.queryOne(billFormId, "id, wbsrcbillid", new QFilter[] { new QFilter("wbsrcbillid", QCP.equals, soruceId) });
        if (quo == null) {
            return soruceId;
        }
        excludeIds.add(soruceId);
        return getLastModifyQuota(billFormId, quo.get("id"), excludeIds);
    }

    // 年度结转
    private void yearForward(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        OperateOption option = formOperate.getOption();
        // The second pass, coming from closedCallBack, already carries the settings in the option,
        // so every check below is skipped.
        if (option.containsVariable("isAssignPeriod")){
            return;
        }

        ListSelectedRowCollection selectedRows = getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        Map<Object, DynamicObject> reimburseAmountMap = 
                BusinessDataServiceHelper.loadFromCache(primaryKeyValues, ((ListView)getView()).getBillFormId());
        String ctrlMethod = "";
        if (!CollectionUtils.isEmpty(reimburseAmountMap)) {
            Collection<DynamicObject> reimburseAmountList = reimburseAmountMap.values();
            if (!reimburseAmountList.isEmpty()) {
                // 未审核额度不允许进行额度结转
                long notAuditCount = reimburseAmountList.stream().filter(e -> "0"
                        .equals(e.get("auditstatus"))).count();
                // Any record with auditstatus 0 cancels the operation.
                if (notAuditCount > 0L) {
                    getView()
                            .showTipNotification(ResManager.loadKDString("未审核额度不允许结转。", "ErReimburseAmountListPlugin_11", "fi-er-formplugin"));
                    args.setCancel(true);
                    return;
                }

                Map<String, List<DynamicObject>> methodGroup =
                        reimburseAmountList.stream().collect(Collectors.groupingBy(e -> e.getString("expenseitem.reimburseamountctlmethod")));
                // All selected records must share one expense item control method, because the
                // single method decides the path taken below.
                if (methodGroup.size() > 1) {
                    getView().showTipNotification(
                            ResManager.loadKDString("所选额度的控制方式不一致，请重新选择。", "ErReimburseAmountListPlugin_12", "fi-er-formplugin"));
                    args.setCancel(true);
                    return;
                }

                // 执行年度结转的时候，如果所选的额度记录中有一条记录是未执行过结转的情况，则此时需要允许执行，
                // 而不是检测到有一条记录执行过结转就禁止结转
                boolean anyMatch = reimburseAmountList.stream().anyMatch(v -> !v.getBoolean("isyearforward"));
                // The operation is cancelled only when every selected record has already been
                // carried forward across years.
                if (!anyMatch){
                    getView().showErrorNotification(
                            ResManager.loadKDString("所选额度已全部执行过跨年结转。", "ErReimburseAmountListPlugin_14", "fi-er-formplugin"));
                    args.setCancel(true);
                    return;
                }

                ctrlMethod = methodGroup.keySet().iterator().next();
            }

            String choosedateyear = this.getPageCache().get("choosedateyear");
            // Method C needs no dialog; it runs at once with no assigned period. With a blank or
            // unsearched year it defaults to the previous year: in year Y it uses Y-1.
            if ("C".equals(ctrlMethod)){
                if (choosedateyear == null || choosedateyear.trim().length() == 0){
                    int thisyear = Year.now().getValue();
                    choosedateyear = (thisyear -1)+"";
                }

                option.setVariableValue("isAssignPeriod", "false");
                option.setVariableValue("assignedPeriod", "0");
                option.setVariableValue("choosedateyear", choosedateyear);
            }else{
                // Every other method, including the empty value, cancels this pass and continues
                // through the dialog's close callback. The year may still be null or blank when it
                // is handed to the dialog.
                args.setCancel(true);

                // 其他控制方式先弹出跨年结转设置界面，关闭后再执行结转操作
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("er_yearforward");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "er_yearforward"));
                formShowParameter.setCustomParam("ctrlMethod", ctrlMethod);
                formShowParameter.setCustomParam("choosedateyear", choosedateyear);

                getView().showForm(formShowParameter);
            }

        } else {
            // An empty load means nothing was selected, or the selected ids were not found in this
            // form.
            getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "ErReimburseAmountListPlugin_13", "fi-er-formplugin"));
            args.setCancel(true);
        }
    }
}
