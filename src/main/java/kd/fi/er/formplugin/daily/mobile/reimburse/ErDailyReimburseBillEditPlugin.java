/*
 * Handles the mobile edit page of reimbursement bills: it fills defaults when a bill is created or
 * bound, recomputes dependent amounts when a field changes, keeps loan write-off rows in step with
 * expense rows, and checks a bill before it is saved or submitted. propertyChanged branches on the
 * changed field name and calls shared amount, tax, invoice and write-off helpers for the affected
 * row. beforeDoOperation runs validata first and refreshes the header totals only when validata
 * did not cancel. State passes through the data model, the page cache key "isentrycopy" read by
 * afterAddRow, and the parent page cache, where this bill's page id is stored.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.workflow.component.ApprovalRecord;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.ApplyToReimburseAutoCreateLoanRowEnum;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.field.writeoffmoney.PublicContractWriteOffFields;
import kd.fi.er.formplugin.daily.mobile.common.CommonUtilHelper;
import kd.fi.er.formplugin.daily.mobile.common.ExpenseEntryMobPlugin;
import kd.fi.er.formplugin.daily.mobile.reimburse.propertychange.DailyReimbursePropChange;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;
import kd.fi.er.formplugin.mobile.ErReimburseUpRequestMobPlugin;
import kd.fi.er.formplugin.util.OffsetUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * description:日常费用报销单移动端插件
 */
public class ErDailyReimburseBillEditPlugin extends AbstractMobBillPlugIn implements ClickListener, RowClickEventListener {

    /**
     * 日志器
     */
    private static Log logger = LogFactory.getLog(ErDailyReimburseBillEditPlugin.class);

    /**
     * Registers this plugin for clicks on the eight listed button and label keys, and for row
     * clicks on the expense entry grid.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_expense_add", "btn_next_add_expense", "label_expense_delete", "label_expense_done",
                "btn_addsection", "lab_delete", "lab_done", "lb_change");
        AbstractGrid expenseGrid = this.getView().getControl("expenseentryentity");
        expenseGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // On a new bill the save and submit buttons start hidden, whatever the entity type.
        this.getView().setVisible(false, "btn_save", "btn_submit");
        // 获取数据模型
        IDataModel dataModel = this.getModel();
        // 判断当前视图是否为日常费用报销单移动端实体
        if (ErEntityTypeUtils.isDailyReimburseBill(this.getView().getEntityId()) && this.getView() instanceof IMobileView) {
            // 设置用户来源为移动端
            dataModel.setValue("origin", Integer.valueOf(2));
        }
    }

    /**
     * After a bill is loaded with status A, B or D, shows the "mtoolbarap" toolbar on the parent
     * page; other statuses and bills with no parent page leave it unchanged.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        Object billstatus = this.getModel().getValue("billstatus");
        if (StringUtils.equals("A", billstatus.toString()) || StringUtils.equals("B", billstatus.toString())
                || StringUtils.equals("D", billstatus.toString())) {
            IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            if (parentView != null) {
                parentView.setVisible(true, "mtoolbarap");
            }

        }
    }

    /**
     * Runs its steps in order: user info and expense page rules, a default payee account, this
     * page id in the parent cache, form status, the write-off label, and finally a default
     * write-off type when the bill has none.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        IFormView view = this.getView();
        IDataModel dataModel = this.getModel();
        // 初始化用户信息到界面
        CommonViewControlUtil.initViewUserInfo(dataModel, view);
        // 费用分录规则控制
        CommonViewControlUtil.expensePageRules(dataModel, view);

        String billsStatus = (String) this.getModel().getValue("billstatus");
        // A default account row is only added when the account entry is empty and the status is A
        // or D, so an existing row is never replaced.
        if (dataModel.getEntryRowCount("accountentry") < 1 && (StringUtils.equals("A", billsStatus) || StringUtils.equals("D", billsStatus))) {
            if (ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId())) {
                Object detailType = dataModel.getValue("detailtype");
                // Public reimbursement bills whose detail type is "biztype_contract" get no
                // default account; all other public bills and every non-public bill get one.
                if (!"biztype_contract".equals(detailType)) {
                    CoreBaseBillServiceHelper.initDefaultAccountEntry(dataModel);
                }
            } else {
                // 设置收款账户的默认值
                CoreBaseBillServiceHelper.initDefaultAccountEntry(dataModel);
            }
        }
        //将子view的id保存在父亲的pageCache
        if (view.getViewNoPlugin(view.getFormShowParameter().getParentPageId()) != null) {
            // The page id is read from this view and written under the key "billPageId", so a
            // later bind of another bill page under the same parent overwrites the earlier id.
            String billPageId = view.getPageId();
            IPageCache parentPageCache = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId()).getService(IPageCache.class);
            parentPageCache.put("billPageId", billPageId);
            logger.info("pageId:" + billPageId + ",view :" + view.getEntityId());
        }
        CoreBaseBillServiceHelper.setFromStatus(this);
        //设置待冲销金额label
        CommonUtilHelper.setWriteOffAmountLable(dataModel, getView());

        // When the write-off type is blank it is taken from the company's loan check type, falling
        // back to CURR_WO. For example, a bill with no company, or a company whose lookup returns
        // null or blank text, ends up with CURR_WO.
        String loanType = (String) this.getModel().getValue("writeofftype");
        if (loanType.trim().isEmpty()) {
            DynamicObject company = (DynamicObject) this.getModel().getValue("company");
            Object writeOffType = null;
            if (company != null) {
                writeOffType = ErCommonUtils.getLoanCheckType(Long.parseLong(company.getPkValue().toString()));
            }
            // A non-blank company value is kept as is; only the else branch replaces it with the
            // default.
            if (writeOffType != null && !StringUtils.isBlank(writeOffType.toString())) {
            } else {
                writeOffType = WriteOffTypeEnum.CURR_WO.getValue();
            }
            // The dirty flag is saved before the default is written and restored after it, so
            // filling in the default does not mark an untouched bill as changed.
            boolean dataChanged = this.getModel().getDataChanged();
            this.getModel().setValue("writeofftype", writeOffType);
            this.getModel().setDataChanged(dataChanged);
        }
    }

    /**
     * Only the first ChangeData entry is read, so a batch change across several rows is handled
     * using the first row's index and values.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();// 改变的行、修改的值、修改之前的值

        // 新值
        Object propValue = valueSet[0].getNewValue();

        // 发生变化的行索引
        int rowIndex = valueSet[0].getRowIndex();
        // parentRowIndex locates the row when the changed field sits in a sub-entry; it is passed
        // on to the helpers that need both indexes.
        int parentRowIndex = valueSet[0].getParentRowIndex();

        IFormView view = getView();
        IDataModel dataModel = getModel();
        // 核销方式
        String writeType = (String) dataModel.getValue("writeofftype");

        // taxRate is shared by several cases below and is read afresh from the changed row
        // wherever it is needed.
        BigDecimal taxRate = null;// 税率
        switch (key) {
            // The payer label is refreshed only for non-public bills and only when a payer is set;
            // clearing the payer leaves the label as it was.
            case "payer":// 人员属性收款人改变
                if (propValue != null) {
                    DynamicObject payer = (DynamicObject) propValue;
                    if (!ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId())) {
                        CommonViewControlUtil.setPayerLabel(payer, this.getView());
                    }
                }
                break;
            case "expenseamount":// 费用分录金额
                taxRate = (BigDecimal) dataModel.getValue("taxrate", rowIndex);
                // The last argument is true only when the row's tax rate is non-zero; for example
                // a rate of 0.06 gives true and a rate of 0 gives false.
                AmountChangeUtil.updateTaxAmount(this.getView(), rowIndex, parentRowIndex, taxRate.compareTo(BigDecimal.ZERO) != 0);
                // 借款冲销页签排序
                WriteOffMoneyUtils.sortWriteOffEntry(this.getView());

                DailyReimbursePropChange.refreshAfterSetExpeAmount(propValue, rowIndex, dataModel);

                // The approved amount of the same row is set to the new expense amount,
                // overwriting any approved amount entered before.
                this.getModel().setValue("expeapproveamount", propValue, rowIndex);// 设置审核金额
                // 刷新界面数据
                this.getView().updateView("currexpenseamount", rowIndex);
                // These four columns are redrawn for the changed row only, after the model values
                // above have been written.
                this.getView().updateView("exchangerate", rowIndex);
                this.getView().updateView("expeapproveamount", rowIndex);
                this.getView().updateView("expeapprovecurramount", rowIndex);
                CommonUtilHelper.setWriteOffAmountLable(dataModel, this.getView());
                // The write-off label is recalculated last, once the approved amount and
                // base-currency columns of this row are current.
                break;
        // 审核金额改变 联动 核销金额页签，冲抵
            case "expeapproveamount":
                // 借款冲销页签排序
                WriteOffMoneyUtils.sortWriteOffEntry(this.getView());
                // 刷新组织本位币
                AmountUtils.refreshCurrAmount(dataModel, (BigDecimal) propValue, "expeapprovecurramount", "exchangerate", "expquotetype", rowIndex);
                // The label is updated as soon as the row's base-currency approved amount is
                // refreshed, before the tax-inclusive, deductible tax and price values are synced.
                CommonUtilHelper.setWriteOffAmountLable(dataModel, this.getView());

                // 同步价税合计
                taxRate = (BigDecimal) this.getModel().getValue("taxrate", rowIndex);
                // The same non-zero tax rate flag is passed to updateApproveInfo and to
                // updateDeductibleTax below, so both treat the row as taxed or untaxed alike.
                AmountChangeUtil.updateApproveInfo(this.getModel(), rowIndex, taxRate.compareTo(BigDecimal.ZERO) != 0);

                // 更新可抵扣税额
                OffsetUtils.updateDeductibleTax(this.getView(), rowIndex, parentRowIndex, taxRate.compareTo(BigDecimal.ZERO) != 0, key);

                // 更新单价
                AmountChangeUtil.updatePrice(dataModel, this.getView(), "expenseentryentity", "expeapproveamount", rowIndex, parentRowIndex,
                        "currency", ChangeField.EXPEAPPROVE_AMOUNT);
                break;

            // Under the ORGI_WO write-off type the base-currency write-off amount is derived from
            // the new original amount; under any other type the base amount is left untouched.
            case "accloanamount":// 冲销金额改变
                // 按核销方式刷新组织本位币金额
                if (WriteOffTypeEnum.ORGI_WO.getValue().equals(writeType)) {
                    AmountUtils.refreshCurrAmount(dataModel, (BigDecimal) propValue, "curraccloanamount", "loanexchangerate", "writeoffquotetype",
                            rowIndex);
                }
                break;
            // Mirrors the loan write-off case for applied amounts: only ORGI_WO converts the new
            // original amount to the base currency.
            case "reimbursedamount":// 申请单申请金额改变
                // 按核销方式刷新组织本位币金额
                if (writeType.equals(WriteOffTypeEnum.ORGI_WO.getValue())) {
                    AmountUtils.refreshCurrAmount(dataModel, (BigDecimal) propValue, "reimbursedcurramount", "applyexchangerate",
                            "writeoffapplyquotetype", rowIndex);
                }
                break;
            // Works in the opposite direction to the case above: outside ORGI_WO, a change to the
            // base-currency amount drives the original amount.
            case "reimbursedcurramount":// 申请单本位币金额改变
                // 按本位币金额计算原币
                if (WriteOffTypeEnum.ORGI_WO.getValue().equals(writeType)) {
                    //return之后不执行reimbursedamount
                    return;
                }
                // A missing quote type defaults to "0" and a missing rate defaults to 1, so the
                // conversion still runs on rows where these were never filled in.
                String quoteType = ObjectUtils.defaultIfNull((String) dataModel.getValue("writeoffapplyquotetype", rowIndex), "0");
                BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) dataModel.getValue("applyexchangerate", rowIndex),
                        BigDecimal.ONE);
                BigDecimal currAmount = (BigDecimal) propValue;// 本位币金额
                // The result is rounded to the precision of the apply currency read from the
                // model.
                BigDecimal oriAmount = AmountUtils.getOriAmount(currAmount, exchangeRate,
                        AmountUtils.getCurrencyPrecision(dataModel, "applycurrency"), quoteType);
                dataModel.setValue("reimbursedamount", oriAmount, rowIndex);
                break;
            // A change of applier or company zeroes both amounts on every write-off row, refreshes
            // the labels from those zeroed rows, and then deletes every row of the write-off
            // entry.
            case "applier":// 申请人
            case "company":// 公司
                DynamicObjectCollection writeoffmoneyCols = (DynamicObjectCollection) dataModel.getDataEntity(true).get("writeoffmoney");
                writeoffmoneyCols.stream().forEach(writeoffmoney -> {
                    writeoffmoney.set("curraccloanamount", BigDecimal.ZERO);
                    writeoffmoney.set("accloanamount", BigDecimal.ZERO);
                });
                // 设置待冲销金额、待还借款金额Lable
                CommonUtilHelper.setWriteOffAmountLable(dataModel, this.getView());
                // 清空核销金额页签
                dataModel.deleteEntryData("writeoffmoney");
                // Applier and company share this branch through the fall-through from the applier
                // case.
                break;
            case "org":// 报销人所属组织
                // 借款核销范围为"2"时，清空核销金额页签
                Long companyId = ErCommonUtils.getPk(dataModel.getValue("company"));
                // The loan draw range is read for the bill's company and not for the new
                // organization value.
                String range = SystemParamterUtil.getLoanDrawRange(companyId);
                // Only range "2" clears write-off rows on an organization change; other ranges
                // keep them.
                if (StringUtils.equals(range, "2")) {
                    DynamicObjectCollection writeoffmoneyCols1 = (DynamicObjectCollection) dataModel.getDataEntity(true).get("writeoffmoney");
                    writeoffmoneyCols1.stream().forEach(writeoffmoney -> {
                        writeoffmoney.set("curraccloanamount", BigDecimal.ZERO);
                        writeoffmoney.set("accloanamount", BigDecimal.ZERO);
                    });
                    // 设置待冲销金额、待还借款金额Lable
                    CommonUtilHelper.setWriteOffAmountLable(dataModel, this.getView());
                    dataModel.deleteEntryData("writeoffmoney");
                }
                break;
            // A cost company change clears write-off rows only when the company's loan draw range
            // is "1" and the bill is not a public reimbursement bill.
            case "costcompany":// 承担公司
                // 清空核销金额分录(公共报销单不做限制)
                if (StringUtils.equals("1", SystemParamterUtil.getLoanDrawRange(ErCommonUtils.getPk(this.getModel().getValue("company"))))
                        && !ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId())) {
                    // Row 0 is deleted until the entry is empty, because each deletion shifts the
                    // remaining rows up.
                    while (getModel().getEntryRowCount("writeoffmoney") > 0) {
                        dataModel.deleteEntryRow("writeoffmoney", 0);
                    }
                }
                break;
            // A cleared expense item sets the row's tax rate to zero and turns offset off. An item
            // that has a "taxrate" property passes its rate on, and an item without an "offset"
            // property leaves the row's offset setting unchanged.
            case "expenseitem":
                DynamicObject newExpenseItem = ((DynamicObject) propValue);
                if (newExpenseItem == null) {
                    InvoiceUtils.updateTaxWhenItemChange(this.getView(), dataModel, BigDecimal.ZERO, rowIndex, parentRowIndex);
                } else if (newExpenseItem.containsProperty("taxrate")) {
                    BigDecimal taxRateFromExpenseItem = newExpenseItem.getBigDecimal("taxrate");
                    InvoiceUtils.updateTaxWhenItemChange(this.getView(), dataModel, taxRateFromExpenseItem, rowIndex, parentRowIndex);
                }
                if (newExpenseItem == null) {
                    InvoiceUtils.updateOffsetWhenItemChange(this.getView(), dataModel, false, rowIndex, parentRowIndex);
                    break;
                }
                // The tax update above has already run, so an item lacking the offset property
                // still updates tax when it has a tax rate.
                if (!newExpenseItem.containsProperty("offset")) {
                    break;
                }

                Boolean itemOffset = newExpenseItem.getBoolean("offset");
                InvoiceUtils.updateOffsetWhenItemChange(this.getView(), dataModel, itemOffset, rowIndex, parentRowIndex);
                break;
            // After a header currency change, the page rules and amount currencies are applied
            // first and the write-off label is recomputed last, in the new currency.
            case "currency":// 币别
                // 费用头币别控制
                CommonViewControlUtil.expensePageRules(this.getModel(), this.getView());
                // 费用金额、核销金额、冲销金额币别
                CommonViewControlUtil.setExpenseAmount(this.getModel(), this.getView());
                changeWriteOffLabel();
                break;

            // 含税金额改变
            case "approvetax":
                // The price is recomputed with the entry currency ("entrycurrency") here, whereas
                // the approved amount case uses the header "currency".
                AmountChangeUtil.updatePrice(dataModel, this.getView(), "expenseentryentity", "expeapproveamount", rowIndex, parentRowIndex,
                        "entrycurrency", ChangeField.APPROVE_TAX);
                // 当含税(价)金额或发票抵账手动改变联动更新报销出账金额
                AmountChangeUtil.updateInOutAmount(this.getModel(), rowIndex, parentRowIndex, ChangeField.APPROVE_TAX);
                break;
            case "taxamount":// 税额改变
                // The false flag makes the tax recomputation treat the row as untaxed, whatever
                // its rate. The new tax amount is then copied into approvetax before the
                // deductible tax and outbound amount follow it.
                AmountChangeUtil.updateTaxAmount(this.getView(), rowIndex, parentRowIndex, false);
                // 同步含税金额到含税金额属性（默认数据）
                setDefaultApproveTax(rowIndex);
                // 更新可抵扣税额
                OffsetUtils.updateDeductibleTax(this.getView(), rowIndex, parentRowIndex, false, key);
                // 当含税(价)金额或发票抵账手动改变联动更新报销出账金额
                AmountChangeUtil.updateInOutAmount(this.getModel(), rowIndex, parentRowIndex, ChangeField.TAX_AMOUNT);
                break;
            // 抵扣
            case "offset":
                // Deductible tax is recomputed using the row's non-zero rate flag before the
                // invoice offset and outbound amounts are refreshed.
                taxRate = (BigDecimal) this.getModel().getValue("taxrate", rowIndex);
                OffsetUtils.updateDeductibleTax(this.getView(), rowIndex, parentRowIndex, taxRate.compareTo(BigDecimal.ZERO) != 0, key);
                // 是否发票抵账改变联动更新报销出账金额
                InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(this.getView(), rowIndex, parentRowIndex);
                break;
            case "price":// 单价改变
                AmountChangeUtil.setCurPrice(dataModel, this.getView(), (BigDecimal) propValue, rowIndex, parentRowIndex, "entrycurrency");
                break;
            // A manual change of the item's outbound amount reruns the same invoice offset refresh
            // that the offset and deductible tax cases use.
            case "iteminoutamount":// 费用项目出账金额改变
                InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(this.getView(), rowIndex, parentRowIndex);
                break;
            // The three steps run in order: price from the approved amount, then outbound amount,
            // then invoice offset and outbound amount.
            case "deductibletax":// 改变联动：同步价税合计
                AmountChangeUtil.updatePrice(dataModel, this.getView(), "expenseentryentity", "expeapproveamount", rowIndex, parentRowIndex,
                        "entrycurrency", ChangeField.DEDUCTIBLE_TAX);
                // 当含税(价)金额或发票抵账手动改变联动更新报销出账金额
                AmountChangeUtil.updateInOutAmount(this.getModel(), rowIndex, parentRowIndex, ChangeField.DEDUCTIBLE_TAX);
                // 是否发票抵账改变联动更新报销出账金额
                InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(this.getView(), rowIndex, parentRowIndex);
                break;
            // 发票币别
            case "invoicecurrency":
                if (propValue != null) {
                    // The currency primary key is cast to a primitive long and locked as a
                    // single-element set.
                    long pkValue = (long) ((DynamicObject) propValue).getPkValue();
                    InvoiceUtils.lockCurrency(view, Collections.singleton(pkValue));
                }
                break;
            // Handles the expense row currency: clearing it is refused by writing the old value
            // back, and setting it looks up a rate between the row currency and the header
            // currency.
            case "entrycurrency":
                // 费用币别处理
                if (propValue == null) {
                    dataModel.setValue("entrycurrency", valueSet[0].getOldValue(), rowIndex);
                    break;
                }
                Object company = this.getModel().getValue("company");
                Object costCompany = this.getModel().getValue("costcompany");

                // The header currency must already be set, since its primary key is read from it
                // without a check.
                Long headCurrency = (Long) ((DynamicObject) this.getModel().getValue("currency")).getPkValue();
                Long entryCurrencyId = (Long) ((DynamicObject) propValue).getPkValue();
                // 汇率表汇率
                Map<String, Object> changeRateMap = CommonServiceHelper.getExchangeRateFromSysParams(company, costCompany, entryCurrencyId,
                        headCurrency, this.getModel());

                // Quote type and rate are only written when the lookup returns a non-empty map;
                // otherwise the row keeps its previous rate.
                if (changeRateMap != null && !changeRateMap.isEmpty()) {
                    this.getModel().setValue("expquotetype", changeRateMap.get("quoteType"), rowIndex);
                    this.getModel().setValue("exchangerate", changeRateMap.get("exchangeRate"), rowIndex);
                }
                break;
            // A base-currency approved amount change refreshes the bill totals and write-off field
            // visibility and redraws the base-currency column of every write-off row.
            case "expeapprovecurramount":// 本位币金额
                // 单据页面统计金额
                ExpenseEntryMobPlugin.refreshAmount(dataModel, getView());
                // 隐藏核销相关字段
                if (getView() instanceof MobileBillView && ErEntityTypeUtils.isDailyReimburseBill(view.getEntityId())) {
                    // Write-off fields are hidden or shown only on a mobile bill view of a daily
                    // reimbursement bill.
                    ErReimburseUpRequestMobPlugin.hiddenOrShowWriteOff(getModel(), getView(), false);
                }
                // 更新冲销金额界面信息
                int entryRowCount = this.getModel().getEntryRowCount("writeoffmoney");
                for (int i = 0; i < entryRowCount; i++) {
                    this.getView().updateView("curraccloanamount", i);
                }
                // 更新关联合同分录的剩余可冲销金额
                if (ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())) {
                    // For public bills, account rows are rebuilt only when there is exactly one
                    // expense row and the payer type is "bos_user"; contract write-off is
                    // recalculated for every public bill.
                    int count = dataModel.getEntryRowCount("expenseentryentity");
                    String billPayerType = (String) dataModel.getValue("billpayertype");
                    // 费用分录只有一行且收款类型为人员时，重新生成收款信息
                    if (count == 1 && StringUtils.equals(billPayerType, "bos_user")) {
                        PublicBillUtil.refreshAccountEntry(dataModel);
                    }
                    PublicBillUtil.writeOffContract(dataModel, PublicContractWriteOffFields.getInstance());
                    // With write-off type "1" and at least one contract row, each contract row's
                    // base-currency write-off is refreshed from its own "contractwriteoff" amount,
                    // using the row position as index.
                    if ("1".equals(writeType) && dataModel.getEntryRowCount("contractentry") > 0) {
                        // 本币核销 合同冲销分录更新组织本位币
                        DynamicObjectCollection contracts = dataModel.getEntryEntity("contractentry");
                        for (int i = 0; i < contracts.size(); i++) {
                            PublicBillUtil.refreshContractCurrWriteAmount(dataModel, contracts.get(i).getBigDecimal(
                                    "contractwriteoff"), i);
                        }
                    }
                    // The contract write-off display is refreshed last, after the amounts above
                    // have been recalculated.
                    PublicBillUtil.updateContractWriteoffView(dataModel, this.getView());
                }
                break;
            default:
                break;
        }

    }

    /**
     * Only deletions from the expense entry trigger this work; deleting rows of other entries does
     * nothing here.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        if ("expenseentryentity".equalsIgnoreCase(e.getEntryProp().getName())) {
            IDataModel model = getModel();
            // The re-sort, the write-off recalculation and the ORGI_WO base-currency refresh run
            // between beginInit and endInit; the labels and the write-off column redraws run only
            // after endInit.
            model.beginInit();
            String writeOffType = (String) model.getValue("writeofftype");
            // 刷新更新核销金额分录信息
            WriteOffMoneyUtils.sortWriteOffEntry(this.getView());
            WriteOffMoneyUtils.writeOffMoney(model, writeOffType, this.getView());

            // 按核销方式刷新核销分录的组织本位币金额
            if (WriteOffTypeEnum.ORGI_WO.getValue().equalsIgnoreCase(writeOffType)) {
                // Under ORGI_WO, each remaining loan write-off row and each applied-amount
                // write-off row gets its base-currency amount recomputed from its original amount
                // at its own index.
                if (model.getEntryRowCount("writeoffmoney") > 0) {
                    for (int i = 0; i < model.getEntryRowCount("writeoffmoney"); i++) {
                        BigDecimal woAmount = (BigDecimal) model.getValue("accloanamount", i);
                        AmountUtils.refreshCurrAmount(model, woAmount, "curraccloanamount", "loanexchangerate", "writeoffquotetype", i);
                    }
                }
                if (model.getEntryRowCount("writeoffapply") > 0) {
                    for (int i = 0; i < model.getEntryRowCount("writeoffapply"); i++) {
                        BigDecimal woApplyAmount = (BigDecimal) model.getValue("reimbursedamount", i);
                        AmountUtils.refreshCurrAmount(model, woApplyAmount, "reimbursedcurramount", "applyexchangerate", "writeoffapplyquotetype",
                                i);
                    }
                }
            }
            model.endInit();
            // 更新冲销信息
            CommonUtilHelper.setWriteOffAmountLable(model, getView());
            // Redraws the write-off columns because those values may have changed inside the init
            // section above.
            refreshLoanCheckEntry();
        }
    }

    /**
     * Redraws both the original and the base-currency write-off amount for every write-off row;
     * nothing is recalculated.
     */
    private void refreshLoanCheckEntry() {
        int entryRowCount = this.getModel().getEntryRowCount("writeoffmoney");
        for (int i = 0; i < entryRowCount; i++) {
            this.getView().updateView("accloanamount", i);
            this.getView().updateView("curraccloanamount", i);
        }
    }

    /**
     * A new expense row either re-fires its copied amount or takes the header's cost company, cost
     * department and currency.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        IDataModel model = getModel();
        // The copy flag is consumed once and removed at once, so only the add-row event right
        // after the flag is set counts as a copy. Boolean.valueOf on a missing entry gives false.
        Boolean isCopy = Boolean.valueOf(getPageCache().get("isentrycopy"));
        getPageCache().remove("isentrycopy");
        isCopy = isCopy == null ? false : isCopy;
        // 新增费用分录行时设置值：费用币别、承担公司、承担部门
        if ("expenseentryentity".equals(entryName)) {
            // All added rows in one event share header values read once, before the loop.
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            if (rowDataEntities.length > 0) {
                DynamicObject currency = (DynamicObject) model.getValue("currency");
                DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
                DynamicObject costDept = (DynamicObject) model.getValue("costdept");
                for (RowDataEntity rowDataEntity : rowDataEntities) {
                    int rowIndex = rowDataEntity.getRowIndex();
                    // Copied rows keep their own cost fields; only their expense amount is written
                    // again, which runs the amount handling for that row.
                    if (isCopy) {
                        // If the copied amount cannot be read, zero is used, so the row ends up
                        // with a zero amount instead of failing.
                        BigDecimal amount = BigDecimal.ZERO;
                        try {
                            amount = rowDataEntity.getDataEntity().getBigDecimal("expenseamount");
                        } catch (Exception msg) {
                            amount = BigDecimal.ZERO;
                        }
                        // 重新设置费用金额，触发分录行金额联动
                        getModel().setValue("expenseamount", BigDecimal.ZERO, rowIndex);
                        // Going through zero first means the second write always differs from the
                        // value just set, even when the copied amount equals the current one.
                        getModel().setValue("expenseamount", amount, rowIndex);
                    } else {
                        // 设置分录行承担公司、承担部门
                        model.beginInit();
                        // A missing header cost company or department becomes null on the row
                        // instead of a primary key.
                        model.setValue("entrycostcompany", costCompany == null ? null : costCompany.getPkValue(), rowIndex);
                        model.setValue("entrycostdept", costDept == null ? null : costDept.getPkValue(), rowIndex);

                        model.endInit();
                        // The two cost fields are redrawn explicitly because they were written
                        // inside the init section.
                        this.getView().updateView("entrycostcompany", rowIndex);
                        this.getView().updateView("entrycostdept", rowIndex);

                        // 费用币别
                        model.setValue("entrycurrency", currency == null ? null : currency.getPkValue(), rowIndex);
                    }
                }
            }
        }
    }

    /**
     * Only save and submit are intercepted; when validata has cancelled the operation, the method
     * returns before any totals are recalculated.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        String entityId = this.getView().getEntityId();
        switch (operateKey) {
            case "save":
                // A true result means the operation was already cancelled and a tip was shown.
                if (validata(args, operateKey)) {
                    return;
                }
                refreshBillAmount();// 保存时更新一次金额信息
                break;
            // Submit adds a check of the payee account and an invoice offset refresh before
            // recalculating totals.
            case "submit":
                // 验证
                if (validata(args, operateKey)) {
                    return;
                }
                // 报销类单据提交前更新发票抵账
                boolean isReimber =
                        ErEntityTypeUtils.isTripReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)
                                || ErEntityTypeUtils.isDailyReimburseBill(entityId);
                // The invoice offset is refreshed only for trip, public and daily reimbursement
                // bills.
                if (isReimber) {
                    OffsetUtils.updateInvoiceOffsetBeforeOpe(this.getView(), getModel());
                }
                // Header totals are refreshed last, after the invoice offset has been updated.
                refreshBillAmount();// 提交时更新一次金额信息

                break;
            default:
                break;
        }
    }

    // 更新单据头金额信息
    private void refreshBillAmount() {
        // Copies entry totals into header fields: reimbursed and approved amounts from the expense
        // entry, unpaid and paid amounts from the account entry, and the write-off total from the
        // loan write-off entry. All writes happen between beginInit and endInit.
        IDataModel dataModel = this.getModel();
        dataModel.beginInit();
        //费用分录：本位币->单据头报销金额，审批通过本位币->审批通过金额
        BigDecimal expeAmount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity", "expeapprovecurramount");
        // The reimbursed amount uses the base-currency expense column, while the approved amount
        // uses the base-currency approved column, so the two can differ.
        dataModel.setValue("reimburseamount", AmountUtils.getEntryAmount(dataModel, "expenseentryentity", "currexpenseamount"));
        dataModel.setValue("approveamount", expeAmount);
        //未付款金额
        BigDecimal notpayamount = AmountUtils.getEntryAmount(dataModel, "accountentry", "accnotpayamount");
        dataModel.setValue("notpayamount", notpayamount);
        //本次实付金额
        BigDecimal totalPayedAmount = AmountUtils.getEntryAmount(dataModel, "accountentry", "oriaccpayedamount");
        dataModel.setValue("payedamount", totalPayedAmount);
        //核销金额
        BigDecimal totalWriteOffAmount = AmountUtils.getEntryAmount(dataModel, "writeoffmoney", "curraccloanamount");
        dataModel.setValue("totalaccloanamount", totalWriteOffAmount);
        // 公共报销单计算未付金额
        if (ErEntityTypeUtils.isPublicReimburseBill(dataModel.getDataEntityType().getName())) {
            // For public reimbursement bills the unpaid amount is then computed by a separate
            // helper, after the account totals above.
            PublicBillUtil.calNonpayAmount(dataModel);
        }
        dataModel.endInit();

    }

    /**
     * description：保存、提交验证
     */
    private boolean validata(BeforeDoOperationEventArgs args, String operateKey) {
        // Returns true and cancels the operation at the first failing check; returns false only
        // when every check passes.
        boolean isCancel = false;
        IDataModel dataModel = getModel();
        // 代扣代缴不在移动端处理，保存或提交，都进行验证
        if (dataModel.getDataEntity().getDataEntityType().getProperties().get("proxytax") != null
                && Boolean.TRUE.equals(dataModel.getValue("proxytax"))) {
            // A bill with a "proxytax" property set to true is refused on both save and submit;
            // bills whose type has no such property skip this check.
            this.getView().showTipNotification(
                    ResManager.loadKDString("代扣代缴单据请在PC端处理。", "ErDailyReimburseBillEditPlugin_0", "fi-er-formplugin", new Object[0]));
            args.setCancel(true);
            return true;
        }
        // 提交时校验收款信息
        if ("submit".equals(operateKey)) {
            // 验证是否填写了银行卡信息
            int accountRowCount = this.getModel().getEntryRowCount("accountentry");
            // On submit, a bill with no account entry row is refused.
            if (accountRowCount < 1) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请添加银行卡。", "ErDailyReimburseBillEditPlugin_1", "fi-er-formplugin", new Object[0]));
                args.setCancel(true);
                return true;
            }
            // 非公共报销单的收款人和收款人名称都为空时，需要添加银行卡
            Object value = this.getModel().getValue("payer");
            Object payername = this.getModel().getValue("payername");
            String entityId = this.getView().getEntityId();
            // On submit of a non-public bill, both payer and payer name being empty is also
            // refused, with the same message as an empty account entry.
            if (value == null && payername == null && !ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请添加银行卡。", "ErDailyReimburseBillEditPlugin_1", "fi-er-formplugin", new Object[0]));
                args.setCancel(true);
                return true;
            }

        }
        
        // 冲销金额不得超过费用报销总计金额(本位币)
        String writeOffType = (String) ErCommonUtils.getLoanCheckType(Long.parseLong(((DynamicObject) dataModel.getValue("company")).getPkValue().toString()));
        // The write-off limit is checked unless the company's loan check type is "1", and it runs
        // on both save and submit.
        if (!writeOffType.equals("1")) {
            BigDecimal expenseAmount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity", "currexpenseamount");
            BigDecimal writeOffAmount = AmountUtils.getEntryAmount(dataModel, "writeoffmoney", "curraccloanamount");
            // Cancels only when write-off is positive and larger than the base-currency expense
            // total. For example, expenses of 100 with write-off of 120 cancel, 100 with 100 pass,
            // and a write-off of zero always passes.
            if (writeOffAmount.compareTo(BigDecimal.ZERO) > 0 && expenseAmount.compareTo(writeOffAmount) < 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("冲销金额不得超过费用报销总计金额。", "ErDailyReimburseBillEditPlugin_5", "fi-er-formplugin", new Object[0]));
                args.setCancel(true);
                return true;
            }
        }
        // When no check fails, the cancel flag is set to false explicitly.
        args.setCancel(isCancel);
        return isCancel;
    }

    /**
     * 操作完成后处理，提交后跳转到报销单列表
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Nothing happens after a failed operation; a missing result is handled like a success.
        super.afterDoOperation(afterDoOperationEventArgs);
        IOperationResult result = afterDoOperationEventArgs.getOperationResult();
        if (result != null && !result.isSuccess()) {
            return;
        }
        String key = afterDoOperationEventArgs.getOperateKey();
        IFormView view = this.getView();
        // The parent view is looked up once and shared by the submit and copy branches.
        IFormView parentView = view.getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        switch (key) {
            case "submit":// 提交
                if (parentView != null) {
                    parentView.close();
                    // The form action is sent to the parent right after it is closed, so the
                    // client receives the close.
                    view.sendFormAction(parentView);
                }
                BillShowParameter billShowParameter = (BillShowParameter) view.getFormShowParameter();
                // The mobile bill list is opened only when the bill was shown in add, submit or
                // edit status. The list gets this bill's entity as formId, the
                // "er_reimbursebill_moblist" template, and a custom need_refresh flag of "Y".
                if (billShowParameter.getBillStatus() == BillOperationStatus.ADDNEW || billShowParameter.getBillStatus() == BillOperationStatus.SUBMIT
                        || BillOperationStatus.EDIT == billShowParameter.getBillStatus()) {
                    Map<String, Object> paramMap = new HashMap<>(2);
                    paramMap.put("formId", view.getEntityId());
                    paramMap.put("templateId", "er_reimbursebill_moblist");
                    Map<String, Object> customParam = new HashMap<>(1);
                    customParam.put("need_refresh", "Y");// 添加了需要刷新的标识
                    paramMap.put("customParam", customParam);
                    ShowPageUtils.showMobileBillList(paramMap, this);
                }

                break;
            case "copy":
                // 复制单据完成后需要清除父页面审批记录
                if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(parentView.getEntityId(), "er_dlbill_tabap")) {
                    // The parent's approval record data is set to null, redrawn and sent to the
                    // client only when the parent entity is "er_dlbill_tabap".
                    ApprovalRecord approvalRecord = parentView.getControl("approvalrecordap");
                    approvalRecord.setArData(null);
                    parentView.updateView("approvalrecordap");
                    view.sendFormAction(parentView);
                }
                break;
            default:
                break;
        }

    }

    /**
     * 界面切换币别进行汇总，刷新界面
     */
    private void changeWriteOffLabel() {
        // Returns silently when the model lacks the write-off entry or its base-currency amount
        // field, or when the label control is not on the page; otherwise writes the write-off
        // total into "label_writeoff_account" in the header currency.
        if (this.getModel().getProperty("writeoffmoney") == null || this.getModel().getProperty("curraccloanamount") == null) {
            return;
        }
        if (getControl("label_writeoff_account") == null) {
            return;
        }
        CommonViewControlUtil.setAmountToLabel(this.getModel(), this.getView(), "writeoffmoney", "curraccloanamount", "label_writeoff_account",
                (DynamicObject) this.getModel().getValue("currency"));
    }

    /**
     * 设置默认审核含税金额同步税额
     */
    private void setDefaultApproveTax(int rowIndex) {
        // Copies the row's tax amount into approvetax only when the model has that property;
        // otherwise nothing is done.
        if (getModel().getProperty("approvetax") != null) {
            BigDecimal taxAmount = (BigDecimal) getModel().getValue("taxamount", rowIndex);
            getModel().setValue("approvetax", taxAmount, rowIndex);
        }
    }

    private void whenExchangeRateChangeRefreshCurrAmount(ChangeData[] valueSet, int rowIndex, int parentRowIndex) {
        IDataModel dataModel = this.getModel();
        if (dataModel.getProperty("tripbookamount") != null && dataModel.getProperty("tripbookcuramount") != null) {
            BigDecimal oriorderamt = (BigDecimal) dataModel.getValue("tripbookamount", rowIndex, parentRowIndex);// 机票订单金额
            AmountUtils.refreshCurrAmount(dataModel, oriorderamt, "tripbookcuramount", "exchangerate", "expquotetype", rowIndex, parentRowIndex);
            BigDecimal monthSettleAmount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity", "tripbookcuramount");
            dataModel.setValue("monthsettleamount", monthSettleAmount);// 月结金额
        }
        BigDecimal orgReimAmount = (BigDecimal) dataModel.getValue("expenseamount", rowIndex, parentRowIndex);// 报销金额
        AmountUtils.refreshCurrAmount(dataModel, orgReimAmount, "currexpenseamount", "exchangerate", "expquotetype", rowIndex, parentRowIndex);

        if (dataModel.getDataEntity().getDataEntityType().getProperties().get("proxytax") != null) {
            BigDecimal oriproxyamt = (BigDecimal) dataModel.getValue("proxyamt", rowIndex);// 本次扣缴金额
            AmountUtils.refreshCurrAmount(dataModel, oriproxyamt, "curproxyamt", "exchangerate", "expquotetype", rowIndex);
        }
        if (dataModel.getProperty("expeapproveamount") != null && dataModel.getProperty("expeapprovecurramount") != null) {
            BigDecimal approveAmount = (BigDecimal) dataModel.getValue("expeapproveamount", rowIndex, parentRowIndex);//审核金额
            AmountUtils.refreshCurrAmount(dataModel, approveAmount, "expeapprovecurramount", "exchangerate", "expquotetype", rowIndex,
                    parentRowIndex);
        }
        if (dataModel.getProperty("price") != null && dataModel.getProperty("curprice") != null) {
            BigDecimal price = (BigDecimal) dataModel.getValue("price", rowIndex, parentRowIndex);//无税
            AmountUtils.refreshCurrAmount(dataModel, price, "curprice", "exchangerate", "expquotetype", rowIndex, parentRowIndex);
        }

    }

    /**
     * 行删除前事件监听
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // For public reimbursement bills, deleting write-off rows is refused when the
        // "applytoreimburse.autocreateloanrow" setting equals AUTO_CREATE_LOANROW and any chosen
        // row has sourcesign set.
        if (ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId()) && "writeoffmoney".equalsIgnoreCase(e.getEntryProp().getName())) {
            String autoCreate = ErStdConfig.get("applytoreimburse.autocreateloanrow");
            int[] rowIndexs = e.getRowIndexs();
            // With the setting off, or with no row indexes given, every deletion goes ahead.
            if (rowIndexs != null && ApplyToReimburseAutoCreateLoanRowEnum.AUTO_CREATE_LOANROW.getValue().equals(autoCreate)) {
                for (int i : rowIndexs) {
                    // The first flagged row cancels the whole deletion and shows one tip; the rows
                    // after it are not examined.
                    if ((Boolean) this.getModel().getValue("sourcesign", i)) {
                        e.setCancel(true);
                        this.getView().showTipNotification(
                                ResManager.loadKDString("申请单关联的借款不允许删除。", "ErDailyReimburseBillEditPlugin_7", "fi-er-formplugin", new Object[0]));
                        return;
                    }
                }
            }
        }
    }
}
