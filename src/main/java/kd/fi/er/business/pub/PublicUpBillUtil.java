package kd.fi.er.business.pub;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.model.EntityInfo;

/**
 * Drawing projects (er_applyprojectbill) and contracts into public bills: which of them may be
 * drawn, and what a bill drops when its payer changes.
 */
public class PublicUpBillUtil {

    private static final String ENTRY_EXPENSE = "expenseentryentity";
    /**
     * Comma-separated bill statuses that count as unfinished.
     */
    private static final String DEFAULT_ON_WAY = "A,B,C,D";

    private static Set<String> statusSet(String statuses) {
        Set<String> set = new HashSet<>();
        // Blank parts are dropped and the rest are trimmed: "A, ,B" gives A and B.
        for (String status : statuses.split(",")) {
            if (StringUtils.isNotBlank(status)) {
                set.add(status.trim());
            }
        }
        return set;
    }

    /**
     * The sources (field wbsrcbillid of the expense entry) of the bills of an entity that are in
     * one of the statuses.
     */
    private static Set<Long> findOnWaySources(String entityName, String statuses) {
        Set<Long> sources = new HashSet<>();
        // One row per expense row; the set keeps a source once however many rows or bills name it.
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, "expenseentryentity.wbsrcbillid srcid",
            new QFilter[]{new QFilter("billstatus", "in", statusSet(statuses))});
        for (DynamicObject row : rows) {
            long srcId = row.getLong("srcid");
            // Rows with source id 0 name no project and are skipped.
            if (srcId != 0L) {
                sources.add(srcId);
            }
        }
        return sources;
    }

    private static QFilter excludeFilter(Set<Long> ids) {
        // Null when nothing is excluded, so callers must take a null filter as no restriction.
        return ids.isEmpty() ? null : new QFilter("id", "not in", ids);
    }

    /** projects without prepay bills in the statuses */
    public static QFilter getOnWayPrepayBillFilter(String statuses) {
        return excludeFilter(findOnWaySources("er_prepaybill", statuses));
    }

    /** projects without loan bills in the statuses */
    public static QFilter getOnWayLoanBillFilter(String statuses) {
        return excludeFilter(findOnWaySources("er_dailyloanbill", statuses));
    }

    /** projects without unfinished loan bills */
    public static QFilter getOnWayLoanBillFilter() {
        return getOnWayLoanBillFilter(DEFAULT_ON_WAY);
    }

    /** projects without public reimbursements in the statuses */
    public static QFilter getOnWayPublicReimBillFilter(String statuses) {
        return excludeFilter(findOnWaySources("er_publicreimbursebill", statuses));
    }

    /**
     * The projects the bill does not hold yet.
     */
    public static QFilter getSelectedFilter(IDataModel model) {
        Set<Long> selected = new HashSet<>();
        if (model.getProperty(ENTRY_EXPENSE) != null) {
            for (DynamicObject row : model.getEntryEntity(ENTRY_EXPENSE)) {
                // Rows whose type has no source field are skipped.
                if (row.getDataEntityType().getProperties().containsKey("wbsrcbillid")) {
                    long srcId = row.getLong("wbsrcbillid");
                    if (srcId != 0L) {
                        selected.add(srcId);
                    }
                }
            }
        }
        // With nothing selected, the filter still has the same form and excludes only id 0, so
        // callers always get a non-null filter.
        return selected.isEmpty() ? new QFilter("id", "not in", new Long[]{0L}) : new QFilter("id", "not in", selected);
    }

    /**
     * The approved projects of the bill's company.
     */
    public static QFilter getBusinessFilter(IDataModel model) {
        // Only bills in status E or F.
        QFilter filter = new QFilter("billstatus", "in", new String[]{"E", "F"});
        Object company = model.getValue("company");
        // Without a company the filter does not restrict by company.
        if (company instanceof DynamicObject) {
            filter = filter.and(new QFilter("company", "=", ((DynamicObject) company).getPkValue()));
        }
        return filter;
    }

    /**
     * Contracts whose cost the cost company (else the company) bears.
     */
    public static QFilter getContractCostCompanyFilter(Long costCompany, Long company) {
        // A cost company of 0 counts as missing; with neither company the result is null, no
        // restriction.
        Long orgId = costCompany != null && costCompany != 0L ? costCompany : company;
        return orgId == null ? null : new QFilter("costcompany", "=", orgId);
    }

    /**
     * The bills of an applier to draw from: those whose cost the cost company (else the
     * company) bears.
     */
    public static QFilter getPublicUpBillQfilter(Long applierId, Long company, Long costCompany, String costCompanyField) {
        // Same rule as getContractCostCompanyFilter, on the given field; the applier does not take
        // part.
        Long orgId = costCompany != null && costCompany != 0L ? costCompany : company;
        if (orgId == null) {
            return null;
        }
        return new QFilter(costCompanyField, "=", orgId);
    }

    /**
     * The projects or contracts a public bill may draw: those of its cost company, of its kind
     * and reimbursement type, and of its payer where projects belong to suppliers.
     */
    public static QFilter getPublicUpBill(String formId, Long billPayerId, Long applierId, Long company, Long costCompany,
        String detailType, String reimburseType, boolean isFilterBySupplier) {
        // Each part is added only when given, so the result can be null when none applies.
        QFilter filter = getPublicUpBillQfilter(applierId, company, costCompany, "costcompany");
        if (StringUtils.isNotBlank(reimburseType)) {
            QFilter typeFilter = new QFilter("reimbursetype", "=", reimburseType);
            filter = filter == null ? typeFilter : filter.and(typeFilter);
        }
        if (isFilterBySupplier && billPayerId != null) {
            QFilter payerFilter = new QFilter("expenseentryentity.entrywlunit", "=", billPayerId);
            filter = filter == null ? payerFilter : filter.and(payerFilter);
        }
        return filter;
    }

    /**
     * The bills of an entity (the entity info names entity, entry and source id field, and the
     * statuses of unfinished bills) that came from the given projects and are not finished.
     */
    public static List<Long> getProjectHasOnWayBills(Long[] billIds, EntityInfo entityInfo) {
        String[] statuses = entityInfo.getStatusName();
        // An entity info without statuses falls back to A,B,C,D.
        return ContractUtil.getProjectHasOnWayBills(billIds, entityInfo,
            statuses.length == 0 ? DEFAULT_ON_WAY : String.join(",", statuses));
    }

    /**
     * Whether a bill has repayments that follow it and are not finished.
     */
    public static boolean hasDownOnwayRepayBills(String entityName, ListSelectedRow row) {
        Map<String, java.util.HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(entityName,
            new Long[]{(Long) row.getPrimaryKeyValue()});
        // Only repayment bills among the targets count; without any, false is returned without a
        // query.
        if (targets == null || targets.get("er_repaymentbill") == null || targets.get("er_repaymentbill").isEmpty()) {
            return false;
        }
        return QueryServiceHelper.exists("er_repaymentbill", new QFilter[]{
            new QFilter("id", "in", targets.get("er_repaymentbill")), new QFilter("billstatus", "in", statusSet(DEFAULT_ON_WAY))});
    }

    /**
     * A new payer: the expense rows drawn from projects or contracts of the old payer go, and
     * so do the contract rows.
     */
    public static void deleteEntryByBillpayerChanged(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY_EXPENSE);
        List<Integer> drawn = new ArrayList<>();
        // All indexes are collected before anything is deleted and then removed in one call, so
        // they stay those of the current entry.
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            // A row whose type lacks the field counts as not drawn from it.
            boolean fromContract = row.getDataEntityType().getProperties().containsKey("entrycontractno")
                && StringUtils.isNotBlank(row.getString("entrycontractno"));
            boolean fromProject = row.getDataEntityType().getProperties().containsKey("entryprojectno")
                && StringUtils.isNotBlank(row.getString("entryprojectno"));
            if (fromContract || fromProject) {
                drawn.add(i);
            }
        }
        if (!drawn.isEmpty()) {
            model.deleteEntryRows(ENTRY_EXPENSE, drawn.stream().mapToInt(Integer::intValue).toArray());
        }
        if (model.getProperty("contractentry") != null) {
            // Every contract row goes, whatever the remaining expense rows name.
            model.deleteEntryData("contractentry");
        }
        view.updateView(ENTRY_EXPENSE);
    }
}
