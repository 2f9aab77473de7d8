/*
 * Drives an expense bill form that is checked against fee standards, reacting to form lifecycle
 * events, toolbar clicks and field changes. Lookup of standards, over-standard checks and currency
 * conversion are handed to inherited helpers and to FeeStandardHelper and AmountUtils. While
 * fee-standard control is open, every field change first recalculates control amounts. It then
 * either refetches standards, when the field is a dimension, or recomputes the over-standard flag,
 * when the field is an amount. Visibility rules choose which entry columns show, based on entry
 * treatway values, the chosen standards and the head-currency mode, and the "viewfeestand" item
 * opens a picker whose selected rows fill the bill.
 */
package kd.fi.er.formplugin.amount.control;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.web.iface.ICurrencyCalculator;

import org.apache.commons.lang3.StringUtils;

public class FeeStandardControlFormPlugin extends AbstractFeeStandardControlFormPlugin implements ICloseCallBack, ICurrencyCalculator {

    /**
     * Callback id that ties the dimension-mismatch confirm box to confirmCallBack, where it closes
     * the view.
     */
    private static final String CLOSECONFIRM = "close";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the "tbmain" toolbar is what sends its clicks, including "viewfeestand", to
        // itemClick.
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("viewfeestand".equals(evt.getItemKey())) {
            // needCallBack asks the picker page to report back, and closedCallBack matches the
            // same "er_myfeestandard_sel" string as its action id.
            HashMap<String, Object> paramMap = Maps.newHashMapWithExpectedSize(1);
            paramMap.put("formId", "er_myfeestandard_sel");
            paramMap.put("needCallBack", true);
            ShowPageUtils.showWebModel(paramMap, this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // 处理收支标准的返回数据，填充单据
        if ("er_myfeestandard_sel".equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Return data of any other type, null included, is ignored and leaves the bill
            // unchanged.
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection selectRows = (ListSelectedRowCollection) returnData;
                fastFillBill(selectRows.getPrimaryKeyValues());
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        commonAfterCreateNewData();
        // The dimension check runs only for bills where fee-standard control is open.
        if (this.getOpenFeeStand()) { // 校验收支标准维度
            checkDimensionFields();
        }
    }

    /**
     * 根据当前的收支标准类型进行维度字段判断，若该字段不存在，说明当前标准所使用的维度和业务维度不匹配，则提示并关闭页面
     */
    private void checkDimensionFields(){
        List<String> notExistField = Lists.newArrayListWithExpectedSize(4);
        List<String> curDimensions = getCurDimensions();
        for (String field : curDimensions) {
            // A dimension counts as missing when the form has no control with that key; for
            // example, with dimensions [a, b] and only a on the form, b is listed in the message,
            // and several missing keys are joined with "、".
            if (getControl(field) == null) {
                notExistField.add(field);
            }
        }

        if (!notExistField.isEmpty()) {
            // Only an OK button is offered, so the page closes solely through confirmCallBack once
            // the user confirms.
            this.getView().showConfirm(String.format(ResManager.loadKDString("当前单据的分录字段与标准类型的业务维度不匹配，请联系管理员设置“%1s”。", "FeeStandard_closetips", "fi-er-formplugin", new Object[0]),
                            StringUtils.join(notExistField,"、")), MessageBoxOptions.OK,
                    new ConfirmCallBackListener(CLOSECONFIRM,this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // 维度不匹配提示确认后关闭页面
        if (CLOSECONFIRM.equals(messageBoxClosedEvent.getCallBackId())) {
            this.getView().close();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        commonAfterBindData();
        // The bill-setting rules below run after pageRules, so their title, name, hidden,
        // must-input and lock settings are applied on top of the plugin's own visibility choices.
        pageRules();
        // 单据设置-界面元素设置
        BillSettingRuleUtil.setFormTitleForPC(getBillSettingRuleInfo(), getView());
        BillSettingRuleUtil.setFieldNameForPC(getBillSettingRuleInfo(), getView());
        BillSettingRuleUtil.setFieldHidden(getBillSettingRuleInfo(), getView());
        BillSettingRuleUtil.setFieldMustInput(getBillSettingRuleInfo(),getView());
        BillSettingRuleUtil.setFieldLock(getBillSettingRuleInfo(),getView());
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copied bill re-derives its reimburse level and refreshes fee standards for the copied
        // data.
        initreimburselevel();
        refreshFeeStand();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read, and its row index is passed to every
        // row-level helper below.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // 单据设置-锁定
        BillSettingRuleUtil.setFieldLockByExprWhenPropertyChange(getBillSettingRuleInfo(), getView(), propName, rowIndex);
        if("reimbursetype".equals(propName)){
            // 申请类型变更
            changeBizItem(e);
        }
        if ("company".equals(propName)) { // 公司变更
            // Clearing the cached open flag makes getOpenFeeStand re-evaluate for the new company;
            // the result is then stored in "openfeestand".
            setOpenFeeStandNull();// 公司变化需要重新判断是否开启收支标准，清空历史值
            getModel().setValue("openfeestand", getOpenFeeStand());
            if (getOpenFeeStand()) {
                initreimburselevel();
                fireRefreshFeeStandard();
            } else  {
                // With control now off, standards are cleared and the other-standard columns are
                // re-evaluated, which hides them once no row has a standard.
                clearFeeStand();
                feeStandPageRules();
            }
            viewfeestandPageRules();
            // 单据设置-锁定
            BillSettingRuleUtil.setFieldLockByExprWhenPropertyChange(getBillSettingRuleInfo(), getView(), propName, rowIndex);
        } else if ("applier".equals(propName)) { // 申请人变更
            initreimburselevel();
        } else if ("treatway".equals(propName)) {
            treatWayPageRule();
        } else if ("reimburselevel_bill".equals(propName)) { // 单头标准等级变更，分录需一起修改
            // The head-level value is copied into every expense entry row, overwriting any level
            // set per row.
            int entryRowCount = getModel().getEntryRowCount("expenseentryentity");
            for (int i = 0; i < entryRowCount; i++) {
                getModel().setValue("reimburselevel", e.getChangeSet()[0].getNewValue(), i);
            }
        } else if ("wineway".equals(propName)) {
            // 用酒金额方式为空时设置默认值
            if (e.getChangeSet()[0].getNewValue() == null || StringUtils.isBlank(e.getChangeSet()[0].getNewValue().toString())) {
                // A null or blank wine method is replaced with "3".
                getModel().setValue("wineway", "3");
            }
        }else if ("feestandcurrency".equals(propName)) { // 费用标准币别
            Object propNewValue = e.getChangeSet()[0].getNewValue();
            if (propNewValue != null) { // 为费用标准币别生成汇率
                // Builds the row's exchange rate and quote type from the newly chosen fee-standard
                // currency.
                refreshExchangeRate(getModel(), (DynamicObject) propNewValue, "feeexchangerate","feequotetype", rowIndex);
            }
        }
        else if ("entrycurrency".equals(propName)) { // 分录币别
            Object propNewValue = e.getChangeSet()[0].getNewValue();
            if (propNewValue != null) { //独立控制下，费用标准币别联动原币
                // When head-currency control is off, the row's fee-standard currency follows the
                // entry currency.
                if(!FeeStandardHelper.headCurrencyControl()){
                    getModel().setValue("feestandcurrency", propNewValue, rowIndex);
                }
            }
        }else if ("feeexchangerate".equals(propName) || "controlamt".equals(propName) || "othercontrolamt".equals(propName)) { // 汇率变化，计算本位币
            // 防止后续汇率计算为0，导致中间值为0
            BigDecimal feeExchangeRate = (BigDecimal)this.getModel().getValue("feeexchangerate",e.getChangeSet()[0].getRowIndex());
            // compareTo is used instead of equals, so a rate of 0 or 0.0000 both count as zero and
            // are reset to 1.
            if (BigDecimal.ZERO.compareTo(feeExchangeRate) == 0) {
                this.getModel().setValue("feeexchangerate",BigDecimal.ONE,e.getChangeSet()[0].getRowIndex());
            }
            // 计算控制金额、其他控制金额的本位币
            BigDecimal controlAmt = (BigDecimal) getModel().getValue("controlamt", e.getChangeSet()[0].getRowIndex());
            // The rate reset above happens first, so both control amounts are converted with a
            // non-zero rate and the row's quote type.
            AmountUtils.refreshCurrAmount(getModel(), controlAmt, "curcontrolamt", "feeexchangerate", "feequotetype",rowIndex);
            BigDecimal otherControlAmt = (BigDecimal) getModel().getValue("othercontrolamt", e.getChangeSet()[0].getRowIndex());
            AmountUtils.refreshCurrAmount(getModel(), otherControlAmt, "curothercontrolamt", "feeexchangerate", "feequotetype", rowIndex);
        } else if ("otherfeeamount".equals(propName)) {
            BigDecimal otherFeeAmount = (BigDecimal) getModel().getValue("otherfeeamount", e.getChangeSet()[0].getRowIndex());
            // The other-fee amount is converted to local currency using the same row rate and
            // quote type.
            AmountUtils.refreshCurrAmount(getModel(), otherFeeAmount, "curotherfeeamount", "feeexchangerate", "feequotetype",rowIndex);
        }

        if (this.getOpenFeeStand()) {
            // Control amounts are recalculated for every change while control is open, before the
            // refresh or over-standard branches below.
            calcControlAmt(propName, rowIndex);
            // Dimension-related fields are currency, expense item, fee-standard currency and any
            // field in the current standard type's dimensions.
            if ("currency".equals(propName) || "expenseitem".equals(propName) || "feestandcurrency".equals(propName) || matchDimensions(propName, this.getCurDimensions())) {
                // 维度相关字段变更，重新获取收支标准
                if (rowIndex!=-1 && headProp(getModel(), propName)) {
                    // A head-level property refreshes standards for the whole bill; any other
                    // change, including a row index of -1, goes to the row-level overload with
                    // that index.
                    fireRefreshFeeStandard();
                }else {
                    fireRefreshFeeStandard(rowIndex);
                }

            } else if ("controlamt".equals(propName) || "curcontrolamt".equals(propName) || "othercontrolamt".equals(propName) || "curothercontrolamt".equals(propName) ||
                    "expeapproveamount".equals(propName) || "expeapprovecurramount".equals(propName) ||  "otherfeeamount".equals(propName) || "curotherfeeamount".equals(propName) ||
                    "otherstandamount".equals(propName) || "wineway".equals(propName)) {
                // Changing any amount or the wine method recomputes only the over-standard flag
                // for that row.
                calcIsOverStd(rowIndex);
            } else if ("feestandid".equals(propName)) { // 收支标准变更
                // A new standard may carry the otherstand flag, so the other-standard amount and
                // the column visibility rules are redone.
                calcOtherStandAmt(rowIndex);
                feeStandPageRules();
                headCurrencyControlPageRules();
            }
            // This is a separate check from the chain above, so a change to the red or white wine
            // volume recomputes the other-standard amount.
            if ("redml".equals(propName) || "whiteml".equals(propName)) {//酒类明细改变
                calcOtherStandAmt(rowIndex);
            }
        }

    }

    /**
     * The biz item is re-queried only when the type moves into or out of "asset". For example,
     * "expense" to "asset" or "asset" to "expense" re-queries it using the new value. A move from
     * "expense" to another non-asset type, or a cleared new value, leaves bizitem as it is.
     */
    private void changeBizItem(PropertyChangedArgs e) {
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("asset".equals(oldValue) || "asset".equals(newValue)) {
            if (newValue != null){
                Object bizItem = FeeStandardHelper.queryBizItem(newValue.toString());
                getModel().setValue("bizitem",bizItem);
            }
        }
    }

    private void pageRules() {
        treatWayPageRule();
        feeStandPageRules();
        bizItemPanelPageRules();
        viewfeestandPageRules();
        headCurrencyControlPageRules();
    }

    /**
     * The two modes hide opposite column sets: head control hides the original-currency amounts,
     * and independent control hides the standard currency, rate and local-currency amounts.
     * Nothing is made visible here.
     */
    private void headCurrencyControlPageRules() {
        if (FeeStandardHelper.headCurrencyControl()) {
            this.getView().setVisible(false, "othercontrolamt", "otherfeeamount", "controlamt");
        } else {
            this.getView().setVisible(false, "feestandcurrency", "feeexchangerate", "curothercontrolamt", "curotherfeeamount", "curcontrolamt");
        }
    }

    private void viewfeestandPageRules() {
        this.getView().setVisible(this.getOpenFeeStand(), "viewfeestand");
    }

    private void feeStandPageRules() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("expenseentryentity");
        boolean existOtherStand = false;
        // One entry whose standard has otherstand set shows the other-standard columns for the
        // whole grid, and the loop stops at the first match; with no entries they are hidden.
        for (DynamicObject entry : entryEntity) {
            DynamicObject feeStand = entry.getDynamicObject("feestandid");
            if (feeStand != null && feeStand.getBoolean("otherstand")) { // 收支标准可控制到其他超标
                existOtherStand = true;
                break;
            }
        }

        this.getView().setVisible(existOtherStand,
                "otherstandarddesc", "wineway", "redml", "whiteml", FeeStandardHelper.getOtherControlAmtKey(), FeeStandardHelper.getOtherFeeAmtKey());

    }

    private void treatWayPageRule() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("expenseentryentity");
        // A "meetting" biz item always needs the days column; otherwise a row with treatway "2"
        // needs days and a row with treatway "3" needs goods count.
        boolean existDays = "meetting".equals(getBizItem() == null ? "" : getBizItem().get("number"));
        boolean existGoods = false;
        for (DynamicObject entry : entryEntity) {
            Object treatway = entry.get("treatway");
            if (!existDays && "2".equals(treatway)) {
                existDays = true;
            }
            if (!existGoods && "3".equals(treatway)) {
                existGoods = true;
            }
            if (existGoods && existDays) {
                break;
            }
        }
        this.getView().setVisible(existGoods, "goodsnum");
        // When the biz item panel is visible, daysnum stays hidden whatever the entries contain.
        if (!bizItemPanelVisible()) {
            this.getView().setVisible(existDays, "daysnum");
        } else {
            this.getView().setVisible(false,"daysnum");
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        commonCallBack(e);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // New rows get a default reimburse level, then a default fee-standard currency, before the
        // lock rules are applied again.
        setDefaultReimburselevel(e);
        // 费用标准币别
        setDefaultFeeStandCurrency(e);
        // 单据设置-锁定
        BillSettingRuleUtil.setFieldLock(getBillSettingRuleInfo(), getView());
    }

    /**
     * 跳过无权限字段操作拦截
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setSkipNoField(true);
    }
}
