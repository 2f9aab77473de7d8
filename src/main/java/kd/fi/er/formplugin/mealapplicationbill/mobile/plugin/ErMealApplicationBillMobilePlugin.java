/*
 * Drives the mobile meal application bill. It fills defaults for the current user on creation,
 * shows the applier's photo, lets the user change applier through a popup, and keeps organisation,
 * currency and amount fields consistent as they change. In propertyChanged, field changes form a
 * chain. Cost department sets cost company; company or cost company sets the bill currency to the
 * base currency; currency sets the exchange rate and quote type; and exchange rate or dinner
 * amount sets the converted trip amount. The applier popup returns through closedCallBack with a
 * map that feeds setApplierInfo and setDeptInfo.
 */
package kd.fi.er.formplugin.mealapplicationbill.mobile.plugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.fi.er.business.bean.CostDeptF7ChangePram;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeExpenseItemF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 功能描述：用餐申请单移动端表单插件
 *
 */
public class ErMealApplicationBillMobilePlugin extends AbstractMobBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_change");
        IDataModel model = this.getView().getModel();
        String number = model.getDataEntityType().getName();

        BasedataEdit expenseitemF7 = this.getControl("headexpenseitem");
        // The expense item picker gets a listener built from this entity's name and the costdept
        // field key, so its choices are tied to the cost department.
        expenseitemF7.addBeforeF7SelectListener(new BeforeExpenseItemF7SelectListener(getView(), number,"costdept"));

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Defaults are built for the logged-in user and copied into the new bill's fields from the
        // returned map.
        Map<String, Object> map = CoreBaseBillServiceHelper.createNewData(RequestContext.get().getCurrUserId());
        CoreBaseBillServiceHelper.initObjByMap(this.getModel(), map);
    }

    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = getModel();
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        String applierPicUrl = "";
        if (applier != null) {
            // With no applier, the photo url stays empty and the image is set to an empty url.
            applierPicUrl = ErCommonUtils.getUserImageFullPath((Long) applier.getPkValue());
        }
        Image imageap_photo = this.getControl("imageap_photo");
        imageap_photo.setUrl(applierPicUrl);
        // 初始化一个本位币
        Object entryCurrency = model.getValue("entrycurrency");
        if (null == entryCurrency) {
            // Entry currency defaults to the bill currency, so a bill starts with a conversion
            // source equal to its target.
            model.setValue("entrycurrency", model.getValue("currency"));
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        CoreBaseBillServiceHelper.setFromStatus(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        // The key is lower-cased, so the match with btn_change ignores case.
        String key = source.getKey().toLowerCase();
        switch (key) {
            case "btn_change": {
                //更换申请人
                String entityName = getModel().getDataEntity().getDataEntityType().getName();
                // The helper starts the applier change; its result comes back in closedCallBack
                // under action id er_daily_applier_mb.
                CommonViewControlUtil.changeApplier(entityName, this, this.getView());
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // 修改申请人返回
        if ("er_daily_applier_mb".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            // A popup that closes without return data leaves every field unchanged.
            if (closedCallBackEvent.getReturnData() != null) {
                Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
                // 填充申请人信息
                setApplierInfo(getModel(), map);
                // 填充归属部门、归属公司信息
                setDeptInfo(getModel(), map);
            }
        }
    }

    /**
     * 填充申请人信息及头像
     */
    private void setApplierInfo(IDataModel model, Map paraMap) {
        DynamicObject applier = (DynamicObject) paraMap.get("applier");
        // The applier field takes the primary key, or null when the popup returned no applier.
        model.setValue("applier", applier == null ? null : applier.getPkValue());
        model.setValue("applierpositionstr", paraMap.get("applierpositionstr"));
        model.setValue("tel", paraMap.get("tel"));

        String applierStr = "";
        String applierPicUrl = "";
        if (applier != null) {
            applierStr = applier.getLocaleString("name").getLocaleValue();
            applierPicUrl = ErCommonUtils.getUserImageFullPath((Long) applier.getPkValue());
        }
        Image imageap_photo = this.getControl("imageap_photo");
        imageap_photo.setUrl(applierPicUrl);
    }

    /**
     * 填充申请部门、核算组织、公司及费用承担部门
     */
    protected void setDeptInfo(IDataModel model, Map<String, Object> map) {
        DynamicObject org = (DynamicObject) map.get("org");
        DynamicObject company = (DynamicObject) map.get("company");
        // A missing org or company becomes id 0 rather than null.
        Long orgId = 0L;
        if (org != null) {
            orgId = (Long) org.getPkValue();
        }
        Long companyId = 0L;
        if (company != null) {
            companyId = (Long) company.getPkValue();
        }
        model.setValue("org", orgId);
        // Cost company comes from the org's accounting organisation, and the cost department is
        // reset to the same org as the applier's department.
        model.setValue("costcompany", CoreBaseBillServiceHelper.getAccountOrgId(orgId));
        model.setValue("company", companyId);
        model.setValue("costdept", orgId);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = getModel();
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change row is read, so the new value is that of the first changed row.
        Object propValue = valueSet[0].getNewValue();
        // Company, cost company and currency are read before the switch, so each case sees the
        // values current when the event arrives.
        DynamicObject company = (DynamicObject) model.getValue("company");
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        Map<String, Object> exchangerateMap;
        BigDecimal exchangeRate;
        String quoteType;
        switch (propName) {
            case "costdept": {
                costDeptChange(model, propValue);
                break;
            }

            case "costcompany":
            case "company": {
                if (propValue == null) {
                    // An emptied company or cost company is put back to its previous value instead
                    // of being cleared.
                    this.getModel().setValue(propName, valueSet[0].getOldValue());
                    break;
                }
                String billtype = (String) model.getValue("formid");
                // Bills whose formid is a daily vehicle type keep their current currency.
                if (ErEntityTypeUtils.isDailyVehicleBill(billtype)) {
                    return;
                }
                // The currency before this change is kept so that an unchanged base currency can
                // skip the write below.
                Long oldCurrency = ErCommonUtils.getPk(model.getValue("currency"));
                if (company == null || company.getPkValue() == null) {
                    return;
                }
                // The base currency depends on both company and cost company; a null or zero
                // result stops the change with an error asking for a base currency to be set.
                Long baseCurrencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(company, costCompany);
                // 如果为null或0
                if (baseCurrencyId == null || baseCurrencyId.compareTo(0L) == 0) {
                    // 请联系管理员设置本位币。
                    throw new KDBizException(ResManager.loadKDString("请联系管理员设置本位币。", "DailyBillServiceHelper_0", "fi-er-formplugin", new Object[0]));
                }
                // When the bill currency already equals the base currency, the field is left
                // untouched.
                if(oldCurrency!=null&&oldCurrency.equals(baseCurrencyId)){
                    break;
                }

                // The new currency becomes the target of the rate that the currency case computes.
                model.setValue("currency", baseCurrencyId);
                break;
            }
            case "currency": {
                DynamicObject entryCurrency = (DynamicObject) model.getValue("entrycurrency");
                // The rate needs a source currency, a target currency and a company; if any is
                // missing, the current rate and quote type stay as they are.
                if (entryCurrency == null || currency == null || company == null) {
                    break;
                }
                Long srcCurrencyId = (Long) entryCurrency.getPkValue();
                Long targetCurrencyId = (Long) currency.getPkValue();
                // The rate converts from the entry currency to the bill currency; when the lookup
                // has no entry, the rate falls back to 1 and the quote type to "0".
                exchangerateMap = CommonServiceHelper.getExchangeRateFromSysParams(company, costCompany, srcCurrencyId, targetCurrencyId, model);
                exchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(exchangerateMap.get("exchangeRate"), BigDecimal.ONE);
                quoteType = (String) ObjectUtils.defaultIfNull(exchangerateMap.get("quoteType"), "0");
                // 更新汇率及报价方式
                model.setValue("exchangerate", exchangeRate);
                model.setValue("stdexpquotetype",quoteType);
                break;
            }
            case "exchangerate":
            case "dinneramount": {
                // This branch reads the entrycurrency and currency ids without a null check, so
                // both must be set before exchangerate or dinneramount changes.
                DynamicObject tripCurrency = (DynamicObject) model.getValue("entrycurrency");
                // Only the quote type is taken from this lookup; the conversion below uses the
                // exchangerate field as it stands, so a manually edited rate is the one applied.
                Map<String, Object> exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(company, costCompany,
                    Long.valueOf(tripCurrency.getLong("id")), Long.valueOf(currency.getLong("id")), model);
                //账单的币种精度与账单币种关联
                int currencyPrecision = AmountUtils.getCurrencyPrecision(model, "currency");
                Object dinneramount = model.getValue("dinneramount");
                // The dinner amount passes through its string form into a double and then a
                // BigDecimal; a null amount is converted as zero.
                BigDecimal tripAmount = AmountUtils.getCurrencyAmount(dinneramount == null ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(String.valueOf(dinneramount))),
                        (BigDecimal) model.getValue("exchangerate"), currencyPrecision, (String) exchangeRateAndQuoteType.get("quoteType"));

                model.setValue("tripamount", tripAmount);
                model.setValue("stdexpquotetype",exchangeRateAndQuoteType.get("quoteType"));
                break;
            }
            default:
                break;
        }
    }

    /**
     * 费用承担部门更换后相应核算组织处理
     */
    protected void costDeptChange(IDataModel model, Object propValue) {
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        // Without a company, no show type can be looked up, so the cost company is left as it is.
        if (company == null) {
            return;
        }
        int showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
        // The show type is stored on the bill as a string.
        model.setValue("expensesassumeshowtypes", String.valueOf(showType));

        // The cost company stays unlinked from the cost department only when the standard config
        // Costcompany Unbinding is "2" and the show type is 1; e.g. config "2" with show type 0
        // still relinks it.
        boolean isNotRelated = ("2".equals(ErStdConfig.get("Costcompany Unbinding")))
                && showType == 1;

        DynamicObject costDept = (DynamicObject) propValue;
        DynamicObject costCompany = (DynamicObject) this.getModel().getValue("costcompany");
        if (!isNotRelated) {
            CostDeptF7ChangePram costDeptF7ChangePram = new CostDeptF7ChangePram(Boolean.TRUE, costDept, costCompany, company);
            // The cost company is recomputed from the new cost department together with the
            // current cost company and company.
            Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(costDeptF7ChangePram);
            // 填充管控组织
            model.setValue("costcompany", costCompanyId);
        }
    }
}
