package kd.fi.er.business.pool.reim.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Converting expense pool records into reimbursement bills.
 */
public class ReimBotpUtils {

    /** the link tables of conversions, by the bill they lead to */
    private static final Map<String, String> LINK_TABLE_ENTITY = new HashMap<>();

    static {
        // Key: conversion link table; value: the target bill entity whose sources are looked up.
        LINK_TABLE_ENTITY.put("T_ER_PUBREIMBILL_TC", "er_publicreimbursebill");
        LINK_TABLE_ENTITY.put("T_ER_DAILYREIMBILL_TC", "er_dailyreimbursebill");
        LINK_TABLE_ENTITY.put("T_ER_TRIPREIMBILL_TC", "er_tripreimbursebill");
    }

    /**
     * The header fields that the rule does not map (cost company and department) come from the
     * bill itself: the cost department is the applier's department, the cost company its
     * accounting organisation.
     */
    public static void handleHead(Set<String> notNeedMapFields, ExtendedDataEntity[] targetBills, Set<String> mapFieldSet) {
        // Fields that the conversion rule maps (in mapFieldSet) keep the rule's value; only the
        // others are filled here.
        if (targetBills == null) {
            return;
        }
        for (ExtendedDataEntity extended : targetBills) {
            DynamicObject bill = extended.getDataEntity();
            for (String field : notNeedMapFields) {
                if (mapFieldSet != null && mapFieldSet.contains(field)) {
                    continue;
                }
                // The cost department is left alone when the bill has no org.
                if ("costdept".equals(field) && bill.get("org") != null) {
                    bill.set("costdept", bill.get("org"));
                } else if ("costcompany".equals(field)) {
                    // Without a cost department the org stands in. No company is set when neither
                    // yields an id.
                    Long deptId = ErCommonUtils.getPk(bill.get("costdept") != null ? bill.get("costdept") : bill.get("org"));
                    if (deptId != null) {
                        bill.set("costcompany", CoreBaseBillServiceHelper.getAccountOrgId(deptId));
                    }
                }
            }
        }
    }

    /**
     * The expense items each cost department may use in the target bill, from the departments
     * grouped by company.
     */
    public static Map<Long, Set<Object>> getCostAllowUseItemIds(String targetEntity, Map<Long, Set<Long>> costDeptIdsByCompany) {
        Map<Long, Set<Object>> itemsByDept = new HashMap<>();
        if (costDeptIdsByCompany == null) {
            return itemsByDept;
        }
        // The company key is not used. Each department's cost company is derived again from the
        // department itself, and there is one item query per department.
        for (Map.Entry<Long, Set<Long>> company : costDeptIdsByCompany.entrySet()) {
            for (Long deptId : company.getValue()) {
                Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(deptId);
                QFilter filter = ExpenseItemServiceHelper.getExpItemFiltersExcludeBizitemAndProjecttype(targetEntity, costCompanyId,
                    deptId, true);
                Set<Object> itemIds = new HashSet<>();
                for (DynamicObject item : QueryServiceHelper.query("er_expenseitemedit", "id", new QFilter[]{filter})) {
                    itemIds.add(item.get("id"));
                }
                // A department listed under two companies keeps the items of its last occurrence.
                itemsByDept.put(deptId, itemIds);
            }
        }
        return itemsByDept;
    }

    /**
     * The expense items of the applications the row writes off (its source application).
     */
    public static List<Long> expenseOfWriteOffApply(DynamicObject row) {
        List<Long> itemIds = new ArrayList<>();
        // Rows without a source application field, or with id 0, give an empty list rather than a
        // query.
        if (!row.getDataEntityType().getProperties().containsKey("sourceapplybillid")) {
            return itemIds;
        }
        long applyBillId = row.getLong("sourceapplybillid");
        if (applyBillId == 0L) {
            return itemIds;
        }
        DynamicObjectCollection items = QueryServiceHelper.query("er_dailyapplybill", "expenseentryentity.expenseitem item",
            new QFilter[]{new QFilter("id", "=", applyBillId)});
        for (DynamicObject item : items) {
            long itemId = item.getLong("item");
            // Distinct ids in first-seen order; zero ids from entry rows without an item are
            // dropped.
            if (itemId != 0L && !itemIds.contains(itemId)) {
                itemIds.add(itemId);
            }
        }
        return itemIds;
    }

    /**
     * Whether the bill was made by converting other bills (its conversion links, named by their
     * table, hold sources of it).
     */
    public static boolean isPush(Long billId, String linkTable) {
        // A link table not in the map, or a null bill id, is reported as not pushed without any
        // lookup.
        String entityName = LINK_TABLE_ENTITY.get(linkTable);
        if (billId == null || entityName == null) {
            return false;
        }
        Map<String, HashSet<Long>> sources = BFTrackerServiceHelper.findSourceBills(entityName, new Long[]{billId});
        // Only a non-empty source id set counts; a map holding only empty sets still means not
        // pushed.
        return sources != null && sources.values().stream().anyMatch(ids -> ids != null && !ids.isEmpty());
    }
}
