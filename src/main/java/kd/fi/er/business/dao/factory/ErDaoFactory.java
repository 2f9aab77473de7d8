/*
 * Caches one IErDao per entity name in a ConcurrentHashMap, created on first request by
 * computeIfAbsent, so concurrent callers for the same name share one reader. EntityDao forwards
 * each IErDao call to BusinessDataServiceHelper or QueryServiceHelper along with its entity name.
 * Whole-object queries without a field list go through the cache loader, and the ordered variant
 * sorts those results in memory. Queries with field lists, single loads, existence checks and data
 * sets go to the plain load and query helpers.
 */
package kd.fi.er.business.dao.factory;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.dao.IErDao;

/**
 * The reader of an entity, one for each entity.
 */
public class ErDaoFactory {

    /**
     * Entries are never removed, so one reader per distinct entity name lives as long as the
     * class.
     */
    private static final Map<String, IErDao> DAOS = new ConcurrentHashMap<>();

    public static IErDao getInstance(String entityName) {
        return DAOS.computeIfAbsent(entityName, EntityDao::new);
    }

    /** reads through the host's data services */
    static class EntityDao implements IErDao {

        private final String entityName;

        EntityDao(String entityName) {
            this.entityName = entityName;
        }

        @Override
        public DynamicObject getEmptyDynamicObject() {
            return BusinessDataServiceHelper.newDynamicObject(entityName);
        }

        @Override
        public DynamicObject[] query(QFilter filter) {
            // Wraps the single filter in an array so that both overloads share the cached load
            // below.
            return query(new QFilter[]{filter});
        }

        @Override
        public DynamicObject[] query(QFilter[] filters) {
            // loadFromCache returns a map, and its values are copied into a new array in the map's
            // iteration order. Any other ordering is done by the overload below.
            return BusinessDataServiceHelper.loadFromCache(entityName, filters).values().toArray(new DynamicObject[0]);
        }

        /**
         * Whole objects in the order of one field ("field" or "field desc").
         */
        @Override
        public DynamicObject[] query(QFilter filter, String orderBy) {
            DynamicObject[] objects = query(filter);
            // A null or blank orderBy returns the cached results unsorted.
            if (orderBy == null || orderBy.trim().isEmpty()) {
                return objects;
            }
            // Only the first word is the field, and only a second word of desc, in any case,
            // reverses the order. "createtime DESC" gives field createtime, descending. "amount
            // asc", or a single word, sorts ascending.
            String[] parts = orderBy.trim().split("\\s+");
            String field = parts[0];
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<DynamicObject> comparator = (a, b) -> compareValues(a.get(field), b.get(field));
            // Sorts in place the array that query just returned.
            Arrays.sort(objects, desc ? comparator.reversed() : comparator);
            return objects;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static int compareValues(Object a, Object b) {
            // Nulls sort before any value, and two nulls are equal, so the reversed order puts
            // nulls last.
            if (a == null || b == null) {
                return a == null ? (b == null ? 0 : -1) : 1;
            }
            // Natural order is used only when b is an instance of a's class, such as two
            // BigDecimals. Mixed types such as Long and Integer, or values that are not
            // Comparable, fall back to comparing their text, so 10 sorts before 9.
            if (a instanceof Comparable && a.getClass().isInstance(b)) {
                return ((Comparable) a).compareTo(b);
            }
            return a.toString().compareTo(b.toString());
        }

        @Override
        public DynamicObject[] query(String selectFields, QFilter filter) {
            return BusinessDataServiceHelper.load(entityName, selectFields, new QFilter[]{filter});
        }

        @Override
        public DynamicObject[] query(String selectFields, QFilter[] filters) {
            return BusinessDataServiceHelper.load(entityName, selectFields, filters);
        }

        @Override
        public DynamicObject queryOne(Object pk) {
            return BusinessDataServiceHelper.loadSingle(pk, entityName);
        }

        @Override
        public DynamicObject queryOne(String selectFields, Object pk) {
            return BusinessDataServiceHelper.loadSingle(pk, entityName, selectFields);
        }

        @Override
        public DynamicObject queryOne(QFilter filter) {
            return BusinessDataServiceHelper.loadSingle(entityName, new QFilter[]{filter});
        }

        @Override
        public DynamicObject queryOne(String selectFields, QFilter filter) {
            return BusinessDataServiceHelper.loadSingle(entityName, selectFields, new QFilter[]{filter});
        }

        @Override
        public DynamicObject queryOne(String selectFields, QFilter[] filters) {
            return BusinessDataServiceHelper.loadSingle(entityName, selectFields, filters);
        }

        @Override
        public boolean isExist(QFilter filter) {
            return QueryServiceHelper.exists(entityName, new QFilter[]{filter});
        }

        @Override
        public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
            // Passes null as the order argument, so this call adds no ordering to the data set.
            return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
        }
    }
}
