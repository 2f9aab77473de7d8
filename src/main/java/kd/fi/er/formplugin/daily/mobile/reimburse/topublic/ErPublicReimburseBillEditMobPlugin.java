/*
 * Mobile edit plugin for a public reimbursement bill, centred on payee selection. Tapping the
 * payee panel opens a picker page seeded from the first account row. The picker's result is
 * written back into that row, and the bank and account labels are then rebuilt. On bind, bills
 * that came from a push have their pay amount rebuilt from approved amounts and their receive
 * amounts refreshed. Changes to company, currency or the bill payer reset the account rows or
 * recompute offset, write-off and head amounts. Editing the payee is allowed only while the bill
 * status is one of the editable codes.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse.topublic;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.daily.reimburse.topublic.AccountInfo;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.pub.PublicUpBillUtil;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ReimburseUtils;
import kd.fi.er.common.PayerTypeEnum;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.mobile.common.CommonUtilHelper;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.daily.web.reimburse.ErReimburseBaseBillEdit;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;
import kd.fi.er.formplugin.mobile.amount.query.AmountQueryAndReimburseForMobUtils;
import kd.fi.er.formplugin.publicbiz.bill.common.ChangedAccountByPayer;
import kd.fi.er.formplugin.util.OffsetUtils;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 对公报销单移动端编辑
 */
public class ErPublicReimburseBillEditMobPlugin extends AbstractMobBillPlugIn {

    private static Log logger = LogFactory.getLog(ErPublicReimburseBillEditMobPlugin.class);
    private static String PAYERACCOUNT_FLEX = "payeraccount_flex";
    private static String BANK_LABEL = "payer_label";
    private static String ACCOUNT_LABEL = "account_label";
    private static String NEXT_IMG = "payer_next_img";
    /**
     * Bill statuses in which the payee may still be changed. Any other status hides the arrow and
     * disables the panel.
     */
    private static String[] EDITSTATUS = new String[]{"A", "D"};

    /**
     * 注册事件监听
     *
     * @param evt
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        this.addClickListeners(PAYERACCOUNT_FLEX);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        // Loaded bills show their first account row in the labels.
        this.fillAccountShowInfo();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        IFormView thisview = this.getView();
        IDataModel dataModel = this.getModel();

        // 非待提交单据不能修改
        String billstatus = (String) getModel().getValue("billstatus");
        if (!Arrays.asList(EDITSTATUS).contains(billstatus)) {
            thisview.setVisible(false, NEXT_IMG);
            thisview.setEnable(false, PAYERACCOUNT_FLEX);
        }

        // The page-cache flag makes this block run only once per page. If copied page data is
        // cached, the label fill is skipped once and the marker is removed.
        if (StringUtils.isBlank(this.getPageCache().get("isFirst"))) {
            this.getPageCache().put("isFirst", "true");

            String pageCopyData = this.getPageCache().get("pageCopyData");
            if (StringUtils.isEmpty(pageCopyData)) {
                this.fillAccountShowInfo();
            } else {
                this.getPageCache().remove("pageCopyData");
            }
        }

        String formId = thisview.getEntityId();
        if (ErEntityTypeUtils.isPublicReimburseBill(formId)) {
            DynamicObject billpayer = (DynamicObject) this.getModel().getValue("billpayerid");
            if (billpayer != null) {
                ChangedAccountByPayer.setTotalbillPayeramountLab(this.getModel(), this.getView(), billpayer);
            }

            // 下推生成的单据，补充刷新核定金额及收款金额
            if (dataModel.getDataEntity().getDataEntityState().isPushChanged()) {
                // 费用明细
                DynamicObjectCollection expense = dataModel.getEntryEntity("expenseentryentity");
                if (expense != null && expense.size() > 0) {
                    BigDecimal totalAmount = BigDecimal.ZERO;
                    // Sums the approved currency amount of every expense row. For example, rows of
                    // 100 and 50.5 set payamount to 150.5.
                    for (int i = 0; i < expense.size(); i++) {
                        // 核定金额
                        BigDecimal approveCurrAmount = (BigDecimal) dataModel.getValue("expeapprovecurramount", i);
                        totalAmount = totalAmount.add(approveCurrAmount);
                    }
                    // 核定金额总计
                    this.getModel().setValue("payamount", totalAmount);
                } else {
                    // 多出了多余的收款明细应该将其删除，对于移动端来说如果费用明细为空是不应该有收款明细数据的，且此场景收款账户币种为空，针对收款分录是否取账户币种:是的场景，可能会导致空指针，出现中断问题。
                    if (dataModel.getEntryRowCount("accountentry") > 0) {
                        // With no expense rows, all receiving-account rows are removed.
                        dataModel.deleteEntryData("accountentry");
                        logger.info("----多出了多余的收款明细应该将其删除，对于移动端来说如果费用明细为空是不应该有收款明细数据的，且此场景收款账户币种为空，针对收款分录是否取账户币种:是的场景，可能会导致空指针，出现中断问题----");
                    }

                }


                BigDecimal payAmount = (BigDecimal) dataModel.getValue("payamount");
                // The label and receive-amount refresh only run when the pay amount is positive.
                // After the refresh, only the first row's received amount is redrawn.
                if (payAmount != null && payAmount.compareTo(BigDecimal.ZERO) > 0) {
                    // 核定金额lab进行更新
                    WriteOffMoneyUtils.showPayAmount(dataModel, ((Label) this.getControl("label_account_amount")));
                    thisview.updateView("label_account_amount");
                    // 刷新收款金额
                    AmountChangeUtil.refreshReceiveAmount(thisview, dataModel, payAmount,
                            (String) dataModel.getValue("writeofftype"));
                    // 刷新第一行收款金额显示
                    thisview.updateView("orireceiveamount", 0);
                }
            }
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.fillAccountShowInfo();
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String clickName = source.getKey();
        // Only the payee panel is handled here.
        if (clickName.equals(PAYERACCOUNT_FLEX)) { // 选择收款人
            this.showSelectPayerAccount();
        }
    }

    /**
     * 选择收款人
     */
    private void showSelectPayerAccount() {
        IDataModel thisModel = this.getModel();
        IFormView thisView = this.getView();

        // 收款人类型
        String payerType = (String) thisModel.getValue("payertype_mob");
        // 非待提交单据不能修改
        String billstatus = (String) getModel().getValue("billstatus");
        // The checks run in order: editable status, then a payee type must be present, then a type
        // of "other" is refused. The first failing check ends the method.
        if (!Arrays.asList(EDITSTATUS).contains(billstatus)) {
            return;
        }

        // 选择收款人时 收款人类型必填
        if (StringUtils.isEmpty(payerType)) {
            thisView.showErrorNotification(ResManager.loadKDString("请选择收款人类型。", "ErPublicReimburseBillEditMobPlugin_0",
                "fi-er-formplugin", new Object[0]));
            return;
        }
        if (PayerTypeEnum.OTHER.getType().equals(payerType)) {
            thisView.showErrorNotification(
                ResManager.loadKDString("收款人类型为“其他”，不支持在移动端修改“收款人”。", "ErPublicReimburseBillEditMobPlugin_1",
                    "fi-er-formplugin", new Object[0]));
            return;
        }

        // 传递自定义参数
        Map<String, Object> customParam = new HashMap<>();
        // 收款人类型
        customParam.put("payerType", payerType);
        // 如果收款人类型是个人时，还需传递单据申请人
        if (PayerTypeEnum.PAYER.getType().equals(payerType)) {
            // The applier is passed only for the personal payee type, which assumes the applier
            // field is filled.
            Long applierId = (Long) ((DynamicObject) thisModel.getValue("applier")).getPkValue();
            customParam.put("applier", applierId);
        }
        // 取第一行收款信息作为默认值传递
        DynamicObjectCollection payerAccountInfo = thisModel.getEntryEntity("accountentry");
        if (payerAccountInfo != null && payerAccountInfo.size() > 0) {
            DynamicObject accountOne = payerAccountInfo.get(0);
            // The default account is taken from row 0. It is sent only when a payer id can be
            // resolved for the type, and the bank id is added only if a bank is set.
            Object payerId = PublicReimbursePayerAcctUtils.getPayerPkId(this.getModel(), payerType);
            String account = accountOne.getString("payeraccount");
            DynamicObject bank = accountOne.getDynamicObject("payerbank");
            String payerName = accountOne.getString("payername");

            if (payerId != null) {
                AccountInfo accountInfo = new AccountInfo();
                accountInfo.setPayerId(payerId);
                accountInfo.setAccount(account);
                if (bank != null) {
                    accountInfo.setBeBank(bank.getPkValue());
                }
                accountInfo.setAccountName(payerName);
                customParam.put("accountInfo", accountInfo);
            }
        }

        // The form id is also the action id that closedCallBack matches on.
        FormModel formModel = new FormModel("er_public_payerselect_mb",
            ResManager.loadKDString("收款人信息", "ErPublicReimburseBillEditMobPlugin_2", "fi-er-formplugin", new Object[0]),
            "5", true, customParam);
        ShowPageUtils.showPage(formModel, this);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        IDataModel thisModel = this.getModel();
        if (actionId.equals("er_public_payerselect_mb")) {
            DynamicObjectCollection payerAccountInfo = thisModel.getEntryEntity("accountentry");
            // This guarantees a row 0 for the returned account to be written into.
            if (payerAccountInfo == null || payerAccountInfo.size() <= 0) {
                thisModel.createNewEntryRow("accountentry");
            }
            // 目前只返回一行数据
            AccountInfo accountInfo = (AccountInfo) closedCallBackEvent.getReturnData();
            logger.info("对公报销移动端填写银行账号信息->" + accountInfo);
            // 收款人类型
            String payerTypeOne = (String) thisModel.getValue("payertype_mob");
            // Nothing is written back if the payee type is empty or the picker returned no data.
            if (!StringUtils.isEmpty(payerTypeOne) && accountInfo != null) {
                PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerTypeOne);
                // The enum constant's name is used as the field key that holds the payer id.
                thisModel.setValue(payerTypeEnum.name(), accountInfo.getPayerId(), 0);
                thisModel.setValue("payername", accountInfo.getAccountName(), 0);
                thisModel.setValue("payertype", payerTypeOne, 0);
                PublicReimbursePayerAcctUtils.fillBankInfo(this.getModel(), accountInfo, 0);
                // 刷新收款人账号信息
                this.fillAccountShowInfo();
            }
        }
    }

    /**
     * Reads only the first account row. The payee type is copied into the mobile type field, and
     * the account label is the payer name immediately followed by payeraccount01, with no
     * separator. A missing bank leaves the bank label empty. With no rows, the mobile type
     * defaults to supplier and the labels are left unchanged.
     */
    private void fillAccountShowInfo() {
        IDataModel model = this.getModel();

        DynamicObjectCollection payerAccountInfo = model.getDataEntity(true).getDynamicObjectCollection("accountentry");
        if (payerAccountInfo != null && payerAccountInfo.size() > 0) {
            DynamicObject accountOne = payerAccountInfo.get(0);
            model.setValue("payertype_mob", accountOne.getString("payertype"));

            StringBuilder accountlable = new StringBuilder();
            accountlable.append(accountOne.getString("payername"));
            accountlable.append(accountOne.getString("payeraccount01"));

            // 银行名称取值
            DynamicObject accountBank = accountOne.getDynamicObject("payerbank");
            String bankName = accountBank == null ? "" : accountBank.getLocaleString("name").getLocaleValue();

            Label bank_label = (Label) this.getControl(BANK_LABEL);
            Label account_label = (Label) this.getControl(ACCOUNT_LABEL);

            bank_label.setText(bankName);
            account_label.setText(accountlable.toString());
        } else {
            model.setValue("payertype_mob", PayerTypeEnum.SUPPLIER.getType());
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String changeName = e.getProperty().getName();
        switch (changeName) {
            case "payertype_mob":
                // Switching the payee type blanks the labels and clears the payer in row 0.
                this.clearAccountShowInfo();
                PublicReimbursePayerAcctUtils.clearOldPayer(this.getView(), 0, null);
                break;
            case "company": {
                Object propValue = e.getChangeSet()[0].getOldValue();
                // A null or "-1" old value means there was no prior company. Otherwise the account
                // rows are replaced by one blank row.
                if (propValue != null && !propValue.toString().equals("-1")) {
                    this.getModel().deleteEntryData("accountentry");
                    this.getModel().createNewEntryRow("accountentry");
                    this.clearAccountShowInfo();
                }
            }
            // The company case has no break, so a company change also refreshes the payer total
            // label.
            case "currency":
                // 收款人修改 币别有可能同时改变总计栏合计栏位 币别 所以增加币别值改变 同时更新收款人合计栏标签
                this.changeTotalBillPayerAmountLabel();
                break;
            case "billpayertype":
            case "billpayerid":
                String formId = this.getModel().getDataEntity().getDataEntityType().getName();
                if (ErEntityTypeUtils.isPublicReimburseBill(formId)) {
                    String detailType = (String)this.getModel().getValue("detailtype");
                    // Bills whose detail type is biztype_other are left untouched by payer
                    // changes.
                    if (StringUtils.equalsIgnoreCase(detailType, "biztype_other")) {
                        return;
                    }

                    // The steps run in order: remove entries tied to the old payer, recompute
                    // expense amounts, then the offset totals and their label, then
                    // totaloffsetamount, then write-off receive amounts. After that the payees of
                    // the account entry are cleared, and finally the head amounts are refreshed.
                    PublicUpBillUtil.deleteEntryByBillpayerChanged(this.getView());
                    // 费用明细子单据体金额
                    CommonViewControlUtil.setExpenseAmount(this.getModel(), this.getView());
                    // 设置所有费用明细行关联冲借款总计金额
                    OffsetUtils.setHeadSumOffsetAmount(this.getModel());
                    // 设置冲借款总计label总计
                    CommonUtilHelper.setWriteOffAmountLable(this.getModel(), this.getView());
                    // 冲借款总计金额
                    BigDecimal totalOffsetAmount = ReimburseUtils.sumOffsetAmount(this.getModel(), this.getView());
                    this.getModel().setValue("totaloffsetamount", totalOffsetAmount);

                    // 设置核销金额lable
                    WriteOffMoneyUtils.refreshReceiveAmount(this.getModel(), (String)this.getModel().getValue("writeofftype"), this.getView());
                    // 清空收款分录收款人
                    AmountQueryAndReimburseForMobUtils.clearEntry(this.getModel(), "accountentry");
                    // 刷新该主表核定金额和单据金额以及合计；
                    ErReimburseBaseBillEdit.refreshBillHeadAmount(this.getModel());
                }
                break;
            default:
                break;
        }

    }

    /**
     * 收款人类型切换清空显示信息
     */
    private void clearAccountShowInfo() {
        Label bank_label = (Label) this.getControl(BANK_LABEL);
        Label account_label = (Label) this.getControl(ACCOUNT_LABEL);

        bank_label.setText("");
        account_label.setText("");
    }

    /**
     * 收款人修改 币别有可能同时改变总计栏合计栏位 币别 所以增加币别值改变 同时更新收款人合计栏标签
     */
    private void changeTotalBillPayerAmountLabel() {
        // The label is updated only when the form has both the total label control and a bill
        // payer field.
        if (this.getControl("lab_totalbillpayeramount") != null && this.getModel().getProperty("billpayerid") != null) {
            DynamicObject billpayer = (DynamicObject) this.getModel().getValue("billpayerid");
            ChangedAccountByPayer.setTotalbillPayeramountLab(this.getModel(), this.getView(), billpayer);
        }
    }
}
