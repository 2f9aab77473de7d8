/*
 * Drives a meal application bill form: it limits F7 pickers, fills a new bill with applier
 * defaults, shows the applier's details in header labels, and keeps company, currency and amounts
 * consistent as fields change. afterCreateNewData loads a map from CoreBaseBillServiceHelper into
 * the model, and afterBindData then copies model values into the labels. The "changeapplier" click
 * opens a modal er_changeapplier form. closedCallBack applies its result to applier, company, org,
 * cost department and currency, and caches "consignorId" and "newtel" for afterCreateNewData and
 * initUserInfo to read. In propertyChanged the cases feed one another: org writes company, company
 * writes currency, currency writes exchangerate, and exchangerate writes tripamount.
 */
package kd.fi.er.formplugin.mealapplicationbill.web.plugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.fi.er.business.bean.CostDeptF7ChangePram;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.CreditLevelServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.model.UserCurrentDeptInfo;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCompanyF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostDeptF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeExpenseItemF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeProjectF7SelectListener;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

public class ErMealApplicationBillPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener {

    /**
     * Set in initialize; initUserInfo reads the "newtel" value from it, which closedCallBack
     * stores after the applier is changed.
     */
    protected IPageCache pageCache;

    @Override
    public void initialize() {
        this.pageCache = this.getPageCache();
    }

    @Override
    public void registerListener(EventObject e) {
        // Both keys are routed to click, which switches on the control key.
        this.addClickListeners(new String[]{"changeapplier", "creditlevel"});
        // The cost company filter reads costdept when it is registered, so it is bound to the
        // department the bill has at that moment.
        setCostDeptF7Filter();
        setCostCompanyF7Filter();
        // The entity name and the "costdept" key go to the expense item listener so it can filter
        // items for this bill type and department.
        String number = this.getModel().getDataEntityType().getName();
        BasedataEdit entryexpenseitemF7 = (BasedataEdit) this.getControl("headexpenseitem");
        if (null != entryexpenseitemF7) {
            entryexpenseitemF7.addBeforeF7SelectListener(new BeforeExpenseItemF7SelectListener(this.getView(), number, "costdept"));
        }
        setProjectF7Filter();
    }
    /**
     * 费用承担部门的F7过滤
     */
    protected void setCostDeptF7Filter() {
        BasedataEdit costDeptF7 = (BasedataEdit) this.getControl("costdept");
        if (costDeptF7 != null) {
            BeforeCostDeptF7SelectListener beforeCostDeptF7SelectListener = new BeforeCostDeptF7SelectListener(this.getModel());
            costDeptF7.addBeforeF7SelectListener(beforeCostDeptF7SelectListener);
        }
    }
    /**
     * 费用承担公司的F7过滤，与费用承担部门关联
     */
    protected void setCostCompanyF7Filter() {
        BasedataEdit costCompanyF7 = (BasedataEdit) this.getControl("costcompany");
        Object costDept = this.getModel().getValue("costdept");
        Object company = this.getModel().getValue("company");
        // The show type comes from the applier company; a null company still goes through getPk,
        // whose result decides the type.
        int showType = ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(this.getModel().getValue("company")));
        // Unbinding holds only when the config is "2" and the show type is 1. For example, config
        // "2" with show type 1 adds no listener, so any cost company can be picked; config "2"
        // with show type 2 keeps the filter.
        boolean isNotRelated = "2".equals(ErStdConfig.get("Costcompany Unbinding")) && showType == 1;
        if (!isNotRelated) {
            // With no cost department yet there is nothing to link the company to, so no filter is
            // added.
            if (costCompanyF7 != null && costDept != null) {
                BeforeCostCompanyF7SelectListener beforeCostCompanyF7SelectListener = new BeforeCostCompanyF7SelectListener(ErCommonUtils.getPk(costDept), ErCommonUtils.getPk(company));
                costCompanyF7.addBeforeF7SelectListener(beforeCostCompanyF7SelectListener);
            }
        }
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getView().getModel();
        // The 0L default is always replaced by one of the branches below.
        Long currentUserID = 0L;
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        // closedCallBack caches consignorId when the applier is switched. It is read once and
        // removed, so only the next new bill starts from that user.
        if (pageCache.get("consignorId") != null) {
            currentUserID = Long.valueOf(pageCache.get("consignorId"));
            pageCache.remove("consignorId");
        } else {
            RequestContext requestContext = RequestContext.get();
            currentUserID = Long.valueOf(requestContext.getUserId());
        }

        // The default map for the current user is always built first. It is replaced below when
        // the show parameters carry a non-blank "userInfo" JSON with user and dept ids.
        Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(currentUserID);
        Map<String, Object> custom = this.getView().getFormShowParameter().getCustomParams();
        Object parameterStr = custom.get("userInfo");
        if (parameterStr != null && StringUtils.isNotBlank(parameterStr.toString())) {
            UserCurrentDeptInfo userInfo = JSON.parseObject(parameterStr.toString(), UserCurrentDeptInfo.class);
            billMap = CoreBaseBillServiceHelper.createNewData(Long.valueOf(userInfo.getUserId()), Long.valueOf(userInfo.getDeptId()));
        }

        // Extension services get the map before initObjByMap writes it into the model, so any
        // values they add are loaded too.
        CoreBaseBillServiceHelper.extService(this.getView(), billMap);
        CoreBaseBillServiceHelper.initObjByMap(model, billMap);
        Object entryCurrency = model.getValue("entrycurrency");
        // The entry currency falls back to the bill currency; later exchange-rate and amount cases
        // use it as the source currency.
        if (entryCurrency == null) {
            model.setValue("entrycurrency", model.getValue("currency"));
        }

        if (model.getValue("company") == null) {
            // Both missing-company checks are independent, so a bill lacking both companies shows
            // two permission messages.
            this.getView().showMessage(ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "CoreBaseBillEdit_0", "fi-er-formplugin", new Object[0]), MessageTypes.Permission, new ConfirmCallBackListener("ok", this));
        }

        if (model.getValue("costcompany") == null) {
            this.getView().showMessage(ResManager.loadKDString("费用承担公司为空，请联系管理员设置。", "CoreBaseBillEdit_1", "fi-er-formplugin", new Object[0]), MessageTypes.Permission, new ConfirmCallBackListener("ok", this));
        }

        Object currency = model.getValue("currency");
        // The base currency warning appears only when a company exists, because without one no
        // currency can be derived.
        if (model.getValue("company") != null && currency == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请联系管理员设置本位币。", "CoreBaseBillEdit_2", "fi-er-formplugin", new Object[0]));
        }

    }
    @Override
    public void afterBindData(EventObject e) {
        this.initUserInfo();
        this.getModel();
    }

    /**
     * Each label gets the localized name of its base object, or null text when that object is
     * empty.
     */
    protected void initUserInfo() {
        IDataModel model = this.getModel();
        String applierStr = null;
        String deptStr = null;
        String applierPicUrl = null;
        String costDeptStr = null;
        String positionStr = null;
        String costCompanyStr = null;
        DynamicObject applier = (DynamicObject)model.getValue("applier");
        DynamicObject dept = (DynamicObject)model.getValue("org");
        positionStr = model.getValue("applierpositionstr").toString();
        DynamicObject costDept = (DynamicObject)model.getValue("costdept");
        DynamicObject costCompany = (DynamicObject)model.getValue("costcompany");
        String telStr = (String)model.getValue("tel");
        if (applier != null) {
            applierStr = applier.getLocaleString("name").getLocaleValue();
            applierPicUrl = ErCommonUtils.getUserImageFullPath((Long)applier.getPkValue());
        }

        if (dept != null) {
            deptStr = dept.getLocaleString("name").getLocaleValue();
        }

        if (costDept != null) {
            costDeptStr = costDept.getLocaleString("name").getLocaleValue();
        }

        if (costCompany != null) {
            costCompanyStr = costCompany.getLocaleString("name").getLocaleValue();
        }

        ((Label)this.getControl("applierv")).setText(applierStr);
        ((Label)this.getControl("orgv")).setText(deptStr);
        // A phone number cached by closedCallBack overrides the model's tel and is written back,
        // so model and label stay equal.
        telStr = this.pageCache.get("newtel") != null ? this.pageCache.get("newtel") : telStr;
        model.setValue("tel", telStr);
        ((Label)this.getControl("telv")).setText(telStr);
        ((Label)this.getControl("costdeptv")).setText(costDeptStr);
        ((Label)this.getControl("applierpositionv")).setText(positionStr);
        ((Label)this.getControl("costcompanyv")).setText(costCompanyStr);
        Image applierPic = (Image)this.getControl("applierpic");
        applierPic.setUrl(applierPicUrl);
        if (applier != null) {
            String appilerIdStr = String.valueOf(applier.getPkValue());
            // The credit level is looked up per applier id; an empty result hides the credit
            // control instead of showing blank text.
            String creditlevelStr = CreditLevelServiceHelper.getCreditLevelByUserAndView(appilerIdStr, this.getView());
            if (StringUtils.isEmpty(creditlevelStr)) {
                this.getView().setVisible(Boolean.valueOf(false), new String[]{"creditlevel"});
            } else {
                ((Label)this.getControl("creditlevel")).setText(creditlevelStr);
            }
        }

    }
    @Override
    public void afterLoadData(EventObject e) {
        // Sets the form status from the loaded bill through the shared helper.
        CoreBaseBillServiceHelper.setFromStatus(this);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        switch(key) {
            case "changeapplier":
                Map<String, Object> customParam = new HashMap();
                customParam.put("showProps", "applierprops");
                // The modal is opened with showProps "applierprops"; its return data is handled in
                // closedCallBack under the action id er_changeapplier.
                FormModel formModel = new FormModel("er_changeapplier", ResManager.loadKDString("个人信息", "CoreBaseBillEdit_3", "fi-er-formplugin", new Object[0]), "1", true, customParam);
                formModel.setShowType(ShowType.Modal);
                ShowPageUtils.showPage(formModel, this);
                break;
            case "creditlevel":
                DynamicObject applier = (DynamicObject)this.getModel().getValue("applier");
                // Opens the credit files of the current applier, identified by its primary key as
                // a string.
                CreditLevelServiceHelper.showCreditFilesForm(this.getView(), String.valueOf(applier.getPkValue()));
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        IDataModel model = this.getView().getModel();
        // Only returns from er_changeapplier that carry data are handled; a cancelled dialog
        // changes nothing.
        if ("er_changeapplier".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            Map<?, ?> map = (Map)closedCallBackEvent.getReturnData();
            // The return map must hold deptId, consignorId, newtel, newPositionStr and
            // newCompanyId; deptId is parsed as a long.
            long deptId = Long.parseLong(map.get("deptId").toString());
            String userId = map.get("consignorId").toString();
            String newtel = map.get("newtel").toString();
            DynamicObject applier = (DynamicObject)model.getValue("applier");
            String applierId = applier.getPkValue().toString();
            IPageCache pageCache = this.getView().getService(IPageCache.class);
            // The picture, tel, cached consignorId and name label change only when a different
            // user was chosen. Position, company, org, cost department, currency and credit level
            // below are updated in either case.
            if (!applierId.equals(userId)) {
                model.setValue("applier", Long.valueOf(userId));
                String applierPicUrl = ErCommonUtils.getUserImageFullPath(Long.valueOf(userId));
                Image applierPic = (Image)this.getControl("applierpic");
                applierPic.setUrl(applierPicUrl);
                model.setValue("tel", newtel);
                ((Label)this.getView().getControl("telv")).setText(newtel);
                pageCache.put("consignorId", userId);
                // The applier is read again after setting it by id, so the loaded object supplies
                // the name.
                applier = (DynamicObject)model.getValue("applier");
                String applierStr = null;
                if (applier != null) {
                    applierStr = applier.getLocaleString("name").getLocaleValue();
                    ((Label)this.getControl("applierv")).setText(applierStr);
                }
            }

            model.setValue("applierpositionstr", (String)map.get("newPositionStr"));
            ((Label)this.getView().getControl("applierpositionv")).setText((String)map.get("newPositionStr"));
            model.setValue("company", map.get("newCompanyId"));
            model.setValue("org", deptId);
            // The cost department is set to the same department as the org, and the cost
            // department change then relinks the cost company.
            model.setValue("costdept", deptId);
            // Cached even when the applier is unchanged, so initUserInfo shows the new number on
            // the next bind.
            pageCache.put("newtel", newtel);
            // Currency is recomputed after company changes, from the new company and the current
            // cost company.
            Long currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(model.getValue("company"), model.getValue("costcompany"));
            model.setValue("currency", currencyId);
            // Credit level follows the returned user id, not the previous applier.
            String creditlevelStr = CreditLevelServiceHelper.getCreditLevelByUserAndView(userId, this.getView());
            if (StringUtils.isEmpty(creditlevelStr)) {
                this.getView().setVisible(Boolean.valueOf(false), new String[]{"creditlevel"});
            } else {
                ((Label)this.getControl("creditlevel")).setText(creditlevelStr);
            }
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change row is used; these header fields have one value each.
        Object propValue = valueSet[0].getNewValue();
        // Read after the change is applied, so these hold the new company and cost company.
        DynamicObject company = (DynamicObject)model.getValue("company");
        DynamicObject costCompany = (DynamicObject)model.getValue("costcompany");
        DynamicObject currency = (DynamicObject)model.getValue("currency");
        switch(propName) {
            case "costcompany":
            case "company":
                if (propValue == null) {
                    // Clearing either company is undone by writing back the old value.
                    this.getModel().setValue(propName, valueSet[0].getOldValue());
                    break;
                }
                String billtype = (String)model.getValue("formid");
                // Daily vehicle bills keep their currency unchanged when a company changes.
                if (ErEntityTypeUtils.isDailyVehicleBill(billtype)) {
                    return;
                }
                Long oldCurrency = ErCommonUtils.getPk(model.getValue("currency"));
                if (company != null && company.getPkValue() != null) {
                    // A base currency that is found and nonzero is applied unless it equals the
                    // current one. For example, current 5 and base 5 leaves it alone, while base 7
                    // sets 7. A null or zero base raises the error below. With no company, nothing
                    // happens.
                    Long baseCurrencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(company, costCompany);
                    if (baseCurrencyId != null && baseCurrencyId.compareTo(0L) != 0) {
                        if (oldCurrency != null && oldCurrency.equals(baseCurrencyId)) {
                            break;
                        }
                        model.setValue("currency", baseCurrencyId);
                        break;
                    }

                    throw new KDBizException(ResManager.loadKDString("请联系管理员设置本位币。", "DailyBillServiceHelper_0", "fi-er-formplugin", new Object[0]));
                }
                break;
            case "costdept":
                this.costDeptChange(propName, (DynamicObject)propValue);
                break;
            case "currency":
                // Entry currency is the source and bill currency is the target; all three values
                // must be present before a rate is fetched.
                DynamicObject entryCurrency = (DynamicObject)model.getValue("entrycurrency");
                if (entryCurrency != null && currency != null && company != null) {
                    Long srcCurrencyId = (Long)entryCurrency.getPkValue();
                    Long targetCurrencyId = (Long)currency.getPkValue();
                    Map<String, Object> exchangerateMap = CommonServiceHelper.getExchangeRateFromSysParams(company, costCompany, srcCurrencyId, targetCurrencyId, model);
                    // When the system parameters give no rate or quote type, the rate defaults to
                    // 1 and the quote type to "0".
                    BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal)exchangerateMap.get("exchangeRate"), BigDecimal.ONE);
                    String quoteType = ObjectUtils.defaultIfNull((String)exchangerateMap.get("quoteType"), "0");
                    model.setValue("exchangerate", exchangeRate);
                    model.setValue("stdexpquotetype", quoteType);
                }
                break;
            case "exchangerate":
            case "dinneramount":
                // Trip amount is recomputed whenever the rate or the meal amount changes. The
                // stored exchangerate is used, but the quote type comes from the system
                // parameters.
                DynamicObject tripCurrency = (DynamicObject)model.getValue("entrycurrency");
                Map<String, Object> exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(company, costCompany, tripCurrency.getLong("id"), currency.getLong("id"), model);
                int currencyPrecision = AmountUtils.getCurrencyPrecision(model, "currency");
                Object dinneramount = model.getValue("dinneramount");
                // A null dinner amount counts as zero; otherwise its string form is parsed as a
                // double. The result is rounded to the bill currency's precision.
                BigDecimal tripAmount = AmountUtils.getCurrencyAmount((dinneramount == null ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(String.valueOf(dinneramount)))), (BigDecimal)model.getValue("exchangerate"), currencyPrecision, (String)exchangeRateAndQuoteType.get("quoteType"));
                model.setValue("tripamount", tripAmount);
                model.setValue("stdexpquotetype", exchangeRateAndQuoteType.get("quoteType"));
                break;
            case "org":
                this.deptChange((DynamicObject)propValue);
                break;
            default:
                return;
        }

    }

    /**
     * 费用承担部门变化时联动费用承担公司
     */
    protected void costDeptChange(String propName, DynamicObject costDept) {
        // Nothing changes without a cost department or an applier company.
        if (costDept == null) {
            return;
        }
        IDataModel model = this.getModel();
        DynamicObject company = (DynamicObject)model.getValue("company");
        if (company == null) {
            return;
        }
        int showType = ErCommonUtils.getExpenseAssumeShowTypes((Long)company.getPkValue());
        // The show type is stored as text in expensesassumeshowtypes for the form to use.
        model.setValue("expensesassumeshowtypes", String.valueOf(showType));
        boolean isNotRelated = "2".equals(ErStdConfig.get("Costcompany Unbinding")) && showType == 1;
        DynamicObject costCompany = (DynamicObject)model.getValue("costcompany");
        // When the cost company is bound to the department, it is replaced by the accounting org
        // the helper derives. That value may be null or zero, and it is written anyway.
        if (!isNotRelated) {
            CostDeptF7ChangePram costDeptF7ChangePram = new CostDeptF7ChangePram(Boolean.TRUE, costDept, costCompany, company);
            Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(costDeptF7ChangePram);
            model.setValue("costcompany", costCompanyId);
            if (costCompanyId == null || costCompanyId.compareTo(0L) == 0) {
                return;
            }
        }
    }

    /**
     * A new department sets the company its helper derives. The label is refreshed even for a null
     * department, which clears its text.
     */
    protected void deptChange(DynamicObject dept) {
        if (dept != null) {
            IDataModel model = this.getModel();
            Long newCompanyId = CoreBaseBillServiceHelper.initCompanyByDept((Long)dept.getPkValue());
            model.setValue("company", newCompanyId);
        }

        this.refreshBaseInfoLabel("org", dept);
    }

    /**
     * Label text is the localized name of a DynamicObject, the string itself, or null for other
     * values. The label key is propName plus "V", and a missing label is ignored.
     */
    protected void refreshBaseInfoLabel(String propName, Object propValue) {
        String propStr = null;
        if (propValue instanceof DynamicObject) {
            ILocaleString name = ((DynamicObject)propValue).getLocaleString("name");
            propStr = name.getLocaleValue();
        } else if (propValue instanceof String) {
            propStr = (String)propValue;
        }

        Label propControl = (Label)this.getControl(propName + "V");
        if (propControl != null) {
            propControl.setText(propStr);
        }

    }

    /**
     * 项目字段的f7过滤筛选
     */
    private void setProjectF7Filter() {
        // The project filter is added only when an applier is set at registration; it is bound to
        // that applier and the company of that moment.
        BasedataEdit projectF7 = (BasedataEdit) this.getControl("headproject");
        if (projectF7 != null) {
            Object applier = getModel().getValue("applier");
            if (applier != null) {
                projectF7.addBeforeF7SelectListener(new BeforeProjectF7SelectListener(ErCommonUtils.getPk(applier),
                        ErCommonUtils.getPk(getModel().getValue("company"))));
            }
        }
    }


}
