/*
 * Form plugin for the public payment application bill. It opens linked documents from the
 * reimbursement-number field and from hyperlinks in the "accountentry" grid. After data binding it
 * fills the expense entry rows from contract or project-application records, chosen by
 * "detailtype", and removes rows that repeat a number. For pushed bills it rebuilds the header
 * amounts from the account entries without marking the bill as changed. When row amounts change or
 * account rows are deleted, the header totals "loanamount", "approveamount" and "notpayamount" are
 * recomputed from the account entries.
 */
package kd.fi.er.formplugin.publicbiz.bill.applypay;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.web.AbstractExpenseBaseBillPlugin;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 对公付款申请单 --- 表单插件
 */
public class ApplyPayBillEdit extends AbstractExpenseBaseBillPlugin implements ItemClickListener, HyperLinkClickListener {

    /**
     * Entity loaded for contract data in afterBindData when the company does not use the contract
     * relation setting.
     */
    private String contract = "pmbs_contractpayitem";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册事件监听
        this.addClickListeners("flexpublicreimbillno","recsrcbillno");
        // 收款信息分录事件
        EntryGrid contractGrid =this.getControl("accountentry");
        // The hyperlink listener is attached only when the "accountentry" grid control is found.
        if (!ObjectUtils.isEmpty(contractGrid)) {
            contractGrid.addHyperClickListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "flexpublicreimbillno":
                // 查看预提
                String publicreimbillno = (String) this.getModel().getValue("publicreimbillno");
                // The model holds only the bill number, so the bill's id is looked up by number
                // before the form can be opened by primary key.
                QFilter[] filters = {new QFilter("billno", "=", publicreimbillno)};
                DynamicObject publicreimBill = QueryServiceHelper.queryOne("er_publicreimbursebill","id", filters);
                // 打开单据界面
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setFormId("er_publicreimbursebill");
                billShowParameter.setPkId(publicreimBill.getLong("id"));
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(billShowParameter);
                break;
            default:
                break;
        }

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        if ("recsrcbillno".equals(hyperLinkClickEvent.getFieldName())) {
            // Source id and type are read from the clicked row so the linked form matches that
            // row's source bill.
            long recsrcbillid = (Long) this.getModel().getValue("recsrcbillid", rowIndex);
            String recsrcbilltype = (String) this.getModel().getValue("recsrcbilltype", rowIndex);
            ShowPageUtils.openLinkedForm(Long.valueOf(recsrcbillid),recsrcbilltype,getView());
        }
    }

    /**
     * 绑定完值后的事件
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        IDataModel model = this.getModel();
        List<Integer> deleteIndex = Lists.newArrayList();
        // 业务类型
        String detailtype = (String) model.getValue("detailtype");
        // 分录上的帐款编码
        Set<String> entrybillno = new HashSet<>();
        // Reading the entry collection once gives the row order that the indices in deleteIndex
        // refer to.
        DynamicObjectCollection dynamicObjectCollection = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");

        // 按业务类型删除行
        if (StringUtils.equalsIgnoreCase(detailtype, "biztype_contract")) {
            // Duplicate contract numbers collapse in this set, which becomes the IN filter for the
            // contract load.
            entrybillno = dynamicObjectCollection.stream().map(v -> (String) v.get("entrycontractno")).collect(Collectors.toSet());
            // Reads the first entry row when the expense entry has one.
            String wbsrcbilltype = dynamicObjectCollection.isEmpty() ? null : (String)dynamicObjectCollection.get(0).get("wbsrcbilltype");

            // Defaults to "0" when no company is set. Only "1" switches to
            // ContractUtil.loadErContract, which fills the rows and returns the row indices to
            // delete.
            String relationcontract = "0";
            if(model.getValue("company") != null){
                relationcontract =  SystemParamterUtil.getRelationContract((Long) ((DynamicObject) this.getModel().getValue("company")).getPkValue());
            }
            if("1".equals(relationcontract)){
                // 加载合同数据
                deleteIndex = ContractUtil.loadErContract(model, entrybillno);
            } else {
                String selectPropties = "contract.billno,contract.billname,currency,exchangerate,contract.totaloftaxamount,reimbursedamt,reimbursableamt,contract.signdate";
                DynamicObject[] contractDynamicObjts = BusinessDataServiceHelper.load(contract, selectPropties,
                        new QFilter[]{new QFilter("contract.billno", "in", entrybillno)});

                // The first row matching a loaded contract records its number here, and any later
                // row with the same number is queued for deletion. Example: rows A, B, A with both
                // contracts found give deleteIndex [2]. A row whose number matches no loaded
                // contract is neither filled nor deleted.
                Set<String> entrycontractFordel = new HashSet<>();
                for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                    if (entrycontractFordel.contains(dynamicObjectCollection.get(i).get("entrycontractno"))) {
                        deleteIndex.add(i);
                    } else {
                        // Every loaded record is compared, so if several share the row's contract
                        // number, the last one's values stay on the row.
                        for (int j = 0; j < contractDynamicObjts.length; j++) {
                            if (dynamicObjectCollection.get(i).get("entrycontractno").equals(contractDynamicObjts[j].get("contract.billno"))) {
                                entrycontractFordel.add((String) dynamicObjectCollection.get(i).get("entrycontractno"));

                                model.setValue("entrycontractname", contractDynamicObjts[j].get("contract.billname"), i);
                                model.setValue("totalamount", contractDynamicObjts[j].get("contract.totaloftaxamount"), i);
                                model.setValue("expusedamount", contractDynamicObjts[j].get("reimbursedamt"), i);
                                model.setValue("expreimbursableamount", contractDynamicObjts[j].get("reimbursableamt"), i);
                                model.setValue("entrycurrency", contractDynamicObjts[j].get("currency"), i);
                                model.setValue("signingdate", contractDynamicObjts[j].get("contract.signdate"), i);

                            }
                        }

                    }
                }
            }
            // Rows are deleted only after the loop, so the indices used while filling still point
            // at the same rows.
            model.deleteEntryRows("expenseentryentity", deleteIndex.stream().mapToInt(Integer::intValue).toArray());
        }else if(StringUtils.equalsIgnoreCase(detailtype, "biztype_project"))  {
            // Same fill-and-deduplicate pass as the contract branch, but keyed on "entryprojectno"
            // and reading from project application bills, where "acapproveamount", "usedamount"
            // and "balanceamount" map to the total, used and reimbursable amounts.
            entrybillno = dynamicObjectCollection.stream().map(v -> (String) v.get("entryprojectno")).collect(Collectors.toSet());

            DynamicObject[] projectDynamicObjts = BusinessDataServiceHelper.load("er_applyprojectbill",
                    "billno,projectnamedesc,acapproveamount, balanceamount, usedamount,currency,bizdate ",
                    new QFilter[]{new QFilter("billno", "in", entrybillno)});
            Set<String> entryprojectnoFordel = new HashSet<>();
            for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                if (entryprojectnoFordel.contains(dynamicObjectCollection.get(i).get("entryprojectno"))) {
                    deleteIndex.add(i);
                } else {
                    for (int j = 0; j < projectDynamicObjts.length; j++) {
                        if (dynamicObjectCollection.get(i).get("entryprojectno").equals(projectDynamicObjts[j].get("billno"))) {
                            entryprojectnoFordel.add((String) dynamicObjectCollection.get(i).get("entryprojectno"));

                            model.setValue("entryprojectname", projectDynamicObjts[j].get("projectnamedesc"), i);
                            model.setValue("totalamount", projectDynamicObjts[j].get("acapproveamount"), i);
                            model.setValue("expusedamount", projectDynamicObjts[j].get("usedamount"), i);
                            model.setValue("expreimbursableamount", projectDynamicObjts[j].get("balanceamount"), i);
                            model.setValue("entrycurrency", projectDynamicObjts[j].get("currency"), i);
                            model.setValue("signingdate", projectDynamicObjts[j].get("bizdate"), i);

                        }
                    }

                }
            }
            model.deleteEntryRows("expenseentryentity", deleteIndex.stream().mapToInt(Integer::intValue).toArray());
        }else if(StringUtils.equalsIgnoreCase(detailtype,  "biztype_contractestimate"))  {
            entrybillno = dynamicObjectCollection.stream().map(v -> (String) v.get("entrycontractno")).collect(Collectors.toSet());
            String relationcontract = "0";
            if(model.getValue("company") != null){
                relationcontract =  SystemParamterUtil.getRelationContract((Long) ((DynamicObject) this.getModel().getValue("company")).getPkValue());
            }
            if("1".equals(relationcontract)){
                // 加载合同数据
                deleteIndex = ContractUtil.loadErContract(model, entrybillno);
                model.deleteEntryRows("expenseentryentity", deleteIndex.stream().mapToInt(Integer::intValue).toArray());
            }
        }

        // Only bills produced by a push get their header amounts rebuilt from the account entries.
        boolean isPushBill = this.getModel().getDataEntity().getDataEntityState().isPushChanged();
        if(isPushBill){
            DynamicObjectCollection accountentry = model.getDataEntity(true).getDynamicObjectCollection("accountentry");
            // 重新计算申请付款金额
            BigDecimal receiveamount = BigDecimal.ZERO;
            // Example: account rows with receiveamount 100 and 50 set both "loanamount" and
            // "approveamount" to 150.
            for (int i = 0; i < accountentry.size(); i++) {
                receiveamount =  receiveamount.add((BigDecimal)accountentry.get(i).get("receiveamount"));
            }
            // 防止申请付款金额改变数据状态
            boolean ischanged = model.getDataChanged();
            model.setValue("loanamount", receiveamount);
            // 领款金额
            model.setValue("approveamount", receiveamount);
            model.setDataChanged(ischanged);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();

        // Only the first change in the set is used, for both the new value and the row index.
        Object propNewValue = valueSet[0].getNewValue();
        IDataModel model = this.getView().getModel();
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        switch (propName) {
            case "orireceiveamount":
                // The received amount is copied to the row's approved amount. "loanamount" is then
                // rebuilt as the sum of every account row's "receiveamount".
                model.setValue("accapproveamount", (BigDecimal)propNewValue, rowIndex);
                // 计算申请付款金额
                List<DynamicObject> accountentry = model.getDataEntity(true).getDynamicObjectCollection("accountentry");
                BigDecimal receiveamountTotal = AmountChangeUtil.sumAmountBy(accountentry, "receiveamount");
                model.setValue("loanamount", receiveamountTotal);
                break;
            case "accapproveamount":
                BigDecimal expenseAmount = (BigDecimal)model.getValue("orireceiveamount", rowIndex);
                // 控制领款金额不能超过收款金额
                if(expenseAmount.compareTo((BigDecimal)propNewValue) < 0){
                    model.setValue("accapproveamount", expenseAmount, rowIndex);
                    return;
                }
                //1.换算本位币金额
                AmountUtils.refreshCurrAmount(model, (BigDecimal)propNewValue, "accapprovecurramount", "accexchangerate", "accquotetype", rowIndex);
                //计算申请付款金额
                List<DynamicObject> accountentrys = model.getDataEntity(true).getDynamicObjectCollection("accountentry");
                BigDecimal accapprovecurramountTotal = AmountChangeUtil.sumAmountBy(accountentrys, "accapprovecurramount");
                model.setValue("approveamount", accapprovecurramountTotal);
                // 2.本次付款金额
                BigDecimal oriaccpayedamount = (BigDecimal) model.getValue("oriaccpayedamount", rowIndex);
                // Example: approved 80 with 30 already paid leaves 50 unpaid in the original
                // currency.
                model.setValue("oriaccnotpayamount", ((BigDecimal)propNewValue).subtract(oriaccpayedamount), rowIndex);
                // 3.换算本次付款本位币金额
                BigDecimal accpayedamount = (BigDecimal) model.getValue("accpayedamount", rowIndex);
                // Same subtraction in the base currency, using the converted approved amount and
                // "accpayedamount".
                model.setValue("accnotpayamount", ((BigDecimal)model.getValue("accapprovecurramount", rowIndex)).subtract(accpayedamount), rowIndex);
                // 4.计算未付款金额
                BigDecimal accnotpayamount = AmountChangeUtil.sumAmountBy(accountentrys, "accnotpayamount");
                model.setValue("notpayamount", accnotpayamount);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Only deletions from the account entry trigger this. "loanamount" and "approveamount" are
        // rebuilt from the rows that remain.
        if(e.getEntryProp().getName().equals("accountentry")){
            DynamicObjectCollection accountEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("accountentry");
            BigDecimal receiveamountTotal = AmountChangeUtil.sumAmountBy(this.getModel().getDataEntity(true).getDynamicObjectCollection("accountentry"), "receiveamount");
            this.getModel().setValue("loanamount",receiveamountTotal);

            BigDecimal accapprovecurramountTotal = AmountChangeUtil.sumAmountBy(accountEntry, "accapprovecurramount");
            this.getModel().setValue("approveamount", accapprovecurramountTotal);
        }
    }

    /**
     * 单据操作后关闭页面
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String opKey = e.getOperateKey();
        switch (opKey){
            case "confirmstopreim":
                OperationResult opResult = e.getOperationResult();
                // The page closes only after "confirmstopreim" succeeds; a failed operation leaves
                // it open.
                if(opResult.isSuccess()){
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }
}
