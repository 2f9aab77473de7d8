/*
 * Drives the mobile second page, where a single expense entry card is edited. On creation it
 * copies bizitem, fixed header fields and the header dimension fields of that business item from
 * the parent page, and pushes the header reimbursement level into a newly added row. It hides
 * currency fields according to the fee-standard settings and applies bill-setting rules. Field
 * changes convert amounts at the fee exchange rate, keep the fee-standard currency in step, and
 * refresh only the current row's fee standard and over-standard state.
 */
package kd.fi.er.formplugin.amount.control.mob;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClientCallBackEvent;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.formplugin.amount.control.AbstractFeeStandardControlFormPlugin;
import kd.fi.er.formplugin.daily.web.iface.ICurrencyCalculator;

import org.apache.commons.lang3.StringUtils;

public class FeeStandardControlFormPluginSecondPageMob extends AbstractFeeStandardControlFormPlugin implements ICurrencyCalculator {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 先复制业务项目
        copyValue("bizitem");
        // 业务项目的维度字段
        List<String> collectDimension = FeeStandardHelper.collectDimension(getBizItem());
        // A new set is built on each call, so the dimension fields added below do not carry over
        // into later calls.
        Set<String> copyValueFields = getCopyValueFields();
        for (String field : collectDimension) {
            // 单据头上的维度字段也从父页面复制
            if (FeeStandardHelper.headProp((this.getModel()), field)) {
                // Only dimensions that live on the header are copied. Entry-level dimensions keep
                // this page's own values.
                copyValueFields.add(field);
            }
        }
        copyValue(copyValueFields.toArray(new String[0]));
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // Only when neither entryedit nor index is among the custom params is the row treated as
        // new and given the header's level. A null header level changes nothing.
        if (!params.containsKey("entryedit") && !params.containsKey("index")) {
            // 行政级别随单据头变化（如果是新增单据行）
            Object reimburselevel_bill = this.getModel().getValue("reimburselevel_bill");
            if (reimburselevel_bill != null) {
                changeEntryReimburseLevel(reimburselevel_bill);
            }
        }
    }

    /**
     * Returns thirteen header field names to copy from the parent page, sized for sixteen entries.
     */
    private static Set<String> getCopyValueFields() {
        // 从父页面复制的单据头字段
        Set<String> copyValueFields = Sets.newHashSetWithExpectedSize(16);
        copyValueFields.add("company");
        copyValueFields.add("openfeestand");
        copyValueFields.add("reimbursetype");
        copyValueFields.add("applier");
        copyValueFields.add("cityarea_bill");
        copyValueFields.add("daysnum_bill");
        copyValueFields.add("escortnum_bill");
        copyValueFields.add("meetgrade_bill");
        copyValueFields.add("meettype_bill");
        copyValueFields.add("reimburselevel_bill");
        copyValueFields.add("treatnum_bill");
        copyValueFields.add("treattype_bill");
        copyValueFields.add("bizitem");
        return copyValueFields;
    }

    private void copyValue(String... fields) {
        // 父页面视图
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentView != null) {
            for (String field : fields) {
                // 保持被复制字段一致
                this.getModel().setValue(field, parentView.getModel().getValue(field));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Currency visibility is set first, and the bill-setting rules applied afterwards can hide
        // or lock further fields.
        headCurrencyControlPageRules();

        BillSettingRuleUtil.setFieldLock(getBillSettingRuleInfo(), getView());
        BillSettingRuleUtil.setFieldMustInput(getBillSettingRuleInfo(), getView());

        // 设置字段显示名称
        BillSettingRuleUtil.setFieldNameForMob(getBillSettingRuleInfo(), getView());
        // 设置字段隐藏
        BillSettingRuleUtil.setFieldHidden(this.getBillSettingRuleInfo(), this.getView());
    }

    /**
     * With fee standards off, all eight currency and control-amount fields are hidden. Under
     * header currency control, the three non-converted amounts are hidden. Otherwise the five
     * fee-standard currency fields are hidden.
     */
    private void headCurrencyControlPageRules() {
        Control cardEntryExpEntry = this.getView().getControl("expenseentryentity");
        if (cardEntryExpEntry instanceof CardEntry) {
            // 不开启费用标准,则一直隐藏币别使用的字段
            if (!this.getOpenFeeStand()) {
                String[] standHideProps = new String[]{"feestandcurrency", "feeexchangerate", "curothercontrolamt",
                        "curotherfeeamount", "curcontrolamt", "othercontrolamt", "otherfeeamount", "controlamt"};
                ((CardEntry) cardEntryExpEntry).setChildVisible(false, -1,
                        standHideProps);

            } else if (FeeStandardHelper.headCurrencyControl()) {// 单据头基准币别
                String[] headHideProps = new String[]{"othercontrolamt", "otherfeeamount", "controlamt"};
                ((CardEntry) cardEntryExpEntry).setChildVisible(false, -1,
                        headHideProps);

            } else { // 其它币别
                String[] standHideProps = new String[]{"feestandcurrency", "feeexchangerate", "curothercontrolamt",
                        "curotherfeeamount", "curcontrolamt"};
                ((CardEntry) cardEntryExpEntry).setChildVisible(false, -1,
                        standHideProps);
            }
        }


    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        BillSettingRuleUtil.setFieldLockByExprWhenPropertyChange(getBillSettingRuleInfo(), getView(), propName, rowIndex);

        // A null or blank wineway is replaced with the value "3", which is set without a row
        // index.
        if ("wineway".equals(propName) && (e.getChangeSet()[0].getNewValue() == null || StringUtils.isBlank(e.getChangeSet()[0].getNewValue().toString()))) {
            getModel().setValue("wineway", "3");
        } else if ("feestandcurrency".equals(propName)) {
            Object propNewValue = e.getChangeSet()[0].getNewValue();
            if (propNewValue != null) {
                refreshExchangeRate(this.getModel(), (DynamicObject) propNewValue, "feeexchangerate", "feequotetype", rowIndex);
            }
        } else if ("entrycurrency".equals(propName)) {
            Object propNewValue = e.getChangeSet()[0].getNewValue();
            if (propNewValue != null) {
                // 未启用单据头基准币别时，管控标准币别跟随币别
                if (!FeeStandardHelper.headCurrencyControl()) {
                    getModel().setValue("feestandcurrency", propNewValue, rowIndex);
                }
            }
        } else if ("feeexchangerate".equals(propName) || "controlamt".equals(propName) || "othercontrolamt".equals(propName)) {
            BigDecimal controlAmtValue = (BigDecimal) this.getModel().getValue("controlamt", e.getChangeSet()[0].getRowIndex());
            // 添加管控标准金额原币小数位舍入处理
            AmountUtils.refreshCurrAmount(this.getModel(), controlAmtValue, "curcontrolamt", "feeexchangerate", "feequotetype", rowIndex);
            BigDecimal otherControlAmtValue = (BigDecimal) this.getModel().getValue("othercontrolamt",
                    e.getChangeSet()[0].getRowIndex());
            // 添加原币小数位舍入处理
            AmountUtils.refreshCurrAmount(this.getModel(), otherControlAmtValue, "curothercontrolamt",
                    "feeexchangerate", "feequotetype", rowIndex);
        } else if ("otherfeeamount".equals(propName)) {
            // otherfeeamount is rounded and converted into curotherfeeamount with the same rate
            // and quote type used for the control amounts.
            BigDecimal otherFeeAmountValue = (BigDecimal) this.getModel().getValue("otherfeeamount",
                    e.getChangeSet()[0].getRowIndex());
            // 添加原币小数位舍入处理
            AmountUtils.refreshCurrAmount(this.getModel(), otherFeeAmountValue, "curotherfeeamount",
                    "feeexchangerate", "feequotetype", rowIndex);
        }

        // 开启费用标准才处理
        if (this.getOpenFeeStand()) {
            calcControlAmt(propName, rowIndex);

            // Unlike the first page, a dimension or currency change here always refreshes only the
            // current row, and feestandcurrency also triggers a refresh.
            if ("currency".equals(propName) || "expenseitem".equals(propName) || "feestandcurrency".equals(propName)
                    || matchDimensions(propName, getCurDimensions())) {
                // 刷新当前行费用标准
                this.fireRefreshFeeStandard(rowIndex);
            } else if ("controlamt".equals(propName) || "curcontrolamt".equals(propName)
                    || "othercontrolamt".equals(propName) || "curothercontrolamt".equals(propName)
                    || "expeapproveamount".equals(propName) || "expeapprovecurramount".equals(propName)
                    || "otherfeeamount".equals(propName) || "curotherfeeamount".equals(propName)
                    || "otherstandamount".equals(propName) || "wineway".equals(propName)) {

                // 刷新差异金额、超标准、是否开启费用标准
                calcIsOverStd(rowIndex);
            } else if ("feestandid".equals(propName)) {
                calcOtherStandAmt(rowIndex);
            }

            // This check stands outside the else-if chain, so red or white wine quantity changes
            // recalculate the other-standard amount even though they match none of the branches
            // above.
            if ("redml".equals(propName) || "whiteml".equals(propName)) {
                // 酒水用量变更影响其它标准金额
                this.calcOtherStandAmt(rowIndex);
            }
        }
    }

    /**
     * @see ClientCallBackEventListener#clientCallBack(ClientCallBackEvent)
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // commonCallBack runs after the base class has handled the client callback.
        commonCallBack(e);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // After a row is added, the currency visibility and the lock and hidden rules are applied
        // again so they also cover the new card row.
        super.afterAddRow(e);
        // 行政级别
        setDefaultReimburselevel(e);
        // 默认币别
        setDefaultFeeStandCurrency(e);
        // 币别控制
        headCurrencyControlPageRules();
        // 字段属性动态锁定
        BillSettingRuleUtil.setFieldLock(this.getBillSettingRuleInfo(), this.getView());
        BillSettingRuleUtil.setFieldHidden(this.getBillSettingRuleInfo(), this.getView());

    }
}
