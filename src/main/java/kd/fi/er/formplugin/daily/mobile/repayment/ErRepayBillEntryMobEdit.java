/*
 * Edits a single repayment entry row on mobile, as a child form of the repayment bill. When it is
 * created, it copies the parent's currently selected "repaymententry" row into its own model.
 * Fields the row lacks are filled from the parent header. Changing the repayment currency, the
 * rate or the original amount recomputes the converted, approved and write-off amounts in this
 * model only. Nothing reaches the parent until save, which hands back the fields this form shares
 * with the row and closes the form.
 */
package kd.fi.er.formplugin.daily.mobile.repayment;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ShowPageUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description：还款单分录移动端界面插件
 */
public class ErRepayBillEntryMobEdit extends AbstractMobBillPlugIn {
    /**
     * Key of the save control, used both to register the click listener and to match the control
     * in click.
     */
    private static final String SAVE = "save";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click would not be called for the save control.
        this.addClickListeners(SAVE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取界面的模型
        IDataModel parentModel = this.getView().getParentView().getModel();
        IDataModel selfModel = this.getModel();
        DynamicObjectCollection entry = parentModel.getDataEntity(true).getDynamicObjectCollection("repaymententry");
        // The row being edited is the parent's current entry row, so the parent must have a row
        // selected before this form opens. click and setAmountValue locate the same row again in
        // the same way.
        int parentCurrentRowIndex = parentModel.getEntryCurrentRowIndex("repaymententry");
        DynamicObject currRow = entry.get(parentCurrentRowIndex);
        // 界面字段逐一赋值
        // 父界面字段集合
        Set<String> parentProperties = currRow.getDataEntityType().getProperties().stream().map(v -> v.getName()).collect(Collectors.toSet());
        // 当前界面字段集合
        Set<String> selfProperties = selfModel.getDataEntityType().getProperties().stream().map(v -> v.getName()).collect(Collectors.toSet());
        // Values are set between beginInit and endInit so they load as initial data rather than as
        // user edits. User edits would run propertyChanged and recompute rates and amounts over
        // the copied values.
        selfModel.beginInit();
        for (String property : selfProperties) {
            if(parentProperties.contains(property)) {
                selfModel.setValue(property, currRow.get(property));
            } else {
                // A field with no counterpart on the row is read from the parent header under the
                // same name.
                selfModel.setValue(property, parentModel.getValue(property));
            }

        }
        selfModel.endInit();
        Boolean iscurrency = (Boolean) parentModel.getValue("iscurrency");
        Object company = parentModel.getValue("company");
        // The er010 parameter is read by the company's primary key. When it equals "1", the
        // repayment currency is locked. The same parameter also chooses, in countTotalrepayamount,
        // which write-off amount is kept as entered.
        String writeOffType = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company), "er010");
        if (StringUtils.equals(writeOffType, "1")) {
            this.getView().setEnable(Boolean.FALSE, "accountcurrency");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus operationStatus = this.getView().getParentView().getFormShowParameter().getStatus();
        BillShowParameter formShowParameter = (BillShowParameter)this.getView().getParentView().getFormShowParameter();
        BillOperationStatus billStatus = formShowParameter.getBillStatus();
        // Field status for the mobile page is applied through ShowPageUtils once the copied data
        // has been bound.
        ShowPageUtils.setMobilePageFormStatus(this.getView());
    }

    /**
     * 监听数据值变化
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read, so the handler acts on a single new
        // value.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        switch (propName) {
            // 还款币别变化时重新带出汇率体系和汇率
            case "accountcurrency":
                // The rate is looked up from the newly chosen repayment currency to this entry's
                // currency field. Both the parent's company and its cost company are passed to the
                // service.
                Long sourceCurrencyId = ErCommonUtils.getPk(newValue);
                Long targetCurrencyId = ErCommonUtils.getPk(this.getModel().getValue("currency"));
                Object company = this.getView().getParentView().getModel().getValue("company");
                Object companay = this.getView().getParentView().getModel().getValue("costcompany");
                Map<String, Object> exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(
                        company,companay,sourceCurrencyId,targetCurrencyId,this.getModel());
                // When the service returns no quote type or no rate, quote type "0" and a rate of
                // 1 are used, so under that quote type the converted amount equals the original
                // amount.
                String quoteType = (String)ObjectUtils.defaultIfNull(exchangeRateAndQuoteType.get("quoteType"),"0");
                BigDecimal exchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(exchangeRateAndQuoteType.get("exchangeRate"),BigDecimal.ONE);
                this.getModel().setValue("detailquotetype",quoteType);
                // This setValue runs outside init, so it fires propertyChanged for
                // repayexchangerate, which recomputes all amounts with the new rate.
                this.getModel().setValue("repayexchangerate",exchangeRate);
                break;
            // A change to either the rate or the original amount recomputes the same set of
            // amounts.
            case "repayexchangerate":
            case "orirepayamount":
                this.setAmountValue(propName, newValue);
                break;
        }

    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            // 分录保存，同时将修改后的数据返回给父界面
            case SAVE:
                // Looks up the same parent row as afterCreateNewData, to learn which fields the
                // row holds.
                IDataModel parentModel = this.getView().getParentView().getModel();
                IDataModel selfModel = this.getModel();
                DynamicObjectCollection entry = parentModel.getDataEntity(true).getDynamicObjectCollection("repaymententry");
                int parentCurrentRowIndex = parentModel.getEntryCurrentRowIndex("repaymententry");
                DynamicObject currRow = entry.get(parentCurrentRowIndex);
                Set<String> parentProperties = currRow.getDataEntityType().getProperties().stream().map(v -> v.getName())
                        .collect(Collectors.toSet());
                // 当前界面字段集合
                Set<String> selfProperties = selfModel.getDataEntityType().getProperties().stream()
                        .map(v -> v.getName()).collect(Collectors.toSet());
                HashMap<String, Object> returnData = new HashMap<>(selfProperties.size());
                // Only fields present on both the row and this form are returned, keyed by field
                // name. Header-only values copied in afterCreateNewData are not sent back.
                // Applying the returned values to the row is left to the parent view.
                for (String property : parentProperties) {
                    if(selfProperties.contains(property)) {
                        returnData.put(property, selfModel.getValue(property));
                    }
                }
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                break;
        }
    }
    /**
     * 设置原还款申请金额和还款申请金额
     */
    private void setAmountValue(String propName, Object propValue){
        // Amount precision comes from the repayamount field of the parent's current row, not from
        // this form.
        IDataModel parenttModel = this.getView().getParentView().getModel();
        int currentRowIndex = parenttModel.getEntryCurrentRowIndex("repaymententry");
        DynamicObjectCollection entry = parenttModel.getDataEntity(true).getDynamicObjectCollection("repaymententry");
        IDataModel model = this.getModel();
        int precision = AmountUtils.getAmountFieldPrecision(entry.get(currentRowIndex), "repayamount");
        String quoteType = (String) model.getValue("detailquotetype");
        Object company = this.getView().getParentView().getModel().getValue("company");
        Boolean iscurrency = (Boolean) model.getValue("iscurrency");
        String writeOffType = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company), "er010");
        BigDecimal exchangeRate;
        // 原还款申请金额
        BigDecimal orirepayAmount;
        // The changed field's new value comes from the event, while the other operand is read from
        // this model.
        if (StringUtils.equals("repayexchangerate",propName)) {
            exchangeRate = (BigDecimal) propValue;
            orirepayAmount = (BigDecimal) model.getValue("orirepayamount");
        } else {
            orirepayAmount = (BigDecimal) propValue;
            exchangeRate = (BigDecimal) model.getValue("repayexchangerate");
        }
        // 源单币别汇率
            BigDecimal sourceBillExchangeRate =
                (BigDecimal) model.getValue("sourceexchangerate");
        BigDecimal repayamount;
        // Quote type "0" multiplies; any other value divides. Both round half up to the row's
        // amount precision. Example at precision 2: 100 times a rate of 6.8 gives 680.00, and 100
        // divided by 6.8 gives 14.71.
        if (StringUtils.equals("0",quoteType)){
            repayamount = orirepayAmount.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);
        }else {
            repayamount =orirepayAmount.divide(exchangeRate,precision,RoundingMode.HALF_UP);
        }
        model.setValue("repayamount", repayamount);
        // 冲销金额
        this.countTotalrepayamount(model,orirepayAmount, repayamount, exchangeRate, quoteType, precision, writeOffType);
        model.setValue("orirepayapproveamount",orirepayAmount);
        model.setValue("repayapproveamount",repayamount);

    }

    /**
     * 计算冲销金额和原冲销金额
     * @param model
     * @param repayAmount 还款申请金额
     * @param oriRepayAmount 原还款申请金额
     * @param exchangeRate 还款汇率
     * @param quoteType 还款汇率体系
     * @param currencyPrecision 还款币别精度
     */
    private void countTotalrepayamount(IDataModel model, BigDecimal oriRepayAmount, BigDecimal repayAmount, BigDecimal exchangeRate,
                                       String quoteType, int currencyPrecision, String writeOffType) {
        // 汇率-用于源单-币别汇率
        BigDecimal srcExchangeRate = (BigDecimal) model.getValue("sourceexchangerate");
        DynamicObject reverseCurrency = (DynamicObject) model.getValue("reversecurrency");
        // The source quote type defaults to "0" both when this form has no sourcequotetype field
        // and when that field's value is null.
        String srcQuoteType = model.getProperty("sourcequotetype")==null?"0":ObjectUtils.defaultIfNull((String)model.getValue("sourcequotetype"),"0");
        // The write-off currency's precision is used only in the branch where er010 is not "1",
        // when deriving the original write-off amount.
        int reverseCurrencyPrecision = AmountUtils.getCurrencyPrecision(reverseCurrency.getPkValue());

        // When er010 is "1", the original write-off amount equals the original repayment amount
        // and the converted write-off amount is derived. Otherwise the converted write-off amount
        // equals the repayment amount and the original one is derived.
        if("1".equals(writeOffType)) {
            model.setValue("reverseorirepayamount", oriRepayAmount);
            // When both the quote type and the rate match the source bill, the repayment's own
            // conversion already equals the source conversion and is reused. compareTo ignores
            // scale, so 6.80 and 6.8 count as equal.
            if (StringUtils.equals(quoteType, srcQuoteType) && exchangeRate.compareTo(srcExchangeRate) == 0) {
                model.setValue("reverserepayamount", repayAmount);
            } else {
                // Precision falls back to the row's amount precision when the entry has no
                // currency.
                int curPrecision = currencyPrecision;
                DynamicObject currency = (DynamicObject) model.getValue("currency");
                if (currency != null) {
                    curPrecision =AmountUtils.getCurrencyPrecision(currency.getPkValue());
                }
                // Otherwise the original amount is converted again using the source bill's rate
                // and quote type, so the write-off follows the source bill's rate rather than the
                // repayment rate.
                model.setValue("reverserepayamount", AmountUtils.getCurrencyAmount(oriRepayAmount,
                     srcExchangeRate, curPrecision, srcQuoteType));
            }
        } else {
            model.setValue("reverserepayamount", repayAmount);
            if (StringUtils.equals(quoteType, srcQuoteType) && exchangeRate.compareTo(srcExchangeRate) == 0) {
                model.setValue("reverseorirepayamount", oriRepayAmount);
            } else {
                // The original write-off amount is derived back from the converted amount. It uses
                // the source bill's rate and quote type at the write-off currency's precision.
                model.setValue("reverseorirepayamount", AmountUtils.getOriAmount(repayAmount,
                    srcExchangeRate,reverseCurrencyPrecision, srcQuoteType));
            }
        }
    }

}
