/*
 * Keeps a reimbursement bill's loan write-off rows, payable amount and receipt rows consistent
 * while the user edits it. Framework events drive it. Create and load pick the bill's loan check
 * type from its company. propertyChanged then dispatches on the changed field name, and each
 * branch calls AmountChangeUtil helpers to recompute the payable amount before refreshing the
 * total label. The branches share state only through model fields such as loanchecktype,
 * encashamount and checkloanamount, so write-off totals are recomputed after the payable amount
 * they feed.
 */
package kd.fi.er.formplugin.web;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ErBillStatusEnum;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class ReimburseReceiveEntry extends AbstractBillPlugIn {

    /**
     * Written to only when refreshLoanType finds no company on the bill.
     */
    private static Log logger = LogFactory.getLog(ReimburseReceiveEntry.class);

    @Override
    public void afterCreateNewData(EventObject e){
        // The loan check type is set once the new bill has its default company; if no company is
        // present it stays empty until propertyChanged fills it.
        super.afterCreateNewData(e);
        //创建新单据后设置 贷款核销方式
        refreshLoanType();

    }

    @Override
    public void afterCopyData(EventObject e){
        // The copied bill's limit information is cleared through PayeeServiceHelper on the copied
        // model.
        super.afterCopyData(e);
        //清除额度信息
        PayeeServiceHelper.clearLimitInfo(getModel());

    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel model =getModel();
        // Only bills in status A or D have their loan check type reloaded from the company; bills
        // in other statuses keep the stored value.
        String billStatus =(String)  model.getValue("billstatus");
        if (ErBillStatusEnum.A.toString().equals(billStatus)
            ||ErBillStatusEnum.D.toString().equals(billStatus)) {
            //加载单据后设置 耗用方式查看贷款
             refreshLoanType();
        }
        // The payable-amount label is refreshed for every status, not only editable ones.
        AmountChangeUtil.showPayAmountLable(model,(Label)this.getControl("totalencashamountlabel"),"encashamount");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 草稿状态下
        if (StringUtils.equalsIgnoreCase((String)getModel().getValue("billstatus"),"A")){
            // 考虑补差
            if (((BigDecimal)getModel().getValue("monthsettleamount")).compareTo(BigDecimal.ZERO) > 0 ){
                // For a draft with a positive month-settle amount, the payable amount is
                // recomputed and the label redrawn on open.
                AmountChangeUtil.refreshPayAmount(getView(), getModel(),(String) getModel().getValue("loanchecktype"));
                AmountChangeUtil.showPayAmountLable(getModel(),(Label)this.getControl("totalencashamountlabel"),"encashamount");
                // Resetting the dirty flag keeps this recalculation on open from counting as an
                // unsaved user edit.
                getModel().setDataChanged(false);
            }
        }
        //设置分单收款按钮
        multiReceiveControl();

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = getModel();
        IFormView view = getView();
        // Only the first entry of the change set is read, and rowIndex is that entry's row in
        // whichever entry grid the field belongs to.
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        int rowIndex = valueSet[0].getRowIndex();
        //耗用方式
        String loanType = (String)model.getValue("loanchecktype");
        // 这里判断Type与公司绑定一致
        if (StringUtils.isEmpty(loanType)) {
            Long companyId =  ErCommonUtils.getPk(getModel().getValue("company"));
            if (companyId != null) {
                loanType = (String)ErCommonUtils.getLoanCheckType(companyId);// 取公司的耗用方式
                getModel().setValue("loanchecktype",loanType);
            }
        }
        switch (propName) {
            // Write-off rows are cleared before the payable amount is recomputed, so the new total
            // does not include stale write-offs.
            case "tripappamount":
                //清空核销信息
                AmountChangeUtil.loanClearEntryChange(view, model,loanType);
                AmountChangeUtil.refreshPayAmount(view, model,loanType);
                AmountChangeUtil.showPayAmountLable(model,(Label)this.getControl("totalencashamountlabel"),"encashamount");
                break;
            case "loanclearoriamount":
                //贷款冲销 原币核销金额变化
                BigDecimal loanBalanceAMount = (BigDecimal)this.getModel().getValue("loanoribalanceamount", rowIndex);// 贷款可用原币余额
                //该单实际核销原始币余额
                if (loanBalanceAMount.compareTo((BigDecimal) propValue) < 0) {
                    getModel().setValue("loanclearoriamount", valueSet[0].getOldValue(), rowIndex);
                } else {
                    // Only loan type "1" checks the row's currency and derives the local write-off
                    // amount from the original amount here.
                    if(StringUtils.equals("1",loanType)){
                        if (upDateTripCleAmountValidator(rowIndex)) {
                            // The local amount is written in init mode between beginInit and
                            // endInit, then pushed to the grid with updateView.
                            model.beginInit();
                            AmountUtils.refreshCurrAmount(model, (BigDecimal) propValue, "loanclearamount", "loanexchangerate",
                                    "loanentryquotetype", rowIndex);
                            model.endInit();
                            view.updateView("loanclearamount", rowIndex);
                        } else {
                            // The validator has already zeroed both amounts, so the payable
                            // recalculation below is skipped.
                            return;
                        }
                    }
                    AmountChangeUtil.refreshPayAmount(view, model,loanType);
                    AmountChangeUtil.showPayAmountLable(model,(Label)this.getControl("totalencashamountlabel"),"encashamount");
                    // checkloanamount is the sum of loanclearamount over all clearloanentry rows,
                    // recomputed after every accepted change.
                    BigDecimal totalClearLoanAmount = AmountUtils.getEntryAmount(model, "clearloanentry", "loanclearamount");//核销汇总金额
                    model.setValue("checkloanamount",  totalClearLoanAmount);
                }
                break;
            case "loanclearamount":
                //贷款冲销 本位币核销金额变化

                BigDecimal loanBalance =(BigDecimal)this.getModel().getValue("loanaccbalanceamount", rowIndex);// 贷款可用本位币余额
                //该单实际核销本位币余额
                if (loanBalance.compareTo((BigDecimal) propValue) < 0) {
                    getModel().setValue("loanclearamount", valueSet[0].getOldValue(), rowIndex);
                } else {
                    model.beginInit();
                    //区分币别汇率
                    BigDecimal loanexchangerate = (BigDecimal)model.getValue("loanexchangerate",rowIndex);

                    BigDecimal loanclearamount = (BigDecimal) model.getValue("loanclearamount", rowIndex);

                    BigDecimal loanclearoriamount = BigDecimal.ZERO;
                    // A rate whose absolute value is at most 0.000001 counts as no rate, and the
                    // original amount stays zero.
                    if (loanexchangerate.abs().compareTo(BigDecimal.valueOf(1e-6)) > 0) {
                        DynamicObject currClearLoanEntry = model.getDataEntity(true).
                                getDynamicObjectCollection("clearloanentry").get(rowIndex);
                        //根据币别精度截取
                        int precision = AmountUtils.getAmountFieldPrecision(currClearLoanEntry,"loanclearoriamount");
                        loanclearoriamount = AmountUtils.getOriAmount(loanclearamount, loanexchangerate,precision,
                                (String)model.getValue("loanentryquotetype",rowIndex));
                    }
                    // The original amount is written while still in init mode, then shown with
                    // updateView.
                    model.setValue("loanclearoriamount",loanclearoriamount,rowIndex);
                    model.endInit();
                    view.updateView("loanclearoriamount", rowIndex);
                    AmountChangeUtil.refreshPayAmount(view, model,loanType);
                    AmountChangeUtil.showPayAmountLable(model,(Label)this.getControl("totalencashamountlabel"),"encashamount");
                    BigDecimal totalClearLoanAmount = AmountUtils.getEntryAmount(model, "clearloanentry", "loanclearamount");//核销汇总金额
                    model.setValue("checkloanamount",  totalClearLoanAmount);
                }
                break;
            case "monthsettleamount":
                AmountChangeUtil.refreshPayAmount(view, model,loanType);
                break;
            case "encashamount":
                // Receipt rows are redistributed from the new payable amount, and notpayamount is
                // set to the same value.
                AmountChangeUtil.refreshReceiveAmount(view,model,(BigDecimal)propValue,loanType);
                model.setValue("notpayamount",(BigDecimal)propValue);
                AmountChangeUtil.showPayAmountLable(model,(Label)this.getControl("totalencashamountlabel"),"encashamount");
                break;
            case "accountcurrency": // 收款明细-收款币别
                Map<String, Object> exchangeRateMap = AmountChangeUtil.refreshEnrtyExchangeRate(model, view,(DynamicObject)propValue);
                // When the helper finds no rate, the rate defaults to 1 and the quote type to "0".
                BigDecimal exchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(exchangeRateMap.get("exchangeRate"), BigDecimal.ONE);
                String accQuoteType = (String) ObjectUtils.defaultIfNull(exchangeRateMap.get("quoteType"), "0");
                // The quote type is written only if this form defines an accquotetype field.
                if (model.getProperty("accquotetype") != null) {
                    model.setValue("accquotetype", accQuoteType, rowIndex);
                }
                String isgetaccountcurrency = "0";
                if (model.getValue("company") != null) {
                    isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company")).getPkValue());
                }
                // The receipt row is prefilled only when the company parameter returns "1", there
                // is exactly one receipt row, and that row's receive amount is zero. For example,
                // a cash amount of 800 fills a single empty row with 800.
                if ("1".equals(isgetaccountcurrency) && model.getEntryRowCount("accountentry") == 1 && BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("receiveamount", rowIndex)) == 0) {
                    BigDecimal encashAmount = AmountChangeUtil.getCashAmount(this.getModel());
                    model.beginInit();
                    model.setValue("receiveamount", encashAmount, rowIndex);
                    model.endInit();
                    this.getView().updateView("receiveamount", rowIndex);

                }
                // The exchange rate is written after any prefill of the receive amount.
                model.setValue("accexchangerate", exchangeRate, rowIndex);

                break;
            case "accexchangerate": //收款明细-收款汇率
                accExchangeRateChange(propValue, rowIndex, model,this.getView());
                break;
            case "orireceiveamount":// 收款明细-原币收款金额
                orireceiveamountChange(propValue, rowIndex, model);
                break;
            case "istravelers":// 是否代报销
                // Both traveler fields just re-run the button control.
                multiReceiveControl();
                break;
            case "travelers":// 代报销人
                multiReceiveControl();
                break;
            case "currency":
                AmountChangeUtil.refreshPayAmount(view, model,loanType);
                AmountChangeUtil.showPayAmountLable(model,(Label)this.getControl("totalencashamountlabel"),"encashamount");
                break;
            default:
                break;
        }
    }

    /**
     * 收款金额变化
     *
     * @param propValue
     * @param rowIndex
     * @param model
     */
    protected void orireceiveamountChange(Object propValue, int rowIndex, IDataModel model) {
        AmountChangeUtil.orireceiveamountChange(propValue,rowIndex,model);

    }

    /**
     * 汇率变化
     *
     * @param propValue 汇率值
     * @param rowIndex 分录行号
     * @param model 页面模型
     * @param view 页面视图
     */
    protected void accExchangeRateChange(Object propValue, int rowIndex, IDataModel model,IFormView view) {
        AmountChangeUtil.accExchangeRateChange(propValue,rowIndex,model,view);

    }

    /**
     * Shows the split-receipt button regardless of the traveler fields' values.
     */
    private void multiReceiveControl() {
        //显示分单收款按钮
        this.getView().setVisible(Boolean.TRUE,"multravelersrecipt");

    }
    /**
     * 设置 贷款核算方式，根据公司设置值判断
     *
     */
    private void refreshLoanType() {
        DynamicObject company = (DynamicObject) getModel().getValue("company");
        if (company == null) {
            logger.info(this.getClass().getName()+"->got company is null!");
            return;
        }
        Long companyid = (Long) company.getPkValue();
        Object loanCheckType = ErCommonUtils.getLoanCheckType(companyid);//耗用方式
        String loanType = loanCheckType == null ? "1" : loanCheckType.toString();// 未取到时默认值 1
        boolean ischanged = getModel().getDataChanged();
        getModel().setValue("loanchecktype", loanType);
        getModel().setDataChanged(ischanged);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        switch (entryName) {
            case "accountentry":
                // Each newly added receipt row copies the head cost company, but only on forms
                // that define acccostcompany.
                if (model.getProperty("acccostcompany") != null) {
                    RowDataEntity[] rowDataEntities = e.getRowDataEntities();
                    for (RowDataEntity rowDataEntity : rowDataEntities) {
                        model.setValue("acccostcompany", model.getValue("costcompany"), rowDataEntity.getRowIndex());
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        IDataModel model = this.getModel();

        String entryName = e.getEntryProp().getName();
        switch (entryName) {
            // Deleting a trip row changes the amounts that write-offs and payment rest on, so both
            // are rebuilt.
            case "tripentry":// 差旅分录 删除后- 根据可用额度刷新
                refreshEncashedAmount(model);
                break;
            case "accountentry":
                // After a receipt row is deleted, handleDiiff receives the receipt grid's amount,
                // original-amount, rate and currency field names.
                AmountChangeUtil.handleDiiff(this.getModel(), "accountentry","receiveamount","orireceiveamount", "accexchangerate", "currency");
                break;
            default:
                break;

        }
    }

    /**
     * Clears write-offs, recomputes the payable amount, then reads encashamount only after that
     * recomputation and spreads it over the receipt rows. A null loanchecktype is treated as "1".
     */
    protected void refreshEncashedAmount(IDataModel model) {
        //清空核销信息
        Object checkType = this.getModel().getValue("loanchecktype");
        String loanCheckType = checkType == null ? "1":checkType.toString();
        AmountChangeUtil.loanClearEntryChange(this.getView(), model,loanCheckType);

        AmountChangeUtil.refreshPayAmount(this.getView(),model,loanCheckType);
        BigDecimal payAmount =(BigDecimal) model.getValue("encashamount");
        AmountChangeUtil.showPayAmountLable(model,(Label)this.getControl("totalencashamountlabel"),"encashamount");
        AmountChangeUtil.refreshReceiveAmount(this.getView(),model,payAmount,loanCheckType);

    }
    // 含税金额发生变化时
    private void whenTaxAmountChange(int tripEntryRowIndex, int tripItemRowIndex) {
        String tripItemEntityName = "entryentity";
        String parentEntityName = "tripentry";
        IDataModel model = this.getModel();
        DynamicObject parentRow = model.getEntryRowEntity(parentEntityName, tripEntryRowIndex);
        if (parentRow == null || parentRow.getDynamicObjectCollection(tripItemEntityName).isEmpty()) {
            return;
        }
        DynamicObject itemRow = parentRow.getDynamicObjectCollection(tripItemEntityName).get(tripItemRowIndex);
        if (itemRow == null) {
            return;
        }
        BigDecimal taxAmount = itemRow.getBigDecimal("taxamount");
        BigDecimal entryAmountOri = itemRow.getBigDecimal("orientryamount");
        BigDecimal noTaxAmout = entryAmountOri.subtract(taxAmount);
        // The untaxed amount is written in init mode, and the grid is refreshed only when the
        // changed parent row is the currently selected one.
        model.beginInit();
        model.setValue("notaxamount", noTaxAmout, tripItemRowIndex, tripEntryRowIndex);
        model.endInit();
        Control noTaxAmountCtl = this.getView().getControl("notaxamount");
        int curParentRowIndex = model.getEntryCurrentRowIndex(parentEntityName);// 当前选中行
        if (noTaxAmountCtl != null && curParentRowIndex == tripEntryRowIndex) {
            this.getView().updateView("notaxamount", tripItemRowIndex);
        }
        //处理可抵扣税额
        Boolean isOffset = itemRow.getBoolean("offset");
        // Deductible tax equals the tax amount when the item is marked offset, otherwise zero.
        if (isOffset) {
            model.setValue("deductibletax", taxAmount, tripItemRowIndex, tripEntryRowIndex);
        } else {
            model.setValue("deductibletax", BigDecimal.ZERO, tripItemRowIndex, tripEntryRowIndex);
        }
        //更新差旅单据/费用单据金额
        AmountChangeUtil.updateTripEntryAndHeadAmount(this.getView(), this.getModel(), tripEntryRowIndex);
    }

    /**
     * Gathers the currency keys of every item under every trip row. A positive write-off in a
     * currency not among them shows a tip, zeroes both write-off amounts and returns false. A zero
     * write-off passes whatever its currency.
     */
    private boolean upDateTripCleAmountValidator(int rowIndex) {
        Set<Long> currencyIds = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("tripentry").stream()
                .flatMap(card -> card.getDynamicObjectCollection("entryentity").stream())
                .map(row -> ErCommonUtils.getPk(row.get("entrycurrency")))
                .collect(Collectors.toSet());
        BigDecimal clearAmount = (BigDecimal) this.getModel().getValue("loanclearoriamount", rowIndex);
        if (!currencyIds.contains(ErCommonUtils.getPk(this.getModel().getValue("loancurrency", rowIndex))) && clearAmount.compareTo(BigDecimal.ZERO) > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("该币种不在差旅明细中，不能冲销。", "ErReimburseBaseBillEdit_2",
                    "fi-er-formplugin", new Object[0]));
            this.getModel().setValue("loanclearoriamount", 0d, rowIndex);
            this.getModel().setValue("loanclearamount", 0d, rowIndex);
            return false;
        }
        return true;
    }
}
