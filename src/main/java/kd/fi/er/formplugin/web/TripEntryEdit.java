/*
 * Drives the pop-up form for editing one trip row of a parent trip requisition or trip
 * reimbursement bill, reading the parent view's model throughout. On open it copies header values
 * from the parent, then either loads the chosen trip row or fills defaults for a new row, and
 * records the row index in the page cache that later handlers read. Field changes recompute
 * amounts, days, trip area and cost organisation, and click on the OK button validates dates,
 * amounts and currency before clickOk writes the row back into the parent and closes. F7 pickers
 * for travelers, expense item, cost department, cost company and cost center are filtered through
 * listeners added in registerListener.
 */
package kd.fi.er.formplugin.web;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.bean.CostDeptF7ChangePram;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ControlMethodEnum;
import kd.fi.er.common.SettlementTypeEnum;
import kd.fi.er.formplugin.budget.BudgetCommonUtil;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCompanyF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostDeptF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeExpenseItemF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.TripBeforeCostCenterF7SelectListener;
import kd.fi.er.formplugin.daily.web.workflow.ErMobWorkFlowOtherViewEditUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

public class TripEntryEdit extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(TripEntryEdit.class);

    /**
     * Key used both as the custom parameter the parent passes in and as the page cache entry
     * holding the row index as text; "-1" means a new trip row, any other value is the parent
     * tripentry row being edited.
     */
    private static final String TRIP_ENTRY_ROW_INDEX = "tripEntryRowIndex";

    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button gets a click listener, so click handles nothing but BTN_OK.
        this.addClickListeners(new String[]{BTN_OK});
        // 出差人多F7控件
        MulBasedataEdit travelersF7 = this.getControl("travelers");
        getF7FilterInfo(travelersF7);

        BasedataEdit travelerF7 = this.getControl("traveler");
        getF7FilterInfo(travelerF7);
        IFormView parentView = this.getView().getParentView();
        if (parentView == null || parentView.getModel() == null) {
            return;
        }
        IDataModel model = this.getModel();
        IDataModel parentModel = parentView.getModel();
        String number = parentModel.getDataEntityType().getName();
        // The expense item picker is scoped by the parent bill's entity name, except that a
        // requisition row marked as a loan is scoped as a loan bill instead.
        if (ErEntityTypeUtils.isTripReqBill(number) && (Boolean) model.getValue("isloan")) {
            // 出差申请的借款取借款的费用项目
            number = "er_loanbill";
        }
        // 费用项目
        BasedataEdit tripExpenseItemF7 = this.getControl("tripexpenseitem");
        // The listener also receives the key of this form's cost department field, entrycostdept.
        tripExpenseItemF7.addBeforeF7SelectListener(new BeforeExpenseItemF7SelectListener(getView(), number, "entrycostdept"));
        // 分录费用承担部门
        costDeptF7Filter();
        // 分录费用承担公司
        costCompanyF7Filter();
        // 分录成本中心
        costCenterF7Filter();
    }

    // 分录成本中心
    private void costCenterF7Filter() {
        // The listener is only attached when the form actually has a std_entrycostcenter control,
        // so layouts without that field are left alone.
        TripBeforeCostCenterF7SelectListener beforeCostCenterF7SelectListener = new TripBeforeCostCenterF7SelectListener(this.getView());
        BasedataEdit entryCostCenterF7 =  this.getControl("std_entrycostcenter");
        if(entryCostCenterF7 != null){
            entryCostCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }
    }

    protected void costDeptF7Filter() {
        // Attached only when the form layout contains an entrycostdept control.
        BasedataEdit entrycostDeptF7 = (BasedataEdit) this.getControl("entrycostdept");
        if (entrycostDeptF7 != null) {
            BeforeCostDeptF7SelectListener beforeCostDeptF7SelectListener = new BeforeCostDeptF7SelectListener(this.getView());
            entrycostDeptF7.addBeforeF7SelectListener(beforeCostDeptF7SelectListener);
        }
    }

    protected void costCompanyF7Filter() {
        BasedataEdit costCompanyF7 = (BasedataEdit) this.getControl("entrycostcompany");
        // The cost department and company are read once, when listeners are registered, so the
        // filter keeps those keys even if the department changes later.
        Object costDept = this.getModel().getValue("entrycostdept");
        Object company = this.getModel().getValue("company");
        // No listener is added while the cost department is still empty; the company key may be
        // null when passed.
        if (costCompanyF7 != null && costDept != null) {
            BeforeCostCompanyF7SelectListener beforeCostCompanyF7SelectListener = new BeforeCostCompanyF7SelectListener(ErCommonUtils.getPk(costDept), ErCommonUtils.getPk(company));
            costCompanyF7.addBeforeF7SelectListener(beforeCostCompanyF7SelectListener);
        }
    }

    public void getF7FilterInfo(BasedataEdit travelerF7) {
        // Builds the person filter each time the traveler picker opens, using the parent's current
        // company, org and loan-related entries, so the allowed list always reflects the parent
        // bill's state at that moment.
        travelerF7.addBeforeF7SelectListener(listener -> {
            ListShowParameter list = (ListShowParameter) listener.getFormShowParameter();
            IFormView parentView = getView().getParentView();
            if (parentView != null) {
                IDataModel parentModel = parentView.getModel();
                DynamicObject org = (DynamicObject) parentModel.getValue("company");
                if (org != null) {
                    //加上申请单关联的单据人员
                    boolean travelersrelationtripreq = SystemParamterUtil.getBoolParamResult(ErCommonUtils.getPk(org), "travelersrelationtripreq");
                    // When the company parameter travelersrelationtripreq is on, the picker is
                    // limited to people already named as travelers on the loans this bill writes
                    // off or clears.
                    if (travelersrelationtripreq) {
                        Set<Object> longSet = new HashSet<>();

                        // Write-off entries carry their travelers directly in applytravelers;
                        // entries without that collection are skipped.
                        if (parentModel.getProperty("writeoffapply") != null && !parentModel.getEntryEntity("writeoffapply").isEmpty()) {
                            //冲销借款
                            DynamicObjectCollection writeoffapply = parentModel.getEntryEntity("writeoffapply");
                            for (DynamicObject item : writeoffapply) {
                                DynamicObjectCollection applytravelers = item.getDynamicObjectCollection("applytravelers");
                                if (applytravelers == null) {
                                    continue;
                                }
                                for (DynamicObject apply : applytravelers) {
                                    longSet.add(ErCommonUtils.getPk(apply.getDynamicObject("fbasedataid")));
                                }

                            }
                        }
                        // Clear-loan entries only store the source bill id, so requisition ids are
                        // gathered first and their trip rows are loaded in one query to read the
                        // travelers.
                        if (parentModel.getProperty("clearloanentry") != null && !parentModel.getEntryEntity("clearloanentry").isEmpty()) {
                            //清偿借款逻辑
                            DynamicObjectCollection clearloanentry = parentModel.getEntryEntity("clearloanentry");
                            HashSet<Long> applyIdSet = new HashSet<>();
                            for (DynamicObject item : clearloanentry) {
                                // Only entries whose source bill type is er_tripreqbill contribute
                                // ids; other loan sources add no travelers.
                                if ("er_tripreqbill".equals(item.getString("srcbilltype"))) {
                                    applyIdSet.add(item.getLong("loanbillid"));
                                }
                            }
                            DynamicObject[] reqBills = BusinessDataServiceHelper.load("er_tripreqbill", "tripentry.travelers", new QFilter[]{new QFilter("id", "in", applyIdSet)});
                            for (DynamicObject reqBill : reqBills) {
                                DynamicObjectCollection tripentry = reqBill.getDynamicObjectCollection("tripentry");
                                if (null != tripentry) {
                                    for (DynamicObject entry : tripentry) {
                                        DynamicObjectCollection travelers = entry.getDynamicObjectCollection("travelers");
                                        if (null == travelers) {
                                            continue;
                                        }
                                        for (DynamicObject traveler : travelers) {
                                            longSet.add(ErCommonUtils.getPk(traveler.getDynamicObject("fbasedataid")));
                                        }
                                    }
                                }
                            }
                        }
                        // getPk may return null for an empty reference; the null is removed so it
                        // cannot end up in the id filter.
                        longSet.remove(null);
                        // With no related travelers found, no id restriction is added and the
                        // range filter below applies alone.
                        if (!longSet.isEmpty()) {
                            list.getListFilterParameter().getQFilters().add(new QFilter("id", "in", longSet));
                        }
                    }

                    // The range parameter picks the scope: 1 lists enabled people in any
                    // department under the company, 2 lists all enabled people, and any other
                    // value lists enabled people in the parent bill's org only.
                    int multravelersrange = SystemParamterUtil.getMulTravelersRange(ErCommonUtils.getPk(org));
                    switch (multravelersrange) {
                        case 1:
                            // The company org and all its subordinates are expanded so people in
                            // child departments match on their department's masterid.
                            List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, Collections.singletonList(ErCommonUtils.getPk(org)), true);
                            list.getListFilterParameter().setFilter(
                                    new QFilter("entryentity.dpt.masterid", "in", allOrgList).and(new QFilter("enable", "=", Boolean.TRUE)));
                            break;
                        case 2:
                            list.getListFilterParameter().setFilter(new QFilter("enable", "=", Boolean.TRUE));
                            break;
                        default:
                            DynamicObject dept = (DynamicObject) parentModel.getValue("org");
                            list.getListFilterParameter().setFilter(
                                    QFilter.of("entryentity.dpt.masterid=?", dept.get("masterid"))
                                    .and(new QFilter("enable", "=", Boolean.TRUE)));
                    }
                    // For range 0 the org tree opens at the parent's org, for range 1 at the
                    // company; for range 2 no root is set.
                    if (multravelersrange == 0 || multravelersrange == 1) {
                        Long id = ErCommonUtils.getPk(parentModel.getValue("org"));
                        if (multravelersrange == 1) {
                            id = ErCommonUtils.getPk(org);
                        }
                        listener.getFormShowParameter().setCustomParam("initRootOrgId", id);
                        listener.getFormShowParameter().setCustomParam("initOrgId", id);
                    }
                    // Asks the list to include subordinate orgs when showing the tree.
                    list.setCustomParam("isIncludeAllSub", true);
                }
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Without a parent view there is nothing to copy from, so no defaults are applied.
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        IDataModel parentModel = parentView.getModel();
        IDataModel model = this.getModel();
        // 公共字段重新赋值
        model.setValue("formid", parentModel.getValue("formid"));
        model.setValue("iscurrency", parentModel.getValue("iscurrency"));
        model.setValue("currency", ErCommonUtils.getPk(parentModel.getValue("currency")));
        model.setValue("isloan", parentModel.getValue("isloan"));
        model.setValue("company", parentModel.getValue("company"));
        model.setValue("org", parentModel.getValue("org"));
        // 单据日期默认取单头的日期
        model.setValue("bizdate", parentModel.getValue("bizdate"));
        model.setValue("costorgusemode", parentModel.getValue("costorgusemode"));
        // Every row opened here starts in status A.
        model.setValue("tripentrystatus", "A");

        // 有申请人时出差人为必填项
        DynamicObject applierOb = (DynamicObject) parentModel.getValue("applier");
        String formId = (String) model.getValue("formid");
        // Travelers are made mandatory only for trip requisitions and trip reimbursements that
        // have an applier.
        if (applierOb != null && (ErEntityTypeUtils.isTripReqBill(parentView.getEntityId()) || ErEntityTypeUtils.isTripReimburseBill(parentView.getEntityId()))) {
            MulBasedataEdit travelersF7 = this.getControl("travelers");
            travelersF7.setMustInput(true);
        }
        // The row index must be in the page cache before it is parsed below; click,
        // validateTripDate, clickOk and setTripDateControl also parse it.
        setRowIndexPageCache();
        String costMode;
        DynamicObject company = (DynamicObject) model.getValue("company");
        // A missing company is passed as id 0; any mode other than "0" makes the row cost center
        // mandatory.
        costMode = ErCommonUtils.getCostOrgUseMode(company == null ? Long.valueOf(0L) : (Long) company.getPkValue());
        if (!"0".equals(costMode)) {
            BasedataEdit entryCostCenter = this.getControl("std_entrycostcenter");
            entryCostCenter.setMustInput(true);
        }

        int tripEntryRowIndex = Integer.parseInt(this.getPageCache().get(TRIP_ENTRY_ROW_INDEX));
        // 编辑已有行程
        if (tripEntryRowIndex != -1) {
            DynamicObject tripEntry = parentModel.getEntryRowEntity("tripentry", tripEntryRowIndex);
            DataEntityPropertyCollection tripEntryProps = tripEntry.getDataEntityType().getProperties();
            DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                String propertyName = property.getName();
                if (tripEntryProps.get(propertyName) != null) {
                    model.setValue(propertyName, ErCommonUtils.getObjectValue(tripEntry.get(propertyName)));
                }
            }
            // 费用报销 出差场景维度默认上级页面行程的维度
            if (ErEntityTypeUtils.isTripReimburseBill(formId) && tripEntry.get("tripentryarea") != null) {
                model.setValue("triparea", ErCommonUtils.getPk(tripEntry.get("tripentryarea")));
            }
        } // 新增明细
        else {
            // New row: cost department and cost company default from the parent header, and the
            // cost center is set up from the header when the cost mode requires one.
            model.setValue("entrycostdept", ErCommonUtils.getPk(parentModel.getValue("costdept")));
            String centerKey = "std_entrycostcenter";
            if (!"0".equals(costMode)) {
            	ErCostCenterUtil.initEntryCostCenter(getModel(), "tripentry", model.getEntryCurrentRowIndex("std_entrycostcenter"), -1);
            	DynamicObject costCenter = (DynamicObject) parentModel.getValue("std_costcenter");
            	// Falls back to the older entrycostcenter key when the form has no
            	// std_entrycostcenter property; the same fallback is repeated below before the
            	// company check.
            	if(model.getProperty(centerKey) == null){
            		centerKey = "entrycostcenter";
            	}
                if(costCenter != null){
                	model.setValue(centerKey, costCenter);
                }
            }
            model.setValue("entrycostcompany", ErCommonUtils.getPk(parentModel.getValue("costcompany")));
            if (!"0".equals(costMode)) {
            	if(model.getProperty(centerKey) == null){
            		centerKey = "entrycostcenter";
            	}
            	// After the cost company default is set, the cost center is cleared whenever
            	// ErCostCenterUtil.costCenterHasCostCompany returns true for the center and the
            	// parent's cost company.
            	if(ErCostCenterUtil.costCenterHasCostCompany(model.getValue(centerKey), parentModel.getValue("costcompany"))){
            		model.setValue(centerKey, null);
            	}
            }

            model.setValue("tripcurrency", ErCommonUtils.getPk(parentModel.getValue("currency")));
            // 新增行程时，行程信息默认带行程表体
            DynamicObjectCollection parentTripEntry = parentModel.getEntryEntity("tripentry");
            // A new trip continues from the last existing trip: its destination becomes the new
            // departure and its end date becomes the new start and occurrence date. With no trips
            // yet these stay empty.
            if (parentTripEntry != null && parentTripEntry.size() > 0) {
                DynamicObject tripEntry = parentTripEntry.get(parentTripEntry.size() - 1);
                DynamicObject toPlace = tripEntry.getDynamicObject("to");
                model.setValue("from", ErCommonUtils.getPk(toPlace));
                model.setValue("startdate", tripEntry.getDate("enddate"));
                model.setValue("triphappendate", tripEntry.getDate("enddate"));
            }

            // New rows start with rate 1, matching the case where trip currency equals the parent
            // currency.
            model.setValue("tripexchangerate", BigDecimal.ONE);
        }

        // 出差人为空时默认设为申请人
        DynamicObjectCollection travelers = (DynamicObjectCollection) model.getValue("travelers");
        // Only an empty traveler list is filled with the applier; rows loaded from the parent keep
        // their travelers.
        if (travelers != null && applierOb != null && travelers.size() == 0) {
            Long pkid = (Long) applierOb.getPkValue();
            Long[] applierIds = {pkid};
            model.setValue("travelers", applierIds);
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 是否出差人明细
        Object istravelers = formShowParameter.getCustomParam("istravelers");
        model.setValue("istravelers", istravelers);

        if (model.getValue("company") != null) {
            // 根据公司判定出差费用控制设置来判定是否出差费用控制
            Object pkValue = ((DynamicObject) model.getValue("company")).getPkValue();
            // Trip control is on only when the company has trip standards enabled and the control
            // level is anything but NO_CONTROL.
            boolean isControl = SystemParamterUtil.isEnableTripStandard(Long.parseLong(pkValue.toString()))
                    && SystemParamterUtil.getTripStandardControlLevel(Long.parseLong(pkValue.toString())) != ControlMethodEnum.NO_CONTROL;
            model.setValue("istripcontrol", isControl);
        }

        if (company != null) {
            int showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
            model.setValue("expensesassumeshowtypes", String.valueOf(showType));
            // 分录费用承担部门和费用承担公司为必填项
            if (showType == 2) {
                FieldEdit costDept = this.getControl("entrycostdept");
                costDept.setMustInput(true);
                FieldEdit costCompany = this.getControl("entrycostcompany");
                costCompany.setMustInput(true);
            }
        }

        // 是否显示汇率
        showExchangeRate(false);
        Boolean isMonth = (Boolean) formShowParameter.getCustomParam("isMonth");
        if (isMonth != null) {
            model.setValue("ismonth", isMonth);
        }

        Object ismulwayto = formShowParameter.getCustomParam("ismulwayto");
        model.setValue("ismulwayto", ismulwayto);

        //设置多城市
        CommonServiceHelper.setMulWayToVisible(parentModel, this.getView());

        // 行程币别是否启用
        boolean iscurrencyshowintripentry = SystemParamterUtil.getIsCurrencyShowinTripentry(ErCommonUtils.getPk(company));
        model.setValue("iscurrencyshowintripentry", iscurrencyshowintripentry);

        // 根据默认值设置预算信息
        setBudgetInfoByDefaultValue();
    }

    private void setBudgetInfoByDefaultValue() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        Boolean isQueryBudget = (Boolean) formShowParameter.getCustomParam("isquerybudget");
        Object expenseItemObj = getModel().getValue("tripexpenseitem");
        //该判断新增行程行才执行，避免行程数据引用，若是加载行程行，由于加载数据引起的数据变化事件无效，无法动态重新加载预算控件
        if (expenseItemObj != null && status.equals(OperationStatus.ADDNEW) && Boolean.TRUE.equals(isQueryBudget)) {
            BudgetCommonUtil.buildBudgetAmountField(this.getView(), 0);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setControlVisible();
        // 费用项目
        IFormView parentView = getView().getParentView();
        // Company id 0 is used when there is no parent view.
        Long companyId = 0L;
        if (parentView != null) {
            companyId = ErCommonUtils.getPk(parentView.getModel().getValue("company"));
        }
        // The expense item is shown and mandatory when the company parameter demands it or
        // isShowExpenseItem returns true; otherwise it is hidden.
        if (SystemParamterUtil.getTripexpenseitemMustInput(companyId) || isShowExpenseItem()) {
            FieldEdit editor = (FieldEdit) getView().getControl("tripexpenseitem");
            editor.setMustInput(true);
            getView().setVisible(true, "tripexpenseitem");
        } else {
            getView().setVisible(false, "tripexpenseitem");
        }

        IDataModel model = getModel();
        String formId = (String) model.getValue("formid");
        Boolean istripcontrol = (Boolean) model.getValue("istripcontrol");

        // 出差地域为必填项
        if (ErEntityTypeUtils.isTripReimburseBill(formId) && istripcontrol) {
            FieldEdit editor = (FieldEdit) getView().getControl("triparea");
            editor.setMustInput(true);
        }

        if (ErEntityTypeUtils.isTripReqBill(formId)) {
            Object type = model.getValue("triporiamouctrltype");
            String tripamountctrltype = type == null ? "" : type.toString();
            // Control types "1" and "3" make the trip amount mandatory on requisitions; click
            // separately rejects zero amounts for loans under types "2" and "3".
            if ("1".equals(tripamountctrltype) || "3".equals(tripamountctrltype)) {
                FieldEdit editor = (FieldEdit) getView().getControl("triporiamount");
                editor.setMustInput(true);
            }
        }
        Boolean iscurrency = (Boolean) model.getValue("iscurrency");
        // 多币别开启时，行程币别和行程汇率为必填项
        if (iscurrency) {
            FieldEdit editor = (FieldEdit) getView().getControl("tripcurrency");
            editor.setMustInput(true);
            FieldEdit tripexchangerateEditor = (FieldEdit) getView().getControl("tripexchangerate");
            tripexchangerateEditor.setMustInput(true);
        }

        // Written again here so the cache holds the index even if afterCreateNewData returned
        // early for lack of a parent view.
        setRowIndexPageCache();
        int tripIndex = Integer.parseInt(this.getPageCache().get(TRIP_ENTRY_ROW_INDEX));
        if (tripIndex >= 0 && getView().getParentView() != null) {
            IDataModel pModel = getView().getParentView().getModel();
            DynamicObject trip = pModel.getEntryRowEntity("tripentry", tripIndex);
            // For reimbursement rows, any expense line with settlement type "2" locks the trip
            // currency.
            if (ErEntityTypeUtils.isTripReimburseBill(formId) && trip != null &&
                    // 费用分录结算方式为2时，行程币别不可编辑
                    (trip.getDynamicObjectCollection("entryentity").stream()
                            .anyMatch(v -> "2".equals(v.getString("settlementtype"))))) {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"tripcurrency"});
            }
        }

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Without the row index parameter none of the enable, vehicle, workflow or date rules
        // below are applied.
        if (!customParams.containsKey(TRIP_ENTRY_ROW_INDEX)) {
            return;
        }
        int tripEntryRowIndex = (Integer) customParams.get(TRIP_ENTRY_ROW_INDEX);
        boolean isEnable = (Boolean) customParams.get("isEnable");
        Map<String, IDataEntityProperty> allFields = getModel().getDataEntityType().getAllFields();
        // 有行程索引时，按参数控制字段是否可编辑
        if (tripEntryRowIndex != -1) {
            for (String key : allFields.keySet()) {
                this.getView().setEnable(Boolean.valueOf(isEnable), new String[]{key});
            }
            this.getView().setEnable(Boolean.valueOf(isEnable), new String[]{"tirpdate"});
            this.getView().setVisible(isEnable, new String[]{"btnok", "btncancel"});
        }

        IFormView view = getView();
        if (parentView != null) {
            String entityId = parentView.getEntityId();
            // 商旅行程借款单，控制字段不可编辑
            Boolean isloan = (Boolean) parentView.getModel().getValue("isloan", tripEntryRowIndex);
            // On the shared-service requisition, loan rows have their route, dates, vehicles,
            // amount, cost fields and project locked.
            if ("er_tripreqbill_ssc".equals(entityId) && isloan) {
                view.setEnable(false, "from", "to", "mulwayto", "tirpdate", "vehicle",
                        "vehicles", "entrycostcompany", "triporiamount", "entrycostdept", "std_project");
            }
            // 非商旅申请且只读或多车型时显示多车型，否则显示单车型
            if (!"er_tripreqbill_ssc".equals(entityId) && (readOnly() || multiVehicles())) {
                view.setVisible(Boolean.TRUE, "vehicles");
                view.setVisible(Boolean.FALSE, "vehicle");
            } else {
                view.setVisible(Boolean.FALSE, "vehicles");
                view.setVisible(Boolean.TRUE, "vehicle");
            }
            if (ErEntityTypeUtils.isTripReimburseBill(entityId) && tripEntryRowIndex != -1) {
                // The trip currency stays editable only while no expense line under this row came
                // from the invoice cloud with an invoice number. Because this runs after the
                // settlement type check above, it sets the final enabled state of tripcurrency for
                // existing reimbursement rows.
                boolean enable = !parentView.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry")
                        .get(tripEntryRowIndex).getDynamicObjectCollection("entryentity")
                        .stream().anyMatch(v -> StringUtils.equals(ItemFrom.InvoiceCloud.getValue(), v.getString("itemfrom")) && StringUtils.isNotBlank(v.getString("invoiceno_entry")));
                this.getView().setEnable(Boolean.valueOf(enable), new String[]{"tripcurrency"});
            }
        }

        // 设置相关界面事项在工作流模式下的可编辑/可见逻辑
        ErMobWorkFlowOtherViewEditUtils.setWorkFlowEditView(getView(), customParams, model, ErMobWorkFlowOtherViewEditUtils.PAGE_TRIP_ENTRY);
        //出差日期控制
        setTripDateControl();
    }

    // 父单据状态不是A、D时为只读
    protected boolean readOnly() {
        IFormView parentView = this.getView().getParentView();
        // Parent bill statuses A and D count as editable; any other status, including a null one,
        // counts as read-only.
        return parentView != null && !"A".equals(parentView.getModel().getValue("billstatus"))
                && !"D".equals(parentView.getModel().getValue("billstatus"));
    }

    // 是否多车型
    protected boolean multiVehicles() {
        return !getVihicleFromStdConfig();
    }

    // 从标准配置中获取车型配置，是否单车型还是多车型
    private boolean getVihicleFromStdConfig() {
        // Multi-vehicle mode is the default; only the standard config value "true" for
        // notMultiVehicles switches to single vehicle.
        return StringUtils.equals(ErStdConfig.get("notMultiVehicles"), "true");
    }

    private void setRowIndexPageCache() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // 行程行号
        String tripRowIndex = "-1";
        // A missing parameter leaves "-1", so the form treats itself as adding a new trip.
        if (customParams.get(TRIP_ENTRY_ROW_INDEX) != null) {
            tripRowIndex = customParams.get(TRIP_ENTRY_ROW_INDEX).toString();
        }
        this.getPageCache().put(TRIP_ENTRY_ROW_INDEX, tripRowIndex);
    }

    private void setControlVisible() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();

        // 父页面数据不完整时不处理
        if (null == getView().getParentView() ||
                null == getView().getParentView().getModel() ||
                null == getView().getParentView().getModel().getProperty("formid") ||
                null == getView().getParentView().getModel().getValue("company")) {
            return;
        }

        Long companyId = null;
        DynamicObject company = (DynamicObject) getView().getParentView().getModel().getValue("company");
        if (company != null) {
            companyId = (Long) company.getPkValue();
        }
        if (companyId == null) {
            return;
        }

        String formId = (String) getView().getParentView().getModel().getValue("formid");
        // 商旅申请
        if (customParams.get("isSsc") != null && "er_tripreqbill".equalsIgnoreCase(formId)) {
            getView().setVisible(true, "triporiaccappamount");
            setControlEnable(false);
        }
        // 商旅报销
        else if (customParams.get("isSsc") != null && "er_tripreimbursebill".equalsIgnoreCase(formId)) {
            getView().setVisible(false, "triporiaccappamount");
            setControlEnable(false);
        } else {
            // Otherwise the approved amount is shown only when the form was opened not editable,
            // and the fields listed in setControlEnable are enabled.
            Boolean isEnable = (Boolean) customParams.get("isEnable");
            getView().setVisible(!isEnable, "triporiaccappamount");
            setControlEnable(true);
        }
        Boolean isQueryBudget = (Boolean) customParams.get("isquerybudget");
        String budgeMsgValue = (String) ErCommonUtils.getEMParameter(companyId, "budgeMsgControl");

        // The budget flag is kept in the page cache so propertyChanged and isShowExpenseItem can
        // test it later.
        BudgetCommonUtil.setIsQueryBudgetFlag(this.getPageCache(), isQueryBudget);
        // Budget amount and message are shown when either the budget query flag or the EAS budget
        // flag is set; otherwise both are hidden.
        if(isQueryBudget != null && isQueryBudget || BudgetCommonUtil.getIsQueryEASBudgetFlag(this.getPageCache())){
            //设置预算信息显示方式
            BudgetCommonUtil.setBudgeInfoVisible(budgeMsgValue, this.getView());
        } else {
            this.getView().setVisible(false, "budgetamount");
            this.getView().setVisible(false, "budgetmsg");
        }
    }

    /**
     * Applies the same enabled state to the seven route, date, vehicle, currency and amount
     * fields.
     */
    private void setControlEnable(Boolean isSsc) {
        getView().setEnable(isSsc, "from");
        getView().setEnable(isSsc, "to");
        getView().setEnable(isSsc, "tirpdate");
        getView().setEnable(isSsc, "vehicle");
        getView().setEnable(isSsc, "tripcurrency");
        getView().setEnable(isSsc, "tripexchangerate");
        getView().setEnable(isSsc, "triporiamount");
    }

    private Boolean isShowExpenseItem() {
        IDataModel model = getModel();
        String formId = (String) model.getValue("formid");
        Boolean isLoan = (Boolean) model.getValue("isloan");
        Boolean istravelers = (Boolean) model.getValue("istravelers");
        // 借款显示
        if ((ErEntityTypeUtils.isTripReqBill(formId) && isLoan) ||
                (ErEntityTypeUtils.isTripReqBill(formId) && !isLoan && istravelers)
                || BudgetCommonUtil.getIsQueryBudgetFlag(this.getPageCache())
                || BudgetCommonUtil.getIsQueryEASBudgetFlag(this.getPageCache())
                || BudgetCommonUtil.getIsTripReqShowExpenseitemFlag(this.getPageCache())
                || ErEntityTypeUtils.isTripReimburseBill(formId)
        ) {
            return true;
        }
        return false;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel model = getModel();
        switch (((Control) evt.getSource()).getKey()) {
            case BTN_OK:
                IFormView parentView = this.getView().getParentView();
                IDataModel parentModel = parentView.getModel();
                String formId = (String) parentModel.getValue("formid");
                // Loan requisitions whose control type is "2" or "3" cannot be confirmed with a
                // zero amount.
                if (ErEntityTypeUtils.isTripReqBill(formId) && amountIsZero()) {
                    boolean isloan = (Boolean) model.getValue("isloan");
                    Object type = model.getValue("triporiamouctrltype");
                    String tripamountctrltype = type == null ? "" : type.toString();
                    if (isloan && ("2".equals(tripamountctrltype) || "3".equals(tripamountctrltype))) {
                        this.getView().showTipNotification(ResManager.loadKDString("行程金额必须大于0。", "TripEntryEdit_0", "fi-er-formplugin", new Object[0]));
                        return;
                    }
                }
                if (ErEntityTypeUtils.isTripReqBill(formId)) {
                    BigDecimal triporiaccappamount = (BigDecimal) model.getValue("triporiaccappamount");
                    BigDecimal tripOriAmount = (BigDecimal) model.getValue("triporiamount");
                    // The approved amount may not exceed the trip amount, for example 600 against
                    // 500 is rejected.
                    if (triporiaccappamount.compareTo(tripOriAmount) > 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("核定金额不允许超过借款金额。", "TripEntryEdit_1", "fi-er-formplugin", new Object[0]));
                        return;
                    }
                }
                String billName = parentModel.getDataEntity().getDataEntityType().getName();
                boolean isTripReimburse = ErEntityTypeUtils.isTripReimburseBill(billName);//是否是费用报销
                boolean tripdatecontrol = SystemParamterUtil.isOpenTripDateControl(ErCommonUtils.getPk(parentModel.getValue("company")));//是否开启出差日期控制
                //出差人明细模式下不校验日期
                if ((!(Boolean) parentModel.getValue("istravelers") && !isTripReimburse)//申请单
                        || (!(Boolean) parentModel.getValue("istravelers") && isTripReimburse && tripdatecontrol)) {
                    // 行程日期校验
                    String error = validateTripDate(parentModel);
                    if (StringUtils.isNotBlank(error)) {
                        this.getView().showErrorNotification(error);
                        return;
                    }
                }
                // 同城校验
                Object from = model.getValue("from");
                Object to = model.getValue("to");
                String cityMS = "";
                // A trip whose departure equals its destination is not blocked, only confirmed
                // with the user.
                if (from.equals(to)) {
                    cityMS = ResManager.loadKDString("出发地与目的地相同，确认继续？", "TripEntryEdit_2", "fi-er-formplugin", new Object[0]);
                }
                String currencyMs = "";
                // 保存首行行程或尚无行程时判断本位币是否变化
                int tripEntryRowIndex = Integer.parseInt(this.getPageCache().get(TRIP_ENTRY_ROW_INDEX));
                // The base currency check runs only when editing the first row or when the parent
                // has no trips yet, because only then does clickOk copy the cost company to the
                // header.
                if (tripEntryRowIndex == 0 || parentModel.getEntryRowCount("tripentry") == 0) {
                    Object costCompany = model.getValue("entrycostcompany");
                    Object company = parentModel.getValue("company");
                    Long newCurrency = BaseCurrencyServiceHelper.getBaseCurrencyId(company, costCompany);
                    Long oldCurrency = ErCommonUtils.getPk(parentModel.getValue("currency"));
                    // A missing base currency stops confirmation entirely.
                    if (newCurrency == null) {
                        this.getView().showErrorNotification(ResManager.loadKDString("未设置本位币，请联系管理员设置本位币。", "TripEntryEdit_7", "fi-er-formplugin", new Object[0]));
                        return;
                    }
                    if (!newCurrency.equals(oldCurrency)) {
                        currencyMs = ResManager.loadKDString("切换费用承担公司导致本位币变化，将清空填写分录信息，是否继续？", "TripEntryEdit_3", "fi-er-formplugin", new Object[0]);
                    }
                }
                // Both messages may be joined into one confirm; the currency change wins the
                // callback id. Without any message the row is saved directly.
                if (StringUtils.isNotBlank(cityMS) || StringUtils.isNotBlank(currencyMs)) {
                    String callBackId = "samecity";
                    if (StringUtils.isNotBlank(currencyMs)) {
                        callBackId = "changecurrency";
                    }
                    this.getView().showConfirm(cityMS + "\r\n" + currencyMs, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callBackId, this));
                } else {
                    this.clickOk(model, parentView, parentModel, formId);
                }
                break;
        }
    }

    private boolean amountIsZero(){
        BigDecimal triporiamount = (BigDecimal) getModel().getValue("triporiamount");
        BigDecimal tripAmount = (BigDecimal) getModel().getValue("tripamount");
        // Counts as zero unless both local and original trip amounts are positive; for example
        // original 100 with local 0 returns true.
        if (tripAmount.compareTo(BigDecimal.ZERO) > 0 && triporiamount.compareTo(BigDecimal.ZERO) > 0) {
            return false;
        }
        return true;
    }

    protected String validateTripDate(IDataModel parentModel) {
        // 行程日期校验
        DynamicObjectCollection parentTripEntry = parentModel.getEntryEntity("tripentry");
        int parentSize = parentTripEntry.size();
        // Parent rows are keyed by seq minus 1, so keys line up with zero-based row positions in a
        // sorted map.
        Map<Integer, Object> sortMap = new TreeMap<>();
        if (parentSize > 0) {
            parentTripEntry.forEach(entity -> {
                if (!sortMap.containsKey(entity.getInt("seq"))) {
                    sortMap.put(entity.getInt("seq") - 1, entity);
                }
            });
        }
        Date startDate = null;
        Date endDate = null;
        DynamicObject curTripEntry = getModel().getDataEntity();
        int index = Integer.parseInt(this.getPageCache().get(TRIP_ENTRY_ROW_INDEX));
        // A new trip is checked as if placed after the last row; for example with 3 rows index
        // becomes 3, its predecessor is key 2 and there is no successor.
        if (index == -1) {
            index = parentSize;
        }
        // 新增行程或修改中间行程进行的日期校验
        DynamicObject lastTripEntry = (DynamicObject) sortMap.get(index - 1);
        if (lastTripEntry != null) {
            startDate = curTripEntry.getDate("startdate");
            endDate = lastTripEntry.getDate("enddate");
            // Only a start strictly before the previous trip's end fails, so a trip may start on
            // the day the previous one ends; the message numbers trips from 1, such as trip 4
            // against trip 3.
            if (startDate != null && endDate != null && startDate.before(endDate)) {
                return String.format(ResManager.loadKDString("第%1$s程行程期间不能早于第%2$s程行程期间。", "TripEntryEdit_9", "fi-er-formplugin", new Object[0]), index + 1, index);
            }
        }
        // 新增行程行或修改中间日期调整影响后面行程日期校验
        DynamicObject nextTripEntry = (DynamicObject) sortMap.get(index + 1);
        // Editing a middle row also checks the next row, for example row index 1 against key 2,
        // reported as trip 2 against trip 3.
        if (nextTripEntry != null) {
            endDate = curTripEntry.getDate("enddate");
            startDate = nextTripEntry.getDate("startdate");
            if (startDate != null && endDate != null && startDate.before(endDate)) {
                return String.format(ResManager.loadKDString("第%1$s程行程期间不能晚于第%2$s程行程期间。", "TripEntryEdit_10", "fi-er-formplugin", new Object[0]), index + 1, index + 2);
            }
        }
        return null;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        messageBoxClosedEvent.getCallBackId();
        IFormView parentView = this.getView().getParentView();
        IDataModel parentModel = parentView.getModel();
        String formId = (String) parentModel.getValue("formid");
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            clickOk(this.getModel(), parentView, parentModel, formId);
        }
    }

    protected void clickOk(IDataModel model, IFormView parentView, IDataModel parentModel, String formId) {
        // OK is disabled straight away so a second click cannot copy the row again while this
        // runs.
        getView().setEnable(Boolean.valueOf(false), new String[]{"btnok"});
        DataEntityPropertyCollection tripEntryProps =
                parentModel.getDataEntity(true).getDynamicObjectCollection("tripentry").getDynamicObjectType().getProperties();
        int tripEntryRowIndex = Integer.parseInt(this.getPageCache().get(TRIP_ENTRY_ROW_INDEX));
        DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
        Map<String, Object> returnParam = new HashMap<>();
        DynamicObjectCollection tripEntry = parentModel.getDataEntity().getDynamicObjectCollection("tripentry");
        //第一次保存或全部删除行程后重新保存行程，可以改本位币
        Long oldCurrncy = ErCommonUtils.getPk(parentModel.getValue("currency"));
        IDataEntityProperty tripamount = properties.get("tripamount");
        IDataEntityProperty triporiamount = properties.get("triporiamount");
        //把行程金额和行程原币金额调整到属性集合的最前面
        if (tripamount != null && triporiamount != null) {
            IDataEntityProperty first = properties.get(0);
            IDataEntityProperty second = properties.get(1);
            int tripamountIndex = properties.indexOf(tripamount);
            int triporiamountIndex = properties.indexOf(triporiamount);
            properties.set(0, tripamount);
            properties.set(1, triporiamount);
            properties.set(tripamountIndex, first);
            properties.set(triporiamountIndex, second);
        }
        // 如果行程为新增行程
        if (tripEntryRowIndex == -1) {
            if (StringUtils.isNotEmpty(formId)) {
                int flag = ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(parentModel.getValue("company")));
                // 单据模式或自定义
                if (flag != 1 && parentModel.getDataEntity(true).getDynamicObjectCollection("tripentry").isEmpty()) {
                    parentModel.beginInit();
                    parentModel.setValue("costdept", model.getValue("entrycostdept"));
                    parentModel.endInit();
                    parentModel.setValue("costcompany", model.getValue("entrycostcompany"));
                    //刷新父页面费用承担部门
                    this.getView().getParentView().updateView("costdept");

                    // If the new cost company changed the parent currency, the parent is refreshed
                    // and the form closes without adding the trip row.
                    if (oldCurrncy.longValue() != ErCommonUtils.getPk(parentModel.getValue("currency")).longValue()) {
                        //切换费用承担公司导致本位币变化，将清空填写分录信息
                        parentView.updateView();
                        this.getView().sendFormAction(parentView);
                        this.getView().close();
                        return;
                    }
                    // Without multi-currency the trip currency is forced to the parent currency
                    // before copying.
                    if (!(Boolean) parentModel.getValue("iscurrency")) {
                        model.setValue("tripcurrency", parentModel.getValue("currency"));
                    }
                }
                // 父页面新增一行程分录
                int rowIndex = parentModel.createNewEntryRow("tripentry");
                parentModel.setEntryCurrentRowIndex("tripentry", rowIndex);
                // Each property present in both this form and the parent trip row is copied into
                // the new row; reimbursement vehicles are also expanded through mulTripVehicle.
                for (IDataEntityProperty property : properties) {
                    if (tripEntry.size() > 0) {
                        String propertyName = property.getName();
                        if (tripEntryProps.get(propertyName) != null) {
                            // 出差人多选出差车型处理
                            if ("vehicles".equalsIgnoreCase(propertyName) && ErEntityTypeUtils.isTripReimburseBill(formId)) {
                                String vehicles = (String) model.getValue(propertyName);
                                CoreBaseBillServiceHelper.mulTripVehicle(parentModel, vehicles, rowIndex);
                            }
                            // The trip currency is written to the row just before the exchange
                            // rate, so the rate is applied after its currency.
                            if ("tripexchangerate".equals(propertyName) && properties.containsKey("tripcurrency")) {
                                parentModel.setValue("tripcurrency", ErCommonUtils.getObjectValue(model.getValue("tripcurrency")), rowIndex);

                            }
                            parentModel.setValue(propertyName, ErCommonUtils.getObjectValue(model.getValue(propertyName)), rowIndex);
                        }
                    }
                }
                // 费用报销需要带出差费用行，出差地域
                if (tripEntry.size() > 0 && ErEntityTypeUtils.isTripReimburseBill(formId)) {
                    CoreBaseBillServiceHelper.addDefaultTripExpenseEntry(parentModel, rowIndex);
                    setExpenseEntryValue(parentModel, model, rowIndex);
                }
                returnParam.put("currentTripEntryIndex", Integer.valueOf(rowIndex));
            }
            returnParam.put("isUpdate", Boolean.valueOf(false));
        } // 编辑
        else if (parentModel.getEntryEntity("tripentry").size() > 0) {
            // 编辑第一行时，需要把费用承担部门带上去
            if (tripEntryRowIndex == 0) {
                parentModel.beginInit();
                parentModel.setValue("costdept", model.getValue("entrycostdept"));
                parentModel.endInit();
                //设置成本中心
                Object std_entrycostcenter = model.getValue("std_entrycostcenter");
                if (std_entrycostcenter != null) {
                    parentModel.setValue("std_costcenter", std_entrycostcenter);
                }
                parentModel.setValue("costcompany", model.getValue("entrycostcompany"));
                //刷新父页面费用承担部门
                this.getView().getParentView().updateView("costdept");

                if (oldCurrncy.longValue() != ErCommonUtils.getPk(parentModel.getValue("currency")).longValue()) {
                    //切换费用承担公司导致本位币变化，将清空填写分录信息
                    parentView.updateView();
                    this.getView().sendFormAction(parentView);
                    this.getView().close();
                    return;
                }
            }
            // The edited row is overwritten with every property that exists on both sides.
            for (IDataEntityProperty property : properties) {
                String propertyName = property.getName();
                if (parentModel.getEntryEntity("tripentry").size() > 0 && tripEntryProps.get(propertyName) != null) {
                    if ("tripexchangerate".equals(propertyName) && properties.containsKey("tripcurrency")) {
                        parentModel.setValue("tripcurrency", ErCommonUtils.getObjectValue(model.getValue("tripcurrency")), tripEntryRowIndex);
                    }
                    parentModel.setValue(propertyName, ErCommonUtils.getObjectValue(model.getValue(propertyName)), tripEntryRowIndex);
                }
            }
            // 出差地域等信息同步到费用表体
            if (ErEntityTypeUtils.isTripReimburseBill(formId)
                    && parentModel.getEntryEntity("tripentry").size() > 0) {
                setExpenseEntryValue(parentModel, model, tripEntryRowIndex);
            }
            // 天数同步到费用表体
            if (parentModel.getEntryEntity("tripentry").size() > 0) {
                // Every expense line of the parent's current trip row gets that row's day count.
                int entrySize = parentModel.getEntryRowCount("entryentity");
                int tripDay = (Integer) parentModel.getValue("tripday", tripEntryRowIndex);
                for (int i = 0; i < entrySize; i++) {
                    parentModel.setValue("daycount", Integer.valueOf(tripDay), i, parentModel.getEntryCurrentRowIndex("tripentry"));
                }
                returnParam.put("isUpdate", Boolean.valueOf(true));
                returnParam.put("currentTripEntryIndex", parentModel.getEntryCurrentRowIndex("tripentry"));
            }
        }
        // The parent receives isOK plus isUpdate and currentTripEntryIndex; isUpdate and
        // currentTripEntryIndex are set only on the paths that actually wrote a row.
        returnParam.put("isOK", true);
        // 开始日期、结束日期
        returnParam.put("startDate", model.getValue("startDate"));
        returnParam.put("endDate", model.getValue("endDate"));
        this.getView().returnDataToParent(returnParam);
        this.getView().sendFormAction(parentView);
        this.getView().close();
    }

    /**
     * 费用报销出差费用带行程的地域、天数和出差人
     */
    private void setExpenseEntryValue(IDataModel parentModel, IDataModel dataModel, int rowIndex) {
        // Reads day count and travelers from the parent row after it was written, so the values
        // already reflect this form's input.
        DynamicObject tripEntry = parentModel.getEntryRowEntity("tripentry", rowIndex);
        int tripDay = tripEntry.getInt("tripday");
        DynamicObjectCollection tripTravlers = tripEntry.getDynamicObjectCollection("travelers");
        // 出差地域
        parentModel.setValue("tripentryarea", ErCommonUtils.getPk(dataModel.getValue("triparea")), rowIndex);
        // 费用分录
        DynamicObjectCollection expenseEntry = tripEntry.getDynamicObjectCollection("entryentity");
        if (expenseEntry != null && !expenseEntry.isEmpty()) {
            for (int i = 0; i < expenseEntry.size(); i++) {
                parentModel.setValue("triparea", ErCommonUtils.getPk(dataModel.getValue("tripArea")), i, rowIndex);
                parentModel.setValue("daycount", Integer.valueOf(tripDay), i, rowIndex);
                // Lines with month settlement keep their own travelers; all other lines get the
                // trip's travelers and their count, 0 when there are none.
                if (!SettlementTypeEnum.MONTH_SETTLEMENT.getCode().equals(parentModel.getValue("settlementtype", i, rowIndex))) {
                    parentModel.setValue("trip2travelers", tripTravlers, i, rowIndex);
                    parentModel.setValue("trip2travelerscount", tripTravlers == null ? 0 : tripTravlers.size(), i, rowIndex);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change in the set is examined.
        Object propValue = valueSet[0].getNewValue();
        String propName = e.getProperty().getName();
        IDataModel model = this.getModel();
        switch (propName) {
            case "tripcurrency":
                // Clearing the trip currency puts the old currency back, so the field never stays
                // empty.
                if (propValue == null) {
                    model.setValue("tripcurrency", ErCommonUtils.getPk(valueSet[0].getOldValue()));
                }
                showExchangeRate(true);
                // 重新设置原币金额以触发金额重算
                BigDecimal tripEntryAmount = (BigDecimal) this.getModel().getValue("triporiamount");
                // Setting the amount to zero and back makes the triporiamount case below run and
                // recompute local amounts with the refreshed rate.
                this.getModel().setValue("triporiamount", BigDecimal.ZERO);
                this.getModel().setValue("triporiamount", tripEntryAmount);
                break;
            case "triporiamount":// 行程金额
                // Quote type defaults to "0" when the form has no tripquotetype property or its
                // value is null.
                String quoteType = this.getModel().getProperty("tripquotetype") == null ? "0" : ObjectUtils.defaultIfNull((String) this.getModel().getValue("tripquotetype"), "0");
                BigDecimal tripOriAmount = (BigDecimal) propValue;
                BigDecimal exchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(model.getValue("tripexchangerate"), BigDecimal.ONE);
                int currencyPrecision = AmountUtils.getCurrencyPrecision(model, "currency");
                // The local amount comes from AmountUtils.getCurrencyAmount using rate, quote type
                // and the currency's precision; the approved amounts are reset to the full
                // original and local amounts.
                BigDecimal tripAmount = AmountUtils.getCurrencyAmount(tripOriAmount, exchangeRate, currencyPrecision, quoteType);
                model.setValue("tripamount", tripAmount);
                model.setValue("triporiaccappamount", tripOriAmount);
                model.setValue("tripaccappamount", tripAmount);
                break;
            case "triporiaccappamount":// 核定金额
                quoteType = this.getModel().getProperty("tripquotetype") == null ? "0" : ObjectUtils.defaultIfNull((String) this.getModel().getValue("tripquotetype"), "0");
                BigDecimal triporiaccappamount = (BigDecimal) propValue;
                BigDecimal triporiamount = (BigDecimal) model.getValue("triporiamount");
                // The approved amount is capped at the trip amount, for example 600 typed against
                // 500 becomes 500 before conversion.
                if (triporiaccappamount.compareTo(triporiamount) > 0) {
                    triporiaccappamount = triporiamount;
                    model.setValue("triporiaccappamount", triporiaccappamount);
                }
                currencyPrecision = AmountUtils.getCurrencyPrecision(model, "currency");
                BigDecimal changeRate = (BigDecimal) ObjectUtils.defaultIfNull(model.getValue("tripexchangerate"), BigDecimal.ONE);
                if (changeRate == null) {
                    changeRate = BigDecimal.ONE;
                }
                BigDecimal tripaccappamount = AmountUtils.getCurrencyAmount(triporiaccappamount, changeRate, currencyPrecision, quoteType);
                model.setValue("tripaccappamount", tripaccappamount);
                break;
            case "tripexchangerate":// 汇率
                quoteType = this.getModel().getProperty("tripquotetype") == null ? "0" : ObjectUtils.defaultIfNull((String) this.getModel().getValue("tripquotetype"), "0");
                exchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(propValue, BigDecimal.ONE);
                tripOriAmount = (BigDecimal) model.getValue("triporiamount");
                triporiaccappamount = (BigDecimal) model.getValue("triporiaccappamount");
                currencyPrecision = AmountUtils.getCurrencyPrecision(model, "currency");
                // A new rate reconverts both the trip amount and the approved amount; a null rate
                // is treated as 1.
                tripAmount = AmountUtils.getCurrencyAmount(tripOriAmount, exchangeRate, currencyPrecision, quoteType);
                tripaccappamount = AmountUtils.getCurrencyAmount(triporiaccappamount, exchangeRate, currencyPrecision, quoteType);
                model.setValue("tripamount", tripAmount);
                model.setValue("tripaccappamount", tripaccappamount);
                break;
            case "startdate": // 开始日期
                Date startDate = (Date) propValue;
                Date endDate = (Date) model.getValue("enddate");
                // Trip days come from CommonServiceHelper.calcDays on start and end dates; the
                // occurrence date defaults to the start date only when still empty.
                Long tripDays = CommonServiceHelper.calcDays(startDate, endDate);
                model.setValue("tripday", tripDays);

                if (startDate != null && model.getValue("triphappendate") == null){
                    model.setValue("triphappendate", startDate);
                }
                break;
            case "enddate": // 结束日期
                endDate = (Date) propValue;
                startDate = (Date) model.getValue("startdate");
                tripDays = CommonServiceHelper.calcDays(startDate, endDate);
                model.setValue("tripday", tripDays);
                break;
            case "to": // 到达地，自动带出出差地域
                DynamicObject to = (DynamicObject) propValue;
                // Clearing the destination leaves the trip area unchanged.
                if(to == null){
                    break;
                }
                IDataModel parentModel = getView().getParentView().getModel();
                DynamicObject company = (DynamicObject) parentModel.getValue("company");
                Long toCityId = (Long) to.getPkValue();
                Long companyId = (Long) company.getPkValue();
                MainEntityType dataEntityType = model.getDataEntityType();
                // The area is looked up by destination city and the parent org referenced by the
                // triparea property's org property; when none matches, the area is cleared.
                String orgProp = ((BasedataProp) dataEntityType.getProperty("triparea")).getOrgProp();
                ErCommonUtils.getPk(parentModel.getValue(orgProp));
                IErTripStdService stdService = new ErTripStdServiceImp();
                DynamicObject tripArea = stdService.getTripAreaByCityIdAndCompanyId(toCityId, ErCommonUtils.getPk(parentModel.getValue(orgProp)));
                if (tripArea != null) {
                    model.setValue("triparea", tripArea.getPkValue());
                }else{
                    model.setValue("triparea", null);
                }
                break;
            case "entrycostdept":
                // Clearing the cost department restores the old one, which is then used for the
                // steps below.
                if (propValue == null) {
                    propValue = valueSet[0].getOldValue();
                    this.getModel().setValue("entrycostdept", ErCommonUtils.getPk(propValue));
                }
                String costDeptShowType = CommonServiceHelper.getBillCostOrgShowType(this.getView());
                // Show type "3" skips deriving the cost company from the department.
                if(!StringUtils.equals("3", costDeptShowType)){
                    costDeptChange((DynamicObject) propValue);    // 根据费用承担部门带出费用承担公司
                }

                DynamicObject expenseItem = (DynamicObject) model.getValue("tripexpenseitem");
                log.info("当前 costDeptShowType" + costDeptShowType);
                log.info("当前 getPageCache" + BudgetCommonUtil.getIsQueryBudgetFlag(this.getPageCache()));
                // The budget field is rebuilt only with an expense item, show type "2" and the
                // budget flag set.
                if (expenseItem != null &&  "2".equals(costDeptShowType) &&  BudgetCommonUtil.getIsQueryBudgetFlag(this.getPageCache())) {
                    BudgetCommonUtil.buildBudgetAmountField(this.getView(), 0);
                }
                // 费用项目受费用承担部门影响
                checkExpenseItem(propValue, model);
                break;
            case "entrycostcompany":
                // A cleared cost company is restored to its old value; it stays empty only when it
                // was already empty.
                if (propValue == null && valueSet[0].getOldValue() != null) {
                    this.getModel().setValue("entrycostcompany", valueSet[0].getOldValue());
                }
                break;
            case "tripexpenseitem":
                if (BudgetCommonUtil.getIsQueryBudgetFlag(this.getPageCache()) && propValue != null) {
                    BudgetCommonUtil.buildBudgetAmountField(this.getView(), 0);
                }
                break;
            case "std_project":
                if (BudgetCommonUtil.getIsQueryBudgetFlag(this.getPageCache())) {
                    BudgetCommonUtil.buildBudgetAmountField(this.getView(), 0);
                }
                break;
            case "vehicle":
                // In single-vehicle mode the chosen vehicle is mirrored into vehicles, so both
                // fields hold the same value.
                if (getVihicleFromStdConfig()) {
                    this.getModel().setValue("vehicles", propValue);
                }
                break;
            case "std_entrycostcenter":
            	// Cost center changes are handed to ErCostCenterUtil only for a non-null value.
            	if(propValue != null && propValue != ""){
            		ErCostCenterUtil.costCenterChangeForTripEdit(getView(), propValue);
            	}
            	break;
            default:
                break;
        }
    }

    protected void checkExpenseItem(Object propValue, IDataModel model) {
        if (propValue != null) {
            // The expense item is cleared when it belongs to the set
            // ExpenseItemServiceHelper.getNotRelOrgExpItemIds returns for the new department.
            Set<Long> exceptRelExpItems = ExpenseItemServiceHelper.getNotRelOrgExpItemIds((Long) ((DynamicObject) propValue).getPkValue());
            DynamicObject tripExpenseItem = (DynamicObject) this.getModel().getValue("tripexpenseitem");
            if (tripExpenseItem != null) {
                if (exceptRelExpItems.contains(tripExpenseItem.getLong("id"))) {
                    model.setValue("tripexpenseitem", null);
                }
            }
        }
    }

    protected void costDeptChange(DynamicObject entryCostDept) {
        if (entryCostDept == null)
            return;
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        DynamicObject costCompany = (DynamicObject) this.getModel().getValue("entrycostcompany");

        CostDeptF7ChangePram costDeptF7ChangePram = new CostDeptF7ChangePram(Boolean.TRUE, entryCostDept, costCompany, company);
        // The cost company id comes from CoreBaseBillServiceHelper.getAccountOrgId, given the
        // department, current cost company and company, and replaces the row's cost company.
        Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(costDeptF7ChangePram);

        this.getModel().setValue("entrycostcompany", costCompanyId);
    }

    private void showExchangeRate(boolean refreshExchangeRate) {
        IDataModel model = this.getModel();
        IDataModel parentModel = getView().getParentView().getModel();
        DynamicObject tripCurrency = (DynamicObject) model.getValue("tripcurrency");
        DynamicObject currency = (DynamicObject) parentModel.getValue("currency");
        // Rate and local amount are shown only when both currencies are set and their ids differ.
        boolean showExchangeRate = tripCurrency != null && currency != null && !tripCurrency.getPkValue().equals(currency.getPkValue());
        this.getView().setVisible(showExchangeRate, new String[]{"tripexchangerate", "tripamount"});
        String quoteType = "0";
        // On refresh, rate and quote type come from the system parameters for the parent company
        // and cost company; missing values fall back to rate 1 and quote type "0", as does a
        // missing currency on either side.
        if (refreshExchangeRate) {
            BigDecimal exchangeRate = BigDecimal.ONE;
            if (tripCurrency != null && currency != null) {
                long sourceCurrencyId = tripCurrency.getLong("id");
                long targetCurrencyId = currency.getLong("id");
                long companyId = (Long) parentModel.getValue("company_Id");
                Map<String, Object> exchangeRateAndQuoteType = CommonServiceHelper
                        .getExchangeRateFromSysParams(companyId, parentModel.getValue("costcompany"), sourceCurrencyId, targetCurrencyId, model);
                quoteType = ObjectUtils.defaultIfNull((String) exchangeRateAndQuoteType.get("quoteType"), "0");
                exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) exchangeRateAndQuoteType.get("exchangeRate"), BigDecimal.ONE);
            }
            if (this.getModel().getProperty("tripquotetype") != null) {
                this.getModel().setValue("tripquotetype", quoteType);
            }
            this.getModel().setValue("tripexchangerate", exchangeRate);
        }
    }

	private void setTripDateControl(){
		IDataModel pModel = getView().getParentView().getModel();
	    DateRangeEdit tripDate = this.getControl("tirpdate");
	    //行程日期控制
        String entryName = pModel.getDataEntityType().getName();
        LocalDate now = LocalDate.now();
        Long companyId = ErCommonUtils.getPk(pModel.getValue("company"));
        // Requisitions with select range "1" cannot pick dates before today, and no further limit
        // is applied.
        if(ErEntityTypeUtils.isTripReqBill(entryName) && StringUtils.equals("1", ErCommonUtils.getTripDateSelectRange(companyId))){
        	tripDate.setMinDate(ErCommonUtils.getDateFromLocalDate(now));
        	return;
        }
    	// Reimbursements with select range "0" cannot pick dates after today; the chaining rule
    	// below may also apply.
    	if(ErEntityTypeUtils.isTripReimburseBill(entryName) && StringUtils.equals("0", SystemParamterUtil.getTripReimDateSelectRange(companyId))){
        	tripDate.setMaxDate(ErCommonUtils.getDateFromLocalDate(now));
    	}
        if (null == pModel.getProperty("isopentripstd")) {
        	return;
        }
        Object company = pModel.getValue("company");
        // 出差人明细且出差人标准不一致时，不控制出差日期
        if((Boolean)pModel.getValue("istravelers") && !(Boolean) pModel.getValue("travelerssamestd")){
            return;
        }
        
    	// Chaining needs trip date control on for the company, trip standards on for the bill and
    	// at least one existing trip.
    	if(!(SystemParamterUtil.isOpenTripDateControl(ErCommonUtils.getPk(company)) && (Boolean) pModel.getValue("isopentripstd") && pModel.getEntryRowCount("tripentry") != 0)){
    		return;
    	}
		
		int currentIndex = Integer.parseInt(this.getPageCache().get(TRIP_ENTRY_ROW_INDEX));
		// The previous row is the last row for a new trip, or the row above the edited one;
		// example: 3 rows and a new trip gives 2, editing row 0 gives -1 and nothing is limited.
		currentIndex = currentIndex == -1 ? pModel.getEntryRowCount("tripentry") - 1 : currentIndex - 1;
		DynamicObjectCollection tripEntry = pModel.getDataEntity(true).getDynamicObjectCollection("tripentry");
		if (currentIndex < 0 || tripEntry.size() == 0) {
            return;
        }
        DynamicObject preRow = tripEntry.get(currentIndex);
        Date minDate = preRow.getDate("enddate");
        // The new trip cannot start before the previous trip's end date.
        tripDate.setMinDate(minDate);
	}
}
