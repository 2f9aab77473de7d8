/*
 * Holds one bank account of a payer as plain values, which PublicReimbursePayerAcctUtils builds
 * and the fillBankInfo methods write into bill rows. Being Serializable, an instance serialises
 * only if every field value, including those in the extra map, is serialisable too.
 */
package kd.fi.er.business.daily.reimburse.topublic;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One bank account of a payer (supplier, customer, fund organisation or payee record): account
 * number, account name, bank, currency and whether it is the payer's default account.
 */
public class AccountInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * For a supplier or customer account this is the supplier or customer id, not the id of its
     * bank row.
     */
    private Object payerId;
    private String account;
    private String accountName;
    /**
     * When built by PublicReimbursePayerAcctUtils, bank and currency hold primary keys, since
     * DynamicObject values are unwrapped there.
     */
    private Object beBank;
    private Object currency;
    private boolean isDefault;
    /**
     * Starts as an empty map, so getExtMap returns null only after setExtMap is given null.
     */
    private Map<String, Object> extMap = new HashMap<>();

    public Object getPayerId() {
        return payerId;
    }

    public void setPayerId(Object payerId) {
        this.payerId = payerId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public Object getBeBank() {
        return beBank;
    }

    public void setBeBank(Object beBank) {
        this.beBank = beBank;
    }

    public Object getCurrency() {
        return currency;
    }

    public void setCurrency(Object currency) {
        this.currency = currency;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public Map<String, Object> getExtMap() {
        return extMap;
    }

    public void setExtMap(Map<String, Object> extMap) {
        // The passed map is kept as the same object, so later changes to it show through this
        // instance.
        this.extMap = extMap;
    }
}
