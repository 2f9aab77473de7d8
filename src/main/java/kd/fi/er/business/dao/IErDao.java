package kd.fi.er.business.dao;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Reads one entity of the store: whole objects, selected fields, one object, a data set.
 */
public interface IErDao {

    /** a new object of the entity, not saved yet */
    DynamicObject getEmptyDynamicObject();

    DynamicObject[] query(QFilter filter);

    DynamicObject[] query(QFilter[] filters);

    /**
     * orderBy is one field, optionally followed by desc; blank keeps the order in which the
     * objects were loaded.
     */
    DynamicObject[] query(QFilter filter, String orderBy);

    /**
     * The forms with selectFields load only those fields; the others load whole objects.
     */
    DynamicObject[] query(String selectFields, QFilter filter);

    DynamicObject[] query(String selectFields, QFilter[] filters);

    DynamicObject queryOne(Object pk);

    DynamicObject queryOne(String selectFields, Object pk);

    DynamicObject queryOne(QFilter filter);

    DynamicObject queryOne(String selectFields, QFilter filter);

    DynamicObject queryOne(String selectFields, QFilter[] filters);

    boolean isExist(QFilter filter);

    DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters);
}
