/*
 * Serves as the mobile child form for editing one write-off row of a reimbursement bill.
 * afterCreateNewData copies the parent bill's row (given by the "index" and "entryIdentifier"
 * custom params) into this model, along with currency and company. propertyChanged then caps each
 * entered amount at its balance and derives the local amount from the original one, or the
 * reverse. Under the original-currency write-off type it first checks that the currency appears in
 * the parent's details. The save button hands "rowIndex" and the edited entry back to the parent
 * and closes the form, without the unsaved-data prompt.
 */
package kd.fi.er.formplugin.daily.mobile.common;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.daily.mobile.util.MobileEntryUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class ReimburseWriteOffMobPlugin extends AbstractMobBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering btn_save is what routes its taps to click below.
        addClickListeners("btn_save");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btn_save".equals(key)) {
            // The keys "rowIndex" and "data" are what the parent's closed callback reads back.
            Map<String, Object> returnMap = Maps.newHashMapWithExpectedSize(2);
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            // This is the same index the form was opened with, so the parent writes the result to
            // the row it came from; it may be null.
            Integer rowIndex = (Integer) formShowParameter.getCustomParam("index");
            returnMap.put("rowIndex", rowIndex);
            // Daily and public forms hold writeoffmoney; when that yields null, the trip entry
            // clearloanentry is returned instead.
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("writeoffmoney");
            if (entryEntity == null) {
                entryEntity = getModel().getEntryEntity("clearloanentry");
            }
            returnMap.put("data", entryEntity);
            // The data is returned before closing, so the parent receives it in its callback.
            getView().returnDataToParent(returnMap);
            getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the set is read, so each edit is handled as a single-row
        // change.
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();

        IDataModel model = this.getModel();
        // 核销原币
        if ("curraccloanamount".equals(propName)) {
            BigDecimal currLoanAmoun = (BigDecimal) this.getModel().getValue("currloanamount", rowIndex);
            BigDecimal writeOffCurrAmount = (BigDecimal) propValue;
            // A write-off larger than the voucher's original amount is undone by restoring the old
            // value. For example, with currloanamount 100, an entry of 120 reverts and no local
            // amount is derived.
            if (writeOffCurrAmount.compareTo(currLoanAmoun) > 0) {
                model.setValue(propName, oldValue, rowIndex);
                return;
            } else if (writeOffCurrAmount.compareTo(currLoanAmoun) == 0) { // 核销原币 = 凭证原币，核销本币=凭证本币
                // A full write-off copies the voucher's local amount as is, so it matches exactly
                // instead of carrying a rounding difference from conversion.
                BigDecimal loanamount = (BigDecimal) model.getValue("loanamount",rowIndex);
                model.setValue("accloanamount",loanamount, rowIndex);
            } else {
                BigDecimal currAmount = BigDecimal.ZERO;
                BigDecimal exchangeRate1 = (BigDecimal) model.getValue("loanexchangerate", rowIndex);
                // 换算方式未设置时按 "0"（原币除以汇率）处理
                String quoteType = model.getProperty("writeoffquotetype") == null
                        ? "0" : ObjectUtils
                                                                        .defaultIfNull((String) model.getValue("writeoffquotetype", rowIndex), "0");
                DynamicObject entry = model.getEntryEntity("writeoffmoney").get(rowIndex);
                // Under "0" the original amount is divided by the rate; otherwise it is
                // multiplied. Both are rounded half-up to the accloanamount precision. For
                // example, 100 at rate 6.5 with precision 2 gives 15.38 under "0" and 650.00
                // otherwise.
                if (StringUtils.equals("0", quoteType)) {
                    currAmount = ((BigDecimal) propValue).divide(exchangeRate1,
                            AmountUtils.getAmountFieldPrecision(entry, "accloanamount"), RoundingMode.HALF_UP);
                } else {
                    currAmount = ((BigDecimal) propValue).multiply(exchangeRate1)
                            .setScale(AmountUtils.getAmountFieldPrecision(entry, "accloanamount"), RoundingMode.HALF_UP);
                }
                model.setValue("accloanamount", currAmount, rowIndex);
            }
        }
        // 核销本币
        if ("accloanamount".equals(propName)) {
            // The local write-off amount is capped at the voucher's local amount the same way, by
            // restoring the old value.
            BigDecimal loanAmount = (BigDecimal) this.getModel().getValue("loanamount", rowIndex);
            BigDecimal writeOffAmount = (BigDecimal) propValue;
            if (writeOffAmount.compareTo(loanAmount) > 0) {
                this.getModel().setValue(propName, oldValue, rowIndex);
                return;
            }
            // 金额更新需要校验币种
            if (WriteOffTypeEnum.ORGI_WO.getValue().equals(this.getWriteOffType())) {
                if (!updateWoAmountValidator(rowIndex)) {
                    return;
                }
                // 更新原币字段和汇率
                AmountUtils.refreshCurrAmount(getModel(), (BigDecimal) propValue, "curraccloanamount", "loanexchangerate",
                        "loancurrency", "writeoffquotetype", rowIndex);
            }
        }

        // 凭证核销原币 单据分录处使用字段 loanclearoriamount
        if ("loanclearoriamount".equals(propName)) {
            // Trip rows cap the original amount at the loan's remaining original balance.
            BigDecimal currLoanAmoun = (BigDecimal) this.getModel().getValue("loanoribalanceamount", rowIndex);
            BigDecimal writeOffCurrAmount = (BigDecimal) propValue;
            if (writeOffCurrAmount.compareTo(currLoanAmoun) > 0) {
                this.getModel().setValue(propName, oldValue, rowIndex);
                return;
            }
            // 金额更新需要校验币种
            if (WriteOffTypeEnum.ORGI_WO.getValue().equals(this.getWriteOffType())) {
                // On failure the validator has already zeroed both trip amounts, so conversion is
                // skipped.
                if (!upDateTripCleAmountValidator(rowIndex)) {
                    return;
                }
            }
            // 更新凭证核销本币 单据分录处使用字段 loanclearamount
            AmountUtils.refreshCurrAmount(getModel(), (BigDecimal) propValue, "loanclearamount", "loanexchangerate",
                    "loancurrency", "loanentryquotetype", rowIndex);
        }

        // 凭证核销本币
        if ("loanclearamount".equals(propName)) {
            BigDecimal currLoanAmoun = (BigDecimal) this.getModel().getValue("loanaccbalanceamount", rowIndex);
            BigDecimal writeOffCurrAmount = (BigDecimal) propValue;

            // The local amount is only capped; nothing is derived back from it.
            if (writeOffCurrAmount.compareTo(currLoanAmoun) > 0) {
                this.getModel().setValue(propName, oldValue, rowIndex);
                return;
            }
        }
    }

    /**
     * Reads the type from the parent bill: writeofftype where that field exists, otherwise
     * loanchecktype. This requires a parent view.
     */
    private Object getWriteOffType() {
        // 根据不同入口进行类型计算
        if (getView().getParentView().getModel().getProperty("writeofftype") != null) {// 非出差
            return getView().getParentView().getModel().getValue("writeofftype");
        } else {
            // 出差的类型标识
            return getView().getParentView().getModel().getValue("loanchecktype");
        }

    }

    // 校验核销币种是否在费用明细中，不在则清零核销金额
    private boolean updateWoAmountValidator(int rowIndex) {
        boolean resultFlag = true;
        // Collects the currency ids used in the parent's expense detail rows.
        Set<Long> currencyIds = AmountUtils.getCurrencyIdSet(getView().getParentView().getModel(),
                "expenseentryentity", "entrycurrency");
        DynamicObject writeOffCurrency = (DynamicObject) getModel().getValue("loancurrency", rowIndex);
        BigDecimal woAloanAmount = (BigDecimal) getModel().getValue("accloanamount", rowIndex);
        // Fails only when the row has a currency, that currency is absent from the expense rows,
        // and the write-off amount is positive. A zero or null amount always passes.
        if (writeOffCurrency != null && !currencyIds.contains((writeOffCurrency.getPkValue()))
                && woAloanAmount != null && woAloanAmount.compareTo(BigDecimal.ZERO) > 0) {
            resultFlag = false;
            this.getView().showTipNotification(
                    ResManager.loadKDString("该币种不在费用明细中，无法冲销。", "ErReimburseBaseBillEdit_1", "fi-er-formplugin", new Object[0]));
            // Both amounts are zeroed together so the row stays consistent before the caller
            // returns early.
            getModel().setValue("accloanamount", 0D, rowIndex);
            getModel().setValue("curraccloanamount", 0D, rowIndex);
        }
        return resultFlag;
        
    }

    // 校验核销币种是否在差旅明细中，不在则清零核销金额
    private boolean upDateTripCleAmountValidator(int rowIndex) {
        // Gathers the currency keys of every detail row nested under every trip card of the parent
        // bill.
        Set<Long> currencyIds = this.getView().getParentView().getModel().getDataEntity(true)
                .getDynamicObjectCollection("tripentry").stream()
                .flatMap(card -> card.getDynamicObjectCollection("entryentity").stream())
                .map(row -> ErCommonUtils.getPk(row.get("entrycurrency"))).collect(Collectors.toSet());
        BigDecimal clearAmount = (BigDecimal) getModel().getValue("loanclearoriamount", rowIndex);
        // Fails when the row's currency is not among them and the original clear amount is
        // positive; it then warns and zeroes both clear amounts.
        if (!currencyIds.contains(ErCommonUtils.getPk(getModel().getValue("loancurrency", rowIndex)))
                && clearAmount.compareTo(BigDecimal.ZERO) > 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("该币种不在差旅明细中，不能冲销。", "ErReimburseBaseBillEdit_2", "fi-er-formplugin", new Object[0]));
            getModel().setValue("loanclearoriamount", 0D, rowIndex);
            getModel().setValue("loanclearamount", 0D, rowIndex);
            return false;
        } else {
            return true;
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turning off the data-change check lets close() in the save handler finish without a
        // prompt about unsaved edits.
        e.setCheckDataChange(false);
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Integer rowIndex = (Integer) formShowParameter.getCustomParam("index");
        // No index, or -1, means there is no source row, so the form stays blank.
        if (rowIndex == null || rowIndex == -1) {
            return;
        }

        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }

        IDataModel parentModel = parentView.getModel();
        // The bill currency is set before the row copy.
        this.getModel().setValue("currency", parentModel.getValue("currency"));

        String identifier = (String) formShowParameter.getCustomParams().get("entryIdentifier");
        DynamicObjectCollection collection = parentModel.getEntryEntity(identifier);
        // The copy runs in the model's init mode, so it loads as initial data rather than as user
        // edits.
        this.getModel().beginInit();
        // 将被填写的费用行 copy 到模型中, parent = true
        int newRowIndex = MobileEntryUtil.addEntryToModel(this.getModel(), identifier,
                collection.get(rowIndex), true);
        this.getModel().endInit();
        // The copied row is refreshed on screen by the index returned from the copy.
        this.getView().updateView(identifier, newRowIndex);
        this.getModel().setValue("company", parentView.getModel().getValue("company"));

    }

}
