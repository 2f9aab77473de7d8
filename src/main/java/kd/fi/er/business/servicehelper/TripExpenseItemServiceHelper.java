package kd.fi.er.business.servicehelper;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Trip expense items (er_tripexpenseitem) of a company.
 */
public class TripExpenseItemServiceHelper {

    public static final String ENTITY_TRIP_EXPENSE_ITEM = "er_tripexpenseitem";

    /**
     * The enabled trip expense item that the company uses for a vehicle (field vehicle holds the
     * vehicle number), or null.
     */
    public static Long getSingleTripExpItemByCompanyAndVehicle(Long companyId, String vehicle) {
        // A blank vehicle gives null without a query.
        if (StringUtils.isBlank(vehicle)) {
            return null;
        }
        QFilter filter = new QFilter("vehicle", "=", vehicle).and(new QFilter("enable", "=", "1"));
        // With a null or 0 company, no base data filter is added, so enabled items of any company
        // can match.
        if (companyId != null && companyId != 0L) {
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(ENTITY_TRIP_EXPENSE_ITEM, companyId);
            if (baseDataFilter != null) {
                filter = filter.and(baseDataFilter);
            }
        }
        // When several items match, queryOne returns one of them; no sort here decides which.
        DynamicObject item = QueryServiceHelper.queryOne(ENTITY_TRIP_EXPENSE_ITEM, "id", new QFilter[]{filter});
        return item == null ? null : item.getLong("id");
    }
}
