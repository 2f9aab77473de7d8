/*
 * Lets a user pick a new applier for a parent expense bill in a popup, then hands the chosen
 * applier, department, company, position and phone back to the parent page. On creation it copies
 * same-named fields from the parent model. Picking an applier, directly or through the F7 list
 * whose result lands in closedCallBack, fills phone, department and position, and a department
 * change recomputes the position. The OK button checks company, cost company, base currency and
 * payee currency. It then either shows a confirmation, answered through confirmCallBack, or goes
 * straight to clickOk, which returns the map and closes.
 */
package kd.fi.er.formplugin.web;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.UserEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.ChangeMainOrgUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripReimOpenTypeUtils;

import org.apache.commons.lang3.StringUtils;

public class ChangeApplier extends AbstractFormPlugin {
    public static final String BTN_OK = "btnok";
    public static final String BTN_CANCLE = "btncancel";
    /**
     * Callback ids for the confirmation box; confirmCallBack compares against both, and click
     * starts from the literal "switchmainorg", which equals SWITCH_MAIN_ORG.
     */
    public static final String SWITCH_MAIN_ORG = "switchmainorg";
    public static final String SWITCH_TRIP_TYPE = "switchtriptype";

    private static final Log logger = LogFactory.getLog(ChangeApplier.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons get click listeners, but click's switch only has a case for BTN_OK.
        this.addClickListeners(new String[]{BTN_OK, BTN_CANCLE});
        // The F7 hook is attached during listener registration, so it is in place before the
        // applier selection list can be opened.
        this.initF7();
    }

    public void initF7() {
        UserEdit applierF7 = (UserEdit) this.getControl("applier");
        applierF7.setIsIncludeAllSub(true);
        applierF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The department is read from the parent page's model, fetched by parent page id
            // without plugins, not from this form's "org"; a missing department gives id 0L.
            DynamicObject dept = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId())
                    .getModel().getDataEntity().getDynamicObject("org");
            Long deptId = dept != null ? (Long) dept.getPkValue() : 0L;
            String billtype = (String) this.getModel().getValue("formid");
            boolean isloan = (boolean) this.getModel().getValue("isloan");
            // A trip request bill marked as a loan builds its applier filter as if it were
            // "er_loanbill".
            if (isloan && ErEntityTypeUtils.isTripReqBill(billtype)) {
                billtype = "er_loanbill";
            }
            QFilter qFilterApplierF7 = CoreBaseBillServiceHelper.getApplierSelectFilterByCurOrgId(deptId, billtype);
            listShowParameter.getListFilterParameter().getQFilters().add(qFilterApplierF7);
            if (qFilterApplierF7 != null) {
                listShowParameter.getListFilterParameter().getQFilters().add(qFilterApplierF7);
                // A nested filter matches when the printed property array contains the text "id",
                // so any property name containing that substring qualifies; with several matches
                // the last one is kept.
                List<QFilter.QFilterNest> nests = qFilterApplierF7.getNests(true);
                if (nests.size() != 0) {
                    QFilter idFilter = null;
                    for (QFilter.QFilterNest nest : nests) {
                        if (Arrays.toString(nest.getFilter().getProperties()).contains("id")) {
                            idFilter = nest.getFilter();
                        }
                    }
                    if (idFilter != null) {
                        // The matched filter's value is taken as a set of user ids. Those users
                        // are loaded from cache, their department entries flattened, and the
                        // distinct department ids are ANDed on as an "entryentity.dpt in"
                        // condition. The combined filter then replaces the list's main filter.
                        Set<Long> applierIds = (Set<Long>) idFilter.getValue();
                        idFilter.and(new QFilter("entryentity.dpt", "in", BusinessDataServiceHelper.loadFromCache("bos_user", new QFilter[]{new QFilter("id", "in", applierIds)}).values().stream().flatMap(e -> e.getDynamicObjectCollection("entryentity").stream()).map(r -> ErCommonUtils.getPk(r.get("dpt"))).distinct().toArray()));
                        listShowParameter.getListFilterParameter().setFilter(idFilter);
                    }
                }
            }
            // closedCallBack does not check this action id, so it treats any non-null return data
            // as a selected-row collection.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "er_changeapplier"));
            listShowParameter.setCustomParam("ismergerows", false);
        });
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = getView().getParentView();
        // Without a parent view nothing is copied and the new data keeps its defaults.
        if (parentView == null) {
            return;
        }

        IDataModel parentModel = parentView.getModel();
        IDataModel model = this.getModel();
        DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
        // A property is copied only when the parent model defines one with the same name; the
        // value passes through ErCommonUtils.getObjectValue before setValue.
        for (IDataEntityProperty property : properties) {
            String propName = property.getName();
            logger.info("当前prop" + propName + " 父页面属性" + parentModel.getProperty(propName));
            if (parentModel.getProperty(propName) != null) {
                model.setValue(propName, ErCommonUtils.getObjectValue(parentModel.getValue(propName)));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is read.
        Object newValue = valueSet[0].getNewValue();
        String propName = e.getProperty().getName();
        IDataModel model = this.getModel();
        switch (propName) {
            //【选择申请人】变更，自动带出申请人电话、申请人职位
            case "applier":
                DynamicObject applier = (DynamicObject) newValue;
                if (applier == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择申请人。", "ChangeApplier_0", "fi-er-formplugin", new Object[0]));
                } else {
                    Long applierid = (Long) applier.getPkValue();
                    // 获取人员信息
                    Map<String, Object> userInfo = CommonServiceHelper.getUserMap(applierid);
                    String tel = (String) userInfo.get("tel");
                    model.setValue("org",userInfo.get("org"));
                    model.setValue("applierpositionstr", userInfo.get("applierpositionstr"));
                    model.setValue("tel", tel);
                }
                break;
            case "org":
                DynamicObject selectedDept = (DynamicObject) newValue;
                // 根据部门信息，获取企业信息
                if (selectedDept == null || (Long) selectedDept.getPkValue() == 0) {
                    throw new KDBizException(ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "ChangeApplier_1", "fi-er-formplugin", new Object[0]));
                } else {
                    // The company is derived from the department; a null or 0 company raises the
                    // same error as a missing department.
                    Long companyId = CoreBaseBillServiceHelper.initCompanyByDept((Long) selectedDept.getPkValue());
                    if (companyId == null || companyId == 0L) {
                        throw new KDBizException(ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "ChangeApplier_1", "fi-er-formplugin", new Object[0]));
                    }
                    // Without an applier the position is left as is. The position is overwritten only by a
                    // user entry whose department equals the selected one; the last match wins.
                    // With no match, the old position stays.
                    DynamicObject applierObj = (DynamicObject) model.getValue("applier");
                    if (applierObj == null) {
                        break;
                    }
                    Long userId = (Long) applierObj.getPkValue();
                    DynamicObject user = CommonServiceHelper.getUser(userId);
                    DynamicObjectCollection userEntrys = user.getDynamicObjectCollection("entryentity");
                    for (DynamicObject userEntry : userEntrys) { // 用户人员信息分录
                        DynamicObject dept = userEntry.getDynamicObject("dpt"); // 部门
                        Object pkValue = dept.getPkValue();
                        if (Objects.equals(selectedDept.getPkValue(), pkValue)) {
                            model.setValue("applierpositionstr", userEntry.getString("position"));
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the OK button is handled; any other key falls to the empty default branch.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_OK:
                DynamicObject applier = (DynamicObject) this.getModel().getValue("applier");
                if (applier == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择申请人。", "ChangeApplier_0", "fi-er-formplugin", new Object[0]));
                } else {
                    DynamicObject dept = (DynamicObject) this.getModel().getValue("org");
                    Long companyId = CoreBaseBillServiceHelper.initCompanyByDept((Long) dept.getPkValue());
                    String billtype = (String) this.getModel().getValue("formid");
                    // Reimbursement-control apply bills and daily vehicle bills skip the cost
                    // company, currency and payee checks and the confirmation, and return at once.
                    if (ErEntityTypeUtils.isReimCtlApplyBill(billtype) || ErEntityTypeUtils.isDailyVehicleBill(billtype)) {
                        this.clickOk();
                    } else {
                        // The cost company starts as the department's accounting org. It is
                        // replaced by the cost center's company only when the parent entity has a
                        // "costorgusemode" property and the company's mode is "1" or "2"; in that
                        // case a null or 0 result throws.
                        Long costCompany = CoreBaseBillServiceHelper.getAccountOrgId(true, (Long) dept.getPkValue());
                        IDataEntityProperty costorgusemode = this.getView().getParentView().getModel().getDataEntity().getDataEntityType().getProperties().get("costorgusemode");
                        String orgUseMode = ErCommonUtils.getCostOrgUseMode(companyId);
                        if (costorgusemode != null && (StringUtils.equals("1", orgUseMode) || StringUtils.equals("2", orgUseMode))) {
                            DynamicObject costCenter = ErCostCenterUtil.getCostCenterByCostDept(ErCommonUtils.getPk(dept));
                            costCompany = ErCommonUtils.getPk(ErCostCenterUtil.getCostCompanyByCostCenter(costCenter));
                            if (costCompany == null || costCompany == 0) {
                                throw new KDBizException(ResManager.loadKDString("费用承担公司为空，请联系管理员设置。", "ErExpenseBaseEdit_2", "fi-er-formplugin", new Object[0]));
                            }
                        }
                        // The base currency is resolved from both the company and the cost
                        // company; no currency stops the switch with an error.
                        DynamicObject currency = BaseCurrencyServiceHelper.getBaseCurrencyObject(companyId, costCompany);
                        if (currency == null) {
                            throw new KDBizException(ResManager.loadKDString("请联系管理员设置本位币。", "ChangeApplier_3", "fi-er-formplugin", new Object[0]));
                        }
                        // The default prompt text comes from ChangeMainOrgUtil; when it is blank
                        // and no trip-layout change replaces it, no prompt is shown and clickOk
                        // runs directly.
                        String confirmMessage = ChangeMainOrgUtil.confirmMessage(this.getModel(), this.getView());
                        MessageBoxOptions messageBoxOptions = MessageBoxOptions.OKCancel;
                        String switchKey = "switchmainorg";
                        IFormView pView = this.getView().getParentView();
                        String isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency(companyId);
                        // The payee check runs only when the company's parameter is "1" and the
                        // parent is a daily loan, daily reimbursement, trip reimbursement, trip
                        // request or "er_tripreimbill_grid" bill. A default account without a
                        // currency throws, while having no default account passes.
                        if (pView != null
                                && "1".equals(isgetaccountcurrency)
                                && (ErEntityTypeUtils.isDailyLoanBill(pView.getEntityId())
                                || ErEntityTypeUtils.isDailyReimburseBill(pView.getEntityId())
                                || ErEntityTypeUtils.isTripReimburseBill(pView.getEntityId())
                                || ErEntityTypeUtils.isTripReqBill(pView.getEntityId())
                                || "er_tripreimbill_grid".equals(pView.getEntityId()))) {
                            DynamicObject payer = PayeeServiceHelper.getDefaultAccount((Long) applier.getPkValue());
                            if (payer != null && payer.get("currency") == null) {
                                throw new KDBizException(ResManager.loadKDString("请先维护申请人默认收款信息的币种。", "ChangeApplier_5", "fi-er-formplugin", new Object[0]));
                            }
                        }
                        //差旅报销单，切换的申请人公司不同，提示‘由于不同公司的差旅报销单填单界面不同，系统将退出当前界面，打开新界面’
                        if (pView != null && ErEntityTypeUtils.isTripReimburseBill(pView.getEntityId())) {
                            Long oldCompanyId = ErCommonUtils.getPk(pView.getModel().getValue("company"));
                            Long userId = (Long) ((DynamicObject) this.getModel().getValue("applier")).getPkValue();
                            // When the new company's trip reimbursement layout differs, this
                            // message replaces the main-org one and the callback id becomes
                            // SWITCH_TRIP_TYPE.
                            if (!TripReimOpenTypeUtils.isSameType(pView, userId, oldCompanyId, companyId)) {
                                confirmMessage = ResManager.loadKDString("切换申请人后，申请人公司的差旅报销单填单界面与当前界面不同，系统将退出当前界面，打开新界面。", "ChangeApplier_4", "fi-er-formplugin", new Object[0]);
                                switchKey = SWITCH_TRIP_TYPE;
                            }
                        }
                        if (StringUtils.isNotBlank(confirmMessage)) {
                            // The callback id chosen above tells confirmCallBack which prompt was
                            // answered.
                            this.getView().showConfirm(confirmMessage, messageBoxOptions, new ConfirmCallBackListener(switchKey, this));
                        } else {
                            this.clickOk();
                        }
                    }
                }
                break;
            default:
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Both callback ids lead to the same clickOk once answered with Yes; any other answer or
        // id leaves the popup open with nothing returned.
        if (SWITCH_MAIN_ORG.equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            this.clickOk();
        } else if (SWITCH_TRIP_TYPE.equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            this.clickOk();
        }
    }

    /**
     * Builds the result map from the current "org", "applier", "applierpositionstr" and "tel"
     * values; the company is derived from the department again at this point.
     */
    private void clickOk() {
        IDataModel model = this.getModel();
        DynamicObject dept = (DynamicObject) model.getValue("org");
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        String positionStr = model.getValue("applierpositionstr").toString();
        Long companyId = CoreBaseBillServiceHelper.initCompanyByDept((Long) dept.getPkValue());
        Map<String, Object> map = new HashMap();
        // Keys newOrgNumber, deptId, consignorId, newCompanyId, newPositionStr and newtel are what
        // the parent page receives.
        map.put("newOrgNumber", dept.get("number"));
        String billtype = (String) this.getModel().getValue("formid");
        if (!ErEntityTypeUtils.isDailyVehicleBill(billtype)) {
            CoreBaseBillServiceHelper.getAccountOrgId(true, (Long) dept.getPkValue());
        }

        map.put("deptId", dept.get("id"));
        map.put("consignorId", applier.getPkValue());
        map.put("newCompanyId", companyId);
        map.put("newPositionStr", positionStr);
        map.put("newtel", model.getValue("tel"));
        // The map is returned to the parent first, then the parent view's form actions are sent,
        // and only then is this popup closed.
        this.getView().returnDataToParent(map);
        this.getView().sendFormAction(this.getView().getParentView());
        this.getView().close();
    }

    /**
     * F7选择申请人返回后，回填申请人、电话、职位和部门
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        IDataModel model = this.getModel();
        // A closed F7 with no return data or an empty selection leaves every field unchanged.
        if (null == e.getReturnData()) {
            return;
        }
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();

        if (returnData.size() < 1) {
            return;
        }
        // Only the first selected row is used, even if several came back.
        ListSelectedRow selectedRow = returnData.get(0);
        Long userId = (Long) selectedRow.getPrimaryKeyValue();
        model.setValue("applier", userId);
        // The entry key identifies which department row of the user was picked. For a user with
        // entry 10 (main department A) and entry 11 (part-time department B), key 11 selects B. A
        // null key takes any entry not flagged "ispartjob", here entry 10.
        Long entryPkValue = (Long) selectedRow.getEntryPrimaryKeyValue();
        DynamicObject user = CommonServiceHelper.getUser(userId);
        // Here the phone is read from the user's "phone" field, while an applier change in
        // propertyChanged takes "tel" from the user map.
        String tel = (String) user.get("phone");
        model.setValue("tel", tel);
        DynamicObjectCollection deptEntrys = user.getDynamicObjectCollection("entryentity");
        DynamicObject deptEntry = null;
        if (entryPkValue == null) {
            deptEntry = deptEntrys.stream().filter(deptE -> !deptE.getBoolean("ispartjob")).findAny().orElse(null);
        } else {
            deptEntry = deptEntrys.stream().filter(deptE -> Objects.equals(entryPkValue, deptE.getPkValue())).findAny().orElse(null);
        }
        // With no matching entry, the position and department keep their previous values.
        if (deptEntry != null) {
            model.setValue("applierpositionstr", deptEntry.getString("position"));
            model.setValue("org", ErCommonUtils.getPk(deptEntry.getDynamicObject("dpt")));
        }
    }
}
