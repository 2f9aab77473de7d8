/*
 * Drives the expense estimate bill form: it controls which header fields and panels are visible,
 * reworks pushed-in expense rows, and keeps the expense entry and contract entry in step.
 * afterBindData reads the company's framework-contract parameter into relationcontract, derives
 * frameworkcontract from it and relatedbiz, reruns amounts on pushed rows, and refreshes contract
 * info on rows before marking the model unchanged. propertyChanged clears both entries when
 * relatedbiz changes or when relationcontract moves between two values, and it matches a row's
 * entrywlunit against the contract rows. Save and submit recompute the contract write-off, and
 * drawframcontract first requires a selection that passes checkWlUnit.
 */
package kd.fi.er.formplugin.publicbiz.bill.estimate;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.pub.CostestimateBillUtil;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ErBillStatusEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用暂估单表单插件
 */
public class CostEstimateBillEdit extends AbstractBillPlugIn {

    private static final Log log = LogFactory.getLog(CostEstimateBillEdit.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Forms opened as er_costestimateassetbill start with detail type biztype_applyassetbill,
        // which the asset branch in afterBindData checks for.
        if ("er_costestimateassetbill".equals(this.getView().getFormShowParameter().getFormId())) {
            this.getModel().setValue("detailtype", "biztype_applyassetbill");
        }
    }

    //是否是合同暂估
    private boolean isContract() {
        // Expects relatedbiz to hold a value, because a null would make toString throw. The match
        // ignores case and checks only the ending.
        return StringUtils.endsWithIgnoreCase(this.getModel().getValue("relatedbiz").toString(), "biztype_contract");
    }

    private boolean checkIsContractPush() {
        //判断是否是合同下推过来的数据
        if (this.getModel().getEntryEntity("expenseentryentity").size() > 0
                && "er_contractbill".equals(this.getModel().getEntryEntity("expenseentryentity").get(0).get("wbsrcbilltype"))) {
            return true;
        }
        return false;
    }

    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = this.getModel();
        viewControlByAppId();
        // 是否框架合同关联
        String relationcontract ="0";
        if (getModel().getValue("company") != null) {
            relationcontract = SystemParamterUtil.getRelationContract(
                    (Long) ((DynamicObject) getModel().getValue("company")).getPkValue());
        }
        model.setValue("relationcontract", relationcontract);
        // 报销关联暂估
        String applyprojectbillRelated = ErStdConfig.getApplyprojectbillRelated();
        // isonway is true only when the config returns "2".
        if ("2".equals(applyprojectbillRelated)) {
            model.setValue("isonway",true);
        }else {
            model.setValue("isonway",false);
        }
        String relatedbiz = (String)model.getValue("relatedbiz");
        // frameworkcontract is on only when the company parameter is "1" and the business type is
        // not biztype_other. The advconap_contract panel follows it, unless it is hidden again
        // below for pushed contract bills.
        if ("1".equals(relationcontract) && !"biztype_other".equals(relatedbiz)) {
            model.setValue("frameworkcontract",true);
            this.getView().setVisible(Boolean.TRUE, "frameworkcontract");
        } else {
            model.setValue("frameworkcontract",false);
            this.getView().setVisible(Boolean.FALSE,"frameworkcontract");
        }

        Boolean frameworkcontract = (Boolean) model.getValue("frameworkcontract");
        if (frameworkcontract) {
            getView().setVisible(Boolean.TRUE, "advconap_contract");
        } else {
            getView().setVisible(Boolean.FALSE, "advconap_contract");
        }
        String detailType = (String)model.getValue("detailtype");
        // isPush comes from the data entity's push state, while isCotractPush reads the ispush
        // field. The branches below test both.
        boolean isPush = model.getDataEntity().getDataEntityState().isPushChanged();

        boolean contract = this.isContract();
        boolean isCotractPush =(Boolean) this.getModel().getValue("ispush");
        if (this.isContract() && isCotractPush) {
            this.getView().setVisible(false, "advconap_contract");
        }
        //如果是合同下推过来的单据，不刷新合同明细
        if (contract && this.checkIsContractPush() && isCotractPush) {
            this.getView().setEnable(false, "relatedbiz");
        } else {
            String billStatus = (String)model.getValue("billstatus");
            // In all other cases, pushed rows are reworked only for a bill in status A or D whose
            // detail type is biztype_applybill or that is contract related.
            if ((ErBillStatusEnum.A.toString().equalsIgnoreCase(billStatus)
                    || ErBillStatusEnum.D.toString().equalsIgnoreCase(billStatus))
                    && isPush && (detailType.equalsIgnoreCase("biztype_applybill") || contract)) {
                DynamicObjectCollection entryExps = model.getEntryEntity("expenseentryentity");
                if (entryExps != null && !entryExps.isEmpty()) {
                    Object costCompany = model.getValue("costcompany");
                    Object costDept = model.getValue("costdept");
                    int size = entryExps.size();
                    for (int i = 0; i < size; i++) {
                        DynamicObject entryExp = entryExps.get(i);
                        //合同性质单据并且没有被下推 refreshEnrtyExchangeRate 通用刷新分录币别汇率
                        if (contract&&!isCotractPush&&!"1".equals(relationcontract)) {
                            model.setValue("entrycostcompany", costCompany, i);
                            model.setValue("entrycostdept", costDept, i);
                            DynamicObject entrycurrency = entryExp.getDynamicObject("entrycurrency");
                            Map<String, Object> quoteTypeAndExchangeRate = AmountChangeUtil.refreshEnrtyExchangeRate(
                                    model, getView(), entrycurrency);
                            model.setValue("entrycurrency", entrycurrency, i);
                            model.setValue("expquotetype", quoteTypeAndExchangeRate.get("quoteType"), i);
                            model.setValue("exchangerate",
                                    quoteTypeAndExchangeRate.get("exchangeRate"), i);
                        }
                        BigDecimal expenseamount = entryExp.getBigDecimal("expenseamount");
                        // Writing zero first and then the stored amount makes the second write a
                        // real change, so logic tied to expenseamount runs for every pushed row.
                        // For example, 100 becomes 0 and then 100 again.
                        model.setValue("expenseamount", BigDecimal.ZERO, i);
                        model.setValue("expenseamount", expenseamount, i);
                    }
                }
            } else if (isPush && detailType.equalsIgnoreCase("biztype_applyassetbill")) {
                // Asset push bills get the same zero-then-amount rewrite on each row, walking the
                // full data entity.
                DynamicObjectCollection entryExps = model.getDataEntity(true)
                        .getDynamicObjectCollection("expenseentryentity");
                int index = 0;
                for (DynamicObject entry : entryExps) {
                    BigDecimal expenseamount = entry.getBigDecimal("expenseamount");
                    model.setValue("expenseamount", BigDecimal.ZERO, index);
                    model.setValue("expenseamount", expenseamount, index);
                    index++;
                }
            }
        }
        // When framework linking is on, the business type is not biztype_other and ispush is not
        // set, contract number and name are refreshed on the expense rows.
        if (!"biztype_other".equals(relatedbiz)&&
                !isCotractPush&&"1".equals(relationcontract)) {
            CostestimateBillUtil.refreshExpenseContractInfo(model);
        }
        // Values written during binding leave the model marked unchanged, so opening the bill does
        // not count as an edit.
        model.setDataChanged(false);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] dataSet = e.getChangeSet();
        Object newData = dataSet[0].getNewValue();
        Object oldData = dataSet[0].getOldValue();
        int rowIndex = dataSet[0].getRowIndex();
        IDataModel dataModel = this.getModel();
        switch (propName) {
            case "relatedbiz":
                // Any business type other than biztype_other turns iscurrency on and sets
                // frameworkcontract from relationcontract, while biztype_other turns
                // frameworkcontract off. In either case, both entries are emptied afterwards.
                if (!"biztype_other".equals(newData)) {
                    dataModel.setValue("iscurrency",true);
                    String relationcontract = (String) this.getModel().getValue("relationcontract");
                    if ("1".equals(relationcontract)) {
                        dataModel.setValue("frameworkcontract",true);
                        getView().setVisible(Boolean.TRUE, "frameworkcontract");
                    } else {
                        dataModel.setValue("frameworkcontract",false);
                        getView().setVisible(Boolean.FALSE,"frameworkcontract");
                    }
                }else {
                    dataModel.setValue("frameworkcontract",false);
                    getView().setVisible(Boolean.FALSE,"frameworkcontract");
                }
                Boolean frameworkcontract = (Boolean) dataModel.getValue("frameworkcontract");
                if (frameworkcontract) {
                    getView().setVisible(Boolean.TRUE, "advconap_contract");
                } else {
                    getView().setVisible(Boolean.FALSE, "advconap_contract");
                }
                dataModel.deleteEntryData("expenseentryentity");
                dataModel.deleteEntryData("contractentry");
                break;
            case "entrywlunit":
                // A new entrywlunit on a row first refreshes the contract entry and the write-off.
                CostestimateBillUtil.refreshContractEntry(dataModel);
                CostestimateBillUtil.writeOffContract(dataModel);
                String  relationcontract = (String)dataModel.getValue("relationcontract");
                String  relatedbiz = (String)dataModel.getValue("relatedbiz");
                boolean ispush = (Boolean)dataModel.getValue("ispush");
                // When framework linking is on and the bill is not pushed, the row's contract
                // number and name are cleared. They are then filled from any contract row whose
                // contractpartb has the same primary key as the row's entrywlunit. If several
                // contract rows match, the last one wins; if none match, the fields stay empty.
                if (!ispush&&!"biztype_other".equals(relatedbiz)&& "1".equals(relationcontract
                        )) {
                    dataModel.setValue("entrycontractno","", rowIndex);
                    dataModel.setValue("entrycontractname","", rowIndex);
                    DynamicObject entrywlunit = (DynamicObject)dataModel.getValue("entrywlunit", rowIndex);
                    if (entrywlunit != null) {
                        DynamicObjectCollection contractEntry = dataModel.getEntryEntity("contractentry");
                        for (DynamicObject contract : contractEntry) {
                            DynamicObject wlunit = contract.getDynamicObject("contractpartb");
                            if (null != wlunit && null !=entrywlunit && Objects.equals(wlunit.getPkValue(), entrywlunit.getPkValue())) {
                                String contractcode = contract.getString("contractcode");
                                String contractname = contract.getString("contractname");
                                dataModel.setValue("entrycontractno",contractcode,rowIndex);
                                dataModel.setValue("entrycontractname",contractname,rowIndex);
                            }
                        }
                    }

                }
                break;
            case "relationcontract":
                // Entries are cleared only when the value moves from one non-null value to
                // another. The first write from null, such as the one in afterBindData, leaves the
                // rows in place.
                if(oldData != null && newData!=null) {//改变的时候
                    dataModel.deleteEntryData("expenseentryentity");
                    dataModel.deleteEntryData("contractentry");
                }
                break;
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is cast to FormOperate, and its operate key selects the branch.
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        IDataModel model = this.getModel();
        switch (operateKey) {
            case "drawframcontract"://绘制合同条目之前校验往来单位
                // A failed check cancels the operation; checkWlUnit has already shown the tip.
                if (!checkWlUnit()) {
                    args.setCancel(Boolean.TRUE);
                    return;
                }
                break;
            case "save":
               // Save and submit both recompute the contract write-off from the current rows
               // before the operation runs.
               CostestimateBillUtil.writeOffContract(model);
                break;
            case "submit":
                CostestimateBillUtil.writeOffContract(model);
                break;
        }
    }

    //---------------------------------监听动作------------------------------------------


    //删除分录行
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        IDataModel model = this.getModel();
        // Removing an expense row also recomputes the contract write-off after the contract entry
        // refresh.
        if ("expenseentryentity".equalsIgnoreCase(e.getEntryProp().getName())) {
            //刷新合同分录金额
            CostestimateBillUtil.refreshContractEntry(model);
            CostestimateBillUtil.writeOffContract(model);

        } else if ("contractentry".equalsIgnoreCase(e.getEntryProp().getName())) {
            // Removing a contract row under the same conditions as in propertyChanged blanks
            // contract number and name on every expense row. They are then refreshed from the
            // contract rows that remain.
            String  relationcontract = (String)model.getValue("relationcontract");
            String  relatedbiz = (String)model.getValue("relatedbiz");
            boolean ispush = (Boolean)model.getValue("ispush");
            if (!ispush&&!"biztype_other".equals(relatedbiz)&& "1".equals(relationcontract
                    )) {
                DynamicObjectCollection expenseEntry = model.getEntryEntity("expenseentryentity");
                if(expenseEntry !=null && expenseEntry.size() >0){
                    for(int i=0;i<expenseEntry.size();i++){
                        model.setValue("entrycontractno","", i);
                        model.setValue("entrycontractname","", i);
                    }
                }
                CostestimateBillUtil.refreshExpenseContractInfo(model);
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
    }

    //--------------------------------------私有逻辑-------------------------------------------

    /**
     * 按应用控制框架合同关联字段的显示
     */
    protected void viewControlByAppId() {
        // frameworkcontract is visible only for the cexp and em apps, ignoring case. afterBindData
        // sets the same field's visibility again right after calling this, so that later setting
        // is what the user sees.
        IFormView view = this.getView();
        String appId = view.getFormShowParameter().getAppId();
        if(!StringUtils.equalsIgnoreCase(appId, "cexp")&&!StringUtils.equalsIgnoreCase(appId, "em")) {
            view.setVisible(Boolean.FALSE, "frameworkcontract");
        } else {
            view.setVisible(Boolean.TRUE, "frameworkcontract");
        }
    }

    private boolean checkWlUnit() {
        IDataModel model = this.getModel();
        //绘制合同明细条目时，校验选择的行是否有往来单位
        EntryGrid expenseEntryGrid = ((EntryGrid) this.getControl("expenseentryentity"));
        int[] selectedExpenseEntryRowsArr = expenseEntryGrid.getSelectRows();
        List<Integer> selectedExpenseEntryRows = Arrays.stream(selectedExpenseEntryRowsArr).boxed().collect(Collectors.toList());
        // With no row selected, the check shows a tip and fails.
        if (selectedExpenseEntryRows == null || selectedExpenseEntryRows.size() < 1) {
            log.info("请先选择1行暂估明细");
            this.getView().showTipNotification(ResManager.loadKDString("请先选择1行暂估明细。", "CostEstimateContractPlugin_0", "fi-er-formplugin"));
            return false;
        }
        DynamicObjectCollection expenseEntity = model.getEntryEntity("expenseentryentity");
        // Each selected index is mapped to its expense row, and every one of these rows must have
        // an entrywlunit.
        List<DynamicObject> collect = selectedExpenseEntryRows.stream().map(it -> expenseEntity.get(it)).collect(Collectors.toList());
        if (collect != null && collect.size() > 0) {
            for (DynamicObject dynamicObject : collect) {
                if (dynamicObject.getDynamicObject("entrywlunit") == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先在暂估明细选择往来单位。", "CostEstimateContractPlugin_1", "fi-er-formplugin"));
                    return false;
                }
            }
        }

        // All selected rows must share one entrywlunit. For example, rows with X and X pass, while
        // rows with X and Y fail.
        if (collect != null && collect.stream().map(it -> it.get("entrywlunit")).distinct().count() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("已选暂估明细存在不相同的往来单位，请重新选择。", "CostEstimateContractPlugin_2", "fi-er-formplugin"));
            return false;
        }
        return true;
    }
}
