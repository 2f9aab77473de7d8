package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Expense items (er_expenseitemedit): an item may be kept to some bill types (entry billentry,
 * field billtype, when isrelbill) and to some departments (entry orgentry, field org, when
 * isrelorg).
 */
public class ExpenseItemServiceHelper {

    private static final String ENTITY_ITEM = "er_expenseitemedit";

    /** items the bill type may use */
    public static QFilter getRelBillFilter(String billEntity) {
        // An item not kept to bill types fits every bill. Otherwise one of its billentry rows must
        // name this bill entity.
        return new QFilter("isrelbill", "=", Boolean.FALSE).or(new QFilter("billentry.billtype", "=", billEntity));
    }

    /**
     * items the department may use; the entry import puts the items related to each of its cost departments
     * (read from the table of the related departments) into the thread cache first
     */
    @SuppressWarnings("unchecked")
    public static QFilter getRelDeptFilter(Long deptId) {
        // The cache map is only read here, never filled.
        Map<Long, Set<Long>> related = (Map<Long, Set<Long>>) ThreadCache.get("costDepExpItemRelationMap");
        // With the cache, a department missing from the map gets an empty id set, so only items
        // not kept to departments fit. Without the cache, the items' orgentry rows are matched
        // directly.
        QFilter relFilter = related == null ? new QFilter("orgentry.org", "=", deptId)
            : new QFilter("id", "in", related.getOrDefault(deptId, Collections.<Long>emptySet()));
        return new QFilter("isrelorg", "=", Boolean.FALSE).or(relFilter);
    }

    /** enabled items the bill type and the department may use */
    public static QFilter getRelExpItemsFilter(String billEntity, Long deptId) {
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE).and(getRelBillFilter(billEntity));
        // A null department adds no department rule.
        if (deptId != null) {
            filter = filter.and(getRelDeptFilter(deptId));
        }
        return filter;
    }

    /**
     * Enabled leaf items that a bill of the cost company and department may use.
     */
    public static QFilter getExpItemFiltersExcludeBizitemAndProjecttype(String billEntity, Long costCompanyId, Long costDeptId,
        boolean onlyLeaf) {
        QFilter filter = getRelExpItemsFilter(billEntity, costDeptId);
        if (onlyLeaf) {
            // Without onlyLeaf, group items pass too.
            filter = filter.and(new QFilter("isleaf", "=", Boolean.TRUE));
        }
        // Zero counts as no company, like null. A null use filter adds no restriction either.
        if (costCompanyId != null && costCompanyId != 0L) {
            QFilter useFilter = BaseDataServiceHelper.getBaseDataFilter(ENTITY_ITEM, costCompanyId);
            if (useFilter != null) {
                filter = filter.and(useFilter);
            }
        }
        return filter;
    }

    /**
     * The items kept to other departments than the given one.
     */
    public static Set<Long> getNotRelOrgExpItemIds(Long orgId) {
        // The result is the items kept to departments minus those whose orgentry lists the org.
        // For example, if kept items are 1, 2 and 3 and item 2 lists the org, the result is {1,
        // 3}. Items not kept to departments never appear.
        Set<Long> ids = new HashSet<>();
        for (DynamicObject item : QueryServiceHelper.query(ENTITY_ITEM, "id", new QFilter[]{new QFilter("isrelorg", "=", Boolean.TRUE)})) {
            ids.add(item.getLong("id"));
        }
        for (DynamicObject item : QueryServiceHelper.query(ENTITY_ITEM, "id", new QFilter[]{new QFilter("orgentry.org", "=", orgId)})) {
            ids.remove(item.getLong("id"));
        }
        return ids;
    }

    /**
     * The enabled items that the cost department of an expense row may use.
     */
    public static List<Long> getAllEnableExpItemNoLeaf(DynamicObject row) {
        Long costDeptId = ErCommonUtils.getPk(row.get("entrycostdept"));
        // There is no bill-type or leaf rule here, only enablement and the row's cost department.
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE);
        // A row without a cost department gets every enabled item.
        if (costDeptId != null) {
            filter = filter.and(getRelDeptFilter(costDeptId));
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject item : QueryServiceHelper.query(ENTITY_ITEM, "id", new QFilter[]{filter})) {
            ids.add(item.getLong("id"));
        }
        return ids;
    }

    /**
     * Whether a row's item fits the bill type and the row's cost department.
     */
    public static boolean checkExpenseItem(IDataModel model, int rowIndex, Long expenseItemId) {
        // A bill without a row cost department field checks the item against the bill type only.
        // The bill type is the entity name.
        Long costDeptId = model.getProperty("entrycostdept") == null ? null : ErCommonUtils.getPk(model.getValue("entrycostdept", rowIndex));
        QFilter filter = new QFilter("id", "=", expenseItemId)
            .and(getRelExpItemsFilter(model.getDataEntityType().getName(), costDeptId));
        // The answer is also false for an unknown or disabled item.
        return QueryServiceHelper.exists(ENTITY_ITEM, new QFilter[]{filter});
    }

    /**
     * The items of the expense rows that came from source bills.
     */
    public static List<Long> getUpBillExpItemId(DynamicObject bill) {
        List<Long> ids = new ArrayList<>();
        // A bill without an expense entry gives an empty list.
        if (!bill.getDataEntityType().getProperties().containsKey("expenseentryentity")) {
            return ids;
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("expenseentryentity");
        for (DynamicObject row : rows) {
            // A row counts as sourced only when the field exists and holds a nonzero id.
            boolean fromSource = row.getDataEntityType().getProperties().containsKey("sourcebillid") && row.getLong("sourcebillid") != 0L;
            Long itemId = ErCommonUtils.getPk(row.get("expenseitem"));
            // The ids keep first-seen order without duplicates.
            if (fromSource && itemId != null && !ids.contains(itemId)) {
                ids.add(itemId);
            }
        }
        return ids;
    }
}
