/*
 * An edit plugin for expense application bills that keeps entry amounts and header totals in step.
 * On a field change it reads the edited row and copies amounts along a chain: applied amounts into
 * approved amounts, and approved amounts into balance, loanable and contract-available amounts. It
 * then sums the entry rows into the header. Deleting an expense entry row sums the header again.
 * Changing an entry's cost company clears its expense item if that item fails the check for the
 * row.
 */
package kd.fi.er.formplugin.daily.web.apply;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.formplugin.daily.web.AbstractExpenseBaseBillPlugin;

/**
 * 费用申请单基类
 */
public class ErApplyBaseBillEdit extends AbstractExpenseBaseBillPlugin {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 1.获取事件字符串
        String propName = e.getProperty().getName();
        // 2.获取改变后的数据的数组
        ChangeData[] changeSet = e.getChangeSet();
        // 3.获取改变后的行索引
        int rowIndex = changeSet[0].getRowIndex();
        // 4.获取改变后字段的新值
        Object newValue = changeSet[0].getNewValue();
        // 5.获取模型
        IDataModel dataModel = this.getModel();

        switch (propName) {
            case "currexpenseamount":
                //申请原币合计
                dataModel.setValue("expeapproveamount",dataModel.getValue("expenseamount", rowIndex), rowIndex);
                dataModel.setValue("expeapprovecurramount", newValue, rowIndex);
                break;
            case "expeapprovecurramount":
                //申请原币可借金额
                Object approveAmount = dataModel.getValue("expeapproveamount", rowIndex);
                // Fields whose names lack "curr" take expeapproveamount and the others take the
                // new value, so each pair moves together.
                dataModel.setValue("orgiexpebalanceamount",approveAmount, rowIndex);
                dataModel.setValue("expebalanceamount",newValue, rowIndex);
                dataModel.setValue("canloanamount",approveAmount, rowIndex);
                dataModel.setValue("canloancurramount",newValue, rowIndex);
                // getProperty returns null for fields an entity type does not have, so entity
                // types without both contract fields skip the copy.
                if (dataModel.getProperty("oriexpcancontractamount")!=null
                	&& dataModel.getProperty("expcancontractamount")!=null)
                {
	                dataModel.setValue("oriexpcancontractamount",approveAmount, rowIndex);
	                dataModel.setValue("expcancontractamount",newValue, rowIndex);
                }
                this.sumBillAmount(dataModel);
                break;
            case "entrycostcompany":
                int entryRowCount = dataModel.getEntryRowCount("expenseentryentity");
                //当前行有费用项才进行费用项改变的校验
                if (entryRowCount > 0 && !this.checkExpenseItem(rowIndex)){
                    dataModel.setValue("expenseitem", null, rowIndex);
                }
                break;
           
            default:
                break;
        }
    }
    
    private boolean checkExpenseItem(int rowIndex){
        //1.首先校验当前单据体是否有费用项
        IDataEntityProperty expItemDT = ((EntryProp)this.getModel().getDataEntity().getDataEntityType().getProperties().get("expenseentryentity"))
                .getDynamicCollectionItemPropertyType().getProperties().get("expenseitem");
        // Returning true keeps the item: when the entry type has no expenseitem field or the row
        // has no item, there is nothing to check.
        if (expItemDT == null) {
            return true;
        }
        //2.当前行是否有费用项
        Long expItemId = ErCommonUtils.getPk(this.getModel().getValue("expenseitem", rowIndex));
        if (expItemId == null) {
            return true;
        }
        //3.校验当前费用项是否能用
        return ExpenseItemServiceHelper.checkExpenseItem(this.getModel(), rowIndex, expItemId);
    }
    
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        IDataModel dataModel = this.getModel();
        switch (entryName) {
            case "expenseentryentity":
                this.sumBillAmount(dataModel);
                break;
            default:
                break;
        }
    }
    
    private void sumBillAmount(IDataModel dataModel) {
        //汇总申请原币合计到单据头
        BigDecimal applyAmount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity",
        		"currexpenseamount");
        dataModel.setValue("applyamount",applyAmount);
        String amountProp = "expeapprovecurramount";
        // Contract bills sum currexpenseamount for the approved total, and other bills sum
        // expeapprovecurramount.
        if ( ErEntityTypeUtils.isContractBill(dataModel.getDataEntityType().getName()) )
        {
        	amountProp = "currexpenseamount";
        }
        BigDecimal approveAmount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity",
        		amountProp);
        dataModel.setValue("approveamount",approveAmount);
        // The approved total is also written to the balance and loanable header amounts, and below
        // to the optional fields when the entity has them.
        dataModel.setValue("balanceamount",approveAmount);
        dataModel.setValue("billcanloanamount",approveAmount);
        if (dataModel.getProperty("cancontractamount") != null)
            dataModel.setValue("cancontractamount",approveAmount);
        if (dataModel.getProperty("invoiceamountremain") != null)
            dataModel.setValue("invoiceamountremain",approveAmount);
        // 项目费用申请单的不需要付款金额、可用额度
        if(ErEntityTypeUtils.isApplyProjectBill(dataModel.getDataEntityType().getName())){
            String detailtype = (String)dataModel.getValue("detailtype");
            //泛用申请时计算未付款金额与可用额度
            if ("biztype_applybill".equals(detailtype))
            {
                BigDecimal nonpayamount = (BigDecimal)dataModel.getValue("nonpayamount");
                BigDecimal costimateamount = (BigDecimal)dataModel.getValue("costimateamount");
                BigDecimal contractamount = (BigDecimal)dataModel.getValue("contractamount");
                // With approved 1000, contract 300 and estimate 200, notpayamount is 500; with
                // nonpayamount 100, availableamount is 400.
                BigDecimal notpayamount = approveAmount.subtract(contractamount).subtract(costimateamount);
                BigDecimal availableAmount = notpayamount.subtract(nonpayamount);
                dataModel.setValue("notpayamount", notpayamount);
                dataModel.setValue("availableamount", availableAmount);
            }

        }
    }
}
