package kd.fi.er.business.daily.reimburse.topublic;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.common.PayerTypeEnum;

/**
 * Payer accounts of the public reimbursement receive entry: the bank accounts of suppliers,
 * customers, fund organisations and payee records, and the field access of the receive data,
 * which sits in the account entry on one bill and in the header on another.
 */
public class PublicReimbursePayerAcctUtils {

    public static final String ENTRY_ACCOUNT = "accountentry";

    /** the payer reference fields that the payer types fill */
    private static final String[] PAYER_FIELDS = {"supplier", "customer", "casorg", "payer"};

    /** the fields that a payer fills in the receive data */
    private static final String[] PAYER_ACCOUNT_FIELDS = {"payername", "payeraccount", "payeraccount01",
        "payeraccount02", "payeraccountname", "payerbank"};

    /**
     * The payer reference field of a payer type: supplier, customer, casorg or payer.
     */
    public static String getPayerFieldName(String payerType) {
        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerType);
        // Unknown or empty payer types give null.
        if (payerTypeEnum == null) {
            return null;
        }
        switch (payerTypeEnum) {
            case SUPPLIER:
                return "supplier";
            case CUSTOMER:
                return "customer";
            case CASORG:
                return "casorg";
            case PAYER:
                return "payer";
            default:
                return null;
        }
    }

    /**
     * The primary key of the payer that the payer type's field holds, or null.
     */
    public static Object getPayerPkId(IDataModel model, String payerType) {
        String fieldName = getPayerFieldName(payerType);
        // When the type has no field, or the form lacks that field, the result is null.
        if (fieldName == null || !hasProperty(model, fieldName)) {
            return null;
        }
        // Header fields ignore the row. Entry fields use the current account row, with -1 (no
        // current row) read as row 0.
        int rowIndex = isEntryProperty(model, fieldName) ? Math.max(model.getEntryCurrentRowIndex(ENTRY_ACCOUNT), 0) : 0;
        Object payer = getValueDIY(model, fieldName, rowIndex);
        // Base data gives its key; a bare value, or null, is returned as it is.
        if (payer instanceof DynamicObject) {
            return ((DynamicObject) payer).getPkValue();
        }
        return payer;
    }

    /**
     * The default account of a payer: the account marked default, else the first one.
     */
    public static AccountInfo getPayerDefaultInfo(String payerType, Long payerId) {
        List<AccountInfo> accounts = getAccountInfoByPayerId(payerType, payerId);
        // With no accounts the result is null, not an empty account.
        if (accounts.isEmpty()) {
            return null;
        }
        for (AccountInfo info : accounts) {
            // The first account marked default wins; when none is marked, the first in load order
            // is taken.
            if (info.isDefault()) {
                return info;
            }
        }
        return accounts.get(0);
    }

    /**
     * Every bank account of a payer.
     */
    public static List<AccountInfo> getAccountInfoByPayerId(String payerType, Long payerId) {
        List<AccountInfo> accounts = new ArrayList<>();
        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerType);
        // A null or zero payer id returns an empty list without a query.
        if (payerTypeEnum == null || payerId == null || payerId == 0L) {
            return accounts;
        }
        switch (payerTypeEnum) {
            case SUPPLIER:
            case CUSTOMER: {
                // The payer type value is used as the entity name of the supplier or customer.
                DynamicObject payer = BusinessDataServiceHelper.loadSingleFromCache(payerId, payerType);
                if (payer == null) {
                    return accounts;
                }
                DynamicObjectCollection banks = payer.getDynamicObjectCollection("entry_bank");
                if (banks == null) {
                    return accounts;
                }
                for (DynamicObject bank : banks) {
                    accounts.add(toAccountInfo(payerId, bank.getString("bankaccount"), bank.getString("accountname"),
                        bank.get("bank"), bank.get("currency"), bank.getBoolean("isdefault_bank")));
                }
                return accounts;
            }
            case CASORG: {
                // Fund organisation accounts are the rows of am_accountbank whose company is the
                // payer.
                DynamicObjectCollection banks = QueryServiceHelper.query("am_accountbank",
                    "id,bankaccountnumber,acctname,bank,currency,isdefaultrec",
                    new QFilter[]{new QFilter("company", "=", payerId)});
                for (DynamicObject bank : banks) {
                    accounts.add(toAccountInfo(payerId, bank.getString("bankaccountnumber"), bank.getString("acctname"),
                        bank.get("bank"), bank.get("currency"), bank.getBoolean("isdefaultrec")));
                }
                return accounts;
            }
            case PAYER: {
                // A payee record holds one account, so the list has at most one.
                DynamicObject payee = BusinessDataServiceHelper.loadSingleFromCache(payerId, "er_payeer");
                if (payee != null) {
                    accounts.add(toAccountInfo(payerId, payee.getString("payeraccount"), payee.getString("payeraccountname"),
                        payee.get("payerbank"), payee.get("currency"), payee.getBoolean("isdefault")));
                }
                return accounts;
            }
            default:
                return accounts;
        }
    }

    /**
     * One account by its key: the bank entry row id of a supplier or customer, the account id of a
     * fund organisation, the payee record id of a payee.
     */
    public static AccountInfo getBankInfo(String payerType, Long entryKey) {
        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerType);
        // A null key or an unknown type gives null.
        if (payerTypeEnum == null || entryKey == null) {
            return null;
        }
        switch (payerTypeEnum) {
            case SUPPLIER:
            case CUSTOMER: {
                // Entry fields are aliased flat. id is the supplier or customer, which becomes the
                // payer.
                DynamicObject bank = QueryServiceHelper.queryOne(payerType,
                    "id,entry_bank.bankaccount bankaccount,entry_bank.accountname accountname,entry_bank.bank bank,"
                        + "entry_bank.currency currency,entry_bank.isdefault_bank isdefault",
                    new QFilter[]{new QFilter("entry_bank.id", "=", entryKey)});
                if (bank == null) {
                    return null;
                }
                return toAccountInfo(bank.get("id"), bank.getString("bankaccount"), bank.getString("accountname"),
                    bank.get("bank"), bank.get("currency"), bank.getBoolean("isdefault"));
            }
            case CASORG: {
                DynamicObject bank = QueryServiceHelper.queryOne("am_accountbank",
                    "id,company,bankaccountnumber,acctname,bank,currency,isdefaultrec",
                    new QFilter[]{new QFilter("id", "=", entryKey)});
                if (bank == null) {
                    return null;
                }
                // The account's company becomes the payer.
                return toAccountInfo(bank.get("company"), bank.getString("bankaccountnumber"), bank.getString("acctname"),
                    bank.get("bank"), bank.get("currency"), bank.getBoolean("isdefaultrec"));
            }
            case PAYER: {
                DynamicObject payee = BusinessDataServiceHelper.loadSingleFromCache(entryKey, "er_payeer");
                if (payee == null) {
                    return null;
                }
                // The payee record is its own payer.
                return toAccountInfo(entryKey, payee.getString("payeraccount"), payee.getString("payeraccountname"),
                    payee.get("payerbank"), payee.get("currency"), payee.getBoolean("isdefault"));
            }
            default:
                return null;
        }
    }

    private static AccountInfo toAccountInfo(Object payerId, String account, String accountName, Object bank,
        Object currency, boolean isDefault) {
        AccountInfo info = new AccountInfo();
        info.setPayerId(payerId);
        info.setAccount(account);
        info.setAccountName(accountName);
        // Base data is reduced to its key, so the info holds plain keys either way.
        info.setBeBank(bank instanceof DynamicObject ? ((DynamicObject) bank).getPkValue() : bank);
        info.setCurrency(currency instanceof DynamicObject ? ((DynamicObject) currency).getPkValue() : currency);
        info.setDefault(isDefault);
        return info;
    }

    /**
     * Writes an account into the receive data of a row: account, masked accounts, account name and
     * bank.
     */
    public static void fillBankInfo(IDataModel model, AccountInfo accountInfo, int rowIndex) {
        if (accountInfo == null) {
            return;
        }
        // The masked copies come from the same account, so all three stay in step.
        setValueDIY(model, "payeraccount", accountInfo.getAccount(), rowIndex);
        setValueDIY(model, "payeraccount01", getHideTailPayerAccount(accountInfo.getAccount()), rowIndex);
        setValueDIY(model, "payeraccount02", getHideMidPayerAccount(accountInfo.getAccount()), rowIndex);
        setValueDIY(model, "payeraccountname", accountInfo.getAccountName(), rowIndex);
        setValueDIY(model, "payerbank", accountInfo.getBeBank(), rowIndex);
    }

    public static void fillBankInfo(IDataModel model, AccountInfo accountInfo, Integer rowIndex) {
        // A null row index means row 0.
        fillBankInfo(model, accountInfo, rowIndex == null ? 0 : rowIndex.intValue());
    }

    /**
     * Clears the payer and its account in a row when the payer type changes; the field of the new
     * type is cleared too, since it holds no payer of the new choice yet.
     */
    public static void clearOldPayer(IFormView view, int rowIndex, String newPayerType) {
        IDataModel model = view.getModel();
        for (String field : PAYER_FIELDS) {
            setValueDIY(model, field, null, rowIndex);
        }
        for (String field : PAYER_ACCOUNT_FIELDS) {
            setValueDIY(model, field, null, rowIndex);
        }
        // Only payertype is refreshed on the view here.
        updateViewDIY(view, "payertype", rowIndex);
    }

    /** account with its tail hidden: 6222 0000 **** */
    public static String getHideTailPayerAccount(String account) {
        // Blank accounts come back as they are, and accounts of four characters or fewer are not
        // masked. Example: "6222000011112222" (16 characters) keeps 8 and gives
        // "62220000********".
        if (StringUtils.isBlank(account) || account.length() <= 4) {
            return account;
        }
        int keep = account.length() / 2;
        return account.substring(0, keep) + StringUtils.repeat("*", account.length() - keep);
    }

    /** account with its middle hidden: 6222 **** 1111 */
    public static String getHideMidPayerAccount(String account) {
        // Accounts of eight characters or fewer come back unmasked. Example: "6222000011112222"
        // gives "6222********2222".
        if (StringUtils.isBlank(account) || account.length() <= 8) {
            return account;
        }
        return account.substring(0, 4) + StringUtils.repeat("*", account.length() - 8)
            + account.substring(account.length() - 4);
    }

    /**
     * Reads a receive field: from the header when the header has it, else from the row of the
     * account entry; null when the form has no such field.
     */
    public static Object getValueDIY(IDataModel model, String key, int rowIndex) {
        // A key found on both the header and the account entry is read from the header.
        if (isHeadProperty(model, key)) {
            return model.getValue(key);
        }
        if (isEntryProperty(model, key)) {
            return model.getValue(key, rowIndex);
        }
        // Forms without the field give null, not an error.
        return null;
    }

    public static Object getValueDIY(IDataModel model, String key, Integer rowIndex) {
        // A null row index means row 0, as in the other overloads.
        return getValueDIY(model, key, rowIndex == null ? 0 : rowIndex.intValue());
    }

    /**
     * Writes a receive field: into the header when the header has it, else into the row of the
     * account entry; nothing when the form has no such field.
     */
    public static void setValueDIY(IDataModel model, String key, Object value, int rowIndex) {
        // Same order as getValueDIY, header first; a form without the field is left untouched.
        if (isHeadProperty(model, key)) {
            model.setValue(key, value);
        } else if (isEntryProperty(model, key)) {
            model.setValue(key, value, rowIndex);
        }
    }

    public static void setValueDIY(IDataModel model, String key, Object value, Integer rowIndex) {
        setValueDIY(model, key, value, rowIndex == null ? 0 : rowIndex.intValue());
    }

    /**
     * Refreshes a receive field on the view, in the header or in the entry row.
     */
    public static void updateViewDIY(IFormView view, String key, int rowIndex) {
        IDataModel model = view.getModel();
        if (isHeadProperty(model, key)) {
            view.updateView(key);
        } else if (isEntryProperty(model, key)) {
            view.updateView(key, rowIndex);
        }
    }

    private static boolean hasProperty(IDataModel model, String key) {
        return isHeadProperty(model, key) || isEntryProperty(model, key);
    }

    private static boolean isHeadProperty(IDataModel model, String key) {
        return model.getDataEntity(true).getDataEntityType().getProperties().containsKey(key);
    }

    private static boolean isEntryProperty(IDataModel model, String key) {
        // Forms without the account entry answer false before the entry is fetched.
        if (!model.getDataEntity(true).getDataEntityType().getProperties().containsKey(ENTRY_ACCOUNT)) {
            return false;
        }
        return model.getEntryEntity(ENTRY_ACCOUNT).getDynamicObjectType().getProperties().containsKey(key);
    }
}
