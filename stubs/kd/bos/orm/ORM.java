// Stand-in for the host platform: the object store's id counter and queries.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return MemoryStore.newId();
    }

    public long genLongId(IDataEntityType type) {
        return MemoryStore.newId();
    }

    public long[] genLongIds(String entityName, int count) {
        return MemoryStore.newIds(count);
    }

    public long[] genLongIds(IDataEntityType type, int count) {
        return MemoryStore.newIds(count);
    }

    public DynamicObject newDynamicObject(String entityName) {
        return MemoryStore.newObject(entityName);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBy);
    }

    /** The first stored object that satisfies the filters (a copy), or null. */
    public DynamicObject queryOne(String entityName, QFilter[] filters) {
        DynamicObject[] found = MemoryStore.load(entityName, null, filters, null, 1);
        return found.length == 0 ? null : found[0];
    }

    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryOne(entityName, selectFields, filters);
    }
}
