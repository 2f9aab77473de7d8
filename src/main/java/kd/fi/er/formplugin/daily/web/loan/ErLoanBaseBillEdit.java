/*
 * Form plugin for loan and prepay bills. It keeps the approved amounts, totals, exchange rates and
 * repayment date consistent as fields change. afterBindData sets up the default account row and
 * the displayed total, then shows or locks controls depending on whether any expense row came from
 * a source bill. Deleting expense rows on such a pushed bill is intercepted in beforeDoOperation
 * and confirmed by the user; confirmCallBack then re-issues the delete with an option flag so the
 * second pass is not intercepted. The page cache holds the currency sign and an isByCode marker
 * that refreshApproveOriAmount reads.
 */
package kd.fi.er.formplugin.daily.web.loan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.daily.web.AbstractExpenseBaseBillPlugin;
import kd.fi.er.formplugin.daily.web.util.TempEncashAmountUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class ErLoanBaseBillEdit extends AbstractExpenseBaseBillPlugin {
    private static Log logger = LogFactory.getLog(ErLoanBaseBillEdit.class);
    /**
     * Suffix appended to the current request's trace id. refreshApproveOriAmount stops when page
     * cache key isByCode holds that combined value, so the marker only matches within the same
     * trace.
     */
    private static String MODIFYBYCODE = "modifyByCode";
    /**
     * Serves as both the confirm callback id and the operate-option variable name that marks a
     * re-issued delete as already confirmed.
     */
    private static final String deleteExpenseEntry = "deleteExpenseEntry";

    @Override
    // 新增数据加载完成事件
    public void afterCreateNewData(EventObject arg0) {
        super.afterCreateNewData(arg0);
    }

    /**
     * 加载数据时刷新本次归还/核销金额显示，并初始化账户分录与下推单据的界面状态
     *
     * @param e 绑定数据事件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        IDataModel model = this.getModel();
        // The dirty flag is captured before the setValue calls below, so a bill that was unchanged
        // on load can be marked unchanged again at the end.
        boolean dataChange = model.getDataChanged();

        // 刷新 本次归还总额 & 本次核销总额
        setPayAmountLabel(model);

        // 单据状态
        String status = (String) model.getValue("billstatus");
        // 获取系统参数[核算管理，提单是否携带账户币别]
        String isgetaccountcurrency = "0";
        // Without a company the parameter stays "0", which lets the default account row take the
        // bill currency.
        if (this.getModel().getValue("company") != null) {
            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency(
                (Long) ((DynamicObject) model.getValue("company")).getPkValue());
        }
        if ("A".equals(status) || "D".equals(status)) {
            int entryRowCount = this.getModel().getEntryRowCount("accountentry");
            // With no account rows, a default row is created and its original and received amounts
            // on row 0 are both set to loanamount.
            if (entryRowCount < 1) {
                CoreBaseBillServiceHelper.initDefaultAccountEntry(model);
                BigDecimal payAmount = (BigDecimal) this.getModel().getValue("loanamount");
                this.getModel().setValue("orireceiveamount", payAmount, 0);
                this.getModel().setValue("receiveamount", payAmount, 0);
            }
            // 没初始化账户明细行时，为默认行带出账户币别
            if (model.getEntryRowCount("accountentry") == 1 && model.getValue("accountcurrency", 0) == null
                    && "0".equals(isgetaccountcurrency)) {
                DynamicObject currency = (DynamicObject) model.getValue("currency");
                model.setValue("accountcurrency", currency == null ? null : currency.getPkValue(), 0);
            }
        }

        //拉单
        if (this.getModel().getDataEntity().getDataEntityState().isPushChanged()
            || Boolean.TRUE.equals((Boolean) this.getView().getFormShowParameter().getCustomParam("iscopy"))) {
            // 刷新费用分录信息
            DynamicObjectCollection expense =
                model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
            // The existing value is written back outside init, so the model sees a change from 0
            // to the old value on row 0 only. That change reaches propertyChanged's
            // expeapprovecurramount branch, which recalculates the row and the totals.
            if (expense != null && expense.size() > 0) {
                // 先静默置零再写回原值，以触发金额联动
                BigDecimal approveCurrAmountOld = (BigDecimal) model.getValue("expeapprovecurramount", 0);
                model.beginInit();
                model.setValue("expeapprovecurramount", 0, 0);
                model.endInit();
                model.setValue("expeapprovecurramount", approveCurrAmountOld, 0);
            }
        }

        // Pushed bills that are not prepay bills hide the add, copy and import buttons and lock
        // iscurrency; all other bills show and enable them. isDownBill also locks entrycurrency on
        // each sourced row as a side effect.
        if (isDownBill() && !ErEntityTypeUtils.isPrePayBill(this.getView().getEntityId())) {//预付单是暂时隐藏
            this.getView().setVisible(false, new String[] {"addloancheck1"});
            this.getView().setVisible(false, new String[] {"bar_copyentry"});
            this.getView().setVisible(false, new String[] {"bar_entryimport"});
            this.getView().setEnable(Boolean.FALSE, new String[] {"iscurrency"});
        } else {
            this.getView().setVisible(true, new String[] {"addloancheck1"});
            this.getView().setVisible(true, new String[] {"bar_copyentry"});
            this.getView().setVisible(true, new String[] {"bar_entryimport"});
            this.getView().setEnable(Boolean.TRUE, new String[] {"iscurrency"});
        }
        // The repayment date is only filled when it is still empty and the bill was pushed.
        if (this.getModel().getValue("repaymentdate") == null && isDownBill()) {
            refreshRepaymentDate();
        }
        if (!dataChange) {
            model.setDataChanged(dataChange);
        }
    }

    // 刷新还款日
    private void refreshRepaymentDate() {
        // Also reached from propertyChanged when bizdate or company change, so the date follows
        // those fields.
        this.getModel().setValue("repaymentdate", CoreBaseBillServiceHelper.computeRepaymentDate(this.getModel()));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 不校验前端数据实体，显示DB数据则不弹出修改提示信息
        e.setSkipNoField(Boolean.TRUE);
    }

    private void setPayAmountLabel(IDataModel dataModel) {
        Label signLabel = this.getControl("label_sign");
        // The total is read from approveamount. With a currency it is rounded HALF_UP to
        // amtprecision, e.g. 12.345 at precision 2 gives 12.35. Without a currency, precision 4
        // and an empty sign are used.
        BigDecimal payAmount = (BigDecimal) dataModel.getValue("approveamount");
        String currencySign = "";
        int amountPrecition = 4;
        DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
        if (currency != null) {
            currencySign = currency.getString("sign");
            amountPrecition = currency.getInt("amtprecision");
            payAmount = payAmount.setScale(amountPrecition, RoundingMode.HALF_UP);// 根据精度四舍五入
        }
        String formatMoneyByUser =
            AmountUtils.formatMoneyByUser(Long.valueOf(RequestContext.get().getUserId()), currencySign, amountPrecition, payAmount);

        Label amountLabel = this.getControl("totalencashamountlabel");
        // 缓存币别符号
        this.getPageCache().put("cueerncy_sign", currencySign);
        signLabel.setText("");
        amountLabel.setText(formatMoneyByUser);
    }

    /**
     * 属性变化事件
     *
     * @param e 属性变化事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel dataModel = this.getModel();
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is read, so the new value and row index both come
        // from valueSet[0].
        Object propValue = valueSet[0].getNewValue();
        int rowIndex = valueSet[0].getRowIndex();
        switch (propName) {
            case "currexpenseamount":
                // 当原币申请金额变化时，将原币申请金额更新至本位币申请金额
                dataModel.setValue("expeapproveamount", dataModel.getValue("expenseamount", rowIndex), rowIndex);
                dataModel.setValue("expeapprovecurramount", propValue, rowIndex);
                break;
            case "entrycurrency":// 币别
                // Writes exchangerate and expquotetype for the changed row.
                refreshExchangeRate(dataModel, (DynamicObject) propValue, "exchangerate", "expquotetype", rowIndex);
                break;

            case "expeapprovecurramount": // 批准原币金额
                // Row-level conversion runs first, then the bill total and label are refreshed,
                // and only then the received amount.
                refreshApproveOriAmount(rowIndex);
                refreshBillAmount(dataModel);
                refreshReceiveAmount(dataModel);
                break;

            case "bizdate":
            case "company":
                this.refreshRepaymentDate();
                break;
            case "currency":// 币别
                refreshBillAmount(dataModel);
                // 日常借款单：修改带出后的关联类型默认值
                String billtype = dataModel.getDataEntityType().getName();

                // For daily loan bills, a related type of relatedtype_project is reset to
                // relatedtype_other after a currency change.
                if (ErEntityTypeUtils.isDailyLoanBill(billtype)) {
                    Object relatedbizType = dataModel.getValue("relatedbiz");// 关联类型
                    if ("relatedtype_project".equals(relatedbizType)) {// 当关联类型等于项目时，改为其他
                        dataModel.setValue("relatedbiz", "relatedtype_other");
                    }
                }
                break;
            default:
                break;
        }
    }

    private void refreshApproveOriAmount(int rowIndex) {
        IFormView view = this.getView();
        IPageCache pageCache = view.getPageCache();
        String traceId = RequestContext.get().getTraceId();
        String isByCode = traceId + MODIFYBYCODE;
        // Runs only for SSC or SCENE views. It also stops when this trace's isByCode marker is
        // set.
        if ((!CommonServiceHelper.isSSC(view) && !CommonServiceHelper.isSCENE(view)) || isByCode.equals(pageCache.get("isByCode"))) {
            return;
        }
        IDataModel dataModel = this.getModel();
        BigDecimal approveAmount = (BigDecimal) dataModel.getValue("expeapprovecurramount", rowIndex);
        BigDecimal exchangeRate = (BigDecimal) dataModel.getValue("exchangerate", rowIndex);// 折本汇率
        // A null rate, or one whose magnitude is below 1E-8 (BigDecimal.valueOf(10.0E-9)), is
        // treated as 1. For example, a rate of 0 becomes 1.
        exchangeRate = exchangeRate == null || exchangeRate.abs().compareTo(BigDecimal.valueOf(10.0E-9)) < 0 ? BigDecimal.ONE : exchangeRate;
        String quoteType = ObjectUtils.defaultIfNull((String) dataModel.getValue("expquotetype", rowIndex), "0");

        DynamicObject entrycurrency = (DynamicObject) dataModel.getValue("entrycurrency", rowIndex);
        // Converts with the row rate, the entry currency's precision and the quote type, which
        // defaults to "0" when null.
        BigDecimal approveAmountOri =
            AmountUtils.getOriAmount(approveAmount, exchangeRate, AmountUtils.getCurrencyPrecision(entrycurrency.getPkValue()), quoteType);
        // The write is done inside init so it raises no further property change. updateView is
        // then needed so the client shows the new value.
        dataModel.beginInit();
        dataModel.setValue("expeapproveamount", approveAmountOri, rowIndex);
        dataModel.endInit();
        view.updateView("expeapproveamount", rowIndex);

    }

    // 币别改变，更新汇率和标价方式
    private void refreshExchangeRate(IDataModel model, DynamicObject entryCurrency, String exRateFiledKey, String exchangeTypeFieldKey,
        int rowIndex) {
        BigDecimal exchangeRate = BigDecimal.ONE;
        String quoteType = "0";// 默认是直接标价法
        // 单据币种
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        // 公司
        DynamicObject company = (DynamicObject) model.getValue("company");
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
        Map<String, Object> exchangerateAndQuoteType = null;
        if (entryCurrency != null && currency != null && company != null) {
            Long srcCurrencyId = (Long) entryCurrency.getPkValue();
            Long targetCurrencyId = (Long) currency.getPkValue();
            exchangerateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(company, costCompany, srcCurrencyId,
                targetCurrencyId, model);
            exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) exchangerateAndQuoteType.get("exchangeRate"), BigDecimal.ZERO);
            quoteType = ObjectUtils.defaultIfNull((String) exchangerateAndQuoteType.get("quoteType"), "0");
        }

        if (StringUtils.isNotEmpty(quoteType)) {
            model.setValue(exchangeTypeFieldKey, quoteType, rowIndex);
        }
        model.setValue(exRateFiledKey, exchangeRate, rowIndex);
    }

    /**
     * 归还/核销合计 / 本次归还/核销合计 减去 所有行的（本次归还/核销 单据本位币金额*汇率）
     *
     * @param dataModel
     */
    private void refreshReceiveAmount(IDataModel dataModel) {
        // Delegates to TempEncashAmountUtils, which recomputes the receive totals from the expense
        // rows.
        TempEncashAmountUtils.loan_refreshReceiveAmount(dataModel);
    }

    /**
     * 可归还(核销)金额 赋值给 本次归还(核销)金额
     *
     * @param model
     */
    private void refreshBillAmount(IDataModel model) {
        // Recomputes the encashed totals and then redraws the amount label from the updated
        // approveamount.
        TempEncashAmountUtils.loan_getEncashedAmount(model);
        setPayAmountLabel(model);
    }

    /**
     * 删除费用分录行后，刷新归还/核销金额
     *
     * @param e
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);

        String entryName = e.getEntryProp().getName();
        IDataModel dataModel = this.getModel();

        switch (entryName) {

            // Row deletion refreshes the receive totals before the bill total and label.
            case "expenseentryentity":// 删除费用明细行
                // 刷新归还合计 & 刷新核销合计
                refreshReceiveAmount(dataModel);
                this.refreshBillAmount(dataModel);

                break;
        }
    }

    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        super.afterDeleteEntry(e);
        String name = e.getEntryProp().getName();
        // Whole-entry deletion uses the same refresh order as afterDeleteRow.
        if ("expenseentryentity".equals(name)) {
            // 刷新归还合计和差异
            this.refreshReceiveAmount(this.getModel());
            // 刷新本次归还总额 & 本次核销总额
            this.refreshBillAmount(this.getModel());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object optype = args.getSource();
        if (optype == null) {
            return;
        }
        // Save and Submit refresh the bill total unless the status is G. Submit also writes the
        // execution amounts, which only affects prepay bills.
        if (optype instanceof Save || optype instanceof Submit) {
            if (!"G".equals(this.getModel().getValue("billstatus"))) {
                this.refreshBillAmount(this.getModel());
            }
            //关联生成报销单，计算执行金额
            if (optype instanceof Submit) {
                refreshNonPayAmount(this.getModel());
            }
        }
        // Prepay bills return here, so their expense-row deletes are never intercepted.
        if (ErEntityTypeUtils.isPrePayBill(this.getView().getEntityId())) { //预付单暂时不处理
            return;
        }
        if (optype instanceof DeleteEntry) {
            // 确认删除后再次触发的操作带有该标记，不再拦截
            RefObject<String> afterConfirm = new RefObject<>();
            // The variable is present only on the delete re-issued by confirmCallBack, so that
            // pass goes through unchecked.
            if (!((DeleteEntry) optype).getOption().tryGetVariableValue(deleteExpenseEntry, afterConfirm)) {
                // 只处理删除费用分录的情况
                if ("expenseentryentity".equals((String) (((DeleteEntry) optype).getParameter().get("entryId")))) {
                    // On a pushed bill the original delete is always cancelled. With more than one
                    // row the user is asked to confirm. With a single row a message is shown
                    // instead and the row cannot be deleted.
                    if (isDownBill()) {
                        if (this.getModel().getEntryRowCount("expenseentryentity") > 1)
                            getView().showConfirm(ResManager
                                            .loadKDString("\u8d39\u7528\u7533\u8bf7\u4e0b\u63a8\u7684\u501f\u6b3e\u5355\uff0c\u5220\u9664\u5206\u5f55\u540e\u4e0d\u80fd\u518d\u65b0\u589e\u5206\u5f55\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u9700\u8981\u5220\u9664\uff1f", "ErLoanBaseBillEdit_0", "fi-er-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                                    new ConfirmCallBackListener(deleteExpenseEntry));
                        else
                            this.getView().showMessage(
                                    ResManager.loadKDString("\u5173\u8054\u751f\u6210\u7684\u501f\u6b3e\u5355\u6700\u540e\u4e00\u6761\u5206\u5f55\u4e0d\u53ef\u5220\u9664\u3002",
                                            "ErLoanBaseBillEdit_1", "fi-er-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes answer on this callback id, compared ignoring case, continues the delete.
        if (deleteExpenseEntry.equalsIgnoreCase(messageBoxClosedEvent.getCallBackId())
            && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(deleteExpenseEntry, "true");
            // Re-runs the delete through operation deleteexpeentry, carrying the flag that
            // beforeDoOperation checks.
            this.getView().invokeOperation("deleteexpeentry", operateOption);
        }
    }

	/**
	 * A bill counts as pushed when any expense row has a non-empty source bill id other than "0".
	 * Prepay bills read wbsrcbillid and other bills read sourcebillid. The loop does not stop at
	 * the first match, so every sourced row gets its entrycurrency locked. An empty collection
	 * returns false.
	 */
	private boolean isDownBill() {
		boolean isDownBill = false;// 默认未下推
		DynamicObjectCollection expenseEntryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
		int rowCount = expenseEntryColl.size();
		if (rowCount == 0)
			return false;
		// 判断是否有分录来源于费用申请单
        for (int i = 0; i < rowCount; i++) {
            DynamicObject expenseEntry = expenseEntryColl.get(i);
            String sourceBillId;
            if (ErEntityTypeUtils.isPrePayBill(this.getView().getEntityId())) {
                sourceBillId = expenseEntry.getString("wbsrcbillid");
            } else {
                sourceBillId = expenseEntry.getString("sourcebillid");
            }
            if (!sourceBillId.isEmpty() && !"0".equals(sourceBillId)) {
                isDownBill = true;
                this.getView().setEnable(Boolean.FALSE, i, new String[] {"entrycurrency"});
            }
        }

        return isDownBill;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // On pushed bills, the expense item, project and cost department selectors are switched to
        // single selection.
        if (this.isDownBill()) {
            BasedataEdit expenseItem = (BasedataEdit) this.getView().getControl("expenseitem");
            expenseItem.setF7MultipleSelect(false);
            BasedataEdit project = (BasedataEdit) this.getView().getControl("std_project");
            project.setF7MultipleSelect(false);
            //费用承担部门设置单选
            OrgEdit orgEdit = this.getControl("entrycostdept");
            if (orgEdit != null) {
                // The department selector is limited through a listener that turns off
                // multi-select on each list it opens.
                orgEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
                    @Override
                    public void beforeF7Select(BeforeF7SelectEvent arg0) {
                        ListShowParameter parameter = (ListShowParameter) arg0.getFormShowParameter();
                        parameter.setMultiSelect(false);
                    }
                });
            }

        }

    }

    /**
     * 预付单提交时，将批准原币金额写入执行金额
     *
     * @param dataModel
     */
    private void refreshNonPayAmount(IDataModel dataModel) {
        // Only prepay bills are affected: each row's expeapprovecurramount is copied into
        // expnonpayamount on the same row index.
        if (ErEntityTypeUtils.isPrePayBill(dataModel.getDataEntityType().getName())) {
            DynamicObjectCollection expenseList = dataModel.getEntryEntity("expenseentryentity");
            if (expenseList != null && !expenseList.isEmpty()) {
                for (int i = 0; i < expenseList.size(); i++) {
                    BigDecimal expeapprovecurramount = expenseList.get(i).getBigDecimal("expeapprovecurramount");
                    //expnonpayamount：执行金额
                    dataModel.setValue("expnonpayamount", expeapprovecurramount, i);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String opKey = e.getOperateKey();
        switch (opKey) {
            case "confirmstopreim":
                OperationResult opResult = e.getOperationResult();
                boolean result = opResult.isSuccess();
                // The view closes only when the confirmstopreim operation succeeds; other
                // operation keys do nothing here.
                if (result) {
                    this.getView().close();
                }
                break;
        }
    }

}
