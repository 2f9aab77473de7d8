package kd.fi.er.business.utils;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reimbursing for others: a consignor entrusts a trustee ("er_entrustreimburse": "consignor",
 * "trustee", the period "startdate" to "enddate" and the bill types "entrustedscope").
 */
public class EntrustReimburseUtils {

    public static final String ENTRUST_REIMBURSE = "er_entrustreimburse";

    private EntrustReimburseUtils() {
    }

    /** The users who entrust the trustee today with bills of the type. */
    public static Set<Long> addConsignor(Long trusteeId, String billType) {
        Set<Long> consignors = new HashSet<>();
        // A null trustee gives an empty set without querying.
        if (trusteeId == null) {
            return consignors;
        }
        Date now = new Date();
        QFilter filter = new QFilter("trustee", "=", trusteeId);
        // Both ends of the period are inclusive and are compared with the current time.
        filter.and(new QFilter("startdate", "<=", now));
        filter.and(new QFilter("enddate", ">=", now));
        // A null bill type matches entrustments of any scope.
        if (billType != null) {
            filter.and(new QFilter("entrustedscope.fbasedataid.number", "=", billType));
        }
        for (DynamicObject entrust : QueryServiceHelper.query(ENTRUST_REIMBURSE, "consignor", new QFilter[] {filter})) {
            long consignor = entrust.getLong("consignor");
            // A consignor of 0 means the field is empty. The set also drops a consignor who
            // appears in several entrustments.
            if (consignor != 0L) {
                consignors.add(consignor);
            }
        }
        return consignors;
    }
}
