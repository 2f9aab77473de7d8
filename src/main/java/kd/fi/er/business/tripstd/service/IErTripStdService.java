package kd.fi.er.business.tripstd.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Finds the trip standards that hold for an employee in a company, and the trip area of a city.
 */
public interface IErTripStdService {

    /** The trip area (er_triparea) that holds the city for the company, or null. */
    DynamicObject getTripAreaByCityIdAndCompanyId(Long cityId, Long companyId);

    /** The audited accommodation and subsidy standards that hold for the user in the company. */
    DynamicObject[] getAccmodationStdByUserId(Long userId, Long companyId);

    /** The rows (area, standard type, amounts, currency) of the user's accommodation standards. */
    List<DynamicObject> getTripStdEntryByUserIdAndCompanyId(Long userId, Long companyId);

    /** The audited vehicle standard of the type ("air", "train", "ship") for the user, or null. */
    DynamicObject getVehicleStdByUserIdAndVehicleType(Long userId, String vehicleType, Long companyId);

    /**
     * The reimbursement level of the user: the one set for the department when a department is
     * given and has one, else the one set for the company; null when none is set.
     */
    DynamicObject queryReimburseLevel(Long userId, Long companyId, Long deptId);
}
