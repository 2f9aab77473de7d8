/*
 * Imports the receipt-account entry of an expense form from Excel rows. The header currency and
 * company are read and recorded in returnData, and each row is given a default account currency
 * and exchange rate. The base handler then fills the rows, and setColumnData resolves payer names
 * against the organisation, user, supplier or customer data selected by the row's payer type.
 * Afterwards, public reimbursement bills get their on-account flag recomputed. Each row's received
 * amount and rate are then written again so that their dependent fields recalculate.
 */
package kd.fi.er.formplugin.entryimport.datahandle;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.PayerTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 收款单据体导入
 */
public class AccountEntryImportDataHandler extends AbstractEntryModelDataHandler{

    public AccountEntryImportDataHandler() {
        super("accountentry");
    }

    @Override
    public void setEntryData(IDataModel model, IFormView view, IPageCache pageCache, Map<String, Object> returnData) {

        // Both the header currency and the company are required: if either is missing, a tip is
        // shown and the method returns before any row is written, so the import adds nothing.
        // Their primary keys go into returnData for the per-row defaults.
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        if(currency == null){
            view.showTipNotification(ResManager.loadKDString("未获取到本位币。", "AccountEntryImportDataHandler_0", "fi-er-formplugin", new Object[0]));
            return;
        }
        returnData.put("currencyId", currency.getPkValue());
        DynamicObject company = (DynamicObject) model.getValue("company");
        if(company == null){
            view.showTipNotification(ResManager.loadKDString("未设置公司", "AccountEntryImportDataHandler_1", "fi-er-formplugin", new Object[0]));
            return;
        }
        returnData.put("companyId", company.getPkValue());
        // Runs before the base fill, so every row map already carries a currency and an exchange
        // rate when the rows are written.
        handleReturnCurrencyAndExchangeRate(returnData, model);
        // Rows are written between beginInit and endInit, so field change handling does not run
        // cell by cell during the bulk fill; the loop at the end replays amounts and rates to make
        // up for that.
        model.beginInit();
        super.setEntryData(model, view, pageCache, returnData);
        model.endInit();
        // 公共报销单处理是否挂账单据
        if (ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())) {
            DynamicObjectCollection accountEntry = model.getEntryEntity("accountentry");
            // The sum is taken in doubles. The flag is true only when that total is non-zero and
            // at least one row has ispaynow unchecked. For example, rows of 100 (pay now) and 50
            // (not pay now) give 150 and true, while an all-zero entry gives false whatever the
            // checkboxes say.
            double receiveAmountSum = accountEntry.stream().mapToDouble(account -> account.getBigDecimal("orireceiveamount").doubleValue())
                .sum();
            boolean isOnAccount = receiveAmountSum == 0 ? false : accountEntry.stream().anyMatch(r-> ! r.getBoolean("ispaynow"));
            model.setValue("isonaccount", isOnAccount);
        }
        // Refreshes the entry grid so rows written under init become visible.
        view.updateView(getEntryId());

        int accEntryRow = model.getEntryRowCount("accountentry");

        // 先静默清空收款金额和汇率，再重新赋值，以触发相关字段的联动计算
        for(int rowIndex = 0; rowIndex < accEntryRow; rowIndex ++) {
            // The imported values are captured before the silent reset so the same figures are
            // written back; only the second pair of setValue calls, made outside init, runs the
            // change handling.
            BigDecimal oriReceiveAmount = (BigDecimal) model.getValue("orireceiveamount", rowIndex);
            BigDecimal accExchangeRate = (BigDecimal) model.getValue("accexchangerate", rowIndex);
            model.beginInit();
            model.setValue("orireceiveamount", BigDecimal.ZERO, rowIndex);
            model.setValue("accexchangerate", BigDecimal.ONE, rowIndex);
            model.endInit();
            model.setValue("orireceiveamount", oriReceiveAmount, rowIndex);
            model.setValue("accexchangerate", accExchangeRate, rowIndex);
        }

    }

    /**
     * Fills in each row's account currency and exchange rate in place, before the rows reach the
     * model; rowDatas must be present.
     */
    private void handleReturnCurrencyAndExchangeRate(Map<String, Object> returnData, IDataModel model) {

        List<Map<String, String>> rowDatas = (List<Map<String, String>>) returnData.get("rowDatas");
        Long currencyId = (Long) returnData.get("currencyId");
        // Defaults to 0 when no currency id was recorded, and to the root organisation when no
        // company was recorded.
        currencyId = currencyId == null ? 0L : currencyId;
        Long companyId = (Long) returnData.get("companyId");
        companyId = companyId == null ? OrgUnitServiceHelper.getRootOrgId() : companyId;
        Long accCurrencyId;
        for (Map<String, String> rowData : rowDatas) {
            String accCurrencyNum = rowData.get("accountcurrency.number");
            accCurrencyId = 0L;
            // A row without a currency number takes the header currency: its number key is swapped
            // for an id key holding that currency's id.
            if (StringUtils.isEmpty(accCurrencyNum)) {
                rowData.put("accountcurrency.id", currencyId.toString());
                rowData.remove("accountcurrency.number");
                accCurrencyId = currencyId;
            }else {
                // A row with a currency number looks up bd_currency by number, reading only the
                // id, and that key is later used for the rate lookup.
                DynamicObject accCurrencyDym = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id",
                        new QFilter("number", "=", accCurrencyNum).toArray());
                accCurrencyId = ErCommonUtils.getPk(accCurrencyDym);
            }
            String accExchangeRate = rowData.get("accexchangerate");
            // Only an empty rate is filled; a rate given in the sheet is kept as written. The
            // system-parameter rate from the row currency to the header currency is used, or 1
            // when none is found. For example, an empty rate on a row in the header currency gets
            // the rate from that currency to itself.
            if(StringUtils.isEmpty(accExchangeRate)){
                if(accCurrencyId != null && accCurrencyId.equals(currencyId)){
                }
                BigDecimal exchangeRate = CommonServiceHelper.getExchangeRateFromSysParams(accCurrencyId, currencyId, companyId, model);
                exchangeRate = exchangeRate == null? BigDecimal.ONE: exchangeRate;
                rowData.put("accexchangerate", exchangeRate.toString());
            }
        }
    }

    /**
     * 设置单据体列表字段值
     * @param row Excel一行数据
     * @param rowIndex 单据体索引
     * @param key 模板字段
     * @param model 单据模型
     * @param view 单据视图
     */
    @Override
    public void setColumnData(Map<String, String> row, int rowIndex, String key, IDataModel model, IFormView view,
        StringBuilder errorInfo) {
        // Empty cells and any ".name" column are skipped, and values are trimmed before use.
        String value = row.get(key);
        if (StringUtils.isEmpty(value) || key.contains(".name")) {
            return;
        }
        value = value.trim();
        // 支付人类型、收款账号、收款金额直接赋值
        if(StringUtils.equals("payertype",key) || StringUtils.equals("payeraccount", key) || StringUtils.equals("orireceiveamount", key)){
            view.getModel().setValue(key, value, rowIndex);
            return;
        }
        // 处理收款人名称
        if(StringUtils.equalsIgnoreCase("payername",key)){
            // The raw payertype cell, not trimmed, selects which data set the payer number is
            // searched in.
            String payerType = row.get("payertype");
            PayerTypeEnum payerEnum = PayerTypeEnum.getValue(payerType);

            String payername = row.get("payername");
            // 查询到的收款方列表
            DynamicObject[] accountBanks = null;
            DynamicObject accountInfo = null;

            // 根据不同收款方类型去查询对应收款方列表字典
            if(PayerTypeEnum.CASORG == payerEnum){
                Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bos_org", new QFilter[]{new QFilter("number", "=", payername)});
                if(map != null && map.size() != 0){
                    accountBanks = map.values().toArray(new DynamicObject[0]);
                }
            }else if(PayerTypeEnum.PAYER == payerEnum){
                // When no user matches, a message is shown and accountBanks stays null, so the
                // check below then throws the same "payer does not exist" error.
                DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter[]{new QFilter("number", "=", payername)});
                if(user == null){
                    view.showMessage(ResManager.loadKDString("收款人不存在", "LoanBillImportDataOp_40",
                        "fi-er-opplugin", new Object[0]));
                }else{
                    accountBanks = new DynamicObject[]{user};
                }
            }else if(PayerTypeEnum.CUSTOMER == payerEnum||PayerTypeEnum.SUPPLIER == payerEnum){
                // 供应商、客户按公司的基础资料控制策略过滤
                DynamicObject company = (DynamicObject) model.getValue("company");
                Long companyId = company.getLong("id");

                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(payerType, companyId);

                Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(payerType, new QFilter[]{new QFilter("number","=",payername).and(baseDataFilter)});
                if(map != null && map.size() != 0){
                    accountBanks = map.values().toArray(new DynamicObject[0]);
                }
            }

            // 以查询到的第一条作为收款方数据
            if(PayerTypeEnum.CASORG == payerEnum || PayerTypeEnum.PAYER == payerEnum  || PayerTypeEnum.SUPPLIER == payerEnum || PayerTypeEnum.CUSTOMER == payerEnum){
                // For these four types, no match aborts the row with an exception. Otherwise the
                // first match is used, and a disabled match is rejected.
                if(accountBanks == null || accountBanks.length == 0){
                    throw new KDBizException(ResManager.loadKDString("收款人不存在", "LoanBillImportDataOp_40",
                        "fi-er-opplugin", new Object[0]));
                }
                accountInfo = accountBanks[0];
                if(checkBaseDataDisenable(accountInfo)){
                    throw new KDBizException(String.format(ResManager.loadKDString("收款人%s已禁用。", "LoanBillImportDataOp_42",
                        "fi-er-opplugin", new Object[0]),payername));
                }
                // Sets the matching base-data field and the display name. When the form lacks the
                // control for that type, no field is set, but the method still returns.
                if(PayerTypeEnum.CASORG == payerEnum && view.getControl("casorg") != null){
                    model.setValue("casorg",accountInfo.getPkValue(),rowIndex);
                    model.setValue("payername", accountInfo.getString("name"), rowIndex);
                }else if(PayerTypeEnum.SUPPLIER == payerEnum && view.getControl("supplier") != null){
                    model.setValue("supplier",accountInfo.getPkValue(),rowIndex);
                    model.setValue("payername", accountInfo.getString("name"), rowIndex);
                }else if(PayerTypeEnum.CUSTOMER == payerEnum && view.getControl("customer") != null){
                    model.setValue("customer",accountInfo.getPkValue(),rowIndex);
                    model.setValue("payername", accountInfo.getString("name"), rowIndex);
                }else if(PayerTypeEnum.PAYER == payerEnum){
                    // For a user payer, the er_payeer record is found by user, narrowed by the
                    // row's account and account name where those cells exist; no record raises an
                    // error, and the first match becomes the row's payer.
                    Long userPk = (Long)accountInfo.getPkValue();
                    QFilter qFilter = new QFilter("payer", "=", userPk);
                    Optional.ofNullable(row.get("payeraccount")).ifPresent(e -> qFilter.and(new QFilter("payeraccount", "=", e)));
                    Optional.ofNullable(row.get("payeraccountname")).ifPresent(e -> qFilter.and(new QFilter("payeraccountname", "=", e)));
                    Map<Object, DynamicObject> payers = BusinessDataServiceHelper.loadFromCache("er_payeer", new QFilter[]{qFilter});
                    if(payers==null || payers.size()==0){
                        throw new KDBizException(ResManager.loadKDString("收款信息不存在。", "LoanBillImportDataOp_41",
                                "fi-er-opplugin", new Object[0]));
                    }
                    DynamicObject payer = (DynamicObject)payers.values().toArray()[0];
                    model.setValue("payer", ErCommonUtils.getPk(payer.getPkValue()), rowIndex);

                    // 导入名称和卡面上保持一致
                    model.setValue("payername", accountInfo.getString("name"), rowIndex);
                }else if(PayerTypeEnum.OTHER == payerEnum) {
                    model.setValue("payername", accountInfo.getString("name"), rowIndex);
                }
                // Returning here keeps the base handler from writing the raw number into
                // payername.
                return;
            }
        }

        // Every other column, and payername for any payer type not handled above, goes to the base
        // handler.
        super.setColumnData(row, rowIndex, key, model, view, errorInfo);
    }

    /**
     * Treats a record as disabled when its enable value is anything other than "1"; a null record
     * counts as not disabled.
     */
    private boolean checkBaseDataDisenable(DynamicObject dynamicObject){
        if(dynamicObject==null){
            return false;
        }
        if(!("1".equals(dynamicObject.getString("enable")))){
            return true;
        }
        return false;
    }
}
