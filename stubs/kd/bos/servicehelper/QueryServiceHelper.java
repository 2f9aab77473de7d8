// Stand-in for the host platform: queries over the in-memory store; rows hold the selected fields under their names or aliases.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return MemoryStore.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return MemoryStore.query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return MemoryStore.query(entityName, selectFields, filters, orderBy, top);
    }

    /**
     * algoKey is ignored here; in the platform it only names the query for its query engine and
     * does not change which rows come back.
     */
    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return MemoryStore.query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = MemoryStore.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, Object pk) {
        return MemoryStore.stored(entityName, pk) != null;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !MemoryStore.find(entityName, filters).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<Object>();
        for (DynamicObject row : MemoryStore.query(entityName, "id", filters, orderBy, top)) {
            Object id = row.get("id");
            if (!pks.contains(id)) {
                pks.add(id);
            }
        }
        return pks;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return toDataSet(MemoryStore.query(entityName, selectFields, filters, orderBy, top), selectFields);
    }

    /** Query rows as a DataSet with one column per select item. */
    public static DataSet toDataSet(DynamicObjectCollection rows, String selectFields) {
        List<String> names = new ArrayList<String>();
        for (String[] item : MemoryStore.parseSelect(selectFields)) {
            names.add(item[1]);
        }
        List<Object[]> data = new ArrayList<Object[]>();
        for (DynamicObject row : rows) {
            Object[] values = new Object[names.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(names.get(i));
            }
            data.add(values);
        }
        return new DataSet(names, data);
    }
}
