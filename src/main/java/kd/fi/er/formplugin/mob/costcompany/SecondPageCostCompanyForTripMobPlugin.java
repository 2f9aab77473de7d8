/*
 * Trip variant of the cost-bearing sub-page, working on the "tripentry" rows and the
 * "tripexpenseitem" field. It registers an expense-item filter that treats loan rows as
 * "er_loanbill", a department F7 that passes an org-function id, and a cost center filter. On new
 * data it copies expensesassumeshowtypes from the parent. After binding it sets costorgusemode
 * from the company. It fills new trip rows with the parent header's department, company and cost
 * center, and overrides afterAddRow without calling super, so the base enable rule is not applied
 * to added rows.
 */
package kd.fi.er.formplugin.mob.costcompany;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCenterF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeExpenseItemF7SelectListener;
import kd.fi.er.formplugin.daily.web.util.TempCheckExpenseItemUtils;

import org.apache.commons.lang3.StringUtils;

public class SecondPageCostCompanyForTripMobPlugin extends AbstractSecondPageCostCompanyMobPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        if(this.getView().getParentView() !=null && this.getView().getParentView().getModel() !=null){
            IDataModel parentModel =  this.getView().getParentView().getModel();
            String number = parentModel.getDataEntityType().getName();
            // Loan rows filter expense items as a loan bill, not by the parent's entity name.
            if((Boolean)this.getModel().getValue("isloan")){
                number = "er_loanbill";
            }
            BasedataEdit expenseitemF7 = this.getControl("tripexpenseitem");
            // 设置费用项目过滤条件
            expenseitemF7.addBeforeF7SelectListener(new BeforeExpenseItemF7SelectListener(this.getView(), number, "entrycostdept"));
        }
        OrgEdit deptOrgEdit = this.getControl("entrycostdept");
        // 费用承担部门按组织职能过滤
        deptOrgEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent event) {
                // Adds the custom parameter each time the department F7 opens.
                event.getFormShowParameter().setCustomParam("orgFuncId", "01");
            }
        });
        costCenterF7Filter();
    }

    private void costCenterF7Filter() {
        BasedataEdit entryCostCenterF7 = this.getControl("std_entrycostcenter");
        BeforeCostCenterF7SelectListener beforeCostCenterF7SelectListener = new BeforeCostCenterF7SelectListener(this.getView());
        if (entryCostCenterF7 != null) {
            entryCostCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //将申请单的费用承担分摊类型带入到二级界面
        IDataModel model = this.getModel();
        IDataModel pModel = this.getView().getParentView().getModel();
        model.setValue("expensesassumeshowtypes", pModel.getValue("expensesassumeshowtypes"));
    }
     @Override
     public void afterBindData(EventObject e) {
        super.afterBindData(e);
         // Runs only when the page's entity has both properties; without a company the mode falls
         // back to "0".
         if(Objects.nonNull(getModel().getDataEntityType().getProperty("costorgusemode"))&&Objects.nonNull(getModel().getDataEntityType().getProperty("company"))){//costorgusemode控制费用承担中是否显示成本中心
             DynamicObject companyForMob = ErCostCenterUtil.getCompanyForMob(getView());
             if(companyForMob == null){
                 getModel().setValue("costorgusemode","0");//取不到公司时默认不显示成本中心
             } else{
                 getModel().setValue("costorgusemode", ErCommonUtils.getCostOrgUseMode(ErCommonUtils.getPk(companyForMob)));
             }
         }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName){
            case "entrycostcompany":
                // For the type "2" first-row case, the base class has already called this, so it
                // then runs twice.
                ErCostCenterUtil.entryCostCompanyChange(this.getView());
                break;
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String name = e.getEntryProp().getName();
        if(StringUtils.equals(name,getExpenseEntryName())){
            Map<String, Object> params =this.getView().getFormShowParameter().getCustomParams();
            RowDataEntity[] rowDataEntitys = e.getRowDataEntities();
            for(RowDataEntity rowEntity:rowDataEntitys){
                int rowIndex = rowEntity.getRowIndex();
                // With neither "entryedit" nor "index" the page is new and every added row is
                // defaulted. When editing, row 0 keeps its values; for example, rows 0 and 1 added
                // means only row 1 is filled.
                if((!params.containsKey("entryedit")&& !params.containsKey("index") ) ){
                    //新增
                    setDefaultCostCompanyAndDept(rowIndex);
                }else if(rowIndex !=0){//编辑情况下，从第二行开始后续新增都需要带出部门
                    setDefaultCostCompanyAndDept(rowIndex);
                }

            }
        }
    }
    private void setDefaultCostCompanyAndDept(int rowIndex) {
        IDataModel model = this.getModel();
        IDataModel pModel = this.getView().getParentView().getModel();
        // Header values are copied as primary keys into the given row.
        model.setValue("entrycostdept", ErCommonUtils.getPk( pModel.getValue("costdept")),rowIndex);
        model.setValue("entrycostcompany", ErCommonUtils.getPk( pModel.getValue("costcompany")),rowIndex);
        // 申请单上设置了成本中心，需要带到行上
        model.setValue("std_entrycostcenter", ErCommonUtils.getPk( pModel.getValue("std_costcenter")),rowIndex);
    }

    @Override
    public String getExpenseEntryName() {
        return "tripentry";
    }
    @Override
    public String getExpenseItemKey(){
    	return "tripexpenseitem";
    }

    @Override
    protected void checkExpenseItem(DynamicObject costDept, int rowIndex){
        TempCheckExpenseItemUtils.checkExpenseItemTrip(costDept, this.getModel(), this.getView(), rowIndex);
    }
}
