package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * Pushing bills whose receive information may be changing: a bill with a receive-information
 * change bill ("er_accountchangebill") still on its way may not be pushed to payment.
 */
public class ErChangeAccountConvertUtils {

    private static final String ACCOUNT_CHANGE_BILL = "er_accountchangebill";
    /** Statuses of change bills that are finished: audited ("E") and discarded ("I"). */
    private static final List<String> FINISHED_STATUS = Collections.unmodifiableList(java.util.Arrays.asList("E", "I"));

    private ErChangeAccountConvertUtils() {
    }

    /**
     * Leaves out of the push the chosen source bills that have a receive-information change bill
     * still on its way, and says so; true when it did.
     */
    public static boolean pushValidator(AbstractConvertPlugIn plugin, BeforeBuildRowConditionEventArgs e) {
        String sourceEntity = plugin.getSrcMainType().getName();
        Set<Long> billIds = new HashSet<>();
        for (ListSelectedRow row : e.getSelectedRows()) {
            // Keys that are not numeric are ignored, and the set keeps each bill once.
            Long id = ErCommonUtils.getPk(row.getPrimaryKeyValue());
            if (id != null) {
                billIds.add(id);
            }
        }
        if (billIds.isEmpty()) {
            return false;
        }
        List<Long> blocked = new ArrayList<>();
        for (Long billId : billIds) {
            // The lookup runs per bill so that each bill found on its way can be left out on its
            // own.
            Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(sourceEntity, new Long[] {billId});
            if (targets == null || targets.get(ACCOUNT_CHANGE_BILL) == null || targets.get(ACCOUNT_CHANGE_BILL).isEmpty()) {
                continue;
            }
            QFilter filter = new QFilter("id", "in", targets.get(ACCOUNT_CHANGE_BILL));
            // Any status other than audited or discarded counts as still on its way.
            filter.and(new QFilter("billstatus", "not in", FINISHED_STATUS));
            if (QueryServiceHelper.exists(ACCOUNT_CHANGE_BILL, new QFilter[] {filter})) {
                blocked.add(billId);
            }
        }
        if (blocked.isEmpty()) {
            return false;
        }
        e.setCustFilterDesc(ResManager.loadKDString("单据存在在途的收款信息变更单，不能下推。", "ErChangeAccountConvertUtils_0",
            "fi-er-business"));
        // The expression and the QFilter exclude the same ids. For example, blocked 11 and 12 give
        // "id not in (11,12)". The ids are Longs, so the text holds only digits and commas.
        e.setCustFilterExpression(String.format("id not in (%s)", StringUtils.join(blocked, ",")));
        e.getCustQFilters().add(new QFilter("id", "not in", blocked));
        return true;
    }

    public static PublicReimBurseBFRowDataHandler.Builder PublicReimBurseBFRowDataHandlerBuilder() {
        return new PublicReimBurseBFRowDataHandler.Builder();
    }

    /**
     * What lies below public reimbursements, read from their downstream rows: finance payable
     * bills ("ap_finapbill") and payment applications ("er_applypaybill", whose entry
     * "entryentity" names the receive row it came from in "sourceentryid").
     */
    public static class PublicReimBurseBFRowDataHandler {

        private static final String FIN_AP_BILL = "ap_finapbill";
        private static final String APPLY_PAY_BILL = "er_applypaybill";

        private final List<BFRow> rows;

        private PublicReimBurseBFRowDataHandler(List<BFRow> rows) {
            // A null row list behaves as no rows.
            this.rows = rows == null ? Collections.<BFRow>emptyList() : rows;
        }

        /**
         * Maps bill id to the entry ids of that table's rows, in row order. Repeated rows repeat
         * the entry id.
         */
        private Map<Long, List<Long>> rowsOfTable(Long tableId) {
            Map<Long, List<Long>> bills = new HashMap<>();
            for (BFRow row : rows) {
                // compareTo compares the values; == on boxed Longs would compare object identity.
                if (tableId.compareTo(row.getId().getTableId()) == 0) {
                    bills.computeIfAbsent(row.getId().getBillId(), k -> new ArrayList<>()).add(row.getId().getEntryId());
                }
            }
            return bills;
        }

        /** The finance payable bills below (bill id to its rows). */
        public Map<Long, List<Long>> getFinApbill() {
            Long tableId = EntityMetadataCache.loadTableDefine(FIN_AP_BILL, FIN_AP_BILL).getTableId();
            return rowsOfTable(tableId);
        }

        /** The receive rows that payment applications below were made from. */
        public Set<Long> getAccountEntryAssociateWithApplyPayBill() {
            // The table of the payment application's entry, so each matching row names one of its
            // entries.
            Long tableId = EntityMetadataCache.loadTableDefine(APPLY_PAY_BILL, "entryentity").getTableId();
            Map<Long, List<Long>> bills = rowsOfTable(tableId);
            Set<Long> accountEntryIds = new HashSet<>();
            if (bills.isEmpty()) {
                return accountEntryIds;
            }
            Set<Long> entryIds = new HashSet<>();
            for (List<Long> ids : bills.values()) {
                entryIds.addAll(ids);
            }
            // All entries of those applications are read, but only entries that appear among the
            // rows count.
            for (DynamicObject entry : QueryServiceHelper.query(APPLY_PAY_BILL, "entryentity.id,entryentity.sourceentryid",
                new QFilter[] {new QFilter("id", "in", bills.keySet())})) {
                // A source entry id of 0 means the entry was not made from a receive row.
                if (entryIds.contains(entry.getLong("entryentity.id")) && entry.getLong("entryentity.sourceentryid") != 0L) {
                    accountEntryIds.add(entry.getLong("entryentity.sourceentryid"));
                }
            }
            return accountEntryIds;
        }

        public static class Builder {

            private List<BFRow> rows;

            /**
             * Rows left unset or null make the handler see no rows.
             */
            public Builder setBFRow(List<BFRow> rows) {
                this.rows = rows;
                return this;
            }

            public PublicReimBurseBFRowDataHandler build() {
                return new PublicReimBurseBFRowDataHandler(rows);
            }
        }
    }
}
