// Stand-in for the host platform.
package kd.bos.entity.datamodel;

/** A base-data lookup: the entity, the field, and what is searched by which key. */
public class BasedataItem {
    private final String entityNumber;
    private final String fieldKey;
    private final String searchKey;
    private final Object searchValue;

    public BasedataItem(String entityNumber, String fieldKey, String searchKey, Object searchValue) {
        this.entityNumber = entityNumber;
        this.fieldKey = fieldKey;
        this.searchKey = searchKey;
        this.searchValue = searchValue;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public Object getSearchValue() {
        return searchValue;
    }
}
