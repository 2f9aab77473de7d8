/*
 * Keeps a contract bill's expense entry rows in step with the header while fields are edited, and
 * recomputes row amounts through ContractUtil. propertyChanged dispatches on the name of the
 * changed field. Header edits (contract currency, change rate, quote type) are pushed down to the
 * entries, and row edits (exchange rate, expense amount, tax amount, tax rate, quantity) trigger
 * per-row and header recalculation. afterAddRow gives each new expense row the header's currency,
 * change rate and quote type, so a new row starts from the same values that later header edits
 * would push.
 */
package kd.fi.er.formplugin.publicbiz.bill.contract;

import java.math.BigDecimal;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.common.field.writeoffmoney.ContractProjectWriteOffFields;

/**
 * 费用行编辑面板
 */
public class ContractExpenseEntryEdit extends AbstractBillPlugIn {

    /**
     * Only the first element of the change set is read, so for a batch change only that element's
     * new value, old value and row index drive the logic below.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();
        // This is a local constant that is always true, so both header-refresh branches that test
        // it always run.
        boolean isCountByExpense = true;

        switch (propName) {
            case "contractcurrency":
                // 合同币别不允许清空，恢复原值
                if (newValue == null) {
                    // The restore runs between beginInit and endInit, so it is applied in init
                    // mode rather than as an ordinary edit. updateView then redraws the field, and
                    // the return skips the entry, rate and write-off refresh that a non-null
                    // currency triggers.
                    getModel().beginInit();
                    getModel().setValue("contractcurrency", oldValue);
                    getModel().endInit();
                    getView().updateView("contractcurrency");
                    return;
                }
                //单据头合同币别字段
                DynamicObject contractCurr = (DynamicObject) valueSet[0].getNewValue();
                //费用币别赋值
                ContractUtil.refreshEntryValue(getModel(), contractCurr, "entrycurrency");
                //汇率=汇率类型+生效日期+交易币别+本位币
                ContractUtil.refreshExchangeRate(getModel(), getView(), contractCurr,
                        "changerate", "quotetype");

                // 更新父类的所有清单上的核销的金额
                ContractUtil.refreshWriteOffAmount(getModel(), ContractProjectWriteOffFields.getInstance());
                break;
            case "changerate":
                Object changeRate = valueSet[0].getNewValue();
                //赋值费用上汇率和合同上汇率相等
                ContractUtil.refreshEntryValue(getModel(), changeRate, "exchangerate");
                break;
            case "exchangerate":
                // The row's own exchange rate changed, so only this row is recalculated, with the
                // flag set to TRUE. The expense-amount case below passes FALSE to the same call.
                ContractUtil.refreshExpCurrAmount(getModel(), getView(), rowIndex, Boolean.TRUE);
                break;
            case "quotetype":
                Object quoteType = valueSet[0].getNewValue();
                //赋值费用上报价类型和合同上报价类型相等
                ContractUtil.refreshEntryValue(getModel(), quoteType, "expquotetype");
                break;
            case "expenseamount":
                if (isCountByExpense) {
                    ContractUtil.refreshHeadAmountByExpense(getModel(), getView());
                }
                //1-费用明细本次申请金额=本次费用金额+合同内金额+变更金额
                BigDecimal taxRate = (BigDecimal) getModel().getValue("taxrate", rowIndex);
                BigDecimal entryorichangeamount = (BigDecimal) getModel().getValue("entryorichangeamount", rowIndex);
                BigDecimal entrycontractamount = (BigDecimal) getModel().getValue("entrycontractamount", rowIndex);
                // Worked example: an expense amount of 100, a contract amount of 50 and a change
                // amount of 20 give an approved amount of 170.
                getModel().setValue("acexpeapproveamount", ((BigDecimal) newValue).add(entrycontractamount).add(entryorichangeamount), rowIndex);
                //2-不含税金额
                ContractUtil.refreshExpTaxAmount(getModel(), getView(), rowIndex, taxRate.compareTo(BigDecimal.ZERO) != 0);
                //3-本位币金额
                ContractUtil.refreshExpCurrAmount(getModel(), getView(), rowIndex, Boolean.FALSE);
                //4-含税单价
                ContractUtil.refreshExpPriceWithTax(getModel(), getView(), rowIndex);
                break;
            case "taxamount":
                ContractUtil.refreshOriEntryAmount(getModel(), getView(), rowIndex);
                if (isCountByExpense) {
                    ContractUtil.refreshBillTaxAmountByExpense(getModel(), getView());
                }
                //5-合同本次申请税额
                String changetype = (String) getModel().getValue("changetype");
                if ("B".equals(changetype)) {
                    //B类变更
                    getModel().setValue("actaxamount", (BigDecimal) newValue, rowIndex);
                } else {
                    //A类变更和非变更的
                    BigDecimal entrycontracttax = (BigDecimal) getModel().getValue("orientrycontracttax", rowIndex);
                    BigDecimal changetaxamount = (BigDecimal) getModel().getValue("changetaxamount", rowIndex);
                    BigDecimal taxamount = (BigDecimal) valueSet[0].getNewValue();
                    // Worked example for a non-B change: a new tax of 10, a change tax of 3 and a
                    // contract tax of 5 give an actaxamount of 18. A null in either stored field
                    // would throw here.
                    getModel().setValue("actaxamount", taxamount.add(changetaxamount).add(entrycontracttax), rowIndex);
                }
                break;
            case "taxrate":
                //不含税金额
                ContractUtil.refreshExpTaxAmount(getModel(), getView(), rowIndex, true);
                break;
            case "num":
                // 含税单价
                ContractUtil.refreshExpPriceWithTax(getModel(), getView(), rowIndex);
                break;
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        op.getOperateKey();
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        // Only the first added row is used, so when several rows are added at once only that row's
        // index gets the exchange rate and quote type.
        RowDataEntity rowDataEntity = e.getRowDataEntities()[0];
        int rowIndex = rowDataEntity.getRowIndex();
        if (entryName.equals("expenseentryentity")) {
            //币别
            DynamicObject headCurrency = (DynamicObject) getModel().getValue("contractcurrency");
            //费用币别赋值
            ContractUtil.refreshEntryValue(getModel(), headCurrency, "entrycurrency");

            //汇率、报价类型赋值
            Object headChangRate = getModel().getValue("changerate");
            Object headQuote = getModel().getValue("quotetype");
            // The change rate and quote type are copied from the header, so a new row matches what
            // the changerate and quotetype cases would have pushed to it.
            getModel().setValue("exchangerate", headChangRate, rowIndex);
            getModel().setValue("expquotetype", headQuote, rowIndex);
        }
    }

}
