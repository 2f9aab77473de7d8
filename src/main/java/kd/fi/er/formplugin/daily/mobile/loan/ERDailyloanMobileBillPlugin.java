/*
 * Drives the mobile loan bill form: hides save and submit on new bills, sets the multi-reimburser
 * flag from the user's personal setting, and keeps page rules, expense amount and repayment date
 * in step with currency and business-date edits. After data binding it checks whether any expense
 * row has a source bill id and caches the result as the string "isDownBill1Flag".
 * beforeDoOperation later reads that flag to block or confirm expense-row deletion.
 * confirmCallBack then re-issues the delete with an option variable so the guard lets it through.
 * A successful submit closes the parent view and reopens the mobile bill list with a refresh
 * request.
 */
package kd.fi.er.formplugin.daily.mobile.loan;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.daily.web.util.TempEncashAmountUtils;

import org.apache.commons.lang3.StringUtils;

/**
 *功能描述：移动端借款单表单插件
 */
public class ERDailyloanMobileBillPlugin extends AbstractMobBillPlugIn implements ClickListener, RowClickEventListener {

    private static final Log logger = LogFactory.getLog(ERDailyloanMobileBillPlugin.class.getName());
    private static final String isDownBill1Flag = "isDownBill1Flag";
    /**
     * Serves both as the confirm dialog's callback id and as the option variable name on the
     * re-issued delete, which is how the second delete pass is told apart from the first.
     */
    private static final String deleteExpenseEntry = "deleteExpenseEntry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"bar_toreimburse", "bar_topubreimburse"});
    }
    @Override
    public void afterCreateNewData(EventObject arg0) {
        super.afterCreateNewData(arg0);
        //初始设置隐藏保存提交按钮
        this.getView().setVisible(false,new String[]{"btn_save","btn_submit"});
        //设置是否多报销人单据
        if(this.getModel().getProperty("ismultireimburser") != null) {
            // Looks up the trip personal setting of the logged-in user; the user id string is
            // parsed to a long for the lookup.
            DynamicObject[] personalSettingInfos = CommonServiceHelper.getTripPersonalSetting(Long.parseLong(RequestContext.get().getUserId()));
            // Only the first setting record is read; a null or empty result leaves the flag false.
            boolean ismultireimburser = personalSettingInfos != null && personalSettingInfos.length > 0 ? personalSettingInfos[0].getBoolean("ismultireimburser") : false;
            this.getModel().setValue("ismultireimburser",ismultireimburser);
        }
    }

    /**加载数据---------------------------------------------------- */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        //初始化显示单据人员信息
        CommonViewControlUtil.initViewUserInfo(this.getModel(), this.getView());
        CoreBaseBillServiceHelper.setFromStatus(this);
    }
    /**字段发生变化---------------------------------------------------- */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if ("currency".equals(propName)) {
            // Page rules are applied before the amount is recomputed, so the amount is set against
            // the layout that matches the new currency.
            CommonViewControlUtil.expensePageRules(this.getModel(), this.getView());
            CommonViewControlUtil.setExpenseAmount(this.getModel(), this.getView());
        } else if ("bizdate".equals(propName)) {
            // Recomputing on every business-date change replaces any repayment date the user
            // entered by hand.
            this.refreshRepaymentDate();
        }
    }
    /**数据绑定结束后---------------------------------------------------- */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        CommonViewControlUtil.expensePageRules(this.getModel(), this.getView());
        //预申请单设置合同页面规则
        if (ErEntityTypeUtils.isPrePayBill(this.getView().getEntityId())) {
            CommonViewControlUtil.contractPageRule(this.getModel(),this.getView(), Boolean.FALSE);
        }

        IFormView view = this.getView();

        // When opened inside a parent (tab) page, this bill's page id goes into the parent's page
        // cache under "billPageId", so the parent can find this view.
        if (view.getParentView() != null) {
            String billPageId = view.getPageId();
            IPageCache parentPageCache = view.getParentView().getService(IPageCache.class);
            parentPageCache.put("billPageId",billPageId);
            logger.info("pageId:" + billPageId + ",view :"+ view.getEntityId());
        }
        //不是预申请单和申请付款单
        if (!ErEntityTypeUtils.isPrePayBill(view.getEntityId()) && !ErEntityTypeUtils.isApplyPayBill(view.getEntityId())) {
            // Stays false unless some expense row links to a source bill; prepay and apply-pay
            // bills skip this check entirely.
            Boolean isDownBill = false;
            int rowCount = this.getModel().getEntryRowCount("expenseentryentity");
            if (rowCount > 0) {
                DynamicObjectCollection expenseEntryColl = this.getModel().getEntryEntity("expenseentryentity");

                // The loop does not stop at the first match; for example, source ids "", "0" and
                // "123" give true because of the third row, and the add button is hidden.
                for (int i = 0; i < rowCount; i++) {
                    DynamicObject expenseEntry = expenseEntryColl.get(i);
                    String sourceBillId = expenseEntry.getString("sourcebillid");
                    if (!sourceBillId.isEmpty() && !"0".equals(sourceBillId)) {
                        isDownBill = true;
                        this.getView().setVisible(false, new String[]{"btn_expense_add"});
                    }
                }

            }
            // Stored as "true" or "false" for beforeDoOperation to read; this method writes
            // nothing for prepay and apply-pay bills, so a blank value there lets deletion pass
            // the guard.
            this.getPageCache().put("isDownBill1Flag", String.valueOf(isDownBill));
            String billStatus = (String)this.getModel().getValue("billstatus");
            //如果是下游单据，且单据为暂存，显示人员三字段信息
            if (isDownBill && StringUtils.equals("A", billStatus)) {
                CommonViewControlUtil.initViewUserInfo(this.getModel(), this.getView());
            }

            // Only an empty repayment date is filled, and only on downstream bills; an existing
            // date is kept.
            if (this.getModel().getValue("repaymentdate") == null && isDownBill) {
                this.refreshRepaymentDate();
            }
            // 单据变更导致，重算费用的已冲账金额
            if (this.getModel().getDataEntity().getDataEntityState().isPushChanged()) {
                // 单据币别变更，刷新 核销信息页签的已冲账金额字段
                String isgetaccountcurrency = "0";
                // Without a company the setting stays "0", so "iscurrency" is left unchanged.
                if(this.getModel().getValue("company") != null)
                {
                    isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long)((DynamicObject)this.getModel().getValue("company")).getPkValue());
                }
                if ("1".equals(isgetaccountcurrency)) {
                    this.getModel().setValue("iscurrency", Boolean.TRUE);
                }

                // Received amount is refreshed before the encashed amount is fetched, which is the
                // order these two helpers run in.
                TempEncashAmountUtils.loan_refreshReceiveAmount(this.getModel());
                TempEncashAmountUtils.loan_getEncashedAmount(this.getModel());
            }
        }
    }

    private void refreshRepaymentDate() {
        // Writes the value computed from the current model, so it reflects whatever business date
        // and other fields the model holds at call time.
        this.getModel().setValue("repaymentdate", CoreBaseBillServiceHelper.computeRepaymentDate(this.getModel()));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is cast to FormOperate for every operation; the delete branch further casts
        // it to DeleteEntry.
        String operateKey = ((FormOperate)args.getSource()).getOperateKey();

        if ("deleteexpeentry".equals(operateKey)) {
            RefObject<String> afterConfirm = new RefObject();
            // On the first pass the variable is absent and the guard runs; the pass started from
            // confirmCallBack carries the variable, so deletion proceeds. Only the presence of the
            // variable is checked, not its value.
            if (!((DeleteEntry)args.getSource()).getOption().tryGetVariableValue(deleteExpenseEntry, afterConfirm)) {
                String isDownBill = this.getPageCache().get("isDownBill1Flag");
                if (StringUtils.isNotBlank(isDownBill) && "true".equalsIgnoreCase(isDownBill)) {
                    // With two or more rows the user is asked to confirm; with one row (or none) a
                    // tip is shown and the row cannot be deleted.
                    if (this.getModel().getEntryRowCount("expenseentryentity") > 1) {
                        this.getView().showConfirm(ResManager.loadKDString("费用申请下推的借款单，删除分录后不能再新增分录，请确认是否需要删除？", "ERDailyloanMobileBillPlugin_1", "fi-er-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(deleteExpenseEntry));
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("关联生成的借款单最后一条分录不可删除。", "ERDailyloanMobileBillPlugin_2", "fi-er-formplugin", new Object[0]));
                    }

                    // The operation is cancelled in both branches; the actual delete only happens
                    // when confirmCallBack invokes it again.
                    args.setCancel(true);
                }
            }
        }
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes answer to this callback id re-runs the delete; any other answer leaves the
        // rows as they are.
        if (deleteExpenseEntry.equalsIgnoreCase(messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(deleteExpenseEntry, "true");
            this.getView().invokeOperation("deleteexpeentry", operateOption);
        }

    }
    /**执行之后---------------------------------------------------- */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        IOperationResult result = afterDoOperationEventArgs.getOperationResult();
        IFormView view = this.getView();
        switch (key) {
            case "submit":
                // Failed submits, prepay bills and apply-pay bills stay on the form.
                if (!result.isSuccess() ||
                        ErEntityTypeUtils.isPrePayBill(view.getEntityId()) ||
                        ErEntityTypeUtils.isApplyPayBill(view.getEntityId()))
                    break;

                IFormView parentView = view.getParentView();
                if (parentView != null) {
                    // The parent is closed first and its actions are then sent through this view,
                    // so the close is applied along with this view's response.
                    parentView.close();
                    view.sendFormAction(parentView);
                }

                //提交后返回列表
                BillShowParameter billShowParameter = (BillShowParameter)view.getFormShowParameter();
                //新增、提交或者编辑
                if (billShowParameter.getBillStatus().getValue() == BillOperationStatus.ADDNEW.getValue() ||
                        billShowParameter.getBillStatus().getValue() == BillOperationStatus.SUBMIT.getValue() ||
                        billShowParameter.getBillStatus().getValue() == BillOperationStatus.EDIT.getValue()) {

                    // The list opens for this bill's entity with a fixed mobile template, and
                    // custom parameter need_refresh "Y" asks it to reload. Views in any other
                    // status, such as view-only, do not open it.
                    Map<String, Object> paramMap = new HashMap<>(2);
                    paramMap.put("formId", this.getView().getEntityId());
                    paramMap.put("templateId", "er_dlbill_mobtemplate");
                    Map<String, Object> customParam = new HashMap<>(1);
                    customParam.put("need_refresh", "Y");

                    paramMap.put("customParam", customParam);

                    ShowPageUtils.showMobileBillList(paramMap, this);
                }
        }
    }
}
