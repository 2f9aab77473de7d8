/*
 * Drives the mobile form of a daily expense application bill, from loading and display through
 * saving, submitting and pushing to reimbursement. After load it sets up user information and the
 * form status; after binding it records its page id in the parent page's cache and applies the
 * page rules. Before save or submit it rebuilds the header amounts from the expense entries, and
 * submit first checks the reason and the entry count. Reimbursement is blocked when the entries
 * use more than one currency or when a loan bill already follows this bill. After a successful
 * submit it closes the parent view and may reopen the mobile list with a refresh flag; after a
 * copy it clears the approval record in the tab container.
 */
package kd.fi.er.formplugin.daily.mobile.apply;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.component.ApprovalRecord;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.BotpDrawServiceUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 日常费用申请单移动端表单插件
 */
public class ERDailyExpenseApplyMobPlugin extends AbstractMobBillPlugIn {

    private static final Log logger = LogFactory.getLog(ERDailyExpenseApplyMobPlugin.class);


    @Override
    public void registerListener(EventObject e) {
        // Only the reimburse toolbar item is registered here, so beforeClick below only sees
        // clicks from that item and from listeners the base class adds.
        super.registerListener(e);
        this.addClickListeners(new String[]{"bar_toreimburse"});
    }


    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        CommonViewControlUtil.initViewUserInfo(this.getModel(), this.getView());
        // Runs after the user info setup so the status is set on a model that already has its user
        // fields filled in.
        CoreBaseBillServiceHelper.setFromStatus(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Publishes this bill's page id into the parent's page cache under "billPageId", so the
        // parent container can reach this page. Nothing is stored when the form is opened without
        // a parent.
        if (view.getParentView() != null) {
            String billPageId = view.getPageId();
            IPageCache parentPageCache = view.getParentView().getService(IPageCache.class);
            parentPageCache.put("billPageId", billPageId);
        }

        CommonViewControlUtil.expensePageRules(model, view);

        model.getDataEntity().getDataEntityState().getFromDatabase();
    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "bar_toreimburse":
                // getDataEntity(true) asks for the full entity so the entry collection and each
                // entry's currency are loaded before they are read.
                DynamicObjectCollection billExpeEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
                if (billExpeEntry != null && billExpeEntry.size() > 0) {
                    // Each expense entry maps to its currency id, and an entry without a currency
                    // maps to 0. For example, entries with currencies 1, 1 and 2 give {1, 2}, and
                    // one entry with currency 1 plus one without give {1, 0}; either set has two
                    // members, so the click is cancelled.
                    Set<Long> currencyIdSet = (Set) billExpeEntry.stream().map((entry) -> {
                        return entry.getDynamicObject("entrycurrency") != null ? (Long) entry.getDynamicObject("entrycurrency").getPkValue() : 0L;
                    }).collect(Collectors.toSet());
                    if (currencyIdSet != null && currencyIdSet.size() > 1) {
                        this.getView().showErrorNotification(ResManager.loadKDString("费用申请单存在多个币种，移动端不支持多币种报销，请前往PC端进行报销。", "ERDailyExpenseApplyMobPlugin_0", "fi-er-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                    break;
                }
            default:
        }

    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        // Only a change to the header currency recomputes the expense amounts; changes to other
        // fields pass through to the base class only.
        if ("currency".equals(propName)) {
            CommonViewControlUtil.setExpenseAmount(this.getModel(), this.getView());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        switch (operateKey) {
            case "save":
                this.refreshBillAmount();
                break;
            case "submit":
                // validata already sets the cancel flag on args. When it returns true, the method
                // stops here so a rejected submit does not rewrite the header amounts.
                boolean validata = this.validata(args);
                if (validata) {
                    return;
                }

                this.refreshBillAmount();
                break;
            case "reimburse":
                Map<Long, String> map = new HashMap(4);
                // The map holds just this bill's id and bill number, because existDownBill takes a
                // map of bills. String.format prints map.values() as a collection, so a bill
                // numbered X appears as "[X]" in the message.
                map.put(Long.parseLong(this.getModel().getDataEntity().getPkValue().toString()), (String) this.getModel().getValue("billno"));
                boolean flag = BotpDrawServiceUtil.existDownBill(map, "er_dailyapplybill", "er_dailyloanbill");
                if (flag) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s关联有借款，请从对应借款单下推。", "ERDailyExpenseApplyMobPlugin_4", "fi-er-formplugin", new Object[0]), map.values()));
                }
            default:
        }

    }

    /**
     * Both checks always run, so a bill with a blank reason and no entries shows both tips before
     * the operation is cancelled. Returns true when the submit must stop.
     */
    private boolean validata(BeforeDoOperationEventArgs args) {
        boolean cancel = false;
        Object description = this.getModel().getValue("description");
        if (description == null || StringUtils.isBlank(description.toString())) {
            this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“事由”。", "ERDailyExpenseApplyMobPlugin_1", "fi-er-formplugin", new Object[0]));
            cancel = true;
        }

        int expenseRowCount = this.getModel().getEntryRowCount("expenseentryentity");
        if (expenseRowCount < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入申请明细。", "ERDailyExpenseApplyMobPlugin_2", "fi-er-formplugin", new Object[0]));
            cancel = true;
        }

        args.setCancel(cancel);
        return cancel;
    }

    /**
     * applyamount comes from the entries' currexpenseamount field, and the approved amount comes
     * from expeapprovecurramount. The approved figure is then written to approveamount,
     * balanceamount and billcanloanamount, so all three start out equal after every save or
     * submit.
     */
    private void refreshBillAmount() {
        IDataModel dataModel = this.getModel();
        BigDecimal applyAmount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity", "currexpenseamount");
        dataModel.setValue("applyamount", applyAmount);
        BigDecimal expeAmount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity", "expeapprovecurramount");
        dataModel.setValue("approveamount", expeAmount);
        dataModel.setValue("balanceamount", expeAmount);
        dataModel.setValue("billcanloanamount", expeAmount);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        IOperationResult result = afterDoOperationEventArgs.getOperationResult();
        // Nothing runs when the operation produced no result, and failed results also do nothing.
        if (result == null) {
            return;
        }
        if (result.isSuccess()) {
            String key = afterDoOperationEventArgs.getOperateKey();
            IFormView view = this.getView();
            IFormView parentView = view.getParentView();
            switch (key) {
                case "submit":
                    if (parentView != null) {
                        // The parent view is closed, and sendFormAction then pushes that pending
                        // action to the client, since this view makes the change on the parent's
                        // behalf.
                        view.getParentView().close();
                        view.sendFormAction(view.getParentView());
                    }
                    String formID = view.getEntityId();
                    // Reimbursement-control application bills stop here and do not reopen the
                    // mobile list.
                    if (ErEntityTypeUtils.isReimCtlApplyBill(formID)) {
                        return;
                    }

                    BillShowParameter billShowParameter = (BillShowParameter) view.getFormShowParameter();
                    // The list is reopened only when the form was opened in add, submit or edit
                    // status. The need_refresh flag set to "Y" is passed in customParam for the
                    // list page to act on.
                    if (billShowParameter.getBillStatus().getValue() == BillOperationStatus.ADDNEW.getValue()
                            || billShowParameter.getBillStatus().getValue() == BillOperationStatus.SUBMIT.getValue()
                            || billShowParameter.getBillStatus().getValue() == BillOperationStatus.EDIT.getValue()) {
                        Map<String, Object> paramMap = new HashMap(2);
                        paramMap.put("formId", formID);
                        paramMap.put("templateId", "er_dapplybill_mobtemplate");
                        Map<String, Object> customPar = new HashMap(1);
                        customPar.put("need_refresh", "Y");
                        paramMap.put("customParam", customPar);
                        ShowPageUtils.showMobileBillList(paramMap, this);
                    }
                    break;
                case "copy":
                    // Only applies when this bill sits inside the er_dlbill_tabap container. The
                    // copied bill must not carry the source bill's approval history, so the record
                    // control's data is set to null, redrawn, and the action is sent to the
                    // parent.
                    if (parentView != null && StringUtils.equalsIgnoreCase((parentView).getEntityId(), "er_dlbill_tabap")) {
                        ApprovalRecord approvalRecord = (ApprovalRecord) parentView.getControl("approvalrecordap");
                        approvalRecord.setArData(null);
                        parentView.updateView("approvalrecordap");
                        view.sendFormAction(parentView);
                    }
                default:
            }
        }

    }

}
