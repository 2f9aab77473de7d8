/*
 * Handles field changes on a bill's receive/payer entry rows, keeping each changed row's payer
 * details, account currency, exchange rate and amounts in step. propertyChanged reads the changed
 * field name, and the first change-set entry's new value and row index, then hands them to one
 * handler per field. Each handler reads and writes the same row through the bill's data model.
 * Choosing a payer can rewrite the account currency, and that write comes back through
 * propertyChanged to recompute the row's rate and quote type. The static payerChange and
 * refreshPayerAcount overloads take the model or view as arguments, so they need no plugin
 * instance.
 */
package kd.fi.er.formplugin.daily.web;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.ObjectUtils;

public abstract class AbstractReceiveEntryPlugin extends AbstractBillPlugIn
{
    /**
     * Written to only by refreshExchangeRate, which logs the currency id of a row that has no
     * configured rate.
     */
    private static Log logger = LogFactory.getLog(AbstractReceiveEntryPlugin.class);

    /**
     * 监听付款字段使其自动带出金额字段
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        // Base handling runs before the dispatch below.
        super.propertyChanged(e);
        // 查找发生属性变化的属性值和行位置信息

        IDataModel model = this.getModel();

        String propName = e.getProperty().getName();
        // 变化的属性值
        ChangeData[] valueSet = e.getChangeSet();

        // Only the first change-set entry is read, so a change that spans several rows drives the
        // handlers with the first row's value and index alone.
        Object propValue = valueSet[0].getNewValue();
        // 发生变化的行索引
        int rowIndex = valueSet[0].getRowIndex();
        // Any field name not listed here falls through to default and is ignored.
        switch (propName)
        {
            case "payer":
                // The new payer value is cast to DynamicObject and is null when the payer is
                // cleared; payerChange handles both.
                payerChange(rowIndex, (DynamicObject)propValue);
                break;
            case "payeraccount":
                // The new payer account value is passed on unchanged; refreshPayerAcount casts it
                // to String.
                refreshPayerAcount(model, rowIndex, propValue);
                break;
            // 付款账户币种改变
            case "accountcurrency":
                refreshExchangeRate(rowIndex, (DynamicObject)propValue);
                break;
            // 付款金额联动本位币
            case "orireceiveamount":
                orireceiveamountChange(propValue, rowIndex, model);
                break;
            case "approveamount":
                String entityId = getView().getEntityId();
                // The approved-amount recalculation across accountentry runs only when the bill is
                // a daily loan bill; other entity types ignore approveamount changes here.
                if (ErEntityTypeUtils.isDailyLoanBill(entityId))
                {
                    AmountChangeUtil.handleDiiff(model, "accountentry", "receiveamount", "orireceiveamount", "accexchangerate", "currency");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Overridable hook for linking the original receive amount to the base-currency amount; by
     * default it delegates to AmountChangeUtil with the same row and model.
     */
    protected void orireceiveamountChange(Object propValue, int rowIndex, IDataModel model)
    {
        AmountChangeUtil.orireceiveamountChange(propValue, rowIndex, model);
    }

    @Override
    public void afterLoadData(EventObject e)
    {
        IDataModel model = this.getModel();
        // After the bill loads, the payer name is filled in through the shared helper, which takes
        // only the model.
        CommonServiceHelper.setPayerNameInEditStatus(model);
    }

    /**
     * Expands one payer account value into the two account forms returned by PayeeServiceHelper
     * and writes them to payeraccount01 and payeraccount02 on the same row; a key missing from the
     * map writes null.
     */
    public static void refreshPayerAcount(IDataModel model, int rowIndex, Object propValue)
    {
        Map<String, String> map = PayeeServiceHelper.getAllTypePayerAccount((String)propValue);
        model.setValue("payeraccount01", map.get("payeraccount01"), rowIndex);
        model.setValue("payeraccount02", map.get("payeraccount02"), rowIndex);
    }

    private void payerChange(int rowIndex, DynamicObject payer)
    {
        // Passes the view rather than the model so that the static overload can also refresh the
        // displayed payer name.
        payerChange(this.getView(), rowIndex, payer);
    }

    @Deprecated
    public static void payerChange(IDataModel model, int rowIndex, DynamicObject payer)
    {
    }

    public static void payerChange(IFormView view, int rowIndex, DynamicObject payer)
    {
        IDataModel model = view.getModel();
        // Writing payername inside beginInit/endInit keeps the write from raising change events,
        // which is why the cell is then refreshed explicitly with updateView.
        model.beginInit();
        model.setValue("payername", payer == null ? null : payer.get("outpayer"), rowIndex);
        model.endInit();
        view.updateView("payername", rowIndex);

        DynamicObject paymode = (DynamicObject)model.getValue("paymode", rowIndex);
        String settlementtype = null;
        if (paymode != null)
        {
            settlementtype = paymode.getString("settlementtype");
        }
        // When the row's pay mode has settlement type "0", only the payer name is updated;
        // accounts, bank, currency and limit info are left as they were.
        if ("0".equals(settlementtype))
        {
            return;
        }
        model.setValue("payeraccount02", payer == null ? null : payer.get("payeraccount02"), rowIndex);
        model.setValue("payeraccount", payer == null ? null : payer.get("payeraccount"), rowIndex);
        model.setValue("payeraccount01", payer == null ? null : payer.get("payeraccount01"), rowIndex);
        // The bank is written by its id, read from the payer's payerbank_Id property.
        model.setValue("payerbank", payer == null ? null : payer.getLong("payerbank_Id"), rowIndex);
        // payeraccountname is copied only when the payer's entity type defines that property.
        if (payer != null && payer.getDataEntityType().getProperties().containsKey("payeraccountname"))
        {
            model.setValue("payeraccountname", payer == null ? null : payer.get("payeraccountname"), rowIndex);
        }
        // 同时也将付款方的币种带出来
        if (payer != null)
        {
            // The payer's currency is copied only when the header flag iscurrency is set.
            Boolean isCurrency = (Boolean)model.getValue("iscurrency");// 重载币种参数
            if (isCurrency)
            {
                DynamicObject currency = payer.getDynamicObject("CURRENCY");
                if (currency != null)
                {
                    model.beginInit();
                    // The currency is first cleared in init mode so the next write counts as a
                    // change even when the payer's currency equals the current one, which sends
                    // accountcurrency through propertyChanged to refreshExchangeRate.
                    model.setValue("accountcurrency", null, rowIndex);
                    model.endInit();
                    model.setValue("accountcurrency", currency.getPkValue(), rowIndex);
                }
            }
        }
        // 清除收款方信息后限额也需要清空
        PayeeServiceHelper.clearLimitInfo(model);
    }

    /**
     * 汇率刷新：根据付款账户币种与本位币取汇率
     * 
     * @param rowIndex
     * @param entryCurrency
     */
    private void refreshExchangeRate(int rowIndex, DynamicObject entryCurrency)
    {
        IDataModel model = this.getModel();
        // The rate starts at ONE and is replaced only when both a base currency and a company are
        // found.
        BigDecimal exchangeRate = BigDecimal.ONE;
        if (model.getValue("currency") == null)
        {
            // A missing base currency only shows an error and does not stop the method; the rate
            // lookup below is then skipped.
            this.getView()
                .showErrorNotification(ResManager.loadKDString("请联系管理员设置本位币。", "AbstractReceiveEntryPlugin_0", "fi-er-formplugin", new Object[0]));
        }

        // Defaults to "0" when the bill has no company; the value decides whether a missing rate
        // falls back to ONE.
        String isgetaccountcurrency = "0";
        if (getModel().getValue("company") != null)
        {
            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long)((DynamicObject)model.getValue("company")).getPkValue());
        }
        DynamicObject currency = (DynamicObject)model.getValue("currency");
        if (entryCurrency == null)
        {
            // When the account currency is cleared, it is reset to the base currency and the
            // method returns without writing a rate.
            this.getModel().setValue("accountcurrency", currency, rowIndex);
            return;
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        DynamicObject company;
        DynamicObject costCompany;
        // 移动端适配
        if (formShowParameter instanceof MobileFormShowParameter)
        {
            IDataModel pModel = getView().getParentView().getModel();
            company = (DynamicObject)pModel.getValue("company");
            costCompany = (DynamicObject)pModel.getValue("costcompany");
        }
        else
        {
            company = (DynamicObject)model.getValue("company");
            costCompany = (DynamicObject)model.getValue("costcompany");
        }

        String quoteType = "0";
        // entryCurrency is already known to be non-null here; the lookup runs only when the base
        // currency and company are also present.
        if (currency != null && company != null && entryCurrency != null)
        {
            Long srcCurrencyId = (Long)entryCurrency.getPkValue();
            Long targetCurrencyId = (Long)currency.getPkValue();
            Map<String, Object> exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(ErCommonUtils.getPk(company), costCompany, srcCurrencyId, targetCurrencyId, model);
            quoteType = ObjectUtils.defaultIfNull((String)exchangeRateAndQuoteType.get("quoteType"), "0");
            // A missing rate comes back as ZERO and not null, so the fallback below treats ZERO as
            // a missing rate.
            exchangeRate = ObjectUtils.defaultIfNull((BigDecimal)exchangeRateAndQuoteType.get("exchangeRate"), BigDecimal.ZERO);
        }
        // A missing (zero) rate falls back to ONE when the account-currency parameter is "0".
        if ((exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) == 0) && "0".equals(isgetaccountcurrency))
        {
            // For example, a lookup that returns no rate gives ZERO, and with parameter "0" the
            // row gets ONE; with any other parameter value the ZERO rate is written to
            // accexchangerate.
            logger.info(String.format("币种id:%s 未设置汇率", entryCurrency.getPkValue()));
            exchangeRate = BigDecimal.ONE;
        }
        // The quote type is written only on entities that define accquotetype.
        if (model.getProperty("accquotetype") != null)
        {
            model.setValue("accquotetype", quoteType, rowIndex);
        }

        model.setValue("accexchangerate", exchangeRate, rowIndex);
    }
}
