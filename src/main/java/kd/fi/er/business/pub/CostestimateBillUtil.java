/*
 * Keeps a cost estimate bill's contract entry in step with its expense entry. refreshContractEntry
 * rebuilds the contract rows from the trading units of the expense rows.
 * refreshExpenseContractInfo and writeOffContract then read those contract rows: the first names a
 * contract on each expense row, and the second sums expense amounts per contract row. Calling
 * refreshContractEntry first keeps the other two working from current contract rows.
 */
package kd.fi.er.business.pub;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * The cost estimate bill: the framework contracts of its trading units (entry contractentry)
 * and what its expense rows estimate against them.
 */
public class CostestimateBillUtil {

    private static final String ENTRY_CONTRACT = "contractentry";
    private static final String ENTRY_EXPENSE = "expenseentryentity";

    /**
     * The contract rows are the approved framework contracts whose party B is one of the trading
     * units of the expense rows.
     */
    public static void refreshContractEntry(IDataModel model) {
        // Insertion-ordered set, so a unit on several expense rows is queried once; null and zero
        // ids are skipped.
        Set<Long> units = new LinkedHashSet<>();
        for (DynamicObject row : model.getEntryEntity(ENTRY_EXPENSE)) {
            Long unitId = ErCommonUtils.getPk(row.get("entrywlunit"));
            if (unitId != null && unitId != 0L) {
                units.add(unitId);
            }
        }
        // Cleared before the empty check, so a bill whose rows have no unit ends with no contract
        // rows at all.
        model.deleteEntryData(ENTRY_CONTRACT);
        if (units.isEmpty()) {
            return;
        }
        // Only framework contracts whose party B is one of the units and whose billstatus is E or
        // F are loaded.
        DynamicObjectCollection contracts = QueryServiceHelper.query(ContractUtil.ENTITY_CONTRACT,
            "id,billno,contractname,partb,notpayamount,currency",
            new QFilter[]{new QFilter("partb", "in", units), new QFilter("frameworkcontract", "=", Boolean.TRUE),
                new QFilter("billstatus", "in", new String[]{"E", "F"})});
        for (DynamicObject contract : contracts) {
            int rowIndex = model.createNewEntryRow(ENTRY_CONTRACT);
            model.setValue("contractid", contract.get("id"), rowIndex);
            model.setValue("contractcode", contract.get("billno"), rowIndex);
            model.setValue("contractname", contract.get("contractname"), rowIndex);
            model.setValue("contractpartb", contract.get("partb"), rowIndex);
            // The contract's notpayamount becomes the row's available amount, which
            // writeOffContract uses as its cap.
            model.setValue("contractcanamount", contract.get("notpayamount"), rowIndex);
        }
    }

    /**
     * Each expense row names the contract of its trading unit.
     */
    public static void refreshExpenseContractInfo(IDataModel model) {
        Map<Object, DynamicObject> contractByUnit = new HashMap<>();
        for (DynamicObject contract : model.getEntryEntity(ENTRY_CONTRACT)) {
            Long unitId = ErCommonUtils.getPk(contract.get("contractpartb"));
            // Only the first contract row of each unit is kept, so a later contract of the same
            // unit is never named on an expense row.
            if (unitId != null && !contractByUnit.containsKey(unitId)) {
                contractByUnit.put(unitId, contract);
            }
        }
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY_EXPENSE);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject contract = contractByUnit.get(ErCommonUtils.getPk(rows.get(i).get("entrywlunit")));
            // A row whose unit has no contract gets empty strings, which clears a number and name
            // left from earlier.
            model.setValue("entrycontractno", contract == null ? "" : contract.getString("contractcode"), i);
            model.setValue("entrycontractname", contract == null ? "" : contract.getString("contractname"), i);
        }
    }

    /**
     * Each contract row estimates what the expense rows of its trading unit add up to, no more
     * than the contract can still take.
     */
    public static void writeOffContract(IDataModel model) {
        DynamicObjectCollection contracts = model.getEntryEntity(ENTRY_CONTRACT);
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY_EXPENSE);
        for (int i = 0; i < contracts.size(); i++) {
            DynamicObject contract = contracts.get(i);
            Object unitId = ErCommonUtils.getPk(contract.get("contractpartb"));
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject row : rows) {
                // A row counts toward this contract when it has the same unit and either names no
                // contract or names this one. A row with a blank number therefore counts toward
                // every contract of its unit.
                if (unitId != null && Objects.equals(unitId, ErCommonUtils.getPk(row.get("entrywlunit")))
                    && (StringUtils.isBlank(row.getString("entrycontractno"))
                    || Objects.equals(row.getString("entrycontractno"), contract.getString("contractcode")))) {
                    BigDecimal amount = row.getBigDecimal("expenseamount");
                    // A missing amount counts as zero.
                    total = total.add(amount == null ? BigDecimal.ZERO : amount);
                }
            }
            BigDecimal canAmount = contract.getBigDecimal("contractcanamount");
            // Caps the sum at the available amount, e.g. total 1500 against 1000 writes 1000; a
            // null available amount leaves the sum uncapped.
            if (canAmount != null && total.compareTo(canAmount) > 0) {
                total = canAmount;
            }
            // Written at index i, which matches the contract row's position because both come from
            // the same collection order.
            model.setValue("contractwriteoff", total, i);
        }
    }
}
