/*
 * Base plugin for a mobile sub-page that edits the cost-bearing department, company and cost
 * center on expense rows, and keeps them in step with the parent bill's model. registerListener
 * attaches F7 filters for the department and the company. afterBindData and afterAddRow set
 * whether a row's company field can be edited, using an expense-control parameter of the parent's
 * company. propertyChanged restores cleared values and derives the row company from a new
 * department. For the first row it also copies changes to the parent header and then calls the
 * processWhenFirstCostCompayChanged hook. Subclasses supply the entry name and the expense-item
 * check.
 */
package kd.fi.er.formplugin.mob.costcompany;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.bean.CostDeptF7ChangePram;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCompanyF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostDeptF7SelectListener;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用承担组织二级页面 手机移动插件基类
 */
public abstract class AbstractSecondPageCostCompanyMobPlugin extends AbstractFormPlugin implements ICostCompanyProp {
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        costDeptF7Filter();
        //设置费用承担公司过滤
        setCostCompanyF7Filter();
    }

    /**
     * 承担部门过滤
     */
    protected void costDeptF7Filter(){
        BasedataEdit entrycostDeptF7 = this.getControl("entrycostdept");
        if (entrycostDeptF7 != null) {
            BeforeCostDeptF7SelectListener beforeCostDeptF7SelectListener = new BeforeCostDeptF7SelectListener(this.getView());
            entrycostDeptF7.addBeforeF7SelectListener(beforeCostDeptF7SelectListener);
        }
    }

    /**
     * The department and company values are read once, when listeners are registered, and passed
     * to the listener as primary keys. The filter therefore uses the values present at that
     * moment, and no company filter is attached if no department is set then.
     */
    protected void setCostCompanyF7Filter() {
        BasedataEdit costCompanyF7 = this.getControl("entrycostcompany");
        Object costDept = this.getModel().getValue("entrycostdept");
        Object company =  this.getModel().getValue("company");
        if (costCompanyF7 != null && costDept != null) {
            // Reimbursement-control apply bills keep the company F7 unfiltered.
            if (getView().getEntityId() != null && ErEntityTypeUtils.isReimCtlApplyBill(getView().getEntityId())) {
                //此类单据不走下面的过滤
                return;
            }
            BeforeCostCompanyF7SelectListener beforeCostCompanyF7SelectListener = new BeforeCostCompanyF7SelectListener(ErCommonUtils.getPk(costDept),ErCommonUtils.getPk(company));
            costCompanyF7.addBeforeF7SelectListener(beforeCostCompanyF7SelectListener);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Requires the page to be opened from a parent view, because bill status and company come
        // from the parent's model.
        IDataModel pModel = this.getView().getParentView().getModel();
        String billStatus = (String) pModel.getValue("billstatus");
        Object company =  pModel.getValue("company");
        // Only row 0 is set here; rows added later are handled by afterAddRow.
        if(billStatus !=null && StringUtils.equals(billStatus,"A")){//单据状态为A时,按参数设置首行费用承担公司是否可编辑
            setCostCompanyEnable(company,0);
        }
    }

    /**
     * 新增行时，按费控参数设置分录上的费用承担公司是否可编辑
     * @param e
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only the first row reported by the event is configured, using the parent's company.
        int index =   e.getRowDataEntities()[0].getRowIndex();
        IDataModel pModel = this.getView().getParentView().getModel();
        Object company =  pModel.getValue("company");
        setCostCompanyEnable(company,index);
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String name = e.getProperty().getName(); //二级页面的字段
        IDataModel pModel = this.getView().getParentView().getModel();
        // 费用承担公司显示类型
        String costCompanyshowType = CommonServiceHelper.getBillCostOrgShowType(this.getView().getParentView());
        Object newValue = e.getChangeSet()[0].getNewValue();
        FormShowParameter param = getView().getFormShowParameter();
        Map<String, Object> customParams = param.getCustomParams();
        // When index is 0, or absent while the parent has no expense rows, the page is treated as
        // editing the parent's first expense row; that case drives the header sync below.
        Integer index = (Integer)customParams.get("index");
        int expenseEntryRowCount = pModel.getEntryRowCount(getExpenseEntryName());// 费用明细分录行数
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // Clearing a department or company skips all other handling. A cleared company is put back
        // to its old value unless the parent is in company mode; a cleared department stays empty.
        if((StringUtils.equals(name,"entrycostdept")||StringUtils.equals(name,"entrycostcompany")
                ) && newValue ==null && e.getChangeSet()[0].getOldValue()!=null){//被清空时,费用承担公司恢复旧值
            if(StringUtils.equals(name,"entrycostcompany")){
                if(!ErCostCenterUtil.checkCompanyMode(this.getView().getParentView())){
                    model.setValue(name,e.getChangeSet()[0].getOldValue(),rowIndex);
                }
            }
            return;
        }
        switch (name){
            case "entrycostdept"://费用承担部门
                // The derivation uses the row's company, falling back to the parent's costcompany,
                // together with the new department and the bill company.
                DynamicObject costCompany = (DynamicObject)model.getValue("entrycostcompany");
                if(costCompany ==null){
                    costCompany =(DynamicObject)pModel.getValue("costcompany");
                }
                DynamicObject company  = (DynamicObject)pModel.getValue("company");
                CostDeptF7ChangePram  costDeptF7ChangePram = new CostDeptF7ChangePram(Boolean.TRUE,newValue,costCompany,company);
                Long costCompanyID = CoreBaseBillServiceHelper.getAccountOrgId(costDeptF7ChangePram);
                // For any display type other than "3", the derived company is written to the row.
                // For type "3", a first-row change instead writes the department to the parent
                // header.
                if (! StringUtils.equals(costCompanyshowType, "3")) {
                    //非费用承担公司模式 直接带出
                    if(!ErCostCenterUtil.checkCompanyMode(this.getView().getParentView())){
                        model.setValue("entrycostcompany", costCompanyID, rowIndex);
                    }
                }else if(rowIndex == 0 && ((index == null && expenseEntryRowCount == 0 )||(index !=null && index==0))){
                    //首行分录改变时带入单据头的费用承担部门
                    pModel.setValue("costdept", newValue);
                    pModel.updateCache();
                }
                //首行分录改变时同步单据头
                if (StringUtils.equals(costCompanyshowType,"2") && (Objects.equals(index, 0) || expenseEntryRowCount<=0) && rowIndex == 0) {
                    pModel.setValue("costdept", newValue);
                    if(!ErCostCenterUtil.checkCompanyMode(this.getView().getParentView())){
                        pModel.setValue("costcompany", costCompanyID);
                    }
                    pModel.updateCache();
                    processWhenFirstCostCompayChanged(costCompanyID,rowIndex);
                }
                this.checkExpenseItem((DynamicObject)newValue, rowIndex);
                // Cost-org use mode "0" leaves cost centers alone. Otherwise the cost center
                // follows the department, and er_contractbill uses the entry key
                // expenseentryentity1.
                boolean isModeOne = ("0").equals(ErCommonUtils.getCostOrgUseMode(ErCommonUtils.getPk(pModel.getValue("company"))));
                if(!isModeOne){
                    //费用承担部门修改 费用承担成本中心带出
                    if("er_contractbill".equals(this.getView().getEntityId())){
                        ErCostCenterUtil.setCostCenterByCostDept(this.getView(),"expenseentryentity1",(DynamicObject)newValue,rowIndex,-1);
                    }else {
                        ErCostCenterUtil.setCostCenterByCostDept(this.getView(),"expenseentryentity",(DynamicObject)newValue,rowIndex,-1);
                    }
                }
                break;
            //费用承担公司
            case "entrycostcompany":
                // A company change only reaches the header and the follow-up steps for display
                // type "2" on the first row; otherwise nothing else happens here.
                if( (Objects.equals(index, 0) || expenseEntryRowCount<=0) && StringUtils.equals(costCompanyshowType,"2") && rowIndex == 0){
                    pModel.setValue("costcompany",newValue);
                    pModel.updateCache();
                    processWhenFirstCostCompayChanged(ErCommonUtils.getPk(newValue),rowIndex);
                    //更新二级页面的金额显示
                    AmountChangeUtil.updateExpenseDetailAmountLabelForMob(this.getView(), this.getModel());
                    // 更新币别
                    Object value = pModel.getValue("costcompany");
                    // The base currency is computed from the header company, which was just set to
                    // newValue, together with newValue itself.
                    Long baseCurrencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(value, newValue);
                    Long oldCurrency = ErCommonUtils.getPk(model.getValue("currency"));
                    // The page closes when the currency differs, the model has expenseentryentity,
                    // and the page cache holds no bind-data key for this entity.
                    if(!oldCurrency.equals(baseCurrencyId) && getModel().getProperty("expenseentryentity")!=null){
                        String bindDataKey = "ErDailyReimburseExpenseAddEdit-" + getView().getEntityId();
                        Object key =  getPageCache().get(bindDataKey);
                        if (key == null) {
                            //费用明细币别变更 关闭费用明细
                            getView().close();
                        }
                    }
                    // 支出公司为空时，带入父页面的公司
                    DynamicObject curCompany = (DynamicObject) this.getView().getModel().getValue("company");
                    if (curCompany == null) {
                        model.setValue("company", this.getView().getParentView().getModel().getValue("company"));
                    }
                    ErCostCenterUtil.entryCostCompanyChange(this.getView());
                }
                break;
            case "entrycostcenter":
            case "std_entrycostcenter":
                // When a cost center is set and the use mode is not "0", it is propagated to the
                // row's other cost fields.
                if(newValue != null && newValue != "" ){
                    isModeOne = ("0").equals(ErCommonUtils.getCostOrgUseMode(ErCommonUtils.getPk(pModel.getValue("company"))));
                    if(!isModeOne){
                        ErCostCenterUtil.mobSecondcostEntryCenterChange(this.getView(),newValue,rowIndex);
                    }

                }
                break;
        }

    }

    /**
     * Called after every non-empty department change, with the new department and its row.
     */
    protected abstract void checkExpenseItem(DynamicObject costDept, int rowIndex);

    /**
     * Names the parent entry whose row count decides whether the page is editing the first row.
     */
    abstract public String getExpenseEntryName();

    /**
     * 费用承担公司变动时，需要对系统的联动赋值
     * */
    protected void processWhenFirstCostCompayChanged(Long costCompanyID, int rowIndex) {
    }
    /**
     * 按费控参数设置费用明细的费用承担公司是否可以编辑
     */
    private void setCostCompanyEnable(Object company, int index) {
        // Any value other than "0", including null, makes the field editable. Example: "1" enables
        // it and "0" disables it, for the given row only.
        String enableCostCompanyEdit = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company), "enablecostcompanyedit");
        if(!StringUtils.equals("0",enableCostCompanyEdit)){
            this.getView().setEnable(true,index,"entrycostcompany");
        }else{
            this.getView().setEnable(false,index,"entrycostcompany");
        }
    }
}
