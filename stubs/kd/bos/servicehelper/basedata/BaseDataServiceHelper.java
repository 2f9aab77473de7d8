// Stand-in for the host platform: which base data an org may use: what it or its superiors created (or what no org created).
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return getBaseDataProFilter(entityName, orgId, null);
    }

    /** The base-data filter on the property that holds the base data (its "createorg"). */
    public static QFilter getBaseDataProFilter(String entityName, Long orgId, String propertyName) {
        String field = propertyName == null || propertyName.isEmpty() ? "createorg" : propertyName + ".createorg";
        ArrayList<Long> orgs = new ArrayList<Long>();
        if (orgId != null) {
            orgs.add(orgId);
            orgs.addAll(OrgUnitServiceHelper.getAllSuperiorOrgs(null, orgId));
        }
        return new QFilter(field, "in", orgs).or(QFilter.isNull(field));
    }

    public static Map<Object, kd.bos.dataentity.entity.DynamicObject> queryBaseDataFromCache(String entityName, Long orgId, QFilter filter, String selectFields) {
        return BusinessDataServiceHelper.loadFromCache(entityName, selectFields, new QFilter[] {getBaseDataFilter(entityName, orgId), filter});
    }
}
