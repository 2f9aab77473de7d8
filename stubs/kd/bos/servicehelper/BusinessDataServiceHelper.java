// Stand-in for the host platform: loads business data from the in-memory store (copies, with the selected fields).
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return MemoryStore.newObject(entityName);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return MemoryStore.load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return MemoryStore.load(entityName, selectProperties, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return MemoryStore.load(entityName, selectProperties, filters, orderBy, top);
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        return MemoryStore.load(type.getName(), pks, null);
    }

    public static DynamicObject[] load(String entityName, Object[] pks) {
        return MemoryStore.load(entityName, pks, null);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return MemoryStore.loadOne(entityName, pk, null);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return MemoryStore.loadOne(entityName, pk, selectProperties);
    }

    public static DynamicObject loadSingle(Object pk, IDataEntityType type) {
        return MemoryStore.loadOne(type.getName(), pk, null);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    /** The first object that satisfies the filters, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = MemoryStore.load(entityName, selectProperties, filters, null, 1);
        return found.length == 0 ? null : found[0];
    }

    /**
     * Reads the store on every call, so a change shows at once, whereas the platform's cached load
     * can answer an older copy until its cache is dropped.
     */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byPk(MemoryStore.load(entityName, pks, null));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, IDataEntityType type) {
        return byPk(MemoryStore.load(type.getName(), pks, null));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byPk(MemoryStore.load(entityName, null, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return byPk(MemoryStore.load(entityName, selectProperties, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return byPk(MemoryStore.load(entityName, selectProperties, filters, orderBy, -1));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return MemoryStore.loadOne(entityName, pk, null);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return MemoryStore.loadOne(entityName, pk, selectProperties);
    }

    public static DynamicObject loadSingleFromCache(Object pk, IDataEntityType type) {
        return MemoryStore.loadOne(type.getName(), pk, null);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    /** The loads read the store itself, so there is no separate copy to drop. */
    public static void removeCache(IDataEntityType type) {
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<Object, DynamicObject>();
        for (DynamicObject o : objects) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }
}
