/*
 * Runs on a bill form's view. After binding, it shows an extra toolbar, chosen by entity id. After
 * loading, and whenever receiveamount changes, it reapplies one enable rule for orireceiveamount.
 * Other field edits cap the loan write-off at the row's loan balance and keep deductibletax in
 * step with the offset tick box.
 */
package kd.fi.er.formplugin.daily.web.reimburse;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * <p>SSC报销单插件</p>
 * 
 *
 */
public class ErReimburseBaseBillForSSC extends AbstractBillPlugIn
{
    @Override
    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);
        // The daily and public entities share 'advcontoolbarap' and the trip entity uses
        // 'advcontoolbarap1'. Any other entity leaves both toolbars as they are.
        if( "er_dailyreimbursebil_ssc".equals(getView().getEntityId())||
        	"er_publicreimburse_ssc".equals(getView().getEntityId()) ) {

            getView().setVisible(true, new String[]{"advcontoolbarap"});
        }else if("er_tripreimbursebill_ssc".equals(getView().getEntityId())){
        	getView().setVisible(true, new String[]{"advcontoolbarap1"});
        }

    }




    /**
     * 处理加载单据页面数据模型
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Reapplied so the enable rule matches the rows and status just loaded.
        pageRules();
    }
    /**
     * 页面字段可用性规则
     */
    private void pageRules() {
        // 获取数据模型
        IDataModel model = getModel();
        // accountentry 分录行数
        int rowCount = model.getEntryRowCount("accountentry");
        // With more than one accountentry row, the field is enabled only when billstatus is "C".
        // Another status changes nothing, so the earlier state stays.
        if (rowCount > 1) {
            if ("C".equals(model.getValue("billstatus"))) {
                getView().setEnable(Boolean.valueOf(true), new String[]{"orireceiveamount"});
            }
        } else {
            // With zero or one row, only row 0 is locked.
            getView().setEnable(Boolean.valueOf(false), 0, new String[]{"orireceiveamount"});
        }
    }



    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name=e.getProperty().getName();
        ChangeData[] changeSet=e.getChangeSet();
        // Every branch below reads only the first change entry.
        Object propValue = changeSet[0].getNewValue();
        IDataModel model = getModel();
        if( "receiveamount".equals(name)){
            pageRules();

        }else if("accloanamount".equals(name) && "er_dailyreimbursebil_ssc".equals(getView().getEntityId())){
            // 当前行号
            int index = changeSet[0].getRowIndex();
            // Example: with a loan balance of 100 and an entry changed from 50 to 120, 120 > 100,
            // so the row goes back to 50 and an error shows. A value of exactly 100 is accepted.
            BigDecimal oldAmount = (BigDecimal)changeSet[0].getOldValue();
            BigDecimal newAmount = (BigDecimal)changeSet[0].getNewValue();
            BigDecimal loanAmount = (BigDecimal)model.getValue("loanamount",index);
            if( newAmount.compareTo(loanAmount)>0 ){
                model.setValue("accloanamount", oldAmount, index);
                getView().showErrorNotification(ResManager.loadKDString("冲销金额不得超过借款余额。",
                        "ErReimburseBaseBillForSSC_0", "fi-er-formplugin", new Object[0]));
            }
        } else if("offset".equals(name)){
            // Ticked copies the row's taxamount into deductibletax; unticked resets it to zero.
            boolean offset=(boolean)propValue;
            int entryIndex = changeSet[0].getRowIndex();
            // 取消勾选时可抵扣税额清零
            if (!offset) {
                model.setValue("deductibletax", BigDecimal.ZERO, entryIndex);
            } else {
                // 计算可抵扣进项税
                BigDecimal taxamount = (BigDecimal)model.getValue("taxamount", entryIndex);
                model.setValue("deductibletax", taxamount, entryIndex);
            }
        }

    }

}
