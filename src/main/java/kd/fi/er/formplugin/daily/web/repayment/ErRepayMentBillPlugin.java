/*
 * Drives the repayment bill form: it keeps each repayment row's local-currency, approved and
 * reversal amounts and the header totals in step with edits to amounts, rates and currencies. On
 * data binding it fills display-only fields such as related loan bill numbers and the write-off
 * type, collapses the receipt section when it is empty, and applies bill-setting rules to titles
 * and fields. Adding or deleting receipt rows is intercepted. A new row opens a modal selector
 * whose close callback fills rows, saves and builds relations. A delete removes relations before
 * the operation and saves afterwards, passing the selected rows through the shared rowIndexs
 * field. Hyperlinks on the three grids open the source loan bill or the linked receipt bill.
 */
package kd.fi.er.formplugin.daily.web.repayment;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleInfo;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleUtil;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.RepaymentAssociateUtil;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.web.AbstractExpenseBaseBillPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 还款单基础插件
 *
 */
public class ErRepayMentBillPlugin extends AbstractExpenseBaseBillPlugin implements HyperLinkClickListener {
    /**
     * 单据设置规则对象，用于控制单据标题及字段的名称、隐藏、必录、锁定等。
     */
    protected BillSettingRuleInfo ruleInfo = null;

    /**
     * Hooks a payer F7 filter and hyperlink handling; grids missing from the current layout return
     * null and are simply not listened to.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit payerF7 = this.getControl("payer");
        // The applier is read each time the payer selector opens, so a later change of applier is
        // reflected in the payer list without re-registering.
        payerF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject applier = (DynamicObject) this.getModel().getValue("applier");
            CoreBaseBillServiceHelper.setPayeeF7Filter((ListShowParameter)beforeF7SelectEvent.getFormShowParameter(), applier, null);
        });
        AbstractGrid repaymententry = this.getControl("repaymententry");
        AbstractGrid recentry = this.getControl("recentry");
        AbstractGrid recentrydetail = this.getControl("recentrydetail");
        if (repaymententry != null) {
            repaymententry.addHyperClickListener(this);
        }
        if (recentry != null) {
            recentry.addHyperClickListener(this);
        }
        if (recentrydetail != null) {
            recentrydetail.addHyperClickListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        IDataModel model = this.getModel();
        ChangeData[] valueSet = e.getChangeSet();
        // 新值
        Object propValue = valueSet[0].getNewValue();
        // 变更行索引
        int rowIndex = valueSet[0].getRowIndex();
        // Only the first entry of the change set is used, so the row index and new value always
        // come from that single change.
        switch (propName) {
            //还款金额、汇率字段修改
            case "orirepayamount":
            case "repayexchangerate":
                // A change to either the original repayment amount or the row exchange rate
                // recomputes the local amount, approved amounts, reversal amounts and header
                // totals in one pass.
                countRepayAmount(e);
                break;
            // 付款方
            case "payer":
                // Clearing the payer clears both the payer account and the payer bank; otherwise
                // the bank is set from the payer's bank id rather than the bank object.
                DynamicObject payer = (DynamicObject)  e.getChangeSet()[0].getNewValue();
                this.getModel().setValue("payeraccount", payer == null ? null : payer.get("payeraccount"));
                this.getModel().setValue("payerbank", payer == null ? null : payer.getLong("payerbank_Id"));
                break;
            // The row's account currency is the source and the header currency the target of the
            // rate lookup; nothing is set unless both currencies are present.
            case "accountcurrency":
                Object company = getModel().getValue("company");
                Object costCompany = getModel().getValue("costcompany");
                DynamicObject currency = (DynamicObject) getModel().getValue("currency");
                DynamicObject raccCurrency = (DynamicObject)e.getChangeSet()[0].getNewValue();
                if(currency != null && raccCurrency != null) {
                    long sourceCurrencyId = raccCurrency.getLong("id");
                    long targetCurrencyId = currency.getLong("id");

                    Map<String, Object> exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(company, costCompany,
                            sourceCurrencyId, targetCurrencyId, this.getModel());

                    // When the system parameters give no quote type or rate, quote type "0" and a
                    // rate of one are used, so an unconfigured pair converts one to one.
                    String quoteType = (String) org.apache.commons.lang3.ObjectUtils.defaultIfNull(exchangeRateAndQuoteType.get("quoteType"), "0");
                    BigDecimal exchangeRate = (BigDecimal) org.apache.commons.lang3.ObjectUtils.defaultIfNull(exchangeRateAndQuoteType.get("exchangeRate"), BigDecimal.ONE);
                    // The quote type is written only when the form actually defines the
                    // detailquotetype field.
                    if (this.getModel().getProperty("detailquotetype") != null) {
                        this.getModel().setValue("detailquotetype", quoteType, rowIndex);
                    }
                    this.getModel().setValue("repayexchangerate", exchangeRate, rowIndex);
                }
                break;
            // Converts the edited approved original amount into the local approved amount using
            // the row rate and quote type, then rebuilds reversal amounts and header approval
            // totals.
            case "orirepayapproveamount":
                BigDecimal exchangeRate = (BigDecimal)model.getValue("repayexchangerate", rowIndex);
                DynamicObject accountcurrency = (DynamicObject)model.getValue("accountcurrency", rowIndex);
                String quoteType = (String) model.getValue("detailquotetype", rowIndex);
                int curPrecision;
                DynamicObject headcurrency = (DynamicObject) model.getValue("currency");
                // Precision comes from the header currency when it is set, and otherwise from the
                // row's account currency.
                if (headcurrency != null) {
                    curPrecision = AmountUtils.getCurrencyPrecision(headcurrency.getPkValue());
                } else {
                    curPrecision = AmountUtils.getCurrencyPrecision(accountcurrency.getPkValue());
                }
                BigDecimal repayapproveamount = AmountUtils.getCurrencyAmount((BigDecimal)propValue, exchangeRate, curPrecision, quoteType);
                model.setValue("repayapproveamount", repayapproveamount, rowIndex);
                model.setValue("reverserepayamount", repayapproveamount, rowIndex);
                // Runs after reverserepayamount is set just above and rewrites the row's reversal
                // amounts from the approved figures according to the write-off type.
                countTotalrepayamount(model, (BigDecimal)propValue, repayapproveamount, exchangeRate, quoteType, curPrecision, rowIndex);
                DynamicObjectCollection entryEntitys = model.getDataEntity(true).getDynamicObjectCollection("repaymententry");
                // The header approved amount and the not-yet-received total are both the sum of
                // repayapproveamount over every repayment row, not only the edited one.
                BigDecimal approveamount = AmountChangeUtil.sumAmountBy(entryEntitys, "repayapproveamount");
                model.setValue("approveamount", approveamount);
                model.setValue("totalnotactrecamt", approveamount);
                break;
        }
    }

    /**
     * 计算还款本位金额
     * */
    private void countRepayAmount(PropertyChangedArgs e){
        // Precondition: the header currency must be set, since its precision is read
        // unconditionally below.
        IDataModel model = this.getModel();
        ChangeData[] valueSet = e.getChangeSet();
        // 变更行索引
        int rowIndex = valueSet[0].getRowIndex();
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        BigDecimal oriRepayAmount = (BigDecimal)model.getValue("orirepayamount", rowIndex);
        BigDecimal exchangeRate = (BigDecimal)model.getValue("repayexchangerate", rowIndex);
        // The quote type falls back to "0" both when the field does not exist on the form and when
        // the row's value is null.
        String quoteType =model.getProperty("detailquotetype") == null ? "0" : org.apache.commons.lang3.ObjectUtils.defaultIfNull((String)model.getValue("detailquotetype", rowIndex), "0");
        int currencyPrecision = AmountUtils.getCurrencyPrecision(currency.getPkValue());

        BigDecimal repayAmount = AmountUtils.getCurrencyAmount(oriRepayAmount, exchangeRate, currencyPrecision, quoteType);
        model.setValue("repayamount", repayAmount, rowIndex);
        countTotalrepayamount(model, oriRepayAmount, repayAmount, exchangeRate, quoteType, currencyPrecision, rowIndex);
        // Any change to the repayment amount or rate resets the approved amounts to the full
        // repayment amounts for that row.
        model.setValue("orirepayapproveamount", oriRepayAmount, rowIndex);
        model.setValue("repayapproveamount", repayAmount, rowIndex);
        // Header totals are rebuilt from all rows last, after the edited row holds its new local
        // amount.
        countTotalrepayamount();
    }

    /**
     * Computes a row's reversal amounts rather than a total; it needs the row's source exchange
     * rate and reversal currency to be set. With write-off type "1" the original amount is carried
     * over and the local reversal amount is derived from it. Otherwise the local amount is carried
     * over and the original reversal amount is derived from it. Example: write-off type "1", rate
     * 7 but source rate 6.9, so the local reversal amount is recomputed from the original amount
     * with 6.9.
     */
    private void countTotalrepayamount(IDataModel model, BigDecimal oriRepayAmount, BigDecimal repayAmount, BigDecimal exchangeRate, String quoteType, int currencyPrecision, int rowIndex){
        BigDecimal srcExchangeRate = (BigDecimal)model.getValue("sourceexchangerate", rowIndex);
        DynamicObject reverseCurrency = (DynamicObject) model.getValue("reversecurrency", rowIndex);
        String srcQuoteType = model.getProperty("sourcequotetype") == null ? "0" : org.apache.commons.lang3.ObjectUtils.defaultIfNull((String)model.getValue("sourcequotetype", rowIndex), "0");
        int reverseCurrencyPrecision = AmountUtils.getCurrencyPrecision(reverseCurrency.getPkValue());
        Object writeoffType = model.getValue("writeofftype");
        if("1".equals(writeoffType)) {
            //冲销单按原币冲销还款单
            model.setValue("reverseorirepayamount", oriRepayAmount, rowIndex);
            // compareTo is used so that rates differing only in scale, such as 7.0 and 7.00, count
            // as equal and the already computed local amount is reused.
            if (StringUtils.equals(quoteType, srcQuoteType) && exchangeRate.compareTo(srcExchangeRate) == 0) {
                model.setValue("reverserepayamount", repayAmount, rowIndex);
            } else {
                model.setValue("reverserepayamount", AmountUtils.getCurrencyAmount(oriRepayAmount, srcExchangeRate, currencyPrecision, srcQuoteType), rowIndex);
            }
        } else {
            //冲销单按本币冲销还款单
            model.setValue("reverserepayamount", repayAmount, rowIndex);
            if (StringUtils.equals(quoteType, srcQuoteType) && exchangeRate.compareTo(srcExchangeRate) == 0) {
                model.setValue("reverseorirepayamount", oriRepayAmount, rowIndex);
            } else {
                // Back-conversion uses the reversal currency's precision, while the forward
                // conversion above uses the header currency precision passed in.
                model.setValue("reverseorirepayamount", AmountUtils.getOriAmount(repayAmount,  srcExchangeRate, reverseCurrencyPrecision, srcQuoteType), rowIndex);
            }
        }
    }

    /**
     * 计算还款本位币合计
     * */
    private void countTotalrepayamount(){
        // Sums repayamount over every repayment row and writes the same total into amount,
        // totalnotactrecamt and approveamount; for example rows of 100 and 50 give 150 in all
        // three.
        IDataModel model = this.getModel();
        //总还款本位币金额
        BigDecimal repayTotalamount = BigDecimal.ZERO;
        //遍历还款信息分录，计算总额
        int rowNumber = this.getModel().getEntryRowCount("repaymententry");
        for (int i = 0; i < rowNumber; i++) {
            BigDecimal repayamount = (BigDecimal)model.getValue("repayamount", i);
            repayTotalamount = repayTotalamount.add(repayamount);
        }
        model.setValue("amount", repayTotalamount);
        model.setValue("totalnotactrecamt", repayTotalamount);
        model.setValue("approveamount", repayTotalamount);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The dirty flag is captured before the display fields below are set programmatically and
        // restored afterwards, so opening a bill does not mark it as changed.
        boolean dataChanged = getModel().getDataChanged();
        // 显示分录关联的借款单单据编号
        showLoanBillNum();
        //显示根据核销类型显示核销方式
        setWriteOffType();
        // 设置单据的数据修改状态
        getModel().setDataChanged(dataChanged);
        // 收款信息分录是否展开
        showReceiveEntry();
        getView().getFormShowParameter().getAppId();
        // The toolbar advcontoolbarap1 stays visible only in statuses A, B and C; in every other
        // status it is hidden.
        if (!ErBillStatusEnum.B.toString().equals(this.getModel().getValue("billstatus")) && !ErBillStatusEnum.C.toString().equals(this.getModel().getValue("billstatus")) && !ErBillStatusEnum.A.toString().equals(this.getModel().getValue("billstatus"))) {
            this.getView().setVisible(false, new String[]{"advcontoolbarap1"});
        }

        // 按单据设置规则控制标题及字段属性
        BillSettingRuleUtil.setFormTitleForPC(getBillSettingRuleInfo(), getView());
        // Each rule call goes through getBillSettingRuleInfo, which loads the rules once and
        // reuses them for the other calls.
        BillSettingRuleUtil.setFieldNameForPC(getBillSettingRuleInfo(), getView());
        BillSettingRuleUtil.setFieldHidden(getBillSettingRuleInfo(), getView());
        BillSettingRuleUtil.setFieldMustInput(getBillSettingRuleInfo(), getView());
        BillSettingRuleUtil.setFieldLock(getBillSettingRuleInfo(), getView());
    }

    /**
     * 根据核销类型显示核销方式
     */
    private void setWriteOffType() {
        // The company's loan check type decides the write-off type; without a company, or when
        // that value is blank, the current write-off type from WriteOffTypeEnum is used.
        DynamicObject company = (DynamicObject) getModel().getValue("company");
        Object writeOffType = null;
        if(company != null) {
            // The company primary key is turned into a long via its string form, so it must be
            // numeric.
            writeOffType = ErCommonUtils.getLoanCheckType(Long.parseLong(company.getPkValue().toString()));
        }
        if(writeOffType == null || StringUtils.isBlank(writeOffType.toString())){
            writeOffType = WriteOffTypeEnum.CURR_WO.getValue();
        }
        this.getModel().setValue("writeofftype", writeOffType);
    }

    /**
     * 显示外部单据的单据编号
     */
    private void showLoanBillNum() {
        // Blank relationloanbill values are skipped. A value that parses to a non-zero long is
        // treated as a trip entry id and resolved to the travel request bill number. Any other
        // text, for example "LN-001", is shown as is.
        DynamicObjectCollection collection = this.getModel().getDataEntity().getDynamicObjectCollection("repaymententry");
        for (int i = 0; i < collection.size(); i++) {
            String relationBill = collection.get(i).getString("relationloanbill");
            if(StringUtils.isNotBlank(relationBill)){
                Long tripentryId = 0L;
                try {
                    // A value that cannot be parsed leaves the id at zero, which sends it down the
                    // plain-text branch below.
                    tripentryId = Long.valueOf(relationBill);
                } catch (NumberFormatException nfe) {
                }
                if(tripentryId != 0){
                    QFilter filter = new QFilter("tripentry.id", "=", tripentryId);
                     //按行程分录ID（即relationloanbill）查询差旅申请单的单据编号
                    DynamicObjectCollection coll = QueryServiceHelper.query("er_tripreqbill",
                            "billno", new QFilter[]{filter});
                    // Only the first matching travel request is used; when none matches, the row's
                    // display number is left unchanged.
                    if (!coll.isEmpty()) {
                        this.getModel().setValue("relationloanbillnum", coll.get(0).get("billno"), i);
                    }
                } else {
                    this.getModel().setValue("relationloanbillnum", relationBill, i);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Each branch below cancels the operation itself where it must be blocked; statuses A, B
        // and C are the only ones that allow extracting or deleting linked receipts.
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey() ;

        if (source instanceof NewEntry) {
            if ("newrecentry".equalsIgnoreCase(operateKey)) {
                // The standard new-row action is always cancelled. Receipt rows are added only
                // through the selector form, whose close callback fills them.
                args.setCancel(true);

                // Bills already linked to receipts by conversion cannot have receipts associated
                // manually, and the user needs association permission.
                if (RepaymentAssociateUtil.hasBOTPRelation(this.getModel().getDataEntity())) {
                    this.getView().showTipNotification(ResManager.loadKDString("收款动作已进行，无法关联收款。", "ErRepayMentBillPlugin_0", "fi-er-formplugin", new Object[0]));
                    return;
                }
                if (!RepaymentAssociateUtil.hasPermissionForAssoiate(this.getView())) {
                    this.getView().showTipNotification(ResManager.loadKDString("您没有关联收款的权限，请联系管理员。", "ErRepayMentBillPlugin_1", "fi-er-formplugin", new Object[0]));
                    return;
                }

                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("er_botp_repay_rec");
                // The action id given here must match the one checked in closedCallBack, which is
                // where the chosen receipts come back.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "er_botp_repay_rec"));
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCustomParam("repaymentbillId", this.getModel().getDataEntity().getPkValue());
                formShowParameter.setCustomParam("selType", "edit");
                this.getView().showForm(formShowParameter);
            }
        } else if (source instanceof DeleteEntry) {
            DeleteEntry deleteEntry = (DeleteEntry) source;
            // Deletion is refused for conversion-linked receipts; manually bound ones have their
            // relations removed here, before the rows themselves are deleted.
            if ("deleterecentry".equalsIgnoreCase(operateKey)) {
                // 非手工绑定的收款单不能进行此操作
                if (RepaymentAssociateUtil.hasBOTPRelation(this.getModel().getDataEntity())) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("非手工绑定的收款单不能进行此操作。", "ErRepayMentBillPlugin_2", "fi-er-formplugin", new Object[0]));
                    return;
                }
                // The target grid key comes from the operation's entryId parameter rather than
                // being fixed.
                String entryId = (String) deleteEntry.getParameter().get("entryId");
                EntryGrid entryGrid = (EntryGrid) this.getControl(entryId);
                // The selected rows are kept in a field so that afterDoOperation can decide
                // whether to save once the deletion is done.
                rowIndexs = entryGrid.getSelectRows();
                if (rowIndexs.length > 0) {
                    List<Long> recBillPks = Lists.newArrayList();
                    for (int row: rowIndexs) {
                        // Each selected row must hold a recbillid, because the ids are cast to
                        // Long and passed on for relation removal.
                        recBillPks.add((Long) this.getModel().getValue("recbillid", row));
                    }
                    RepaymentAssociateUtil.removeBOTPRelation((Long) this.getModel().getDataEntity().getPkValue(), recBillPks.toArray(new Long[0]));
                }
            }
        }
        // 【提取关联收款单】按钮
        if (StringUtils.equals("draw_cas_rec_bill",operateKey)) {
            // Extracting linked receipts is allowed only in statuses A, B and C; this check runs
            // regardless of which entry branch above matched.
            if (!ErBillStatusEnum.A.toString().equals(this.getModel().getValue("billstatus")) && !ErBillStatusEnum.B.toString().equals(this.getModel().getValue("billstatus")) &&
            !ErBillStatusEnum.C.toString().equals(this.getModel().getValue("billstatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("当前状态还款单不允许关联收款单。", "ErRepayMentBillPlugin_4", "fi-er-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        } else if (StringUtils.equals("deletereceiveentry",operateKey)) {
            // 【删除】按钮 分录加锁
            if (!ErBillStatusEnum.A.toString().equals(this.getModel().getValue("billstatus")) && !ErBillStatusEnum.B.toString().equals(this.getModel().getValue("billstatus")) &&
            !ErBillStatusEnum.C.toString().equals(this.getModel().getValue("billstatus"))) {
                // Same status rule as the extraction button, applied to deleting receipt rows.
                this.getView().showTipNotification(ResManager.loadKDString("当前状态还款单不允许删除收款单。", "ErRepayMentBillPlugin_7", "fi-er-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Shared between beforeDoOperation and afterDoOperation; null until the first deleterecentry
     * run, after which it keeps the last selection.
     */
    private int[] rowIndexs = null;

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        if (source instanceof DeleteEntry) {
            DeleteEntry deleteEntry = (DeleteEntry) source;
            // A save follows only when rows were selected for deletion, so the status, relation
            // mode and removed relations are persisted together.
            if ("deleterecentry".equalsIgnoreCase(deleteEntry.getOperateKey())) {
                // 删除后，自动保存
                if (rowIndexs != null && rowIndexs.length > 0) {
                    invokeSave();
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the receipt selector's callback is handled; other action ids pass through to the
        // parent class.
        if (actionId.equals("er_botp_repay_rec")) {
            List<Object> returnData = (List<Object>) closedCallBackEvent.getReturnData();
            if (returnData != null && !returnData.isEmpty()) {
                // The returned receipts are written into new rows and saved first. Relations are
                // then built from the recentry collection as it stands after the save.
                fillRecEntry(returnData);
                invokeSave();
                DynamicObjectCollection recentryCollectoin = this.getModel().getDataEntity(true).getDynamicObjectCollection("recentry");
                RepaymentAssociateUtil.buildBOTPRelation(recentryCollectoin);
            }
        }
    }

    private void invokeSave() {
        // Status E with at least one receipt becomes G, and G with no receipts returns to E; other
        // statuses are left alone.
        DynamicObject repaymentBill = this.getModel().getDataEntity(true);
        DynamicObjectCollection recCollection = repaymentBill.getDynamicObjectCollection("recentry");
        if (!recCollection.isEmpty() && ErBillStatusEnum.E.toString().equals(repaymentBill.getString("billstatus"))) {
            this.getModel().setValue("billstatus", ErBillStatusEnum.G.toString());
        } else if (recCollection.isEmpty() && (ErBillStatusEnum.G.toString().equals(repaymentBill.getString("billstatus")))){
            this.getModel().setValue("billstatus", ErBillStatusEnum.E.toString());
        }
        //关联方式填写
        if(!recCollection.isEmpty()){
            // The relation mode is "2" when receipts exist and a single space when none remain;
            // then the save operation runs on the form.
            this.getModel().setValue("buildrelationway", "2");
        } else {
            this.getModel().setValue("buildrelationway", " ");
        }
        getView().invokeOperation("save");
    }

    /**
     * 将选中的收款单插到收款信息分录中
     * @param recBillInfos
     */
    private void fillRecEntry(List<Object> recBillInfos){
        // One new row is created per returned receipt, and receipts are paired with the new row
        // indexes in order through index.
        int[] batchCreateNewEntryRow = this.getModel().batchCreateNewEntryRow("recentry", recBillInfos.size());
        DynamicObjectCollection recentryCollectoin = this.getModel().getDataEntity(true).getDynamicObjectCollection("recentry");
        int index = 0;
        for (int curRow :batchCreateNewEntryRow) {
            DynamicObject recBill = (DynamicObject) recBillInfos.get(index++);
            DynamicObject repayRecEntry = recentryCollectoin.get(curRow);
            // 收款单
            DataEntityPropertyCollection properties = recBill.getDataEntityType().getProperties();
            // 收款信息分录
            DataEntityPropertyCollection recProperties = repayRecEntry.getDataEntityType().getProperties();
            // Every receipt property that has a same-named receipt-entry property and a non-null
            // value is copied, so matching fields need no explicit mapping.
            Iterator<IDataEntityProperty> iterator = properties.iterator();
            while (iterator.hasNext()) {
                IDataEntityProperty property = iterator.next();
                // 字段名必须在recProperties中，且不为id、seq，且recBill中的值不为空
                if (recProperties.get(property.getName()) != null && !"id".equalsIgnoreCase(property.getName()) &&
                        !"seq".equalsIgnoreCase(property.getName()) && recBill.get(property.getName()) != null) {
                    // id and seq are skipped so each new row keeps its own identity and position
                    // instead of taking the receipt's.
                    this.getModel().setValue(property.getName(), recBill.get(property.getName()), curRow);
                }
            }
            // 单据编号
            this.getModel().setValue("recbillno", recBill.get("billno"), curRow);
            // 清账币别
            this.getModel().setValue("reccurrency", recBill.get("currency"), curRow);
            // 清账汇率
            this.getModel().setValue("recexchangerate", recBill.get("exchangerate"), curRow);
            // 清账金额
            this.getModel().setValue("oriactrecamt", recBill.get("actrecamt"), curRow);
            // 本位币金额
            this.getModel().setValue("actrecamt", recBill.get("localamt"), curRow);
            // 单据ID
            this.getModel().setValue("recbillid", recBill.get("id"), curRow);
            // 业务日期
            this.getModel().setValue("payeedate", recBill.get("bizdate"), curRow);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // In status B closing does not check for unsaved changes, so no save prompt appears.
        super.beforeClosed(e);
        // 单据状态为B时，不检查数据变化
        if ("B".equals(this.getModel().getValue("billstatus"))) {
            e.setCheckDataChange(false);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Source bill numbers open the source loan bill; receipt bill numbers open the receipt by
        // the row's stored id.
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        String fieldName = hyperLinkClickEvent.getFieldName();
        if (StringUtils.equals(fieldName, "sourcebillno")) {
            repaymentSourcebillCheck(rowIndex);
        } else if (StringUtils.equals(fieldName, "recbillno")) {
            Long billId = this.getModel().getEntryEntity("recentry").get(rowIndex).getLong("recbillid");
            if (billId != null) {
                openLinkedForm(billId,"cas_recbill");
            }
        } else if (StringUtils.equals(fieldName, "casbillno")) {
            // Detail rows hold only a bill number. The first receipt row with the same recbillno
            // supplies the id, and nothing opens when none matches.
            String billNo = this.getModel().getEntryEntity("recentrydetail").get(rowIndex).getString("casbillno");
            Optional<Long> billIdOp = this.getModel().getDataEntity(true).getDynamicObjectCollection("recentry")
                    .stream()
                    .filter(row -> StringUtils.equals(row.getString("recbillno"), billNo))
                    .map(row -> row.getLong("recbillid"))
                    .findFirst();
            if (billIdOp.isPresent()) {
                openLinkedForm(billIdOp.get(),"cas_recbill");
            }
        }
    }

    /**
     * Looks up this bill's source bills through the conversion tracker and returns the entity key
     * whose id set contains openBillId, or null when none does. openBillId must be numeric for
     * Long.valueOf.
     */
    protected String getOpenBillType(String openBillId){
        Long pkValue =(Long) this.getModel().getDataEntity().getPkValue();
        String billtype = null;
        // 获取当前单据的源单信息
        Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(getView().getEntityId(), new Long[]{pkValue});
        Iterator<Map.Entry<String, HashSet<Long>>> iterator = sourceBills.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, HashSet<Long>> next = iterator.next();
            if (next.getValue().contains(Long.valueOf(openBillId))){
                billtype = next.getKey();
                break;
            }
        }
        return billtype;
    }


    /**
     * Opening is delegated to ShowPageUtils together with the current view.
     */
    protected void openLinkedForm(Object pkValue, String formId) {
        ShowPageUtils.openLinkedForm(pkValue, formId, getView());
    }

    /**
     * 点击还款信息分录中的源单编号事件
     * @param rowIndex
     */
    protected void repaymentSourcebillCheck(int rowIndex) {
        // The row's srcbilltype is preferred; only when it is null is the bill type resolved
        // through the conversion tracker.
        DynamicObjectCollection repaymentEntries = this.getModel().getEntryEntity("repaymententry");
        DynamicObject repaymentEntry = repaymentEntries.get(rowIndex);
        String loanBillId = repaymentEntry.getString("sourcebillid");
        String openBillType = repaymentEntry.getString("srcbilltype");
        if (openBillType == null) {
            openBillType = getOpenBillType(loanBillId);
        }
        if (openBillType == null) {
            // Without a resolved type the user is told to save the bill first, and no form is
            // opened.
            this.getView().showErrorNotification(ResManager.loadKDString("与源单的关联关系未生成，请暂存单据后再试。", "ErRepayMentBillPlugin_3", "fi-er-formplugin", new Object[0]));;
        }
        if (loanBillId != null && openBillType != null) {
            openLinkedForm(loanBillId, openBillType);
        }
    }

    /**
     * 收款信息分录是否展开
     */
    private void showReceiveEntry(){
        // The receipt container is collapsed when recentry has no rows and expanded otherwise.
        AdvContainer receiveEntryContainer = this.getControl("advconap1");
        int entryRowCount = getModel().getEntryRowCount("recentry");
        if (entryRowCount < 1){
            receiveEntryContainer.setCollapse(true);
        } else {
            receiveEntryContainer.setCollapse(false);
        }
    }

    protected BillSettingRuleInfo getBillSettingRuleInfo() {

        // Loaded from the model on first use and cached in ruleInfo for the plugin's lifetime, so
        // the repeated calls in afterBindData load the rules only once.
        if (ruleInfo == null) {
            ruleInfo = BillSettingRuleUtil.getBillSettingRuleInfo(getModel());
        }
        return ruleInfo;
    }

}
