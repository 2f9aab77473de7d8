/*
 * Drives the edit form of a withholding bill. After data is bound, a bill counts as downstream
 * when any expense entry row carries a source bill id. For such a bill it sets the downstream flag
 * and recomputes each row's pre-tax amount and price. It then re-sets the first row's approved
 * local-currency amount to fire the linked calculations, and finally restores the bill's dirty
 * flag. On write-off bills, edits to some amount fields push balances back to zero, and the copy
 * operation is refused.
 */
package kd.fi.er.formplugin.publicbiz.bill.withholding;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang.StringUtils;

/**
 * 费用预提单编辑插件
 *
 */
public class ExpenseWithholdingBillEdit extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = this.getModel();
        // isDownBill is true as soon as one expense row has a source bill id that is neither empty
        // nor "0"; bills typed in by hand skip all the recalculation below.
        boolean isDownBill = isDownBill();
        if (isDownBill) {
            // The dirty flag is read before any setValue so that it can be put back at the end;
            // without this, merely opening a downstream bill would leave it looking modified.
            boolean dataChanged = model.getDataChanged();

            //下游的预提单，将下游标识赋值为true
            model.setValue("isdownbill", true);

            // A config value of "1" (case-insensitive) makes price the approved amount minus the
            // deductible tax; any other value, null included, subtracts the approved tax instead.
            String approvetaxFormula = ErStdConfig.get("approvetax.formula");
            // 获取费用明细分录
            DynamicObjectCollection entryEntitycoll = model.getEntryEntity("expenseentryentity");

            for (int i = 0; i < entryEntitycoll.size(); i++) {
                BigDecimal expeapproveamount = (BigDecimal)model.getValue("expeapproveamount", i);
                BigDecimal expenseamount = (BigDecimal)model.getValue("expenseamount", i);
                BigDecimal taxamount = (BigDecimal)model.getValue("taxamount", i);

                BigDecimal approvetax = (BigDecimal)model.getValue("approvetax", i);
                // 抵扣税额
                BigDecimal offsetAmount = (BigDecimal)model.getValue("deductibletax", i);

                BigDecimal price = BigDecimal.ZERO;
                // Example: approved amount 113, deductible tax 10, approved tax 13 gives a price
                // of 103 when the formula is "1" and 100 otherwise.
                if (StringUtils.equalsIgnoreCase(approvetaxFormula, "1")) {
                    price = expeapproveamount.subtract(offsetAmount);
                } else {
                    price = expeapproveamount.subtract(approvetax);
                }
                // The pre-tax amount is the expense amount minus its tax, e.g. 113 - 13 = 100,
                // whatever the formula setting.
                model.setValue("orientryamount", expenseamount.subtract(taxamount), i);
                model.setValue("price", price, i);
            }
            // 来源为预提单时，重新赋值首行本位币核定金额以触发联动计算
            DynamicObjectCollection expense = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
            // Runs only when the first expense row's source bill type is er_withholdingbill.
            if (expense != null && expense.size() > 0 && "er_withholdingbill".equals(model.getValue("wbsrcbilltype", 0))) {
                BigDecimal approveCurrAmountOld = (BigDecimal)model.getValue("expeapprovecurramount", 0);
                // Writing 0 between beginInit and endInit changes the value without raising change
                // events, so the next setValue back to the old value is a real change and sets off
                // the linked calculations.
                model.beginInit();
                model.setValue("expeapprovecurramount", 0, 0);
                model.endInit();
                model.setValue("expeapprovecurramount", approveCurrAmountOld, 0);
            }
            // Puts back the flag captured before the edits above.
            model.setDataChanged(dataChanged);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is used, so its row index drives the row-level
        // resets below.
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        valueSet[0].getNewValue();
        int rowIndex = valueSet[0].getRowIndex();
        IDataModel dataModel = this.getModel();
        // iswriteoff is a header field marking the bill as a write-off withholding bill.
        Boolean iswriteoff = (Boolean)dataModel.getValue("iswriteoff");
        switch (propName) {
            case "orgiexpebalanceamount":
                // On a write-off bill this row's original-currency balance is forced back to zero,
                // whatever value was entered.
                if (iswriteoff) {
                    dataModel.setValue("orgiexpebalanceamount", BigDecimal.ZERO, rowIndex);
                }
                break;
            case "expeapprovecurramount":
                if (iswriteoff) {
                    // The header balance is zeroed along with the changed row's local-currency
                    // balance.
                    dataModel.setValue("balanceamount", BigDecimal.ZERO);
                    dataModel.setValue("expebalanceamount", BigDecimal.ZERO, rowIndex);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // The operation key decides the check; only "copy" is checked, and other operations pass
        // through unchanged.
        String operateKey = ((FormOperate)source).getOperateKey();
        switch (operateKey) {
            case "copy":
                Boolean iswriteoff = (Boolean)this.getModel().getValue("iswriteoff");
                // A write-off bill cannot be copied: the operation is cancelled and a tip is
                // shown.
                if (iswriteoff) {
                    args.setCancel(true);
                    this.getView().showTipNotification(
                        ResManager.loadKDString("选中的单据为冲销预提单，不能复制。", "ErBarLimitOneLineCheckList_1", "fi-er-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Scans expense rows in order and stops at the first row with a usable source bill id; an
     * empty entry gives false.
     */
    private boolean isDownBill() {
        int rowCount = this.getModel().getEntryRowCount("expenseentryentity");
        if (rowCount > 0) {
            DynamicObjectCollection expenseEntryColl = this.getModel().getEntryEntity("expenseentryentity");
            if (expenseEntryColl.isEmpty()) {
                return false;
            }
            for (int i = 0; i < rowCount; i++) {
                DynamicObject expenseEntry = expenseEntryColl.get(i);
                String sourceBillId = expenseEntry.getString("wbsrcbillid");
                // An id of "0" counts as no source, as does an empty string.
                if (!sourceBillId.isEmpty() && !"0".equals(sourceBillId)) {
                    return true;
                }
            }
        }
        return false;
    }

}
