/*
 * Finds, once for a whole set of travellers, which trip standards list each traveller as an
 * included employee. Accommodation (one bill type) and vehicles (the air and train bill types) are
 * kept in separate maps. Each initial method replaces its map with a fresh result of query. The
 * getters return the current map, which stays empty until the matching initial method has run.
 */
package kd.fi.er.business.tripstd.context.data;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.common.type.TripStandardBillType;

/**
 * The standards that name the travellers as included employees (er_include_employee), for the
 * accommodation standards and the vehicle standards apart: traveller id to standard ids.
 */
public class IncludeEmployeeObj {

    public static final String INCLUDE_EMPLOYEE = "er_include_employee";

    private Map<Long, Set<Long>> accIncludeEmployeeMap = new HashMap<>();
    private Map<Long, Set<Long>> vehicleIncludeEmployeeMap = new HashMap<>();

    public void initialAccIncludeEmployeeObj(Set<Long> userIds) {
        accIncludeEmployeeMap = query(userIds, Arrays.asList(TripStandardBillType.ACCOMODATION.getValue()));
    }

    public void initialVehicleIncludeEmployeeObj(Set<Long> userIds) {
        vehicleIncludeEmployeeMap = query(userIds,
                Arrays.asList(TripStandardBillType.AIR.getValue(), TripStandardBillType.TRAIN.getValue()));
    }

    public Map<Long, Set<Long>> getAccIncludeEmployeeMap() {
        return accIncludeEmployeeMap;
    }

    public Map<Long, Set<Long>> getVehicleIncludeEmployeeMap() {
        return vehicleIncludeEmployeeMap;
    }

    /**
     * Runs one query on er_include_employee, filtered by the bill types and the user ids, and
     * groups the (employee, standard) rows into sets, so repeated rows collapse. For example, rows
     * (u1,s1), (u1,s2), (u1,s1) and (u2,s1) give {u1:{s1,s2}, u2:{s1}}. A user with no row is
     * absent from the map rather than mapped to an empty set.
     */
    static Map<Long, Set<Long>> query(Set<Long> userIds, List<Integer> billTypes) {
        Map<Long, Set<Long>> map = new HashMap<>(userIds.size());
        // An empty id set returns an empty map at once and skips the query.
        if (userIds.isEmpty()) {
            return map;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(INCLUDE_EMPLOYEE,
                "tripstandard,entryentity.employee.id employeeid",
                new QFilter[]{new QFilter("billtype", "in", billTypes),
                    new QFilter("entryentity.employee.id", "in", userIds)});
        for (DynamicObject row : rows) {
            Long userId = row.getLong("employeeid");
            map.computeIfAbsent(userId, k -> new HashSet<>()).add(row.getLong("tripstandard"));
        }
        return map;
    }
}
