package kd.fi.er.business.pub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.IMobileListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.field.writeoffmoney.ContractProjectWriteOffFields;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.model.EntityInfo;

/**
 * The contract bill (er_contractbill): its parties, terms, related projects and payment plan
 * (expense entry), its amounts in contract and local currency, freezing, and the bills that follow
 * a contract.
 */
public class ContractUtil {

    public static final String ENTITY_CONTRACT = "er_contractbill";
    private static final String ENTRY_PARTY = "contractpartyentry";
    private static final String ENTRY_PROJECT = "projectentryentity";
    private static final String ENTRY_EXPENSE = "expenseentryentity";

    /** bill status of a frozen contract */
    private static final String STATUS_FROZEN = "J";
    /** bill status of an approved contract */
    private static final String STATUS_APPROVED = "E";

    /** operations a frozen contract refuses */
    private static final Set<String> FROZEN_OPS = new HashSet<>(Arrays.asList("pushtocontractstop", "pushcostestimatebill",
        "docontractsign", "updateconsign", "pushwithholding", "pushcontractchange", "changedprojectower", "publicreimburse",
        "pushtoprepay", "frozen"));

    /** the bills that follow a contract */
    private static final String[] DOWN_BILLS = {"er_publicreimbursebill", "er_prepaybill", "er_applypaybill",
        "er_withholdingbill", "er_costestimatebill", ENTITY_CONTRACT};

    /** the labels and delete images of the mobile entries: edit label prefix by entry */
    private static final Map<String, String> ENTRY_LABELS = new HashMap<>();

    static {
        ENTRY_LABELS.put(ENTRY_PARTY, "sign");
        ENTRY_LABELS.put("termentry", "item");
        ENTRY_LABELS.put(ENTRY_PROJECT, "project");
        ENTRY_LABELS.put(ENTRY_EXPENSE, "exp");
    }

    // ---------------------------------------------------------------- helpers

    private static boolean hasField(IDataModel model, String key) {
        return model.getProperty(key) != null;
    }

    private static BigDecimal decimal(Object value) {
        // Null and non-BigDecimal values count as zero, so the amount arithmetic below never meets
        // null.
        return value instanceof BigDecimal ? (BigDecimal) value : BigDecimal.ZERO;
    }

    private static int precision(Object currency) {
        // Uses the currency's amount precision; 2 decimals when no currency object is set.
        return currency instanceof DynamicObject ? ((DynamicObject) currency).getInt("amtprecision") : 2;
    }

    private static String status(Object value) {
        return value == null ? "" : value.toString();
    }

    // ---------------------------------------------------------------- mobile page

    /**
     * Shows or hides an entry of the mobile contract page: empty entries are hidden, and in delete
     * mode every row shows its delete image and the "done" label replaces "delete".
     */
    public static void contractPageRules(IDataModel model, IFormView view, String entryName, boolean delete) {
        // Entries not in ENTRY_LABELS are ignored. Control keys are built from the prefix, for
        // example "label_sign_done" and "image_sign_delete" for the party entry.
        String prefix = ENTRY_LABELS.get(entryName);
        if (prefix == null) {
            return;
        }
        view.setVisible(delete, "label_" + prefix + "_done");
        view.setVisible(!delete, "label_" + prefix + "_delete");
        int rowCount = model.getEntryRowCount(entryName);
        // An empty entry is hidden. Its rows need no delete images then, so the loop is skipped.
        view.setVisible(rowCount > 0, entryName);
        if (rowCount > 0) {
            CardEntry card = (CardEntry) view.getControl(entryName);
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                card.setChildVisible(delete, rowIndex, new String[]{"image_" + prefix + "_delete"});
            }
        }
    }

    /**
     * Opens the page that adds a row to an entry (rowIndex -1) or edits one row; the page returns
     * by the form id as action id.
     */
    public static void addContractPartByHand(IDataModel model, IFormView view, AbstractFormPlugin plugin, int rowIndex, String formId) {
        Map<String, Object> paramMap = new HashMap<>();
        Map<String, Object> customParam = new HashMap<>();
        // rowIndex -1 tells the page to add a new row; saveContractPartOrItemByHand reads it back.
        customParam.put("rowIndex", rowIndex);
        customParam.put("company", ErCommonUtils.getPk(model.getValue("company")));
        customParam.put("costcompany", ErCommonUtils.getPk(model.getValue("costcompany")));
        ShowPageUtils.setFormStatusToCustomParam(customParam, view);
        paramMap.put("formId", formId);
        paramMap.put("customParam", customParam);
        paramMap.put("needCallBack", Boolean.TRUE);
        ShowPageUtils.showMobileForm(paramMap, plugin);
    }

    /**
     * Makes the clicked card row the entry's current row and returns its entry id.
     */
    public static Object setAndGetSelectedRowEntryId(IDataModel model, IFormView view, String entryName) {
        CardEntry card = (CardEntry) view.getControl(entryName);
        int[] rows = card.getSelectRows();
        // Nothing selected gives null and leaves the current row unchanged.
        if (rows == null || rows.length == 0) {
            return null;
        }
        // Only the first selected card row is used. Its pk is also cached as a string under
        // "<entry>_selectedentryid".
        model.setEntryCurrentRowIndex(entryName, rows[0]);
        DynamicObject row = model.getEntryEntity(entryName).get(rows[0]);
        view.getPageCache().put(entryName + "_selectedentryid", String.valueOf(row.getPkValue()));
        return row.getPkValue();
    }

    /**
     * The row the entry page edits, written back into the parent bill: a new row when the page
     * was opened to add one.
     */
    public static void saveContractPartOrItemByHand(IDataModel model, IFormView view, String entryName) {
        IFormView parentView = view.getParentView();
        // Without a parent page there is nowhere to write the row back; the page stays open.
        if (parentView == null) {
            return;
        }
        IDataModel parentModel = parentView.getModel();
        Object rowParam = view.getFormShowParameter().getCustomParam("rowIndex");
        // A missing rowIndex parameter is treated like -1, so a new parent row is created.
        int rowIndex = rowParam == null ? -1 : Integer.parseInt(rowParam.toString());
        if (rowIndex < 0) {
            rowIndex = parentModel.createNewEntryRow(entryName);
        }
        // The values come from the first row of the page's own entry when it has one, otherwise
        // from the page's header.
        DynamicObject source = model.getProperty(entryName) == null || model.getEntryEntity(entryName).isEmpty()
            ? model.getDataEntity() : model.getEntryEntity(entryName).get(0);
        DynamicObject target = parentModel.getEntryEntity(entryName).get(rowIndex);
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : target.getDataEntityType().getProperties()) {
            String key = property.getName();
            // id and seq are skipped so the parent row keeps its own identity and position. Only
            // properties both objects have are copied.
            if (!"id".equals(key) && !"seq".equals(key) && source.getDataEntityType().getProperties().containsKey(key)) {
                parentModel.setValue(key, source.get(key), rowIndex);
            }
        }
        parentView.updateView(entryName);
        // The row index is returned to the parent before the page closes.
        view.returnDataToParent(rowIndex);
        view.close();
    }

    /**
     * The projects or contracts chosen on the pick page come into the bill through the conversion
     * rule: their rows are added to the matching entry.
     */
    public static void callRleAfterClosedCallBack(IDataModel model, IFormView view, ListSelectedRowCollection selectBill,
        String sourceEntity, String ruleId, String formId) {
        if (selectBill == null || selectBill.isEmpty()) {
            return;
        }
        // Projects fill projectentryentity keyed by wbsrcbillid; anything else fills
        // contractrelation keyed by contractsid.
        boolean project = "er_applyprojectbill".equals(sourceEntity);
        String entryName = project ? ENTRY_PROJECT : "contractrelation";
        String idField = project ? "wbsrcbillid" : "contractsid";
        Set<Object> present = new HashSet<>();
        for (DynamicObject row : model.getEntryEntity(entryName)) {
            present.add(row.get(idField));
        }
        for (ListSelectedRow row : selectBill) {
            Object billId = row.getPrimaryKeyValue();
            // Bills already present in the entry are not added again. Bills that no longer load
            // are skipped.
            if (present.contains(billId)) {
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, sourceEntity, "id,billno,currency");
            if (bill == null) {
                continue;
            }
            int rowIndex = model.createNewEntryRow(entryName);
            model.setValue(idField, billId, rowIndex);
            if (project) {
                model.setValue("wbsrcbillno", bill.getString("billno"), rowIndex);
                model.setValue("wbsrcbilltype", sourceEntity, rowIndex);
            } else {
                model.setValue("contractcode", bill.getString("billno"), rowIndex);
            }
        }
        view.updateView(entryName);
        contractPageRules(model, view, entryName, false);
    }

    public static BigDecimal setAmountToLabel(IDataModel model, IFormView view, String entryName, String amountField,
        String labelName, DynamicObject currency) {
        return CommonViewControlUtil.setAmountToLabel(model, view, entryName, amountField, labelName, currency);
    }

    /**
     * The budget labels of the page show when the bill checks budgets and the company shows
     * budget messages.
     */
    public static void setBudgetShow(IDataModel model, IFormView view, boolean isShowBudget, String budgetMsgControl, int rowIndex) {
        // A budget message control of "0" hides the labels even when budgets are checked. rowIndex
        // is not used.
        boolean show = isShowBudget && !"0".equals(budgetMsgControl);
        view.setVisible(show, "budgetflex", "budgetmsg");
    }

    /**
     * What the page lets the user change by bill kind (detailtype) and change type: a stop bill
     * changes nothing but its reason, a change bill of type B only the amounts.
     */
    public static void setFirstFiledLockAndVisible(String detailType, String changeType, IDataModel model, IFormView view) {
        boolean isChange = "biztype_changebill".equals(detailType);
        boolean isStop = "biztype_stopbill".equals(detailType);
        view.setVisible(isChange, "changetype", "changedate");
        view.setVisible(isStop, "stopreason");
        // Stop bills, and change bills of change type B, cannot add parties, terms or projects.
        // Plan rows are refused only on stop bills.
        view.setEnable(!isStop && !(isChange && "B".equals(changeType)), "btn_contractpart_add", "btn_contractitem_add",
            "btn_contractproject_add");
        view.setEnable(!isStop, "btn_plan_add");
    }

    /**
     * The same rule on the page of one entry row.
     */
    public static void setSecondFiledLockAndVisible(String detailType, String changeType, IDataModel model, IFormView view,
        String entryName) {
        // The row page of a locked bill cannot save or delete.
        boolean locked = "biztype_stopbill".equals(detailType) || ("biztype_changebill".equals(detailType) && "B".equals(changeType));
        view.setEnable(!locked, "btn_save", "btn_delete");
    }

    public static void refreshHeadContacts(IFormView view, EventObject e) {
        IDataModel model = view.getModel();
        DynamicObjectCollection parties = model.getEntryEntity(ENTRY_PARTY);
        for (int i = 0; i < parties.size(); i++) {
            DynamicObject party = parties.get(i);
            // A party with signcontract "0" fills party A and "1" fills party B. When several rows
            // have the same side, the last one wins. The header fields are written only where the
            // form has them.
            if ("0".equals(party.getString("signcontract")) && hasField(model, "parta")) {
                model.setValue("parta", party.get("contractparty"));
            } else if ("1".equals(party.getString("signcontract")) && hasField(model, "partb")) {
                model.setValue("partb", party.get("contractparty"));
            }
        }
        view.updateView("parta");
        view.updateView("partb");
    }

    /**
     * A framework contract has no fixed amount: its payment plan is not kept.
     */
    public static void setFrameworkcontractChange(IDataModel model, IFormView view, Boolean isFramework) {
        boolean framework = Boolean.TRUE.equals(isFramework);
        // The plan entry and the contract amount are hidden on a framework contract, and the
        // amount is locked. A null flag counts as not framework.
        view.setVisible(!framework, ENTRY_EXPENSE, "contractamount");
        view.setEnable(!framework, "contractamount");
    }

    public static void setMobFrameworkcontractChange(IDataModel model, IFormView view, Boolean isFramework) {
        boolean framework = Boolean.TRUE.equals(isFramework);
        view.setVisible(!framework, "expenseflex", ENTRY_EXPENSE, "btn_plan_add");
    }

    /**
     * The end date of the contract cannot lie before the given date.
     */
    public static void controlEndDate(IDataModel model, Object minDate, DateEdit dateEdit) {
        if (dateEdit != null) {
            // Any value that is not a Date clears the minimum date.
            dateEdit.setMinDate(minDate instanceof Date ? (Date) minDate : null);
        }
    }

    public static void setTel(IDataModel model, int rowIndex) {
        DynamicObject party = (DynamicObject) model.getValue("contractparty", rowIndex);
        if (party == null) {
            clearTel(model, rowIndex);
            return;
        }
        // The phone is taken from linkman_tel when the party entity has it, otherwise from phone,
        // otherwise cleared. This covers party types with different fields.
        Object tel = party.getDataEntityType().getProperties().containsKey("linkman_tel") ? party.get("linkman_tel")
            : party.getDataEntityType().getProperties().containsKey("phone") ? party.get("phone") : null;
        model.setValue("signtel", tel, rowIndex);
    }

    public static void clearTel(IDataModel model, int rowIndex) {
        model.setValue("signtel", null, rowIndex);
    }

    /**
     * The party side of a new contract: the applier's company is party A.
     */
    public static void setDefaultParty(IFormView view) {
        IDataModel model = view.getModel();
        // Only a bill without any party row gets the default one, so parties already entered or
        // copied stay.
        if (model.getEntryRowCount(ENTRY_PARTY) > 0) {
            return;
        }
        int rowIndex = model.createNewEntryRow(ENTRY_PARTY);
        // "0" is the party A side; the party is the bill's company as an org.
        model.setValue("signcontract", "0", rowIndex);
        model.setValue("partytype", "bos_org", rowIndex);
        model.setValue("contractparty", ErCommonUtils.getPk(model.getValue("company")), rowIndex);
    }

    public static void setCurrency(IDataModel model) {
        // Only empty values are filled: the contract currency defaults to the bill currency and
        // the rate to 1.
        if (model.getValue("contractcurrency") == null) {
            model.setValue("contractcurrency", model.getValue("currency"));
        }
        if (model.getValue("changerate") == null) {
            model.setValue("changerate", BigDecimal.ONE);
        }
    }

    /**
     * The write-off type of the company: by original ("1") or local ("2") amount.
     */
    public static void setWriteOffType(IDataModel model) {
        if (!hasField(model, "writeofftype")) {
            return;
        }
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        Object type = companyId == null ? null : ErCommonUtils.getLoanCheckType(companyId);
        // Falls back to "1" (by original amount) when there is no company or the company has no
        // setting.
        model.setValue("writeofftype", type == null || type.toString().isEmpty() ? "1" : type.toString());
    }

    /**
     * Whether the projects must belong to the contract's suppliers (company setting).
     */
    public static boolean isFilterBySup(IDataModel model) {
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        return companyId != null && SystemParamterUtil.getIsPublicUpFilterBySupplier(companyId);
    }

    public static void setContractPartF7Filter(IDataModel model, IFormView view) {
        // Cached as text, so a missing company is stored as "null".
        view.getPageCache().put("contractpartfilter", String.valueOf(ErCommonUtils.getPk(model.getValue("company"))));
    }

    /**
     * A party that changes or goes removes the projects that came from it; without an old party
     * every project that no party of the bill stands behind goes.
     */
    public static void deleteProjectEntry(Object oldParty, IDataModel model) {
        if (!hasField(model, ENTRY_PROJECT)) {
            return;
        }
        Set<Object> parties = new HashSet<>();
        for (DynamicObject party : model.getEntryEntity(ENTRY_PARTY)) {
            Long partyId = ErCommonUtils.getPk(party.get("contractparty"));
            if (partyId != null) {
                parties.add(partyId);
            }
        }
        Long oldPartyId = ErCommonUtils.getPk(oldParty);
        DynamicObjectCollection projects = model.getEntryEntity(ENTRY_PROJECT);
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < projects.size(); i++) {
            Long supplier = ErCommonUtils.getPk(projects.get(i).get("projectsupplier"));
            // Project rows without a supplier are never removed here.
            if (supplier == null) {
                continue;
            }
            // A given old party removes exactly its own projects. Without one, every project whose
            // supplier is no longer among the bill's parties goes.
            if ((oldPartyId != null && oldPartyId.equals(supplier)) || (oldPartyId == null && !parties.contains(supplier))) {
                rows.add(i);
            }
        }
        if (!rows.isEmpty()) {
            // Row indexes are collected first and deleted in one call, so deleting does not shift
            // the rows still to be tested.
            model.deleteEntryRows(ENTRY_PROJECT, rows.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    // ---------------------------------------------------------------- amounts

    /**
     * Clears the planned amounts of a change that starts from nothing.
     */
    public static void clearExpAmount(IDataModel model, IFormView view) {
        int rowCount = model.getEntryRowCount(ENTRY_EXPENSE);
        for (int i = 0; i < rowCount; i++) {
            model.setValue("expenseamount", BigDecimal.ZERO, i);
            model.setValue("taxamount", BigDecimal.ZERO, i);
        }
        view.updateView(ENTRY_EXPENSE);
    }

    /**
     * The header sums of the payment plan: contract amount, tax and local amount.
     */
    public static void calBillSumAmount(IDataModel model, IFormView view) {
        // The header sums are recomputed from all plan rows. The local sum is written only on
        // forms that have currcontractamount.
        model.setValue("contractamount", AmountUtils.getEntryAmount(model, ENTRY_EXPENSE, "expenseamount"));
        model.setValue("billtaxamount", AmountUtils.getEntryAmount(model, ENTRY_EXPENSE, "taxamount"));
        if (hasField(model, "currcontractamount")) {
            model.setValue("currcontractamount", AmountUtils.getEntryAmount(model, ENTRY_EXPENSE, "currexpenseamount"));
        }
    }

    public static void refreshHeadAmountByExpense(IDataModel model, IFormView view) {
        model.setValue("contractamount", AmountUtils.getEntryAmount(model, ENTRY_EXPENSE, "expenseamount"));
    }

    public static void refreshBillTaxAmountByExpense(IDataModel model, IFormView view) {
        model.setValue("billtaxamount", AmountUtils.getEntryAmount(model, ENTRY_EXPENSE, "taxamount"));
    }

    /**
     * The contract amount without tax.
     */
    public static void refreshOriginalAmount(IDataModel model, IFormView view) {
        // For example, contract amount 1130 and tax 130 give 1000 without tax. A missing amount
        // counts as 0.
        BigDecimal amount = decimal(model.getValue("contractamount")).subtract(decimal(model.getValue("billtaxamount")));
        if (hasField(model, "orinotaxamount")) {
            model.setValue("orinotaxamount", amount);
        }
    }

    /**
     * The plan row's amount without tax.
     */
    public static void refreshOriEntryAmount(IDataModel model, IFormView view, int rowIndex) {
        BigDecimal amount = decimal(model.getValue("expenseamount", rowIndex)).subtract(decimal(model.getValue("taxamount", rowIndex)));
        model.setValue("orientryamount", amount, rowIndex);
    }

    /**
     * The tax in a plan row's amount: amount * rate / (100 + rate); none when asked for no tax.
     */
    public static void refreshExpTaxAmount(IDataModel model, IFormView view, int rowIndex, boolean hasTax) {
        BigDecimal taxAmount = BigDecimal.ZERO;
        if (hasTax) {
            BigDecimal amount = decimal(model.getValue("expenseamount", rowIndex));
            BigDecimal taxRate = decimal(model.getValue("taxrate", rowIndex));
            int scale = precision(model.getValue("contractcurrency"));
            // Tax is taken out of an amount that includes it. For example, 113 at rate 13 gives
            // 113 * 13 / 113 = 13.00 at scale 2. The rate is a percentage, and precision comes
            // from the contract currency.
            taxAmount = amount.multiply(taxRate).divide(BigDecimal.valueOf(100).add(taxRate), scale, RoundingMode.HALF_UP);
        }
        // With hasTax false the row's tax is set to zero, not left unchanged.
        model.setValue("taxamount", taxAmount, rowIndex);
    }

    /**
     * The plan row's local amount from its amount and rate.
     */
    public static void refreshExpCurrAmount(IDataModel model, IFormView view, int rowIndex, Boolean byRate) {
        BigDecimal amount = decimal(model.getValue("expenseamount", rowIndex));
        BigDecimal rate = decimal(model.getValue("exchangerate", rowIndex));
        String quoteType = (String) model.getValue("expquotetype", rowIndex);
        // Local amounts round to the precision of the local currency, not the contract currency.
        // byRate is not used.
        int scale = precision(model.getValue("currency"));
        model.setValue("currexpenseamount", AmountUtils.getCurrencyAmount(amount, rate, scale, quoteType), rowIndex);
    }

    /**
     * The price with tax of a plan row: its amount over its quantity.
     */
    public static void refreshExpPriceWithTax(IDataModel model, IFormView view, int rowIndex) {
        BigDecimal num = decimal(model.getValue("num", rowIndex));
        // A zero or empty quantity leaves the previous price untouched instead of dividing by
        // zero.
        if (num.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        BigDecimal amount = decimal(model.getValue("expenseamount", rowIndex));
        // Six decimals, for example 100 / 3 = 33.333333.
        model.setValue("pricewithtax", amount.divide(num, 6, RoundingMode.HALF_UP), rowIndex);
    }

    /**
     * Writes one value into a field of every plan row.
     */
    public static void refreshEntryValue(IDataModel model, Object value, String field) {
        // A base data object is written by its pk.
        Object fieldValue = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        int rowCount = model.getEntryRowCount(ENTRY_EXPENSE);
        for (int i = 0; i < rowCount; i++) {
            model.setValue(field, fieldValue, i);
        }
    }

    /**
     * The rate of the contract currency to the local currency on the contract.
     */
    public static void refreshExchangeRate(IDataModel model, IFormView view, DynamicObject contractCurrency, String rateField,
        String quoteTypeField) {
        Long srcCurrencyId = ErCommonUtils.getPk(contractCurrency);
        Long targetCurrencyId = ErCommonUtils.getPk(model.getValue("currency"));
        Map<String, Object> rate = kd.fi.er.business.servicehelper.CommonServiceHelper.getExchangeRateFromSysParams(
            model.getValue("company"), model.getValue("costcompany"), srcCurrencyId, targetCurrencyId, model);
        Object exchangeRate = rate.get("exchangeRate");
        // When the system parameters give no rate, the rate becomes 1. The quote type is written
        // as returned.
        model.setValue(rateField, exchangeRate == null ? BigDecimal.ONE : exchangeRate);
        model.setValue(quoteTypeField, rate.get("quoteType"));
    }

    /**
     * The projects that the contract writes off share its amount: each project row's write-off
     * is capped by what the plan still has to pay, in original and local currency.
     */
    public static void refreshWriteOffAmount(IDataModel model, ContractProjectWriteOffFields fields) {
        if (!hasField(model, ENTRY_PROJECT)) {
            return;
        }
        // The plan total is shared among the projects in row order. Each gets at most its balance
        // and what is still left. For example, plan 100 with balances 60 and 70 gives 60 and 40,
        // and any later rows get 0.
        BigDecimal remaining = AmountUtils.getEntryAmount(model, ENTRY_EXPENSE, "expenseamount");
        BigDecimal rate = decimal(model.getValue("changerate"));
        String quoteType = (String) model.getValue("quotetype");
        int scale = precision(model.getValue("currency"));
        DynamicObjectCollection projects = model.getEntryEntity(ENTRY_PROJECT);
        for (int i = 0; i < projects.size(); i++) {
            BigDecimal balance = decimal(projects.get(i).get("projectbalanceamount"));
            // max(0) keeps a negative balance from raising what is left for the next rows.
            BigDecimal writeOff = balance.min(remaining).max(BigDecimal.ZERO);
            remaining = remaining.subtract(writeOff);
            model.setValue("oriprojectwriteoffamount", writeOff, i);
            model.setValue("projectwriteoffamount", AmountUtils.getCurrencyAmount(writeOff, rate, scale, quoteType), i);
        }
    }

    public static void refreshWriteOffCurrAmount(IDataModel model, int rowIndex, IFormView view) {
        BigDecimal amount = decimal(model.getValue("oriprojectwriteoffamount", rowIndex));
        BigDecimal rate = decimal(model.getValue("changerate"));
        String quoteType = (String) model.getValue("quotetype");
        int scale = precision(model.getValue("currency"));
        model.setValue("projectwriteoffamount", AmountUtils.getCurrencyAmount(amount, rate, scale, quoteType), rowIndex);
    }

    /**
     * Writing off by local amount: the original write-off follows the local one.
     */
    public static void changeOriWriteOffAmount(BigDecimal currAmount, int rowIndex, IDataModel model) {
        BigDecimal rate = decimal(model.getValue("changerate"));
        // A zero rate or a null local amount leaves the original write-off unchanged.
        if (rate.compareTo(BigDecimal.ZERO) == 0 || currAmount == null) {
            return;
        }
        int scale = precision(model.getValue("contractcurrency"));
        String quoteType = (String) model.getValue("quotetype");
        // Quote type "1" multiplies by the rate; any other type divides by it. Rounding uses the
        // contract currency's precision.
        BigDecimal oriAmount = "1".equals(quoteType) ? currAmount.multiply(rate).setScale(scale, RoundingMode.HALF_UP)
            : currAmount.divide(rate, scale, RoundingMode.HALF_UP);
        // Written between beginInit and endInit, so the value is set as initialisation rather than
        // as an edit.
        model.beginInit();
        model.setValue("oriprojectwriteoffamount", oriAmount, rowIndex);
        model.endInit();
    }

    /**
     * A plan paid by rate must add up to 100 percent before it is saved.
     */
    public static void contractPaybyrataCheckAmount(BeforeDoOperationEventArgs args, IDataModel model, IFormView view) {
        if (!hasField(model, "paybyrata") || !Boolean.TRUE.equals(model.getValue("paybyrata"))) {
            return;
        }
        BigDecimal percent = AmountUtils.getEntryAmount(model, ENTRY_EXPENSE, "paypercent");
        // compareTo, so 100.00 counts as 100. A plan summing to anything else cancels the
        // operation.
        if (percent.compareTo(BigDecimal.valueOf(100)) != 0) {
            view.showTipNotification("按比例付款时，付款计划的付款比例合计须为100%。");
            args.setCancel(true);
        }
    }

    /**
     * Whether the plan row's expense item may be used by its cost company (its base-data filter, as
     * the expense item F7 gives it).
     */
    public static boolean checkExpenseItem(IDataModel model, IFormView view, int rowIndex) {
        DynamicObject item = (DynamicObject) model.getValue("expenseitem", rowIndex);
        Long costCompanyId = ErCommonUtils.getPk(model.getValue("entrycostcompany", rowIndex));
        // A row without an expense item or cost company has nothing to check and passes.
        if (item == null || costCompanyId == null) {
            return true;
        }
        return QueryServiceHelper.exists("er_expenseitemedit", new QFilter[]{new QFilter("id", "=", item.getPkValue()),
            BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", costCompanyId)});
    }

    /**
     * Whether an expense item belongs to a project type (its expense item entry).
     */
    public static boolean checkExpenseItemByProjecttype(DynamicObject projectType, DynamicObject expenseItem) {
        if (projectType == null || expenseItem == null) {
            return true;
        }
        // A missing project type, or one with no item entry or an empty one, allows every expense
        // item.
        DynamicObject type = BusinessDataServiceHelper.loadSingleFromCache(projectType.getPkValue(), "er_projecttype");
        if (type == null || !type.getDataEntityType().getProperties().containsKey("entryentity")) {
            return true;
        }
        DynamicObjectCollection items = type.getDynamicObjectCollection("entryentity");
        if (items.isEmpty()) {
            return true;
        }
        for (DynamicObject row : items) {
            Long itemId = ErCommonUtils.getPk(row.get("expenseitem"));
            if (itemId != null && itemId.equals(expenseItem.getPkValue())) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- links

    public static void handleProjectHyperLink(IDataModel model, IFormView view, int rowIndex) {
        Object billNo = model.getValue("projectbillno", rowIndex);
        showBillByNo(view, "er_applyprojectbill", billNo);
    }

    public static void handlePurContractHyperLink(IDataModel model, IFormView view, int rowIndex) {
        Object billType = model.getValue("wbsrcbilltype", rowIndex);
        Object billNo = model.getValue("wbsrcbillno", rowIndex);
        // Without a recorded source bill type the number is looked up as a contract.
        showBillByNo(view, billType == null ? ENTITY_CONTRACT : billType.toString(), billNo);
    }

    private static void showBillByNo(IFormView view, String entityName, Object billNo) {
        if (billNo == null) {
            return;
        }
        // The bill is found by its number. A missing number opens nothing; a number no longer
        // found shows a tip.
        DynamicObject bill = QueryServiceHelper.queryOne(entityName, "id", new QFilter[]{new QFilter("billno", "=", billNo)});
        if (bill == null) {
            view.showTipNotification("单据不存在或已删除。");
            return;
        }
        kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
        parameter.setFormId(entityName);
        parameter.setPkId(bill.get("id"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /**
     * The contracts the bill relates: their numbers in the header field contractsconn.
     */
    public static void changeBillHeadContractsconn(IDataModel model, String entryName) {
        if (!hasField(model, "contractsconn") || !hasField(model, "contractentry")) {
            return;
        }
        // Distinct, non-blank numbers in row order, joined by commas, for example "C001,C002".
        Set<String> codes = new LinkedHashSet<>();
        for (DynamicObject row : model.getEntryEntity("contractentry")) {
            String code = row.getString("contractcode");
            if (StringUtils.isNotBlank(code)) {
                codes.add(code);
            }
        }
        model.setValue("contractsconn", String.join(",", codes));
    }

    /**
     * The related contracts of a contract: their numbers in contractsconn.
     */
    public static void setHeadConnContracts(IDataModel model) {
        Set<String> codes = new LinkedHashSet<>();
        for (DynamicObject row : model.getEntryEntity("contractrelation")) {
            String billNo = row.getString("contractcode");
            if (StringUtils.isNotBlank(billNo)) {
                codes.add(billNo);
            }
        }
        model.setValue("contractsconn", String.join(",", codes));
    }

    /**
     * The contract rows of an apply-pay bill take the contracts' amounts; repeated contracts are
     * returned to be removed.
     */
    public static List<Integer> loadErContract(IDataModel model, Set<String> billNos) {
        // Rows are checked in order. The first row of each contract number is filled; later rows
        // with the same number are returned by index, ascending, and not deleted here.
        List<Integer> deleteIndex = new ArrayList<>();
        DynamicObject[] contracts = BusinessDataServiceHelper.load(ENTITY_CONTRACT,
            "billno,contractname,currency,contractamount,notpayamount,signdate", new QFilter[]{new QFilter("billno", "in", billNos)});
        Map<String, DynamicObject> contractMap = new HashMap<>(contracts.length);
        for (DynamicObject contract : contracts) {
            contractMap.put(contract.getString("billno"), contract);
        }
        Set<String> seen = new HashSet<>();
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY_EXPENSE);
        for (int i = 0; i < rows.size(); i++) {
            String billNo = rows.get(i).getString("entrycontractno");
            if (!seen.add(billNo)) {
                deleteIndex.add(i);
                continue;
            }
            DynamicObject contract = contractMap.get(billNo);
            // Rows whose contract is not found keep their values.
            if (contract == null) {
                continue;
            }
            BigDecimal total = decimal(contract.get("contractamount"));
            BigDecimal notPay = decimal(contract.get("notpayamount"));
            model.setValue("entrycontractname", contract.get("contractname"), i);
            model.setValue("totalamount", total, i);
            // For example, a contract of 1000 with 300 not paid gives used 700 and reimbursable
            // 300.
            model.setValue("expusedamount", total.subtract(notPay), i);
            model.setValue("expreimbursableamount", notPay, i);
            model.setValue("entrycurrency", ErCommonUtils.getPk(contract.get("currency")), i);
            model.setValue("signingdate", contract.get("signdate"), i);
        }
        return deleteIndex;
    }

    /**
     * The attachments of the signing page go onto the signed contract.
     */
    @SuppressWarnings("unchecked")
    public static void synAttachment(IFormView view, Map<String, Object> returnData) {
        Object contractId = returnData.get("contractId");
        // Without a contract id from the page, a list falls back to its first selected row.
        if (contractId == null && view instanceof IListView) {
            ListSelectedRowCollection rows = ((IListView) view).getSelectedRows();
            contractId = rows.isEmpty() ? null : rows.get(0).getPrimaryKeyValue();
        }
        Object attachments = returnData.get("attachmentData");
        // Nothing is uploaded without a contract or when the attachment data is not a list.
        if (contractId == null || !(attachments instanceof List)) {
            return;
        }
        AttachmentServiceHelper.upload(ENTITY_CONTRACT, contractId.toString(), "attachmentpanel",
            (List<Map<String, Object>>) attachments);
    }

    // ---------------------------------------------------------------- freezing

    public static boolean isFrozen(List<String> billStatuses) {
        return billStatuses != null && billStatuses.contains(STATUS_FROZEN);
    }

    public static boolean isFrozen(String billStatus) {
        return STATUS_FROZEN.equals(billStatus);
    }

    public static boolean isFrozenOp(String operateKey) {
        // "frozen" is among them, so a frozen contract cannot be frozen again.
        return FROZEN_OPS.contains(operateKey);
    }

    /**
     * Freezes an approved contract.
     */
    public static boolean froze(Long contractId, IFormView view) {
        return changeStatus(contractId, view, STATUS_APPROVED, STATUS_FROZEN, "只有审核通过的合同才能冻结。");
    }

    /**
     * Unfreezes a frozen contract.
     */
    public static boolean unFroze(Long contractId, IFormView view) {
        return changeStatus(contractId, view, STATUS_FROZEN, STATUS_APPROVED, "只有已冻结的合同才能解冻。");
    }

    private static boolean changeStatus(Long contractId, IFormView view, String fromStatus, String toStatus, String refusal) {
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId, ENTITY_CONTRACT, "id,billno,billstatus");
        // The status changes only from the expected one. A contract not found gets the same
        // refusal. The change is saved at once, outside any operation.
        if (contract == null || !fromStatus.equals(contract.getString("billstatus"))) {
            view.showTipNotification(refusal);
            return false;
        }
        contract.set("billstatus", toStatus);
        SaveServiceHelper.save(new DynamicObject[]{contract});
        return true;
    }

    // ---------------------------------------------------------------- bills that follow

    private static Long[] toIds(List<ListSelectedRow> rows) {
        Set<Long> ids = new LinkedHashSet<>();
        for (ListSelectedRow row : rows) {
            // Primary keys must be Long. Duplicates are dropped and first-seen order is kept.
            ids.add((Long) row.getPrimaryKeyValue());
        }
        return ids.toArray(new Long[0]);
    }

    /**
     * The bills that follow the contracts and are still in one of the statuses.
     */
    private static List<Object> findDownBills(Long[] contractIds, Set<String> statuses) {
        List<Object> onWay = new ArrayList<>();
        if (contractIds.length == 0) {
            return onWay;
        }
        // The targets come grouped by entity. Each group is queried in its own entity for its
        // current status.
        Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(ENTITY_CONTRACT, contractIds);
        if (targets == null) {
            return onWay;
        }
        for (Map.Entry<String, HashSet<Long>> target : targets.entrySet()) {
            if (target.getValue() == null || target.getValue().isEmpty()) {
                continue;
            }
            DynamicObjectCollection bills = QueryServiceHelper.query(target.getKey(), "id,billstatus",
                new QFilter[]{new QFilter("id", "in", target.getValue())});
            for (DynamicObject bill : bills) {
                if (statuses.contains(bill.getString("billstatus"))) {
                    onWay.add(bill.get("id"));
                }
            }
        }
        return onWay;
    }

    private static Set<String> statusSet(String statuses) {
        Set<String> set = new HashSet<>();
        // The statuses are comma-separated, trimmed, with blanks dropped; for example "A, B,"
        // gives {A, B}.
        for (String status : statuses.split(",")) {
            if (StringUtils.isNotBlank(status)) {
                set.add(status.trim());
            }
        }
        return set;
    }

    /**
     * The following bills of the contracts that are not finished yet (saved to under audit).
     */
    public static List<Object> checkDownBills(List<ListSelectedRow> rows, String operateKey) {
        // Statuses A to D are the following bills still open, from saved to under audit.
        return findDownBills(toIds(rows), statusSet("A,B,C,D"));
    }

    public static List<Object> checkHasOnWayBills(List<ListSelectedRow> rows, String onWayCondition) {
        return findDownBills(toIds(rows), statusSet(onWayCondition));
    }

    /**
     * The bills of an entity whose entry rows came from the given bills (the entity info names the
     * entity, entry and source id field) and are in one of the statuses.
     */
    public static List<Long> getProjectHasOnWayBills(Long[] billIds, EntityInfo entityInfo, String onWayCondition) {
        List<Long> ids = new ArrayList<>();
        if (billIds == null || billIds.length == 0) {
            return ids;
        }
        String entryName = entityInfo.getEntryName();
        // Without an entry name the source id is a header field, otherwise it is entry.field.
        String sourceField = StringUtils.isBlank(entryName) ? entityInfo.getSourceName() : entryName + "." + entityInfo.getSourceName();
        DynamicObjectCollection bills = QueryServiceHelper.query(entityInfo.getEntityName(), "id,billstatus status",
            new QFilter[]{new QFilter(sourceField, "in", billIds)});
        Set<String> statuses = statusSet(onWayCondition);
        for (DynamicObject bill : bills) {
            // A query on an entry field returns one row per matching entry row, so ids are kept
            // once each.
            if (statuses.contains(bill.getString("status")) && !ids.contains(bill.getLong("id"))) {
                ids.add(bill.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * Withholding is pushed from one contract at a time, and from approved ones only.
     */
    public static boolean checkMultiPublicReim(List<ListSelectedRow> rows, IFormView view) {
        // More than one row is refused. An empty selection passes.
        if (rows.size() > 1) {
            view.showTipNotification("请选择一张合同进行操作。");
            return false;
        }
        for (ListSelectedRow row : rows) {
            if (!STATUS_APPROVED.equals(row.getBillStatus())) {
                view.showTipNotification("只有审核通过的合同才能进行该操作。");
                return false;
            }
        }
        return true;
    }

    /**
     * A bill (named for the message) can follow only approved contracts of one company and one
     * currency.
     */
    public static boolean checkRelationContract(IFormView view, List<ListSelectedRow> rows, String billName) {
        Long[] ids = toIds(rows);
        if (ids.length == 0) {
            view.showTipNotification("请选择要执行的数据。");
            return false;
        }
        DynamicObjectCollection contracts = QueryServiceHelper.query(ENTITY_CONTRACT, "id,billstatus,company,currency",
            new QFilter[]{new QFilter("id", "in", ids)});
        Set<Object> companies = new HashSet<>();
        Set<Object> currencies = new HashSet<>();
        for (DynamicObject contract : contracts) {
            if (!STATUS_APPROVED.equals(contract.getString("billstatus"))) {
                view.showTipNotification(String.format("只有审核通过的合同才能生成%s。", billName));
                return false;
            }
            companies.add(contract.get("company"));
            currencies.add(contract.get("currency"));
        }
        // Company and currency are compared as the values the query returns. One distinct value of
        // each is required.
        if (companies.size() > 1 || currencies.size() > 1) {
            view.showTipNotification(String.format("不同公司或币别的合同不能生成同一张%s。", billName));
            return false;
        }
        return true;
    }

    // ---------------------------------------------------------------- responsible persons

    /**
     * Whether the selected contracts cannot change their responsible persons (returns true to
     * refuse): closed, invalid or frozen ones, and change or stop bills.
     */
    public static boolean checkChangeProjectOwer(ListSelectedRowCollection selectedRows, IMobileListView view) {
        if (selectedRows == null || selectedRows.isEmpty()) {
            view.showTipNotification("请选择要执行的数据。");
            return true;
        }
        DynamicObjectCollection bills = QueryServiceHelper.query(ENTITY_CONTRACT, "id,detailtype,billstatus",
            new QFilter[]{new QFilter("id", "in", toIds(selectedRows))});
        for (DynamicObject bill : bills) {
            if ("H,I,J".contains(status(bill.get("billstatus")))
                || "biztype_stopbill".equals(bill.get("detailtype")) || "biztype_changebill".equals(bill.get("detailtype"))) {
                view.showTipNotification("所选单据不支持变更干系人，请重新选择单据。");
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the mobile list to pick from; it returns by the action id projectower.
     */
    public static void createShowMobileF7ListForm(String entityName, boolean multiSelect, IMobileListView view,
        AbstractFormPlugin plugin, ListFilterParameter filterParameter) {
        MobileListShowParameter parameter = new MobileListShowParameter();
        parameter.setBillFormId(entityName);
        parameter.setFormId("bos_mobilelistf7");
        parameter.setLookUp(true);
        parameter.setMultiSelect(multiSelect);
        parameter.setListFilterParameter(filterParameter);
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        // The picked rows come back through the close callback with action id "projectower".
        parameter.setCloseCallBack(new CloseCallBack(plugin, "projectower"));
        view.showForm(parameter);
    }

    /**
     * The picked users become the responsible persons of the selected bills.
     */
    public static void setUsersToSelectedBillProjectOwer(Set<Long> userIds, IMobileListView view, String entityName) {
        ListSelectedRowCollection selectedRows = view.getSelectedRows();
        if (selectedRows == null || selectedRows.isEmpty()) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, "id,projectower",
            new QFilter[]{new QFilter("id", "in", toIds(selectedRows))});
        for (DynamicObject bill : bills) {
            DynamicObjectCollection owners = bill.getDynamicObjectCollection("projectower");
            // The picked users replace all previous owners, so an empty set leaves the bills
            // without any owner. The bills are saved directly and the list is refreshed.
            owners.clear();
            for (Long userId : userIds) {
                DynamicObject owner = owners.addNew();
                owner.set("fbasedataid_id", userId);
            }
        }
        SaveServiceHelper.save(bills);
        view.showSuccessNotification("干系人变更成功。");
        view.refresh();
    }
}
