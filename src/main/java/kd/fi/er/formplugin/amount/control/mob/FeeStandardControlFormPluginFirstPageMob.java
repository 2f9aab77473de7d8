/*
 * Drives the mobile first page of an expense bill with fee-standard control, the page that edits
 * the bill header and its expense entries. A "viewfeestand" button opens a fee-standard picker,
 * and the standards it returns fill the bill through fastFillBill. Field changes recompute whether
 * fee standards are enabled, exchange rates, converted control amounts and over-standard state.
 * They do this through inherited helpers such as calcControlAmt, calcIsOverStd and
 * fireRefreshFeeStandard. Binding applies BillSettingRuleUtil rules for title, field names,
 * must-input, lock and hidden, and new expense rows get defaults copied from the header.
 */
package kd.fi.er.formplugin.amount.control.mob;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.amount.control.AbstractFeeStandardControlFormPlugin;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.daily.web.iface.ICurrencyCalculator;

public class FeeStandardControlFormPluginFirstPageMob extends AbstractFeeStandardControlFormPlugin implements ICurrencyCalculator {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration click() would never see events from the viewfeestand button.
        this.addClickListeners("viewfeestand");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if ("viewfeestand".equals(source.getKey())) {
            // The id put under formId is the same string closedCallBack later matches as the
            // action id, so the two must stay equal.
            HashMap<String, Object> paramMap = Maps.newHashMapWithExpectedSize(1);
            paramMap.put("formId", "er_myfeestand_mbsel");
            paramMap.put("needCallBack", true);
            ShowPageUtils.showMobileForm(paramMap, this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        if ("er_myfeestand_mbsel".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Only an Object[] return is used, and any other return value, null included, leaves
            // the bill unchanged.
            if (returnData instanceof Object[]) {
                Object[] feeStandPks = (Object[]) returnData;
                boolean triggerPageRule = false;
                // The row count must be read before fastFillBill runs, since filling can change
                // the entry. Page rules then run only when the bill had no expense rows before the
                // fill.
                if (this.getModel().getEntryRowCount("expenseentryentity") == 0) {
                    triggerPageRule = true;
                }
                fastFillBill(feeStandPks);
                if (triggerPageRule) {
                    CommonViewControlUtil.expensePageRules(this.getModel(), this.getView());
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        commonAfterCreateNewData();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        commonAfterBindData();

        // These rules run after commonAfterBindData so they act on the data it bound.
        BillSettingRuleUtil.setFormTitleForMob(this.getBillSettingRuleInfo(), this.getView());
        BillSettingRuleUtil.setFieldNameForMob(this.getBillSettingRuleInfo(), this.getView());
        BillSettingRuleUtil.setFieldMustInput(this.getBillSettingRuleInfo(), this.getView());
        BillSettingRuleUtil.setFieldLock(this.getBillSettingRuleInfo(), this.getView());
        BillSettingRuleUtil.setFieldHidden(this.getBillSettingRuleInfo(), this.getView());

        // 业务项目面板显示控制
        bizItemPanelPageRules();

        // 查看费用标准按钮显示控制
        this.viewfeestandPageRules();
    }

    /**
     * 控制查看费用标准按钮显示
     */
    private void viewfeestandPageRules() {
        // One flag shows or hides both the button and the bizitemtitle control together.
        this.getView().setVisible(this.getOpenFeeStand(), "viewfeestand", "bizitemtitle");
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);

        // A copied bill gets its fee standards refreshed instead of keeping the values from the
        // source bill.
        refreshFeeStand();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first change set entry is read. A header field can arrive with index -1, and
        // the refresh branch below tells these cases apart.
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        // The lock rule runs once here for every change, and again after a company change because
        // that branch rewrites openfeestand and standard values.
        BillSettingRuleUtil.setFieldLockByExprWhenPropertyChange(this.getBillSettingRuleInfo(), this.getView(),
                propName, rowIndex);

        if ("company".equals(propName)) {
            // 清除openFeeStand为null字段:由于费用标准部分的影响字段有可能是根据费用标准判断是否开启，所以需要先清除数据保证影响当中判断的数据准确性
            setOpenFeeStandNull();

            // 重新计算启用费用标准
            this.getModel().setValue("openfeestand", getOpenFeeStand());
            // When fee standards are on, the reimbursement level is set before the refresh so the
            // standards are matched with it. When they are off, the existing standard values are
            // cleared instead.
            if (this.getOpenFeeStand()) {
                initreimburselevel();
                fireRefreshFeeStandard();
            } else {
                clearFeeStand();
            }

            viewfeestandPageRules();

            BillSettingRuleUtil.setFieldLockByExprWhenPropertyChange(this.getBillSettingRuleInfo(), this.getView(),
                    propName, rowIndex);
        } else if ("applier".equals(propName)) {
            // 影响字段
            initreimburselevel();
        } else if ("reimburselevel_bill".equals(propName)) {
            // 费用明细信息选择行政级别后，将值回填给费用明细
            int entryRowCount = this.getModel().getEntryRowCount("expenseentryentity");

            // The header's new level is written into each expense row, so rows 0..n-1 all take the
            // same value. With no rows, nothing is written.
            for (int i = 0; i < entryRowCount; i++) {
                this.getModel().setValue("reimburselevel", e.getChangeSet()[0].getNewValue(), i);
            }
        } else if ("feestandcurrency".equals(propName)) {
            Object propNewValue = e.getChangeSet()[0].getNewValue();
            if (propNewValue != null) {
                // A null currency leaves the rate untouched. Otherwise the fee-standard rate and
                // quote-type fields for this row are refreshed.
                refreshExchangeRate(this.getModel(), (DynamicObject) propNewValue, "feeexchangerate", "feequotetype", rowIndex);
            }
        } else if ("entrycurrency".equals(propName)) {
            Object propNewValue = e.getChangeSet()[0].getNewValue();
            if (propNewValue != null) {
                refreshExchangeRate(this.getModel(), (DynamicObject) propNewValue, "exchangerate", "expquotetype", rowIndex);
            }
        } else if ("feeexchangerate".equals(propName) || "controlamt".equals(propName) || "othercontrolamt".equals(propName)) {
            // Both converted amounts are recomputed whichever of the three fields changed, so
            // curcontrolamt and curothercontrolamt always match the current rate.
            BigDecimal controlAmtValue = (BigDecimal) this.getModel().getValue("controlamt", e.getChangeSet()[0].getRowIndex());
            // 添加管控标准金额原币小数位舍入处理
            AmountUtils.refreshCurrAmount(this.getModel(), controlAmtValue, "curcontrolamt", "feeexchangerate", "feequotetype", rowIndex);
            BigDecimal otherControlAmtValue = (BigDecimal) this.getModel().getValue("othercontrolamt",
                    e.getChangeSet()[0].getRowIndex());
            AmountUtils.refreshCurrAmount(this.getModel(), otherControlAmtValue, "curothercontrolamt",
                    "feeexchangerate", "feequotetype", rowIndex);
        }

        // 开启费用标准才处理
        if (this.getOpenFeeStand()) {
            // calcControlAmt runs for every change while fee standards are on, before the more
            // specific branches below.
            calcControlAmt(propName, rowIndex);

            if ("controlamt".equals(propName) || "curcontrolamt".equals(propName) || "othercontrolamt".equals(propName)
                    || "curothercontrolamt".equals(propName) || "expeapproveamount".equals(propName)
                    || "expeapprovecurramount".equals(propName) || "otherfeeamount".equals(propName)
                    || "curotherfeeamount".equals(propName) || "otherstandamount".equals(propName)
                    || "wineway".equals(propName)) {
                // 刷新差异金额、超标准、是否开启费用标准
                calcIsOverStd(rowIndex);
            } else if ("reimburselevel".equals(propName) || "currency".equals(propName)
                    || matchDimensions(propName, getCurDimensions())) {
                // 刷新基准金额
                if (rowIndex != -1 && headProp(this.getModel(), propName)) {
                    fireRefreshFeeStandard();
                } else {
                    fireRefreshFeeStandard(rowIndex);
                }
            } else if ("feestandid".equals(propName)) {
                // Picking a different fee standard only recalculates the other-standard amount for
                // that row.
                calcOtherStandAmt(rowIndex);
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        setDefaultReimburselevel(e);
        setDefaultFeeStandCurrency(e);

        // Cost organisation defaults are written after the level and currency defaults.
        setEntryCostOrg(e);
    }

    /**
     * 费用明细信息新增行后，默认带出费用承担公司、部门、成本中心
     *
     * @param e {@link AfterAddRowEventArgs}
     */
    private void setEntryCostOrg(AfterAddRowEventArgs e) {
        // The header's cost company, department and center are read once and copied into every
        // added expense row. An empty header value writes null, and other entries are ignored.
        IDataModel model = this.getModel();
        String entryName = e.getEntryProp().getName();
        if ("expenseentryentity".equals(entryName)) {
            // 新增行
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            if (rowDataEntities.length > 0) {
                DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
                DynamicObject costDept = (DynamicObject) model.getValue("costdept");
                DynamicObject costCenter = (DynamicObject) model.getValue("std_costcenter");

                for (RowDataEntity rowDataEntity : rowDataEntities) {
                    int rowIndex = rowDataEntity.getRowIndex();
                    // The writes happen between beginInit and endInit, so the three updateView
                    // calls are what refresh these cells on screen.
                    model.beginInit();
                    String centerKey = "std_entrycostcenter";
                    // Models without std_entrycostcenter fall back to the entrycostcenter field,
                    // and the chosen key is used both for the write and for the view refresh.
                    if (model.getProperty(centerKey) == null) {
                        centerKey = "entrycostcenter";
                    }
                    model.setValue("entrycostcompany", costCompany == null ? null : costCompany.getPkValue(), rowIndex);
                    model.setValue("entrycostdept", costDept == null ? null : costDept.getPkValue(), rowIndex);
                    model.setValue(centerKey, costCenter == null ? null : costCenter.getPkValue(), rowIndex);
                    model.endInit();
                    this.getView().updateView("entrycostcompany", rowIndex);
                    this.getView().updateView("entrycostdept", rowIndex);
                    this.getView().updateView(centerKey, rowIndex);
                }
            }
        }

    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // commonCallBack runs after the base class has handled the client callback.
        commonCallBack(e);
    }

}
