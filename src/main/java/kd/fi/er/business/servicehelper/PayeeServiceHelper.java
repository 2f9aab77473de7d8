package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Payee records (er_payeer): the accounts that bills pay to, a payer's default account, and the
 * receive entry rows that they fill.
 */
public class PayeeServiceHelper {

    private static final String ENTITY_PAYEE = "er_payeer";
    private static final String PAYEE_FIELDS = "id,payer,outpayer,payeraccount,payeraccount01,payeraccount02,"
        + "payeraccountname,payerbank,currency,isdefault,isemployee,isshare,creator,enable";
    private static final String ENTRY_ACCOUNT = "accountentry";

    /**
     * The default account of a payer; without one marked default, his first account.
     */
    public static DynamicObject getDefaultAccount(Long payerId) {
        // A null payer gives null without a query.
        if (payerId == null) {
            return null;
        }
        // Only enabled accounts are loaded, in id order. A default account wins wherever it lies;
        // without one, the enabled account with the lowest id is taken.
        List<DynamicObject> accounts = getPayerAccountByPayerID(payerId, false);
        for (DynamicObject account : accounts) {
            if (account.getBoolean("isdefault")) {
                return account;
            }
        }
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    /**
     * The enabled accounts of a payer, or only his default ones.
     */
    public static List<DynamicObject> getPayerAccountByPayerID(Long payerId, boolean onlyDefault) {
        // enable is compared with the string "1", while isdefault is compared with a Boolean.
        QFilter filter = new QFilter("payer", "=", payerId).and(new QFilter("enable", "=", "1"));
        if (onlyDefault) {
            filter = filter.and(new QFilter("isdefault", "=", Boolean.TRUE));
        }
        DynamicObject[] accounts = BusinessDataServiceHelper.load(ENTITY_PAYEE, PAYEE_FIELDS, new QFilter[]{filter}, "id");
        List<DynamicObject> result = new ArrayList<>(accounts.length);
        Collections.addAll(result, accounts);
        return result;
    }

    /**
     * The default accounts of a payer other than the given record; disabled ones only when asked.
     */
    public static List<DynamicObject> getOtherDefaultAccountByPayerID(Long payerId, Object excludePayeeId, boolean includeDisabled) {
        QFilter filter = new QFilter("payer", "=", payerId).and(new QFilter("isdefault", "=", Boolean.TRUE));
        // With no record to exclude, every default account of the payer is returned.
        if (excludePayeeId != null) {
            filter = filter.and(new QFilter("id", "!=", excludePayeeId));
        }
        if (!includeDisabled) {
            filter = filter.and(new QFilter("enable", "=", "1"));
        }
        DynamicObject[] accounts = BusinessDataServiceHelper.load(ENTITY_PAYEE, PAYEE_FIELDS, new QFilter[]{filter}, "id");
        List<DynamicObject> result = new ArrayList<>(accounts.length);
        Collections.addAll(result, accounts);
        return result;
    }

    /**
     * One record became the payer's default: his other records are no longer default.
     */
    public static void changeIsDefaultPayers(Long payerId, long defaultPayeeId) {
        // There is no enable filter, so disabled records lose their default too. No record other
        // than the new default can stay marked.
        DynamicObject[] others = BusinessDataServiceHelper.load(ENTITY_PAYEE, "id,isdefault", new QFilter[]{
            new QFilter("payer", "=", payerId), new QFilter("id", "!=", Long.valueOf(defaultPayeeId)),
            new QFilter("isdefault", "=", Boolean.TRUE)});
        // Nothing is saved when no other record is default.
        if (others.length == 0) {
            return;
        }
        for (DynamicObject other : others) {
            other.set("isdefault", Boolean.FALSE);
        }
        SaveServiceHelper.save(others);
    }

    /**
     * The masked forms of an account: payeraccount01 with the tail hidden, payeraccount02 with the
     * middle hidden.
     */
    public static Map<String, String> getAllTypePayerAccount(String account) {
        // Both keys are always present. Their values are whatever the masking utilities return for
        // the account, null included.
        Map<String, String> map = new HashMap<>(2);
        map.put("payeraccount01", PublicReimbursePayerAcctUtils.getHideTailPayerAccount(account));
        map.put("payeraccount02", PublicReimbursePayerAcctUtils.getHideMidPayerAccount(account));
        return map;
    }

    /**
     * The pay mode a receive row starts with: the first enabled settlement type that is not cash.
     */
    public static DynamicObject getDefaultPayMode() {
        // Settlement types are sorted by number, so the lowest-numbered enabled one whose
        // settlementtype is not "0" is taken. Null when there is none.
        DynamicObject[] payModes = BusinessDataServiceHelper.load("bd_settlementtype", "id,number,name,settlementtype",
            new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("settlementtype", "!=", "0")}, "number");
        return payModes.length == 0 ? null : payModes[0];
    }

    /**
     * A receive row loses the payee's remaining limit it showed (limitamount).
     */
    public static void clearLimitInfo(IDataModel model) {
        if (model.getProperty(ENTRY_ACCOUNT) == null) {
            return;
        }
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY_ACCOUNT);
        // A receive entry without a limitamount field is left as it is.
        if (!rows.getDynamicObjectType().getProperties().containsKey("limitamount")) {
            return;
        }
        for (int row = 0; row < rows.size(); row++) {
            // Values are cleared through the model, row by row, for every row of the entry.
            model.setValue("limitamount", null, row);
        }
    }

    /**
     * Whether the bill's company keeps no receive information for the bill's type.
     */
    public static boolean storageLimits(DynamicObject bill) {
        Long companyId = ErCommonUtils.getPk(bill.get("company"));
        // A bill without a company is never limited.
        return companyId != null && ErCommonUtils.storageLimits(companyId, bill.getDataEntityType().getName());
    }

    /**
     * Tells the user when the bill's company keeps no receive information for this bill.
     */
    public static void viewStorageLimits(IFormView view) {
        DynamicObject bill = view.getModel().getDataEntity();
        if (storageLimits(bill)) {
            view.showTipNotification("当前公司的该类单据不保存收款信息，收款信息不会随单据保存。");
        }
    }

    /**
     * The payees a receive page offers: those of the bill's applier and other reimbursers, and
     * the shared ones.
     */
    public static void getPayeeF7Filter(BeforeF7SelectEvent event, IFormView billView) {
        // The applier may be null; it is passed on as it is, along with the other reimbursers.
        DynamicObject applier = (DynamicObject) billView.getModel().getValue("applier");
        CoreBaseBillServiceHelper.setPayeeF7Filter((ListShowParameter) event.getFormShowParameter(), applier,
            CoreBaseBillServiceHelper.getMultiReimburserIdCollection(billView));
    }

    /**
     * A new receive row takes the bill's currency.
     */
    public static void defualtCurrencySetting(AfterAddRowEventArgs e, IDataModel model, IFormView view) {
        Object currency = model.getValue("currency");
        // With no bill currency, or no accountcurrency field on the entry, the new rows are left
        // as they are.
        if (currency == null || !model.getEntryEntity(ENTRY_ACCOUNT).getDynamicObjectType().getProperties().containsKey("accountcurrency")) {
            return;
        }
        Long currencyId = ErCommonUtils.getPk(currency);
        for (int i = 0; i < e.getRowDataEntities().length; i++) {
            int rowIndex = e.getRowDataEntities()[i].getRowIndex();
            // Only the rows just added are touched, and only when they have no currency, so a
            // currency that came with the row is kept.
            if (model.getValue("accountcurrency", rowIndex) == null) {
                model.setValue("accountcurrency", currencyId, rowIndex);
            }
        }
    }
}
