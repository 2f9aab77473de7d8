package kd.fi.er.formplugin.botp.up.service;

import kd.bos.orm.query.QFilter;

/**
 * One query for bills that may be drawn: the entity, the fields selected and the filters.
 */
public class ValidBillArg {

    private final String entityName;
    private final String selectField;
    private final QFilter[] qFilters;

    public ValidBillArg(String entityName, String selectField, QFilter[] qFilters) {
        this.entityName = entityName;
        this.selectField = selectField;
        // The array is kept as given, not copied, so later changes by the caller show through
        // getQFilters.
        this.qFilters = qFilters;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getSelectField() {
        return selectField;
    }

    /**
     * This returns the stored array itself.
     */
    public QFilter[] getQFilters() {
        return qFilters;
    }
}
