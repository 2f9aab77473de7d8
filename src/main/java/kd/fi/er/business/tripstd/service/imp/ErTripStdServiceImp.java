/*
 * Answers the trip standard questions by querying the standard bills. Accommodation and vehicle
 * lookups share loadStandards. It joins the standards that name the user as an included employee
 * with those of the user's company reimbursement level from queryReimburseLevel. It then keeps
 * only audited, enabled standards that the company may use. Trip areas are first looked up in the
 * action cache, then loaded with the city, enable and company-use filters.
 */
package kd.fi.er.business.tripstd.service.imp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.tripstd.context.data.IncludeEmployeeObj;
import kd.fi.er.business.tripstd.context.data.UserComReimLevelObj;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.common.type.TripStandardBillType;

/**
 * Works the trip standards out from the standard bills. A standard holds for an employee when it
 * names the employee as an included employee (er_include_employee), or when its reimbursement
 * level is the employee's level in the company (er_empreimlevel). Only audited, enabled standards
 * that the company may use count.
 * <p>
 * A plug-in that has looked the trip areas up already puts them into the action cache under
 * CITY_TRIP_AREA ("cityId,orgId" to the area), and they are taken from there.
 */
public class ErTripStdServiceImp implements IErTripStdService {

    public static final String CITY_TRIP_AREA = "kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp.CITY_TRIP_AREA";
    public static final String ORG_COMPANY = "kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp.ORG_COMPANY";
    public static final String USER_COMPANYS = "kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp.USER_COMPANYS";

    private static final String TRIP_AREA = "er_triparea";
    private static final String ACCOMMODATION_STD = "er_tripstand_accmodation";
    private static final String VEHICLE_STD = "er_tripstandard_vehicle";
    private static final String REIM_LEVEL = "er_reimburselevel";
    private static final String AUDITED = "C";

    @SuppressWarnings("unchecked")
    @Override
    public DynamicObject getTripAreaByCityIdAndCompanyId(Long cityId, Long companyId) {
        if (cityId == null) {
            return null;
        }
        Object cached = ActionLocalCache.get().getDefaultIfNull(CITY_TRIP_AREA, null);
        if (cached instanceof Map) {
            // The key joins the two ids with a comma: city 101 and company 7 give "101,7", and a
            // null company gives "101,null". A miss, or a cached value that is not a map, falls
            // through to the load below, and the loaded area is not put back into the cache.
            DynamicObject tripArea = ((Map<String, DynamicObject>) cached).get(String.format("%s,%s", cityId, companyId));
            if (tripArea != null) {
                return tripArea;
            }
        }
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("entryentity.city.id", "=", cityId));
        filters.add(new QFilter("enable", "=", true));
        // With no company, or when getBaseDataFilter returns null, no usage filter is added and
        // only the city and enable filters apply.
        if (companyId != null) {
            QFilter useFilter = BaseDataServiceHelper.getBaseDataFilter(TRIP_AREA, companyId);
            if (useFilter != null) {
                filters.add(useFilter);
            }
        }
        Map<Object, DynamicObject> tripAreas = BusinessDataServiceHelper.loadFromCache(TRIP_AREA,
                "id,number,name,entryentity.city", filters.toArray(new QFilter[filters.size()]));
        // When several areas hold the city, one of them is returned by the loaded map's iteration
        // order.
        return tripAreas.isEmpty() ? null : tripAreas.values().iterator().next();
    }

    @Override
    public DynamicObject[] getAccmodationStdByUserId(Long userId, Long companyId) {
        return loadStandards(ACCOMMODATION_STD, userId, companyId,
                Collections.singletonList(TripStandardBillType.ACCOMODATION.getValue()), null);
    }

    @Override
    public List<DynamicObject> getTripStdEntryByUserIdAndCompanyId(Long userId, Long companyId) {
        DynamicObject[] standards = getAccmodationStdByUserId(userId, companyId);
        List<DynamicObject> entries = new ArrayList<>();
        // Flattens the entry rows of every matching standard into one list. No matching standard
        // gives an empty list.
        for (DynamicObject standard : standards) {
            entries.addAll(standard.getDynamicObjectCollection("entryentity"));
        }
        return entries;
    }

    @Override
    public DynamicObject getVehicleStdByUserIdAndVehicleType(Long userId, String vehicleType, Long companyId) {
        // Vehicle standards are matched on both the air and train bill types plus a standardtype
        // equal to vehicleType. When several match, only the first loaded one is returned.
        List<Integer> billTypes = new ArrayList<>(2);
        billTypes.add(TripStandardBillType.AIR.getValue());
        billTypes.add(TripStandardBillType.TRAIN.getValue());
        DynamicObject[] standards = loadStandards(VEHICLE_STD, userId, companyId, billTypes,
                new QFilter("standardtype", "=", vehicleType));
        return standards.length == 0 ? null : standards[0];
    }

    @Override
    public DynamicObject queryReimburseLevel(Long userId, Long companyId, Long deptId) {
        if (userId == null) {
            return null;
        }
        Long levelId = null;
        // The department level comes first and the company level is the fallback. If department 5
        // has level L1 and company 7 has L2, the answer is L1; with no row for department 5, it is
        // L2. A null id skips its step.
        if (deptId != null) {
            levelId = reimLevelId(userId, deptId);
        }
        if (levelId == null && companyId != null) {
            levelId = reimLevelId(userId, companyId);
        }
        return levelId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(levelId, REIM_LEVEL);
    }

    private static Long reimLevelId(Long userId, Long orgId) {
        // Reads the level id of the employee in one organization, or null when there is no row.
        DynamicObject row = QueryServiceHelper.queryOne(UserComReimLevelObj.EMP_REIM_LEVEL, "reimburselevel.id levelid",
                new QFilter[]{new QFilter("employee.id", "=", userId), new QFilter("org.id", "=", orgId)});
        return row == null ? null : row.getLong("levelid");
    }

    /**
     * The audited, enabled standards of the entity that the company may use and that hold for the
     * user: by included employee, or by the user's reimbursement level.
     */
    private DynamicObject[] loadStandards(String entity, Long userId, Long companyId, List<Integer> billTypes,
            QFilter extraFilter) {
        Set<Long> standardIds = new HashSet<>(includedStandardIds(userId, billTypes));
        // Passing no department means only the user's company level counts here.
        DynamicObject level = queryReimburseLevel(userId, companyId, null);
        QFilter holds = null;
        // An empty included set adds no id condition. The two conditions are joined by or, so a
        // standard counts when either holds.
        if (!standardIds.isEmpty()) {
            holds = new QFilter("id", "in", standardIds);
        }
        if (level != null) {
            QFilter byLevel = new QFilter("reimburselevel.id", "=", level.getPkValue());
            holds = holds == null ? byLevel : holds.or(byLevel);
        }
        // With neither included standards nor a level, an empty array is returned without loading.
        if (holds == null) {
            return new DynamicObject[0];
        }
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(holds);
        filters.add(new QFilter("status", "=", AUDITED));
        filters.add(new QFilter("enable", "=", true));
        if (companyId != null) {
            QFilter useFilter = BaseDataServiceHelper.getBaseDataFilter(entity, companyId);
            if (useFilter != null) {
                filters.add(useFilter);
            }
        }
        if (extraFilter != null) {
            filters.add(extraFilter);
        }
        // Accommodation standards are loaded with their area, type, amount and currency rows. Any
        // other entity, the vehicle standard here, is loaded with its standard type and cabin
        // fields.
        return BusinessDataServiceHelper.load(entity,
                ACCOMMODATION_STD.equals(entity)
                        ? "id,number,name,reimburselevel,entryentity.triparea,entryentity.tripstandardtype,"
                            + "entryentity.standardamount,entryentity.highseasonstandardamount,entryentity.currency"
                        : "id,number,name,reimburselevel,standardtype,cabin,cabinstr",
                filters.toArray(new QFilter[filters.size()]));
    }

    /**
     * Runs one query on er_include_employee for the user and bill types; the set drops repeated
     * standard ids.
     */
    private static Set<Long> includedStandardIds(Long userId, List<Integer> billTypes) {
        DynamicObjectCollection rows = QueryServiceHelper.query(
                IncludeEmployeeObj.INCLUDE_EMPLOYEE, "tripstandard",
                new QFilter[]{new QFilter("billtype", "in", billTypes), new QFilter("entryentity.employee.id", "=", userId)});
        Set<Long> ids = new HashSet<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong("tripstandard"));
        }
        return ids;
    }
}
