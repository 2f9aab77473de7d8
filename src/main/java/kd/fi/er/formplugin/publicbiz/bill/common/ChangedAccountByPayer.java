/*
 * Handles field edits on an expense bill and keeps its account entry (receipt rows) and its
 * expense, invoice, contract and write-off entries in step with the header payee. propertyChanged
 * dispatches on the edited field's name. A payee change runs billPayerChange, which empties the
 * account entry and creates one fresh row. afterAddRow fills rows as they are added, using the
 * payer type, bank account, currency and amounts. setTotalbillPayeramountLab sums the payee's
 * outstanding prepay balances from the database into a header label. The static PAYERTYPE map is
 * the shared translation from header payee type to row payer type that both paths use.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.daily.reimburse.topublic.AccountInfo;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.PayerTypeEnum;
import kd.fi.er.formplugin.mobile.amount.query.AmountQueryAndReimburseForMobUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * <p>
 * 换收款人时，默认带入收款信息及金额 <br>
 */
public class ChangedAccountByPayer extends AbstractBillPlugIn { //NOSONAR
    /**
     * Used only by deleteExpenseLogic to record which entries it cleared.
     */
    private static final Log log = LogFactory.getLog(ChangedAccountByPayer.class);

    /**
     * 往来单位 --》付款方编号
     */
    public static final Map<String, String> PAYERTYPE;

    static {
        // Keys are header billpayertype values and values are the payertype written to each
        // account row. Three types map to themselves and bos_user maps to er_payeer. A type
        // outside these four makes get return null, so that row's payer type is set to null.
        Map<String, String> temp = new HashMap<>();
        temp.put("bd_supplier", "bd_supplier");
        temp.put("bd_customer", "bd_customer");
        temp.put("bos_user", "er_payeer");
        temp.put("bos_org", "bos_org");
        // Wrapped as unmodifiable because the field is public static, so callers can read the
        // mapping but cannot change it.
        PAYERTYPE = Collections.unmodifiableMap(temp);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // billpayertype must already have a value on new data, because toString is called on it
        // directly.
        super.afterCreateNewData(e);
        Object billPayerType = getModel().getValue("billpayertype");
        if (StringUtils.equals(billPayerType.toString(), "bos_user")) {
            // 如果是员工时，自动带入申请人
            IDataModel model = this.getModel();
            autoBringBillPayer(model);
            // Runs after autoBringBillPayer so that the account entry is refreshed with the
            // applier already set as payee.
            PublicBillUtil.refreshAccountEntry(model);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first element of the change set is read. Its new value, old value and row index
        // drive every branch below.
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        IDataModel model = this.getModel();
        // Used only by the accountcurrency branch, which writes the exchange rate back to the row
        // that changed.
        int rowIndex = valueSet[0].getRowIndex();
        Object detailType = model.getValue("detailtype");
        Object billPayerType = model.getValue("billpayertype");
        // Recomputed from the company's system parameter inside each branch that clears expenses.
        // It stays false otherwise.
        Boolean isFilterSup = false;
        switch (propName){
            case "billpayerid":
                // The account entry is rebuilt only when it has at most one row, so several
                // manually entered receipt rows survive a payee change.
                if (model.getEntryRowCount("accountentry") <= 1) {
                    // 对公报销单分录只有一行时
                    if (ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId())
                        && model.getEntryRowCount("accountentry") == 1) {
                        // 收款人类型和付款人类型均为供应商，且收款人与供应商为同一个，且收款金额不为0时，不进行变更
                        Long billpayerid = ErCommonUtils.getPk(model.getValue("billpayerid"));
                        // Row 0's supplier is compared with the new header payee to decide whether
                        // the existing single row can be kept.
                        Long supplier = ErCommonUtils.getPk(model.getValue("supplier", 0));
                        BigDecimal orireceiveamount = (BigDecimal) model.getValue("orireceiveamount", 0);
                        // The row is kept only when every test fails. Example: header and row 0
                        // are both bd_supplier, payee 1001 equals row supplier 1001, and the
                        // amount is 500, so nothing changes. If the amount is 0, the row is
                        // rebuilt.
                        if (!"bd_supplier".equals(model.getValue("billpayertype").toString())
                            || !"bd_supplier".equals(model.getValue("payertype", 0).toString())
                            || billpayerid == null || !billpayerid.equals(supplier)
                             || BigDecimal.ZERO.compareTo(orireceiveamount) == 0) {
                            // A new payee rebuilds the row from that payee. A cleared payee leaves
                            // the account entry empty.
                            if (propValue != null) {
                                 billPayerChange((DynamicObject) propValue);
                            } else {
                                AmountQueryAndReimburseForMobUtils.clearEntry(model,
                                    "accountentry");
                                 }
                        }
                    } else {
                        // Reached for other bill types, or for a public reimburse bill with no
                        // account rows, where the entry is always rebuilt or emptied.
                        if (propValue != null) // 不为空，将收款人信息带到
                                          // 分录
                        {
                            billPayerChange((DynamicObject) propValue);
                        } else {
                            AmountQueryAndReimburseForMobUtils.clearEntry(model,
                                "accountentry");
                        }
                    }
                }

                // 清空合同信息
                if (model.getEntryEntity("contractentry").size() > 0) {
                    // 判断收款方是否为合同方
                    HashSet setparts = new HashSet();
                    // Only the contract on row 0 of the contract entry is checked.
                    Long contractsid = (Long) model.getValue("contractsid", 0);
                    DynamicObject supplierOrCustomer =
                            BusinessDataServiceHelper.loadSingle("er_contractbill",
                                    "contractpartyentry.contractparty",
                                    new QFilter[] { new QFilter("id", "=", contractsid) });
                    if (supplierOrCustomer != null) {
                        // Collects the primary keys of all parties on that contract so the new
                        // payee can be looked up among them.
                        setparts.addAll((Collection) supplierOrCustomer.getDynamicObjectCollection("contractpartyentry")
                            .stream().map(v -> ((DynamicObject) v.get("contractparty")).getPkValue())
                            .collect(Collectors.toSet()));
                        // Contract rows are deleted only when a new payee is given and is not a
                        // party. A cleared payee, or a contract that cannot be loaded, keeps them.
                        if (propValue != null
                            && !setparts.contains(((DynamicObject) propValue).getPkValue())) {
                            model.deleteEntryData("contractentry");
                        }
                    }
                }

                // 原收款人不为空时，清理费用明细及核销分录
                if (oldValue != null && ((Long) ((DynamicObject) oldValue).getPkValue()) != 0) {
                    // Reached only when there was a previous payee with a non-zero key, so picking
                    // a payee for the first time keeps expense and write-off rows.
                    Long company = ErCommonUtils.getPk(this.getModel().getValue("company"));
                    isFilterSup = SystemParamterUtil.getIsPublicUpFilterBySupplier(company);
                    // detailtype must be set, since toString is called on it directly.
                    deleteExpenseLogic(detailType.toString(), isFilterSup);
                    deleteWriteoffEntryLogic();
                }
                break;

            // Unlike the billpayerid branch, expense and write-off clean-up here runs even when
            // there was no previous value.
            case "billpayertype":
                // 如果改变收款人类型，则把分录全部清空
                if (model.getEntryRowCount("accountentry") <= 1) {
                    // Same at-most-one-row rule as for a payee change. With several receipt rows,
                    // only the other entries and the amount are reset.
                    AmountQueryAndReimburseForMobUtils.clearEntry(model,
                        "accountentry");
                }

                Long company = ErCommonUtils.getPk(this.getModel().getValue("company"));
                isFilterSup = SystemParamterUtil.getIsPublicUpFilterBySupplier(company);
                deleteExpenseLogic(detailType.toString(), isFilterSup);
                deleteWriteoffEntryLogic();


                // 清空收款金额
                DynamicObject currency = (DynamicObject) model.getValue("currency");
                // The label shows zero at the currency's precision. Example: precision 2 and sign
                // "$" give "$ 0.00", with a space, unlike the text built in
                // setTotalbillPayeramountLab.
                int precision = currency.getInt("amtprecision");
                String sign = currency.getString("sign");
                // Falls back to the yuan sign when the currency has no sign.
                sign = sign == null ? "¥" : sign;
                Label loanBalanceLabel = getView().getControl("lab_totalbillpayeramount");
                loanBalanceLabel.setText(sign + " " + new BigDecimal("0").setScale(precision));
                // The amount is written only when this bill's entity defines billpayeramount, so
                // the plugin also runs on bills without that field.
                if (model.getProperty("billpayeramount") != null) {
                    model.setValue("billpayeramount", BigDecimal.ZERO);
                }
                // The label is refreshed explicitly after setText so the view shows the reset
                // value.
                getView().updateView("lab_totalbillpayeramount");

                // 选择员工时，自动带入申请人
                if (StringUtils.equals(billPayerType.toString(), "bos_user")) {
                    autoBringBillPayer(model);
                }

                break;
            case "applier":
                // 如果收款人类型为员工，则当申请人改变时，触发自动带出
                if (StringUtils.equals(billPayerType.toString(), "bos_user")) {
                    // The payee is set between beginInit and endInit, and billpayerid is then
                    // refreshed explicitly with updateView. afterAddRow uses the same pattern for
                    // payertype.
                    model.beginInit();
                    autoBringBillPayer(model);
                    model.endInit();
                    getView().updateView("billpayerid");
                }
                break;
            case "accountcurrency":
                // 重新缓存汇率信息和赋值基础币金额
                Map<String, Object> exchangeRateMap =
                    AmountChangeUtil.refreshEnrtyExchangeRate(model,
                        this.getView(), (DynamicObject) propValue);
                // A missing rate defaults to 1 and a missing quote type to "0". The values are
                // written to the edited row only.
                BigDecimal exchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(
                    exchangeRateMap.get("exchangeRate"), BigDecimal.ONE);
                String accQuoteType = (String) ObjectUtils.defaultIfNull(
                    exchangeRateMap.get("quoteType"), "0");
                // accquotetype is written only when the entity defines that field.
                if (model.getProperty("accquotetype") != null) {
                    model.setValue("accquotetype", accQuoteType, rowIndex);
                }
                BigDecimal accexchangerate = (BigDecimal) ObjectUtils.defaultIfNull(
                        exchangeRateMap.get("exchangeRate"), BigDecimal.ONE);
                model.setValue("accexchangerate", accexchangerate, rowIndex);
                break;
            case "costcompany":
                //费用承担公司改变后，按新的费用承担公司刷新待扣款
                DynamicObject billpayer = (DynamicObject) getModel().getValue("billpayerid");
                if(billpayer != null){
                    setTotalbillPayeramountLab(getModel(), getView(), billpayer);
                }
                break;
            case "relationcontract":
                //关联合同打开或者关闭，清除三个页签数据
                if(oldValue != null && propValue != null) {
                    //费用分录
                    model.deleteEntryData("expenseentryentity");
                    //收款信息
                    model.deleteEntryData("accountentry");
                    //合同信息
                    model.deleteEntryData("contractentry");

                }
                break;
            default:
                break;
        }
    }

    /**
     * 收款人变更时调用，触发收款信息的显示
     * 
     * @param propValue 新的收款人
     */
    private void billPayerChange(DynamicObject propValue) {
        // Clears and rebuilds the account entry for a new payee, sets defaults on the single new
        // row, and finally refreshes the prepay balance label.
        IDataModel model = this.getModel();

        // Stays "0" when the bill has no company. "1" means the receipt currency comes from the
        // payee's account (see afterAddRow), while "0" lets this method take it from the expense
        // rows.
        String isgetaccountcurrency = "0";
        if (getModel().getValue("company") != null) {
            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency(
                    (Long) ((DynamicObject) (model.getValue("company"))).getPkValue());
        }

        // 先清空收款信息分录
        AmountQueryAndReimburseForMobUtils.clearEntry(model, "accountentry");
        // The entry has already been cleared at this point. For contract or contract-estimate
        // public bills, it therefore stays empty and the balance label is not refreshed.
        if (isNeedToAddARowByPayer()) {
            return;
        }
        // 新建收款信息分录行
        int rowIndex = model.createNewEntryRow("accountentry");

        // 收款信息-默认结算方式，取常规结算方式第一个
        DynamicObject payMode = PayeeServiceHelper.getDefaultPayMode();
        // Filled only when the new row has no pay mode yet, so a value already on the row is kept.
        if (model.getValue("paymode", rowIndex) == null) {
            model.setValue("paymode", ErCommonUtils.getPk(payMode), rowIndex);
        }

        // 自动带收款人
        if (this.getView() instanceof MobileBillView
            || this.getView() instanceof MobileFormView) {
            // Mobile views only: fills an empty payername from the row's supplier, customer or
            // casorg, depending on its payer type.
            if (model.getValue("payername", rowIndex) == null
                || StringUtils.isBlank(model.getValue("payername", rowIndex).toString())) {
                // A null payer type becomes an empty string, so the blank check below skips the
                // lookup.
                String payertype = model.getValue("payertype", rowIndex)!= null?model.getValue("payertype", rowIndex).toString():"";
                if (!StringUtils.isBlank(payertype)) {
                    // An unknown payer type code yields null and leaves payername untouched.
                    PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payertype);
                    if (payerTypeEnum != null) {
                        DynamicObject payer = null;
                        switch (payerTypeEnum) {
                            case SUPPLIER:
                                payer = (DynamicObject) PublicReimbursePayerAcctUtils.getValueDIY(model,
                                    "supplier", rowIndex);
                                break;
                            case CUSTOMER:
                                payer = (DynamicObject) PublicReimbursePayerAcctUtils.getValueDIY(model,
                                    "customer", rowIndex);
                                break;
                            case CASORG:
                                payer = (DynamicObject) PublicReimbursePayerAcctUtils.getValueDIY(model,
                                    "casorg", rowIndex);
                                break;
                            default:
                                break;
                        }
                        if (payer != null) {
                            String payerName = payer.getString("name");
                            if (!StringUtils.isBlank(payerName)) {
                                // abbreviate keeps names at most 100 characters, counting its
                                // ellipsis. A 120-character name becomes 97 characters followed by
                                // "...".
                                model.setValue("payername", StringUtils.abbreviate(payerName, 100),
                                    rowIndex);
                            }
                        }
                    }
                }
            }
        }
        // 非对公报销单且不按收款账户取币别时，按费用明细带出收款币别和金额
        DynamicObjectCollection expCollection =
                model.getEntryEntity("expenseentryentity");
        // For public reimburse bills, or when the parameter is "1", row 0 keeps the currency and
        // amount it already has.
        if (!ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId())
            && "0".equals(isgetaccountcurrency)) {
            Set<Object> entrycurrency = expCollection.stream()
                .map(v -> v.get("entrycurrency")).collect(Collectors.toSet());
            // A single currency shared by all expense rows is used. Example: CNY and CNY give CNY.
            // CNY and USD, or no expense rows at all (an empty set), give the header currency.
            if (entrycurrency.size() == 1) {
                model.setValue("accountcurrency",
                    ((DynamicObject) entrycurrency.iterator().next()).getPkValue(),
                    0);
            } else {
                model.setValue("accountcurrency", ((DynamicObject) model.getValue("currency")).getPkValue(), 0);
            }
            // The receive amount is the sum of expeapprovecurramount over all expense rows. It is
            // written to row 0 and passed on with loan type "0".
            BigDecimal expenseamount =
                    AmountChangeUtil.sumAmountBy(expCollection, "expeapprovecurramount");
            model.setValue("receiveamount", expenseamount, 0);
            AmountChangeUtil.setReciveAmount(this.getView(), model, expenseamount, "0");
        }
        // The label is refreshed for the new payee, which is never null here because callers only
        // pass a non-null payee.
        setTotalbillPayeramountLab(model, getView(), propValue);
    }

    /**
     * Shows the payee's outstanding prepay balance for the current cost company in
     * lab_totalbillpayeramount. A null payee shows zero. A missing cost company returns before the
     * label is touched, so the old text stays.
     */
    public static void setTotalbillPayeramountLab(IDataModel model, IFormView view, DynamicObject billpayer) {
        BigDecimal totalbalanceamount = BigDecimal.ZERO;
        if (billpayer != null) {
            if(model.getValue("costcompany") == null){
                return;
            }
            Long costcompanyid = (Long) ((DynamicObject) model.getValue("costcompany")).getPkValue();
            // Filters prepay bills by payee key and cost company key, both read as Long.
            String sql =
                "select  sum(t.fBalanceAmount) BalanceAmount  from t_er_prepaybill  t   where  fbillpayerid = "
                    + (Long) billpayer.getPkValue() +" and FCostCompanyID="+costcompanyid;
            // The sum yields one row. A sum over no matching bills is null, which the handler
            // skips, so the result stays zero.
            totalbalanceamount = (BigDecimal) DB.query(DBRoute.of("er"), sql, new ResultSetHandler() {
                @Override
                public Object handle(ResultSet resultSet) throws Exception {
                    BigDecimal balanceamount = BigDecimal.ZERO;
                    while (resultSet.next()) {
                        if (resultSet.getBigDecimal("BalanceAmount") != null) {
                            balanceamount =
                                    balanceamount.add(resultSet.getBigDecimal("BalanceAmount"));
                        }
                    }
                    return balanceamount;
                }
            });
        }
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        String sign = currency.getString("sign");
        sign = sign == null ? "¥" : sign;
        // Rounding mode 4 is BigDecimal.ROUND_HALF_UP. Example: 12.345 at precision 2 becomes
        // 12.35 and shows as "¥12.35", with no space after the sign.
        totalbalanceamount = totalbalanceamount.setScale(currency.getInt("amtprecision"), 4);
        Label loanBalanceLabel = view.getControl("lab_totalbillpayeramount");
        loanBalanceLabel.setText(sign + totalbalanceamount);
        view.updateView("lab_totalbillpayeramount");
    }

    /**
     * 对公报销单为合同类型（未关联合同）或合同预估类型时返回 true，此时不按收款人新增收款信息行
     */
    protected boolean isNeedToAddARowByPayer() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        boolean flag = false;
        // Other bill types always return false, so billPayerChange always creates a row for them.
        if (ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())) {
            Object detailType = model.getValue("detailtype");
            String relationcontract = SystemParamterUtil
                    .getRelationContract(ErCommonUtils.getPk(model.getValue("company")));
            // The contract type counts only when the company's relationcontract parameter is "0".
            // Contract estimate counts regardless, and it is matched ignoring case.
            if (StringUtils.equals(detailType.toString(),
                    "biztype_contract") && "0".equals(relationcontract)) {
                flag = true;
            } else if (StringUtils.equalsIgnoreCase(detailType.toString(),
                    "biztype_contractestimate")) {
                flag = true;
            }
        }
        return flag;
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {

        // Acts only on the account entry. Other entries added on this bill pass through untouched.
        String entryName = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        String entityId = view.getEntityId();

        // Same currency-source parameter as in billPayerChange. "1" later overwrites the row
        // currency with the payee account's currency.
        String isgetaccountcurrency = "0";
        if (model.getValue("company") != null) {
            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency(
                (Long) ((DynamicObject) (model.getValue("company"))).getPkValue());
        }
        if ("accountentry".equalsIgnoreCase(entryName)) {
            // 判断是否是分录行复制
            if (isCopyEntryRowInvoke()) {
                // Rows created by copying keep all their copied values, and no defaults are
                // applied.
                return;
            }
            // 收款信息分录行
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            // 收款信息-默认结算方式，取常规结算方式第一个
            DynamicObject paymode = PayeeServiceHelper.getDefaultPayMode();
            if (rowDataEntities.length > 0) {
                for (RowDataEntity rowDataEntity : rowDataEntities) {
                    int rowIndex = rowDataEntity.getRowIndex();
                    // 设置默认币别
                    DynamicObject currency = (DynamicObject) model.getValue("currency");
                    // A null default pay mode writes null. An existing pay mode is kept.
                    if (model.getValue("paymode", rowIndex) == null) {
                        model.setValue("paymode", paymode == null ? null : paymode.getPkValue(),
                            rowIndex);
                    }
                    String detailType = model.getValue("detailtype").toString();
                    // Contract-type bills leave the row currency as it is. All other types default
                    // it to the header currency.
                    if (!StringUtils.equalsIgnoreCase(detailType, "biztype_contract")) {
                        model.setValue("accountcurrency", currency == null ? null
                            : currency.getPkValue(), rowIndex);
                    }
                    // 根据收款人类型，来设置付款人类型，和单据保持一致
                    model.beginInit();
                    // payertype is set in init mode from PAYERTYPE, then pushed to the view for
                    // that row so it matches the header payee type.
                    model.setValue("payertype",
                        PAYERTYPE.get(model.getValue("billpayertype").toString()), rowIndex);
                    model.endInit();
                    view.updateView("payertype", rowIndex);
                    // 如果是第一行，收款人明细不为空，自动填出对应信息
                    // 对公报销单为合同类型且未关联合同时，每行都自动带出收款信息
                    if (adjustToJudgle(rowIndex)) {
                        // adjustToJudgle decides which added rows get payee data: row 0 normally,
                        // or every row on an unlinked contract or contract-estimate public bill.
                        DynamicObject billpayer = (DynamicObject) model.getValue("billpayerid");
                        if (billpayer != null) {
                            String billpayertype =
                                    (String) model.getValue("billpayertype");
                            AccountInfo accountInfo;
                            switch (billpayertype) {
                                case "bd_supplier":
                                case "bd_customer":
                                case "bos_org":
                                    // Supplier, customer and org payees take their default bank
                                    // info from PublicReimbursePayerAcctUtils. When there is no
                                    // info, the bank fields are not filled, but the payee itself
                                    // is still set below.
                                    accountInfo = PublicReimbursePayerAcctUtils.getPayerDefaultInfo(
                                            (String) model.getValue("billpayertype"),
                                            (Long) billpayer.getPkValue());
                                    if (accountInfo != null) {
                                        PublicReimbursePayerAcctUtils.fillBankInfo(model,
                                                accountInfo, rowIndex);

                                    }
                                    // The payee key goes to the row field that matches its type:
                                    // supplier, casorg, or customer for the remaining case.
                                    if (StringUtils.equalsIgnoreCase("bd_supplier",
                                            billpayertype)) {
                                        model.setValue("supplier", billpayer.getPkValue(),
                                                rowIndex);
                                    } else if (StringUtils.equalsIgnoreCase("bos_org",
                                            billpayertype)) {
                                        model.setValue("casorg", billpayer.getPkValue(),
                                                rowIndex);
                                    } else {
                                        model.setValue("customer", billpayer.getPkValue(),
                                                rowIndex);
                                    }
                                    // 设置收款币别
                                    if ("1".equals(isgetaccountcurrency)) {
                                        // With the parameter at "1", the payee account's currency
                                        // replaces the header currency set earlier. A null account
                                        // currency writes null.
                                        if (accountInfo != null) {
                                            Long tragCurrencyId = ErCommonUtils
                                                    .getPk(accountInfo.getCurrency() == null ? null
                                                    : accountInfo.getCurrency());
                                                model.setValue("accountcurrency",
                                                        tragCurrencyId, rowIndex);
                                            }
                                    }
                                    // payername is filled only when it is empty and the payee has
                                    // a localized name. That name is trimmed and cut to 100
                                    // characters.
                                    if ((model.getValue("payername",
                                            rowIndex) == null || StringUtils.isBlank(model
                                                    .getValue("payername", rowIndex)
                                                    .toString()))
                                            && billpayer
                                                    .getLocaleString(
                                                            "name")
                                                    .getLocaleValue() != null) {
                                        model.setValue("payername",
                                        StringUtils
                                                .abbreviate(billpayer
                                                        .getLocaleString(
                                                                "name")
                                                        .getLocaleValue().trim(), 100),
                                        rowIndex);
                                    }
                                    break;
                                case "bos_user":
                                    // An employee payee uses default accounts from
                                    // PayeeServiceHelper, and only the first account returned is
                                    // applied.
                                    List<DynamicObject> defaultAccts = PayeeServiceHelper
                                            .getOtherDefaultAccountByPayerID((Long) billpayer.getPkValue(),
                                            model.getDataEntity().getPkValue(), false);
                                    //设置payer及付款人类型
                                    model.beginInit();
                                    // payer and payertype are written in init mode before the
                                    // account is filled into the row.
                                    model.setValue("payer", billpayer.getPkValue(),
                                            rowIndex);
                                    model.setValue("payertype",
                                            PAYERTYPE.get((String) model
                                                    .getValue("billpayertype")),
                                            rowIndex);
                                    model.endInit();
                                    // With no default account, all five payer fields are cleared,
                                    // including the payer key just set.
                                    if (defaultAccts.size() > 0) {
                                        CoreBaseBillServiceHelper.fillAccountEntry(model, rowIndex,
                                                defaultAccts.get(0));
                                    } else {
                                        model.setValue("payer", null, rowIndex);
                                        model.setValue("payername", null, rowIndex);
                                        model.setValue("payeraccount", null, rowIndex);
                                        model.setValue("payeraccountname", null, rowIndex);
                                        model.setValue("payerbank", null, rowIndex);
                                    }
                                    view.updateView("detailtype", rowIndex);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // With no header payee, the row's payer and bank fields are emptied.
                            model.setValue("payer", null, rowIndex);
                            model.setValue("payername", null, rowIndex);
                            model.setValue("payeraccount", null, rowIndex);
                            model.setValue("payeraccountname", null, rowIndex);
                            model.setValue("payerbank", null, rowIndex);
                        }

                        // 如果币别已选出，需要获取核销类型，和核销金额
                        if ((DynamicObject) model.getValue("accountcurrency",
                                0) != null) {
                            // Amounts are applied only once row 0 has a currency, even when a
                            // later row is being added. Public reimburse bills use payamount and
                            // writeofftype. Daily loan bills use approveamount with loan type "1".
                            // Other bills keep zero and skip the call.
                            BigDecimal payAmount = BigDecimal.ZERO;
                            String loanType = "1";
                            if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
                                payAmount = (BigDecimal) model.getValue("payamount");
                                loanType = (String) model.getValue("writeofftype");
                            } else if (ErEntityTypeUtils.isDailyLoanBill(entityId)) {
                                payAmount = (BigDecimal) model.getValue("approveamount");
                            }
                            // Only a positive amount is pushed, so zero or negative amounts leave
                            // the receive amount as it is.
                            if (payAmount.compareTo(BigDecimal.ZERO) > 0) {
                                AmountChangeUtil.setReciveAmount(view, model, payAmount,
                                        loanType);
                            }
                        }
                    }

                }
            }

        }
    }

    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        super.afterDeleteEntry(e);
        String entryName = e.getEntryProp().getName();
        IDataModel dataModel = this.getModel();
        // Only the contract entry is handled. Deleting rows from other entries changes nothing
        // here.
        switch (entryName) {
            case "contractentry":
                // 当删除合同分录行时，如果已经没有了合同分录行，则需要清空费用分录行的合同相关字段
                DynamicObjectCollection contractEntity =
                        dataModel.getEntryEntity("contractentry");
                // Returns while any contract row remains. Only deleting the last one blanks the
                // contract number and name on every expense row.
                if (contractEntity != null && !contractEntity.isEmpty()) {
                    return;
                }
                DynamicObjectCollection expentryEntity =
                        dataModel.getEntryEntity("expenseentryentity");
                if (expentryEntity != null && expentryEntity.size() > 0) {
                    for (int i = 0; i < expentryEntity.size(); i++) {
                        dataModel.setValue("entrycontractno", "", i);
                        dataModel.setValue("entrycontractname", "", i);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Walks the current thread's stack from the innermost frame outward. It returns true if the
     * copy-row operation's invokeOperation frame appears before the form service's invokeMethod
     * frame. Reaching that service frame ends the search, so frames beyond it are never checked.
     */
    private boolean isCopyEntryRowInvoke() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement stackTraceElement : stackTrace) {
            String str = stackTraceElement.toString();

            if (str.contains("kd.bos.form.operate.formop.CopyEntryRow.invokeOperation")) {
                return true;
            }
            if (str.contains("kd.bos.mservice.form.FormServiceImpl.invokeMethod")) {
                break;
            }

        }
        return false;
    }

    /**
     * Decides whether an added account row gets payee data. Example: a public bill with
     * relationcontract not "1", biztype_contract and rowIndex 3 gives true. biztype_other with
     * rowIndex 3 gives false. With relationcontract "1", or on any other bill type, only row 0
     * gives true.
     */
    private boolean adjustToJudgle(int rowIndex){
        boolean flag = false;
        String entityId = this.getView().getEntityId();
        if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            // detailtype is read from the data entity, while relationcontract is read from the
            // bill's own field, not from the company parameter used by isNeedToAddARowByPayer.
            String detailType = this.getModel().getDataEntity().getString("detailtype");
            if(!"1".equals(this.getModel().getValue("relationcontract"))){ //如果是未打开关联合同时
                if(StringUtils.equalsIgnoreCase(detailType, "biztype_contract")
                    || StringUtils.equalsIgnoreCase(detailType, "biztype_contractestimate")){
                    //单据类型是合同类型时，不管下面有几行都进行更新
                    flag = true;
                }else{
                    //当单据类型是其他类型时，只更新第一行
                    flag = rowIndex == 0;
                }
            }else{
                //当关联合同是打开状态时,仅需要更新第一行
                flag = rowIndex == 0;
            }
        }else{
            //当单据类型是其他类型时，只更新第一行
            flag = rowIndex == 0;
        }
        return flag;
    }

    /**
     * 如果是员工，则默认带入申请人
     */
    private void autoBringBillPayer(IDataModel model) {
        // A cleared applier clears the payer.
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        // Sets only the applier's primary key into billpayerid. It is called on new data, on a
        // switch to bos_user, and when the applier changes.
        Long applierId= applier == null ? null : (Long)applier.getPkValue();
        model.setValue("billpayerid", applierId);
    }

    /**
     * Acts only when supplier filtering is on and the bill's detailtype is not biztype_other.
     * Contract bills lose their expense rows only when PublicBillUtil.deleteExpEntryBypayerChanged
     * returns true. Project, estimate and contract-estimate bills always lose them. Public
     * reimburse bills also lose their invoice rows in either case.
     */
    private void deleteExpenseLogic(String detailType,boolean isFilterSup){
        IDataModel dataModel = this.getModel();
        IFormView view = this.getView();
        if(isFilterSup && !"biztype_other".equals(dataModel.getValue("detailtype"))) {
            //供应商过滤模式开启时，当单据类型是合同、工程、预估、合同预估时，改变付款人，清除费用明细分录
            if (StringUtils.equals(detailType, "biztype_contract") && PublicBillUtil.deleteExpEntryBypayerChanged(dataModel,view)) {
                dataModel.deleteEntryData("expenseentryentity");
                //对公报销单切换往来单位清空发票分录
                if(ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())){
                    dataModel.deleteEntryData("invoiceentry");
                    log.info("对公报销单切换往来单位清空发票分录");
                }
                log.info("预付单/对公报销单切换往来单位清空费用明细分录");
            } else if(StringUtils.equals(detailType, "biztype_project")
                || StringUtils.equals(detailType, "biztype_estimate") || StringUtils.equals(detailType, "biztype_contractestimate")){
                dataModel.deleteEntryData("expenseentryentity");
                log.info("预付单/对公报销单切换往来单位清空费用明细分录");
                //对公报销单切换往来单位清空发票分录
                if(ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())){
                    dataModel.deleteEntryData("invoiceentry");
                    log.info("对公报销单切换往来单位清空发票分录");
                }
            }
        }
        // Logged on every call, whether or not anything was deleted.
        log.info("预付单/对公报销单切换往来单位清空关联合同分录");
    }

    private void deleteWriteoffEntryLogic(){
        // Only public reimburse bills are touched. On other bills, write-off rows are left as they
        // are.
        if(ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId())){
            DynamicObjectCollection writeOffMoneyEntryEntity =
                    getModel().getDataEntity().getDynamicObjectCollection("writeoffmoney");
            List<Integer> prepayEntryIndex = Lists.newArrayList();
            if(writeOffMoneyEntryEntity ==null || writeOffMoneyEntryEntity.size() == 0){
                return;
            }
            // Collects the indices of write-off rows whose source bill type is er_prepaybill,
            // ignoring case. Example: rows [prepay, loan, prepay] give indices [0, 2].
            for(int i = writeOffMoneyEntryEntity.getStartRowIndex(); i < writeOffMoneyEntryEntity.size(); i++){
                if(StringUtils.equalsIgnoreCase("er_prepaybill",writeOffMoneyEntryEntity.get(i).getString("srcbilltype"))){
                    //如果是预付单转过来的数据
                    prepayEntryIndex.add(i);
                }

            }
            int[] removeEntryIndex = prepayEntryIndex.stream().mapToInt(Integer::intValue).toArray();
            // All collected rows are removed in one call, so the indices stay valid. When no row
            // matched, an empty array is passed.
            Optional.ofNullable(removeEntryIndex).ifPresent(p -> getModel().deleteEntryRows("writeoffmoney", p));
        }
    }
}
