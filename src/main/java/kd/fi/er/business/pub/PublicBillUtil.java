package kd.fi.er.business.pub;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.field.writeoffmoney.PrePayContractWriteOffFields;
import kd.fi.er.common.field.writeoffmoney.PublicContractWriteOffFields;
import kd.fi.er.common.sysparam.UnitShowTypeEnum;

/**
 * The public reimbursement and prepay bills: what they write off of their contracts (entry
 * contractentry), their trading units, and what their receive and invoice entries show.
 */
public class PublicBillUtil {

    private static final String ENTRY_CONTRACT = "contractentry";
    private static final String ENTRY_EXPENSE = "expenseentryentity";

    private static boolean hasField(IDataModel model, String key) {
        return model.getProperty(key) != null;
    }

    private static BigDecimal decimal(Object value) {
        return value instanceof BigDecimal ? (BigDecimal) value : BigDecimal.ZERO;
    }

    // ---------------------------------------------------------------- contract write-off

    /**
     * The bill's approved amount is written off against its contracts in their order, each up to
     * what the contract can still take.
     */
    public static void writeOffContract(IDataModel model, PublicContractWriteOffFields fields) {
        if (!hasField(model, ENTRY_CONTRACT) || model.getEntryRowCount(ENTRY_CONTRACT) == 0) {
            return;
        }
        BigDecimal remaining = AmountUtils.getEntryAmount(model, ENTRY_EXPENSE, "expeapproveamount");
        DynamicObjectCollection contracts = model.getEntryEntity(ENTRY_CONTRACT);
        for (int i = 0; i < contracts.size(); i++) {
            BigDecimal canAmount = decimal(contracts.get(i).get("contractcanamount"));
            BigDecimal writeOff = canAmount.min(remaining).max(BigDecimal.ZERO);
            remaining = remaining.subtract(writeOff);
            model.beginInit();
            model.setValue("contractwriteoff", writeOff, i);
            model.setValue("contractreimamount", writeOff, i);
            model.endInit();
            refreshContractCurrWriteAmount(model, writeOff, i);
        }
    }

    /**
     * The prepay bill writes off its contracts the same way, by its expense amounts.
     */
    public static void calPreContractMoney(IDataModel model, PrePayContractWriteOffFields fields) {
        if (!hasField(model, ENTRY_CONTRACT) || model.getEntryRowCount(ENTRY_CONTRACT) == 0) {
            return;
        }
        BigDecimal remaining = AmountUtils.getEntryAmount(model, ENTRY_EXPENSE, "expeapproveamount");
        DynamicObjectCollection contracts = model.getEntryEntity(ENTRY_CONTRACT);
        for (int i = 0; i < contracts.size(); i++) {
            BigDecimal canAmount = decimal(contracts.get(i).get("contractcanamount"));
            BigDecimal writeOff = canAmount.min(remaining).max(BigDecimal.ZERO);
            remaining = remaining.subtract(writeOff);
            model.beginInit();
            model.setValue("contractwriteoff", writeOff, i);
            model.endInit();
            refreshContractCurrWriteAmount(model, writeOff, i);
        }
    }

    /**
     * The local write-off of a contract row from its original write-off, at the contract's rate;
     * the whole available amount writes off the whole local available amount.
     */
    public static void refreshContractCurrWriteAmount(IDataModel model, BigDecimal writeOff, int rowIndex) {
        BigDecimal amount = writeOff == null ? BigDecimal.ZERO : writeOff;
        BigDecimal canAmount = decimal(model.getValue("contractcanamount", rowIndex));
        BigDecimal currAmount;
        if (amount.compareTo(canAmount) == 0 && model.getValue("contractcurrcanamount", rowIndex) != null) {
            currAmount = decimal(model.getValue("contractcurrcanamount", rowIndex));
        } else {
            BigDecimal rate = decimal(model.getValue("contractexpchangerate", rowIndex));
            String quoteType = (String) model.getValue("contractexpquotetype", rowIndex);
            int precision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(model.getValue("currency")));
            currAmount = AmountUtils.getCurrencyAmount(amount, rate, precision, quoteType);
        }
        model.beginInit();
        model.setValue("contractcurrwriteoff", currAmount, rowIndex);
        model.endInit();
    }

    /**
     * A new reimbursed amount of a contract row may not pass what the contract can take; it
     * becomes the row's write-off.
     */
    public static void contractreimAmountChange(IDataModel model, IFormView view, Object newValue, Object oldValue, int rowIndex) {
        BigDecimal amount = decimal(newValue);
        if (!writeOff(model, view, amount, "contractcanamount", "contractreimamount", oldValue, "contractwriteoff", rowIndex)) {
            return;
        }
        refreshContractCurrWriteAmount(model, amount, rowIndex);
        view.updateView("contractwriteoff", rowIndex);
        view.updateView("contractcurrwriteoff", rowIndex);
    }

    /**
     * The same by local amount.
     */
    public static void contractcurAmountChange(IDataModel model, IFormView view, Object newValue, Object oldValue, int rowIndex) {
        if (writeOff(model, view, decimal(newValue), "contractcurrcanamount", "contractcurrreimamhttount", oldValue,
                "contractcurrwriteoff", rowIndex)) {
            view.updateView("contractcurrwriteoff", rowIndex);
        }
    }

    /**
     * Writes an amount within what the contract row can take to its write-off field; a larger one
     * puts the old value back and tells the user. Whether the amount was written.
     */
    private static boolean writeOff(IDataModel model, IFormView view, BigDecimal amount, String canField, String amountField,
            Object oldValue, String writeOffField, int rowIndex) {
        model.beginInit();
        if (amount.compareTo(decimal(model.getValue(canField, rowIndex))) > 0) {
            model.setValue(amountField, oldValue, rowIndex);
            model.endInit();
            view.updateView(amountField, rowIndex);
            view.showTipNotification("报销金额不能大于合同可报销金额。");
            return false;
        }
        model.setValue(writeOffField, amount, rowIndex);
        model.endInit();
        return true;
    }

    public static void updateContractWriteoffView(IDataModel model, IFormView view) {
        view.updateView(ENTRY_CONTRACT);
    }

    /**
     * What the invoices of the bill add up to for its contracts (contractinvoiceamount).
     */
    public static void calContractInvoiceAmount(IDataModel model) {
        if (!hasField(model, "contractinvoiceamount") || !hasField(model, "invoiceentry")) {
            return;
        }
        model.setValue("contractinvoiceamount", AmountUtils.getEntryAmount(model, "invoiceentry", "totalamount"));
    }

    /**
     * A bill turned from a prepaid contract keeps its contract rows as they came.
     */
    public static void handlePrePayContract(IDataModel model, IFormView view) {
        if (!hasField(model, ENTRY_CONTRACT)) {
            return;
        }
        view.setEnable(false, "contractcode", "contractname");
        view.updateView(ENTRY_CONTRACT);
    }

    /**
     * The contract number and name of each expense row come from the contract rows, by source
     * contract (the row's wbsrcbillid, the contract row's contractsid); a row of no listed contract
     * takes the first.
     */
    public static void setExpContactInfo(IDataModel model, IFormView view) {
        if (!hasField(model, ENTRY_CONTRACT) || model.getEntryRowCount(ENTRY_CONTRACT) == 0) {
            return;
        }
        DynamicObjectCollection contracts = model.getEntryEntity(ENTRY_CONTRACT);
        int rowCount = model.getEntryRowCount(ENTRY_EXPENSE);
        for (int i = 0; i < rowCount; i++) {
            if (StringUtils.isBlank((String) model.getValue("entrycontractno", i))) {
                Object srcBillId = model.getValue("wbsrcbillid", i);
                DynamicObject contract = contracts.stream().filter(row -> Objects.equals(row.get("contractsid"), srcBillId))
                    .findFirst().orElse(contracts.get(0));
                model.setValue("entrycontractno", contract.get("contractcode"), i);
                model.setValue("entrycontractname", contract.get("contractname"), i);
            }
        }
    }

    /**
     * Contract rows whose contract no expense row refers to any more go, after expense rows went.
     */
    public static void refreshWriteEntry(IDataModel model, IFormView view) {
        if (!hasField(model, ENTRY_CONTRACT)) {
            return;
        }
        Set<Object> contractNos = new HashSet<>();
        for (DynamicObject row : model.getEntryEntity(ENTRY_EXPENSE)) {
            Object contractNo = row.get("entrycontractno");
            if (contractNo != null && StringUtils.isNotBlank(contractNo.toString())) {
                contractNos.add(contractNo);
            }
        }
        DynamicObjectCollection contracts = model.getEntryEntity(ENTRY_CONTRACT);
        for (int i = contracts.size() - 1; i >= 0; i--) {
            if (!contractNos.isEmpty() && !contractNos.contains(contracts.get(i).get("contractcode"))) {
                model.deleteEntryRow(ENTRY_CONTRACT, i);
            }
        }
        view.updateView(ENTRY_CONTRACT);
    }

    /**
     * After bills are drawn in: the contract write-off is worked out again.
     */
    public static void refreshWriteOffInfo(IDataModel model) {
        writeOffContract(model, PublicContractWriteOffFields.getInstance());
    }

    /**
     * Whether the bill's project expense rows all name their project; project bills can take
     * prepayments only then.
     */
    public static boolean checkProjectNo(IFormView view) {
        IDataModel model = view.getModel();
        for (DynamicObject row : model.getEntryEntity(ENTRY_EXPENSE)) {
            Object projectNo = row.get("entryprojectno");
            if (projectNo == null || StringUtils.isBlank(projectNo.toString())) {
                view.showTipNotification("请先关联立项单。");
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the contract rows of the bill lose their ground with the new payer: a contract whose
     * parties do not include the payer.
     */
    public static boolean deleteExpEntryBypayerChanged(IDataModel model, IFormView view) {
        Long payerId = ErCommonUtils.getPk(model.getValue("billpayerid"));
        Set<String> contractNos = new HashSet<>();
        for (DynamicObject row : model.getEntryEntity(ENTRY_EXPENSE)) {
            String contractNo = row.getString("entrycontractno");
            if (StringUtils.isNotBlank(contractNo)) {
                contractNos.add(contractNo);
            }
        }
        if (contractNos.isEmpty()) {
            return false;
        }
        if (payerId == null) {
            return true;
        }
        return !QueryServiceHelper.exists(ContractUtil.ENTITY_CONTRACT, new QFilter[]{new QFilter("billno", "in", contractNos),
            new QFilter("contractpartyentry.contractparty", "=", payerId)});
    }

    // ---------------------------------------------------------------- other entries

    /**
     * A bill paid to the applier: its receive rows go to the applier's default account.
     */
    public static void refreshAccountEntry(IDataModel model) {
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        if (applier == null) {
            return;
        }
        CoreBaseBillServiceHelper.changeAccountEntry(model, (Long) applier.getPkValue());
    }

    /**
     * What the bill does not pay out: the approved amount less what the receive rows pay.
     */
    public static void calNonpayAmount(IDataModel model) {
        if (!hasField(model, "nonpayamount")) {
            return;
        }
        BigDecimal approve = AmountUtils.getEntryAmount(model, ENTRY_EXPENSE, "expeapprovecurramount");
        BigDecimal receive = hasField(model, "accountentry") ? AmountUtils.getEntryAmount(model, "accountentry", "receiveamount")
            : BigDecimal.ZERO;
        model.setValue("nonpayamount", approve.subtract(receive).max(BigDecimal.ZERO));
    }

    public static void calNonpayAmount(IDataModel model, IFormView view) {
        calNonpayAmount(model);
    }

    /**
     * The invoice entry shows where the company keeps invoices on the bill.
     */
    public static void showInvoiceEntry(IFormView view) {
        Long companyId = ErCommonUtils.getPk(view.getModel().getValue("company"));
        boolean show = companyId != null && SystemParamterUtil.getIsShowInvoiceEntry(companyId);
        view.setVisible(show, "invoiceentry");
    }

    /**
     * Suppliers chosen in the bill must belong to the new company: rows whose supplier the company
     * cannot use lose it.
     */
    public static void refreshSuplier(IDataModel model, String propName, Long companyId) {
        if (companyId == null || !hasField(model, "supplier")) {
            return;
        }
        QFilter useFilter = kd.bos.servicehelper.basedata.BaseDataServiceHelper.getBaseDataFilter("bd_supplier", companyId);
        int rowCount = hasField(model, "accountentry") ? model.getEntryRowCount("accountentry") : 0;
        for (int i = 0; i < rowCount; i++) {
            Long supplierId = ErCommonUtils.getPk(model.getValue("supplier", i));
            if (supplierId == null) {
                continue;
            }
            QFilter filter = new QFilter("id", "=", supplierId);
            if (useFilter != null) {
                filter = filter.and(useFilter);
            }
            if (!QueryServiceHelper.exists("bd_supplier", new QFilter[]{filter})) {
                model.setValue("supplier", null, i);
            }
        }
    }

    // ---------------------------------------------------------------- trading units

    /** the entry field of a header unit field: wltype -> entrywltype */
    public static String getProp(String headKey) {
        return "entry" + headKey;
    }

    /** whether the company keeps the trading unit on the header */
    public static boolean isHeadUnit(IDataModel model) {
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        return UnitShowTypeEnum.HEAD == SystemParamterUtil.getUnitShowTypes(companyId == null ? Long.valueOf(0L) : companyId);
    }

    /**
     * The first row's unit is the header's unit.
     */
    public static void setHeadUnit(int rowIndex, IFormView view, Object newValue, String entryKey) {
        if (rowIndex != 0) {
            return;
        }
        IDataModel model = view.getModel();
        String headKey = entryKey.startsWith("entry") ? entryKey.substring("entry".length()) : entryKey;
        if (!hasField(model, headKey)) {
            return;
        }
        model.beginInit();
        model.setValue(headKey, newValue instanceof DynamicObject ? ((DynamicObject) newValue).getPkValue() : newValue);
        model.endInit();
        view.updateView(headKey);
    }
}
